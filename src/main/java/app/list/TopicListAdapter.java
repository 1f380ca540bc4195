/*
 * Binds TopicItem rows to title, summary, detail and note views. For two host screens, detected by
 * instanceof on the stored context, the title also gets a per-item background. The layout's own
 * title background is remembered so it can be given back to items without one. Other hosts leave
 * the title background alone.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.lanretix.ks.android.GwTopicList;
import jp.ne.lanretix.ks.android.SfaCustomerList;

/**
 * 話題表示リスト用のアダプタ
 */
public class TopicListAdapter extends ArrayAdapter<TopicItem> {
    public LayoutInflater inflater;
	public Context context;
	public int layoutResId;
	public int titleViewId;
	public int summaryViewId;
	public int detailViewId;
	public int noteViewId;
	/**
	 * Holds the constant state of the title view's background as first inflated, shared across
	 * rows. newDrawable gives each row its own drawable instance, rather than one Drawable
	 * attached to several views.
	 */
	private Drawable.ConstantState titleBackground;

	/**
	 * コンストラクタ
	 *
	 * @param  context コンテキスト
	 * @param  layoutResId レイアウトのID
	 * @param  titleViewId タイトルビューのID
	 * @param  summaryViewId サマリービューのID
	 * @param  detailViewId 詳細ビューのID
	 * @param  noteViewId 備考ビューのID
	 * @param  objects アイテムリスト
	 */
    public TopicListAdapter(final Context context, final int layoutResId,
    		final int titleViewId, final int summaryViewId,
			final int detailViewId, final int noteViewId,
			final List<TopicItem> objects) {

        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.layoutResId = layoutResId;
        this.titleViewId = titleViewId;
        this.summaryViewId = summaryViewId;
        this.detailViewId = detailViewId;
        this.noteViewId = noteViewId;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	final TopicItem item = getItem(position);

    	if (item != null) {
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
			} else {
				view = convertView;
			}

			final TextView titleView = (TextView) view.findViewById(
					titleViewId);
			// The background is captured only from freshly inflated rows, before any item
			// background is applied, so it reflects the layout's background rather than one set
			// for an earlier item. A layout with no background stores null.
			if (convertView == null) {
				final Drawable bg = titleView.getBackground();
				titleBackground = (bg != null) ? bg.getConstantState() : null;
			}
			titleView.setText(item.getTitle());

			// Example: an item left at the default -1 and bound into a row that last showed a
			// coloured title gets a new copy of the layout background. If titleBackground is null,
			// the background is removed instead.
			if ((context instanceof GwTopicList) || (context instanceof SfaCustomerList)) {
				final int resId = item.getBackgroundResId();
				// -1 means no item background; the layout's background is restored, so a
				// recycled title view does not keep the background of the row it last showed.
				if (resId != -1)
					titleView.setBackgroundResource(resId);
				else
					titleView.setBackgroundDrawable(
							titleBackground != null ? titleBackground.newDrawable() : null);
			}

			((TextView) view.findViewById(summaryViewId)).setText(item.getSummary());
			((TextView) view.findViewById(detailViewId)).setText(item.getDetail());
			((TextView) view.findViewById(noteViewId)).setText(item.getNote());
		} else {
			// For a null item, the offered row is returned unchanged.
			view = convertView;
		}

		return view;
	}
}
