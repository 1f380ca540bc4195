/*
 * Holds one row's label text and check state for CheckableListAdapter, which copies both into a
 * CheckedTextView.
 */
package app.list;

public class CheckableItem
{
	public String	text;
	/**
	 * Defaults to false, so new items render unchecked, while text starts null.
	 */
	public boolean	checked;

	public CheckableItem()
	{
	}

	// -----------------------------------------------------------------
	// チェック状態取得
	// -----------------------------------------------------------------
	public boolean isChecked()
	{
		return checked;
	}

	// -----------------------------------------------------------------
	// テキスト取得
	// -----------------------------------------------------------------
	public String getText()
	{
		return text;
	}

	// -----------------------------------------------------------------
	// チェック状態設定
	// -----------------------------------------------------------------
	public void setChecked(boolean isChecked)
	{
		checked = isChecked;
	}

	// -----------------------------------------------------------------
	// テキスト設定
	// -----------------------------------------------------------------
	public void setText(String str)
	{
		text = str;
	}
}
