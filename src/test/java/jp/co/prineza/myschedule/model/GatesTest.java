package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarPWCheckActivity;
import stubs.NameCardServerStub;
import stubs.PaymentServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gates (society passwords, check screens, name-card login, purchase check) as the session screen meets them. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetServers() {
        System.clearProperty("myschedule.eposterPassword");
        System.clearProperty("myschedule.paidSeminarPassword");
        NameCardServerStub.reset();
        PaymentServerStub.setPaid(false);
    }

    /** Types into a check screen's field and taps OK. */
    static void enter(Activity check, int field, String text) {
        ((EditText) check.findViewById(field)).setText(text);
        check.findViewById(R.id.gates_ok).performClick();
        Screens.pass(100);
    }

    static void enterPassword(Activity check, String password) {
        enter(check, R.id.gates_password, password);
    }

    /** Taps a button of the dialog shown last; AlertDialog hands the tap on through the main looper. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Screens.pass(100);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void passwordsOpenOnlyWhenRight() throws Exception {
        // the society password of an abstract's session (society 2: "pw123")
        Activity session = SessionInfoTest.openSession("3");
        Object jsi = shadowOf(SessionInfoTest.webView(session)).getJavascriptInterface("Android");
        java.lang.reflect.Method showEndai = jsi.getClass().getDeclaredMethod("showEndai", String.class);
        showEndai.setAccessible(true);
        showEndai.invoke(jsi, "4");
        first(dialog()).setText("wrong");
        press(AlertDialog.BUTTON_POSITIVE);
                assertTrue(Screens.dialogTexts().contains(session.getString(R.string.ja_passwordErrorTitle)));
        assertNull(shadowOf(session).getNextStartedActivity());
        dialog().dismiss();
        showEndai.invoke(jsi, "4");
        first(dialog()).setText("pw123");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AbstractsActivity.class.getName(), shadowOf(session).getNextStartedActivity().getComponent().getClassName());
        showEndai.invoke(jsi, "4"); // remembered: no dialog again
        assertEquals(AbstractsActivity.class.getName(), shadowOf(session).getNextStartedActivity().getComponent().getClassName());

        // a check screen: a wrong password is refused and the screen stays
        SessionInfoTest.link(session, "thumb://1");
        Activity check = Screens.next(session);
        assertTrue(check instanceof PaidSeminarPWCheckActivity);
        enterPassword(check, "nope");
        assertTrue(Screens.dialogTexts().contains(check.getString(R.string.ja_passwordErrorTitle)));
        assertFalse(check.isFinishing());
    }

    @Test
    public void passwordDialogModeShowsAlert13ForAWrongPassword() throws Exception {
        // the ePoster gate in password mode: a dialog instead of the check screen
        System.setProperty("myschedule.eposterPassword", "true");
        shadowOf(Screens.withEventData()).getNextStartedActivity();
        Activity poster = Screens.start(AbstractsActivity.createIntent(context, "5"));
        poster.findViewById(R.id.floatPosterView).performClick();
        Screens.pass(100);
        assertNull(shadowOf(poster).getNextStartedActivity());
        first(dialog()).setText("wrong");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screens.dialogTexts().contains(poster.getString(R.string.ja_basePasswordInvalid)));
        assertNull(shadowOf(poster).getNextStartedActivity());

        dialog().dismiss();
        poster.findViewById(R.id.floatPosterView).performClick();
        Screens.pass(100);
        first(dialog()).setText("pw123");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent viewer = shadowOf(poster).getNextStartedActivity();
        assertEquals(WebViewBrowserActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void nameCardInUseElsewhereIsConfirmedThenLoggedInAgain() throws Exception {
        Activity session = SessionInfoTest.openSession("3");
        NameCardStatus.login(context, NameCardStatus.TYPE_PAID_SEMINAR, "NC0001");
        NameCardServerStub.setLoggedIn("NC0001", "another-device");

        // 409: the forced-logout confirm; Yes logs the other device out and this one in, then the purchase check
        SessionInfoTest.link(session, "thumb://1");
        Screens.waitFor(() -> Screens.dialogTexts().stream().anyMatch(t -> t.contains("NC0001")));
        press(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> Screens.dialogTexts().contains(session.getString(R.string.ja_baseSeminarNotPurchased)));
        String device = NameCardServerStub.deviceOf("NC0001");
        assertTrue(device != null && !device.equals("another-device"));
        assertEquals(3, NameCardStatus.getStatus(context, NameCardStatus.TYPE_PAID_SEMINAR));

        // No: the name card is logged out on this device
        dialog().dismiss();
        NameCardServerStub.setLoggedIn("NC0001", "another-device");
        SessionInfoTest.link(session, "thumb://1");
        Screens.waitFor(() -> Screens.dialogTexts().stream().anyMatch(t -> t.contains("NC0001")));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, NameCardStatus.getStatus(context, NameCardStatus.TYPE_PAID_SEMINAR));

        // an ID the server does not know: logged out, the check screen opens
        NameCardStatus.login(context, NameCardStatus.TYPE_PAID_SEMINAR, "NC9999");
        SessionInfoTest.link(session, "thumb://1");
        Screens.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null);
        assertEquals(PaidSeminarPWCheckActivity.class.getName(), SessionInfoTest.next(session));
        assertEquals(2, NameCardStatus.getStatus(context, NameCardStatus.TYPE_PAID_SEMINAR));
    }

    @Test
    public void paidSeminarOpensOnlyOnAConfirmedPurchase() throws Exception {
        // the password dialog: the right password leads on to the purchase check, which wants a name card
        System.setProperty("myschedule.paidSeminarPassword", "true");
        Activity session = SessionInfoTest.openSession("3");
        // no setting is a way round the purchase check: setting 54 leads to it, which asks for a name card
        jp.co.prineza.myschedule.dbaccess.SysSettei.setSysSettei(context, 54, 1);
        SessionInfoTest.link(session, "thumb://1");
        Screens.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null);
        assertEquals(PaidSeminarPWCheckActivity.class.getName(), String.valueOf(shadowOf(session).getNextStartedActivity().getComponent()
                .getClassName()));
        jp.co.prineza.myschedule.dbaccess.SysSettei.setSysSettei(context, 54, 0);
        SessionInfoTest.link(session, "thumb://1");
        first(dialog()).setText("pw123");
        press(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null);
        Activity check = Screens.next(session);
        assertTrue(check instanceof PaidSeminarPWCheckActivity);
        enter(check, R.id.gates_loginId, "NC0002");
        Screens.waitFor(() -> Screens.dialogTexts().contains(check.getString(R.string.gates_notPurchased_ja)));
        // the society password on the same screen is no way round the purchase check
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) check.findViewById(R.id.gates_loginId)).setText("");
        enterPassword(check, "pw123");
        Screens.waitFor(() -> Screens.dialogTexts().contains(check.getString(R.string.gates_notPurchased_ja)));
        assertFalse(check.isFinishing());

        // the name card is kept: from the session the login goes straight to the purchase check
        SessionInfoTest.link(session, "thumb://1");
        Screens.waitFor(() -> Screens.dialogTexts().contains(session.getString(R.string.ja_baseSeminarNotPurchased)));
        assertNull(shadowOf(session).getNextStartedActivity());

        // bought (test code sets the stand-in to paid): the same screen passes
        PaymentServerStub.setPaid(true);
        enterPassword(check, "pw123");
        Screens.waitFor(check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
    }

    private static EditText first(AlertDialog dialog) {
        return SessionInfoTest.find(dialog.getWindow().getDecorView(), EditText.class);
    }
}
