/*
 * Shows a pull-to-refresh list of entries fetched from the server, each built from an id, an email
 * and an amount. onCreate wires up the views and, when a network is connected, starts a worker
 * thread that runs fetchList. fetchList POSTs the session value and hands each response line to
 * parseResponse on the UI thread. parseResponse decodes the line as a JSON array, fills the
 * adapter, and shows the raw text or a network message in the status view when the line is not an
 * array. The refresh spinner is stopped either by parseResponse or by the failure path in
 * fetchList.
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

public class PhlistActivity extends AppCompatActivity {
    TextView statusText;
    SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it holds the list view of the most recently created instance.
     */
    public static ListView listView;
    PhoneListAdapter adapter;
    /**
     * Must run on the UI thread because it changes views, and it is called once for each response
     * line. An object missing id, email or amount is skipped by the inner catch, so an array of
     * three objects where one lacks amount yields two entries.
     */
    private ArrayList<GhEntry> parseResponse(String text){
        ArrayList<GhEntry> items = new ArrayList<GhEntry>();
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);

        try {
            JSONArray jsonarray = new JSONArray(text);
            for(int i = 0; i < jsonarray.length(); i++) {
                try {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);

                    String id = jsonobject.getString("id");
                    String email = jsonobject.getString("email");
                    String amount = jsonobject.getString("amount");

                    GhEntry item = new GhEntry(email, amount, id);
                    items.add(item);
                    adapter.items.add(item);
                }
                catch (Exception ex){ }
            }
            if(!items.isEmpty()) {

                adapter.setItems(items);
            }

            else{
                // A valid but empty array such as [] clears the adapter's list and asks the view
                // to redraw.
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            }

        }
        catch (Exception ex){
            // Text that is not a JSON array is shown as-is when it contains no '<', on the
            // assumption that it is a plain server message. Text containing '<' is taken as HTML
            // and replaced by a generic network message.
            if(!text.contains("<")){
                statusText.setText(text);
            }else {
                statusText.setText("Network error. Make sure you have working data connection");
            }
            statusText.setVisibility(View.VISIBLE);
        }
        adapter.setItems(items);
        return items;
    }
    /**
     * Runs on a worker thread. Each line is parsed on its own, so a JSON reply split across
     * several lines is never joined into one text.
     */
    private void fetchList(){
        try
        {
            String data = URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            BufferedReader reader=null;

            // Send data
            URL url = new URL(System.getProperty("server", "https://backend.example") + "/app/ph.php");
            // The base address comes from the server system property, with a built-in default;
            // setDoOutput sends the session form body with the request.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response, each line is parsed on the UI thread
            while((line = reader.readLine()) != null)
            {
                // Copied into a final local so that each posted Runnable parses its own line.
                final String response = line;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseResponse(response);
                    }
                });

            }
            wr.close();
            reader.close();
        }
        catch(Exception ex)
        {
            // Any failure while encoding, connecting or reading stops the spinner and asks for a
            // reload, with the view changes made on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("Error Occurred, Please Reload");
                }
            });

        }
    }
    /**
     * Reports only whether some network is connected right now, not whether the server can be
     * reached. A null active network counts as unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phlist);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The swipe layout doubles as the loading indicator. It spins before the first fetch, and
        // each swipe starts a new fetch thread without checking connectivity.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.progressBar2);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Perform operation on the thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchList();
                    }
                }).start();
            }
        });
        statusText = (TextView) findViewById(R.id.textView4);
        // Starts with an empty list; parseResponse fills it.
        adapter = new PhoneListAdapter(this, new ArrayList<GhEntry>());


        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

        // With no connection, no fetch starts and the spinner stops at once with a message; a
        // later swipe still tries to fetch.
        if(isNetworkAvailable()) {
            // Perform operation on the thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchList();
                }
            }).start();

        }
        else{
            refreshLayout.setRefreshing(false);
            statusText.setText("Bad Network!");
            statusText.setVisibility(View.VISIBLE);

        }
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
