/*
 * Binds ThumbnailItem rows into one image view and four text views whose IDs are passed to the
 * constructor. getView takes the row the list offers for recycling or inflates a new one. It then
 * overwrites the bitmap and the title, subtitle, detail and footer texts with those of the item at
 * that position.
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

/**
 * サムネイル画像表示リスト用のアダプタ
 */
public class ThumbnailListAdapter extends ArrayAdapter<ThumbnailItem> {
    public LayoutInflater inflater;
	public int layoutResId;
	public int imageViewId;
	public int titleViewId;
	public int subtitleViewId;
	public int detailViewId;
	public int footerViewId;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param layoutResId レイアウトのID
	 * @param imageViewId 画像ビューのID
	 * @param titleViewId タイトルビューのID
	 * @param subtitleViewId サブタイトルビューのID
	 * @param detailViewId 詳細ビューのID
	 * @param footerViewId フッタービューのID
	 * @param objects アイテムリスト
	 */
    public ThumbnailListAdapter(final Context context, final int layoutResId,
    		final int imageViewId, final int titleViewId,
    		final int subtitleViewId, final int detailViewId,
			final int footerViewId, final List<ThumbnailItem> objects) {
        // Passing the list to ArrayAdapter makes getItem and getCount read this same list, which
        // getView relies on to find the item for each position.
        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.imageViewId = imageViewId;
        this.titleViewId = titleViewId;
        this.subtitleViewId = subtitleViewId;
        this.detailViewId = detailViewId;
        this.footerViewId = footerViewId;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	final ThumbnailItem item = getItem(position);

        // All five children are rewritten on each bind, so nothing from the row's previous item
        // stays. A null bitmap clears the image view.
        if (item != null) {
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
			} else {
				view = convertView;
			}

			((ImageView) view.findViewById(imageViewId)).setImageBitmap(
					item.getImage());
			((TextView) view.findViewById(titleViewId)).setText(item.getTitle());
			((TextView) view.findViewById(subtitleViewId)).setText(
					item.getSubtitle());
			((TextView) view.findViewById(detailViewId)).setText(
					item.getDetail());
			((TextView) view.findViewById(footerViewId)).setText(
					item.getFooter());
		} else {
			// For a null item, the offered row is returned without changes.
			view = convertView;
		}

		return view;
	}
}
