/*
 * Reads one shared-address record from XML into the public string fields of this same object, so
 * one instance is both the parser and the holder of the parsed result. parseStream and parseString
 * each attach an Android pull parser to their input and hand it to parseXml. parseXml walks every
 * event and copies the text of each recognized element into its field through the matching setter.
 * Elements are recognized by name alone, at any depth, and a later element with the same name
 * overwrites an earlier one. Callers read the values through the getters afterwards; a false
 * return means the walk stopped on an IO or XML error.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

/**
 * 共有先情報をXmlPullParser(Android標準)でパースするクラス.
 *
 */
public class AddressEntryParser {

	/**
	 * Element names that parseXml compares exactly, case-sensitively, against parser.getName();
	 * changing a value changes which XML element fills the matching field.
	 */
	private static final String DISPLAY_TITLE = "display_title";

	private static final String INDEX = "index";

	private static final String ADDRESS_ID = "address_id";

	private static final String CAN_EDIT = "can_edit";

	private static final String CAN_DELETE = "can_delete";

	private static final String NAME = "name";

	private static final String KANA = "kana";

	private static final String MAIL_ADDRESS_1 = "mail_address_1";

	private static final String MAIL_ADDRESS_2 = "mail_address_2";

	private static final String HOME_PHONE = "home_phone";

	private static final String COMPANY_PHONE = "company_phone";

	private static final String CELL_PHONE_1 = "cell_phone_1";

	private static final String CELL_PHONE_2 = "cell_phone_2";

	private static final String HOME_FAX = "home_fax";

	private static final String COMPANY_FAX = "company_fax";

	private static final String COMPANY_NAME = "company_name";

	private static final String COMPANY_DEPARTMENT = "company_department";

	private static final String COMPANY_POSITION = "company_position";

	private static final String COMPANY_ZIPCODE = "company_zipcode";

	private static final String COMPANY_ADDRESS = "company_address";

	private static final String COMPANY_URL = "company_url";

	private static final String MEMO = "memo";

	private static final String CATEGORY_NAME = "category_name";

	/**
	 * Every field starts as an empty string and is overwritten only when its element carries text.
	 * A missing or empty element therefore leaves "" here on a new instance, but leaves the
	 * previous parse's value on a reused instance.
	 */
	public String displayTitle = "";
	public String addressId = "";
	public String canEdit = "";
	public String canDelete = "";
	public String name = "";
	public String kana = "";
	public String mailAddress1 = "";
	public String mailAddress2 = "";
	public String homePhone = "";
	public String companyPhone = "";
	public String cellPhone1 = "";
	public String cellPhone2 = "";
	public String homeFax = "";
	public String companyFax = "";
	public String companyName = "";
	public String companyDepartment = "";
	public String companyPosition = "";
	public String companyZipcode = "";
	public String companyAddress = "";
	public String companyUrl = "";
	public String memo = "";
	public String categoryName = "";

	/**
	 * Setters are public and final and are the same ones parseXml calls, so values set by hand
	 * before a parse survive unless the document contains that element.
	 */
	public final void setDisplayTitle(String value) {
		displayTitle = value;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public final void setIndex(int index) {
	}

	public final void setAddressId(String value) {
		addressId = value;
	}

	public String getAddressId() {
		return addressId;
	}

	public final void setCanEdit(String value) {
		canEdit = value;
	}

	public String getCanEdit() {
		return canEdit;
	}

	public final void setCanDelete(String value) {
		canDelete = value;
	}

	public String getCanDelete() {
		return canDelete;
	}

	public final void setName(String value) {
		name = value;
	}

	public String getName() {
		return name;
	}

	public final void setKana(String value) {
		kana = value;
	}

	public String getKana() {
		return kana;
	}

	public final void setMailAddress1(String value) {
		mailAddress1 = value;
	}

	public String getMailAddress1() {
		return mailAddress1;
	}

	public final void setMailAddress2(String value) {
		mailAddress2 = value;
	}

	public String getMailAddress2() {
		return mailAddress2;
	}

	public final void setHomePhone(String value) {
		homePhone = value;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public final void setCompanyPhone(String value) {
		companyPhone = value;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public final void setCellPhone1(String value) {
		cellPhone1 = value;
	}

	public String getCellPhone1() {
		return cellPhone1;
	}

	public final void setCellPhone2(String value) {
		cellPhone2 = value;
	}

	public String getCellPhone2() {
		return cellPhone2;
	}

	public final void setHomeFax(String value) {
		homeFax = value;
	}

	public String getHomeFax() {
		return homeFax;
	}

	public final void setCompanyFax(String value) {
		companyFax = value;
	}

	public String getCompanyFax() {
		return companyFax;
	}

	public final void setCompanyName(String value) {
		companyName = value;
	}

	public String getCompanyName() {
		return companyName;
	}

	public final void setCompanyDepartment(String value) {
		companyDepartment = value;
	}

	public String getCompanyDepartment() {
		return companyDepartment;
	}

	public final void setCompanyPosition(String value) {
		companyPosition = value;
	}

	public String getCompanyPosition() {
		return companyPosition;
	}

	public final void setCompanyZipcode(String value) {
		companyZipcode = value;
	}

	public String getCompanyZipcode() {
		return companyZipcode;
	}

	public final void setCompanyAddress(String value) {
		companyAddress = value;
	}

	public String getCompanyAddress() {
		return companyAddress;
	}

	public final void setCompanyUrl(String value) {
		companyUrl = value;
	}

	public String getCompanyUrl() {
		return companyUrl;
	}

	public final void setMemo(String value) {
		memo = value;
	}

	public String getMemo() {
		return memo;
	}

	public final void setCategoryName(String value) {
		categoryName = value;
	}

	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * ストリームからXMLを読み込む.
	 */
	public boolean parseStream(LoginSession session, InputStream inputStream) {
		// ret stays false when the parser cannot be created or attached, so that failure reports
		// the same way as a malformed document.
		boolean ret = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Passing "UTF-8" fixes the character encoding used to decode the stream bytes instead
			// of leaving it to the parser's own detection.
			parser.setInput(inputStream, "UTF-8");
			// parseXml catches its own IO and XML exceptions and returns false, so the catch below
			// only sees errors from creating or attaching the parser.
			ret = parseXml(session, parser);
		} catch (XmlPullParserException e) {
		}
		return ret;
	}
	/**
	 * 文字列からXMLを読み込む.
	 */
	public boolean parseString(LoginSession session, String xml) {
		boolean ret = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A Reader supplies characters that are already decoded, so no encoding is named here,
			// unlike parseStream.
			parser.setInput(new StringReader(xml));
			ret = parseXml(session, parser);
		} catch (XmlPullParserException e) {
		}
		return ret;
	}

	/**
	 * XPPをパースして共有先情報を設定する.
	 *
	 * @param session
	 * @param parser
	 */
	public final boolean parseXml(LoginSession session, XmlPullParser parser) {
		// result is cleared only in the catch blocks. A well-formed document with none of the
		// known elements still returns true and leaves every field unchanged.
		boolean result = true;
		try {
			// Starting from the parser's current event, rather than resetting it, means a parser
			// that has already been advanced continues from where it stands.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// After a matching start tag, next() consumes exactly one event, and the value is
				// taken only if that event is text. For an empty element (<memo/> or
				// <memo></memo>) it is END_TAG, so the field is kept. If a child tag comes first,
				// that START_TAG is consumed here and then skipped by the loop's own next().
				// Example: <memo><name>A</name></memo> sets neither memo nor name.
				if (eventType == XmlPullParser.START_TAG && DISPLAY_TITLE.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// Display values (title, name, kana, both mail addresses, company name,
						// department, position, address, URL, memo and category) pass through
						// session.urlDecode before storing. IDs, the edit and delete flags, phone
						// and fax numbers and the zip code are stored as the raw XML text.
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && INDEX.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// The index text is converted by session.parseIntOrDefault with -1 given
						// as the fallback argument.
						setIndex(session.parseIntOrDefault(parser.getText(), -1));
					}
				} else if (eventType == XmlPullParser.START_TAG && ADDRESS_ID.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// Stored as raw text, without session.urlDecode.
						setAddressId(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && CAN_EDIT.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCanEdit(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && CAN_DELETE.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCanDelete(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && NAME.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setName(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && KANA.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setKana(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && MAIL_ADDRESS_1.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setMailAddress1(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && MAIL_ADDRESS_2.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setMailAddress2(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && HOME_PHONE.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setHomePhone(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_PHONE.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyPhone(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && CELL_PHONE_1.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCellPhone1(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && CELL_PHONE_2.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCellPhone2(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && HOME_FAX.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setHomeFax(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_FAX.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyFax(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_NAME.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyName(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_DEPARTMENT.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyDepartment(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_POSITION.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyPosition(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_ZIPCODE.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyZipcode(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_ADDRESS.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyAddress(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && COMPANY_URL.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCompanyUrl(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && MEMO.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setMemo(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && CATEGORY_NAME.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setCategoryName(session.urlDecode(parser.getText()));
					}
				}
				// Advances past whatever event the branch above left current: the element's text,
				// or the non-text event it consumed. Each pass therefore moves at least one event
				// forward until END_DOCUMENT.
				eventType = parser.next();
			}
		} catch (IOException e) {
			// Both a read failure of the underlying input and malformed XML end the walk with
			// false. Fields assigned before the failure keep their new values.
			result = false;
		} catch (XmlPullParserException e) {
			result = false;
		}

		return result;
	}
}
