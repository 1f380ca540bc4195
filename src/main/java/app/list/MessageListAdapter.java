/*
 * Binds each PhotoItem to a fixed message-row layout: an image, title, user name, date, and a flag
 * image shown only when the item has a thumbnail. Layout and view ids are fixed resources, so only
 * the item list varies.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.lanretix.ks.android.R;

public class MessageListAdapter extends ArrayAdapter<PhotoItem>
{
	public LayoutInflater	inflater;
	
	// --------------------------------------------------------------------------
	// Contructor
	// --------------------------------------------------------------------------
	public MessageListAdapter(Context context, int layoutId, List<PhotoItem> items)
	{
		super(context, layoutId, items);
		
		// Initialize
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// --------------------------------------------------------------------------
	// getView
	// --------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		/* アイテム取得 */
		PhotoItem item = getItem(position);
		// A null item returns convertView as given, possibly null.
		if (item != null)
		{
			/* 空の時にViewを作成 */
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.gw_message_list_line, null);
			}
			
			/* タイトル画像を設定 */
			ImageView	image;
			image = (ImageView)convertView.findViewById(R.id.gw_message_list_image);
			// Set even when the bitmap is null, which clears a recycled row's picture.
			image.setImageBitmap(item.getImage());
			
			// 件名を表示
			TextView	title;
			title = (TextView)convertView.findViewById(R.id.gw_message_list_title);
			title.setText(item.getTitle());

			// ユーザ名を表示
			TextView	subtitle;
			subtitle = (TextView)convertView.findViewById(R.id.gw_message_list_user_name);
			subtitle.setText(item.getSubtitle());
			
			// 日時を表示
			TextView	detail;
			detail = (TextView)convertView.findViewById(R.id.gw_message_list_date);
			detail.setText(item.getDetail());
			
			// フラグ画像設定
			int	visible;
			// The image variable is reused for the flag view.
			image = (ImageView)convertView.findViewById(R.id.gw_message_list_flag);
			// Visibility is set on every bind, so a recycled row that showed a flag hides it when
			// the new item has no thumbnail; the old bitmap stays in the hidden view.
			if (item.getThumbnail() == null)
			{
				visible = ImageView.GONE;
			}
			else
			{
				visible = ImageView.VISIBLE;
				image.setImageBitmap(item.getThumbnail());
			}
			image.setVisibility(visible);
		}
		
		return convertView;
	}
}
