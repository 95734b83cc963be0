/*
 * Drives a pair of font-size buttons from the stored size. setFontSize reads the size through
 * MyFontSize, clamps and saves it, then calls setButton for each button: an enabled button gets a
 * touch listener that swaps in the pressed image and a click listener that calls setFontSize with
 * ±STEP, then notifies the activity. A button at its limit is greyed and stripped of its
 * listeners. Call setFontSize(0) once to put the buttons into their first state, because the
 * constructor only stores references.
 */
package jp.co.prineza.myschedule.model.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.MyFontSize;

/**
 * 文字サイズの縮小・拡大ボタン（小・大）を管理する。
 * 押すと文字サイズを 2 ずつ変えて保存し、Activity が FontCallbackInterface なら通知する。
 */
public class FontUtil {

    private final Activity mActivity;
    private final ImageView mSmallBtn;
    private final ImageView mLargeBtn;

    /**
     * @param activity 画面（FontCallbackInterface を実装していれば変更を通知する）
     * @param small    縮小ボタン
     * @param large    拡大ボタン
     */
    public FontUtil(Activity activity, ImageView small, ImageView large) {
        mActivity = activity;
        mSmallBtn = small;
        mLargeBtn = large;
    }

    /**
     * 文字サイズを offset だけ変えて保存し、ボタンの状態を更新する（0 なら状態更新のみ）。
     *
     * @param offset 変更幅（-2、0、2）
     */
    public void setFontSize(int offset) {
        // With no activity the buttons are never set up, so they keep whatever state they had.
        if (mActivity == null) {
            return;
        }
        int current = MyFontSize.getFontSize(mActivity);
        // clamp keeps the size between MIN and MAX. A step past a limit leaves the size unchanged,
        // and nothing is saved.
        int size = MyFontSize.clamp(current + offset);
        if (size != current) {
            MyFontSize.saveFontSize(mActivity, size);
        }
        // The small button works only while the size is above MIN, and the large one only while it
        // is below MAX.
        setButton(mSmallBtn, size > MyFontSize.MIN_FONT_SIZE, -MyFontSize.STEP,
                R.drawable.btn_fontmin, R.drawable.btn_fontmin_tap, R.drawable.btn_fontmin_gray);
        setButton(mLargeBtn, size < MyFontSize.MAX_FONT_SIZE, MyFontSize.STEP,
                R.drawable.btn_fontmax, R.drawable.btn_fontmax_tap, R.drawable.btn_fontmax_gray);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setButton(final ImageView btn, boolean enabled, final int offset,
                           final int normalRes, final int tapRes, int grayRes) {
        if (btn == null) {
            return;
        }
        // Listeners are cleared so a button that has reached its limit keeps no click handler from
        // its earlier state.
        if (!enabled) {
            btn.setEnabled(false);
            btn.setImageResource(ResourceConverter.convertId(grayRes));
            btn.setOnTouchListener(null);
            btn.setOnClickListener(null);
            return;
        }
        btn.setEnabled(true);
        btn.setImageResource(ResourceConverter.convertId(normalRes));
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch only swaps the image. ACTION_CANCEL restores the normal image when the
                // finger slides off the button.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn.setImageResource(ResourceConverter.convertId(tapRes));
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btn.setImageResource(ResourceConverter.convertId(normalRes));
                }
                // Returning false leaves the event to the view, so the click listener below still
                // fires.
                return false;
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This re-runs setButton on both buttons with new listeners, and the callback
                // comes after the save so the activity reads the new size.
                setFontSize(offset);
                if (mActivity instanceof FontCallbackInterface) {
                    ((FontCallbackInterface) mActivity).doToModifyFont();
                }
            }
        });
    }
}
