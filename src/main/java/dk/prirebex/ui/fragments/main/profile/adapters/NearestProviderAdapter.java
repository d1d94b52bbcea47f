/*
 * Fills each row of a provider list with the provider's logo, name, category name and city. Row
 * views are reused through a holder kept in each view's tag. Logos load through the shared image
 * loader singleton. The category name is looked up from the provider's category image id and falls
 * back to empty text when nothing matches.
 */
package dk.prirebex.ui.fragments.main.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.application.PrirebexApplication;

import java.util.List;

public class NearestProviderAdapter extends ArrayAdapter<Provider> {

    private LayoutInflater inflater;
    public NearestProviderAdapter(Context context, List<Provider> objects) {
        super(context, R.layout.list_item_nearest_provider, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Provider item = getItem(position);
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once. A recycled row gets its
        // holder back from the tag, so every convertView passed in must have been built here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_nearest_provider, parent, false);
            holder = initViewHoldet(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(item.logo, holder.image);
        holder.providerName.setText(item.name);

        Category category = PrirebexApplication.CategoryUtils.findCategoryByCategoryImageId(item.categoryImageId);

        // The lookup can return null. Setting empty text then also clears any category name the
        // recycled row still shows from its earlier position.
        holder.category.setText(category == null ? "" : category.name);
        holder.city.setText(item.city);

        return convertView;
    }

    private ViewHolder initViewHoldet(View rowView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (ImageView) rowView.findViewById(R.id.image_view_provider_logo);
        viewHolder.providerName = (TextView) rowView.findViewById(R.id.text_view_provider_name);
        viewHolder.category = (TextView) rowView.findViewById(R.id.text_view_category);
        // The city text goes into the view whose id is text_view_distance.
        viewHolder.city = (TextView) rowView.findViewById(R.id.text_view_distance);
        return viewHolder;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView providerName;
        public TextView category;
        public TextView city;
    }
}
