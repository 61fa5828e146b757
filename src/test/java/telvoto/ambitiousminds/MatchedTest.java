/*
 * Tests the matched screen, which lists every open match, against the local server. openRow builds
 * the activity, waits for exactly one row, and returns a fresh view of that row. tapAndAgree
 * clicks a button on the row and accepts the confirmation dialog that follows. The tests cover
 * confirming, re-merging, a match that was settled on another phone, opening and saving the teller
 * image, and the countdown.
 */
package telvoto.ambitiousminds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MatchedTest extends ServerTest {

    /**
     * Both fields are set by openRow and reused by the test's later waits on the list count.
     */
    MatchedActivity matched;
    ListView list;

    View openRow() {
        matched = Robolectric.buildActivity(MatchedActivity.class).setup().get();
        list = matched.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 1);
        // A null convertView makes the adapter inflate a new row outside the ListView. Clicks in
        // the test therefore act on this view.
        return list.getAdapter().getView(0, null, list);
    }

    /** Taps a row button and answers YES in its confirmation dialog. */
    static void tapAndAgree(View row, int button) {
        row.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void confirmingAMatchMovesItToHistory() throws Exception {
        matchBenToAda();
        signedInAs("ada@example.com", "ada123");
        View row = openRow();
        // Runs pending main-looper work so the row's countdown text is filled in before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ben@example.com", ((TextView) row.findViewById(R.id.payer)).getText().toString());
        assertEquals("Providing #5000 to", ((TextView) row.findViewById(R.id.receiver)).getText().toString());
        assertEquals("ada@example.com", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        // The server sets the deadline 24 hours after the merge, so the row shows the time left in
        // hours, minutes and seconds.
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d+h:\\d+m:\\d+s"));

        tapAndAgree(row, R.id.confirm);
        waitFor(() -> list.getCount() == 0);
        assertEquals("User Confirmed", ShadowToast.getTextOfLatestToast());
        // Once confirmed, the match moves from matched.php to Ben's history, with Ben as the
        // helper.
        assertTrue(post("history.php", "email", "ben@example.com").contains("\"helper\":\"ben@example.com\""));
        assertEquals("[]", post("matched.php"));
    }

    @Test
    public void remergingPairsTheReceiverWithTheNextProvider() throws Exception {
        matchBenToAda();
        // Ben's PH was already merged, so Cy's PH of the same amount stays open. Re-merging
        // cancels the Ben–Ada match and returns Ada's GH to the queue in id order. It then merges
        // that GH with Cy's PH.
        post("package.php", "email", "cy@example.com", "package", "Basic", "amount", "5000");
        View row = openRow();

        tapAndAgree(row, R.id.unmatch);
        waitFor(() -> list.getCount() == 0);
        assertEquals("User Re-merged!", ShadowToast.getTextOfLatestToast());
        String now = post("matched.php");
        // Passing now as the message shows the server's whole reply if the expected pair is
        // missing.
        assertTrue(now, now.contains("\"receiver\":\"ada@example.com\",\"helper\":\"cy@example.com\""));
    }

    @Test
    public void aMatchSettledElsewhereIsDroppedWithAnError() throws Exception {
        matchBenToAda();
        View row = openRow();
        // The match is confirmed on the server before the tap. The app's confirm then finds no
        // open match, and the row is expected to go with an error toast.
        post("confirm.php", "email", "ada@example.com", "helper", "ben@example.com", "amount", "5000", "time", matchTime());

        tapAndAgree(row, R.id.confirm);
        waitFor(() -> list.getCount() == 0);
        assertEquals("Error: This user has been confirmed or deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTellerOpensInItsDialogAndSaves() throws Exception {
        matchBenToAda();
        // The server decodes the image with Java's MIME Base64 decoder, which accepts the
        // unwrapped NO_WRAP encoding.
        post("upload.php", "email", "ben@example.com", "receiver", "ada@example.com", "amount", "5000",
                "image", Base64.encodeToString(ProvideTest.TELLER, Base64.NO_WRAP));
        View row = openRow();
        ImageView teller = row.findViewById(R.id.frontpage_image);
        // The teller image loads on another thread, so the test waits until the ImageView holds a
        // bitmap.
        waitFor(() -> teller.getDrawable() instanceof BitmapDrawable);

        teller.performClick();
        AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((ImageView) view.findViewById(R.id.imageView5)).getDrawable() instanceof BitmapDrawable);
        view.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        // Ben's PH takes id 1 and Ada's GH id 2, so the match gets id 3. The saved file name is
        // expected to carry that 3.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "flourishtogether/images/IMAGE-3.jpg").length() > 0);
    }

    @Test
    public void countdownShowsAllHoursLeftAndOnlyTheShownRowTicks() {
        ArrayList<HelpItem> items = new ArrayList<>();
        // The match deadline is two days away, which the countdown must show as 47 or 48 hours,
        // not as days.
        items.add(new HelpItem("ada@example.com", "3", "ben@example.com", ProvideTest.inTwoDays(), "", "5000"));
        MatchedActivity screen = Robolectric.buildActivity(MatchedActivity.class).setup().get();
        ProvideTest.assertCountdownOfRowZero(new MatchedAdapter(screen, items), R.id.time);
    }
}
