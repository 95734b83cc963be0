package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fedorvlasov.lazylist.ImageLoader;

import jp.co.prineza.myschedule.common.PermissionUtils;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.HomeFragment;
import jp.co.prineza.myschedule.model.util.ResourceConverter;

/**
 * Event top: a tab host whose tab 0 is HomeFragment (1 search, 2 overview, 3 schedule, 4 my list
 * are placeholders). The tab bar is hidden while home shows (HomeFragment asks for that).
 * A plain start runs MyResources.update first: that is how the update check of other screens
 * applies an update it found (it starts this activity); createNoUpdateIntent skips it.
 * Confirm dialog results meant for HomeFragment are handed on to it (the top-auth password
 * dialog reports to HomeFragment itself).
 */
public class MainActivity extends ContainerBaseActivity implements MyResourceUpdateInterface,
        ConfirmDialogFragment.ConfirmDialogListener {

    private static final String EXTRA_NO_UPDATE = "noUpdate";
    private static final String KEY_CURRENT_TAB = "currentTab";
    private static final int[] TAB_BUTTONS = {R.id.screensTab0, R.id.screensTab1, R.id.screensTab2,
            R.id.screensTab3, R.id.screensTab4};
    private static final int[] TAB_LABELS = {R.string.ja_screensTabHome, R.string.ja_screensTabSearch,
            R.string.ja_screensTabOverview, R.string.ja_screensTabSchedule, R.string.ja_screensTabMyList};

    private int mCurrentTab = 0;
    private ImageLoader mImageLoader;
    private ActivityResultLauncher<String[]> mCalPermissionLauncher;

    /** Intent that opens the event top without a data update (home icon, back to top). */
    public static Intent createNoUpdateIntent(Context context) {
        return new Intent(context, MainActivity.class).putExtra(EXTRA_NO_UPDATE, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_main);
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            Button button = findViewById(TAB_BUTTONS[i]);
            button.setText(ResourceConverter.convertId(TAB_LABELS[i]));
            button.setOnClickListener(v -> switchToTab(tab));
        }

        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
            addHomeIfMissing();
        } else if (getIntent().getBooleanExtra(EXTRA_NO_UPDATE, false)) {
            addHomeIfMissing();
        } else {
            // Home is built from the updated data in endOfUpdate.
            MyResources.update(this);
        }
        setTabVisibility(mCurrentTab != 0);

        // カレンダ権限取得 (マイリストのセッションを端末のカレンダーに登録する)
        mCalPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {});
        if (!PermissionUtils.checkCalendar(this)) {
            PermissionUtils.launchCalendar(mCalPermissionLauncher);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, mCurrentTab);
    }

    /** Errors show the dialog MyResources prepared; home opens either way (with the data there is). */
    @Override
    public void endOfUpdate(int status, Bundle data) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (status != 0) {
            showUpdateError(this, data);
        }
        addHomeIfMissing();
    }

    /**
     * Shows the message MyResources.update prepared in data: offline in a plain alert, other
     * errors in its update error dialog.
     */
    static void showUpdateError(ContainerBaseActivity activity, Bundle data) {
        String message = data.getString("errorMessage");
        if (data.getBoolean(MyResources.ERR_NO_NETWORK, false)) {
            activity.showAlertDialog("", message);
        } else {
            MyResources.showCheckErrorDialog(activity, message);
        }
    }

    /** Adds HomeFragment unless it exists (it is hidden when another tab is current). */
    private void addHomeIfMissing() {
        if (getHomeFragment() != null) {
            return;
        }
        HomeFragment home = new HomeFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .add(R.id.screensMainContainer, home, HomeFragment.TAG);
        if (mCurrentTab != 0) {
            ft.hide(home);
        }
        // The update may end while this screen is in the background.
        ft.commitAllowingStateLoss();
    }

    private HomeFragment getHomeFragment() {
        return (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
    }

    public void setTabVisibility(boolean visible) {
        findViewById(R.id.screensTabBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows tab index (0..4), adding its fragment on first use, and hides the others. */
    public void switchToTab(int index) {
        if (index < 0 || index >= TAB_BUTTONS.length) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(tabTag(i));
            if (i == index) {
                if (fragment == null) {
                    ft.add(R.id.screensMainContainer, i == 0 ? new HomeFragment()
                            : TabPlaceholderFragment.newInstance(TAB_LABELS[i]), tabTag(i));
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null && !fragment.isHidden()) {
                ft.hide(fragment);
            }
        }
        ft.commit();
        mCurrentTab = index;
        // Home hides the bar itself when it shows; the other tabs need it to get back.
        setTabVisibility(index != 0);
    }

    private static String tabTag(int index) {
        return index == 0 ? HomeFragment.TAG : "tab" + index;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this, false);
        }
        return mImageLoader;
    }

    /** Back closes the pop-up ad first, then leaves another tab for home; on home, HomeFragment decides. */
    @Override
    public void onBackPressed() {
        HomeFragment home = getHomeFragment();
        if (home != null && home.isDismissAdvertisement()) {
            return;
        }
        if (mCurrentTab != 0) {
            switchToTab(0);
            return;
        }
        super.onBackPressed();
    }

    /**
     * HomeFragment asks the forced-logout question with request codes 23 (audio) and 21 (top
     * auth) but acts on 7 and 5, and asks the open-in-browser question with 17 but acts on 1;
     * the codes are mapped here.
     */
    private static int toHomeRequestCode(int requestCode) {
        switch (requestCode) {
            case 23:
                return 7;
            case 21:
                return 5;
            case 17:
                return 1;
            default:
                return requestCode;
        }
    }

    @Override
    public void onConfirmDialogPositiveClick(int requestCode) {
        HomeFragment home = getHomeFragment();
        if (home != null) {
            home.onConfirmDialogPositiveClick(toHomeRequestCode(requestCode));
        }
    }

    @Override
    public void onConfirmDialogNegativeClick(int requestCode) {
        HomeFragment home = getHomeFragment();
        if (home != null) {
            home.onConfirmDialogNegativeClick(toHomeRequestCode(requestCode));
        }
    }

    /** Placeholder content of the tabs other than home: the tab name. */
    public static class TabPlaceholderFragment extends Fragment {

        private static final String ARG_LABEL = "label";

        static TabPlaceholderFragment newInstance(int labelRes) {
            TabPlaceholderFragment fragment = new TabPlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LABEL, labelRes);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(requireContext());
            text.setGravity(Gravity.CENTER);
            text.setText(ResourceConverter.convertId(requireArguments().getInt(ARG_LABEL)));
            return text;
        }
    }
}
