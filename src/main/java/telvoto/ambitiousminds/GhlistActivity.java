/*
 * Shows a pull-to-refresh list of entries, each with an id, email and amount, fetched from the
 * server with only the session field. onCreate sets up the list, adapter and status text, then
 * starts fetchEntries on a worker thread if a network is available. fetchEntries passes each reply
 * line to parseEntries on the UI thread through runOnUiThread. parseEntries replaces the adapter
 * contents with the parsed entries, or with an empty list and a status message. Both the back key
 * and the up arrow finish the activity.
 */
package telvoto.ambitiousminds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GhlistActivity extends AppCompatActivity{
    /**
     * Static, so it holds the list view of the most recently created instance.
     */
    public static ListView listView;
    PhoneListAdapter adapter;
    TextView statusText;
    SwipeRefreshLayout refreshLayout;

    /**
     * Always ends with setItems on the parsed list, so a reply with no valid entries, or one that
     * is not JSON, empties the list instead of keeping old rows. Entries lacking id, email or
     * amount are dropped silently.
     */
    private ArrayList<GhEntry> parseEntries(String response){
        ArrayList<GhEntry> helpers = new ArrayList<>();
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);

        try{
            JSONArray feeds = new JSONArray(response);

            /*Implementation to parse the sever response string into the arraylist*/
            for(int i = 0; i < feeds.length(); i++){
                JSONObject e = null;
                try {
                    e = feeds.getJSONObject(i);
                    String id = e.getString("id");
                    String email = e.getString("email");
                    String amount = e.getString("amount");


                    GhEntry item = new GhEntry(email,amount,id);

                    helpers.add(item);
                    // Also appended to the adapter's own list before the batch replaces it below.
                    adapter.items.add(item);
                }catch(Exception ex){

                }
            }
            if (!helpers.isEmpty())
                adapter.setItems(helpers);
            else {
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            }

        }
        catch (Exception ex){
            // A reply without '<' is shown as it is; one containing '<', such as an HTML error
            // page, becomes the network message instead.
            if(!response.contains("<")){
                statusText.setText(response);
            }else {
                statusText.setText("Network error. Make sure you have working data connection");
            }
            statusText.setVisibility(View.VISIBLE);
        }
        adapter.setItems(helpers);
        return helpers;

    }
    /**
     * Runs on a worker thread. A failed connection or read stops the spinner and shows a reload
     * prompt.
     */
    private void fetchEntries() {
        try {

            String data = URLEncoder.encode("session", "UTF-8") + "=" +
                    URLEncoder.encode("SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://api.example") + "/app/gh.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response; each line is parsed on the UI thread
            while ((line = reader.readLine()) != null) {
                final String ln = line;

                // runOnUiThread is available here because this is an Activity. Each line is parsed
                // separately, so the last line sets the final state.
                runOnUiThread(new Runnable() {
                    public void run() {
                        parseEntries(ln);

                    }
                });


            }
            wr.close();
            reader.close();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshLayout.setRefreshing(false);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("Error Occurred, Please Reload");
                }
            });
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghlist);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.progressBar2);
        refreshLayout.setRefreshing(true);
        // Unlike the first load, a swipe starts a fetch without checking the network first, so an
        // offline swipe ends in the catch of fetchEntries.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                new Thread(new Runnable() {
                    public void run() {
                        fetchEntries();
                    }
                }).start();

            }
        });

        // statusText and the adapter must exist before the first fetch thread starts, because
        // parseEntries uses both.
        statusText =  findViewById(R.id.textView4);

        adapter = new PhoneListAdapter(this, new ArrayList<GhEntry>());
        listView = findViewById(R.id.listview);

        listView.setAdapter(adapter);

        if(isNetworkAvailable()) {

            new Thread(new Runnable() {
                public void run() {
                    fetchEntries();
                }
            }).start();


        }else {
            refreshLayout.setRefreshing(false);
            statusText.setText("Bad Network!");
            statusText.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Finishes the activity on back and returns false for every key, reporting each one, back
     * included, as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // The up arrow closes the activity; onBackPressed runs after finish and also ends the
            // activity.
            case android.R.id.home:
                finish();
                onBackPressed();
                break;
            default:
                handled=super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
