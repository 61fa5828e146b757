package telvoto.ambitiousminds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class LoginActivity extends AppCompatActivity {
    ProgressDialog progressDialog;

    private void signIn(final String email, final String password){
        try
        {
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://api.example") + "/app/login.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response; only the last line is kept
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            String response = "";
            while((line = reader.readLine()) != null)
            {
                response = line.trim();
            }
            wr.close();
            reader.close();

            final String reply = response;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    if(reply.contains("success")){
                        getSharedPreferences("flourishtogether", Context.MODE_PRIVATE).edit()
                                .putString("email", email)
                                .putString("password", password)
                                .commit();
                        startActivity(new Intent(LoginActivity.this, Dashboard.class));
                        finish();
                    }
                    else{
                        showMessage(reply);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    showMessage("Network Connection Timeout");
                }
            });
        }
    }

    void showMessage(String message){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button button = (Button) findViewById(R.id.signin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
                final String password = ((EditText) findViewById(R.id.password)).getText().toString();
                if(email.length() < 1 || password.length() < 1){
                    Toast.makeText(LoginActivity.this, "All Fields are Compulsory!", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Signing in....", true);

                // Perform operation on the thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        signIn(email, password);
                    }
                }).start();
            }
        });
    }
}
