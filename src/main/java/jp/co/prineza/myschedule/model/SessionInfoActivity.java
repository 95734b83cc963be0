/*
 * Hosts one SessionInfoFragment under a fixed tag and passes the options menu and every dialog
 * result on to it. onCreate adds the fragment only on first creation, and every later callback
 * looks it up again by that tag. Each callback does nothing when no fragment is found, so a result
 * that arrives when there is none is dropped. createIntent returns null for an empty session id,
 * so callers must check before starting it.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.OnCheckPasswordListener;
import jp.co.prineza.myschedule.fragment.SessionInfoFragment;
import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * Session screen: hosts SessionInfoFragment for the session pk in extra "text" (extra
 * isFromBookmark when opened from the my list) and hands the dialog results on to it.
 */
public class SessionInfoActivity extends ContainerBaseActivity implements
        SessionInfoFragment.SessionInfoListener, ConfirmDialogFragment.ConfirmDialogListener,
        AlertDialogFragment.AlertDialogListener, OnCheckPasswordListener {

    /**
     * Written by createIntent and read back in onCreate, so both sides depend on this key.
     */
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_IS_FROM_BOOKMARK = "isFromBookmark";
    /**
     * The only link between onCreate and getFragment: the tag given to add must match the one
     * passed to findFragmentByTag.
     */
    private static final String FRAGMENT_TAG = "session_info_fragment";
    /**
     * Item id used only to recognise the PDF item in onOptionsItemSelected.
     */
    private static final int MENU_PDF = 1;

    /** @return null when sessionId is empty */
    public static Intent createIntent(Context context, String sessionId) {
        // Rejects the id here rather than opening a screen that onCreate would close at once.
        if (StringUtils.isEmpty(sessionId)) {
            return null;
        }
        return new Intent(context, SessionInfoActivity.class).putExtra(EXTRA_TEXT, sessionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the saved fragment itself, so adding it
        // again would stack a second fragment under the same tag.
        if (savedInstanceState == null) {
            String text = getIntent().getStringExtra(EXTRA_TEXT);
            // An intent built without createIntent can still arrive with no text, so the empty
            // check is repeated here.
            SessionInfoFragment fragment = StringUtils.isEmpty(text) ? null
                    : SessionInfoFragment.newInstance(text,
                    getIntent().getBooleanExtra(EXTRA_IS_FROM_BOOKMARK, false));
            // Nothing to show, so the screen closes; the return skips the commit.
            if (fragment == null) {
                finish();
                return;
            }
            // The fragment is placed in the window's content root.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    /**
     * Returns null when no fragment was added, as on the finish path above, so every caller
     * checks.
     */
    private SessionInfoFragment getFragment() {
        return (SessionInfoFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /** The menu offers the PDF of the whole session, which the fragment creates, saves and shows. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PDF, Menu.NONE, ResourceConverter.convertId(R.string.session_pdfMenu_ja));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SessionInfoFragment fragment = getFragment();
        // Without a fragment the call falls through to super and the item is not consumed.
        if (item.getItemId() == MENU_PDF && fragment != null) {
            fragment.startPdfCreateDownload(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The fragment has already redrawn itself; this screen shows nothing else that depends on it. */
    @Override
    public void onFontSizeChanged() {
    }

    /**
     * Each confirm and alert callback forwards the same requestCode unchanged, so the fragment
     * alone decides which of its dialogs answered.
     */
    @Override
    public void onConfirmDialogPositiveClick(int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onConfirmDialogPositive(requestCode);
        }
    }

    @Override
    public void onConfirmDialogNegativeClick(int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onConfirmDialogNegative(requestCode);
        }
    }

    @Override
    public void onDialogPositiveClick(int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onDialogPositiveClick(requestCode);
        }
    }

    @Override
    public void onDismiss(int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onDismiss(requestCode);
        }
    }

    /**
     * The password callbacks drop the DialogFragment argument; the fragment receives only the
     * request code.
     */
    @Override
    public void onPasswordPassed(DialogFragment dialog, int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onPasswordPassed(requestCode);
        }
    }

    @Override
    public void onPasswordInvalid(DialogFragment dialog, int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onPasswordInvalid(requestCode);
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog, int requestCode) {
        SessionInfoFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onNegativeClick(requestCode);
        }
    }
}
