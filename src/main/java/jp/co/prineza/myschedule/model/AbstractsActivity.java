/*
 * Adds one AbstractFragment, found again later by a fixed tag, and forwards every options-menu
 * choice and dialog callback to that fragment. The fragment is looked up on each call, so any
 * callback that arrives while it is absent is ignored. Menu item ids double as data: ids 0 to 3
 * are read-status values passed straight to the fragment, and id 4 starts the PDF. Two static
 * helpers serve other screens: one builds the launch Intent from a string id, and one picks a
 * display title from the database.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import com.fedorvlasov.lazylist.ImageLoader;

import jp.co.prineza.myschedule.fragment.AbstractFragment;
import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.OnCheckPasswordListener;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * Abstract (presentation) screen: hosts AbstractFragment for the endai id in extra "endaiId",
 * lends it an image loader for the floating thumbnail, hands the dialog results on to it and
 * offers its read status and PDF in the options menu.
 */
public class AbstractsActivity extends ContainerBaseActivity implements
        ConfirmDialogFragment.ConfirmDialogListener, AlertDialogFragment.AlertDialogListener,
        OnCheckPasswordListener {

    /**
     * Holds an int, not the string callers pass to createIntent; onCreate reads it with default 0
     * when absent.
     */
    public static final String EXTRA_ENDAI_ID = "endaiId";
    /**
     * Tag used both when adding the fragment and in getFragment, so the two must stay the same.
     */
    private static final String FRAGMENT_TAG = "abstract_fragment";
    /** Menu items 0 to 3 set that read status (ReadStatus); this one makes the abstract's PDF. */
    private static final int MENU_PDF = 4;
    /**
     * The array index is both the menu item id and the read-status value. For example, the second
     * entry gets id 1 and calls setAndShowReadStatus(1), so reordering changes the stored status.
     */
    private static final int[] MENU_READ_STATUS = {R.string.abstract_unreadMenu_ja,
            R.string.abstract_readMenu_ja, R.string.abstract_readLaterMenu_ja, R.string.abstract_notReadMenu_ja};

    /**
     * Created lazily by getImageLoader and kept for the activity's lifetime.
     */
    private ImageLoader mImageLoader;

    /** @return null when endaiId is not an integer */
    public static Intent createIntent(Context context, String endaiId) {
        // Leading and trailing spaces are trimmed before parsing, so " 42 " gives 42. A null id
        // raises NullPointerException and "4a" raises NumberFormatException; both end in null.
        try {
            return new Intent(context, AbstractsActivity.class)
                    .putExtra(EXTRA_ENDAI_ID, Integer.parseInt(endaiId.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /**
     * A presentation without a title (empty or blank endai_name) is shown under the name of its
     * session.
     */
    public static String replaceToSessionNameIfInvalid(SQLiteDatabase db, String title, String endaiId) {
        // A title with any non-whitespace character is returned unchanged, with no query.
        if (!StringUtils.isEmpty(title) && !title.trim().isEmpty()) {
            return title;
        }
        try (Cursor c = db.rawQuery("SELECT session_name FROM trn_endai INNER JOIN trn_session"
                + " ON fk_trn_session=pk_trn_session WHERE pk_trn_endai=?", new String[]{endaiId})) {
            // When the abstract has no joined session row, or its session_name is null, the
            // original title is returned.
            if (c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        }
        return title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, and adding another here
        // would create a duplicate under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    AbstractFragment.newInstance(getIntent().getIntExtra(EXTRA_ENDAI_ID, 0)),
                    FRAGMENT_TAG).commit();
        }
    }

    /**
     * Created on first call, so the cost falls only on screens that ask for it; later calls return
     * the same instance.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this, false);
        }
        return mImageLoader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_READ_STATUS.length; i++) {
            menu.add(Menu.NONE, i, i, ResourceConverter.convertId(MENU_READ_STATUS[i]));
        }
        // Added after the read-status items with order 4, so it always appears last.
        menu.add(Menu.NONE, MENU_PDF, MENU_PDF, ResourceConverter.convertId(R.string.abstract_pdfMenu_ja));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AbstractFragment fragment = getFragment();
        // Ids above 4 (for example the toolbar home button) and every selection made while the
        // fragment is absent go to the default handling.
        if (fragment == null || item.getItemId() > MENU_PDF) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == MENU_PDF) {
            fragment.startPdfCreateDownload(true);
        } else {
            fragment.setAndShowReadStatus(item.getItemId());
        }
        return true;
    }

    private AbstractFragment getFragment() {
        return (AbstractFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /**
     * The dialog callbacks below only forward the request code to the fragment; the DialogFragment
     * argument of the password callbacks is dropped.
     */
    @Override
    public void onConfirmDialogPositiveClick(int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onConfirmDialogPositive(requestCode);
        }
    }

    @Override
    public void onConfirmDialogNegativeClick(int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onConfirmDialogNegative(requestCode);
        }
    }

    @Override
    public void onDialogPositiveClick(int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onDialogPositiveClick(requestCode);
        }
    }

    @Override
    public void onDismiss(int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onDismiss(requestCode);
        }
    }

    @Override
    public void onPasswordPassed(DialogFragment dialog, int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onPasswordPassed(requestCode);
        }
    }

    @Override
    public void onPasswordInvalid(DialogFragment dialog, int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onPasswordInvalid(requestCode);
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog, int requestCode) {
        AbstractFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onNegativeClick(requestCode);
        }
    }
}
