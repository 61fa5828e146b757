package telvoto.ambitiousminds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists HelpItem entries of helpers due to pay, showing name, phone and the amount after a "#".
 */
public class HelpAdapter extends BaseAdapter {
    Context context;
    ArrayList<HelpItem> items;
    int mode;

    private LayoutInflater inflater = null;

    public HelpAdapter(Context context, ArrayList<HelpItem> items, int mode){
        this.context = context;
        this.items = items;
        this.mode = mode;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateItems(ArrayList<HelpItem> items, int mode){
        this.items = items;
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        HelpHolder holder = new HelpHolder();
        final HelpItem currentItem = items.get(i);

        View row = inflater.inflate(R.layout.item_phlist, null);

        holder.name = (TextView) row.findViewById(R.id.fullname);
        holder.phone = (TextView) row.findViewById(R.id.textView12);
        holder.amount = (TextView) row.findViewById(R.id.receiver);

        holder.name.setText(currentItem.name);
        holder.phone.setText(currentItem.id);
        holder.amount.setText("#" + currentItem.amount);

        return row;
    }

    public class HelpHolder{
        TextView name;
        TextView phone;
        TextView amount;
    }

}
