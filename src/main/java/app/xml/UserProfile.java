/*
 * Holds one user's profile as strings read from an XML response. parseStream and parseString only
 * set up a pull parser over a stream or a string; parseBody does the walk, reading today and
 * display_title outside a user element and the profile fields from inside it. Free-text fields are
 * URL-decoded through the session while ids, numbers and flags are stored as received. Each field
 * starts as an empty string, so elements that are absent or empty leave "" behind.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class UserProfile {

	public String department;
	public String displayTitle;
	public String companyName;
	public String employeeId;
	public String extension;
	/**
	 * Kept as the raw element text, not turned into a boolean.
	 */
	public String hasPhoto;
	public String kana;
	public String keitaiMailAddress;
	public String keitaiMailFlag;
	public String keitaiNumber;
	public String name;
	public String pcMailAddress;
	public String phoneNumber;
	public String position;
	public String selfIntroduction;
	public String userId;

	public UserProfile() {
		department = "";
		displayTitle = "";
		companyName = "";
		employeeId = "";
		extension = "";
		hasPhoto = "";
		kana = "";
		keitaiMailAddress = "";
		keitaiMailFlag = "";
		keitaiNumber = "";
		name = "";
		pcMailAddress = "";
		phoneNumber = "";
		position = "";
		selfIntroduction = "";
		userId = "";
	}

	public String getCompanyName() {
		return companyName;
	}
	public String getDepartment() {
		return department;
	}
	public String getDisplayTitle() {
		return displayTitle;
	}
	public String getEmployeeId() {
		return employeeId;
	}
	public String getExtension() {
		return extension;
	}
	public String getHasPhoto() {
		return hasPhoto;
	}
	public String getKana() {
		return kana;
	}
	public String getKeitaiMailAddress() {
		return keitaiMailAddress;
	}
	public String getKeitaiMailFlag() {
		return keitaiMailFlag;
	}
	public String getKeitaiNumber() {
		return keitaiNumber;
	}
	public String getName() {
		return name;
	}
	public String getPcMailAddress() {
		return pcMailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPosition() {
		return position;
	}

	public String getSelfIntroduction() {
		return selfIntroduction;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Reads from the parser's current event to the end of the document. Read and XML errors are
	 * caught here and end the walk without an exception, so fields set before the error keep their
	 * values.
	 */
	public final void parseBody(final LoginSession session, XmlPullParser parser) {
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Matched at any depth outside a user element, not only at the top level.
				if (event == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				}
				else if (event == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				}
				else if (event == XmlPullParser.START_TAG && "user".equals(parser.getName())) {
					// The user start tag is the current event, so the loop advances first; it
					// stops at the user end tag or the end of the document. Tags inside user are
					// matched by name at any depth, so a nested element with a field's name also
					// sets that field, and a later duplicate overwrites an earlier one.
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG && "user".equals(parser.getName())) {
							break;
						}
						else if (event == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
							// Keeping the new event stops the loop's own next() from reading it
							// twice; for an empty element it is the element's end tag, which the
							// loop then steps past.
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setUserId(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setProjectId(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setProjectName(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "has_photo".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setHasPhoto(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "self_introduction".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								// self_introduction, name, kana, both mail addresses,
								// company_name, department and position are URL-decoded;
								// employee_id, the phone numbers, extension and keitai_mail_flag
								// are stored as received.
								setSelfIntroduction(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setName(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "kana".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setKana(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "employee_id".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setEmployeeId(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "phone_number".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setPhoneNumber(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "extension".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setExtension(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "keitai_number".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setKeitaiNumber(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "pc_mail_address".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setPcMailAddress(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "keitai_mail_flag".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setKeitaiMailFlag(parser.getText());
							}
						}
						else if (event == XmlPullParser.START_TAG && "keitai_mail_address".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setKeitaiMailAddress(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "company_name".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCompanyName(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "department".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setDepartment(session.urlDecode(parser.getText()));
							}
						}
						else if (event == XmlPullParser.START_TAG && "position".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setPosition(session.urlDecode(parser.getText()));
							}
						}
					}
				}
				event = parser.next();
			}
		}
		catch (IOException e) {
		}
		catch (XmlPullParserException e) {
		}
	}

	/**
	 * Decodes the stream as UTF-8. Returns false only when setInput rejects the input; since
	 * parseBody catches its own errors, a failure after that still returns true.
	 */
	public boolean parseStream(final LoginSession session, InputStream stream) {
		boolean ok = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			parseBody(session, parser);
			ok = true;
		}
		catch (XmlPullParserException e) {
		}
		return ok;
	}

	/**
	 * The string is already text, so no encoding is given. A null xml makes the StringReader
	 * constructor throw NullPointerException, which is not caught here; otherwise, as with
	 * parseStream, true is returned once the input is set.
	 */
	public boolean parseString(final LoginSession session, String xml) {
		boolean ok = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			parseBody(session, parser);
			ok = true;
		}
		catch (XmlPullParserException e) {
		}
		return ok;
	}

	public final void setCompanyName(String value) {
		companyName = value;
	}

	public final void setDepartment(String value) {
		department = value;
	}

	public final void setDisplayTitle(String value) {
		displayTitle = value;
	}

	public final void setEmployeeId(String value) {
		employeeId = value;
	}

	public final void setExtension(String value) {
		extension = value;
	}

	/**
	 * Stores the text unchanged, whatever value the response carries.
	 */
	public final void setHasPhoto(String value) {
		hasPhoto = value;
	}

	public final void setKana(String value) {
		kana = value;
	}

	public final void setKeitaiMailAddress(String value) {
		keitaiMailAddress = value;
	}

	public final void setKeitaiMailFlag(String value) {
		keitaiMailFlag = value;
	}

	public final void setKeitaiNumber(String value) {
		keitaiNumber = value;
	}

	public final void setName(String value) {
		name = value;
	}

	public final void setPcMailAddress(String value) {
		pcMailAddress = value;
	}

	public final void setPhoneNumber(String value) {
		phoneNumber = value;
	}

	public final void setPosition(String value) {
		position = value;
	}

	public final void setProjectId(String value) {
	}

	public final void setProjectName(String value) {
	}

	public final void setSelfIntroduction(String value) {
		selfIntroduction = value;
	}

	public final void setToday(String value) {
	}

	public final void setUserId(String value) {
		userId = value;
	}

}
