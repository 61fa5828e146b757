/*
 * Backs a list of matches in which the user provides a fund to someone. Each row shows a live
 * countdown to the item's deadline, a picture and two actions. Confirm and Re-merge each ask for
 * approval, store a progress dialog in the shared dialog field and call confirmRequest or
 * remergeRequest on a new thread. Those methods post the item's fields to the server, then on the
 * UI thread remove the row, show a toast and dismiss that dialog. Tapping the picture opens
 * showImageDialog, which can save it as a JPEG. The context must be a MatchedActivity, because
 * both request methods cast it to reach runOnUiThread.
 */
package telvoto.ambitiousminds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MatchedAdapter extends BaseAdapter {
    Context context;
    /**
     * Shared by getView, which reads it, and by the request methods, which remove entries from it
     * on the UI thread. setItems replaces it.
     */
    ArrayList<HelpItem> items;

    /**
     * Holds whichever dialog was shown last: the image viewer from showImageDialog or the progress
     * dialog from a Confirm or Re-merge tap. A request dismisses whatever this holds when it
     * finishes.
     */
    AlertDialog dialog;

    private LayoutInflater inflater = null;

    public MatchedAdapter(Context context, ArrayList<HelpItem> items){
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Runs on a background thread and blocks on network I/O until the server replies. Sends a
     * form-encoded body in which email carries the helper argument and helper carries the receiver
     * argument, followed by amount, time, image and a session value, all URL-encoded as UTF-8. Any
     * completed reply removes the row at position. The toast says whether the reply matched
     * success. On an exception nothing is removed and a server error toast is shown instead.
     */
    private void confirmRequest(String helper, String receiver, String amount, String time, String image, final int position){
        try {
            // Construct data
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(helper, "UTF-8");
            data += "&" + URLEncoder.encode("helper", "UTF-8") + "=" + URLEncoder.encode(receiver, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode(time, "UTF-8");
            data += "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(image, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://www.fundserver.example") + "/app/confirm.php");
            // setDoOutput(true) together with writing the body makes an HTTP connection send a
            // POST. The base address comes from the "server" system property, with a built-in
            // default when it is unset, and the endpoint path is appended to it.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Opening the input stream waits for the server's reply; a connection or HTTP failure
            // throws here and lands in the catch below.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            String finalResult = "";	//variable to final result from server

            //Read Server Response
            while((line = rd.readLine()) != null)
            {
                // Each line overwrites the previous one, so only the final trimmed line is judged.
                // Example: a reply of "ok" then "success" counts as success, while "success" then
                // "done" does not.
                finalResult = line.trim();
            }

            // A substring test, so a final line such as "success:1" also counts.
            if(finalResult.contains("success")){

                ((MatchedActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // The list is changed on the UI thread because getView reads it there.
                        // notifyDataSetChanged then redraws the rows that shifted up.
                        items.remove(position);
                        notifyDataSetChanged();

                        Toast.makeText(context, "User Confirmed", Toast.LENGTH_SHORT).show();
                    }
                });


            }else{

                ((MatchedActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // The row is also dropped on a non-success reply, since the server no
                        // longer treats it as pending.
                        items.remove(position);
                        notifyDataSetChanged();

                        Toast.makeText(context, "Error: This user has been confirmed or deleted",
                                Toast.LENGTH_SHORT).show();

                    }
                });

            }

            // Dismisses the progress dialog that the YES click stored before starting this thread.
            dialog.dismiss();
            wr.close();
            rd.close();

        }catch (Exception e) {

            ((MatchedActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Error: Could not load server! Try again",
                            Toast.LENGTH_SHORT).show();

                }
            });

            // Unlike the reply paths, this leaves the row in place so the user can try again.
            dialog.dismiss();

        }
    }

    /**
     * Follows the same body, reply parsing and row removal as confirmRequest, sent to the remerge
     * endpoint; a success reply shows "User Re-merged!".
     */
    private void remergeRequest(String helper, String receiver, String amount, String time, String image, final int position){
        try {
            // Construct data
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(helper, "UTF-8");
            data += "&" + URLEncoder.encode("helper", "UTF-8") + "=" + URLEncoder.encode(receiver, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode(time, "UTF-8");
            data += "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(image, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL(System.getProperty("server", "https://www.fundserver.example") + "/app/remerge.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            String finalResult = "";	//variable to final result from server

            //Read Server Response
            while((line = rd.readLine()) != null)
            {
                finalResult = line.trim();
            }

            if(finalResult.contains("success")){

                ((MatchedActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        items.remove(position);
                        notifyDataSetChanged();

                        Toast.makeText(context, "User Re-merged!", Toast.LENGTH_SHORT).show();
                    }
                });


            }else{

                ((MatchedActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        items.remove(position);
                        notifyDataSetChanged();

                        Toast.makeText(context, "Error: This user has been confirmed or deleted",
                                Toast.LENGTH_SHORT).show();

                    }
                });

            }

            // Dismisses the "Re-merging...." progress dialog that the YES click stored.
            dialog.dismiss();
            wr.close();
            rd.close();

        }catch (Exception e) {

            ((MatchedActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Error: Could not load server! Try again",
                            Toast.LENGTH_SHORT).show();

                }
            });

            dialog.dismiss();

        }
    }

    /**
     * Copies the bitmap from the tapped ImageView's current drawable, so the picture must already
     * be loaded as a BitmapDrawable. Otherwise the cast or a null drawable throws, and the
     * caller's catch ignores the error. The built dialog goes into the shared dialog field.
     */
    public void showImageDialog(final ImageView imageView, final String id){
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("View Image");
        final View dialogLayout = inflater.inflate(R.layout.activity_view_image, null);
        adb.setView(dialogLayout);

        ImageView img = (ImageView) dialogLayout.findViewById(R.id.imageView5);

        // get the bitmap
        final Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        img.setImageBitmap(bitmap);

        adb.setPositiveButton("Save Image", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Both catch blocks show the same toast, so the user can't tell a folder failure
                // from a write failure.
                try {
                    //create a new file, specifying the path, and the filename
                    //which we want to save the file as.

                    File pictureFileDir = new File(Environment.getExternalStorageDirectory(), "flourishtogether/images");

                    if (!pictureFileDir.exists()) {
                        // mkdirs also creates missing parent folders. Its result is not checked,
                        // so a failure shows up as the write throwing below.
                        pictureFileDir.mkdirs();

                    }

                    // The name comes from the item id; for example, id "42" gives IMAGE-42.jpg, so
                    // saving the same item again replaces the earlier file.
                    File file = new File(pictureFileDir, "IMAGE-" + id + ".jpg");

                    try {
                        // createNewFile returns false when the file exists; the FileOutputStream
                        // then truncates it anyway.
                        file.createNewFile();
                        //write the bytes in file
                        FileOutputStream fos = new FileOutputStream(file);
                        // Quality 100 is the highest JPEG setting, keeping the most detail at the
                        // largest file size.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        // remember close de FileOutput
                        fos.close();

                        Toast.makeText(context, "Saved!", Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                        Toast.makeText(context, "Could not save image..", Toast.LENGTH_LONG).show();
                    }

                }catch(Exception e){
                    Toast.makeText(context, "Could not save image..", Toast.LENGTH_LONG).show();
                }

            }
        }).setNegativeButton("Cancel", null);

        dialog = adb.create();
        dialog.show();
    }

    /**
     * Swaps in the new list and redraws. Requests still running keep their old positions and apply
     * them to whatever list is current when they finish.
     */
    public void setItems(ArrayList<HelpItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer; the HelpItem is only reached through items.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final MatchedHolder holder = new MatchedHolder();
        final HelpItem currentItem = items.get(i);

        // A new row is inflated on every call. The recycled view is used only to find and cancel
        // its old timer.
        View rowView = inflater.inflate(R.layout.item_matched, null);

        holder.payer = (TextView) rowView.findViewById(R.id.payer);
        holder.time = (TextView) rowView.findViewById(R.id.time);
        holder.receiver = (TextView) rowView.findViewById(R.id.receiver);
        holder.amount = (TextView) rowView.findViewById(R.id.amount);
        holder.image = (ImageView) rowView.findViewById(R.id.frontpage_image);
        holder.confirmButton = (Button) rowView.findViewById(R.id.confirm);
        holder.unmatchButton = (Button) rowView.findViewById(R.id.unmatch);


        // The payer view shows the item's name and the amount view its email; the amount itself
        // goes into the receiver line, e.g. amount "5000" gives "Providing #5000 to".
        holder.payer.setText(currentItem.name);
        holder.receiver.setText("Providing #" + currentItem.amount + " to");
        holder.amount.setText(currentItem.email);

        // An image value containing "http" is loaded by Picasso. Anything else shows R.drawable.gh.
        if(currentItem.image.contains("http"))

            Picasso.with(context).load(currentItem.image).into(holder.image);
        else
            Picasso.with(context).load(R.drawable.gh).into(holder.image);

        // A recycled row no longer shows, so its countdown stops.
        if(view != null && view.getTag() instanceof CountDownTimer) ((CountDownTimer) view.getTag()).cancel();

        // time is the deadline in epoch seconds as decimal text. Once the clock passes it, the row
        // shows Expired! and starts no timer. Text that isn't a number, or that falls outside the
        // int range, makes Integer.valueOf throw here.
        if(System.currentTimeMillis()/1000 > Integer.valueOf(currentItem.time)){
            holder.time.setText("Expired!");

        }else{
            try {
                // The timer is stored as the row's tag so the cancel check above can stop it when
                // this row comes back as a recycled view. Its length only bounds how long ticks
                // keep coming, because each tick reads the clock again.
                rowView.setTag(new CountDownTimer(900000000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long current = System.currentTimeMillis() / 1000;

                        long diff;
                        long second = 0;
                        int minute = 0;
                        int hour = 0;

                        // Before the deadline this is the seconds left. The other branch runs only
                        // after the deadline, and then the text below becomes Expired! anyway.
                        if (current > Integer.parseInt(currentItem.time))
                            diff = (current - Integer.parseInt(currentItem.time));
                        else
                            diff = Integer.parseInt(currentItem.time) - current;

                        // Whole days count as hours: 90061 s left shows "25h:1m:1s". Fields are
                        // not zero-padded.
                        second = Math.round(diff) % 60;
                        minute = Math.round(diff / 60) % 60;
                        hour = Math.round(diff / 3600);


                        // Checked on every tick, so a row on screen switches to Expired! within a
                        // second of its deadline passing.
                        if(System.currentTimeMillis()/1000 > Integer.valueOf(currentItem.time)){
                            holder.time.setText("Expired!");

                        }else{
                            holder.time.setText(hour+"h:"+minute+"m:"+second+"s");
                        }

                    }

                    public void onFinish() {
                        // Runs only after 900000000 ms of ticks, which is about 10.4 days.
                        holder.time.setText("Expired!");
                    }
                }.start());
            }catch (Exception e){
                holder.time.setText("Expired!");
            }
        }

        // Confirm goes through a yes/no dialog first; NO and cancelling leave everything
        // unchanged.
        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Setting Dialog Title
                AlertDialog.Builder confDialog = new AlertDialog.Builder(context);
                confDialog.setTitle("Are You Sure To Confirm?");

                confDialog.setMessage("This Cannot Be Undone!").setCancelable(true)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // The progress dialog is stored before the thread starts, so
                                // confirmRequest finds it to dismiss. The request runs on its own
                                // thread because it blocks on the network.
                                MatchedAdapter.this.dialog = ProgressDialog.show(context, "", "Confirming....", true);
                                new Thread(new Runnable() {
                                    public void run() {

                                        // i is the position captured when this row was built, and
                                        // the request removes whatever sits at that index when it
                                        // finishes.
                                        confirmRequest(currentItem.email, currentItem.name, currentItem.amount, currentItem.time, currentItem.image, i);

                                    }
                                }).start();

                            }
                        });
                confDialog.create().show();



            }
        });

        // Re-merge uses the same confirm, progress and thread flow as Confirm, but with
        // remergeRequest.
        holder.unmatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Setting Dialog Title
                AlertDialog.Builder confDialog = new AlertDialog.Builder(context);
                confDialog.setTitle("Are You Sure To Re-merge?");

                confDialog.setMessage("This Cannot Be Undone!").setCancelable(true)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Stored in the shared field before the thread starts, so
                                // remergeRequest finds it to dismiss.
                                MatchedAdapter.this.dialog = ProgressDialog.show(context, "", "Re-merging....", true);
                                new Thread(new Runnable() {
                                    public void run() {

                                        remergeRequest(currentItem.email, currentItem.name, currentItem.amount, currentItem.time, currentItem.image, i);

                                    }
                                }).start();

                            }
                        });
                confDialog.create().show();


            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{

                    // Any failure to open the viewer, such as a picture that is not yet a bitmap,
                    // is ignored and no dialog appears.
                    showImageDialog(holder.image, currentItem.id);

                }catch (Exception e){}
            }
        });

        return rowView;
    }

    /**
     * Carries the row's views and is captured by that row's timer and click listeners, so each row
     * updates only its own views.
     */
    public class MatchedHolder{
        TextView payer;
        TextView receiver;
        TextView amount;
        TextView time;
        ImageView image;
        Button confirmButton;
        Button unmatchButton;

    }

}
