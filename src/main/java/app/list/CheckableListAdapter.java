/*
 * Binds each CheckableItem's text and checked flag to a CheckedTextView found by id in a recycled
 * or newly inflated row.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public class CheckableListAdapter extends ArrayAdapter<CheckableItem>
{
	public LayoutInflater	inflater;
	public int				layoutResId;
	public int				textViewId;
	
	// --------------------------------------------------------------------------
	// Contructor
	// --------------------------------------------------------------------------
	public CheckableListAdapter(Context context, int layoutId, int textId, List<CheckableItem> items)
	{
		super(context, layoutId, items);
		
		// Initialize
		layoutResId = layoutId;
		textViewId  = textId;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// --------------------------------------------------------------------------
	// getView
	// --------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		/* アイテム取得 */
		CheckableItem	item = getItem(position);
		
		/* 空の時にViewを作成 */
		if(convertView == null)
		{
			// Inflated even when the item is null, so getView never returns null.
			convertView = inflater.inflate(layoutResId, null);
		}
		
		/* テキストを設定 */
		CheckedTextView text = (CheckedTextView)convertView.findViewById(textViewId);
		// For a null item the recycled row keeps whatever text and check state it last showed.
		if (item != null)
		{
			text.setText(item.getText());
			text.setChecked(item.isChecked());
		}
		return convertView;
	}
}
