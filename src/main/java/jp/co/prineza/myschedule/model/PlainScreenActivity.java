package jp.co.prineza.myschedule.model;

import android.os.Bundle;

/**
 * Shared base of the simple screens that callers only open: a title bar showing the "title"
 * extra, or the screen's own name (its manifest label) when the caller gives none. Subclasses add their createIntent factories.
 */
public abstract class PlainScreenActivity extends ContainerBaseActivity {

    /** Title shown in the title bar. */
    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        setScreenTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    /** Layout of the screen; it must hold the title TextView screensTitle. */
    protected int getLayoutResource() {
        return R.layout.screens_plain;
    }
}
