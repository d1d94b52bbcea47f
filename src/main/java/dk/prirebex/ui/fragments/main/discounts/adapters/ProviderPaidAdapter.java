/*
 * Binds featured providers to rows showing a logo loaded through Universal Image Loader, a
 * featured name and a category label. The category is found by turning the provider's numeric
 * categoryId into a string and scanning the application's category list for an id with the same
 * string form. The value "online" short-circuits to no category, and both that case and an
 * unmatched id show an empty label. Each row's text view carries its Provider as a tag.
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
import dk.prirebex.api.entities.response.Category;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.application.PrirebexApplication;

import java.util.List;

public class ProviderPaidAdapter extends ArrayAdapter<Provider> {
    private LayoutInflater inflater;

    public ProviderPaidAdapter(Context context, List<Provider> objects) {
        super(context, R.layout.list_item_paid_provider, objects);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Provider item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_paid_provider, parent, false);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(item.logo, holder.image);
        
        holder.providerInfo.setText(item.featuredName);
        // The Provider is attached to the text view so code holding only that view can recover
        // which provider it shows.
        holder.providerInfo.setTag(item);

        Category category = findCategoryById(String.valueOf(item.categoryId));
        // A missing category becomes an empty string. The check below then skips setText only when
        // a found category's name is itself null, in which case the text view keeps whatever it
        // showed before.
        holder.category = category == null ? "" : category.name;

        if(holder.category != null) {
            holder.categoryInfo.setText(holder.category);
        }

        return convertView;
    }

    private ViewHolder initViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (ImageView) view.findViewById(R.id.image_payed_id);
        viewHolder.providerInfo = (TextView) view.findViewById(R.id.text_view_company_info);
        viewHolder.categoryInfo = (TextView) view.findViewById(R.id.text_view_payd_provider_category);

        return viewHolder;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView providerInfo;
        public TextView categoryInfo;
        public String category;
    }

    /**
     * Linear scan over the application's categories that returns the first whose id, as a string,
     * equals the trimmed input, or null when none match. For example, categoryId 7 becomes "7" and
     * matches the category whose id is 7.
     */
    private Category findCategoryById(String categoryId) {
        String id;
        Category category = null;

        // The literal "online" never matches a numeric id, so it returns null before scanning.
        if (categoryId.equals("online")) {
            return null;
        } else {
            for (Category temp : PrirebexApplication.CategoryUtils.getCategories()) {
                id = String.valueOf(temp.id);
                if (id.equals(categoryId.trim())) {
                    category = temp;
                    break;
                }
            }
            return category;
        }
    }
}
