package app.list;

/**
 * 1行文字列のデータ
 *
 */
public class TextRowItem {
	/** ファーストテキスト */
	public String firstText = "";
	/** セカンドテキスト */
	public String secondText = "";
	/** サードテキスト */
	public String thirdText = "";
	/** 4番目のテキスト */
	public String fourthText = "";

	/**
	 * 4番目のテキストを返す
	 */
	public String getFourthText() {
		// ThreeTextListAdapter does not read this.
		return fourthText;
	}

	/**
	 * ファーストテキストを返す
	 *
	 * @return   ファーストテキスト
	 */
	public String getFirstText() {
		// Texts default to "", so an unset column shows empty instead of the text from the row
		// this view last displayed.
		return firstText;
	}

	/**
	 * セカンドテキストを返す
	 *
	 * @return   セカンドテキスト
	 */
	public String getSecondText() {
		return secondText;
	}

	/**
	 * サードテキストを返す
	 *
	 * @return   サードテキスト
	 */
	public String getThirdText() {
		return thirdText;
	}

	/**
	 * 4番目のテキストを設定する
	 */
	public void setFourthText(final String text) {
		this.fourthText = text;
	}

	/**
	 * ファーストテキストを設定する
	 *
	 * @param   firstText ファーストテキスト
	 */
	public void setFirstText(final String firstText) {
		this.firstText = firstText;
	}

	/**
	 * セカンドテキストを設定する
	 *
	 * @param   secondText セカンドテキスト
	 */
	public void setSecondText(final String secondText) {
		this.secondText = secondText;
	}

	/**
	 * サードテキストを設定する
	 *
	 * @param   thirdText サードテキスト
	 */
	public void setThirdText(final String thirdText) {
		this.thirdText = thirdText;
	}
}
