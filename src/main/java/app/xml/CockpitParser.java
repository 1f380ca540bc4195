/*
 * Reads a UTF-8 XML stream with a pull parser into a display title and a list of Cockpit entries,
 * each holding a name, a title and a list of CockpitData records. parseXml makes the single pass:
 * top-level tags are matched by name, and a cockpit_list start tag starts a new list and walks
 * each cockpit inside it. Each data element is handed to parseCockpitData, which consumes events
 * up to the matching </data> and fills one record. A LoginSession supplies URL decoding for text
 * values and integer parsing with a fallback. Callers read the results through the getters once
 * parseXml returns.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CockpitParser {
	
	/**
	 * Stays null until a cockpit_list element is parsed, and each such element then gets a fresh
	 * ArrayList. A second list in one document, or one in a later call, therefore replaces the
	 * earlier list rather than appending to it.
	 */
	private List<Cockpit> cockpits = null;
	private String displayTitle = "";
	
	/**
	 * Empties the current list in place and keeps it non-null; with no list yet it does nothing,
	 * so getCockpitCount reports 0 in both cases.
	 */
	public void clearCockpits() {
		if (cockpits != null) {
			cockpits.clear();
		}
	}
	
	public int getCockpitCount() {
		if (cockpits == null) {
			return 0;
		}
		return cockpits.size();
	}

	/**
	 * Returns the live list itself, which is null before any cockpit_list has been parsed, so
	 * callers must check for null here, unlike with getCockpitCount.
	 */
	public List<Cockpit> getCockpits() {
		return cockpits;
	}
		
	/**
	 * Called with the parser on a data start tag, with eventType set to that event. It advances to
	 * the matching </data> end tag and leaves the parser there, so the caller's next call to
	 * next() continues after the record. The first pass sees the data tag itself, which no case
	 * matches. Unrecognised child tags are skipped, and a field whose element has no text keeps
	 * its empty-string default.
	 */
	private CockpitData parseCockpitData(LoginSession loginSession, XmlPullParser parser, int eventType) throws IOException, XmlPullParserException {
		CockpitData cd = new CockpitData();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.END_TAG && "data".equals(parser.getName())) {
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				// Each case advances once to read the element's text. When the element is empty,
				// next() returns its END_TAG instead, so nothing is set and the loop's own next()
				// moves past it.
				switch (parser.getName()) {
				case "amount":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setAmount(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "district":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setDistrict(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "employee_count":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setEmployeeCount(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "evaluation":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setEvaluation(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "important":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setImportant(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "index":
					if (parser.next() == XmlPullParser.TEXT) {
						// Text that parseIntOrDefault cannot read as an integer falls back to -1.
						cd.setIndex(loginSession.parseIntOrDefault(parser.getText(), -1));
					}
					break;
				case "type":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setType(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "phase":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setPhase(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "certainty":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setCertainty(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "count":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setCount(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "cognitive_route":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setCognitiveRoute(loginSession.urlDecode(parser.getText()));
					}
					break;
				// This title belongs to the record, not to the cockpit. Because this method
				// consumes the whole data element, the cockpit loop in parseXml never sees the
				// tag, and the cockpit's own title stays intact.
				case "title":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setTitle(loginSession.urlDecode(parser.getText()));
					}
					break;
				case "industry":
					if (parser.next() == XmlPullParser.TEXT) {
						cd.setIndustry(loginSession.urlDecode(parser.getText()));
					}
					break;
				}
			}
			eventType = parser.next();
		}
		return cd;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}
	
	/**
	 * Returns true only when the pass reaches END_DOCUMENT. On an I/O or XML error it returns
	 * false and keeps whatever was set before the failure, including a partly filled cockpit list.
	 */
	public boolean parseXml(LoginSession loginSession, InputStream is) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setDisplayTitle(loginSession.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && "cockpit_list".equals(parser.getName())) {
					cockpits = new ArrayList<Cockpit>();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "cockpit_list".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG && "cockpit".equals(parser.getName())) {
							List<CockpitData> cds = new ArrayList<CockpitData>();
							// Both start empty so that the completeness check below can tell
							// whether either was found.
							String name = "",
								title = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "cockpit".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The cockpit name is stored as raw text, while its title
										// goes through urlDecode.
										name = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										title = loginSession.urlDecode(parser.getText());
									}								
								} else if (eventType == XmlPullParser.START_TAG && "data".equals(parser.getName())) {
									CockpitData cd = parseCockpitData(loginSession, parser, eventType);
									cds.add(cd);
								}
							}
							// A cockpit is kept only with a non-empty name, a non-empty title and
							// at least one data record. For example, a cockpit with a name and
							// title but no data elements is dropped without notice.
							if (!name.equals("") && !title.equals("") && cds.size() != 0) {
								Cockpit c = new Cockpit();
								c.setName(name);
								c.setTitle(title);
								c.setData(cds);
								cockpits.add(c);
							}
						}
					}
				}
				// Moves past the event just handled; after the cockpit_list loop breaks, this
				// steps past the </cockpit_list> end tag.
				eventType = parser.next();
			}
			return true;
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		return false;
	}

	private void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}
	
	private void setToday(String today) {
	}

	/**
	 * Non-static inner class, so an instance can only be created through an enclosing
	 * CockpitParser. parseXml builds one only after its name, title and data have passed the
	 * completeness check.
	 */
	public class Cockpit {
		
		private List<CockpitData> data = null;
		private String name = "";
		private String title = "";
		
		public List<CockpitData> getData() {
			return data;
		}
		
		public String getName() {
			return name;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setData(List<CockpitData> data) {
			this.data = data;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
	}
	
	/**
	 * One record per data element. Every string field starts empty and keeps that value when its
	 * tag is missing or has no text.
	 */
	public class CockpitData {
		
		private String title = "";
		private String amount = "";
		private String certainty = "";
		private String type = "";
		private String count = "";
		private String cognitiveRoute = "";
		private String evaluation = "";
		private String phase = "";
		private String district = "";
		private String employeeCount = "";
		private String important = "";
		private String industry = "";
		
		public String getAmount() {
			return amount;
		}
		
		public String getCertainty() {
			return certainty;
		}
		
		public String getCognitiveRoute() {
			return cognitiveRoute;
		}
		
		public String getCount() {
			return count;
		}
		
		public String getDistrict() {
			return district;
		}
			
		public String getEmployeeCount() {
			return employeeCount;
		}
			
		public String getEvaluation() {
			return evaluation;
		}
			
		public String getImportant() {
			return important;
		}
			
		public String getIndustry() {
			return industry;
		}
			
		public String getPhase() {
			return phase;
		}
			
		public String getTitle() {
			return title;
		}
			
		public String getType() {
			return type;
		}
			
		public void setAmount(String amount) {
			this.amount = amount;
		}
			
		public void setCertainty(String certainty) {
			this.certainty = certainty;
		}
			
		public void setCognitiveRoute(String cognitiveRoute) {
			this.cognitiveRoute = cognitiveRoute;
		}
			
		public void setCount(String count) {
			this.count = count;
		}
			
		public void setDistrict(String district) {
			this.district = district;
		}
		
		public void setEmployeeCount(String employeeCount) {
			this.employeeCount = employeeCount;
		}

		public void setEvaluation(String evaluation) {
			this.evaluation = evaluation;
		}

		public void setImportant(String important) {
			this.important = important;
		}

		public void setIndex(int index) {
		}

		public void setIndustry(String industry) {
			this.industry = industry;
		}

		public void setPhase(String phase) {
			this.phase = phase;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setType(String type) {
			this.type = type;
		}

	}

}
