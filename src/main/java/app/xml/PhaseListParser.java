/*
 * Parses a phase-list XML response into header strings and an ordered list of Phase objects. The
 * pull loop sets today and display_title directly and passes the fields inside header to the
 * matching setters. For each phase inside phase_list, it gathers index, value and phase_name
 * before building one Phase. Every header field and phase_name is url-decoded through the session.
 * parse resets neither the strings nor phases, so repeated calls add to the earlier list.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;
import app.model.Phase;

public class PhaseListParser {
	public String        today          = "";
	public String        displayTitle   = "";
	public String        negotiationName = "";
	public String        customerId = "";
	public String        owner = "";
	public String        projectId = "";
	/**
	 * Comes from the phase tag inside header, which is separate from the phase entries of
	 * phase_list.
	 */
	public String        phase = "";
	public String        estimatedDate = "";

	/**
	 * Filled by position: each new Phase is inserted at its own index, clamped to the current
	 * size.
	 */
	public ArrayList<Phase> phases         = new ArrayList<Phase>();

	public String getCustomerId() {
		return customerId;
	}
	public String getDisplayTitle() {
		return displayTitle;
	}
	public String getEstimatedDate() {
		return estimatedDate;
	}
	public String getNegotiationName() {
		return negotiationName;
	}
	public String getOwner() {
		return owner;
	}
	public String getPhase() {
		return phase;
	}

	public ArrayList<Phase> getPhases() {
		return phases;
	}
	public String getProjectId() {
		return projectId;
	}
	public String getToday() {
		return today;
	}

	public boolean parse(LoginSession session, InputStream source) {
		// Becomes true only after the loop reaches END_DOCUMENT. After an IOException or
		// XmlPullParserException it stays false, while fields and phases set before the error
		// remain.
		boolean isParseOk = false;
		try {

			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(source, "UTF-8");

			int parserEvent = parser.getEventType();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// start tag
				if (parserEvent == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "header".equals(parser.getName())) {

					// Reads until the header end tag; field tags nested inside it are matched at
					// any depth.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();

						// 종료태그
						if (parserEvent == XmlPullParser.END_TAG && "header".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "negotiation_name".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setNegotiationName(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "customer_id".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setCustomerId(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "owner".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setOwner(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setProjectId(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "phase".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setPhase(session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "estimated_date".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setEstimatedDate(session.urlDecode(parser.getText()));
							}
						}
					}

				} else if (parserEvent == XmlPullParser.START_TAG && "phase_list".equals(parser.getName())) {

					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();


						// 종료태그
						if (parserEvent == XmlPullParser.END_TAG && "phase_list".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "phase".equals(parser.getName())) {

							// Reset for every phase element so no value carries over from the
							// previous entry.
							String strIndex = "";
							String strValue = "";
							String strName = "";
							
							while (parserEvent != XmlPullParser.END_DOCUMENT) {
								parserEvent = parser.next();
								// 종료태그
								if (parserEvent == XmlPullParser.END_TAG && "phase".equals(parser.getName())) {
									break;
								} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										strIndex = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										strValue = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "phase_name".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										strName = session.urlDecode(parser.getText());
									}
								}
							}
							// All three tags must have text; a phase missing any of them, such as
							// one without phase_name, is dropped.
							if(!strIndex.equals("")&&!strValue.equals("")&&!strName.equals("")){
								Phase newPhase = new Phase(session.parseIntOrDefault(strIndex, -1), strValue, strName);
								// strIndex must be a plain integer: Integer.parseInt throws
								// NumberFormatException otherwise, and neither catch below handles
								// that exception.
								newPhase.setIndex(Integer.parseInt(strIndex));
								newPhase.setValue(strValue);
								newPhase.setName(strName);
								int targetIndex = newPhase.getIndex();
								int count = phases.size();
								// add(i, e) throws when i is greater than the size, so a larger
								// index is pulled back. With 2 phases, index 5 becomes 2, which
								// appends after the current last entry. With 0 phases it becomes
								// 0. An index equal to the count appends.
								if(targetIndex>count){
									targetIndex=count;
								}
								// Insertion shifts later entries right, so arrival order matters.
								// Indexes 2, 0, 1 arriving in turn give [2] (clamped to 0), then
								// [0, 2], then [0, 1, 2]. A negative index makes add throw
								// IndexOutOfBoundsException, which is not caught here.
								this.phases.add(targetIndex, newPhase);
							}
						}

					}
				}
				// Also moves past the end tag that stopped an inner loop.
				parserEvent = parser.next();
			}
			isParseOk =true;
		} catch (IOException e) {

		} catch (XmlPullParserException e) {

		}

		return isParseOk;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public final void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}
	public final void setEstimatedDate(String estimatedDate) {
		this.estimatedDate = estimatedDate;
	}
	public final void setNegotiationName(String negotiationName) {
		this.negotiationName = negotiationName;
	}
	public final void setOwner(String owner) {
		this.owner = owner;
	}
	public final void setPhase(String phase) {
		this.phase = phase;
	}
	public final void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public final void setToday(String today) {
		this.today = today;
	}

}
