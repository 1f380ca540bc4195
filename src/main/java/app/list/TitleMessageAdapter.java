/*
 * Binds TitledMessageItem rows to a title view and a message view. The message is written in one
 * of two ways depending on the item's help text. When the help text is empty, the message goes
 * through a PopupHelper created for the host activity; otherwise it is set directly on the view.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import popup.PopupHelper;

/**
 * 表題＋メッセージ用のアダプタ
 */
public class TitleMessageAdapter extends ArrayAdapter<TitledMessageItem> {
    public LayoutInflater inflater;
	public int layoutResId;
	public int titleViewId;
	public int messageViewId;
	public Activity activity;

	/**
	 * コンストラクタ
	 *
	 * @param  context コンテキスト
	 * @param  layoutResId レイアウトのID
	 * @param  titleViewId タイトルビューのID
	 * @param  messageViewId メッセージビューのID
	 * @param  objects アイテムリスト
	 */
    public TitleMessageAdapter(final Context context, final int layoutResId,
			final int titleViewId, final int messageViewId,
			final List<TitledMessageItem> objects) {
        super(context, layoutResId, objects);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.titleViewId = titleViewId;
        this.messageViewId = messageViewId;
    	// The cast requires the context to be an Activity. Any other Context fails here with a
    	// ClassCastException at construction.
    	activity = (Activity) context;
    }

    @Override
    public View getView(final int position, final View convertView,
			final ViewGroup parent) {
    	final View view;
    	final TitledMessageItem item = getItem(position);

        if (item != null) {
        	// A new helper is created for each bound item, so no helper state carries over from
        	// one row to another.
        	final PopupHelper helper = new PopupHelper(activity);

			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
			} else {
				view = convertView;
			}

			((TextView) view.findViewById(titleViewId)).setText(item.getTitle());

			final TextView messageView = (TextView) view.findViewById(
					messageViewId);
			// equals is called on the help text itself, which defaults to an empty string in
			// TitledMessageItem. A null set through setHelpText would throw here.
			final boolean noHelpText = item.getHelpText().equals("");
			final String message = item.getMessage();

			if (noHelpText) {
				helper.setText(message);
				helper.applyTo(messageView);
			} else {
				// This is the direct setText path, taken when the item has any help text.
				messageView.setText(message);
			}
		} else {
			view = convertView;
		}

		return view;
	}
}
