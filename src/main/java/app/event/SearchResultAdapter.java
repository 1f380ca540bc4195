/*
 * Binds a list of string maps to RecyclerView rows. Each row shows an icon chosen from the map's
 * "function" value and the text of its "title" value. Rows are inflated from one layout, and the
 * view holder looks up their views once. A click on a row goes to the listener given through
 * setClickListener, along with the row view, its position and its map.
 */
package app.event;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import jp.ne.lanretix.ks.android.R;

public final class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    /**
     * Each map needs the keys "function" and "title"; binding reads both.
     */
    public final List<Map<String, String>> items;
    public OnItemClickListener clickListener;

    public SearchResultAdapter(List<? extends Map<String, String>> items) {
        super();

        // The unchecked cast keeps the caller's list object rather than a copy, so the adapter
        // reads that same list.
        this.items = (List<Map<String, String>>) items;
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent lets
        // the layout's params resolve.
        View v = inflater.inflate(R.layout.sfa_search_list_item, parent, false);
        return new SearchResultViewHolder(v);
    }

    /**
     * The callback for row clicks. It receives the clicked view, the bound position and that row's
     * map.
     */
    public interface OnItemClickListener {
        /**
         * @param view The clicked item view
         * @param index The position of the item
         * @param item The field-value pairs
         */
        void onItemClick(View view, int index, Map<String, String> item);
    }

    public final void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps a function key to a drawable id, and returns 0 for null or any unlisted key. For
     * example, "goods" gives icon_sfa_goods and "other" gives 0.
     */
    public final int iconForFunction(String func) {
        if (func != null) switch (func) {
            case "sfa_report": return R.drawable.icon_sfa_report;
            case "negotiation": return R.drawable.icon_sfa_negotiation;
            case "meishi": return R.drawable.icon_sfa_meishi;
            case "contract": return R.drawable.icon_sfa_contract;
            case "goods": return R.drawable.icon_sfa_goods;
            case "ks_customer": return R.drawable.icon_sfa_customer;
            case "custcase": return R.drawable.icon_sfa_custcase;
            case "cockpit": return R.drawable.icon_sfa_cockpit;
            case "solution": return R.drawable.icon_sfa_solution;
            case "ks_manager": return R.drawable.icon_sfa_manager;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        Map<String, String> item = items.get(position);

        // A missing "function" key gives null, and length() then throws NullPointerException. An
        // empty string hides the icon.
        boolean iconUnavailable = item.get("function").length() <= 0;

        if (iconUnavailable) {
            // GONE, not INVISIBLE, so the hidden icon takes no space in the row.
            holder.getIconView().setVisibility(View.GONE);
        }
        else {
            // VISIBLE is set again because a recycled holder may have been hidden by an earlier
            // row. An unlisted non-empty key still passes 0 to setImageResource.
            holder.getIconView().setVisibility(View.VISIBLE);
            holder.getIconView().setImageResource(iconForFunction(item.get("function")));
        }

        holder.getTitleView().setText(item.get("title"));
        // A new listener is set on every bind, so a recycled row never keeps an old position. The
        // click listener is read only at click time without a null check, so setClickListener must
        // be called before rows are clicked.
        holder.getRowView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // position is the value captured at bind time, and the item is looked up again
                // from the list by that index when the click happens.
                SearchResultAdapter.getClickListener(SearchResultAdapter.this).onItemClick(it, position,
                        (Map) SearchResultAdapter.getItems(SearchResultAdapter.this).get(position));
            }
        });
    }

    /**
     * A static accessor that the anonymous click handler uses to read the current listener.
     */
    public static final OnItemClickListener getClickListener(SearchResultAdapter adapter) {
        return adapter.clickListener;
    }

    /**
     * A static accessor returning the raw item list for the click handler.
     */
    public static final List getItems(SearchResultAdapter adapter) {
        return adapter.items;
    }

    /**
     * Holds the row, icon and title views, found once when the holder is created, so binding needs
     * no further lookups.
     */
    public static final class SearchResultViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public ImageView iconView;
        public TextView titleView;

        public SearchResultViewHolder(View v) {
            super(v);

            // R.id.item is the row that receives clicks. The casts below assume the layout's image
            // and title views are an ImageView and a TextView.
            View findViewById = v.findViewById(R.id.item);
            this.rowView = findViewById;


            View findViewById1 = v.findViewById(R.id.sfa_search_list_item_image);
            this.iconView = (ImageView) findViewById1;


            View findViewById2 = v.findViewById(R.id.sfa_search_list_item_title);
            this.titleView = (TextView) findViewById2;
        }

        public final View getRowView() {
            return this.rowView;
        }

        public final ImageView getIconView() {
            return this.iconView;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }
    }
}
