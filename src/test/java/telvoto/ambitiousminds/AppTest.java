package telvoto.ambitiousminds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends ServerTest {

    @Test
    public void startsAtSignInAndDashboardOpensEveryScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("ada@example.com");
        login.findViewById(R.id.signin).performClick();
        assertEquals("All Fields are Compulsory!", ShadowToast.getTextOfLatestToast());

        signedInAs("ada@example.com", "ada123");
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryActivity);
        assertEquals("Dashboard", dashboard.getSupportActionBar().getTitle());

        int[] fragments = {R.id.provide, R.id.get, R.id.set_package, R.id.edit_profile, R.id.referrals, R.id.history};
        Class<?>[] shown = {ProvideActivity.class, GetActivity.class, PackageActivity.class, EditProfile.class,
                ReferralActivity.class, HistoryActivity.class};
        for (int i = 0; i < fragments.length; i++) {
            shadowOf(dashboard).clickMenuItem(fragments[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown[i].isInstance(dashboard.getSupportFragmentManager().findFragmentById(R.id.container)));
        }

        int[] activities = {R.id.push, R.id.ph_list, R.id.gh_list, R.id.matched};
        Class<?>[] opened = {PushActivity.class, PhlistActivity.class, GhlistActivity.class, MatchedActivity.class};
        for (int i = 0; i < activities.length; i++) {
            shadowOf(dashboard).clickMenuItem(activities[i]);
            Intent next = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            assertNotNull(Robolectric.buildActivity(opened[i].asSubclass(android.app.Activity.class), next).setup().get());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
