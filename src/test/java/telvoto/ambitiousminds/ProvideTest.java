/*
 * Tests the provide screen, which shows the person a member must pay, and the upload screen,
 * against the local server. The first test walks one row: its text, the bank-details dialog, the
 * call button with and without the CALL_PHONE permission, and the intent that opens the upload
 * screen. The second test feeds a picked file back to the upload screen and fetches the stored
 * image from the server to compare its bytes. assertCountdownOfRowZero is shared with MatchedTest
 * to check that a rebuilt row's countdown counts in hours and that the replaced row stops ticking.
 */
package telvoto.ambitiousminds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProvideTest extends ServerTest {

    /**
     * The app's own gh.png serves as the teller picture, so uploads can be checked byte for byte.
     */
    static final byte[] TELLER = readTeller();

    static byte[] readTeller() {
        try {
            // The relative path assumes tests run with the module folder as the working directory.
            // The checked IOException is wrapped because a static initializer cannot throw it.
            return Files.readAllBytes(Paths.get("src/main/res/drawable/gh.png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void provideListShowsTheReceiverWithCountdownBankCallAndUpload() throws Exception {
        matchBenToAda();
        signedInAs("ben@example.com", "ben123");
        Dashboard dashboard = dashboardOn(R.id.provide);
        ListView list = dashboard.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        // Lets the row's countdown write its first value before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ada Obi", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
        assertEquals("You are to provide a fund of #5000", ((TextView) row.findViewById(R.id.textView5)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.textView6)).getText().toString().matches("\\d+h:\\d+m:\\d+s"));

        row.findViewById(R.id.button15).performClick();
        AlertDialog bank = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ada Obi", ((TextView) bank.findViewById(R.id.textView7)).getText().toString());
        assertEquals("3000000001", ((TextView) bank.findViewById(R.id.textView8)).getText().toString());
        assertEquals("First Bank", ((TextView) bank.findViewById(R.id.textView9)).getText().toString());

        // Without CALL_PHONE, the call button shows a toast and starts nothing. Once the
        // permission is granted, it starts an ACTION_CALL intent to the receiver's number.
        row.findViewById(R.id.button8).performClick();
        assertEquals("Permission not Granted. Please Give Access", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.button8).performClick();
        Intent call = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:08030000001", call.getDataString());

        // The upload button passes the receiver, the amount and the phone number as extras.
        // UploadActivity shows these in its details line.
        row.findViewById(R.id.button14).performClick();
        Intent upload = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("ada@example.com", upload.getStringExtra(UploadActivity.receiverExtra));
        assertEquals("5000", upload.getStringExtra(UploadActivity.amountExtra));
        assertEquals("08030000001", upload.getStringExtra(UploadActivity.phoneExtra));
    }

    @Test
    public void uploadSendsThePickedTellerToTheServer() throws Exception {
        matchBenToAda();
        signedInAs("ben@example.com", "ben123");
        Intent handed = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class)
                .putExtra(UploadActivity.receiverExtra, "ada@example.com")
                .putExtra(UploadActivity.amountExtra, "5000")
                .putExtra(UploadActivity.phoneExtra, "08030000001");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, handed).setup().get();
        assertEquals("Teller for #5000 paid to ada@example.com (08030000001)",
                ((TextView) upload.findViewById(R.id.details)).getText().toString());

        upload.findViewById(R.id.upload).performClick();
        // The picker is opened through a chooser, so the real GET_CONTENT intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picture = File.createTempFile("teller", ".png");
        Files.write(picture.toPath(), TELLER);
        // A temporary file holding the teller bytes stands as the picked image, returned as the
        // chooser's result.
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(upload::isFinishing);
        assertEquals("Teller Uploaded!", ShadowToast.getTextOfLatestToast());

        // Pulls the image URL out of matched.php's single row. The server builds that URL from the
        // request's Host header, so it carries the test server's port, and the image name is the
        // match id, 3.
        String image = post("matched.php").replaceAll(".*\"image\":\"([^\"]*)\".*", "$1");
        assertTrue(image, image.matches("http://127\\.0\\.0\\.1:\\d+/app/images/3\\.jpg"));
        // Fetching the URL proves the bytes survived the Base64 round trip unchanged.
        try (InputStream in = new URL(image).openStream()) {
            assertArrayEquals(TELLER, in.readAllBytes());
        }

        // A second upload for the same payment warns that it replaces the teller.
        Dashboard dashboard = dashboardOn(R.id.provide);
        ListView list = dashboard.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 1);
        // Uploading again for a match that already has an image first shows the overwrite warning.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button14).performClick();
        assertEquals("This will overwrite the existing teller", ShadowToast.getTextOfLatestToast());
    }

    /** A deadline two days away, in epoch seconds as the server gives it. */
    static String inTwoDays() {
        // 2 × 86400 = 172800 seconds are added to the current epoch seconds, giving a deadline 48
        // hours away as a string.
        return "" + (System.currentTimeMillis() / 1000 + 2 * 86400);
    }

    /** Builds row 0 again from the old row, as scrolling does: only the new row ticks, and days count in hours. */
    static void assertCountdownOfRowZero(BaseAdapter adapter, int id) {
        // The first build of row 0 is passed as convertView to a second build, as a ListView does
        // when it scrolls.
        View recycled = adapter.getView(0, null, null);
        TextView older = recycled.findViewById(id);
        TextView newer = adapter.getView(0, recycled, null).findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        // Two days left must show as 48h, or as 47h if a second has passed since the deadline was
        // made. Days are never used.
        assertTrue(newer.getText().toString(), newer.getText().toString().matches("4[78]h:\\d+m:\\d+s"));
        // Clears the first build's text. If its countdown were still running, two seconds of
        // looper time would write it again.
        older.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", older.getText().toString());
    }

    @Test
    public void countdownShowsAllHoursLeftAndOnlyTheShownRowTicks() {
        ArrayList<HelpItem2> items = new ArrayList<>();
        items.add(new HelpItem2("ada@example.com", "08030000001", "Ada Obi", inTwoDays(), "Ada Obi", "3000000001",
                "First Bank", "5000", "ben@example.com", ""));
        // ProvideAdapter is given a set-up Dashboard as its context, and the countdown is checked
        // in textView6.
        assertCountdownOfRowZero(new ProvideAdapter(Robolectric.buildActivity(Dashboard.class).setup().get(), items), R.id.textView6);
    }
}
