/*
 * Turns a server XML response into the state of this object. parse walks the pull-parser events
 * once and stores top-level and <manager> values in public string fields, completed display items
 * in displayItems, and report, schedule, negotiation and history data in lists of inner entry
 * objects. Each container is read by its own nested loop that runs to its matching end tag.
 * parseOptionSelect reads an item's choice block on the same parser and returns the event it
 * stopped on. For each list, an add method appends a fresh entry at its head tag, and the indexed
 * setters then write to position count - 1, ignoring positions past the end.
 */
package app.xml;

import android.util.Xml;

import app.form.FormViewBuilder;
import app.form.FormViewBuilder.FormItem;
import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one parsed response. It contains values read at the top level and inside <manager>,
 * display items built with FormViewBuilder, and four lists of entry objects. All fields are public
 * and start as "" or as empty lists.
 */
public class ManagerDetail {

	/**
	 * Set only from a today tag seen outside <manager>. The manager loop has no today branch, so a
	 * today tag inside <manager> cannot reach this field.
	 */
	public String today = "";
	/**
	 * Holds the URL-decoded display_title text. Like today, it is matched only by the outer loop,
	 * outside <manager>.
	 */
	public String displayTitle = "";
	/**
	 * managerId, canEdit and canDelete take the raw text of tags matched by the manager loop
	 * itself. None of the three is URL-decoded or converted to another type.
	 */
	public String managerId = "";
	public String canEdit = "";
	public String canDelete = "";
	/**
	 * Receives an item only when its </display_item> is reached, so the order is the document
	 * order of completed items. findDisplayItem searches this list by item number, not by
	 * position.
	 */
	public List<FormItem> displayItems = new ArrayList<FormItem>();
	/**
	 * Comes from a meishi_flag tag directly inside <manager> and is kept as raw text.
	 */
	public String meishiFlag = "";
	/**
	 * The six meishi values come from id1, w1, h1, id2, w2 and h2 inside <meishi>. They stay
	 * strings, so any numeric use of the widths and heights needs its own parsing.
	 */
	public String meishiId1 = "";
	public String meishiWidth1 = "";
	public String meishiHeight1 = "";
	public String meishiId2 = "";
	public String meishiWidth2 = "";
	public String meishiHeight2 = "";
	/**
	 * One entry per sfa_report_head tag, in document order. The field is public and non-final,
	 * which is why getSfaReportCount treats null as zero.
	 */
	public List<SfaReportEntry> sfaReports = new ArrayList<SfaReportEntry>();
	public String moreSfaReport = "";
	/**
	 * schedules, negotiations and histories get one entry per schedule, negotiation or history
	 * start tag inside their own list element, in document order.
	 */
	public List<ScheduleEntry> schedules = new ArrayList<ScheduleEntry>();
	public List<NegotiationEntry> negotiations = new ArrayList<NegotiationEntry>();
	public String moreNegotiation = "";
	public List<HistoryEntry> histories = new ArrayList<HistoryEntry>();

	/**
	 * Parses one server XML response into this object in a single forward pass. A value is read
	 * only when the event right after a start tag is TEXT. An empty or missing tag therefore
	 * leaves the field at its "" or -1 default. A repeated tag overwrites the earlier value. The
	 * lists are appended to and never cleared, so parsing a second stream into the same object
	 * adds to the earlier entries. An IOException or XmlPullParserException ends parsing, keeps
	 * whatever was read before it and returns false.
	 */
	public boolean parse(LoginSession session, InputStream is) {
		// One builder creates every display item of this response.
		FormViewBuilder formViewBuilder = new FormViewBuilder();
		// Parser creation and setInput are inside the try as well. An XmlPullParserException from
		// setInput therefore also makes parse return false, before any field has changed.
		try {
			XmlPullParser parser = Xml.newPullParser();
			// The stream is decoded as UTF-8.
			parser.setInput(is, "UTF-8");
			// Before the first next() the parser reports START_DOCUMENT, which no branch matches.
			// The first pass therefore only reaches the bottom next() and moves on to the first
			// real event.
			int eventType = parser.getEventType();
			// One pass handles one event. Events no branch recognizes, such as whitespace text or
			// tags of other names, are passed over by the bottom next().
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// today and display_title are matched anywhere outside <manager>. today is stored
				// raw while the title is URL-decoded.
				if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					// For <today>x</today> this next() lands on TEXT. The bottom next() then moves
					// onto </today>, which the following pass ignores.
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						this.setToday(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						this.setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if (eventType == XmlPullParser.START_TAG && "manager".equals(parser.getName())) {
					// Everything from here on is recognized only inside <manager>. This loop
					// consumes events up to and including </manager>, and the outer loop then
					// resumes after it. Each list loop below also consumes its own subtree up to
					// its end tag. That is why index, can_edit, cmn_m_manager_id and customer_name
					// can mean different things at different levels without clashing.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Each pass takes one event. Anything not listed below falls through every
						// branch and is skipped, including whitespace TEXT between tags and
						// unknown elements.
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "manager".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								this.setManagerId(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								this.setCanEdit(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								this.setCanDelete(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "display_item".equals(parser.getName())) {
							// The item is added to displayItems only when </display_item> is
							// reached. If the document ends first, the partly filled item is
							// dropped.
							FormItem formItem = formViewBuilder.createItem();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "display_item".equals(parser.getName())) {
									displayItems.add(formItem);
									break;
								}
								if (eventType == XmlPullParser.START_TAG && "option_select".equals(parser.getName())) {
									// parseOptionSelect advances this same parser. It returns with
									// the cursor on </option_select> (or END_DOCUMENT), so the
									// next() of this loop continues after the choice list. Tags
									// inside the choices, such as index and value, never reach the
									// branches below.
									eventType = parseOptionSelect(parser, eventType, session, formItem);
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									// This index is the item's number. findDisplayItem matches on
									// it, not on list position. -1 is the fallback passed for text
									// that does not parse.
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setNumber(session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "table_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// Tag names and setter names do not match one to one.
										// table_id fills the code, item_id the group type,
										// item_type the group name, required_flag the hint and
										// format_id the note.
										formItem.setCode(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "item_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupType(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "item_disp_name".equals(parser.getName())) {
									// Texts meant for display are URL-decoded through the session.
									// Ids, flags, types and lengths are stored as received.
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setLabel(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "view_disp_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setCustomTitle(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "view_detail_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setName(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "item_type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setGroupName(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "required_flag".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setHint(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "input_type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setItemType(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "validate_type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setFormat(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "max_length".equals(parser.getName())) {
									// Both length limits use -1 as the fallback, the same as the
									// item number.
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setMaxLength(session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "min_length".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setMinLength(session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "format_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setNote(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "supplement_value".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setSupplementValue(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setValue(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "view_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setAltValue(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// customer_link and manager_link are stored as received.
										// money_unit_prefix and money_unit_suffix are URL-decoded
										// into the aux value and the aux name.
										formItem.setMemo(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "money_unit_prefix".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setAuxValue(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "money_unit_suffix".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setAuxName(session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										formItem.setAuxCode(parser.getText());
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG && "meishi_flag".equals(parser.getName())) {
							// The flag is stored as text. Its meaning is left to whoever reads
							// getMeishiFlag.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								this.setMeishiFlag(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "meishi".equals(parser.getName())) {
							// Reads until </meishi>. id1 through h2 are recognized only in this
							// loop, so the same tags placed directly in <manager> are ignored.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "meishi".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "id1".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setMeishiId1(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "w1".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setMeishiWidth1(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "h1".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setMeishiHeight1(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "id2".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setMeishiId2(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "w2".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setMeishiWidth2(parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "h2".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										this.setMeishiHeight2(parser.getText());
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG && "sfa_report_list".equals(parser.getName())) {
							// i follows the newest entry: it is reset to the last list position
							// each time a head tag appends one.
							int i = 0;
							// i is still 0 for field tags that come before the first
							// sfa_report_head. On an empty list the setter's bounds check drops
							// them. When the list already holds entries, from an earlier list or
							// an earlier parse into this object, they overwrite entry 0.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "sfa_report_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "sfa_report_head".equals(parser.getName())) {
									// A report entry is opened by the sfa_report_head start tag
									// itself, not by a wrapping element. Every field tag that
									// follows belongs to the newest entry until the next head tag,
									// so the order of the server output decides which entry a
									// field lands in.
									addSfaReport();
									// On a fresh object the first head tag makes the count 1, so i
									// is 0. If a second parse finds 3 reports already in the list,
									// its first new head gives a count of 4 and i is 3.
									i = getSfaReportCount() - 1;
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The report index uses -1 as the fallback, matching the
										// entry's initial index.
										setSfaReportIndex(i, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "daily_report_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// daily_report_id, self, can_edit, checked, status_id,
										// evaluation_id, the id tags, report_date and
										// schedule_date are passed on as raw text. Only
										// status_label, report_user_name, schedule_title,
										// customer_name and manager_name are URL-decoded.
										setSfaReportDailyReportId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "self".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportSelf(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportCanEdit(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportChecked(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "status_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportStatusId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "status_label".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportStatusLabel(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "evaluation_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportEvaluationId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "report_user_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportUserId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "report_user_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportUserName(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "report_date".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportDate(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "schedule_date".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportScheduleDate(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "schedule_title".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportScheduleTitle(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportCustomerId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportCustomerName(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportManagerId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setSfaReportManagerName(i, session.urlDecode(parser.getText()));
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG && "more_sfa_report".equals(parser.getName())) {
							// Kept as raw text. This class does not interpret it.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setMoreSfaReport(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "schedule_list".equals(parser.getName())) {
							// Starts at 0 like the report list. Fields before the first <schedule>
							// go to position 0 if the list already has entries and are dropped by
							// the bounds check otherwise.
							int i = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "schedule_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "schedule".equals(parser.getName())) {
									// Same scheme as the report list: each schedule start tag
									// appends an entry, and the fields that follow go to it.
									addSchedule();
									// The first <schedule> on a fresh object makes the count 1, so
									// i is 0. A second parse that finds 4 schedules already stored
									// puts its first new one at position 4.
									i = getScheduleCount() - 1;
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleIndex(i, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "color".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleColor(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "schedule_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// start_time and end_time are stored without URL decoding,
										// like schedule_id, color, allday and the can_ flags.
										// type, title, manager_name and customer_name are decoded.
										setScheduleStartTime(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "end_time".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleEndTime(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "allday".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleAllDay(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleType(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleTitle(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "can_view".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleCanView(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleCanEdit(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleCanDelete(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "facility_list".equals(parser.getName())) {
									// Consumes the whole facility_list up to its end tag and
									// stores nothing. Tags nested in it therefore never reach the
									// schedule branches, so a title or manager id inside a
									// facility cannot overwrite the current schedule's values.
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG && "facility_list".equals(parser.getName())) {
											break;
										}
									}
								} else if ((eventType == XmlPullParser.START_TAG && "member_type".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "member_group".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "allmembers".equals(parser.getName()))) {
									// These tags are recognized but not stored. The single next()
									// steps onto their text, which is discarded.
									eventType = parser.next();
								} else if (eventType == XmlPullParser.START_TAG && "member_list".equals(parser.getName())) {
									// member_list is skipped as a whole for the same reason as
									// facility_list.
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG && "member_list".equals(parser.getName())) {
											break;
										}
									}
								} else if (eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
									// project_id is consumed and discarded like the member tags
									// above.
									eventType = parser.next();
								} else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleManagerId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleManagerName(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleCustomerId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setScheduleCustomerName(i, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG && "memo".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "address".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "created_by".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "updated_by".equals(parser.getName()))) {
									// memo, address, created_by and updated_by are consumed and
									// discarded. The manager and customer values above come from
									// this schedule's own tags.
									eventType = parser.next();
								}
							}
						} else if (eventType == XmlPullParser.START_TAG && "negotiation_list".equals(parser.getName())) {
							// Same starting rule as the other lists: fields before the first
							// <negotiation> target position 0.
							int i = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "negotiation_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "negotiation".equals(parser.getName())) {
									// Each negotiation start tag appends an entry, and the fields
									// that follow go to it.
									addNegotiation();
									i = getNegotiationCount() - 1;
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setNegotiationIndex(i, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "negotiation_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// negotiation_id, important and estimated_date are kept
										// raw. negotiation_name, amount and owner_user_name are
										// URL-decoded, and index is converted to an int with -1 as
										// the fallback.
										setNegotiationId(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "negotiation_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setNegotiationName(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "important".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setNegotiationImportant(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "amount".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The amount is URL-decoded before it is passed on, like
										// the other display texts.
										setNegotiationAmount(i, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG && "phase_id".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "certainty_id".equals(parser.getName()))
										|| (eventType == XmlPullParser.START_TAG && "detail_information".equals(parser.getName()))) {
									// phase_id, certainty_id and detail_information are consumed
									// without being stored.
									eventType = parser.next();
								} else if (eventType == XmlPullParser.START_TAG && "estimated_date".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setNegotiationEstimatedDate(i, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "owner_user_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setNegotiationOwnerUserName(i, session.urlDecode(parser.getText()));
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG && "more_negotiation".equals(parser.getName())) {
							// Kept as raw text, like more_sfa_report.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setMoreNegotiation(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "history_list".equals(parser.getName())) {
							int i = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "history_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "history".equals(parser.getName())) {
									// Each history start tag appends an entry, and the fields that
									// follow go to it.
									addHistory();
									i = getHistoryCount() - 1;
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryIndex(i, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "modified".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// In the history list all three text fields, modified
										// included, are URL-decoded. Only index is converted to an
										// int.
										setHistoryModified(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "updated_by_name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryUpdatedByName(i, session.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "updated_at_format".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										setHistoryUpdatedAtFormat(i, session.urlDecode(parser.getText()));
									}
								}
							}
						}
					}
				}
				// Advances past the event just handled. After the manager branch this is the
				// </manager> end tag where its loop stopped.
				eventType = parser.next();
			}
		} catch (IOException e) {
			// Returning here keeps everything read so far. Entries appended before the error stay
			// in their lists with whatever fields had been set, and single values already stored
			// are not reset.
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// true means only that no exception was thrown. A response with no <manager> element also
		// returns true, with at most today and display_title set.
		return true;
	}

	// Reads the choices of an option_select element and returns the last event type seen.
	public final int parseOptionSelect(XmlPullParser parser, int eventType,
			LoginSession session, FormItem formItem) {
		// Errors are swallowed here. The last event type assigned is returned, and the caller
		// keeps reading from the same parser.
		try {
			// The caller passes the START_TAG of option_select, so eventType is not END_DOCUMENT
			// and the loop body runs at least once.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG && "option_select".equals(parser.getName())) {
					break;
				}
				if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					// addChoice appends a new choice, which exists from this start tag on. If the
					// document stops inside <item>, the choice stays with only the fields read so
					// far. With two choices already present the count becomes 3, so j is 2.
					formItem.addChoice();
					// j is the choice just added. Every field tag up to </item> writes to it.
					int j = formItem.getChoiceCount() - 1;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceNumber(j, session.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (eventType == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// id fills the choice label as raw text. title fills the value and
								// value fills the description, and both are URL-decoded.
								formItem.setChoiceLabel(j, parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceValue(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceDescription(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// checked is stored as an int, with -1 when the text does not
								// parse, not as the raw string.
								formItem.setChoiceSelected(j, session.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (eventType == XmlPullParser.START_TAG && "param1".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// param1 to param5 fill the note, caption, footnote, suffix and
								// prefix, in that order, and each is URL-decoded.
								formItem.setChoiceNote(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "param2".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceCaption(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "param3".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceFootnote(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "param4".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceSuffix(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "param5".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoicePrefix(j, session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// customer_link and manager_link become the choice hint and tip,
								// stored without decoding, as they are on the item itself.
								formItem.setChoiceHint(j, parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								formItem.setChoiceTip(j, parser.getText());
							}
						}
					}
				}
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		// On normal exit this is the END_TAG of option_select. It does not match the caller's
		// display_item end test, so the caller's loop calls next() and carries on inside the item.
		return eventType;
	}

	public String getToday() {
		return this.today;
	}

	public final void setToday(String today) {
		this.today = today;
	}

	public String getDisplayTitle() {
		return this.displayTitle;
	}

	public final void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	/**
	 * Stays "" until a cmn_m_manager_id directly in <manager> carries text. The report and
	 * schedule ids of the same tag name do not change it.
	 */
	public String getManagerId() {
		return this.managerId;
	}

	public final void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	/**
	 * Returns the raw can_edit text from <manager>. No conversion to a boolean is made here, so
	 * comparing against the server's values is left to the caller.
	 */
	public String getCanEdit() {
		return this.canEdit;
	}

	public final void setCanEdit(String canEdit) {
		this.canEdit = canEdit;
	}

	public String getCanDelete() {
		return this.canDelete;
	}

	public final void setCanDelete(String canDelete) {
		this.canDelete = canDelete;
	}

	/**
	 * Counts completed display items only, because parse adds an item at its end tag.
	 */
	public int getDisplayItemCount() {
		return this.displayItems.size();
	}

	/**
	 * Finds an item by its number (the value of its index tag) and returns the first match, or
	 * null.
	 */
	public FormItem findDisplayItem(int index) {
		// Scans in list order and returns the first item whose number matches. With items numbered
		// 3, 5, 5, findDisplayItem(5) returns the item at position 1, and findDisplayItem(4)
		// returns null.
		for (int i = 0; i < this.getDisplayItemCount(); i++) {
			FormItem item = this.displayItems.get(i);
			if (index == item.getNumberOf()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Raw text of meishi_flag, "" when the tag is absent or empty.
	 */
	public String getMeishiFlag() {
		return this.meishiFlag;
	}

	public final void setMeishiFlag(String meishiFlag) {
		this.meishiFlag = meishiFlag;
	}

	public String getMeishiId1() {
		return this.meishiId1;
	}

	public final void setMeishiId1(String meishiId1) {
		this.meishiId1 = meishiId1;
	}

	public String getMeishiWidth1() {
		return this.meishiWidth1;
	}

	public final void setMeishiWidth1(String meishiWidth1) {
		this.meishiWidth1 = meishiWidth1;
	}

	public String getMeishiHeight1() {
		return this.meishiHeight1;
	}

	public final void setMeishiHeight1(String meishiHeight1) {
		this.meishiHeight1 = meishiHeight1;
	}

	public String getMeishiId2() {
		return this.meishiId2;
	}

	public final void setMeishiId2(String meishiId2) {
		this.meishiId2 = meishiId2;
	}

	public String getMeishiWidth2() {
		return this.meishiWidth2;
	}

	public final void setMeishiWidth2(String meishiWidth2) {
		this.meishiWidth2 = meishiWidth2;
	}

	public String getMeishiHeight2() {
		return this.meishiHeight2;
	}

	public final void setMeishiHeight2(String meishiHeight2) {
		this.meishiHeight2 = meishiHeight2;
	}

	/**
	 * The list field is public and starts non-null. If it has been set to null, this returns 0
	 * rather than failing.
	 */
	public final int getSfaReportCount() {
		if (this.sfaReports == null) {
			return 0;
		}
		return this.sfaReports.size();
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list are seen by this object and
	 * by later parse calls.
	 */
	public List<SfaReportEntry> getSfaReports() {
		return this.sfaReports;
	}

	/**
	 * Called by parse on each sfa_report_head tag. The new entry becomes the target of the fields
	 * that follow.
	 */
	public final void addSfaReport() {
		// The new entry starts with index -1 and "" strings. parse then finds it at position
		// getSfaReportCount() - 1, and the setters fill it from there.
		SfaReportEntry sfaReport = new SfaReportEntry();
		this.sfaReports.add(sfaReport);
	}

	public String getMoreSfaReport() {
		return this.moreSfaReport;
	}

	public final void setMoreSfaReport(String moreSfaReport) {
		this.moreSfaReport = moreSfaReport;
	}

	/**
	 * Same null rule as getSfaReportCount.
	 */
	public final int getScheduleCount() {
		if (this.schedules == null) {
			return 0;
		}
		return this.schedules.size();
	}

	public List<ScheduleEntry> getSchedules() {
		return this.schedules;
	}

	public final void addSchedule() {
		ScheduleEntry schedule = new ScheduleEntry();
		this.schedules.add(schedule);
	}

	/**
	 * Same null rule as getSfaReportCount.
	 */
	public final int getNegotiationCount() {
		if (this.negotiations == null) {
			return 0;
		}
		return this.negotiations.size();
	}

	/**
	 * Returns the live list field, like getSfaReports.
	 */
	public List<NegotiationEntry> getNegotiations() {
		return this.negotiations;
	}

	public final void addNegotiation() {
		NegotiationEntry negotiation = new NegotiationEntry();
		this.negotiations.add(negotiation);
	}

	public String getMoreNegotiation() {
		return this.moreNegotiation;
	}

	public final void setMoreNegotiation(String moreNegotiation) {
		this.moreNegotiation = moreNegotiation;
	}

	/**
	 * Same null rule as getSfaReportCount.
	 */
	public final int getHistoryCount() {
		if (this.histories == null) {
			return 0;
		}
		return this.histories.size();
	}

	/**
	 * Returns the live list field. Entries are HistoryEntry objects in document order.
	 */
	public List<HistoryEntry> getHistories() {
		return this.histories;
	}

	public final void addHistory() {
		HistoryEntry history = new HistoryEntry();
		this.histories.add(history);
	}

	/**
	 * i is the position parse chose for the newest entry. The report setters below all follow this
	 * same pattern.
	 */
	public final void setSfaReportIndex(int i, int index) {
		// Only the upper bound is checked. parse passes just 0 or count - 1 after an add, so i is
		// not negative in those calls, and a position at or past the size is ignored.
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setIndex(index);
		}
	}

	public final void setSfaReportDailyReportId(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setDailyReportId(str);
		}
	}

	public final void setSfaReportCustomerName(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setCustomerName(str);
		}
	}

	public final void setSfaReportStatusLabel(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setStatusLabel(str);
		}
	}

	/**
	 * Unlike the other report setters this one is not final, so a subclass can override it.
	 */
	public void setSfaReportEvaluationId(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setEvaluationId(str);
		}
	}

	public final void setSfaReportUserName(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setReportUserName(str);
		}
	}

	public final void setSfaReportDate(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setReportDate(str);
		}
	}

	public final void setSfaReportScheduleTitle(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setScheduleTitle(str);
		}
	}

	public final void setSfaReportCustomerId(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setCustomerId(str);
		}
	}

	public final void setSfaReportManagerId(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setManagerId(str);
		}
	}

	public final void setSfaReportCanEdit(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setCanEdit(str);
		}
	}

	public final void setSfaReportStatusId(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setStatusId(str);
		}
	}

	public final void setSfaReportScheduleDate(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setScheduleDate(str);
		}
	}

	public final void setSfaReportUserId(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setReportUserId(str);
		}
	}

	public final void setSfaReportChecked(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setChecked(str);
		}
	}

	public final void setSfaReportManagerName(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setManagerName(str);
		}
	}

	public final void setSfaReportSelf(int i, String str) {
		if (this.sfaReports.size() > i) {
			SfaReportEntry entry = this.sfaReports.get(i);
			entry.setSelf(str);
		}
	}

	/**
	 * The schedule setters follow the same pattern, with i the newest schedule's position.
	 */
	public final void setScheduleIndex(int i, int index) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setIndex(index);
		}
	}

	public final void setScheduleTitle(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setTitle(str);
		}
	}

	public final void setScheduleColor(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setColor(str);
		}
	}

	public final void setScheduleAllDay(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setAllDay(str);
		}
	}

	public final void setScheduleCanEdit(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setCanEdit(str);
		}
	}

	public final void setScheduleStartTime(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setStartTime(str);
		}
	}

	public final void setScheduleManagerId(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setManagerId(str);
		}
	}

	public final void setScheduleId(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setScheduleId(str);
		}
	}

	public final void setScheduleManagerName(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setManagerName(str);
		}
	}

	public final void setScheduleCanView(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setCanView(str);
		}
	}

	public final void setScheduleType(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setType(str);
		}
	}

	public final void setScheduleCustomerId(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setCustomerId(str);
		}
	}

	public final void setScheduleCanDelete(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setCanDelete(str);
		}
	}

	public final void setScheduleEndTime(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setEndTime(str);
		}
	}

	public final void setScheduleCustomerName(int i, String str) {
		if (this.schedules.size() > i) {
			ScheduleEntry entry = this.schedules.get(i);
			entry.setCustomerName(str);
		}
	}

	/**
	 * The negotiation setters follow the same pattern, with i the newest negotiation's position.
	 */
	public final void setNegotiationImportant(int i, String str) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setImportant(str);
		}
	}

	public final void setNegotiationOwnerUserName(int i, String str) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setOwnerUserName(str);
		}
	}

	public final void setNegotiationEstimatedDate(int i, String str) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setEstimatedDate(str);
		}
	}

	public final void setNegotiationId(int i, String str) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setNegotiationId(str);
		}
	}

	public final void setNegotiationName(int i, String str) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setNegotiationName(str);
		}
	}

	public final void setNegotiationIndex(int i, int index) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setIndex(index);
		}
	}

	public final void setNegotiationAmount(int i, String str) {
		if (this.negotiations.size() > i) {
			NegotiationEntry entry = this.negotiations.get(i);
			entry.setAmount(str);
		}
	}

	/**
	 * The history setters follow the same pattern, with i the newest history's position.
	 */
	public final void setHistoryIndex(int i, int index) {
		if (this.histories.size() > i) {
			HistoryEntry entry = this.histories.get(i);
			entry.setIndex(index);
		}
	}

	public final void setHistoryModified(int i, String str) {
		if (this.histories.size() > i) {
			HistoryEntry entry = this.histories.get(i);
			entry.setModified(str);
		}
	}

	public final void setHistoryUpdatedByName(int i, String str) {
		if (this.histories.size() > i) {
			HistoryEntry entry = this.histories.get(i);
			entry.setUpdatedByName(str);
		}
	}

	public final void setHistoryUpdatedAtFormat(int i, String str) {
		if (this.histories.size() > i) {
			HistoryEntry entry = this.histories.get(i);
			entry.setUpdatedAtFormat(str);
		}
	}

	/**
	 * An inner (non-static) class, so each instance holds a reference to its ManagerDetail. parse
	 * creates them through addNegotiation. index starts at -1, the same value parse passes as the
	 * fallback for unparsable text, so a missing index and a bad one look alike.
	 */
	public class NegotiationEntry {

		public int index = -1;
		/**
		 * The string fields stay "" when their tag is missing or empty, since parse sets a value
		 * only from a TEXT event.
		 */
		public String negotiationId = "";
		public String negotiationName = "";
		public String important = "";
		public String estimatedDate = "";
		public String ownerUserName = "";

		/**
		 * The number from the entry's index tag as sent by the server, -1 when missing or not a
		 * number. It is not the entry's position in the negotiations list.
		 */
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getNegotiationId() {
			return negotiationId;
		}

		public void setNegotiationId(String negotiationId) {
			this.negotiationId = negotiationId;
		}

		public String getNegotiationName() {
			return negotiationName;
		}

		public void setNegotiationName(String negotiationName) {
			this.negotiationName = negotiationName;
		}

		public String getImportant() {
			return important;
		}

		public void setImportant(String important) {
			this.important = important;
		}

		public String getEstimatedDate() {
			return estimatedDate;
		}

		public void setEstimatedDate(String estimatedDate) {
			this.estimatedDate = estimatedDate;
		}

		public String getOwnerUserName() {
			return ownerUserName;
		}

		public void setOwnerUserName(String ownerUserName) {
			this.ownerUserName = ownerUserName;
		}

		public void setAmount(String str) {
		}
	}

	/**
	 * An inner class created through addHistory. Its index also starts at -1, like the other
	 * entries.
	 */
	public class HistoryEntry {

		public int index = -1;
		/**
		 * parse URL-decodes all three strings before storing them here.
		 */
		public String modified = "";
		public String updatedByName = "";
		public String updatedAtFormat = "";

		/**
		 * Returns the index tag value, or -1. Use the list position, not this value, to address
		 * the entry through setHistoryIndex and the other setters.
		 */
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getModified() {
			return modified;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		public String getUpdatedByName() {
			return updatedByName;
		}

		public void setUpdatedByName(String updatedByName) {
			this.updatedByName = updatedByName;
		}

		public String getUpdatedAtFormat() {
			return updatedAtFormat;
		}

		public void setUpdatedAtFormat(String updatedAtFormat) {
			this.updatedAtFormat = updatedAtFormat;
		}
	}

	/**
	 * An inner class created through addSchedule. Its index starts at -1, and its string fields
	 * stay "" until parse sets them.
	 */
	public class ScheduleEntry {

		public int index = -1;
		/**
		 * scheduleId, startTime and endTime hold raw text. title, type and customerName hold
		 * URL-decoded text.
		 */
		public String scheduleId = "";
		public String startTime = "";
		public String endTime = "";
		public String title = "";
		public String type = "";
		public String customerName = "";

		/**
		 * The index tag value or -1. It is independent of the entry's position in schedules.
		 */
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getScheduleId() {
			return scheduleId;
		}

		public void setScheduleId(String scheduleId) {
			this.scheduleId = scheduleId;
		}

		public String getStartTime() {
			return startTime;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getCustomerName() {
			return customerName;
		}

		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}

		public void setColor(String str) {
		}

		public void setCanEdit(String str) {
		}

		public void setAllDay(String str) {
		}

		public void setManagerId(String str) {
		}

		public void setManagerName(String str) {
		}

		public void setCanView(String str) {
		}

		public void setCustomerId(String str) {
		}

		public void setCanDelete(String str) {
		}
	}

	/**
	 * An inner class created through addSfaReport. Its index starts at -1, and its string fields
	 * stay "" until parse sets them.
	 */
	public class SfaReportEntry {

		public int index = -1;
		/**
		 * dailyReportId, canEdit, evaluationId and reportDate hold raw text. statusLabel,
		 * reportUserName, scheduleTitle and customerName hold URL-decoded text.
		 */
		public String dailyReportId = "";
		public String canEdit = "";
		public String statusLabel = "";
		public String evaluationId = "";
		public String reportUserName = "";
		public String reportDate = "";
		public String scheduleTitle = "";
		public String customerName = "";

		/**
		 * The index tag value or -1. It is independent of the entry's position in sfaReports.
		 */
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getDailyReportId() {
			return dailyReportId;
		}

		public void setDailyReportId(String dailyReportId) {
			this.dailyReportId = dailyReportId;
		}

		public String getCanEdit() {
			return canEdit;
		}

		public void setCanEdit(String canEdit) {
			this.canEdit = canEdit;
		}

		public String getStatusLabel() {
			return statusLabel;
		}

		public void setStatusLabel(String statusLabel) {
			this.statusLabel = statusLabel;
		}

		public String getEvaluationId() {
			return evaluationId;
		}

		public void setEvaluationId(String evaluationId) {
			this.evaluationId = evaluationId;
		}

		public String getReportUserName() {
			return reportUserName;
		}

		public void setReportUserName(String reportUserName) {
			this.reportUserName = reportUserName;
		}

		public String getReportDate() {
			return reportDate;
		}

		public void setReportDate(String reportDate) {
			this.reportDate = reportDate;
		}

		public String getScheduleTitle() {
			return scheduleTitle;
		}

		public void setScheduleTitle(String scheduleTitle) {
			this.scheduleTitle = scheduleTitle;
		}

		public String getCustomerName() {
			return customerName;
		}

		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}

		public void setChecked(String str) {
		}

		public void setSelf(String str) {
		}

		public void setReportUserId(String str) {
		}

		public void setManagerName(String str) {
		}

		public void setManagerId(String str) {
		}

		public void setCustomerId(String str) {
		}

		public void setStatusId(String str) {
		}

		public void setScheduleDate(String str) {
		}
	}
}
