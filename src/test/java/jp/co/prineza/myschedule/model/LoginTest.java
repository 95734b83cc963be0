/*
 * Robolectric tests check the plain flavour's login screens against a local StubServer. Each test
 * starts from Screens.freshApp with the server running, opens LoginActivity or
 * LoginMemberActivity, fills the two fields and clicks. It then checks the next started activity
 * and the user id stored in SysLogin. loginAndWait is the shared step: it waits until the screen
 * finishes or shows a dialog other than the communicating notice. One test sets the
 * myschedule.onepas system property and clears it in finally, so the flavour switch does not carry
 * into other tests.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.commondb.SysLogin;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plain flavour: e-mail and member-number login against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Application context, used for intents, strings, the connectivity service and SysLogin.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // A stored user id makes LoginActivity skip its form, as the first test shows, so every
        // test starts from Screens.freshApp before the server starts.
        Screens.freshApp();
        StubServer.start();
    }

    /**
     * Starts the screen from a plain explicit intent with no extras.
     */
    private Activity open(Class<? extends Activity> cls) throws Exception {
        return Screens.start(new Intent(context, cls));
    }

    /**
     * Both login screens use the same field ids; the member screen takes its member number in the
     * mailAddress field.
     */
    private static void fill(Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.mailAddress)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /**
     * Returns the next started activity, which is null when the login failed and only a dialog
     * showed.
     */
    private static Intent loginAndWait(Activity login) throws InterruptedException {
        login.findViewById(R.id.loginBtn).performClick();
        // && binds tighter than ||: the wait ends when the screen finishes, or when a dialog is up
        // and that dialog is not the communicating notice.
        Screens.waitFor(() -> login.isFinishing() || !Screens.dialogTexts().isEmpty()
                && !Screens.dialogTexts().contains(login.getString(R.string.co_communicating)));
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void mailLoginStoresUserIdAndOpensEventList() throws Exception {
        Activity login = open(LoginActivity.class);
        Button button = login.findViewById(R.id.loginBtn);
        // The button stays disabled until both fields hold text.
        assertFalse(button.isEnabled());
        fill(login, "taro@example.com", "pass1234");
        assertTrue(button.isEnabled());
        ((android.widget.CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        Intent next = loginAndWait(login);
        assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
        // The user id comes from the server's reply to these credentials.
        assertEquals("1001", SysLogin.getUserId(context));

        // remembered: the form is filled again, and a stored user id skips the form at the next start
        Activity again = Screens.start(LoginActivity.createIntent(context, "0"));
        // The remembered address fills the form again when the screen is reopened through
        // createIntent.
        assertEquals("taro@example.com", ((EditText) again.findViewById(R.id.mailAddress)).getText().toString());
        Activity start = open(LoginActivity.class);
        // With a stored user id, the plain start finishes at once and goes on to the event list
        // without showing the form.
        assertTrue(start.isFinishing());
        assertEquals(EventListActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberLoginInPlainFlavour() throws Exception {
        Activity login = open(LoginMemberActivity.class);
        fill(login, "12345", "pass1234");
        Intent next = loginAndWait(login);
        assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
        // The member login stores its own user id from the server, 2001.
        assertEquals("2001", SysLogin.getUserId(context));
    }

    @Test
    public void guestStartsWithoutLogin() throws Exception {
        Activity login = open(LoginActivity.class);
        login.findViewById(R.id.newRegistrationBtn).performClick();
        // Starting without login stores "0" as the user id and needs no server call, so nothing is
        // waited for.
        assertEquals("0", SysLogin.getUserId(context));
        assertEquals(EventListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountLinksOpenTheirScreens() throws Exception {
        Activity start = open(LoginActivity.class);
        start.findViewById(R.id.passwordForget).performClick();
        Intent forgot = shadowOf(start).getNextStartedActivity();
        // The forgotten-password link passes its page address in the url extra, starting with the
        // configured address.
        assertTrue(forgot.getStringExtra("url").startsWith(start.getString(R.string.co_doYouForgetPasswordUrl)));

        // Opened through createIntent, the same button starts account creation instead of a guest
        // start.
        Activity login = Screens.start(LoginActivity.createIntent(context, "0"));
        login.findViewById(R.id.newRegistrationBtn).performClick();
        Intent create = shadowOf(login).getNextStartedActivity();
        assertEquals(ContainerWebViewBrowserActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getStringExtra("url").startsWith(login.getString(R.string.co_createAndEditAccountUrl)));
        // the account page hands back the new user id: it is stored and the login screen returns
        shadowOf(login).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("newUserId", "3001"));
        // A newUserId in the result is stored as the user id, and the login screen finishes.
        assertEquals("3001", SysLogin.getUserId(context));
        assertTrue(login.isFinishing());

    }

    /** Taps the 'こちら' link of the login screen's information line. */
    private static void tapInfoLink(Activity login) {
        android.widget.TextView info = login.findViewById(R.id.topInformationView);
        android.text.Spanned text = (android.text.Spanned) info.getText();
        // Clicks the first ClickableSpan of the information text directly, as a tap on the link
        // would; with no span this throws.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(info);
    }

    @Test
    public void infoLinkLeadsSomewhereOrIsHidden() throws Exception {
        // the plain start screen has nowhere to lead: no link
        assertFalse(open(LoginActivity.class).findViewById(R.id.topInformationView).isShown());
        // Switches on the one-pas behaviour for the screens started below; finally clears it even
        // when an assertion fails.
        System.setProperty("myschedule.onepas", "true");
        try {
            Activity member = open(LoginMemberActivity.class);
            assertTrue(Screens.texts(member).contains(member.getString(R.string.op_tmpjspcNeedLoginInformation)));
            tapInfoLink(member);
            // The link starts the non-member login for a result.
            Intent request = shadowOf(member).getNextStartedActivity();
            // the non-member login's link goes back: the member login stays
            Activity nonMember = Screens.start(request);
            tapInfoLink(nonMember);
            // Handing back the result of the non-member screen's own link leaves the member login
            // open.
            shadowOf(member).receiveResult(request, Activity.RESULT_OK, shadowOf(nonMember).getResultIntent());
            assertFalse(member.isFinishing());
            // starting without login goes on to the member menu
            nonMember = Screens.start(request);
            nonMember.findViewById(R.id.newRegistrationBtn).performClick();
            shadowOf(member).receiveResult(request, Activity.RESULT_OK, shadowOf(nonMember).getResultIntent());
            // A start without login, reported back, finishes the member login and starts
            // OnePasMainActivity.
            assertTrue(member.isFinishing());
            assertEquals(jp.co.prineza.myschedule.onepas.OnePasMainActivity.class.getName(),
                    shadowOf(member).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("myschedule.onepas");
        }
    }

    @Test
    public void loginErrors() throws Exception {
        // wrong password: the server's message under co_cantLogin
        Activity login = open(LoginActivity.class);
        fill(login, "taro@example.com", "wrong");
        // A failed login starts nothing, so the next started activity is null.
        assertNull(loginAndWait(login));
        assertTrue(Screens.dialogTexts().contains(login.getString(R.string.co_cantLogin)));
        assertFalse(SysLogin.hasUserId(context));

        // code 508: op_tmpaboutLogin
        fill(login, "member@example.com", "pass1234");
        // The server answers this address with code 508, which gives a different message.
        assertNull(loginAndWait(login));
        // The message is formatted with the app name.
        assertTrue(Screens.dialogTexts().contains(login.getString(R.string.op_tmpaboutLogin, login.getString(R.string.app_name))));

        // an empty field: the button stays disabled and nothing is sent
        fill(login, "taro@example.com", "");
        // With one field empty the button is disabled, so no request can be sent.
        assertFalse(login.findViewById(R.id.loginBtn).isEnabled());

        // offline: the network alert, no request
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the screen show its network alert instead of sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(login, "taro@example.com", "pass1234");
        login.findViewById(R.id.loginBtn).performClick();
        // Gives the click 100 ms to act before the dialogs are read.
        Screens.pass(100);
        assertTrue(Screens.dialogTexts().size() > 0);
        // Offline, no user id is stored.
        assertFalse(SysLogin.hasUserId(context));
    }
}
