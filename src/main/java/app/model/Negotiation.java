package app.model;

/**
 * One deal of the SFA negotiation list (XmlListParser type 6). The picker shows the same row
 * slots as SfaNegotiationList.
 */
public class Negotiation {

	private int index;
	private String negotiationId;
	private String negotiationName;
	private String customerName;
	private String phaseName;
	private String estimatedDate;
	private String amount;
	private String ownerName;
	private String projectName;

	public Negotiation(int index, String negotiationId, String negotiationName, String customerName,
			String phaseName, String estimatedDate, String amount, String ownerName, String projectName) {
		this.index = index;
		this.negotiationId = negotiationId;
		this.negotiationName = negotiationName;
		this.customerName = customerName;
		this.phaseName = phaseName;
		this.estimatedDate = estimatedDate;
		this.amount = amount;
		this.ownerName = ownerName;
		this.projectName = projectName;
	}

	public int getIndex() { return index; }
	public String getNegotiationId() { return negotiationId; }
	public String getNegotiationName() { return negotiationName; }
	public String getCustomerName() { return customerName; }
	public String getPhaseName() { return phaseName; }
	/** Middle-left row text (shown as a date): the estimated date. */
	public String getEstimatedDate() { return estimatedDate; }
	public String getAmount() { return amount; }
	public String getOwnerName() { return ownerName; }
	public String getProjectName() { return projectName; }
}
