/*
 * Loads the help entries for the signed-in email and shows them in a pull-to-refresh list.
 * onCreateView sets up the adapter, reads the email and starts fetchHelp on a worker thread.
 * fetchHelp posts a form-encoded request and passes each reply line through the handler to
 * parseHelpers on the UI thread. parseHelpers stops the refresh spinner and either turns a JSON
 * array into adapter items or shows the raw reply or a network message in statusText. Swiping down
 * repeats the fetch when a network is available.
 */
package telvoto.ambitiousminds;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetActivity extends Fragment {

    /**
     * Static, so it holds the list view of the most recently created instance.
     */
    public static ListView listView;
    HelpAdapter adapter;
    TextView statusText;
    /**
     * Set to 1 in onCreateView and passed to the adapter both when it is created and on each
     * update.
     */
    int mode;
    String email;
    SwipeRefreshLayout refreshLayout;
    SharedPreferences prefs;
    /**
     * Created with the fragment, so worker threads post parsing and status updates to the thread
     * that owns the views.
     */
    Handler handler = new Handler();


    /**
     * Each call handles one reply line, so a JSON array split across lines fails in each part. An
     * entry missing any of the six string fields is skipped and sets an error text, while the
     * other entries are still added. A plain-text line with no '<' is shown verbatim; a line
     * containing '<', such as an HTML page, is replaced by the network message.
     */
    private ArrayList<HelpItem> parseHelpers(String response){
        ArrayList<HelpItem> helpers = new ArrayList<>();
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);


        try{
            JSONArray feeds = new JSONArray(response);

            /*Implementation to parse the sever response string into the arraylist*/
            for(int i = 0; i < feeds.length(); i++){
                JSONObject e = null;
                try {
                    e = feeds.getJSONObject(i);
                    String helper = e.getString("helper");
                    String number = e.getString("number");
                    String time = e.getString("time");
                    String fullname = e.getString("fullname");
                    String image = e.getString("image");
                    String amount = e.getString("amount");


                    HelpItem item = new HelpItem(helper,
                            number,fullname,time,image,amount);

                    helpers.add(item);
                    // Each item goes into the adapter's own list as well as the returned list,
                    // before updateItems receives the full batch.
                    adapter.items.add(item);
                }catch(Exception ex){
                    if(!response.contains("<")){
                        statusText.setText(response);

                    }else {
                        statusText.setText("Network error. Make sure you have working data connection");
                    }
                    statusText.setVisibility(View.VISIBLE);

                }
            }
            // When no entry parsed, updateItems is not called, so the list keeps what it showed
            // before.
            if (!helpers.isEmpty())
                adapter.updateItems(helpers,mode);

        }
        catch (Exception ex){
            if(!response.contains("<")){
                statusText.setText(response);

            }else {
                statusText.setText("Network error. Make sure you have working data connection");
            }
            statusText.setVisibility(View.VISIBLE);
        }
        return helpers;

    }
    /**
     * Blocks on the network, so it runs only on the worker threads started from onCreateView or
     * the refresh listener. Any failure, such as no connection, posts a reload prompt and stops
     * the spinner.
     */
    private void fetchHelp() {
        try {

            String data = URLEncoder.encode("email", "UTF-8") + "=" +
                    URLEncoder.encode(email, "UTF-8");

            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" +
                    URLEncoder.encode("SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://api.example") + "/app/gethelp.php");
            URLConnection conn = url.openConnection();
            // Enabling output gives the request a body, which makes the HTTP request a POST.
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

                // Each line is posted on its own, so parseHelpers can run several times for one
                // reply, and the last line decides the status text.
                handler.post(new Runnable() {
                    public void run() {
                        parseHelpers(ln);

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
                    statusText.setText("Error Occured, Please Reload");

                }
            });
        }
    }



    /**
     * Uses getActivity, so it must only be called while the fragment is attached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gethelp, container, false);
        ((Dashboard)getActivity()).setToolbarTitle("Get Funds");

        setHasOptionsMenu(true);

        mode=1;

        adapter = new HelpAdapter(getActivity(), new ArrayList<HelpItem>(),mode);
        listView = (ListView) rootView.findViewById(R.id.listview);

        listView.setAdapter(adapter);


        // If no email is stored, an empty string is sent as the email field.
        prefs = getActivity().getSharedPreferences("flourishtogether", Context.MODE_PRIVATE);
        email = prefs.getString("email", "");


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.progressBar2);
        refreshLayout.setRefreshing(true);
        // The listener reads statusText, which is assigned below. That is in time because a swipe
        // can only happen after onCreateView returns.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(isNetworkAvailable()) {

                    statusText.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(true);

                    new Thread(new Runnable() {
                        public void run() {
                            fetchHelp();
                        }
                    }).start();


                }


                else{
                    refreshLayout.setRefreshing(false);
                    statusText.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(),
                            "Bad Network!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Must be assigned before the first fetch thread starts, because both parseHelpers and the
        // error path in fetchHelp write to it.
        statusText = (TextView) rootView.findViewById(R.id.textView4);
        if(isNetworkAvailable()) {

            statusText.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(true);

            new Thread(new Runnable() {
                public void run() {
                    fetchHelp();
                }
            }).start();
        }
        else{
            // With no network, no request is made and the spinner started above is turned off.
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("Bad Network!");
            refreshLayout.setRefreshing(false);
        }

        return rootView;
    }

}
