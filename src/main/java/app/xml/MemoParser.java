/*
 * Reads one memo from XML into flat public fields, url-decoding display_title, reason, title,
 * caller_number, body and sender_name through the session. Both parse overloads build a pull
 * parser, over a UTF-8 byte stream or over a string. Each then delegates to parseDocument, which
 * dispatches the tags inside phone_memo to the setters. Fields are not reset between calls, so a
 * later parse only replaces the fields whose tags it meets.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class MemoParser {
	/**
	 * Set from display_title outside phone_memo; the other fields come only from tags inside a
	 * phone_memo element.
	 */
	public String displayTitle = "";
	public String memoId       = "";
	public String callerTime   = "";
	public String confirm      = "";
	public String reason       = "";
	public String title        = "";
	public String callerNumber = "";
	public String body         = "";
	public String senderName   = "";

	public String getBody() {
		return body;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public String getCallerTime() {
		return callerTime;
	}

	public String getConfirm() {
		return confirm;
	}

	public String getMemoId() {
		return memoId;
	}

	public String getReason() {
		return reason;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getTitle() {
		return title;
	}

	public boolean parse(LoginSession session, InputStream source) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// IOExceptions raised while the parser reads the stream are caught in parseDocument,
			// which then returns false.
			parser.setInput(source, "UTF-8");
			return parseDocument(session, parser);
		} catch (XmlPullParserException e) {
			return false;
		}
	}

	/**
	 * Returns nothing: an XmlPullParserException from setInput is dropped and parseDocument's
	 * result is discarded, so the fields hold whatever was set before any error.
	 */
	public void parse(LoginSession session, String source) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(source));
			parseDocument(session, parser);
		} catch (XmlPullParserException e) {
		}

	}

	/**
	 * Shared by both parse overloads. Each tag overwrites its field, so if several phone_memo
	 * elements appear, the last value seen for each field wins. An error stops parsing, keeps
	 * the fields already set and returns false.
	 */
	public final boolean parseDocument(LoginSession session, XmlPullParser parser) {
		try {
			int parserEvent = parser.getEventType();

			// parserEvent changes only at the bottom of this loop and inside the phone_memo loop;
			// after that inner loop breaks on its end tag, the bottom next() moves past it.
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// start tag
				if (parserEvent == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					// The next() result is not stored, so parserEvent stays START_TAG and the
					// next() at the bottom of the loop moves past the text.
					if (parser.next() == XmlPullParser.TEXT) {
						parser.getText();
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						displayTitle = session.urlDecode(parser.getText());
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "phone_memo".equals(parser.getName())) {
					// Reads until the phone_memo end tag; field tags nested at any depth inside it
					// are matched.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();
						// 종료태그
						if (parserEvent == XmlPullParser.END_TAG && "phone_memo".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "memo_id".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoId(parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "caller_time".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setCallerTime(parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "confirm".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setConfirm(parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setReason(session.urlDecode(parser.getText()));
							}

						} else if (parserEvent == XmlPullParser.START_TAG && "reason_long".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setReasonLong(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setTitle(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "caller_number".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								// caller_number is url-decoded here, while memo_id, caller_time
								// and confirm keep their raw text.
								setCallerNumber(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "body".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setBody(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "sender_name".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setSenderName(session.urlDecode(parser.getText()));
							}
						}
					}
				}

				parserEvent = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// Reached only when the loop ends at END_DOCUMENT with no exception.
		return true;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final void setCallerNumber(String callerNumber) {
		this.callerNumber = callerNumber;
	}

	public final void setCallerTime(String callerTime) {
		this.callerTime = callerTime;
	}

	public final void setConfirm(String confirm) {
		this.confirm = confirm;
	}

	public final void setMemoId(String memoId) {
		this.memoId = memoId;
	}

	public final void setReason(String reason) {
		this.reason = reason;
	}

	public final void setReasonLong(String reasonLong) {

	}

	public final void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

}
