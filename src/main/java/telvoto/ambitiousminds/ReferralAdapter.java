/*
 * Lists referred users, each row showing the name, the email and an Active or Inactive status
 * taken from the item's id. setItems swaps the backing list and redraws. getView builds a new row
 * for every position and ignores the recycled view.
 */
package telvoto.ambitiousminds;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReferralAdapter extends BaseAdapter {
    Context context;
    ArrayList<HelpItem> items;

    private LayoutInflater inflater = null;

    public ReferralAdapter(Context context, ArrayList<HelpItem> items){
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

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
        ReferralHolder holder = new ReferralHolder();
        final HelpItem currentItem = items.get(i);

        View row;

        row = inflater.inflate(R.layout.referral, null);

        holder.fullname = (TextView) row.findViewById(R.id.fullname);
        holder.emailText = (TextView) row.findViewById(R.id.email);
        holder.statusText = (TextView) row.findViewById(R.id.active);

        holder.emailText.setText(currentItem.email);
        holder.fullname.setText(currentItem.name);

        // A substring test: any id containing the digit 1 reads as Inactive, so "1" and "10" are
        // Inactive while "0" and "2" are Active. A null id throws.
        if(currentItem.id.contains("1")){
            holder.statusText.setText("Inactive");
        }else{
            // Active is passed through HTML so only that word is drawn in the colour #249188,
            // while Inactive keeps the default text colour.
            holder.statusText.setText(Html.fromHtml("<font color='#249188'>Active</font>"));
        }

        return row;
    }

    public class ReferralHolder{
        TextView fullname;
        TextView emailText;
        TextView statusText;
    }

}
