/*
 * Binds each WorkFlowItem's title, subtitle, detail, date, author and count strings to six
 * TextViews looked up by id in a recycled or newly inflated row. Only when the context is a
 * GwWorkFlowList does the title also get the item's background resource.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.lanretix.ks.android.GwWorkFlowList;

public class ItemListAdapter extends ArrayAdapter<WorkFlowItem>
{
    public int				layoutResId;         // layout resource id
    public int				titleViewId;         // title view id
    public int				subtitleViewId;      // subtitle view id
    public int				detailViewId;        // detail view id
    public int				dateViewId;          // date view id
    public int				authorViewId;        // author view id
    public int				countViewId;         // count view id
    /**
     * Kept so getView can test its type.
     */
    public Context          context;             // context
    public LayoutInflater	inflater = null;

    // --------------------------------------------------------------------------
    // Initialize contructor
    // --------------------------------------------------------------------------
    public ItemListAdapter(Context context, int layoutId, int titleId, int subtitleId, int detailId, int dateId, int authorId, int countId, List<WorkFlowItem> items)
    {
        super(context, layoutId, items);

        // Initialize
        inflater          = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context      = context;
        this.layoutResId  = layoutId;
        this.titleViewId  = titleId;
        this.subtitleViewId = subtitleId;
        this.detailViewId   = detailId;
        this.dateViewId   = dateId;
        this.authorViewId = authorId;
        this.countViewId  = countId;
    }

    //	_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
    //	getView
    //	_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        /* アイテム取得 */
        WorkFlowItem item = getItem(position);

        /* 空の時にViewを作成 */
        if (convertView == null)
        {
            // Inflated even for a null item, so getView never returns null.
            convertView = inflater.inflate(layoutResId, null);
        }

        /* タイトルを設定 */
        TextView title = (TextView)convertView.findViewById(titleViewId);
        // For a null item the recycled row keeps the texts of whatever row it showed before.
        if (item != null)
        {
            title.setText(item.getTitle());
            if ( context instanceof GwWorkFlowList )
            {
            	// Applied from backgroundResId; other contexts leave the title background as the
            	// layout or a recycled row set it.
            	title.setBackgroundResource(item.getBackgroundResId());
            }

            // Each id must exist in the layout, since the lookups are not checked for null.
            TextView subtitle = (TextView)convertView.findViewById(subtitleViewId);
            subtitle.setText(item.getSubtitle());

            TextView detail   = (TextView)convertView.findViewById(detailViewId);
            detail.setText(item.getDetail());
            
            TextView date = (TextView)convertView.findViewById(dateViewId);
            date.setText(item.getDate());

            TextView author = (TextView)convertView.findViewById(authorViewId);
            author.setText(item.getAuthor());

            TextView count = (TextView)convertView.findViewById(countViewId);
            // count is a String, so it is shown as text rather than read as a resource id.
            count.setText(item.getCount());
        }

        return convertView;
    }
}
