package app.list;

import android.graphics.Bitmap;

/**
 * カードリストのデータ
 */
public class CardItem {
	/** タグ（認識用ID） */
	public String tag;
	/** 可視状態 */
	public boolean visible;
	/** 画像 */
	public Bitmap image;
	/** アイコン */
	public Bitmap icon;
	/** タイトル */
	public String title;
	/** サブタイトル */
	public String subtitle;
	/** 詳細データ */
	public String detail;
	/** 詳細データの文字色 */
	public int textColor;
	/** 備考 */
	public String note;
	/** フッター */
	public String footer;

	/**
	 * タグを返す
	 *
	 * @return   タグ
	 */
	public String getTag() {
		// CardListAdapter does not bind this to any view.
		return tag;
	}

	/**
	 * 可視状態を返す
	 *
	 * @return 可視状態（true: 表示状態、false: 非表示状態）
	 */
	public boolean isVisible() {
		// CardListAdapter does not consult this flag when it binds a row.
		return visible;
	}

	/**
	 * 画像を返す
	 *
	 * @return   画像
	 */
	public Bitmap getImage() {
		return image;
	}

	/**
	 * アイコンを返す
	 *
	 * @return   アイコン
	 */
	public Bitmap getIcon() {
		return icon;
	}

	/**
	 * タイトルを返す
	 *
	 * @return   タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * サブタイトルを返す
	 *
	 * @return   サブタイトル
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * 詳細データのテキストを返す
	 *
	 * @return   詳細データのテキスト
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * 詳細データの文字色を返す
	 *
	 * @return   詳細データの文字色
	 */
	public int getTextColor() {
		// Used as an ARGB int by TextView.setTextColor. Left at its default of 0, the detail text
		// is fully transparent, so set it for every card.
		return textColor;
	}

	/**
	 * 備考を返す
	 *
	 * @return   備考
	 */
	public String getNote() {
		return note;
	}

	/**
	 * フッターを返す
	 *
	 * @return   フッター
	 */
	public String getFooter() {
		return footer;
	}

	/**
	 * タグを設定する
	 *
	 * @param   tag タグ
	 */
	public void setTag(final String tag) {
		this.tag = tag;
	}

	/**
	 * 可視状態を設定する
	 *
	 * @param   visible 可視状態
	 */
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	/**
	 * 画像を設定する
	 *
	 * @param   image 画像
	 */
	public void setImage(final Bitmap image) {
		this.image = image;
	}

	/**
	 * アイコンを設定する
	 *
	 * @param   icon アイコン
	 */
	public void setIcon(final Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * タイトルを設定する
	 *
	 * @param   title タイトル
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * サブタイトルを設定する
	 *
	 * @param   subtitle サブタイトル
	 */
	public void setSubtitle(final String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * 詳細データを設定する
	 *
	 * @param   detail 詳細データ
	 */
	public void setDetail(final String detail) {
		this.detail = detail;
	}

	/**
	 * 詳細データの文字色を設定する
	 *
	 * @param   textColor 文字色
	 */
	public void setTextColor(final int textColor) {
		this.textColor = textColor;
	}

	/**
	 * 備考を設定する
	 *
	 * @param   note 備考
	 */
	public void setNote(final String note) {
		this.note = note;
	}

	/**
	 * フッターを設定する
	 *
	 * @param   footer フッター
	 */
	public void setFooter(final String footer) {
		this.footer = footer;
	}
}
