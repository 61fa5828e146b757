/*
 * Lists GhEntry items, each row showing the amount after a "#", the full name, and the entry id
 * after "ID: ". setItems swaps the backing list and asks the list view to redraw. getView inflates
 * a new row for every position and ignores the recycled view.
 */
package telvoto.ambitiousminds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PhoneListAdapter extends BaseAdapter {
    Context context;
    /**
     * Read by getCount and getView, and replaced by reference in setItems.
     */
    ArrayList<GhEntry> items;

    private LayoutInflater inflater = null;

    Thread thread=null;

    public PhoneListAdapter(Context context, ArrayList<GhEntry> items){
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<GhEntry> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer; the GhEntry itself is only reached through
        // items.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final PhoneListHolder holder = new PhoneListHolder();
        final GhEntry currentItem = items.get(i);

        View rowView = inflater.inflate(R.layout.item_phlist, null);

        holder.receiver = (TextView) rowView.findViewById(R.id.receiver);
        holder.fullname = (TextView) rowView.findViewById(R.id.fullname);
        holder.idText = (TextView) rowView.findViewById(R.id.textView12);

        // Built by string concatenation, so amount "5000" shows "#5000" and a null amount shows
        // "#null".
        holder.receiver.setText("#" + currentItem.amount);
        holder.fullname.setText(currentItem.fullname);

        holder.idText.setText("ID: "  +currentItem.id);

        return rowView;
    }

    /**
     * Carries one row's views only while getView fills them.
     */
    public class PhoneListHolder{
        TextView receiver;
        TextView fullname;
        TextView idText;

    }

}
