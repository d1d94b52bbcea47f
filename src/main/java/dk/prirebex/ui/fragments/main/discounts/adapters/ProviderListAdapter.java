/*
 * Binds providers to vertical list rows showing a logo loaded through Universal Image Loader, the
 * provider name, a category label and a city. Online providers show a fixed online-category text
 * and no city. Other providers show the name of the category matched by their categoryImageId, or
 * nothing when no category matches, followed by their city. Rows are recycled through a tag-stored
 * ViewHolder, and every field is rewritten on each bind.
 */
package dk.prirebex.ui.fragments.main.discounts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.application.PrirebexApplication;

import java.util.List;

public class ProviderListAdapter extends ArrayAdapter<Provider> {
    private LayoutInflater inflater;

    public ProviderListAdapter(Context context, List<Provider> objects) {
        super(context, R.layout.list_item_provider_vertical, objects);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Provider item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_provider_vertical, parent, false);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Called for recycled rows too, so each reused row is pointed at its new provider's logo.
        ImageLoader.getInstance().displayImage(item.logo, holder.image);

        holder.providerName.setText((item.name));
        if(item.online) {
            holder.category.setText(getContext().getResources().getText(R.string.discounts_online_category_text));
            // The city is set to an empty string explicitly so that a recycled row does not keep
            // the city of an earlier offline provider.
            holder.city.setText("");
        } else {
            // The lookup runs twice, first for the null test and then for the name. A provider
            // whose categoryImageId matches no category gets an empty label.
            String categoryName = PrirebexApplication.CategoryUtils.findCategoryByCategoryImageId(item.categoryImageId) == null ? "" : PrirebexApplication.CategoryUtils.findCategoryByCategoryImageId(item.categoryImageId).name;
            holder.category.setText(categoryName);
            holder.city.setText((item.city));
        }

        return convertView;
    }

    private ViewHolder initViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.image = (ImageView) view.findViewById(R.id.image_view_provider_logo);
        viewHolder.providerName = (TextView) view.findViewById(R.id.text_view_provider_name);
        viewHolder.category = (TextView) view.findViewById(R.id.text_view_category);
        viewHolder.city = (TextView) view.findViewById(R.id.text_view_city);

        return viewHolder;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView providerName;
        public TextView category;
        public TextView city;
    }
}
