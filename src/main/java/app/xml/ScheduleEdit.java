/*
 * Reads a schedule-edit XML response with Android's pull parser and keeps the result in public
 * fields: a display title, ordered lists of types and projects, TYPE/VALUE maps for one schedule's
 * settings, customer and manager data, a project id and a member list. parse walks the stream
 * once. A single outer loop dispatches on top-level tag names. Each list or block tag starts its
 * own inner loop that runs to the matching end tag, and the outer loop then advances one event.
 * Text from user-visible tags goes through session.urlDecode, while ids and time values are stored
 * as read. The schedule maps stay null until a schedule_edit block is copied into the fields, so
 * readers should call parse before using them.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance is filled by parse and then read through the getters, or by position for types and
 * projects.
 */
public class ScheduleEdit {

	/**
	 * Starts empty and is replaced only when a display_title tag with text is read.
	 */
	public String displayTitle = "";
	/**
	 * Both lists are replaced by fresh lists each time their list tag is seen, so a second
	 * type_list in one document discards the entries from the first.
	 */
	public List<Member> types = new ArrayList<Member>();
	public List<Member> projects = new ArrayList<Member>();

	/**
	 * Each map stays null until a schedule_edit block is copied in. After that it holds "TYPE" and
	 * "VALUE" (title also holds "LIMIT"), or it is empty when the block lacked a required part.
	 */
	public Map<String, String> title = null;
	public Map<String, String> startTime = null;
	public Map<String, String> endTime = null;
	public Map<String, String> allDay = null;
	public Map<String, String> typeMap = null;

	/**
	 * Taken from the project_id inside the schedule_edit block, not from the project list.
	 */
	public String projectId = "";

	/**
	 * Uses the same TYPE/VALUE layout as the maps above. members is replaced wholesale when a
	 * block is copied in.
	 */
	public Map<String, String> whole = null;
	public List<Member> members = new ArrayList<Member>();

	/**
	 * Customer and manager values are written by setter calls while the block is still being read,
	 * so they change even when the rest of the block is not copied in.
	 */
	public String customerId = "";
	public String customerName = "";

	public String managerId = "";
	public String managerName = "";

	/**
	 * The setters keep the reference they are given, so later changes the caller makes to that map
	 * show through the getter.
	 */
	public final void setAllDay(Map<String, String> allDay) {
		this.allDay = allDay;
	}

	public final void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public final void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	public final void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public final void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	public final void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setWhole(Map<String, String> whole) {
		this.whole = whole;
	}

	public void setMembers(List<Member> members) {
		this.members = members;
	}

	public final void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public final void setTitle(Map<String, String> title) {
		this.title = title;
	}

	public final void setStartTime(Map<String, String> startTime) {
		this.startTime = startTime;
	}

	public final void setEndTime(Map<String, String> endTime) {
		this.endTime = endTime;
	}

	public final void setTypeMap(Map<String, String> typeMap) {
		this.typeMap = typeMap;
	}

	public final void setToday(String today) {
	}

	public final void setUserId(String userId) {
	}

	public final void setUserName(String userName) {
	}

	public final void setProjectName(String projectName) {
	}

	public final void setScheduleId(String scheduleId) {
	}

	public final void setEditType(String editType) {
	}

	/**
	 * Appends to whatever list members currently points at, which after parse or setMembers may be
	 * a list another party also holds.
	 */
	public void addMember(Member member) {
		this.members.add(member);
	}

	public Map<String, String> getAllDay() {
		return allDay;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getManagerId() {
		return managerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public Map<String, String> getEndTime() {
		return endTime;
	}

	public String getManagerName() {
		return managerName;
	}

	public List<Member> getMembers() {
		return members;
	}

	public String getProjectId() {
		return projectId;
	}

	/**
	 * Returns 0 for a null list, so a caller can size a loop with it before any parse.
	 */
	public int getProjectCount() {
		return (projects == null) ? 0 : projects.size();
	}

	/**
	 * position counts places in the list as built by parse, not the index value from the XML. An
	 * out-of-range position throws from List.get.
	 */
	public Member getProject(int position) {
		return projects.get(position);
	}

	public Map<String, String> getStartTime() {
		return startTime;
	}

	public Map<String, String> getTitle() {
		return title;
	}

	public Map<String, String> getTypeMap() {
		return typeMap;
	}

	/**
	 * Same null guard as getProjectCount, applied to the type list.
	 */
	public int getTypeCount() {
		return (types == null) ? 0 : types.size();
	}

	public Member getType(int position) {
		return types.get(position);
	}

	public Map<String, String> getWhole() {
		return whole;
	}

	/**
	 * Returns false when reading the stream fails or the XML is malformed, and true otherwise,
	 * even if no known tag was found. Fields set before a failure keep their new values. A
	 * non-numeric index throws NumberFormatException, and a negative type or project index throws
	 * IndexOutOfBoundsException from List.add. Neither is caught here.
	 */
	public boolean parse(LoginSession session, InputStream in) {
		try {

			XmlPullParser parser;
			parser = Xml.newPullParser();
			// The stream is not closed by this method, so the caller still owns it.
			parser.setInput(in, "UTF-8");

			// Shared scratch values used by the type, project and member loops. Each loop clears
			// them before reading an entry.
			String index = "";
			String id = "";
			String name = "";

			// These locals collect one schedule_edit block. They are copied into the fields only
			// after its end tag, so the fields keep their earlier values until a block is
			// complete.
			Map<String, String> title = null;
			Map<String, String> startTime = null;
			Map<String, String> endTime = null;
			Map<String, String> allDay = null;
			Map<String, String> typeValue = null;
			Map<String, String> whole = null;

			List<Member> members = null;

			String scheduleId = "";
			String editType = "";
			String projectId = "";
			String projectName = "";

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Pattern for simple text tags: after START_TAG, one next() is taken, and the text
				// is used only if that event is TEXT. An empty element such as <today/> yields
				// END_TAG instead, and the value stays unchanged.
				if (eventType == XmlPullParser.START_TAG
						&& "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}

					// TAG:ユーザ表示項目
				} else if (eventType == XmlPullParser.START_TAG
						&& "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// Visible text is URL-decoded through the session before it is stored.
						setDisplayTitle(session.urlDecode(parser.getText()));
					}

					// TAG:ユーザ情報
				} else if (eventType == XmlPullParser.START_TAG
						&& "user_id".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setUserId(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& "user_name".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setUserName(session.urlDecode(parser.getText()));
					}

					// TAG:種類リスト
				} else if (eventType == XmlPullParser.START_TAG
						&& "type_list".equals(parser.getName())) {
					types = new ArrayList<Member>();

					// Consumes events up to </type_list>, so none of the list's tags reach the
					// outer dispatch.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();

						// Clearing on every event is harmless, because the values are read only
						// right after a <type> block closes.
						index = "";
						id = "";
						name = "";

						if (eventType == XmlPullParser.END_TAG
								&& "type_list".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& "type".equals(parser.getName())) {

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "type".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser.getName())) {
									// Storing next() in eventType keeps the loop guard current, so
									// a document that ends right after this tag stops the loop.
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "type_id".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "type_label".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										name = session.urlDecode(parser.getText());
									}
								}
							}

							// An entry missing any of its three values is dropped. continue
							// resumes the type_list loop.
							if (index.equals("") || id.equals("")
									|| name.equals("")) {
								continue;
							}

							Member type = new Member();
							type.setIndex(Integer.parseInt(index));
							type.setId(id);
							type.setName(name);

							// Inserts at the XML index, pulled back when that index lies past the
							// list end. With two entries present, index 2 appends and index 1 goes
							// between them. Index 5 becomes 1 and lands before the last entry.
							// With an empty list, any positive index becomes 0.
							int p = type.getIndex();
							int c = this.types.size();
							if (p > c) {
								p = (c > 0) ? (c - 1) : (c - 0);
							}
							types.add(p, type);
						}
					}

					// TAG:設備リスト
				} else if (eventType == XmlPullParser.START_TAG
						&& "facility_list".equals(parser.getName())) {

					// Facility list contents are read to the end tag and discarded, so child tags
					// there are never matched by the outer branches.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();

						if (eventType == XmlPullParser.END_TAG
								&& "facility_list".equals(parser.getName())) {
							break;
						}
					}

					// TAG:アラーム種類リスト
				} else if (eventType == XmlPullParser.START_TAG
						&& "alarm_list".equals(parser.getName())) {

					// Alarm list contents are discarded in the same way.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();

						if (eventType == XmlPullParser.END_TAG
								&& "alarm_list".equals(parser.getName())) {
							break;
						}
					}

					// TAG:案件リスト
				} else if (eventType == XmlPullParser.START_TAG
						&& "project_list".equals(parser.getName())) {
					// Projects are read with the same pattern as types: one scratch entry per
					// <project>, and any entry missing a value is dropped.
					projects = new ArrayList<Member>();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();

						index = "";
						id = "";
						name = "";

						if (eventType == XmlPullParser.END_TAG
								&& "project_list".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& "project".equals(parser.getName())) {

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "project".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "project_id".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "project_name".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										name = session.urlDecode(parser.getText());
									}
								}
							}

							if (index.equals("") || id.equals("")
									|| name.equals("")) {
								continue;
							}

							Member project = new Member();
							project.setIndex(Integer.parseInt(index));
							project.setId(id);
							project.setName(name);

							// Same placement rule as for types. With three projects and index 7, p
							// becomes 2, so the new project goes before the current last one.
							int p = project.getIndex();
							int c = projects.size();
							if (p > c) {
								p = (c > 0) ? (c - 1) : (c - 0);
							}
							projects.add(p, project);
						}
					}

					// TAG:予定内容
				} else if (eventType == XmlPullParser.START_TAG
						&& "schedule_edit".equals(parser.getName())) {
					// Each schedule_edit block starts from fresh maps and a fresh list, so it
					// never inherits values from an earlier block.
					title = new HashMap<String, String>();
					startTime = new HashMap<String, String>();
					endTime = new HashMap<String, String>();
					allDay = new HashMap<String, String>();
					typeValue = new HashMap<String, String>();
					whole = new HashMap<String, String>();
					members = new ArrayList<Member>();

					scheduleId = "";
					editType = "";
					projectId = "";
					projectName = "";

					// Tags in the block are matched by name only. Unknown tags match no branch,
					// and the loop keeps reading.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();

						if (eventType == XmlPullParser.END_TAG
								&& "schedule_edit".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& "schedule_id".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								scheduleId = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "edit_type".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								editType = parser.getText();
							}

						} else if (eventType == XmlPullParser.START_TAG
								&& "title".equals(parser.getName())) {
							// type:設定の種類、limit:制限の種類、value:値

							String type = "";
							String limit = "";
							String value = "";

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "title".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "limit".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										limit = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "value".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										value = session.urlDecode(parser.getText());
									}
								}
							}

							// Without a type and a limit the title map is left empty. value has no
							// such check and may be stored as "". continue resumes the
							// schedule_edit loop, not the outer one.
							if (type.equals("") || limit.equals("")) {
								continue;
							}

							title.put("TYPE", type);
							title.put("LIMIT", limit);
							title.put("VALUE", value);

						} else if (eventType == XmlPullParser.START_TAG
								&& "start_time".equals(parser.getName())) {
							// type:設定の種類、value:値

							String type = "";
							String value = "";

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "start_time".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "value".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}

							// Both parts are required; otherwise startTime stays empty. The
							// end_time, allday and whole blocks below apply the same rule to their
							// own maps.
							if (type.equals("") || value.equals("")) {
								continue;
							}

							startTime.put("TYPE", type);
							startTime.put("VALUE", value);
						} else if (eventType == XmlPullParser.START_TAG
								&& "end_time".equals(parser.getName())) {
							// type:設定の種類、value:値

							String type = "";
							String value = "";

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "end_time".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "value".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}

							if (type.equals("") || value.equals("")) {
								continue;
							}

							endTime.put("TYPE", type);
							endTime.put("VALUE", value);
						} else if (eventType == XmlPullParser.START_TAG
								&& "allday".equals(parser.getName())) {
							// type:設定の種類、value:値

							String type = "";
							String value = "";

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "allday".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "value".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}

							if (type.equals("") || value.equals("")) {
								continue;
							}

							allDay.put("TYPE", type);
							allDay.put("VALUE", value);
						} else if (eventType == XmlPullParser.START_TAG
								&& "type".equals(parser.getName())) {
							// type:設定の種類、value:値

							String type = "";
							String value = "";

							// num counts </type> events inside this block. For
							// <type><type>x</type><value>v</value></type>, the inner </type>
							// arrives as its own event and sets num to 1, and the outer </type>
							// then breaks. For an empty inner <type/>, next() returns END_TAG
							// directly, so the count is taken at that point and the outer </type>
							// still breaks.
							int num = 0;

							// the nested <type> closes first, so stop at the second </type>
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "type".equals(parser.getName())) {

									if (num == 0) {
										num++;
									} else {
										break;
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										type = parser.getText();
									} else if (eventType == XmlPullParser.END_TAG) {
										num++;
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "value".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}

							if (type.equals("") || value.equals("")) {
								continue;
							}

							typeValue.put("TYPE", type);
							typeValue.put("VALUE", value);
						} else if (eventType == XmlPullParser.START_TAG
								&& "memo".equals(parser.getName())) {

							// Memo content is read to its end tag and discarded.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "memo".equals(parser.getName())) {
									break;
								}
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "release".equals(parser.getName())) {
							// Advances one event so the text of release is passed over. The loop's
							// next() then continues from there.
							eventType = parser.next();
						} else if (eventType == XmlPullParser.START_TAG
								&& "project_id".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								projectId = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "project_name".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								projectName = session.urlDecode(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "project_member_list".equals(parser.getName())) {

							// Read to its end tag and discarded, so any tags inside it are never
							// read as members. Only member_list fills members.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "project_member_list".equals(parser.getName())) {
									break;
								}
							}

						} else if (eventType == XmlPullParser.START_TAG
								&& "whole".equals(parser.getName())) {
							// type:設定の種類、value:値

							String type = "";
							String value = "";

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "whole".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "type".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& "value".equals(parser.getName())) {
									if ((eventType = parser.next()) == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}

							if (type.equals("") || value.equals("")) {
								continue;
							}

							whole.put("TYPE", type);
							whole.put("VALUE", value);
						} else if (eventType == XmlPullParser.START_TAG
								&& "member_list".equals(parser.getName())) {

							// Same entry pattern as types and projects, with user_id as the id and
							// name as the label.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								index = "";
								id = "";
								name = "";

								if (eventType == XmlPullParser.END_TAG
										&& "member_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& "member".equals(parser.getName())) {

									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();

										if (eventType == XmlPullParser.END_TAG
												&& "member".equals(parser.getName())) {
											break;
										} else if (eventType == XmlPullParser.START_TAG
												&& "index".equals(parser.getName())) {
											if ((eventType = parser.next()) == XmlPullParser.TEXT) {
												index = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& "user_id".equals(parser.getName())) {
											if ((eventType = parser.next()) == XmlPullParser.TEXT) {
												id = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& "name".equals(parser.getName())) {
											if ((eventType = parser.next()) == XmlPullParser.TEXT) {
												name = session.urlDecode(parser.getText());
											}
										}
									}

									// A member missing its index, user id or name is dropped.
									if (index.equals("") || id.equals("")
											|| name.equals("")) {
										continue;
									}

									Member member = new Member();
									// Unlike types and projects, members are appended in document
									// order. The index is stored on the Member but not used for
									// placement.
									member.setIndex(Integer.parseInt(index));
									member.setUserId(id);
									member.setName(name);

									members.add(member);
								}
							}

						} else if (eventType == XmlPullParser.START_TAG
								&& "use_facility_list".equals(parser.getName())) {

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "use_facility_list".equals(parser.getName())) {
									break;
								}
							}

						} else if (eventType == XmlPullParser.START_TAG
								&& "place".equals(parser.getName())) {

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "place".equals(parser.getName())) {
									break;
								}
							}

						} else if (eventType == XmlPullParser.START_TAG
								&& "alarm".equals(parser.getName())) {

							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();

								if (eventType == XmlPullParser.END_TAG
										&& "alarm".equals(parser.getName())) {
									break;
								}
							}

						} else if (eventType == XmlPullParser.START_TAG
								&& "created_by".equals(parser.getName())) {
							// created_by and updated_by are passed over by one event, like
							// release.
							eventType = parser.next();
						} else if (eventType == XmlPullParser.START_TAG
								&& "updated_by".equals(parser.getName())) {
							eventType = parser.next();
						} else if (eventType == XmlPullParser.START_TAG
								&& "cmn_m_customer_id".equals(parser.getName())) {
							// These values go straight to the fields rather than through the
							// locals, so they remain even when the block is not copied in
							// afterwards.
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								setCustomerId(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "customer_name".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								setCustomerName(session.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "cmn_m_manager_id".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								setManagerId(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "manager_name".equals(parser.getName())) {
							if ((eventType = parser.next()) == XmlPullParser.TEXT) {
								setManagerName(session.urlDecode(parser.getText()));
							}
						}
					}

					// The collected block is copied in only when edit_type had text. Otherwise
					// every schedule map and the member list keep their previous values.
					if (!editType.equals("") && !startTime.equals("")
							&& !endTime.equals("")) {
						setScheduleId(scheduleId);
						setEditType(editType);
						setTitle(title);
						setStartTime(startTime);
						setEndTime(endTime);
						setAllDay(allDay);
						setTypeMap(typeValue);

						setProjectId(projectId);
						setProjectName(projectName);

						setWhole(whole);
						setMembers(members);
					}
				}

				// Moves past the event each branch ended on. For the list branches, that event is
				// their closing tag.
				eventType = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}

		return true;
	}

}
