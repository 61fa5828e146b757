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

public class MatchedActivity extends AppCompatActivity {
    public static ListView listView;
    MatchedAdapter adapter;
    TextView statusText;
    SwipeRefreshLayout refreshLayout;

    private ArrayList<HelpItem> parseMatches(String response){
        ArrayList<HelpItem> matches = new ArrayList<>();
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);

        try{
            JSONArray feeds = new JSONArray(response);

            for(int i = 0; i < feeds.length(); i++){
                try {
                    JSONObject e = feeds.getJSONObject(i);
                    String id = e.getString("id");
                    String receiver = e.getString("receiver");
                    String helper = e.getString("helper");
                    String time = e.getString("time");
                    String image = e.getString("image");
                    String amount = e.getString("amount");

                    matches.add(new HelpItem(receiver, id, helper, time, image, amount));
                }catch(Exception ex){

                }
            }
        }
        catch (Exception ex){
            statusText.setText(response);
            statusText.setVisibility(View.VISIBLE);
        }
        adapter.setItems(matches);
        return matches;
    }

    private void fetchMatches() {
        try {

            String data = URLEncoder.encode("session", "UTF-8") + "=" +
                    URLEncoder.encode("SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://api.example") + "/app/matched.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response; each line is parsed on the UI thread
            while ((line = reader.readLine()) != null) {
                final String ln = line;

                runOnUiThread(new Runnable() {
                    public void run() {
                        parseMatches(ln);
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
        setContentView(R.layout.activity_matched);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.progressBar2);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    public void run() {
                        fetchMatches();
                    }
                }).start();
            }
        });

        statusText = findViewById(R.id.textView4);

        adapter = new MatchedAdapter(this, new ArrayList<HelpItem>());
        listView = findViewById(R.id.listview);

        listView.setAdapter(adapter);

        if(isNetworkAvailable()) {
            new Thread(new Runnable() {
                public void run() {
                    fetchMatches();
                }
            }).start();
        }else {
            refreshLayout.setRefreshing(false);
            statusText.setText("Bad Network!");
            statusText.setVisibility(View.VISIBLE);
        }
    }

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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
