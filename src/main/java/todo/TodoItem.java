package todo;

/**
 * ToDo一覧の1行分の表示データ。
 */
public class TodoItem {
	private String todoName = "";
	private String category = "";
	private String rank = "";
	private String rankColor = "";
	private String limit = "";
	/**
	 * Passed back to GwTodoList when the row or its complete button is tapped.
	 */
	private String todoId = "";

	public String getTodoName() {
		return todoName;
	}

	public void setTodoName(String todoName) {
		this.todoName = todoName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	/** 重要度の文字色（RRGGBB）。 */
	public String getRankColor() {
		return rankColor;
	}

	public void setRankColor(String rankColor) {
		this.rankColor = rankColor;
	}

	/** 表示用の期限（yyyy/MM/dd または「指定なし」）。 */
	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getTodoId() {
		return todoId;
	}

	public void setTodoId(String todoId) {
		this.todoId = todoId;
	}
}
