package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

/**
 * Collects menu entries in document order. The order field is stored, but the list is not sorted
 * by it. Repeated parse calls append.
 */
public class MenuParser {
	private String today = "";
	
	public class MenuEntry {
		private String title = "";
		private String id = "";
		private int order = -1;
		private String unreadCount = "";
		private String unfinishedCount = "";
		
		public void setTitle(String title) { this.title = title; }
		public String getTitle() { return title; }
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public int getOrder() { return order; }
		public void setOrder(int order) { this.order = order; }
		public void setUnreadCount(String unreadCount) { this.unreadCount = unreadCount; }
		public String getUnreadCount() { return unreadCount; }
		public void setUnfinishedCount(String unfinishedCount) { 
			this.unfinishedCount = unfinishedCount; 
		}
		public String getUnfinishedCount() { return unfinishedCount; }
	}
	
	private List<MenuEntry> menus = new ArrayList<MenuEntry>();
	
	private void addMenu() { 
		MenuEntry menu = new MenuEntry();
		menus.add(menu);
	}
	
	/**
	 * Input bytes are read as UTF-8. Returns false on a bad document, and menus keeps whatever was
	 * added before the error.
	 */
	public boolean parse(LoginSession session, InputStream xml) {
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(xml, "UTF-8");
			return parseMenus(session, parser);
		} catch (XmlPullParserException e) {
			return false;
		}
	}
	
	/**
	 * Reads from a String, so no encoding is given.
	 */
	public void parseString(LoginSession session, String xml) {
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			parseMenus(session, parser);
		} catch (XmlPullParserException e) {
		}
	}
	
	/**
	 * Shared by both entry points. It catches its own IOException and XmlPullParserException and
	 * returns false, so menus added before an error remain.
	 */
	boolean parseMenus(LoginSession session, XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT)
						today = parser.getText();
				} else if (eventType == XmlPullParser.START_TAG
						&& "menu_list".equals(parser.getName())) {
					int tmpCount = 0;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& "menu_list".equals(parser.getName())) {
							break;
						}
						if (eventType == XmlPullParser.START_TAG
								&& "menu".equals(parser.getName())) {
							// These locals are reset for each menu element, and the entry is built
							// only after its closing tag.
							int tOrder = -1;
							String tTitle = "";
							String tId = "";
							String tType = "";
							String tUnreadCount = "";
							String tUnfinishedCount = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& "menu".equals(parser.getName())) {
									break;
								}
								if (eventType == XmlPullParser.START_TAG
										&& "order".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										tOrder = session.parseIntOrDefault(parser.getText(), -1);
								} else if (eventType == XmlPullParser.START_TAG
										&& "title".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										tTitle = session.urlDecode(parser.getText());
								} else if (eventType == XmlPullParser.START_TAG
										&& "id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										tId = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "unread_count".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										tUnreadCount = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "unfinished_count".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										tUnfinishedCount = parser.getText();
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT)
										tType = parser.getText();
								}
							}
							// A menu is kept only when order parsed to 0 or more, title and id are
							// non-empty, and type is exactly "groupware". Anything else is
							// skipped, including a non-numeric order, which reads as -1.
							if (tOrder < 0) continue;
							if (tTitle.equals("")) continue;
							if (tId.equals("")) continue;
							if (!tType.equals("groupware")) continue;
							// The new entry is the last one, so its slot is count - 1.
							addMenu();
							tmpCount = getMenuCount() - 1;
							setMenuOrder(tmpCount, tOrder);
							setMenuTitle(tmpCount, tTitle);
							setMenuId(tmpCount, tId);
							setMenuUnreadCount(tmpCount, tUnreadCount);
							setMenuUnfinishedCount(tmpCount, tUnfinishedCount);
						}
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}		
		return true;
	}
	
	public int getMenuCount() { return menus.size(); }
	public String getToday() { return today; }
	public List<MenuEntry> getMenus() { return menus; }
	public String getIdAt(int ix) {
		return (menus.size() > ix) ? menus.get(ix).getId() : ""; 
	}
	void setMenuId(int ix, String id) {
		if (menus.size() > ix) 
			menus.get(ix).setId(id);
	}
	void setMenuOrder(int ix, int order) {
		if (menus.size() > ix) 
			menus.get(ix).setOrder(order);
	}
	void setMenuTitle(int ix, String title) {
		if (menus.size() > ix)
			menus.get(ix).setTitle(title);
	}
	void setMenuUnreadCount(int ix, String unreadCount) {
		if (menus.size() > ix) 
			menus.get(ix).setUnreadCount(unreadCount);
	}
	void setMenuUnfinishedCount(int ix, String unfinishedCount) {
		if (menus.size() > ix)
			menus.get(ix).setUnfinishedCount(unfinishedCount);
	}
}
