package telvoto.ambitiousminds;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ReferralActivity extends Fragment {

    ListView listView;
    ReferralAdapter adapter;
    TextView statusText;
    String email;
    SwipeRefreshLayout refreshLayout;
    SharedPreferences prefs;
    Handler handler = new Handler();

    private ArrayList<HelpItem> parseReferrals(String response){
        ArrayList<HelpItem> referrals = new ArrayList<>();
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);

        try{
            JSONArray feeds = new JSONArray(response);

            for(int i = 0; i < feeds.length(); i++){
                try {
                    JSONObject e = feeds.getJSONObject(i);
                    String referred = e.getString("email");
                    String fullname = e.getString("fullname");
                    String status = e.getString("status");

                    referrals.add(new HelpItem(referred, status, fullname, "", "", ""));
                }catch(Exception ex){

                }
            }
            if (referrals.isEmpty()) {
                statusText.setText("No referrals yet");
                statusText.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){
            statusText.setText(response);
            statusText.setVisibility(View.VISIBLE);
        }
        adapter.setItems(referrals);
        return referrals;
    }

    private void fetchReferrals() {
        try {

            String data = URLEncoder.encode("email", "UTF-8") + "=" +
                    URLEncoder.encode(email, "UTF-8");

            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" +
                    URLEncoder.encode("SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://api.example") + "/app/referral.php");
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

                handler.post(new Runnable() {
                    public void run() {
                        parseReferrals(ln);
                    }
                });
            }
            wr.close();
            reader.close();
        } catch (Exception e) {
            handler.post(new Runnable() {
                public void run() {
                    refreshLayout.setRefreshing(false);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("Error Occurred, Please Reload");
                }
            });
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_referral, container, false);
        ((Dashboard)getActivity()).setToolbarTitle("Referrals");

        adapter = new ReferralAdapter(getActivity(), new ArrayList<HelpItem>());
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        prefs = getActivity().getSharedPreferences("flourishtogether", Context.MODE_PRIVATE);
        email = prefs.getString("email", "");

        statusText = (TextView) rootView.findViewById(R.id.textView4);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.progressBar2);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(isNetworkAvailable()) {
                    new Thread(new Runnable() {
                        public void run() {
                            fetchReferrals();
                        }
                    }).start();
                }
                else{
                    refreshLayout.setRefreshing(false);
                    statusText.setText("Bad Network!");
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        });

        if(isNetworkAvailable()) {
            statusText.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(true);

            new Thread(new Runnable() {
                public void run() {
                    fetchReferrals();
                }
            }).start();
        }
        else{
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("Bad Network!");
            refreshLayout.setRefreshing(false);
        }

        return rootView;
    }
}
