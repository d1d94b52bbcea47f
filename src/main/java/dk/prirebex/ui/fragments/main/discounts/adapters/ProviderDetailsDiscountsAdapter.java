/*
 * Binds discounts to rows showing a name, a note, a description and a "use deal" button whose
 * background is green for online discounts and orange otherwise. getView reuses recycled rows
 * through a tag-stored ViewHolder. Each button shares this adapter's onClick, which reads the
 * Discount from the button's tag and passes it to the listener set through
 * setOnProviderDetailsDiscountClick; when no listener is set, a tap does nothing.
 */
package dk.prirebex.ui.fragments.main.discounts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Discount;

import java.util.List;

public class ProviderDetailsDiscountsAdapter extends ArrayAdapter<Discount> implements View.OnClickListener {
    private LayoutInflater inflater;
    private OnProviderDetailsDiscountClick onProviderDetailsDiscountClick;

    public ProviderDetailsDiscountsAdapter(Context context, List<Discount> objects) {
        super(context, R.layout.list_item_provider_details_discounts, objects);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Discount item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_provider_details_discounts, parent, false);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.dealName.setText(item.name);
        // An amount of 0 means there is no percentage to show, so the discount's condition text is
        // displayed instead, or an empty string when it is null. The empty string also clears any
        // note left over from a recycled row.
        if (item.amount == 0) {
            holder.dealNote.setText(null != item.condition ? (String) item.condition : "");
        } else {
            // A non-zero amount is shown as a percentage reduction. For example, amount 15 renders
            // "-15%".
            holder.dealNote.setText("-" + item.amount + "%");
        }
        holder.dealText.setText(item.description);

        // This tag is what onClick reads to identify the tapped discount.
        holder.button.setTag(item);
        if (item.online) {
            holder.button.setBackgroundResource(R.drawable.back_green_button_selector);
        } else {
            holder.button.setBackgroundResource(R.drawable.back_orange_button_selector);
        }

        return convertView;
    }

    private ViewHolder initViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.dealName = (TextView) view.findViewById(R.id.deal_name);
        viewHolder.dealNote = (TextView) view.findViewById(R.id.deal_note);
        viewHolder.dealText = (TextView) view.findViewById(R.id.deal_text);

        viewHolder.button = (Button) view.findViewById(R.id.button_use_deal);
        // Set once per inflated row; recycled rows keep this listener and only get a new tag.
        viewHolder.button.setOnClickListener(this);

        return viewHolder;
    }

    public void setOnProviderDetailsDiscountClick(OnProviderDetailsDiscountClick onProviderDetailsDiscountClick) {
        this.onProviderDetailsDiscountClick = onProviderDetailsDiscountClick;
    }

    @Override
    public void onClick(View v) {
        Discount discount = (Discount) v.getTag();
        if (onProviderDetailsDiscountClick != null) {
            onProviderDetailsDiscountClick.onDiscountsClick(discount);
        }
    }

    private static class ViewHolder {
        public TextView dealName;
        public TextView dealNote;
        public TextView dealText;
        public Button button;
    }

    /**
     * Receives the discount whose button was tapped.
     */
    public interface OnProviderDetailsDiscountClick {
        void onDiscountsClick(Discount discount);
    }
}
