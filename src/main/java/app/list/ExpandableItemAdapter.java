/*
 * Binds ExpandableItem rows made of a title plus top, middle and bottom sections, each with a left
 * and a right text, and tracks which rows the user has checked. An integer mode chosen at
 * construction decides which sections show while collapsed and whether a checkbox appears. getView
 * applies the mode's visibility rules, fills the texts, wires the expand button to the item's own
 * listener and the checkbox to a SelectClickListener, then calls updateRowSections with the item's
 * expanded state. Checked rows are kept in selections, a list of maps shared by markSelected,
 * markDeselected, getView, and callers through getSelections and setSelections.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;

import jp.ne.lanretix.ks.android.R;

/**
 * リストのアダプタ（上下にアコーディオン可能）
 */
public class ExpandableItemAdapter extends ArrayAdapter<ExpandableItem> {
	public LayoutInflater inflater;
	/** 行のレイアウトID */
	public int layoutResId;
	public Context context;
	/**
	 * The mode is read by the constructor and again on every bind by applyModeVisibility and
	 * updateRowSections. Values below 100 let an expanded row show all three sections.
	 */
	public int mode;
	/**
	 * These three flags are derived once from mode in the constructor. showTopRow and
	 * showMiddleRow pick the sections shown while collapsed, and showSelect decides whether each
	 * row shows a checkbox. Any mode not listed in the switch, such as 201 or 203, leaves all
	 * three false.
	 */
	public boolean showTopRow = false;
	public boolean showMiddleRow = false;
	public boolean showSelect = false;
	/**
	 * Each entry is one checked row. Key 0 holds, as a string, the list size at the moment the
	 * entry was added; key 1 holds the item key used for matching; key 2 holds the row label.
	 */
	public ArrayList<HashMap<Integer, String>> selections;

	/**
	 * コンストラクタ
	 *
	 * @param  context コンテキスト
	 * @param  layoutResId レイアウトのID
	 * @param  objects アイテムリスト
	 * @param  mode モード
	 */
	public ExpandableItemAdapter(final Context context, final int layoutResId,
			final List<ExpandableItem> objects, final int mode) {
		super(context, layoutResId, objects);
		selections = new ArrayList<HashMap<Integer, String>>();
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layoutResId;
		this.mode = mode;
		// For example, mode 2 sets showTopRow and showSelect, mode 4 sets showMiddleRow and
		// showSelect, and mode 202 sets only showSelect.
		switch (mode) {
		case 1:
		case 5:
		case 7:
			showTopRow = true;
			break;
		case 3:
			showMiddleRow = true;
			break;
		case 2:
		case 6:
		case 8:
			showTopRow = true;
			showSelect = true;
			break;
		case 4:
			showMiddleRow = true;
			showSelect = true;
			break;
		case 202:
		case 204:
			showSelect = true;
			break;
		case 101:
			showTopRow = true;
			break;
		case 102:
			showTopRow = true;
			showSelect = true;
			break;
		}
	}

	/**
	 * 選択状態にする
	 *
	 * @param view ビュー
	 * @param key キー
	 * @param rowText 選択された行ラベル
	 */
	public final void markSelected(final View view, final String key,
			final String rowText) {
		HashMap<Integer, String> map;
		boolean selected = false;
		String each;
		final int count = selections.size();
		// This is a linear search by key, so each key appears at most once in selections however
		// often the row is re-bound or clicked.
		for (int i = 0; i < count; i++) {
			map = selections.get(i);
			each = map.get(1);
			if (each.equals(key)) {
				selected = true;
				break;
			}
		}
		// Both branches show the checked image. Only a key that is not yet stored adds an entry.
		if (!selected) {
			((ImageView) view).setImageDrawable(ContextCompat.getDrawable(context,
					R.drawable.checkbox_on));
			map = new HashMap<Integer, String>();
			// With three entries already stored, the new entry gets "3" under key 0.
			map.put(0, String.valueOf(count));
			map.put(1, key);
			map.put(2, rowText);
			selections.add(map);
		} else {
			((ImageView) view).setImageDrawable(ContextCompat.getDrawable(context,
					R.drawable.checkbox_on));
		}
	}

	/**
	 * 選択を解除する
	 *
	 * @param view ビュー
	 * @param key キー
	 */
	public final void markDeselected(final View view, final String key) {
		HashMap<Integer, String> map;
		String each;
		final int count = selections.size();
		for (int i = 0; i < count; i++) {
			map = selections.get(i);
			each = map.get(1);
			if (each.equals(key)) {
				// Removing the entry and breaking at once stops the loop from reading past the
				// shortened list. A key that is not stored leaves the image unchanged.
				selections.remove(map);
				((ImageView) view).setImageDrawable(ContextCompat.getDrawable(context,
						R.drawable.checkbox_off));
				break;
			}
		}
	}

	/**
	 * 選択データを返す
	 *
	 * @return  選択データ
	 */
	public ArrayList<HashMap<Integer, String>> getSelections() {
		// The live list is returned, not a copy, so callers see later changes, and their edits
		// affect the checkbox state on the next bind.
		return selections;
	}

	/**
	 * 全てチェック済みにする
	 *
	 * @param  checked true: チェック済み、false: チェックなし
	 */
	public void setAllChecked(final boolean checked) {
		ExpandableItem each;
		final int count = getCount();
		for (int i = 0; i < count; i++) {
			each = getItem(i);
			if (each != null) {
				// This delegates to each item's ToggleClickListener; selections is not updated
				// here.
				each.getListener().setChecked(checked);
			}
		}
	}

	/**
	 * 選択リスナ
	 *
	 */
	public class SelectClickListener implements View.OnClickListener {
		public ExpandableItem item = null;

		/**
		 * コンストラクタ
		 *
		 * @param  item アイテム
		 */
		public SelectClickListener(final ExpandableItem item) {
			super();
			this.item = item;
		}

		@Override
		public void onClick(final View view) {
			// The item's flag is flipped first, and its new value then picks the branch, so the
			// flag and the presence of its key in selections change together on each click.
			item.setSelected(!item.isSelected());
			if (item.isSelected()) {
				markSelected(view, item.getKey(), item.getTitle());
			} else {
				markDeselected(view, item.getKey());
			}
		}
	}

	/**
	 * モードに応じた表示/非表示
	 *
	 * @param  view ビュー
	 */
	public final void applyModeVisibility(final View view) {
		final ImageView expand = (ImageView) view
				.findViewById(R.id.item_expand);
		final TextView leftTop = (TextView) view
				.findViewById(R.id.left_top_item);
		final TextView rightTop = (TextView) view
				.findViewById(R.id.right_top_item);
		final TextView leftMiddle = (TextView) view
				.findViewById(R.id.left_middle_item);
		final TextView rightMiddle = (TextView) view
				.findViewById(R.id.right_middle_item);
		final View top = view.findViewById(R.id.item_top_divide);
		final View middle = view.findViewById(R.id.item_middle_divide);

		// This switch only hides views or clears backgrounds and never restores them. That works
		// because every row bound by one adapter goes through the same case while mode is
		// unchanged.
		switch (mode) {
		case 1:
			leftTop.setBackgroundColor(Color.TRANSPARENT);
			rightTop.setVisibility(View.GONE);
			top.setVisibility(View.GONE);
			break;
		case 3:
		case 4:
			leftMiddle.setBackgroundColor(Color.TRANSPARENT);
			rightMiddle.setVisibility(View.GONE);
			middle.setVisibility(View.GONE);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			leftTop.setBackgroundColor(Color.TRANSPARENT);
			rightTop.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			leftTop.setBackgroundColor(Color.TRANSPARENT);
			rightTop.setVisibility(View.GONE);
			top.setVisibility(View.GONE);
			break;
		case 101:
		case 102:
			expand.setVisibility(View.GONE);
			leftTop.setBackgroundColor(Color.TRANSPARENT);
			rightTop.setVisibility(View.GONE);
			break;
		case 201: // 矢印のみ非表示
		case 202:
		case 203:
		case 204:
			expand.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/** 表示 */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		final View view;
		final ExpandableItem item = getItem(position);
		if (convertView == null) { // xml.layoutを取り込む
			view = inflater.inflate(layoutResId, null);
		} else { // 再利用
			// A recycled row may still show a checked box from the item it held before. It is
			// reset to unchecked here and checked again below only if this item's key is in
			// selections.
			view = convertView;
			((ImageView) view.findViewById(R.id.item_select))
					.setImageDrawable(ContextCompat.getDrawable(context,
							R.drawable.checkbox_off));
		}

		applyModeVisibility(view); // モードごとに各ビューの表示を制御

		if (item != null) {
			final ImageView expand = (ImageView) view
					.findViewById(R.id.item_expand);
			// The item's own listener is installed, so expand clicks are handled per item. If none
			// was set it is null, and the button is left without a click handler.
			expand.setOnClickListener(item.getListener());
			expand.setImageResource(item.isExpanded() ? R.drawable.toggle_up
					: R.drawable.toggle_down);

			((TextView) view.findViewById(R.id.item_title))
					.setText(item.getTitle());
			((TextView) view.findViewById(R.id.left_top_item))
					.setText(item.getLeftTopText());
			((TextView) view.findViewById(R.id.right_top_item))
					.setText(item.getRightTopText());
			((TextView) view.findViewById(R.id.left_middle_item))
					.setText(item.getLeftMiddleText());
			((TextView) view.findViewById(R.id.right_middle_item))
					.setText(item.getRightMiddleText());
			((TextView) view.findViewById(R.id.left_bottom_item))
					.setText(item.getLeftBottomText());
			((TextView) view.findViewById(R.id.right_bottom_item))
					.setText(item.getRightBottomText());

			// The button is made visible here but never hidden, so when showSelect is false its
			// visibility comes from the layout.
			if (showSelect) {
				final ImageView selectButton = (ImageView) view
						.findViewById(R.id.item_select);
				selectButton.setVisibility(View.VISIBLE);
				selectButton.setOnClickListener(new SelectClickListener(item));
				// markSelected is called here only for keys already stored, so it just sets the
				// checked image and never adds to the list. That keeps this for-each loop from
				// changing the list it iterates.
				if (selections != null && selections.size() > 0) {
					for (HashMap<Integer, String> map : selections) {
						if (map.get(1).equals(item.getKey())) {
							markSelected(selectButton, item.getKey(),
									item.getTitle());
						}
					}
				}
			}
			// This runs last, so section visibility reflects the current expanded flag after
			// applyModeVisibility has hidden the mode-specific views.
			updateRowSections(item.isExpanded(), view);
		}
		return view;
	}

	public void setSelections(
			final ArrayList<HashMap<Integer, String>> selections) {
		// A null argument is ignored and the current list stays. Otherwise the given list is kept
		// by reference, not copied.
		if (selections != null) {
			this.selections = selections;
		}
	}

	/**
	 * 各種行セクションに表示/非表示設定
	 *
	 * @param isExpanded 展開されているか
	 * @param view ビュー
	 */
	public final void updateRowSections(final boolean isExpanded, final View view) {

		final LinearLayout top = (LinearLayout) view.findViewById(R.id.item_top);
		final LinearLayout middle = (LinearLayout) view
				.findViewById(R.id.item_middle);
		final LinearLayout bottom = (LinearLayout) view
				.findViewById(R.id.item_bottom);
		final View blankView = (View) view.findViewById(R.id.item_bottom_space);

		if (isExpanded) { // 展開モード
			// Example: with mode 3 an expanded row shows top, middle and bottom. With mode 101 an
			// expanded row shows only the top section, because modes of 100 and above ignore the
			// expanded flag.
			if (mode < 100) {
				// 展開モードのものは全て表示
				top.setVisibility(View.VISIBLE);
				middle.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);
			} else {
				// 展開に関わらず設定に沿って表示
				top.setVisibility(showTopRow ? View.VISIBLE : View.GONE);
				middle.setVisibility(showMiddleRow ? View.VISIBLE : View.GONE);
				// 下段は非表示
				bottom.setVisibility(View.GONE);
				if (!showTopRow && !showMiddleRow) {
				} else {
				}
			}
		} else { // 折り畳みモード
			// When collapsed, mode 3 shows only the middle section and mode 1 only the top. A mode
			// such as 202, with neither flag set, shows none of the three sections.
			top.setVisibility(showTopRow ? View.VISIBLE : View.GONE);
			middle.setVisibility(showMiddleRow ? View.VISIBLE : View.GONE);
			// 下段は非表示
			bottom.setVisibility(View.GONE);
			if (!showTopRow && !showMiddleRow) {
			} else {
			}
		}
		// 行の下の空白部表示
		blankView.setVisibility(View.VISIBLE);
	}
}
