package jp.co.prineza.myschedule.dto;

/**
 * 3つの値の組(不変)。
 *
 * @param <A> 1つ目の値の型
 * @param <B> 2つ目の値の型
 * @param <C> 3つ目の値の型
 */
public class Tuple3<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Tuple3(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Tuple3<A, B, C> of(A first, B second, C third) {
        return new Tuple3<>(first, second, third);
    }
}
