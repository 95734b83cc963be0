package jp.co.prineza.myschedule;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * The README's start command: starts the stand-in servers, launches the app's launcher activity
 * in Robolectric, lets the splash time pass and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity splash = Screens.launch();
        System.out.println("Started: " + splash.getClass().getName());
        Screens.passShown(splash, 7000);
        Activity screen = Screens.next(splash);
        if (screen == null) {
            screen = splash;
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        for (String text : Screens.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
