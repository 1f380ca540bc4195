/*
 * Reads a UTF-8 XML response with an Android pull parser into a display title, a next-page value,
 * a project list and a goods list. parse walks the events once: for tags outside the two lists,
 * the value is the text right after the start tag, while project_list and goods_list each run a
 * nested loop that gathers child-tag text per entry and then builds an item. Goods go through
 * addGoods, which places each item by its own index. Callers read results through getDisplayTitle,
 * getNextPage, getGoodCount and getGoodAt after parse returns, and clearGoods empties the goods
 * list between uses.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class GoodsListParser {
	private String displayTitle = "";
	private String nextPage = "";
	/**
	 * Stays null until a project_list start tag is parsed, and each such tag replaces it with a
	 * new list.
	 */
	private List<ProjectItem> projects = null;
	/**
	 * Stays null until a goods_list start tag is parsed; getGoodCount treats null as 0, but
	 * getGoodAt needs it set. Each goods_list tag replaces the list, so only the items of the last
	 * one remain.
	 */
	private List<GoodsItem> goods = null;

	/**
	 * The index decides where parse inserts the item in projects; -1 means it was never set.
	 */
	class ProjectItem {
		private int index = -1;
		private void setIndex(int index) { this.index = index; }
		public int getIndex() { return index; }
		private void setProjectId(String projectId) { }
		public void setProjectName(String projectName) { }
	}
	
	/**
	 * Holds one goods entry; prices and the other values stay as decoded text, and index is -1
	 * until addGoods sets it from the index tag.
	 */
	public class GoodsItem {
		private int index = -1;
		private String goodsId = "";
		private String goodsName = "";
		private String costPrice = "";
		private String salesPrice = "";
		private String goodsFamily = "";
		private String projectName = "";
		private String ownerUserName = "";
		private String customerName = "";

		void setIndex(int index) { this.index = index; }
		public int getIndex() { return index; }
		void setGoodsId(String goodsId) { this.goodsId = goodsId; }
		public String getGoodsId() { return goodsId; }
		void setGoodsName(String goodsName) { this.goodsName = goodsName; }
		public String getGoodsName() { return goodsName; }
		public String getCostPrice() { return costPrice; }
		void setCostPrice(String costPrice) { this.costPrice = costPrice; }
		public String getSalesPrice() { return salesPrice; }
		void setSalesPrice(String salesPrice) { this.salesPrice = salesPrice; }
		void setGoodsFamily(String goodsFamily) { this.goodsFamily = goodsFamily; }
		public String getGoodsFamily() { return goodsFamily; }
		void setProjectName(String projectName) { this.projectName = projectName; }
		public String getProjectName() { return projectName; }
		void setOwnerUserName(String ownerUserName ) { this.ownerUserName = ownerUserName; }
		public String getOwnerUserName() { return ownerUserName; }
		void setCustomerName(String customerName ) { this.customerName = customerName; }
		public String getCustomerName() { return customerName; }
		
		void setGoodsCode(String goodsCode) { }
	}
	
	/**
	 * Builds a GoodsItem from the text gathered for one goods element and inserts it into goods.
	 * An entry with an empty index, goods_id or goods_name is dropped without notice, while the
	 * other values may be empty. The index text must be a decimal integer: Integer.parseInt throws
	 * NumberFormatException otherwise, and parse does not catch it.
	 */
	private void addGoods(
			String index,
			String goodsId,
			String goodsName,
			String goodsCode,
			String costPrice,
			String salesPrice,
			String goodsFamily,
			String projectName,
			String ownerUserName,
			String customerName) {
		if (index.equals("")) return;
		if (goodsId.equals("")) return;
		if (goodsName.equals("")) return;
		GoodsItem item = new GoodsItem();
		item.setIndex(Integer.parseInt(index));
		item.setGoodsId(goodsId);
		item.setGoodsName(goodsName);
		item.setGoodsCode(goodsCode);
		item.setCostPrice(costPrice);
		item.setSalesPrice(salesPrice);
		item.setGoodsFamily(goodsFamily);
		item.setProjectName(projectName);
		item.setOwnerUserName(ownerUserName);
		item.setCustomerName(customerName);
		
		// Inserts at the item's own index when it is within 0..size, and appends larger indices.
		// Empty list with index 5 goes to position 0. Three items with index 7 are appended at 3.
		// Three items with index 3 are appended at 3. The final
		// order therefore depends on the order the indices arrive in.
		int ix = item.getIndex();
		int a = goods.size();
		// Only the upper end is clamped, so the index must not be negative: -1 would reach
		// goods.add and throw IndexOutOfBoundsException.
		if (ix > a) ix = a;
		goods.add(ix, item);		
		
	}
	
	/**
	 * Keeps the list object, so getGoodCount returns 0 afterwards; before any goods_list was
	 * parsed it does nothing.
	 */
	public void clearGoods() { if (goods != null) goods.clear(); }
	
	/**
	 * Returns false when reading the stream or the XML syntax fails; values and items read before
	 * the error are kept. session.urlDecode is applied to the title, names, prices and other text
	 * fields, while index, goods_id, page, next_page and today are used as received.
	 */
	public boolean parse(LoginSession session, InputStream xml) {
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(xml, "UTF-8");
			
			// eventType holds the event the parser sits on; each branch handles one start tag, and
			// the shared next() at the bottom of the loop moves past whatever the branch left.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& "today".equals(parser.getName())) {
					// One next() reaches the element's text; an empty element gives END_TAG
					// instead, and the value is left unchanged.
					if (parser.next() == XmlPullParser.TEXT)
						setToday(parser.getText());
				} else if (eventType == XmlPullParser.START_TAG
						&& "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT)
						setDisplayTitle(session.urlDecode(parser.getText()));
				} else if (eventType == XmlPullParser.START_TAG
						&& "page".equals(parser.getName())) {
					// The page text must be a decimal integer, since a NumberFormatException from
					// parseInt is not caught here.
					if (parser.next() == XmlPullParser.TEXT)
						setPage(Integer.parseInt(parser.getText()));
				} else if (eventType == XmlPullParser.START_TAG
						&& "next_page".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT)
						setNextPage(parser.getText());
				} else if (eventType == XmlPullParser.START_TAG
						&& "project_list".equals(parser.getName())) {
					projects = new ArrayList<ProjectItem>();
					// Scanning stops at the project_list end tag or at the end of the document,
					// and the outer loop's next() then resumes after it.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& "project_list".equals(parser.getName())) {
							break;
						}
						if (eventType == XmlPullParser.START_TAG
								&& "project".equals(parser.getName())) {
							// Each project starts from empty values, so a child tag missing from
							// one project cannot carry a value over from the one before.
							String strProjectIndex = "";
							String strProjectId = "";
							String strProjectName = "";
							// Child tags are matched by name at any depth until the project end
							// tag; the text after each start tag becomes the value, and a repeated
							// tag overwrites it.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& "project".equals(parser.getName())) {
									break;
								}
								if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strProjectIndex = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "project_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strProjectId = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "project_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strProjectName = session.urlDecode(parser.getText());
								}
							}
							// An entry lacking index, id or name is skipped; continue goes on with
							// the next event inside project_list.
							if (strProjectIndex.equals("")) continue;
							if (strProjectId.equals("")) continue;
							if (strProjectName.equals("")) continue;
							ProjectItem item = new ProjectItem();
							item.setIndex(Integer.parseInt(strProjectIndex));
							item.setProjectId(strProjectId);
							item.setProjectName(strProjectName);
							// As in addGoods, an index past the end is appended, or goes
							// to 0 when the list is empty.
							int ix = item.getIndex();
							int a = projects.size();
							if (ix > a) ix = a;
							projects.add(ix, item);
						}
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& "goods_list".equals(parser.getName())) {
					// As with projects, each goods_list tag starts a new list, so goods from an
					// earlier list in the same document are lost.
					goods = new ArrayList<GoodsItem>();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& "goods_list".equals(parser.getName())) {
							break;
						}
						if (eventType == XmlPullParser.START_TAG
								&& "goods".equals(parser.getName())) {
							String strGoodsIndex = "";
							String strGoodsId = "";
							String strGoodsName = "";
							String strGoodsCode = "";
							String strCostPrice = "";
							String strSalesPrice = "";
							String strGoodsFamily = "";
							String strProjectName = "";
							String strOwnerUserName = "";
							String strCustomerName = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& "goods".equals(parser.getName())) {
									break;
								}
								// The index and goods_id texts are kept raw, while the remaining
								// fields pass through session.urlDecode.
								if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strGoodsIndex = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "goods_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strGoodsId = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "goods_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strGoodsName = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "goods_code".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strGoodsCode = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "cost_price".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strCostPrice = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "sales_price".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strSalesPrice = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "goods_family".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strGoodsFamily = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "project_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strProjectName = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "owner_user_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strOwnerUserName = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "customer_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										strCustomerName = session.urlDecode(parser.getText());
								}
							}
							// The goods end tag or the end of the document has been reached, so
							// the gathered strings form one entry; addGoods decides whether it is
							// kept.
							addGoods(strGoodsIndex, strGoodsId, strGoodsName, strGoodsCode, strCostPrice, 
									strSalesPrice, strGoodsFamily, strProjectName, 
									strOwnerUserName, strCustomerName);
						}
					}
				}
				// Runs after every branch, including after the list loops stop on their end tags,
				// so the next iteration starts on the following event.
				eventType = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		
		return true;
	}
	
	public String getDisplayTitle() { return displayTitle; }
	void setDisplayTitle(String displayTitle) { this.displayTitle = displayTitle; }
	void setPage(int page) { }
	void setToday(String today) { }
	void setNextPage(String nextPage) { this.nextPage = nextPage; }
	public String getNextPage() { return nextPage; }
	
	public int getGoodCount() {
		// Gives 0 both before any goods_list was parsed and after clearGoods.
		return ((goods == null) ? 0 : goods.size()); 
	}
	
	public GoodsItem getGoodAt(int ix) {
		// ix must be in 0..getGoodCount()-1, and goods must exist: before any goods_list was
		// parsed this dereferences null.
		return goods.get(ix);
	}
}
