package app.list;

import app.event.ToggleClickListener;

/**
 * 拡張できるデータの構造体
 * 文字列は全て空文字をデフォルトとする
 */
public class ExpandableItem {
	/** 展開されているか？ */
	public boolean expanded = false;
	/** 折り畳みリスナ */
	public ToggleClickListener listener = null;
	/* for top row */
	/** タイトル */
	public String title = "";
	/** 左上テキスト */
	public String leftTopText = "";
	/** 右上テキスト */
	public String rightTopText = "";
	/* for middle row */
	/** 左中テキスト */
	public String leftMiddleText = "";
	/** 右中テキスト */
	public String rightMiddleText = "";
	/* for bottom row */
	/** 左下テキスト */
	public String leftBottomText = "";
	/** 右下テキスト */
	public String rightBottomText = "";
	/** チェックボックスのUI制御用 */
	public boolean selected = false;
	/** 概要 */
	public String summary = "";
	/** このアイテムのキー */
	public String key = "";

	/** 備考 */
	public String memo = "";
	public String extraDetail = "";
	public String subDetail = "";

	/**
	 * Setters store whatever they are given, including null, over the "" defaults.
	 */
	public void setRightMiddleText(String text) {
		this.rightMiddleText = text;
	}

	public void setRightTopText(String text) {
		this.rightTopText = text;
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

	public void setTitle (String text) {
		title = text;
	}

	/** @return リスナ */
	public ToggleClickListener getListener() {
		// Null until setListener is called. ExpandableItemAdapter.setAllChecked dereferences it
		// for every item, and getView installs it on the expand button.
		return listener;
	}
	/** @return 展開されている場合、true */
	public boolean isExpanded() {
		// Chooses the toggle icon and which sections are visible when the row is bound, so a
		// change shows only after the row is bound again.
		return expanded;
	}
	/** @return 概要 */
	public String getSummary() {
		return summary;
	}
	/** @return キー */
	public String getKey() {
		// Compared with equals against selection entries. Items with the same key share one entry,
		// and with the default "" all items that never had a key set match each other.
		return key;
	}
	/** @return extra detail */
	public String getExtraDetail() {
		return extraDetail;
	}
	/** @return lower left text */
	public String getLeftBottomText() {
		return leftBottomText;
	}
	/** @return middle left text */
	public String getLeftMiddleText() {
		return leftMiddleText;
	}
	/** @return upper left text */
	public String getLeftTopText() {
		return leftTopText;
	}
	/** @return 備考 */
	public String getMemo() {
		return memo;
	}
	/** @return sub detail */
	public String getSubDetail() {
		return subDetail;
	}
	/** @return lower right text */
	public String getRightBottomText() {
		return rightBottomText;
	}
	/** @return middle right text */
	public String getRightMiddleText() {
		return rightMiddleText;
	}
	/** @return upper right text */
	public String getRightTopText() {
		return rightTopText;
	}
	/** @return 選択状態か？ */
	public boolean isSelected() {
		// Kept in step with the adapter's selection list only through SelectClickListener;
		// setSelected alone adds or removes no selection entry.
		return selected;
	}
	/** @return 表題 */
	public String getTitle() {
		return title;
	}
	/** @param isExpanded セットする状態 */
	public void setExpanded(final boolean isExpanded) {
		this.expanded = isExpanded;
	}
	/** @param summary セットする概要 */
	public void setSummary(final String summary) {
		this.summary = summary;
	}
	/** @param key セットするキー */
	public void setKey(final String key) {
		// A null key, once stored in the adapter's selections, throws NullPointerException on the
		// next comparison against it.
		this.key = key;
	}
	/** @param extraDetail セットする拡張詳細 */
	public void setExtraDetail(final String extraDetail) {
		this.extraDetail = extraDetail;
	}
	/** @param leftBottomText セットする下左テキスト */
	public void setLeftBottomText(final String leftBottomText) {
		this.leftBottomText = leftBottomText;
	}
	/** @param leftMiddleText セットする中左テキスト */
	public void setLeftMiddleText(final String leftMiddleText) {
		this.leftMiddleText = leftMiddleText;
	}
	/** @param leftTopText セットする上左テキスト */
	public void setLeftTopText(final String leftTopText) {
		this.leftTopText = leftTopText;
	}
	/** @param memo セットする備考 */
	public void setMemo(final String memo) {
		this.memo = memo;
	}
	/** @param subDetail セットするサブ詳細 */
	public void setSubDetail(final String subDetail) {
		this.subDetail = subDetail;
	}
	/** @param listener セットするリスナ */
	public void setListener(final ToggleClickListener listener) {
		this.listener = listener;
	}
	/** @param rightBottomText セットする下右テキスト */
	public void setRightBottomText(String rightBottomText) {
		this.rightBottomText = rightBottomText;
	}
}
