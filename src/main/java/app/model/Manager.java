package app.model;

/**
 * One contact person of the SFA manager list (XmlListParser type 4). The picker shows the same
 * row slots as SfaManagerList; the customer is the parent of the picked person.
 */
public class Manager {

	private int index;
	private String managerId;
	private String managerName;
	private String department;
	private String position;
	private String customerId;
	private String customerName;
	private String customerAddress;
	private String ownerName;
	private String projectName;

	public Manager(int index, String managerId, String managerName, String department, String position,
			String customerId, String customerName, String customerAddress, String ownerName, String projectName) {
		this.index = index;
		this.managerId = managerId;
		this.managerName = managerName;
		this.department = department;
		this.position = position;
		this.customerId = customerId;
		this.customerName = customerName;
		this.customerAddress = customerAddress;
		this.ownerName = ownerName;
		this.projectName = projectName;
	}

	public int getIndex() { return index; }
	public String getManagerId() { return managerId; }
	public String getManagerName() { return managerName; }
	/** Parent id: the customer id. */
	public String getCustomerId() { return customerId; }
	/** Parent name: the customer name. */
	public String getCustomerName() { return customerName; }
	public String getDepartment() { return department; }
	public String getPosition() { return position; }
	public String getOwnerName() { return ownerName; }
	public String getProjectName() { return projectName; }
	/** Returned as "CustomerAddress": the customer's address. */
	public String getCustomerAddress() { return customerAddress; }
}
