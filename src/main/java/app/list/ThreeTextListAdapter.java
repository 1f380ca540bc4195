/*
 * Binds TextRowItem objects into rows of three text views, using the layout and the three child
 * view IDs given to the constructor. getView reuses the recycled row the list offers, or inflates
 * a new one, and writes the first, second and third texts. The item's fourth text is not shown by
 * this adapter.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 3列固定の単文リスト用のアダプタ
 */
public class ThreeTextListAdapter extends ArrayAdapter<TextRowItem> {
    public LayoutInflater inflater;
	public int layoutResId;
	public int firstViewId;
	public int secondViewId;
	public int thirdViewId;

	/**
	 * コンストラクタ
	 *
	 * @param  context コンテキスト
	 * @param  layoutResId レイアウトのID
	 * @param  firstViewId ファーストビューのID
	 * @param  secondViewId セカンドビューのID
	 * @param  thirdViewId サードビューのID
	 * @param  objects アイテムリスト
	 */
    public ThreeTextListAdapter(final Context context, final int layoutResId,
			final int firstViewId, final int secondViewId,
    		final int thirdViewId, final List<TextRowItem> objects) {

        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.firstViewId = firstViewId;
        this.secondViewId = secondViewId;
        this.thirdViewId = thirdViewId;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	final TextRowItem item = getItem(position);

        // Each bind overwrites all three texts, so a recycled row shows only this item's values.
        // TextRowItem strings default to empty, so unset fields show as blank.
        if (item != null) {
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
			} else {
				view = convertView;
			}

			((TextView) view.findViewById(firstViewId)).setText(item.getFirstText());
			((TextView) view.findViewById(secondViewId)).setText(
					item.getSecondText());
			((TextView) view.findViewById(thirdViewId)).setText(
					item.getThirdText());
		} else {
			// For a null item, the offered row is returned without changes.
			view = convertView;
		}

		return view;
	}
}
