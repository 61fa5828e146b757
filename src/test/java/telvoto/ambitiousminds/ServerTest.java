package telvoto.ambitiousminds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** Starts a fresh stand-in server for each test and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    HttpServer server;
    /** What a worker thread threw and nothing caught; on a phone this closes the app. */
    volatile Throwable crash;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("server", "http://127.0.0.1:" + server.getAddress().getPort());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Holds the stand-in's replies, as a slow network would, until the returned latch opens. */
    CountDownLatch holdReplies() throws Exception {
        CountDownLatch holding = new CountDownLatch(1), release = new CountDownLatch(1);
        // The stand-in answers on one thread, so a request that waits there holds every reply behind it.
        server.createContext("/hold", exchange -> {
            holding.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        new Thread(() -> {
            try {
                new URL(System.getProperty("server") + "/hold").openStream().close();
            } catch (Exception e) {
            }
        }).start();
        holding.await();
        server.removeContext("/hold");
        return release;
    }

    /** Posts a form to the stand-in, as another member's phone would. */
    String post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        URLConnection conn = new URL(System.getProperty("server") + "/app/" + endpoint).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) reply.write(b);
        }
        return reply.toString("UTF-8").trim();
    }

    /** Ben pays Ada 5000: a PH and a GH that the stand-in merges. */
    void matchBenToAda() throws Exception {
        post("package.php", "email", "ben@example.com", "package", "Basic", "amount", "5000");
        post("push.php", "email", "ada@example.com", "amount", "5000");
    }

    /** The deadline of the open match, as the app posts it back. */
    String matchTime() throws Exception {
        return post("matched.php").replaceAll(".*\"time\":\"(\\d+)\".*", "$1");
    }

    void signedInAs(String email, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("flourishtogether", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password).commit();
    }

    /** Runs the main looper until the worker threads' results satisfy the condition. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Dashboard dashboardOn(int menuItem) {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /** The message of the last dialog shown, progress dialogs aside. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The text of a view in row i of the list. */
    static String rowText(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }
}
