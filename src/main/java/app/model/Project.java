package app.model;

/**
 * One project (division) of the SFA division list (XmlListParser type 2).
 */
public class Project {

	private int index;
	private String projectId;
	private String projectName;

	public Project(int index, String projectId, String projectName) {
		this.index = index;
		this.projectId = projectId;
		this.projectName = projectName;
	}

	public int getIndex() { return index; }
	public String getProjectId() { return projectId; }
	public String getProjectName() { return projectName; }
}
