/*
 * Fills each row of the proximity list, starting from the ArrayAdapter's default text view, then
 * rewrites that text and adds a symbol on its left. getView takes the row from the superclass and
 * sets the text to the name, or to the name and comment on two lines. It looks up the symbol file
 * through WaypointSymbolFactory and the bitmap through LRUBitmapCaching. It then stores the bean
 * as the row tag and, when a listener was given, attaches a click handler that passes the bean to
 * that listener.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;

import java.util.List;

/**
 * Rows of the proximity list: the entry's symbol and name, and its comment when it has one. Each
 * row's tag is its ProximityListBean, which the screens read back when a row is chosen.
 */
public class ProximityListAdapter extends ArrayAdapter<ProximityListBean> {

    /**
     * Told which entry was tapped; without a listener the ListView's own item click handles it.
     */
    public interface ProximitiyListAdapterListener {
        void onProximityItemClicked(ProximityListBean bean);
    }

    /**
     * Id of the TextView inside each row layout, which getView finds again so it can replace that
     * view's text.
     */
    private final int mTextViewResourceId;
    private final ProximitiyListAdapterListener mListener;
    private final WaypointSymbolFactory mSymbolFactory;
    private final LRUBitmapCaching mBitmapCaching;

    public ProximityListAdapter(Context context, int resource, int textViewResourceId,
                                List<ProximityListBean> objects, ProximitiyListAdapterListener listener) {
        super(context, resource, textViewResourceId, objects);
        mTextViewResourceId = textViewResourceId;
        mListener = listener;
        mSymbolFactory = new WaypointSymbolFactory(context);
        // The cache returned by getINSTANCE, which getView asks for unscaled symbol bitmaps.
        mBitmapCaching = LRUBitmapCaching.getINSTANCE(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView reuses convertView or inflates the resource, and sets bean.toString as the
        // text, which is replaced below.
        View row = super.getView(position, convertView, parent);
        final ProximityListBean bean = getItem(position);
        TextView name = row.findViewById(mTextViewResourceId);
        String comment = bean.getComment();
        // A null or empty comment leaves only the name. For example, name "Camp" with comment
        // "Water" gives "Camp\nWater".
        name.setText(comment != null && comment.length() > 0 ? bean.getName() + "\n" + comment : bean.getName());
        String symbolFile = mSymbolFactory.getSymbol(bean.getSymbol());
        // A symbol is drawn only when the factory maps the bean's symbol to a file and the cache
        // returns a bitmap for that file.
        if (symbolFile != null && mBitmapCaching.getSymbolNoneScale(symbolFile) != null) {
            name.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getContext().getResources(),
                    mBitmapCaching.getSymbolNoneScale(symbolFile)), null, null, null);
        } else {
            // Clears the drawable explicitly, because a recycled row could otherwise still show
            // the previous entry's symbol.
            name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        row.setTag(bean);
        if (mListener != null) {
            // A click listener set on the row makes the row consume the tap, so the ListView's
            // item click no longer fires for that row.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onProximityItemClicked(bean);
                }
            });
        }
        return row;
    }
}
