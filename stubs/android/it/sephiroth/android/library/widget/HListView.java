// Stand-in for the HListView library's horizontal list: a HorizontalScrollView holding a row of
// the adapter's views (rebuilt when its data changes) and then the footers; reports item clicks.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends HorizontalScrollView implements AdapterView<ListAdapter> {
    private final LinearLayout row;
    private final List<View> footers = new ArrayList<View>();
    private ListAdapter adapter;
    private OnItemClickListener onItemClickListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    @Override
    public ListAdapter getAdapter() {
        // Returns the adapter unwrapped even when there are footers, unlike the library, which
        // then gives a HeaderViewListAdapter.
        return adapter;
    }

    public void addFooterView(View footer) {
        footers.add(footer);
        rebuild();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Rows here have no dividers, so this has no effect. */
    public void setFooterDividersEnabled(boolean enabled) {
    }

    /** Rows here draw no pressed-state highlight, so this has no effect. */
    public void setSelector(Drawable selector) {
    }

    /** There is no list cache colour here, so this has no effect. */
    public void setCacheColorHint(int color) {
    }

    private void rebuild() {
        row.removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            // Views are made anew with a null convertView, all of them at once, unlike the
            // library, which recycles them and lays out only the visible ones.
            View item = adapter.getView(i, null, row);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(HListView.this, v, position, adapter.getItemId(position));
                    }
                }
            });
            row.addView(item);
        }
        for (View footer : footers) {
            row.addView(footer);
        }
    }
}
