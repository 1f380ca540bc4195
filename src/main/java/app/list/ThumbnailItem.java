/*
 * Holds one row of the thumbnail list: a bitmap, four display strings, an id and an extra info
 * value. The strings start empty rather than null, so a row left partly filled shows blank text.
 * Setters store what they are given without checks, so passing null replaces an empty default.
 */
package app.list;

import android.graphics.Bitmap;

/**
 * サムネイル画像表示リスト用のデータ（ThumbnailListAdapter が表示する）
 *
 * 画像・タイトル・サブタイトル・詳細・フッターの 5 つの表示枠に、画面ごとの項目を入れる
 * （掲示板: 未読画像／タイトル／コメント数／更新者／日時、電話メモ: 画像／タイトル／用件／発信者／日時、
 * 日報: 画像／種類／タイトル／作成者／作成日時）。
 */
public class ThumbnailItem {
	/** 画像 */
	private Bitmap image;
	/** タイトル */
	private String title = "";
	/** サブタイトル */
	private String subtitle = "";
	/** 詳細 */
	private String detail = "";
	/** フッター */
	private String footer = "";
	/** ID */
	private String id = "";
	/** 付加情報（掲示板の未読の値など） */
	private String info = "";

	/**
	 * Returns null until setImage is called.
	 */
	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
