/*
 * Robolectric tests for the app's list screens: history, get funds, the open GH and PH lists, and
 * referrals. Each test first builds server state with post(), as other members' phones would. It
 * then opens the screen and polls with waitFor until the worker thread's reply reaches the list.
 * Rows are read through rowText, which builds a fresh row view from the adapter. The last two
 * tests cover a stopped server, a missing network, and leaving a screen while its request is still
 * pending.
 */
package telvoto.ambitiousminds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListsTest extends ServerTest {

    static ListView list(android.app.Activity screen) {
        return (ListView) screen.findViewById(R.id.listview);
    }

    /**
     * textView4 is the text view where the list screens show the server's plain-text replies and
     * their network errors.
     */
    static String status(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.textView4)).getText().toString();
    }

    @Test
    public void historyShowsConfirmedMatchesAndRefreshes() throws Exception {
        signedInAs("ben@example.com", "ben123");
        Dashboard dashboard = dashboardOn(R.id.history);
        // Waits until the first load has finished, so that a count of 0 means an empty history and
        // not a list that has not loaded yet.
        waitFor(() -> !((SwipeRefreshLayout) dashboard.findViewById(R.id.progressBar2)).isRefreshing());
        assertEquals(0, list(dashboard).getCount());

        // Ada is the receiver in the match and Ben the helper, so the confirm goes out under Ada's
        // email with Ben as helper. The time must equal the match deadline that matched.php
        // reports, or the server finds no match.
        matchBenToAda();
        post("confirm.php", "email", "ada@example.com", "helper", "ben@example.com", "amount", "5000", "time", matchTime());
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.progressBar2);
        // setRefreshing does not call the listener, so reflection reads the private mListener
        // field and calls onRefresh, as a pull-down would. This depends on the support library
        // keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> list(dashboard).getCount() == 1);

        assertEquals("ada@example.com", rowText(list(dashboard), 0, R.id.helper));
        assertEquals("ben@example.com", rowText(list(dashboard), 0, R.id.receiver));
        assertEquals("Received #5000 from", rowText(list(dashboard), 0, R.id.amount));
        // The history time is the moment of confirmation, a second or so ago, so the row shows it
        // as relative text.
        assertEquals("just now", rowText(list(dashboard), 0, R.id.time));
    }

    @Test
    public void getFundsListsTheHelpersDueToPayOrTheServersMessage() throws Exception {
        signedInAs("ada@example.com", "ada123");
        Dashboard empty = dashboardOn(R.id.get);
        // With no match, gethelp.php answers with a plain message instead of a JSON array, and the
        // screen shows that message in the status view.
        waitFor(() -> status(empty).equals("No one has been merged to pay you yet"));

        matchBenToAda();
        // A new Dashboard is built because the first one has already finished its single load.
        Dashboard dashboard = dashboardOn(R.id.get);
        waitFor(() -> list(dashboard).getCount() == 1);
        assertEquals("Ben Eze", rowText(list(dashboard), 0, R.id.fullname));
        assertEquals("08030000002", rowText(list(dashboard), 0, R.id.textView12));
        assertEquals("#5000", rowText(list(dashboard), 0, R.id.receiver));
    }

    @Test
    public void ghAndPhListsShowTheOpenEntries() throws Exception {
        // The amounts differ (7000 and 12000), so the server's merge pairs nothing and both
        // entries stay open.
        post("push.php", "email", "cy@example.com", "amount", "7000");
        post("package.php", "email", "ben@example.com", "package", "Expert", "amount", "12000");

        GhlistActivity gh = Robolectric.buildActivity(GhlistActivity.class).setup().get();
        waitFor(() -> list(gh).getCount() == 1);
        assertEquals("cy@example.com", rowText(list(gh), 0, R.id.fullname));
        assertEquals("#7000", rowText(list(gh), 0, R.id.receiver));
        // Each test starts a fresh server whose ids begin at 1, and Cy's GH is the first entry
        // created, so its id is 1.
        assertEquals("ID: 1", rowText(list(gh), 0, R.id.textView12));

        PhlistActivity ph = Robolectric.buildActivity(PhlistActivity.class).setup().get();
        waitFor(() -> list(ph).getCount() == 1);
        assertEquals("ben@example.com", rowText(list(ph), 0, R.id.fullname));
        assertEquals("#12000", rowText(list(ph), 0, R.id.receiver));
    }

    @Test
    public void referralsShowWhoIsActive() throws Exception {
        // Buying a package marks Ben as having one, so referral.php reports him as active. Ada's
        // other referred member has no package and shows as Inactive.
        post("package.php", "email", "ben@example.com", "package", "Basic", "amount", "3000");
        signedInAs("ada@example.com", "ada123");
        Dashboard dashboard = dashboardOn(R.id.referrals);
        waitFor(() -> list(dashboard).getCount() == 2);
        assertEquals("Referrals", dashboard.getSupportActionBar().getTitle());
        assertEquals("Ben Eze", rowText(list(dashboard), 0, R.id.fullname));
        assertEquals("ben@example.com", rowText(list(dashboard), 0, R.id.email));
        assertEquals("Active", rowText(list(dashboard), 0, R.id.active));
        assertEquals("Inactive", rowText(list(dashboard), 1, R.id.active));
    }

    @Test
    public void listsReportABadNetworkOrAnUnreachableServer() {
        signedInAs("ben@example.com", "ben123");
        // With the server stopped, the connection fails, and the history screen is expected to
        // show the reload message.
        server.stop(0);
        Dashboard dashboard = dashboardOn(R.id.history);
        waitFor(() -> status(dashboard).equals("Error Occurred, Please Reload"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the GH screen reports the bad network as soon as setup returns,
        // so no waitFor is needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GhlistActivity gh = Robolectric.buildActivity(GhlistActivity.class).setup().get();
        assertEquals("Bad Network!", status(gh));
    }

    @Test
    public void listsLeftWhileTheyLoadDoNotCrashTheApp() throws Exception {
        signedInAs("ben@example.com", "ben123");
        for (int screen : new int[] {R.id.history, R.id.provide, R.id.get, R.id.referrals}) {
            // holdReplies blocks the server's only thread, so the screen's list request stays
            // unanswered until the latch is counted down.
            CountDownLatch reply = holdReplies();
            Dashboard dashboard = dashboardOn(screen);
            SwipeRefreshLayout loading = dashboard.findViewById(R.id.progressBar2);
            // Leaves for the profile screen while the list is still loading.
            shadowOf(dashboard).clickMenuItem(R.id.edit_profile);
            shadowOf(Looper.getMainLooper()).idle();
            // The reply is released only after leaving, so it reaches a screen the user has
            // already left.
            reply.countDown();
            // Stops on whichever comes first: a crash recorded by the default uncaught-exception
            // handler, or the spinner going off. Without the crash check, a thread that died would
            // run until the timeout.
            waitFor(() -> crash != null || !loading.isRefreshing());
            assertNull(crash);
        }
    }
}
