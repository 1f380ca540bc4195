package todo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.lanretix.ks.android.GwTodoList;

/**
 * ToDo一覧用のアダプタ。
 * 行のタップで閲覧画面を開き、完了ボタンでToDoを完了にする（GwTodoList.openTodo / completeTodo）。
 */
public class TodoAdapter extends ArrayAdapter<TodoItem> {
	private final LayoutInflater inflater;
	private final Context context;
	private final int layoutResId;
	private final int nameViewId;
	private final int categoryViewId;
	private final int rankViewId;
	private final int dateViewId;
	private final int completeButtonId;
	/** 完了ボタンの表示（"gone" または "visible"）。 */
	private final String completeVisibility;
	/** 重要度ビューの既定の文字色。 */
	private ColorStateList defaultRankColors;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト（GwTodoList）
	 * @param layoutResId 行のレイアウトID
	 * @param nameViewId ToDo名ビューのID
	 * @param categoryViewId 分類ビューのID
	 * @param rankViewId 重要度ビューのID
	 * @param dateViewId 期限ビューのID
	 * @param completeButtonId 完了ボタンのID
	 * @param objects アイテムリスト
	 * @param completeVisibility 完了ボタンの表示（"gone"/"visible"）
	 */
	public TodoAdapter(Context context, int layoutResId, int nameViewId, int categoryViewId,
			int rankViewId, int dateViewId, int completeButtonId, List<TodoItem> objects,
			String completeVisibility) {
		super(context, layoutResId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.layoutResId = layoutResId;
		this.nameViewId = nameViewId;
		this.categoryViewId = categoryViewId;
		this.rankViewId = rankViewId;
		this.dateViewId = dateViewId;
		this.completeButtonId = completeButtonId;
		this.completeVisibility = completeVisibility;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListView recycles rows, so each view below is set on every call to clear the last item's
		// values.
		View view = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
		final TodoItem item = getItem(position);
		// A null item returns the row untouched, so a recycled row keeps its old content.
		if (item == null) {
			return view;
		}
		((TextView) view.findViewById(nameViewId)).setText(item.getTodoName());
		((TextView) view.findViewById(categoryViewId)).setText(item.getCategory());
		((TextView) view.findViewById(dateViewId)).setText(item.getLimit());
		TextView rank = (TextView) view.findViewById(rankViewId);
		// Taken once, from a freshly inflated row before any colour is applied, so it holds the
		// layout's own colour rather than a previous item's.
		if (convertView == null && defaultRankColors == null) {
			defaultRankColors = rank.getTextColors();
		}
		rank.setText(item.getRank());
		String rankColor = item.getRankColor();
		// Six hex digits are read in pairs, so "FF8000" gives rgb(255, 128, 0). Characters past
		// the sixth are ignored, and a shorter value restores the default colour.
		if (rankColor != null && rankColor.length() > 5) {
			rank.setTextColor(Color.rgb(Integer.parseInt(rankColor.substring(0, 2), 16),
					Integer.parseInt(rankColor.substring(2, 4), 16),
					Integer.parseInt(rankColor.substring(4, 6), 16)));
		} else if (defaultRankColors != null) {
			rank.setTextColor(defaultRankColors);
		}

		View complete = view.findViewById(completeButtonId);
		// Any value other than "gone" shows the button.
		complete.setVisibility("gone".equals(completeVisibility) ? View.GONE : View.VISIBLE);
		// Both listeners are replaced on each bind, so a recycled row acts on its current item.
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof GwTodoList) {
					((GwTodoList) context).completeTodo(item.getTodoId());
				}
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof GwTodoList) {
					((GwTodoList) context).openTodo(item.getTodoId());
				}
			}
		});
		return view;
	}
}
