// Stand-in for the HListView library's AdapterView: what an item click reports as its parent.
package it.sephiroth.android.library.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * An interface here, unlike the library's abstract ViewGroup subclass.
 */
public interface AdapterView<T extends Adapter> {
    T getAdapter();

    interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
