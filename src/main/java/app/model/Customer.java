package app.model;

/**
 * One customer of the SFA customer list (XmlListParser type 3). The picker shows the same
 * row slots as SfaCustomerList: address, owner, project, department and the last report date.
 */
public class Customer {

	private int index;
	private String customerId;
	private String customerName;
	private String customerAddress;
	private String ownerName;
	private String projectId;
	private String projectName;
	private String department;
	private String reportDate;

	public Customer(int index, String customerId, String customerName, String customerAddress, String ownerName,
			String projectId, String projectName, String department, String reportDate) {
		this.index = index;
		this.customerId = customerId;
		this.customerName = customerName;
		this.customerAddress = customerAddress;
		this.ownerName = ownerName;
		this.projectId = projectId;
		this.projectName = projectName;
		this.department = department;
		this.reportDate = reportDate;
	}

	public int getIndex() { return index; }
	public String getCustomerId() { return customerId; }
	public String getCustomerName() { return customerName; }
	public String getProjectId() { return projectId; }
	public String getProjectName() { return projectName; }
	public String getCustomerAddress() { return customerAddress; }
	public String getOwnerName() { return ownerName; }
	public String getDepartment() { return department; }
	/** The last daily report date. */
	public String getReportDate() { return reportDate; }
}
