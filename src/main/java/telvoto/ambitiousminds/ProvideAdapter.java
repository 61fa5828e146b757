/*
 * Backs a list of funds the user must provide, one HelpItem2 per row. Each row shows the amount,
 * the recipient's name and a countdown to the item's deadline. Its buttons call the recipient,
 * open UploadActivity with the receiver, amount and phone, or show bank details in a dialog. The
 * countdown is a CountDownTimer kept as the row's tag, so the timer of a recycled row can be
 * cancelled. setItems swaps the list and redraws.
 */
package telvoto.ambitiousminds;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProvideAdapter extends BaseAdapter {
    Context context;
    ArrayList<HelpItem2> items;

    /**
     * Holds the most recent bank details dialog built by showBankDetails.
     */
    AlertDialog dialog;

    private final int limit = 100;

    Handler handler = new Handler();

    /**
     * Tick length in milliseconds for each row's countdown, so the text refreshes once a second.
     */
    final int interval = 1000;

    /**
     * Each adapter keeps the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    public ProvideAdapter(Context context, ArrayList<HelpItem2> items){
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the bank layout's three text views with the given values and shows the dialog with
     * only a Close button. A null value shows as blank, because TextView treats null text as
     * empty.
     */
    private void showBankDetails(String accName, String accNumber, String bank){
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("Bank Details");
        final View dialogLayout = inflater.inflate(R.layout.bank, null);
        adb.setView(dialogLayout);

        TextView nameTx = (TextView) dialogLayout.findViewById(R.id.textView7);
        TextView accNumberTx = (TextView) dialogLayout.findViewById(R.id.textView8);
        TextView bankTx = (TextView) dialogLayout.findViewById(R.id.textView9);
        ImageView copyImage = (ImageView) dialogLayout.findViewById(R.id.imageView5);

        nameTx.setText(accName);
        accNumberTx.setText(accNumber);
        bankTx.setText(bank);

        adb.setNegativeButton("Close", null);

        dialog = adb.create();
        dialog.show();
    }

    /**
     * Swaps in the new list and notifies observers so rows are rebuilt from it.
     */
    public void setItems(ArrayList<HelpItem2> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer; the HelpItem2 is only reached through items.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        final ProvideHolder holder = new ProvideHolder();
        final HelpItem2 currentItem = items.get(i);

        View rowView;

            // A new row is inflated on every call. The recycled view only supplies the old timer
            // to cancel.
            rowView = inflater.inflate(R.layout.provide, null);

            holder.nameText=(TextView) rowView.findViewById(R.id.textView3);
            holder.countdownText = (TextView) rowView.findViewById(R.id.textView6);
            holder.amountText = (TextView) rowView.findViewById(R.id.textView5);
            holder.uploadButton = (Button) rowView.findViewById(R.id.button14);
            holder.bankButton = (Button) rowView.findViewById(R.id.button15);
            holder.callButton = (Button) rowView.findViewById(R.id.button8);
            holder.extraButton = (Button) rowView.findViewById(R.id.button7);

            holder.amountText.setText("You are to provide a fund of #" + currentItem.amount);

            holder.nameText.setText(currentItem.getName());


        // A recycled row no longer shows, so its countdown stops.
        if(view != null && view.getTag() instanceof CountDownTimer) ((CountDownTimer) view.getTag()).cancel();

        // time is the deadline in epoch seconds as decimal text. Once the clock passes it, the row
        // shows Expired! and starts no timer. Text that isn't a number, or that is out of int
        // range, throws here.
        if(System.currentTimeMillis()/1000 > Integer.valueOf(currentItem.time)){
            holder.countdownText.setText("Expired!");

        }else{
            try {
                // Runs about 10.4 days of one-second ticks. Each tick rereads the clock, and whole
                // days count as hours. The row keeps its timer as its tag.
                rowView.setTag(new CountDownTimer(900000000, interval) {

                    public void onTick(long millisUntilFinished) {
                        long current = System.currentTimeMillis() / 1000;

                        long diff;
                        long second = 0;
                        int minute = 0;
                        int hour = 0;

                        // Before the deadline this is the seconds left. Example: a deadline 3725 s
                        // away gives 3725 % 60 = 5, (3725 / 60) % 60 = 2 and 3725 / 3600 = 1,
                        // shown as 1h:2m:5s.
                        if (current > Integer.parseInt(currentItem.time))
                            diff = (current - Integer.parseInt(currentItem.time));
                        else
                            diff = Integer.parseInt(currentItem.time) - current;

                        second = Math.round(diff) % 60;
                        minute = Math.round(diff / 60) % 60;
                        hour = Math.round(diff / 3600);


                        // Checked on every tick, so a visible row turns Expired! within a second
                        // of the deadline.
                        if(System.currentTimeMillis()/1000 > Integer.valueOf(currentItem.time)){
                            holder.countdownText.setText("Expired!");

                        }else{
                            holder.countdownText.setText(hour+"h:"+minute+"m:"+second+"s");
                        }

                    }

                    public void onFinish() {
                        // Reached only if ticks run the timer's full length without the row being
                        // cancelled.
                        holder.countdownText.setText("Expired!");
                    }
                }.start());
            }catch (Exception e){
                holder.countdownText.setText("Expired!");
            }
        }





            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        String phoneNumber = currentItem.phone;
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        // ACTION_CALL places the call directly, so it needs CALL_PHONE. Without
                        // that permission the user only gets a toast: no permission prompt appears
                        // and no call starts.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(context,"Permission not Granted. Please Give Access", Toast.LENGTH_SHORT).show();
                        } else {
                            context.startActivity(callIntent);
                        }

                    }catch (Exception e){
                        // Logs the exception's message and tells the user the call could not be
                        // started; the row is left unchanged.
                        Log.e("Exception",e.getMessage());
                        Toast.makeText(context, "Could not Initiate Call", Toast.LENGTH_SHORT).show();

                    }
                }
            });

            holder.uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An image value containing "http" marks a teller already uploaded. The toast
                    // only warns, and the upload screen opens either way.
                    if (currentItem.image.contains("http")) {
                        Toast.makeText(context, "This will overwrite the existing teller", Toast.LENGTH_SHORT).show();
                    }

                    // Passes the receiver, amount and phone under UploadActivity's own extra keys,
                    // so that activity reads them back with the same constants.
                    Intent intent = new Intent(context, UploadActivity.class);
                    intent.putExtra(UploadActivity.receiverExtra, currentItem.receiver);
                    intent.putExtra(UploadActivity.amountExtra, currentItem.amount);
                    intent.putExtra(UploadActivity.phoneExtra, currentItem.phone);

                    context.startActivity(intent);

                }
            });

            holder.bankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Shows the stored account name, number and bank exactly as held on the item.
                    showBankDetails(currentItem.accountName, currentItem.accountNumber, currentItem.bank);
                }
            });

            holder.extraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });


        return rowView;
    }

    /**
     * Carries one row's views and is captured by that row's timer and click listeners, so each row
     * updates only its own text.
     */
    public class ProvideHolder{
        TextView nameText;
        TextView countdownText;
        TextView amountText;
        Button uploadButton;
        Button extraButton;
        Button callButton;
        Button bankButton;
    }

}
