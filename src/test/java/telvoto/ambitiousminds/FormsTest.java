package telvoto.ambitiousminds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FormsTest extends ServerTest {

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void signInRefusesAWrongPasswordThenStoresTheMemberAndOpensDashboard() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "ada@example.com");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.signin).performClick();
        waitFor(() -> "Invalid email or password".equals(dialogMessage()));

        type(login, R.id.password, "ada123");
        login.findViewById(R.id.signin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ada@example.com", prefs("flourishtogether").getString("email", ""));
        assertEquals("ada123", prefs("flourishtogether").getString("password", ""));
    }

    /** Picks a package and amount, and taps Set Package. */
    static void choose(Dashboard dashboard, int item, String amount) {
        ((Spinner) dashboard.findViewById(R.id.packages)).setSelection(item);
        type(dashboard, R.id.editText, amount);
        dashboard.findViewById(R.id.button7).performClick();
    }

    @Test
    public void setPackageKeepsEachPackagesAmountsAndAddsAPh() throws Exception {
        signedInAs("ben@example.com", "ben123");
        Dashboard dashboard = dashboardOn(R.id.set_package);
        choose(dashboard, 0, "5000");
        assertEquals("Please a choose package", ShadowToast.getTextOfLatestToast());
        choose(dashboard, 1, "11000");
        assertEquals("Invalid amount for this package Amount (3000 - 10000)", ShadowToast.getTextOfLatestToast());
        choose(dashboard, 2, "10000");
        assertEquals("Invalid amount for this package. Amount (11000 - 30000)", ShadowToast.getTextOfLatestToast());
        choose(dashboard, 3, "35000");
        assertEquals("Invalid amount for this package Amount (40000 - 60000)", ShadowToast.getTextOfLatestToast());

        choose(dashboard, 3, "40000");
        waitFor(() -> "Package Changed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[{\"id\":\"1\",\"email\":\"ben@example.com\",\"amount\":\"40000\"}]", post("ph.php"));
    }

    @Test
    public void setPackageShowsTheServersRefusalAndATimeout() {
        signedInAs("nobody@example.com", "x");
        Dashboard dashboard = dashboardOn(R.id.set_package);
        choose(dashboard, 1, "3000");
        waitFor(() -> "Unknown member".equals(dialogMessage()));

        server.stop(0);
        choose(dashboard, 1, "3000");
        waitFor(() -> "Network Connection Timeout".equals(dialogMessage()));
    }

    @Test
    public void editProfileChecksItsFieldsSavesAndGoesBackToHistory() throws Exception {
        signedInAs("ben@example.com", "ben123");
        Dashboard dashboard = dashboardOn(R.id.edit_profile);
        assertEquals("ben@example.com", ((EditText) dashboard.findViewById(R.id.editText7)).getText().toString());
        type(dashboard, R.id.editText8, "Benjamin Eze");
        type(dashboard, R.id.editText9, "08039999999");
        type(dashboard, R.id.editText10, "Zenith Bank");
        type(dashboard, R.id.editText11, "Benjamin Eze");
        dashboard.findViewById(R.id.button4).performClick();
        assertEquals("All Fields are Compulsory!", ShadowToast.getTextOfLatestToast());

        type(dashboard, R.id.editText13, "2000000009");
        type(dashboard, R.id.editText14, "nope");
        dashboard.findViewById(R.id.button4).performClick();
        assertEquals("Incorrect Password!", ShadowToast.getTextOfLatestToast());

        type(dashboard, R.id.editText14, "ben123");
        dashboard.findViewById(R.id.button4).performClick();
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryActivity);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Zenith Bank", prefs("benexamplecom").getString("bankname", ""));
        assertEquals("2000000009", prefs("benexamplecom").getString("accnumber", ""));
        assertTrue(post("referral.php", "email", "ada@example.com").contains("Benjamin Eze"));
    }

    @Test
    public void pushNeedsAnAmountThenAddsAGh() throws Exception {
        signedInAs("cy@example.com", "cy123");
        PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
        assertEquals("cy@example.com", ((EditText) push.findViewById(R.id.editText7)).getText().toString());
        push.findViewById(R.id.button4).performClick();
        assertEquals("Amount cannot be empty!", ShadowToast.getTextOfLatestToast());

        type(push, R.id.editText8, "6000");
        push.findViewById(R.id.button4).performClick();
        waitFor(push::isFinishing);
        assertEquals("Added!", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"id\":\"1\",\"email\":\"cy@example.com\",\"amount\":\"6000\"}]", post("gh.php"));
    }

    /** Submits a form, then recreates its screen, as turning the phone does, before the reply comes. */
    void recreateWhileSaving(ActivityController<Dashboard> controller, int form, Runnable submit) throws Exception {
        shadowOf(controller.get()).clickMenuItem(form);
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch reply = holdReplies();
        submit.run();
        Dialog saving = ShadowDialog.getLatestDialog();
        controller.recreate();
        reply.countDown();
        waitFor(() -> crash != null || !saving.isShowing());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(crash);
    }

    @Test
    public void formsRecreatedWhileSavingStillSaveAndDoNotCrash() throws Exception {
        signedInAs("ben@example.com", "ben123");
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        recreateWhileSaving(controller, R.id.set_package, () -> choose(controller.get(), 1, "3000"));
        assertEquals("[{\"id\":\"1\",\"email\":\"ben@example.com\",\"amount\":\"3000\"}]", post("ph.php"));

        recreateWhileSaving(controller, R.id.edit_profile, () -> {
            for (int field : new int[] {R.id.editText8, R.id.editText9, R.id.editText10, R.id.editText11, R.id.editText13}) {
                type(controller.get(), field, "Zenith Bank");
            }
            type(controller.get(), R.id.editText14, "ben123");
            controller.get().findViewById(R.id.button4).performClick();
        });
        assertEquals("Zenith Bank", prefs("benexamplecom").getString("bankname", ""));
    }
}
