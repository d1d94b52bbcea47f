/*
 * Binds toggleable provider categories to filter rows showing a category icon, its name and a
 * selected-state indicator that mirrors each item's isEnabled flag. The adapter keeps its own
 * reference to the list it was given, and getView and isEnabled read that list directly. Changes
 * made to the items' isEnabled flags therefore appear once setItemChecked triggers a redraw.
 * isEnabled makes the row of the only remaining enabled category non-selectable, so the filter can
 * never reach a state where no category is enabled.
 */
package dk.prirebex.ui.fragments.main.discounts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.prirebex.R;
import dk.prirebex.api.entities.application.ToggableProviderCategory;
import dk.prirebex.application.PrirebexApplication;

import java.util.List;

public class ProviderFilterAdapter extends ArrayAdapter<ToggableProviderCategory> {
    private LayoutInflater inflater;
    /**
     * This is the same list object passed to the superclass, so the items the caller mutates are
     * the ones rendered here.
     */
    private List<ToggableProviderCategory> mCategories;

    public ProviderFilterAdapter(Context context, List<ToggableProviderCategory> objects) {
        super(context, R.layout.list_item_category_filter, objects);

        inflater = LayoutInflater.from(context);
        mCategories = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ToggableProviderCategory item = mCategories.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_category_filter, parent, false);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(PrirebexApplication.CategoryUtils.getIconResource(item.category));
        holder.name.setText(item.category.name);

        // The indicator's drawable state follows selection, so an enabled category draws its
        // indicator in the selected state.
        holder.indicator.setSelected(item.isEnabled);

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Enabled categories are counted on every call. For example, with three categories of
        // which only the second is enabled, position 1 returns false and positions 0 and 2 return
        // true. With two enabled, every position returns true.
        int count = 0;
        for (ToggableProviderCategory temp : mCategories) {
            if (temp.isEnabled) {
                count++;
            }
        }

        // The last enabled category cannot be toggled off
        return count != 1 || !mCategories.get(position).isEnabled;
    }

    private ViewHolder initViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.icon = (ImageView) view.findViewById(R.id.category_icon);
        viewHolder.name = (TextView) view.findViewById(R.id.category_name);

        viewHolder.indicator = (ImageView) view.findViewById(R.id.category_indicator);

        return viewHolder;
    }

    /**
     * The position is not used, and the method only redraws. The item's isEnabled must therefore
     * already be updated before this call for the indicator to change.
     */
    public void setItemChecked(int position) {
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public ImageView indicator;
    }
}
