package app.list;

/**
 * 話題データの構造体
 * 文字列は全て空文字をデフォルトとする
 */
public class TopicItem {
	/** 表題 */
	public String title = "";
	/** 概要 */
	public String summary = "";
	/** 詳細(説明文) */
	public String detail = "";
	/** 備考 */
	public String note = "";
	/**
	 * label, badge and footer default to "" like the other texts, but TopicListAdapter binds none
	 * of them.
	 */
	public String label = "";
	public String badge = "";
	public String footer = "";
	/**
	 * -1 means leave the title view's background as it is. Any other value is passed to
	 * setBackgroundResource by TopicListAdapter, so it must be a drawable resource ID.
	 */
	public int backgroundResId = -1;

	/**
	 * Attached data of this item
	 */
	public Object tag = null;

	/**
	 * Get label text
	 *
	 * @return label text
	 */
	public String getLabel() { return this.label; }

	/**
	 * Get badge text
	 *
	 * @return badge text
	 */
	public String getBadge() { return this.badge; }

	/**
	 * Get contents in footer
	 *
	 * @return Footer contents
	 */
	public String getFooter() { return this.footer; }

	/**
	 * Get attached data
	 *
	 * @return Attached data
	 */
	public Object getTag() { return this.tag; }

	/**
	 * Get item title
	 *
	 * @return Item title
	 */
	public String getTitle() { return this.title; }

	/**
	 * Get BackgroundResourceId
	 *
	 * @return Background Resource Id
	 */
	public int getBackgroundResId() { return this.backgroundResId; }

	/**
	 * Get summary text
	 *
	 * @return Summary text
	 */
	public String getSummary() { return this.summary; }

	/**
	 * Get Detail Description
	 *
	 * @return Detailed desciption
	 */
	public String getDetail() { return this.detail; }

	/**
	 * Get note remarks
	 *
	 * @return remarks string
	 */
	public String getNote() { return this.note; }

	/**
	 * Set Label text
	 *
	 * @param label A label text
	 */
	public void setLabel(String label) { this.label = label; }

	/**
	 * Set badge text
	 *
	 * @param badge Badge text
	 */
	public void setBadge(String badge) { this.badge = badge; }

	/**
	 * Set Footer Content
	 *
	 * @param footer Footer Content
	 */
	public void setFooter(String footer) { this.footer = footer; }

	/**
	 * Set attached data
	 *
	 * @param tag Attached data
	 */
	public void setTag(Object tag) { this.tag = tag; }

	/**
	 * Sets Item title for display
	 *
	 * @param title Item title
	*/
	public void setTitle(String title) { this.title = title; }

	/**
	 * Sets Background Resource
	 *
	 * @param backgroundResId Background Resource
	 *
	 */
	public void setBackgroundResId(int backgroundResId) { this.backgroundResId = backgroundResId; }

	/**
	 * Sets short summary text
	 *
	 * @param summary Summary text
	 */
	public void setSummary(String summary) { this.summary = summary; }

	/**
	 * Sets detail text
	 *
	 * @param detail Detail text
	*/
	public void setDetail(String detail) { this.detail = detail; }

	/**
	 * Sets note
	 *
	 * @param note Note text
	*/
	public void setNote(String note) { this.note = note; }
}
