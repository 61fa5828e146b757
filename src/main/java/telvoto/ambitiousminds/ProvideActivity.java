/*
 * Loads a list of records for the email stored in shared preferences and shows them with
 * pull-to-refresh; each record carries receiver, helper, bank account, amount and image fields.
 * onCreateView builds the views and, when a network is connected, starts a worker thread that runs
 * fetchList, and so does each swipe. fetchList POSTs the email and session value and posts each
 * response line through the shared handler to parseResponse. parseResponse builds HelpItem2
 * objects, passes them to the adapter, and shows the reply text or a network message whenever no
 * usable records arrive.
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

public class ProvideActivity extends Fragment {
    ProvideAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    SharedPreferences sharedPrefs;
    String email;
    TextView statusText;
    SharedPreferences userPrefs;
    /**
     * Bound to the Looper of the thread that constructs the fragment; fetchList posts both parse
     * work and error handling through it so views are changed on that thread.
     */
    Handler handler = new Handler();
    final int refreshDelay = 2000;

    /**
     * Runs on the handler's thread once for each response line. All ten fields must be present in
     * an object. If one object lacks, say, image, the inner catch skips it and shows the whole
     * reply (or the network message) in the status view, while the other objects are still added.
     */
    private ArrayList<HelpItem2> parseResponse(String text){
        ArrayList<HelpItem2> items = new ArrayList<HelpItem2>();
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);
        try {

            JSONArray jsonarray = new JSONArray(text);
            for(int i = 0; i < jsonarray.length(); i++) {
                try {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);

                    String receiver = jsonobject.getString("receiver");
                    String number = jsonobject.getString("number");
                    String dt = jsonobject.getString("time");
                    String fullname = jsonobject.getString("fullname");
                    String accountname = jsonobject.getString("accountname");
                    String accountnumber = jsonobject.getString("accountnumber");
                    String bankname = jsonobject.getString("bankname");
                    String helper = jsonobject.getString("helper");
                    String amount = jsonobject.getString("amount");
                    String image = jsonobject.getString("image");

                    HelpItem2 item = new HelpItem2(receiver, number, fullname, dt, accountname, accountnumber, bankname, amount, helper, image);
                    items.add(item);
                    adapter.items.add(item);
                }
                catch (Exception ex){
                    if(!text.contains("<")){
                        statusText.setText(text);
                    }
                    else {
                        statusText.setText("Network error. Make sure you have working data connection");

                    }
                    statusText.setVisibility(View.VISIBLE);
                }
            }
            // An empty result is treated like a parse failure. For a reply of [], which contains
            // no '<', the status view shows the text [] itself.
            if(items.isEmpty()) {
                statusText.setVisibility(View.VISIBLE);
                if(!text.contains("<")){
                    statusText.setText(text);
                }
                else {
                    statusText.setText("Network error. Make sure you have working data connection");

                }
                statusText.setVisibility(View.VISIBLE);
            }
            adapter.setItems(items);
        }
        catch (Exception ex){
            // A line that is not a JSON array, such as a plain error word, lands here. Text
            // containing '<' is taken as an HTML page and replaced by the generic message.
            if(!text.contains("<")){
                statusText.setText(text);
            }
            else {
                statusText.setText("Network error. Make sure you have working data connection");

            }
            statusText.setVisibility(View.VISIBLE);
        }
        return items;
    }
    /**
     * Runs on a worker thread. The email field is assigned in onCreateView before any fetch thread
     * starts, and it is sent with the session value as a form body.
     */
    private void fetchList(){
        try
        {

            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            BufferedReader reader=null;

            // Send data
            URL url = new URL(System.getProperty("server", "https://backend.example") + "/app/providehelp.php");
            // The base address comes from the server system property, with a built-in default;
            // setDoOutput sends the form body with the request.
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
                // Copied into a final local so the posted Runnable parses this line and not a
                // later one. Each line is parsed separately.
                final String response = line;
                handler.post(new Runnable() {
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
            // Any failure stops the spinner and asks for a reload, posted so the views are not
            // touched from the worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("Error Occured, Please Reload");

                }
            });
        }


    }

    /**
     * Uses getActivity(), so it must run while the fragment is attached. A null active network
     * counts as no connection.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout container fragment
        View v = inflater.inflate(R.layout.providehelp, container, false);
        setHasOptionsMenu(true);
        ((Dashboard) getActivity()).setToolbarTitle("Provide Fund");
        // Retain this fragment across configuration changes

        setRetainInstance(true);
        // setRetainInstance keeps the fragment object across configuration changes, but
        // onCreateView still runs again and creates a fresh adapter and fresh view references each
        // time.
        adapter = new ProvideAdapter(getActivity(), new ArrayList<HelpItem2>());


        listView = (ListView) v.findViewById(R.id.listview);

        sharedPrefs = getActivity().getSharedPreferences("flourishtogether", Context.MODE_PRIVATE);
        email = sharedPrefs.getString("email", "");

        listView.setAdapter(adapter);


        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.progressBar2);
        statusText = (TextView) v.findViewById(R.id.textView4);
        userPrefs = getActivity().getSharedPreferences(email.replace("@", "").replace(".", ""), Context.MODE_PRIVATE);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Perform operation on the thread
                if(isNetworkAvailable()){
                    // A swipe checks connectivity again. With no connection, the spinner stops and
                    // a toast is shown instead of starting a fetch.
                    statusText.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchList();
                        }
                    }).start();

                }else{
                    refreshLayout.setRefreshing(false);
                    statusText.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "Bad Network!", Toast.LENGTH_SHORT).show();

                }
            }
        });
        // The first load follows the same rule as a swipe: it fetches only when a network is
        // connected.
        if(isNetworkAvailable()) {
            // Perform operation on the thread
            statusText.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchList();
                }
            }).start();

        }
        else{
            refreshLayout.setRefreshing(false);
            statusText.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), "Bad Network!", Toast.LENGTH_SHORT).show();

        }
        return v;
    }


}
