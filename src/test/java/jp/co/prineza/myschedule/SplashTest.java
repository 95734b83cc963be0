/*
 * Launches the app from the manifest's launcher intent and checks that the splash screen starts
 * nothing before about one second. By seven seconds it must have started the login screen, or the
 * member login screen when the system property myschedule.onepas is "true". Each test first resets
 * the app singletons that outlive Robolectric's per-test application.
 */
package jp.co.prineza.myschedule;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.prineza.myschedule.model.LoginActivity;
import jp.co.prineza.myschedule.model.LoginMemberActivity;
import jp.co.prineza.myschedule.model.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher, the splash gives way to the login screen of the flavour. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @org.junit.Before
    public void fresh() throws Exception {
        // Without this reset the database helper and FileProvider roots would still point at an
        // earlier test's data folder.
        Screens.freshApp();
    }

    @After
    public void plainFlavour() {
        // The flavour is read from a JVM-wide system property, so it must be cleared or later
        // tests in the same JVM would also get the member-login flavour.
        System.clearProperty("myschedule.onepas");
    }

    @Test
    public void splashOpensLoginAfterItsTime() throws Exception {
        Activity splash = Screens.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        // passShown dispatches pre-draw passes along with the time, so a splash that waits for its
        // first frame also advances here.
        Screens.passShown(splash, 1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // This brings the total to 7000 ms, past the splash's wait.
        Screens.passShown(splash, 6000);
        Activity login = Screens.next(splash);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(splash.isFinishing());
        assertTrue(Screens.texts(login).contains(login.getString(jp.co.prineza.isoukai31.R.string.co_startWithoutLogin)));
    }

    @Test
    public void onePasFlavourOpensMemberLogin() throws Exception {
        System.setProperty("myschedule.onepas", "true");
        Activity splash = Screens.launch();
        Screens.passShown(splash, 7000);
        assertEquals(LoginMemberActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
