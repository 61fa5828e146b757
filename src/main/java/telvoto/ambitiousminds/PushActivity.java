/*
 * A screen where the user enters an amount, with the stored email prefilled, and submits both to
 * the server. The button handler checks that the amount is not empty, shows a progress dialog and
 * starts a worker thread that runs submitPush. submitPush POSTs the email, amount and session
 * value and reports each response line on the UI thread. A line containing success shows a toast
 * and closes the screen; any other line, or a failure, shows an error toast. The dialog is created
 * before the thread starts and is dismissed on every result path.
 */
package telvoto.ambitiousminds;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class PushActivity extends AppCompatActivity {
    /**
     * Shown by the click handler before the worker starts and dismissed by submitPush on the UI
     * thread.
     */
    ProgressDialog progressDialog;
    /**
     * Each response line is judged on its own, so a reply of "ok" followed by "success" first
     * shows the error toast, then the Added toast, and closes the screen. The match is a
     * case-sensitive contains, so "success" anywhere in a line counts but "SUCCESS" does not.
     */
    private void submitPush(String email, String amount){
        try
        {
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");


            // Send data
            URL url = new URL(System.getProperty("server", "https://backend.example") + "/app/push.php");
            // The base address comes from the server system property, with a built-in default;
            // setDoOutput sends the form body with the request.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response, each line is checked on the UI thread
            while((line = reader.readLine()) != null)
            {
                // Copied into a final local so the Runnable posted to the UI thread checks this
                // exact line.
                final String response = line;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(response.contains("success")){
                            Toast.makeText(PushActivity.this, "Added!", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            finish();

                        }
                        else{
                            Toast.makeText(PushActivity.this, "Error, Try again later!", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    }
                });

            }
            wr.close();
            reader.close();
        }
        catch(Exception ex)
        {
            // Any exception while encoding, connecting or reading shows a generic error and
            // dismisses the dialog on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(PushActivity.this, "Error, Try again later", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            });

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The email shown in the field is only for display. submitPush is given this captured
        // value, so edits made in the email box are not sent.
        final String email = getBaseContext().getSharedPreferences("flourishtogether", Context.MODE_PRIVATE).getString("email", "");
        ((EditText) findViewById(R.id.editText7)).setText(email);

        Button button = (Button) findViewById(R.id.button4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText text = (EditText) findViewById(R.id.editText8);
                // Only emptiness is checked. The amount is sent as typed, with no numeric check.
                if(text.getText().length() < 1){
                    Toast.makeText(PushActivity.this, "Amount cannot be empty!", Toast.LENGTH_SHORT).show();

                }
                else{
                    // Shown before the thread starts so that every path in submitPush has a dialog
                    // to dismiss.
                    progressDialog = ProgressDialog.show( PushActivity.this, "", "Adding, Wait....", true);

                    // Perform operation on the thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            submitPush(email, text.getText().toString());
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // The back key finishes the activity directly, and the method then returns false.
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return false;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen and reports the event as handled.
            case android.R.id.home:

                finish();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
