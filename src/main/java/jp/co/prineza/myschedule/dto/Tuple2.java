/*
 * Immutable pair of values exposed as public final fields. The of method lets the compiler infer
 * the type arguments.
 */
package jp.co.prineza.myschedule.dto;

/**
 * 2つの値の組(不変)。
 *
 * @param <A> 1つ目の値の型
 * @param <B> 2つ目の値の型
 */
public class Tuple2<A, B> {

    public final A first;
    public final B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Tuple2<A, B> of(A first, B second) {
        return new Tuple2<>(first, second);
    }
}
