/*
 * Adapts a list of titled message items to rows, showing each title parsed as HTML plus a status
 * line. The status is a red localized notice when the message is "0" and the message itself in
 * black otherwise. Rows are recycled through convertView.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.lanretix.ks.android.R;

public class BulletinListAdapter extends ArrayAdapter<TitledMessageItem>
{
	public LayoutInflater	inflater;
	public int				layoutResId;
	public int				titleViewId;
	public int				statusViewId;
	public Activity		activity;

	// --------------------------------------------------------------------------
	// Contructor
	// --------------------------------------------------------------------------
	public BulletinListAdapter(Context context, int layoutId, int titleId, int statusId, List<TitledMessageItem> items)
	{
		super(context, layoutId, items);
		
		// Initialize
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = layoutId;
		titleViewId = titleId;
		statusViewId = statusId;
		// The context must be an Activity, or this cast throws.
		activity = (Activity)context;
	}

	// --------------------------------------------------------------------------
	// getView
	// --------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		/* アイテム取得 */
		TitledMessageItem	item = getItem(position);
		// A null item returns convertView untouched, which may be null.
		if (item != null)
		{
			/* 空の時にViewを作成 */
			if(convertView == null)
			{
				// Inflated without a parent, so the root's layout parameters are not resolved
				// against the list.
				convertView = inflater.inflate(layoutResId, null);
			}
			
			// タイトルを表示
			((TextView)convertView.findViewById(titleViewId)).setText(Html.fromHtml(item.getTitle()));
	
			// ステータスを表示
			TextView	status = (TextView)convertView.findViewById(statusViewId);
			// The message must be non-null; "0" selects the red string-resource notice.
			if (item.getMessage().equals("0"))
			{
				status.setText(activity.getText(R.string.gw_bulletin_not_browsed).toString());
				status.setTextColor(0xffff0000);
			}
			else
			{
				status.setText(item.getMessage());
				status.setTextColor(0xff000000);
			}
		}
		
		return convertView;
	}
}
