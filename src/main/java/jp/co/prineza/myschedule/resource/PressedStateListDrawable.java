/*
 * Image-button drawable that shows a single image and tints it with a color filter while the
 * pressed state is active. The constructor registers the same image for the pressed state and for
 * every other state. onStateChange sets or clears the filter before the normal state selection
 * runs.
 */
package jp.co.prineza.myschedule.resource;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import jp.co.prineza.myschedule.model.util.MyCompatUtils;

/**
 * 押下中だけ指定色を重ねて表示する Drawable（画像ボタン用）。
 */
public class PressedStateListDrawable extends StateListDrawable {

    /**
     * Color applied through MyCompatUtils as a filter while pressed.
     */
    private final int mPressedColor;

    /**
     * @param drawable     表示する画像
     * @param pressedColor 押下中に重ねる色
     */
    public PressedStateListDrawable(Drawable drawable, int pressedColor) {
        super();
        mPressedColor = pressedColor;
        // A null image registers no states, so nothing is drawn, though the filter still toggles.
        if (drawable != null) {
            addState(new int[]{android.R.attr.state_pressed}, drawable);
            addState(StateSet.WILD_CARD, drawable);
        }
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        if (states != null) {
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                    break;
                }
            }
        }
        if (pressed) {
            MyCompatUtils.setColorFilter(this, mPressedColor);
        } else {
            clearColorFilter();
        }
        // The superclass still selects the state drawable, and its return value is passed on.
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the owning view keeps delivering state changes.
        return true;
    }
}
