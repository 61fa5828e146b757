/*
 * Lets the user pick an investment package and an amount, checks the amount against a fixed list
 * for each package, then sends the choice to the server. The click handler in onCreateView
 * validates on the UI thread, shows a blocking progress dialog and starts a worker thread that
 * runs changePackage. changePackage does the HTTP POST and sends every toast or dialog back
 * through the shared handler. The progress dialog is assigned before the thread starts, and
 * changePackage dismisses it on both the reply path and the exception path.
 */
package telvoto.ambitiousminds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class PackageActivity extends Fragment {
    /**
     * Looked up again on every button press, not in onCreateView, so it stays null until the first
     * click.
     */
    private Spinner packageSpinner;
    View rootView;
    /**
     * Shown on the UI thread by the click handler and dismissed from the worker thread in
     * changePackage.
     */
    ProgressDialog progressDialog;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment;
     * changePackage and showMessage post through it so toasts and dialogs are created there rather
     * than on the worker thread.
     */
    Handler handler = new Handler();

    /**
     * Runs on a worker thread and builds a form body of email, package, amount and the session
     * value, then POSTs it. The trimmed last response line decides the outcome: a reply of "ok"
     * followed by "success" counts as success, and a reply whose final line is blank leaves text
     * empty, so an empty message dialog is shown.
     */
    private void changePackage(String email, String selected, String amount) {
        try {
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("package", "UTF-8") + "=" + URLEncoder.encode(selected, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            String text = "";
            BufferedReader reader = null;

            // Send data
            URL url = new URL(System.getProperty("server", "https://www.backend.example") + "/app/package.php");
            // The base address comes from the JVM system property named server, with the built-in
            // host as the fallback. setDoOutput makes the written body go out with the request,
            // which turns an HTTP request into a POST.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            // Flushing pushes the body out before getInputStream, which completes the request and
            // waits for the reply.
            wr.flush();

            // Get the server response; only the last line is kept
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            while ((line = reader.readLine()) != null) {

                text = line.trim();

            }

            // The comparison ignores case, so "SUCCESS" also counts; any other text, including an
            // empty reply, is shown verbatim in a dialog.
            if(text.trim().equalsIgnoreCase("success")){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) return; // the screen closed while the request ran
                        Toast.makeText(getActivity(), "Package Changed!", Toast.LENGTH_SHORT).show();
                    }
                });
            }else { showMessage(text);}
            // Runs on both the success and the error-message path; the catch block dismisses the
            // dialog separately.
            progressDialog.dismiss();

            wr.close();
            reader.close();

        } catch (Exception ex) {
            // Any exception lands here, not only a timeout, including a bad host, a refused
            // connection or a read error, and each shows the same message.
            progressDialog.dismiss();
            showMessage("Network Connection Timeout");

        }
    }

    /**
     * Safe to call from any thread because all UI work is posted to the handler. The dialog is not
     * cancelable, so only its OK button closes it.
     */
    public void showMessage(final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) return; // the screen closed while the request ran
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();

                alert.show();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment layout and set the title
        rootView = inflater.inflate(R.layout.activity_package, container, false);
        ((Dashboard) getActivity()).setToolbarTitle("Set Package");
        // Read once when the view is built; if no email is stored, the empty string is captured
        // and sent as the email field.
        final String email = getActivity().getSharedPreferences("flourishtogether", Context.MODE_PRIVATE).getString("email", "");
        final Button button = (Button) rootView.findViewById(R.id.button7);
        TextView message = (TextView) rootView.findViewById(R.id.textView7);

        message.setText(Html.fromHtml("<marquee>Warning!!! Make sure you are ready to invest before selecting package</marquee>"));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                packageSpinner = (Spinner) rootView.findViewById(R.id.packages);
                // The selected spinner object's toString is treated as the package name. The
                // amount rules below only apply when that text equals basic, expert or ultimate in
                // any letter case.
                final String selected = packageSpinner.getSelectedItem().toString();
                final String amount = ((EditText) rootView.findViewById(R.id.editText)).getText().toString();

                // Amounts are matched as exact strings, not parsed numbers, so "3000" passes but
                // "3,000", "03000" and "3000.0" do not. Any entry containing the word Choose
                // counts as the placeholder.
                if(selected.contains("Choose")){
                    Toast.makeText(getActivity(), "Please a choose package", Toast.LENGTH_SHORT).show();
                }
                else if(selected.equalsIgnoreCase("basic") && (!amount.equalsIgnoreCase("3000") && !amount.equalsIgnoreCase("4000") && !amount.equalsIgnoreCase("5000") && !amount.equalsIgnoreCase("6000") && !amount.equalsIgnoreCase("7000") && !amount.equalsIgnoreCase("8000") && !amount.equalsIgnoreCase("9000") && !amount.equalsIgnoreCase("10000"))){
                    // Basic accepts only the whole thousands 3000 through 10000.
                    Toast.makeText(getActivity(), "Invalid amount for this package Amount (3000 - 10000)", Toast.LENGTH_SHORT).show();

                }
                else if(selected.equalsIgnoreCase("expert") && (!amount.equalsIgnoreCase("11000") && !amount.equalsIgnoreCase("12000") && !amount.equalsIgnoreCase("13000") && !amount.equalsIgnoreCase("14000") && !amount.equalsIgnoreCase("15000") && !amount.equalsIgnoreCase("16000") && !amount.equalsIgnoreCase("17000") && !amount.equalsIgnoreCase("18000") && !amount.equalsIgnoreCase("19000") && !amount.equalsIgnoreCase("20000") && !amount.equalsIgnoreCase("21000") && !amount.equalsIgnoreCase("22000") && !amount.equalsIgnoreCase("23000") && !amount.equalsIgnoreCase("24000") && !amount.equalsIgnoreCase("25000") && !amount.equalsIgnoreCase("26000") && !amount.equalsIgnoreCase("27000") && !amount.equalsIgnoreCase("28000") && !amount.equalsIgnoreCase("29000") && !amount.equalsIgnoreCase("30000"))){
                    // Expert accepts the twenty whole-thousand strings 11000 through 30000.
                    Toast.makeText(getActivity(), "Invalid amount for this package. Amount (11000 - 30000)", Toast.LENGTH_SHORT).show();

                }
                else if(selected.equalsIgnoreCase("ultimate") && (!amount.equalsIgnoreCase("40000") && !amount.equalsIgnoreCase("41000") && !amount.equalsIgnoreCase("42000") && !amount.equalsIgnoreCase("43000") && !amount.equalsIgnoreCase("44000") && !amount.equalsIgnoreCase("45000") && !amount.equalsIgnoreCase("46000") && !amount.equalsIgnoreCase("47000") && !amount.equalsIgnoreCase("48000") && !amount.equalsIgnoreCase("49000") && !amount.equalsIgnoreCase("50000") && !amount.equalsIgnoreCase("51000") && !amount.equalsIgnoreCase("52000") && !amount.equalsIgnoreCase("53000") && !amount.equalsIgnoreCase("54000") && !amount.equalsIgnoreCase("55000") && !amount.equalsIgnoreCase("56000") && !amount.equalsIgnoreCase("57000") && !amount.equalsIgnoreCase("58000") && !amount.equalsIgnoreCase("59000") && !amount.equalsIgnoreCase("60000"))){
                    // Ultimate accepts 40000 through 60000 in steps of 1000, so 31000 to 39000 fit
                    // no package. A name that is none of the three and does not contain Choose
                    // skips every check and is sent with any amount.
                    Toast.makeText(getActivity(), "Invalid amount for this package Amount (40000 - 60000)", Toast.LENGTH_SHORT).show();

                }
                else{
                    // The indeterminate dialog must exist before the thread starts, because
                    // changePackage dismisses it. selected and amount are captured as final locals
                    // for the worker.
                    progressDialog = ProgressDialog.show(getActivity(), "", "Loading....", true);

                    // Perform operation on the thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The blocking network call stays off the UI thread, where Android
                            // would throw NetworkOnMainThreadException.
                            changePackage(email, selected, amount);
                        }
                    }).start();
                }
            }
        });

        return rootView;
    }
}
