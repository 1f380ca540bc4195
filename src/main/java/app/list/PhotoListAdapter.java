/*
 * Binds PhotoItem rows. Each row gets an image and a thumbnail bitmap, four texts, and one of two
 * ConstraintLayout groups chosen by whether the item is selected. All rows share one click
 * listener supplied by the caller, and each clickable row carries the item's tag so that listener
 * can tell the rows apart. Selection is only read here: getView shows whichever group matches
 * PhotoItem.selected at bind time.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import java.util.List;

/**
 * 画像付きリスト用のアダプタ
 */
public class PhotoListAdapter extends ArrayAdapter<PhotoItem> {
    public LayoutInflater inflater;
	public int layoutResId;
	public int imageViewId;
	public int thumbnailViewId;
	public int titleViewId;
	public int subtitleViewId;
	public int detailViewId;
	public int footerViewId;
	public int normalGroupId;
	public int selectedGroupId;
	public int rowId;
	/**
	 * One listener instance serves every row. It receives the row view, whose tag identifies the
	 * item.
	 */
	public View.OnClickListener clickListener;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param layoutResId レイアウトのID
	 * @param imageViewId 画像ビューのID
	 * @param thumbnailViewId サムネイルビューのID
	 * @param titleViewId タイトルビューのID
	 * @param subtitleViewId サブタイトルビューのID
	 * @param detailViewId 詳細ビューのID
	 * @param footerViewId フッタービューのID
	 * @param normalGroupId 非選択時に表示するグループのID
	 * @param selectedGroupId 選択時に表示するグループのID
	 * @param rowId 行のID
	 * @param clickListener 行のクリックリスナ
	 * @param objects アイテムリスト
	 */
    public PhotoListAdapter(final Context context, final int layoutResId,
		final int imageViewId, final int thumbnailViewId,
		final int titleViewId, final int subtitleViewId, final int detailViewId,
		final int footerViewId, final int normalGroupId,
		final int selectedGroupId, final int rowId,
		final View.OnClickListener clickListener,
		final List<PhotoItem> objects) {

        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.imageViewId = imageViewId;
        this.thumbnailViewId = thumbnailViewId;
        this.titleViewId = titleViewId;
        this.subtitleViewId = subtitleViewId;
        this.detailViewId = detailViewId;
        this.footerViewId = footerViewId;
        this.normalGroupId = normalGroupId;
        this.selectedGroupId = selectedGroupId;
        this.rowId = rowId;
        this.clickListener = clickListener;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	final PhotoItem item = getItem(position);

        // The row is bound only for a non-null item. Every child is rewritten on each bind, so a
        // recycled row keeps none of its previous item's bitmaps or texts.
        if (item != null) {
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
			} else {
				view = convertView;
			}
			((ImageView) view.findViewById(imageViewId)).setImageBitmap(
    				item.getImage());
			((ImageView) view.findViewById(thumbnailViewId)).setImageBitmap(
					item.getThumbnail());
			((TextView) view.findViewById(titleViewId)).setText(item.getTitle());
			((TextView) view.findViewById(subtitleViewId)).setText(
					item.getSubtitle());
			((TextView) view.findViewById(detailViewId)).setText(
					item.getDetail());
			((TextView) view.findViewById(footerViewId)).setText(
					item.getFooter());
			Group normalGroup = (Group) view.findViewById(normalGroupId);
			Group selectedGroup = (Group) view.findViewById(selectedGroupId);
			// Exactly one of the two groups is visible. Both visibilities are set on every bind,
			// so a recycled row cannot keep the other item's state.
			if (item.isSelected()) {
				normalGroup.setVisibility(Group.GONE);
				selectedGroup.setVisibility(Group.VISIBLE);
			} else {
				normalGroup.setVisibility(Group.VISIBLE);
				selectedGroup.setVisibility(Group.GONE);
			}
			RelativeLayout row = (RelativeLayout) view.findViewById(rowId);
			// The tag is set on every bind, so on a recycled row it is replaced with this item's
			// tag before the listener can read it.
			row.setTag(item.getTag());
			row.setOnClickListener(clickListener);
		} else {
			// With no item, the offered row is returned untouched.
			view = convertView;
		}

		return view;
	}
}
