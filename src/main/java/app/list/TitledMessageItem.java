package app.list;

/**
 * タイトルメッセージのデータ
 *
 */
public class TitledMessageItem {
	/** 表題 */
	public String title;
	/** メッセージ */
	public String message;
	/** ヘルプテキスト */
	public String helpText = "";

	/**
	 * ヘルプテキストを返す
	 *
	 * @return ヘルプテキスト
	 */
	public String getHelpText() {
		// Defaults to "" because TitleMessageAdapter calls equals on it; setting it to null makes
		// binding throw NullPointerException.
		return helpText;
	}

	/**
	 * 表題を返す
	 *
	 * @return 表題
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * メッセージを返す
	 *
	 * @return メッセージ
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * ヘルプテキストを設定する
	 *
	 * @param   helpText ヘルプテキスト
	 */
	public void setHelpText(final String helpText) {
		this.helpText = helpText;
	}

	/**
	 * 表題を設定する
	 *
	 * @param   title 表題
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * メッセージを設定する
	 *
	 * @param   message メッセージ
	 */
	public void setMessage(final String message) {
		this.message = message;
	}
}
