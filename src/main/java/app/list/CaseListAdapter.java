/*
 * Fills CaseItem rows with a title, owner, date, state and a coloured text field, looking up each
 * child by the IDs given to the constructor. Part of the styling depends on which screen built the
 * adapter: the stored context is tested with instanceof in getView, so the title background is
 * applied for one host only and the text colour for two others only. For a null item the offered
 * convertView is passed back unchanged.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.lanretix.ks.android.SfaCustCaseList;
import jp.ne.lanretix.ks.android.SfaManagerList;
import jp.ne.lanretix.ks.android.SfaReportCustCaseSelect;

/**
 * 案件表示リスト用のアダプタ
 */
public class CaseListAdapter extends ArrayAdapter<CaseItem> {
    public LayoutInflater inflater;
	public Context context;
	public int layoutResId;
	public int titleViewId;
	public int ownerViewId;
	public int dateViewId;
	public int stateViewId;
	public int colorViewId;

	/**
	 * コンストラクタ
	 *
	 * @param   context コンテキスト
	 * @param   layoutResId レイアウトのID
	 * @param   titleViewId タイトルビューのID
	 * @param   ownerViewId 担当者ビューのID
	 * @param   dateViewId 日付ビューのID
	 * @param   stateViewId 状態ビューのID
	 * @param   colorViewId 文字色付きビューのID
	 * @param   objects アイテムリスト
	 */
    public CaseListAdapter(
    		final Context context,
			final int layoutResId,
	    	final int titleViewId,
			final int ownerViewId,
	    	final int dateViewId,
			final int stateViewId,
			final int colorViewId,
			final List<CaseItem> objects) {

        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept only for the instanceof checks in getView, where the host screen decides which
        // per-item styling is applied.
        this.context = context;
        this.layoutResId = layoutResId;
        this.titleViewId = titleViewId;
        this.ownerViewId = ownerViewId;
        this.dateViewId = dateViewId;
        this.stateViewId = stateViewId;
        this.colorViewId = colorViewId;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	TextView tv;
    	final CaseItem item = getItem(position);

        if (item != null) {
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
			} else {
				view = convertView;
			}

			tv = (TextView) view.findViewById(titleViewId);
			tv.setText(item.getTitle());

	    	// Applies only for this host. A -1 resource ID clears the title background,
	    	// including one left by a previously bound row.
	    	if (context instanceof SfaManagerList) {
				final int resId = item.getBackgroundResId();
				tv.setBackgroundResource(resId != -1 ? resId : 0);
	    		}

			((TextView) view.findViewById(ownerViewId)).setText(item.getOwner());
			((TextView) view.findViewById(dateViewId)).setText(item.getDate());
			((TextView) view.findViewById(stateViewId)).setText(item.getState());
			// tv is reused here for the colour view, so from this point on it no longer refers to
			// the title.
			tv = (TextView) view.findViewById(colorViewId);
			tv.setText(item.getColorText());

			// For any other host the colour is never set by this adapter, so the view keeps the
			// colour defined in its layout.
			if ((context instanceof SfaReportCustCaseSelect) || (context instanceof SfaCustCaseList))
				tv.setTextColor(item.getTextColor());
		} else {
			// With no item there is nothing to bind, and the offered row is returned as is.
			view = convertView;
		}

		return view;
	}
}
