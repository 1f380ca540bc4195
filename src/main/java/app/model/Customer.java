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
	/** Parent id of the picked customer: its project id. */
	public String getExtraDetail() { return projectId; }
	/** Parent name of the picked customer: its project name. */
	public String getSubDetail() { return projectName; }
	/** Top-left row text, returned as "CustomerAddress": the address. */
	public String getCustomerKind() { return customerAddress; }
	/** Middle-left row text: the owner. */
	public String getCustomerTel() { return ownerName; }
	/** Bottom-left row text: the department. */
	public String getCustomerNote() { return department; }
	/** Bottom-right row text (shown as a date): the last daily report date. */
	public String getAddress() { return reportDate; }
}
