package jp.co.prineza.myschedule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts screens as the system would and reads what they show. */
public final class Screens {
    private Screens() {
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Each test gets a new application and data folder from Robolectric, but the app's singletons
     * live on in the class loader: forget the common database helper, which holds the old file, and
     * the file provider's roots, which name the old folders.
     */
    public static void freshApp() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = jp.co.prineza.myschedule.commondb.CommonDBHelper.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * A user who logged in (user id "1001") and chose the event: the event list runs the data update
     * against the stand-in; returns the event list, which has started the main screen.
     */
    public static Activity withEventData() throws Exception {
        freshApp();
        stubs.StubServer.start();
        // as the login screen does at the start
        jp.co.prineza.myschedule.model.util.EventUtils.copyInitialFiles(RuntimeEnvironment.getApplication());
        jp.co.prineza.myschedule.commondb.SysLogin.setUserId(RuntimeEnvironment.getApplication(), "1001");
        // and allowed the calendar when the main screen asked for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR);
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), jp.co.prineza.myschedule.model.EventListActivity.class));
        android.widget.ListView events = list.findViewById(jp.co.prineza.isoukai31.R.id.screensList);
        events.performItemClick(events.getChildAt(0), 0, 0);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null || !dialogTexts().isEmpty()
                && !dialogTexts().contains(list.getString(jp.co.prineza.isoukai31.R.string.co_updatingDataDetail)));
        return list;
    }

    /** Lets the given time pass on the main looper. */
    public static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the given time pass with the activity on screen: Robolectric draws no frames, so each
     * 100 ms a frame's pre-draw pass is dispatched to the window, as the display would.
     */
    public static void passShown(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 100) {
            pass(100);
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        }
    }

    /** Runs the main looper until the condition holds (background work, such as HTTP, goes on meanwhile). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The dialog shown last (AppCompat, Material or platform), as its texts. */
    public static List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return new ArrayList<>();
        }
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /** True when one of the dialogs on screen (not only the last one shown) holds the text. */
    public static boolean dialogShows(String text) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            List<String> out = new ArrayList<>();
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), out);
            }
            if (out.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the activity that the given one started last, or returns null. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** The texts of the visible text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
