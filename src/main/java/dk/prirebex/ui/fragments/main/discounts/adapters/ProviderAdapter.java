/*
 * Binds a list of providers to rows of the list_item_provider layout and shows only each
 * provider's logo, loaded through the shared Universal Image Loader instance. getView reuses
 * recycled row views. It caches the row's image view in a ViewHolder stored as the view's tag, so
 * findViewById runs only once per inflated row rather than on every scroll.
 */
package dk.prirebex.ui.fragments.main.discounts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Provider;

import java.util.List;

public class ProviderAdapter extends ArrayAdapter<Provider> {
    private LayoutInflater inflater;

    public ProviderAdapter(Context context, List<Provider> objects) {
        super(context, R.layout.list_item_provider, objects);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Provider item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_provider, parent, false);
            holder = initViewHolder(convertView, item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This runs for fresh and recycled rows alike, so a reused row is pointed at the logo of
        // its new position instead of keeping the previous provider's image.
        ImageLoader.getInstance().displayImage(item.logo, holder.image);

        return convertView;
    }

    private ViewHolder initViewHolder(View view, Provider provider) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (ImageView) view.findViewById(R.id.horizontal_image);

        return viewHolder;
    }

    private static class ViewHolder {
        public ImageView image;
    }
}
