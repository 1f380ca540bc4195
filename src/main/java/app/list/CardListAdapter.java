/*
 * Binds CardItem data into rows of a list view. The constructor stores the row layout and the IDs
 * of the child views to fill. getView, called by the list for each visible position, inflates or
 * reuses a row and copies the item's two bitmaps, five strings and detail text colour into those
 * children.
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
 * カードリスト用のアダプタ
 */
public class CardListAdapter extends ArrayAdapter<CardItem> {
    public LayoutInflater inflater;
	public int layoutResId;
	public int imageViewId;
	public int iconViewId;
	public int titleViewId;
	public int subtitleViewId;
	public int detailViewId;
	public int noteViewId;
	public int footerViewId;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param layoutResId レイアウトのID
	 * @param imageViewId 画像ビューのID
	 * @param iconViewId アイコンビューのID
	 * @param titleViewId タイトルビューのID
	 * @param subtitleViewId サブタイトルビューのID
	 * @param detailViewId 詳細ビューのID
	 * @param noteViewId 備考ビューのID
	 * @param footerViewId フッタービューのID
	 * @param objects アイテムリスト
	 */
    public CardListAdapter(final Context context, final int layoutResId,
			final int imageViewId, final int iconViewId,
    		final int titleViewId, final int subtitleViewId,
			final int detailViewId, final int noteViewId,
			final int footerViewId, final List<CardItem> objects) {

        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.imageViewId = imageViewId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.subtitleViewId = subtitleViewId;
        this.detailViewId = detailViewId;
        this.noteViewId = noteViewId;
        this.footerViewId = footerViewId;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	final CardItem item = getItem(position);

		// A non-null convertView is a row the list is recycling. When the item is non-null, every
		// child below is overwritten, so nothing from the row's previous item is left behind.
		if (convertView == null) {
			view = inflater.inflate(layoutResId, null);
		} else {
			view = convertView;
		}

        // The image view is looked up before the null check. For a null item the row is returned
        // with whatever content it already had.
        final ImageView imageView = (ImageView) view.findViewById(
				imageViewId);

        if (item != null) {
			imageView.setImageBitmap(item.getImage());
			((ImageView) view.findViewById(iconViewId)).setImageBitmap(
					item.getIcon());
			((TextView) view.findViewById(titleViewId)).setText(item.getTitle());
			((TextView) view.findViewById(subtitleViewId)).setText(
					item.getSubtitle());
			final TextView detailView = (TextView) view.findViewById(
					detailViewId);
			detailView.setText(item.getDetail());
			// The colour is set on every bind so that a recycled row cannot keep the previous
			// item's colour. An unset textColor is 0, which as a colour int is fully transparent.
			detailView.setTextColor(item.getTextColor());
			((TextView) view.findViewById(noteViewId)).setText(item.getNote());
			((TextView) view.findViewById(footerViewId)).setText(
					item.getFooter());
		}

		return view;
	}
}
