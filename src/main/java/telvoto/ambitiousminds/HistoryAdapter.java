/*
 * Backs a list of past fund receipts. For each position, getView builds a row from the HelpItem
 * there, showing its email, name, an amount line and a relative age. formatTimeAgo computes that
 * age from the item's time, read as epoch seconds. setItems swaps the backing list and asks the
 * list view to redraw, and getCount reads that same list, so the list handed in must not be null.
 */
package telvoto.ambitiousminds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
    Context context;
    /**
     * Read by getCount and getView. setItems replaces the reference without copying, so later
     * edits to the passed list show on the next redraw.
     */
    ArrayList<HelpItem> items;

    private LayoutInflater inflater = null;


    public HistoryAdapter(Context context, ArrayList<HelpItem> items){
        this.context = context;
        this.items = items;
        // Each adapter keeps the inflater of its own context.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Picks the largest fitting unit by checking seconds, then minutes, hours, days, weeks, months
     * and years in turn. Each count uses integer division before Math.round, so every count is
     * truncated. Because weekDiff is whole, the 4.3 test admits at most 4 weeks. Example: a time
     * 7200 s ago gives minuteDiff 120, which is over 60, then hourDiff 2, so "2 hrs ago". A time
     * in the future gives a negative difference and "just now".
     */
    private String formatTimeAgo(long sTimeAgo){
        String reply = "";

        // Get Current Time
        long cTimeAgo = System.currentTimeMillis()/1000;

        // second
        long timeDiff = cTimeAgo - sTimeAgo;

        // minute
        long minuteDiff = Math.round(timeDiff/60);

        // hour
        long hourDiff = Math.round(timeDiff/3600);

        // day
        long dayDiff = Math.round(timeDiff/86400);

        // week
        long weekDiff = Math.round(timeDiff/604800);

        // month
        long monthDiff = Math.round(timeDiff/2600640);

        // year
        long yearDiff = Math.round(timeDiff/31207680);



        // Last seconds ago
        if (timeDiff <= 60)
            reply = "just now";

            // Last min ago
        else if (minuteDiff <= 60)
            if (minuteDiff != 1)
                reply = minuteDiff + " mins ago";

            else
                reply = "1 min ago";

            // Last hour ago
        else if (hourDiff <= 24)
            if (hourDiff != 1)
                reply = hourDiff + " hrs ago";

            else
                reply = "1 hr ago";

        else if (dayDiff <= 7)
            if (dayDiff != 1)
                reply = dayDiff + " days ago";

            else
                reply = "yesterday";

        else if (weekDiff <= 4.3)
            if (weekDiff != 1)
                reply = weekDiff + " weeks ago";

            else
                reply = "1 week ago";

        else if (monthDiff <= 12)
            if (monthDiff != 1)
                reply = monthDiff + " month ago";

            else
                reply = "1 month ago";

        else
            if (yearDiff != 1)
                reply = yearDiff + " year ago";

            else
                reply = "1 year ago";


        // Every branch of the chain assigns reply, so the empty starting value is never returned.
        return reply;
    }

    /**
     * Swaps in the new list and notifies observers so the list view asks for its rows again.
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
        // Hands back the position boxed as an Integer; the HelpItem itself is only reached through
        // items.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A new holder and a new row are made on every call, and the recycled view argument is not
        // used.
        HistoryHolder holder = new HistoryHolder();
        final HelpItem currentItem = items.get(i);

        View row;

        row = inflater.inflate(R.layout.history, null);

        holder.helper = (TextView) row.findViewById(R.id.helper);
        holder.receiver = (TextView) row.findViewById(R.id.receiver);
        holder.amount = (TextView) row.findViewById(R.id.amount);
        holder.time = (TextView) row.findViewById(R.id.time);
        holder.image = (ImageView) row.findViewById(R.id.imageView2);

        holder.helper.setText(currentItem.email);
        holder.receiver.setText(currentItem.name);
        holder.amount.setText("Received #" + currentItem.amount + " from");

        // time must be decimal epoch seconds; any other text makes parseLong throw
        // NumberFormatException out of getView.
        holder.time.setText(formatTimeAgo(Long.parseLong(currentItem.time)));

        return row;
    }

    /**
     * Carries the row's views for the single getView call that fills them; it is not kept on the
     * row.
     */
    public class HistoryHolder{
        TextView helper;
        TextView receiver;
        TextView amount;
        TextView time;
        ImageView image;
    }

}
