/*
 * Holds one row of the case list as plain values that an adapter copies into its views: five
 * display strings, a text colour, a title background resource id, an id and a map of extra
 * details. Every string starts empty rather than null, so a slot left unfilled shows blank text,
 * while details stays null until setDetails is called. Setters store what they are given without
 * checks, so passing null replaces an empty default.
 */
package app.list;

import android.graphics.Color;

import java.util.Map;

/**
 * 案件表示リスト用のデータ（CaseListAdapter が表示する）
 *
 * 各項目は CaseListAdapter の表示枠の名前で持つ。アダプタには画面側のビューIDが
 * タイトル・オープン日・優先度（ラベル）・担当者・優先度（値）の順で渡されるため、
 * owner 枠にオープン日、date 枠に優先度ラベル、state 枠に担当者、colorText 枠に優先度の値を入れる。
 */
public class CaseItem {
	/** タイトル */
	private String title = "";
	/** 2番目の表示枠（アダプタの担当者ビュー） */
	private String owner = "";
	/** 3番目の表示枠（アダプタの日付ビュー） */
	private String date = "";
	/** 4番目の表示枠（アダプタの状態ビュー） */
	private String state = "";
	/** 5番目の表示枠（文字色付きビュー） */
	private String colorText = "";
	/** 文字色 */
	private int textColor = Color.BLACK;
	/** タイトルの背景リソースID（-1 は変更なし） */
	private int backgroundResId = -1;
	/** 案件ID */
	private String id = "";
	/** 付加情報 */
	private Map<String, String> details;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getColorText() {
		return colorText;
	}

	public void setColorText(String colorText) {
		this.colorText = colorText;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getBackgroundResId() {
		return backgroundResId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the stored map itself, or null if setDetails was never called.
	 */
	public Map<String, String> getDetails() {
		return details;
	}

	public void setDetails(Map<String, String> details) {
		this.details = details;
	}
}
