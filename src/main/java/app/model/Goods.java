package app.model;

/**
 * One goods entry of the SFA goods list (XmlListParser type 5). The picker shows the same row
 * slots as SfaGoodsList and reads the sales price from the middle-left slot and the cost price
 * from the middle-right slot.
 */
public class Goods {

	private int index;
	private String goodsId;
	private String goodsName;
	private String goodsFamily;
	private String customerName;
	private String salesPrice;
	private String costPrice;
	private String ownerName;
	private String projectName;

	public Goods(int index, String goodsId, String goodsName, String goodsFamily, String customerName,
			String salesPrice, String costPrice, String ownerName, String projectName) {
		this.index = index;
		this.goodsId = goodsId;
		this.goodsName = goodsName;
		this.goodsFamily = goodsFamily;
		this.customerName = customerName;
		this.salesPrice = salesPrice;
		this.costPrice = costPrice;
		this.ownerName = ownerName;
		this.projectName = projectName;
	}

	public int getIndex() { return index; }
	public String getGoodsId() { return goodsId; }
	public String getGoodsName() { return goodsName; }
	/** Top-left row text: the goods family. */
	public String getGoodsFamily() { return goodsFamily; }
	/** Top-right row text: the customer. */
	public String getCustomerName() { return customerName; }
	/** Middle-left row text: the sales price. */
	public String getSalesPrice() { return salesPrice; }
	/** Middle-right row text: the cost price. */
	public String getCostPrice() { return costPrice; }
	/** Bottom-left row text: the project. */
	public String getProjectName() { return projectName; }
	/** Bottom-right row text: the owner. */
	public String getOwnerName() { return ownerName; }
}
