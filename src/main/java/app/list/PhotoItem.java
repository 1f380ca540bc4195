package app.list;

import android.graphics.Bitmap;

/**
 * 画像付きリスト用のデータ
 */
public class PhotoItem {
	/** 画像 */
	public Bitmap image;
	/** サムネイル */
	public Bitmap thumbnail;
	/** タイトル */
	public String title;
	/** サブタイトル */
	public String subtitle;
	/** 詳細 */
	public String detail;
	/** フッター */
	public String footer;
	/** 選択されているか？ */
	public boolean selected;
	/** タグ（認識用ID） */
	public String tag;
	/** 付加情報 */
	public String info;

	/**
	 * 付加情報を返す
	 *
	 * @return 付加情報
	 */
	public String getInfo() {
		// Fields are public and may be set directly; the getters and setters add no checks.
		return info;
	}

	/**
	 * イメージを返す
	 *
	 * @return イメージ
	 */
	public Bitmap getImage() {
		return image;
	}

	/**
	 * イメージを設定する
	 *
	 * @param image イメージ
	 */
	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
	 * 付加情報を設定する
	 *
	 * @param aInfo 付加情報
	 */
	public void setInfo(String aInfo) {
		this.info = aInfo;
	}

	/**
	 * サムネイルを返す
	 *
	 * @return サムネイル
	 */
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/**
	 * サムネイルを設定する
	 *
	 * @param thumbnail サムネイル
	 */
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * タイトルを返す
	 *
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * サブタイトルを返す
	 *
	 * @return サブタイトル
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * 詳細を返す
	 *
	 * @return 詳細
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * フッターを返す
	 *
	 * @return フッター
	 */
	public String getFooter() {
		return footer;
	}

	/**
	 * タイトルを設定する
	 *
	 * @param title タイトル
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * サブタイトルを設定する
	 *
	 * @param aSubtitle サブタイトル
	 */
	public void setSubtitle(final String aSubtitle) {
		this.subtitle = aSubtitle;
	}

	/**
	 * 詳細を設定する
	 *
	 * @param aDetail 詳細
	 */
	public void setDetail(final String aDetail) {
		this.detail = aDetail;
	}

	/**
	 * フッターを設定する
	 *
	 * @param aFooter フッター
	 */
	public void setFooter(final String aFooter) {
		this.footer = aFooter;
	}

	/**
	 * タグを返す
	 *
	 * @return タグ
	 */
	public String getTag() {
		// PhotoListAdapter puts this on the row view, where the row click listener reads it to
		// identify the item.
		return tag;
	}

	/**
	 * タグを設定する
	 *
	 * @param tag タグ
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 選択されているか？
	 *
	 * @return true: 選択されている場合、false: 選択されていない場合
	 */
	public boolean isSelected() {
		// PhotoListAdapter reads this on every bind to choose which group is visible, so a change
		// shows only after the row is bound again.
		return selected;
	}

	/**
	 * 選択状態を設定する
	 *
	 * @param selected true: 選択状態、false: 非選択状態
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
