package app.model;

/**
 * One owner of the SFA owner list (XmlListParser type 1).
 */
public class User {

	private int index;
	private String userId;
	private String userName;
	private String projectName;

	public User(int index, String userId, String userName, String projectName) {
		this.index = index;
		this.userId = userId;
		this.userName = userName;
		this.projectName = projectName;
	}

	public int getIndex() { return index; }
	public String getUserId() { return userId; }
	public String getUserName() { return userName; }
	/** Top-left row text: the user's project. */
	public String getProjectName() { return projectName; }
}
