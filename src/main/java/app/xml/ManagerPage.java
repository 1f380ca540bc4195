/*
 * Reads one page of a manager list from an XML stream into public fields. parseXml walks the
 * pull-parser events once and copies the title and next-page values. For each manager element it
 * appends a Manager and fills it through the position-based setters. Those setters, and the
 * matching getters, skip positions past the end of the list instead of failing, and the getters
 * return "" there. Managers accumulate across parseXml calls until clearManagers empties the list.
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

public class ManagerPage {

	// XMLファイルのデータを格納するメンバ
	public String displayTitle = "";
	/**
	 * Only clearManagers and getManagerCount allow this to be null; addManager and the indexed
	 * accessors call it directly.
	 */
	public List<Manager> managers = new ArrayList<Manager>();
	public String nextPage = "";

	// 管理者下位リストの管理者のデータを格納する内部クラス
	public class Manager {
		/**
		 * Fields start as "", so a manager whose XML omits a tag reports "" rather than null.
		 */
		public String managerId = "";
		public String managerName = "";
		public String department = "";
		public String customerName = "";
		public String ownerUserName = "";
		public String position = "";
		public String projectName = "";

		public Manager(){
		}

		public String getManagerId() { return this.managerId; }
		public String getCustomerName() { return this.customerName; }
		public String getDepartment() { return this.department; }
		public String getManagerName() { return this.managerName; }
		public String getPosition() { return this.position; }
		public String getOwnerUserName() { return this.ownerUserName; }
		public String getProjectName() { return this.projectName; }
		
		// インデックスは保持しない
		public void setIndex(int idx) { }
		public void setManagerId(String managerId) { this.managerId = managerId; }
		public void setCustomerName(String customerName) { this.customerName = customerName; }
		public void setDepartment(String department) { this.department = department; }
		public void setManagerName(String managerName) { this.managerName = managerName; }
		public void setPosition(String position) { this.position = position; }
		public void setOwnerUserName(String ownerUserName) { this.ownerUserName = ownerUserName; }
		public void setProjectName(String projectName) { this.projectName = projectName; }
	}

	public ManagerPage() {
	}

	// 取得メソッド
	public void clearManagers() { if (this.managers != null) this.managers.clear(); }
	public int getManagerCount() { return this.managers == null ? 0 : this.managers.size(); }
	public String getDisplayTitle() { return this.displayTitle; }
	/**
	 * Returns "" when idx is at or past the end, e.g. with two managers getManagerId(2) gives "".
	 * A negative idx passes the check, and ArrayList.get then throws IndexOutOfBoundsException.
	 * The getters below use the same guard.
	 */
	public String getManagerId(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getManagerId() : ""; }
	public String getCustomerName(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getCustomerName() : ""; }
	public String getDepartment(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getDepartment() : ""; }
	public String getManagerName(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getManagerName() : ""; }
	public String getPosition(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getPosition() : ""; }
	public String getOwnerUserName(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getOwnerUserName() : ""; }
	public String getProjectName(int idx) { return this.managers.size() > idx ? this.managers.get(idx).getProjectName() : ""; }
	public String getNextPage() { return this.nextPage; }

	// データ取り込み用のセット用メソッド
	public final void setToday(String text) {
	}
	public final void setDisplayTitle(String text) {
		this.displayTitle = text;
	}
	public final void setPage(int iPage) {
	}
	public final void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}
	/**
	 * Like the getters, these setters drop the value when idx is at or past the end, so fields met
	 * before any manager element change nothing while the list is empty.
	 */
	public void setManagerId(int idx, String managerId) { if (this.managers.size() > idx) this.managers.get(idx).setManagerId(managerId); }
	public void setCustomerName(int idx, String customerName) { if (this.managers.size() > idx) this.managers.get(idx).setCustomerName(customerName); }
	public void setIndex(int groupIdx, int itemIdx) { if (this.managers.size() > groupIdx) this.managers.get(groupIdx).setIndex(itemIdx); }
	public void setDepartment(int idx, String department) { if (this.managers.size() > idx) this.managers.get(idx).setDepartment(department); }
	public void setManagerName(int idx, String managerName) { if (this.managers.size() > idx) this.managers.get(idx).setManagerName(managerName); }
	public void setPosition(int idx, String position) { if (this.managers.size() > idx) this.managers.get(idx).setPosition(position); }
	public void setOwnerUserName(int idx, String ownerUserName) { if (this.managers.size() > idx) this.managers.get(idx).setOwnerUserName(ownerUserName); }
	public void setProjectName(int idx, String projectName) { if (this.managers.size() > idx) this.managers.get(idx).setProjectName(projectName); }

	// リスト作成用のメソッド
	public final void addManager() {
		// Appending keeps the newest manager at getManagerCount() - 1, which is the slot parseXml
		// then fills.
		Manager manager = new Manager();
		this.managers.add(manager);
	}

	// XMLファイルからデータを読み込み、データを設定する
	public boolean parseXml(LoginSession sesseion, InputStream inStream) {
		
		XmlPullParser parser;
		try {
		parser = Xml.newPullParser();
        // The encoding is given as UTF-8. The stream is not closed here, so the caller still owns
        // it.
        parser.setInput(inStream, "UTF-8");

        // Each matched START_TAG branch calls next() once to reach its TEXT. An empty element such
        // as <page/> gives END_TAG instead and sets nothing.
        int eventType = parser.getEventType();
        int itemIdx = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
           	if(eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT) setToday(parser.getText());
           	} else if(eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT){
           			// Only the first non-empty title is kept: later display_title tags, and later
           			// parseXml calls on this object, leave it unchanged. A title that decodes to
           			// "" lets the next one fill it.
           			if (getDisplayTitle().equals("")) setDisplayTitle(sesseion.urlDecode(parser.getText()));
           		}
           	} else if(eventType == XmlPullParser.START_TAG && "page".equals(parser.getName())) {
           		eventType = parser.next();
           		// Non-numeric page text makes Integer.parseInt throw NumberFormatException.
           		// Neither catch clause handles it, so it leaves parseXml instead of returning
           		// false.
           		if (eventType == XmlPullParser.TEXT) setPage(Integer.parseInt(parser.getText())); // ページ番号を取得
           	} else if(eventType == XmlPullParser.START_TAG && "next_page".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT) setNextPage(parser.getText()); // 次ページを取得
           	} else if(eventType == XmlPullParser.START_TAG && "manager_list".equals(parser.getName())) {
       			itemIdx = 0;
               	// Consumes events up to </manager_list>; the break leaves eventType on that
               	// closing tag for the outer next() to pass. Tags are matched by name only, so
               	// known tags inside an unknown wrapper element still apply to the current manager.
               	while(eventType != XmlPullParser.END_DOCUMENT){
               		eventType = parser.next();
               		if (eventType == XmlPullParser.END_TAG && "manager_list".equals(parser.getName())) {
               			break;
               		} else if (eventType == XmlPullParser.START_TAG && "manager".equals(parser.getName())) {
               			this.addManager();
               			// itemIdx follows the list size, not a counter: on a second parse with
               			// three managers already held, the first new manager gets slot 3.
               			itemIdx = this.getManagerCount() - 1;
        			} else if(eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT){
        					this.setIndex(itemIdx, sesseion.parseIntOrDefault(parser.getText(), -1));
        				}
        			} else if(eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
        				eventType = parser.next();
        				// The manager id and next page are stored as read; the title and the other
        				// manager texts go through sesseion.urlDecode.
        				if (eventType == XmlPullParser.TEXT) this.setManagerId(itemIdx, parser.getText());
           			} else if(eventType == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT) this.setManagerName(itemIdx, sesseion.urlDecode(parser.getText()));
           			} else if(eventType == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT) this.setCustomerName(itemIdx, sesseion.urlDecode(parser.getText()));
           			} else if(eventType == XmlPullParser.START_TAG && "owner_user_name".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT) this.setOwnerUserName(itemIdx, sesseion.urlDecode(parser.getText()));
           			} else if(eventType == XmlPullParser.START_TAG && "department".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT) this.setDepartment(itemIdx, sesseion.urlDecode(parser.getText()));
           			} else if(eventType == XmlPullParser.START_TAG && "position".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT) this.setPosition(itemIdx, sesseion.urlDecode(parser.getText()));
           			} else if(eventType == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT) this.setProjectName(itemIdx, sesseion.urlDecode(parser.getText()));
               			
               		}
               		}
           		}

               	// Steps past the current event, or past the TEXT or closing tag a branch stopped
               	// on. Unmatched events are advanced only here, so without it the loop would spin
               	// on the same event.
               	eventType = parser.next();
         	}

		} catch (IOException ex) {
			// A read or XML error ends with false, and the title, next page and managers stored
			// before it remain.
			return false;
		} catch(XmlPullParserException ex) {
			return false;
		}

		// true only means END_DOCUMENT was reached, not that any manager was found.
		return true;
	}

}
