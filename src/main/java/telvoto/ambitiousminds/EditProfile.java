/*
 * Shows an editable profile form prefilled from per-user preferences and, after a local password
 * check, posts the edited fields to the server on a background thread. onCreateView builds the
 * form and its save handler, which starts a thread running saveProfile. saveProfile sends a
 * form-encoded POST, stores the fields locally only when the reply contains "success", and then
 * moves to the history screen. Work from that thread reaches the UI through the shared handler,
 * with errors going through showMessage. The progress dialog is opened by the click handler and
 * saveProfile must dismiss it on every path.
 */
package telvoto.ambitiousminds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class EditProfile extends Fragment {

    /**
     * Kept so that saveProfile and isNetworkAvailable, which run after onCreateView, can reach a
     * Context; both fail if they are called before the view is inflated.
     */
    View rootView;
    /**
     * Set by the save click handler just before the worker thread starts and dismissed by
     * saveProfile, so each save gets a new dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Created with the fragment, so posted runnables run on the thread that constructed it, the
     * one allowed to touch views and dialogs.
     */
    Handler handler = new Handler();
    private SharedPreferences.Editor prefsEditor;


    /**
     * Runs on a worker thread, so it may block on the network but touches the UI only through
     * handler posts. Any exception, whether from connecting, encoding or reading, ends in one of
     * two messages chosen by the current network state.
     */
    private void  saveProfile(String email,String fullname, String bankname, String accname, String accnumber, String number) {
        try {

            // Each name and value is URL-encoded separately and then joined with '=' and '&', so a
            // full name such as "Ann & Bo" is sent as "Ann+%26+Bo" and cannot split into an extra
            // field.
            String data = URLEncoder.encode("email", "UTF-8") + "=" +
                    URLEncoder.encode(email, "UTF-8");

            data += "&" + URLEncoder.encode("accountnumber", "UTF-8") + "=" +
                    URLEncoder.encode(accnumber, "UTF-8");

            data += "&" + URLEncoder.encode("accountname", "UTF-8") + "=" +
                    URLEncoder.encode(accname, "UTF-8");

            data += "&" + URLEncoder.encode("bankname", "UTF-8") + "=" +
                    URLEncoder.encode(bankname, "UTF-8");

            data += "&" + URLEncoder.encode("fullname", "UTF-8") + "=" +
                    URLEncoder.encode(fullname, "UTF-8");

            data += "&" + URLEncoder.encode("number", "UTF-8") + "=" +
                    URLEncoder.encode(number, "UTF-8");

            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" +
                    URLEncoder.encode("SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://api.example") + "/app/editprofile.php");
            URLConnection conn = url.openConnection();
            // Enabling output gives the request a body, which makes the HTTP request a POST.
            conn.setDoOutput(true);
            // The writer uses the platform default charset; the body is already URL-encoded ASCII,
            // so that choice does not change it.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response; only the last line is kept
            String response = "";
            while ((line = reader.readLine()) != null) {
                response = line.trim();
            }
            // A reply counts as accepted when its last line contains "success" anywhere. Any other
            // last line, including an empty one, is shown to the user as it is.
            if(response.contains("success")){
                // Per-user preferences are named after the email without '@' and '.'
                prefsEditor = rootView.getContext().getSharedPreferences(email.replace("@","").replace(".",""),Context.MODE_PRIVATE).edit();

                prefsEditor.putString("number", number);
                prefsEditor.putString("accname",accname);
                prefsEditor.putString("accnumber", accnumber);
                prefsEditor.putString("fullname", fullname);
                prefsEditor.putString("bankname", bankname);
                // commit writes synchronously, which is acceptable here because this runs off the
                // UI thread and the values are stored before the screen switches.
                prefsEditor.commit();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) return; // the screen closed while the request ran
                        // On success the user sees a short toast and is moved to HistoryActivity,
                        // which reloads its list from the server.
                        Toast.makeText(getActivity(),
                                "Saved",
                                Toast.LENGTH_SHORT).show();
                        ((Dashboard)getActivity()).showFragment(new HistoryActivity(),"Dashboard");
                    }
                });

            }else{
                showMessage(response);
            }
            // Reached on both the success and the rejected path. The catch below dismisses the
            // dialog separately, so a failure before this line still closes it.
            progressDialog.dismiss();
            wr.close();
            reader.close();
        } catch (Exception e) {
            // The catch cannot tell why the request failed, so it asks the connectivity service.
            // No active connection is reported as a network error, and every other failure is
            // reported as a timeout.
            if(!isNetworkAvailable()){
                showMessage("Network connection error");
                progressDialog.dismiss();
            }else {
                showMessage("Network Connection Timeout");
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Callable from any thread because the dialog is built inside a handler post. The OK listener
     * is empty, so the button only closes the dialog.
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

    /**
     * True only when there is an active network that reports itself connected; a null network info
     * gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) rootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Asks the input method to hide the soft keyboard for the window of the focused view; with no
     * focused view it does nothing.
     */
    void hideKeyboard(){
        // Hide the keyboard only if a view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null && view.getParent() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView must be set first, since saveProfile and isNetworkAvailable later take their
        // Context from it.
        rootView = inflater.inflate(R.layout.activity_edit_profile, container, false);
        ((Dashboard)getActivity()).setToolbarTitle("Edit Profile");
        hideKeyboard();


        final Button saveButton = (Button) rootView.findViewById(R.id.button4);
        // The account email comes from the shared app preferences file. If none is stored, the
        // empty default gives an empty per-user file name and blank fields.
        SharedPreferences prefs = getActivity().getBaseContext().
                getSharedPreferences("flourishtogether", Context.MODE_PRIVATE);

        final String email = prefs.getString("email", "");


        TextView signintext = (TextView) rootView.findViewById(R.id.textView10);
        signintext.setPaintFlags(signintext.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        TextView forgot = (TextView) rootView.findViewById(R.id.textView11);
        forgot.setPaintFlags(forgot.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);



        // The same email-to-name rule as in saveProfile selects the per-user file, so fields saved
        // there show up here.
        prefs = getActivity().getBaseContext().
                getSharedPreferences(email.replace("@",""). replace(".",""), Context.MODE_PRIVATE);
        final String number = prefs.getString("number", "");
        final String accountName = prefs.getString("accname", "");
        final String accountNumber= prefs.getString("accnumber", "");
        final String bankName= prefs.getString("bankname", "");
        final String fullName= prefs.getString("fullname", "");

        prefs = getActivity().getBaseContext().
                getSharedPreferences("flourishtogether", Context.MODE_PRIVATE);
        // The stored password is captured here for the check in the click handler.
        final String password= prefs.getString("password", "09876543r!#$$^%@$#$!^^##");

        final EditText emailInput = (EditText) rootView.findViewById(R.id.editText7);
        final EditText fullnameInput = (EditText) rootView.findViewById(R.id.editText8);
        final EditText numberInput = (EditText) rootView.findViewById(R.id.editText9);
        final EditText bankNameInput = (EditText) rootView.findViewById(R.id.editText10);
        final EditText accountNameInput = (EditText) rootView.findViewById(R.id.editText11);
        final EditText accountNumberInput = (EditText) rootView.findViewById(R.id.editText13);
        final EditText passwordInput = (EditText) rootView.findViewById(R.id.editText14);

        // The password field is left empty, so the user has to type it on every save.
        emailInput.setText(email);
        fullnameInput.setText(fullName);
        numberInput.setText(number);
        accountNameInput.setText(accountName);
        accountNumberInput.setText(accountNumber);
        bankNameInput.setText(bankName);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field except email must be non-empty; if one is empty, nothing is sent and
                // no dialog opens.
                if(numberInput.getText().length() <1||fullnameInput.getText().length()<1 ||
                    accountNameInput.getText().length()<1||accountNumberInput.getText().length()<1 ||
                        bankNameInput.getText().length()<1||passwordInput.getText().length()<1){
                    Toast.makeText(getActivity(),
                            "All Fields are Compulsory!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison ignores case, so "Secret" matches "secret"; on a mismatch nothing
                // is sent.
                if(!password.equalsIgnoreCase(passwordInput.getText().toString())){
                    Toast.makeText(getActivity(),
                            "Incorrect Password!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog is not cancelable, so it stays up until saveProfile dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), "", "Saving....", false);
                new Thread(new Runnable() {
                    public void run() {
                        // The stored email captured above is sent, not the email field, so text
                        // typed into the email field has no effect on the request or on the
                        // preferences file it writes.
                        saveProfile(email,fullnameInput.getText().toString(),
                                bankNameInput.getText().toString(),
                                accountNameInput.getText().toString(),
                                accountNumberInput.getText().toString(),
                                numberInput.getText().toString());
                    }
                }).start();

            }
        });


        return  rootView;
    }

}
