/*
 * Turns the server's XML responses for the schedule edit screen into public fields: choice lists
 * for schedule types, facility groups, facilities, alarm choices and projects, and the schedule
 * under edit as TYPE/VALUE/LIMIT maps, ids, names, members, used facilities and alarm settings.
 * Each parse method opens its own XmlPullParser on the given stream and walks the events with one
 * nested loop per element level; each inner loop stops at its element's closing tag or at the end
 * of the document, and the outer loop's next() then steps past that closing tag. Names, labels and
 * free texts are URL-decoded through the LoginSession, while indexes, most ids and the start, end
 * and flag values are kept as read. Most list entries are placed by their index element, and
 * addProject and clearProjects change the project list afterwards.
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
 * Holds the parsed responses for the schedule edit screen. The three parse methods fill separate
 * parts of the same instance, and each one overwrites only the fields whose tags appear in its
 * input. Each returns false only on an IOException or XmlPullParserException. A
 * NumberFormatException from a non-numeric index, or an IndexOutOfBoundsException from a negative
 * one, is not caught and leaves the method.
 */
public class ScheduleEditForm {

	/**
	 * Returns the project id stored by the last schedule_edit block that had a non-empty
	 * edit_type; null before that, since the field has no initializer, and "" if that block had no
	 * project_id text.
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Public, so callers may also write it directly; within this class setProjectId is its only
	 * writer.
	 */
	public String projectId;

	/**
	 * URL-decoded text of the display_title element, written only by parseScheduleEdit; an element
	 * without text keeps the previous value.
	 */
	public String display_title = "";
	/**
	 * Every parse method overwrites this when it meets a today element holding text, so a later
	 * today in the same document wins.
	 */
	public String today = "";
	/**
	 * スケジュール種別一覧
	 */
	public List<Member> type_list_values = null;

	/**
	 * 設備グループ一覧
	 */
	public List<Member> facility_group_list_values = null;

	/**
	 * 設備一覧
	 */
	public List<Member> facility_list_values = null;

	/**
	 * アラーム選択肢一覧
	 */
	public List<Member> alarm_list_values = null;

	/**
	 * Project choices from project_list, filled by both parseProjects and parseScheduleEdit. Each
	 * entry carries the index, project_id as id, the decoded project_name as name and list_id,
	 * which may be "".
	 */
	public List<Member> m_project_list_values = null;

	/**
	 * Maps filled by parseScheduleEdit carry the keys TYPE and VALUE. Title, memo and place also
	 * carry LIMIT. A map stays empty when its element was missing required parts, and it is null
	 * until a schedule block has been stored.
	 */
	public Map<String, String> repeat;
	/**
	 * VALUE is URL-decoded here, while TYPE and LIMIT are the raw texts.
	 */
	public Map<String, String> title;

	/**
	 * TYPE and VALUE are both raw texts with no URL decoding; end_time follows the same layout.
	 */
	public Map<String, String> start_time;
	public Map<String, String> end_time;
	/**
	 * Raw TYPE and VALUE texts of the allday element.
	 */
	public Map<String, String> allday;
	/**
	 * Follows the title layout: raw TYPE and LIMIT, and a URL-decoded VALUE that may be "".
	 */
	public Map<String, String> memo;
	/**
	 * Raw TYPE and VALUE of the whole element; an element missing either leaves the map empty.
	 */
	public Map<String, String> whole;
	/**
	 * Same layout as title and memo, with a URL-decoded VALUE.
	 */
	public Map<String, String> place;
	/**
	 * Both lists keep document order, not index order.
	 */
	public List<Member> useFacilities;
	/**
	 * Entries from member_list with user_id as id and the decoded name as name. Each stored
	 * schedule block brings a new list, which is empty when that block had no usable member entry.
	 */
	public List<Member> members;
	/**
	 * Kept as URL-decoded text, exactly as received.
	 */
	public String alarm_time;
	/**
	 * Like alarm_time, read from the alarm_unit child of the alarm element and URL-decoded; ""
	 * when the stored block had no such text.
	 */
	public String alarm_unit;
	/**
	 * Raw release text; null until a schedule block is stored, and "" if that block had none.
	 */
	public String release;
	/**
	 * Raw can_delete text, with the same null and "" rules as release.
	 */
	public String canDelete;

	public String getToday() {
		return today;
	}

	/**
	 * A null list means the tag never appeared. Counting it as 0 lets callers loop without a null
	 * check.
	 */
	public int getAlarmCount() {
		if (alarm_list_values == null) {
			return 0;
		}
		return alarm_list_values.size();
	}

	/**
	 * Throws on a null list. Call only after getAlarmCount has returned more than i.
	 */
	public Member getAlarm(int i) {
		return alarm_list_values.get(i);
	}

	/**
	 * Hands out the field itself, so it may be null, and adding to or removing from it changes
	 * what getAlarmCount and getAlarm see.
	 */
	public List<Member> getAlarms() {
		return alarm_list_values;
	}

	/**
	 * Same null-as-zero rule as getAlarmCount, applied to the facility group list.
	 */
	public int getFacilityGroupCount() {
		if (facility_group_list_values == null) {
			return 0;
		}
		return facility_group_list_values.size();
	}

	/**
	 * Throws NullPointerException while no facility_group_list has been parsed, so check
	 * getFacilityGroupCount first.
	 */
	public Member getFacilityGroup(int i) {
		return facility_group_list_values.get(i);
	}

	/**
	 * Counts facility_list entries, giving 0 while that tag has not appeared.
	 */
	public int getFacilityCount() {
		if (facility_list_values == null) {
			return 0;
		}
		return facility_list_values.size();
	}

	/**
	 * Returns the list itself or null; there is no per-item getter for facilities, so callers read
	 * entries from this list.
	 */
	public List<Member> getFacilityList() {
		return facility_list_values;
	}

	public int getProjectCount() {
		if (m_project_list_values == null) {
			return 0;
		}
		return m_project_list_values.size();
	}

	/**
	 * Position i follows list order, which addProject and clearProjects can change, so it need not
	 * equal the entry's stored index.
	 */
	public Member getProject(int i) {
		return m_project_list_values.get(i);
	}

	public int getTypeCount() {
		if (type_list_values == null) {
			return 0;
		}
		return type_list_values.size();
	}

	/**
	 * Throws NullPointerException while no type_list has been parsed.
	 */
	public Member getType(int i) {
		return type_list_values.get(i);
	}

	/**
	 * False unless the stored schedule carried the text true.
	 */
	public boolean notifyFlag;
	/**
	 * Raw exclusive_flag text; "" until a stored schedule block sets it, and "" again if that
	 * block had none.
	 */
	public String exclusiveFlag = "";
	/**
	 * Set from alarm_flag inside the alarm element when a schedule block is stored; false before
	 * that.
	 */
	public boolean alarmFlag;
	/**
	 * Raw cmn_m_manager_id text of the stored schedule; "" until then.
	 */
	public String managerId = "";
	/**
	 * URL-decoded manager_name; a stored block without that element sets it back to "".
	 */
	public String managerName = "";
	/**
	 * Raw cmn_m_customer_id text, with the same reset rule as the manager fields.
	 */
	public String customerId = "";
	/**
	 * URL-decoded customer_name of the stored schedule.
	 */
	public String customerName = "";

	// [project_member_list]
	public List<Member> projectMembers = null;

	/**
	 * Stays "" until parseMessage runs. After that it is never "", because an empty decoded
	 * message falls back to the previous value.
	 */
	public String message = "";

	/**
	 * Returns the last non-empty message from parseMessage, or its built-in default when the
	 * response carried no message text.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Reads today and the server message from a registration response. The return value says only
	 * whether the XML could be read, not whether the server reported an error.
	 */
	public boolean parseMessage(LoginSession session, InputStream is) {
		// Turns false on a read or parse failure; the message below is applied either way.
		boolean ret = true;
		// Default shown when the response has no message tag. It is replaced only when a message
		// element holds text.
		String error = "登録処理でエラーが発生しました";
		try {
			XmlPullParser parser = Xml.newPullParser();
			// The input is decoded as UTF-8, the charset named by the UTF8 constant.
			parser.setInput(is, UTF8);
			// Starts at START_DOCUMENT; the loop advances one event per pass until END_DOCUMENT.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& TAG_TODAY.equals(parser.getName())) {
					// The event after the start tag is read but not kept in eventType; when it is
					// TEXT, the pass's own next() then lands on the closing today tag, and an
					// empty element skips straight past its end tag.
					if (parser.next() == XmlPullParser.TEXT) {
						today = parser.getText();
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_MESSAGE.equals(parser.getName())) {
					// Unlike the today branch, the event is kept here, so the closing-tag step
					// below advances from it.
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						// The message text is URL-decoded, while today is kept raw.
						error = session.urlDecode(parser.getText());
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			ret = false;
		} catch (XmlPullParserException e) {
			ret = false;
		}
		// A message that decodes to "" leaves the previous message unchanged, rather than being
		// stored.
		if (!error.equals("")) {
			// Runs after a failure as well, so a response cut off after its message element still
			// yields that message while the method returns false.
			message = error;
		}
		return ret;
	}

	/**
	 * Reads only today and project_list, and ignores every other tag. A later project_list in the
	 * same document replaces the list built from an earlier one.
	 */
	public boolean parseProjects(LoginSession session, InputStream is) {
		boolean ret = true;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, UTF8);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only start tags are examined; text, end tags and unknown elements pass through
				// the outer loop untouched.
				if (eventType == XmlPullParser.START_TAG) {
					if (TAG_TODAY.equals(parser.getName())) {
						if (parser.next() == XmlPullParser.TEXT) {
							today = parser.getText();
						}
					} else if (TAG_PROJECT_LIST.equals(parser.getName())) {
						// 案件リスト
						m_project_list_values = new ArrayList<Member>();
						// The list was just recreated, so entries from any earlier parse are gone
						// even if this element turns out to be empty.
						while (eventType != XmlPullParser.END_DOCUMENT) {
							// Walks the children of project_list; anything other than a project
							// start tag, such as whitespace text between entries, is passed over.
							eventType = parser.next();
							if (eventType == XmlPullParser.END_TAG
									&& TAG_PROJECT_LIST.equals(parser
											.getName())) {
								// Leaves eventType on the closing project_list tag, which the
								// outer loop's next() steps past.
								break;
							} else if (eventType == XmlPullParser.START_TAG
									&& TAG_PROJECT.equals(parser.getName())) {
								// 案件
								String index = "";
								// Each project starts with fresh empty holders, so nothing carries
								// over from the previous entry.
								String project_id = "";
								String list_id = "";
								String project_name = "";
								// Reads the project's children in any order; a child repeated
								// inside one project overwrites the earlier value.
								while (eventType != XmlPullParser.END_DOCUMENT) {
									eventType = parser.next();
									if (eventType == XmlPullParser.END_TAG
											&& TAG_PROJECT.equals(parser
													.getName())) {
										break;
									} else if (eventType == XmlPullParser.START_TAG
											&& TAG_INDEX.equals(parser
													.getName())) {
										eventType = parser.next();
										if (eventType == XmlPullParser.TEXT) {
											// Kept as text here; the conversion to int happens
											// only once the whole entry has been read and checked.
											index = parser.getText();
										}
									} else if (eventType == XmlPullParser.START_TAG
											&& TAG_PROJECT_ID.equals(parser
													.getName())) {
										eventType = parser.next();
										if (eventType == XmlPullParser.TEXT) {
											// project_id and list_id stay raw, while project_name
											// below is URL-decoded.
											project_id = parser.getText();
										}
									} else if (eventType == XmlPullParser.START_TAG
											&& TAG_LIST_ID.equals(parser
													.getName())) {
										eventType = parser.next();
										if (eventType == XmlPullParser.TEXT) {
											list_id = parser.getText();
										}
									} else if (eventType == XmlPullParser.START_TAG
											&& TAG_PROJECT_NAME.equals(parser
													.getName())) {
										eventType = parser.next();
										if (eventType == XmlPullParser.TEXT) {
											project_name = session
													.urlDecode(parser.getText());
										}
									}
								}
								// Index, id and name are required, and an entry missing any of
								// them is dropped. list_id may stay "".
								if (!index.equals("") && !project_id.equals("")
										&& !project_name.equals("")) {
									Member namedValue = new Member();
									// A non-numeric index throws NumberFormatException, which is
									// not caught by this method.
									namedValue.setIndex(Integer.parseInt(index));
									namedValue.setId(project_id);
									namedValue.setName(project_name);
									namedValue.setListId(list_id);
									// 範囲外の番号は末尾に丸める
									int position = namedValue.getIndex();
									int size = m_project_list_values.size();
									// An index past the end is clamped to the size, so it is
									// appended. With size 3 and index 7, position becomes 3,
									// so the entry lands last. With size 0 it becomes 0.
									// An index equal to size appends.
									if (position > size) {
										position = size;
									}
									// A negative index throws IndexOutOfBoundsException here.
									// Entries sharing an index end up in reverse arrival order,
									// because the later one is inserted in front of the earlier
									// one. Entries arriving as 0, 1, 2 keep that order.
									m_project_list_values.add(position,
											namedValue);
								}
							}
						}
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			// Entries added before the failure remain in m_project_list_values, so a truncated
			// response can leave a shorter list behind.
			ret = false;
		} catch (XmlPullParserException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads the lists and the schedule being edited. Each list tag recreates its list, so a field
	 * stays null only when its tag never appears. The schedule fields are stored only at the end
	 * of the schedule_edit element.
	 */
	public boolean parseScheduleEdit(LoginSession session, InputStream is) {
		boolean ret = true;

		try {
			// A new parser is created per call, so no parse state is kept between calls.
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, UTF8);
			int eventType = parser.getEventType();
			// Top-level dispatch: each branch handles one element kind, and any start tag not
			// listed here, including a type element outside schedule_edit, is ignored.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& TAG_TODAY.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						today = parser.getText();
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_DISPLAY_TITLE.equals(parser.getName())) {
					// 表示名
					if (parser.next() == XmlPullParser.TEXT) {
						// Only a TEXT event right after the start tag counts; an empty
						// display_title keeps the previous text.
						display_title = session.urlDecode(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_TYPE_LIST.equals(parser.getName())) {
					// スケジュール種別一覧
					type_list_values = new ArrayList<Member>();
					// Inner loops also stop at END_DOCUMENT, so a document cut off inside a list
					// ends every loop instead of spinning.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& TAG_TYPE_LIST.equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_TYPE.equals(parser.getName())) {
							// スケジュール種別
							String index = "";
							// Per-entry holders reset to "" for each type element.
							String type_id = "";
							String type_label = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_INDEX.equals(parser.getName())) {
									eventType = parser.next();
									// Only a TEXT event directly after the start tag is taken. An
									// empty element gives END_TAG here, and the field keeps its ""
									// default.
									if (eventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE_ID
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type_id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE_LABEL.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The label is URL-decoded; index and type_id stay raw.
										type_label = session.urlDecode(parser
												.getText());
									}
								}
							}
							// Same rule as the project list: index, id and label are all required,
							// otherwise the entry is dropped.
							if (!index.equals("") && !type_id.equals("")
									&& !type_label.equals("")) {
								Member namedValue = new Member();
								// Integer.parseInt accepts a leading sign but no spaces, so an
								// index such as " 3" also throws NumberFormatException, which
								// leaves the method.
								namedValue.setIndex(Integer.parseInt(index));
								namedValue.setId(type_id);
								namedValue.setName(type_label);
								// Worked example of the placement below: indexes arriving as 2, 0,
								// 1 give [2], then [0, 2], then [0, 1, 2]; arriving as 2, 1 they
								// give [2], then [2, 1], since 1 equals the size and appends.
								int position = namedValue.getIndex();
								int size = type_list_values.size();
								// Same clamping as the project list. With size 2 and index 9,
								// position is 2.
								if (position > size) {
									position = size;
								}
								type_list_values.add(position, namedValue);
							}
						}
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_FACILITY_GROUP_LIST.equals(parser.getName())) {
					// 設備グループ一覧
					facility_group_list_values = new ArrayList<Member>();
					// Same three-level walk as the type list, here for group entries.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& TAG_FACILITY_GROUP_LIST.equals(parser
										.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_GROUP.equals(parser.getName())) {
							// 設備グループ
							String index = "";
							String group_id = "";
							String group_name = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_GROUP.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_INDEX.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_GROUP_ID.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										group_id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_GROUP_NAME.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// group_name is URL-decoded; index and group_id stay raw.
										group_name = session.urlDecode(parser
												.getText());
									}
								}
							}
							// An entry needs index, group_id and group_name; one lacking any of
							// them is not added.
							if (!index.equals("") && !group_id.equals("")
									&& !group_name.equals("")) {
								Member namedValue = new Member();
								namedValue.setIndex(Integer.parseInt(index));
								namedValue.setId(group_id);
								namedValue.setName(group_name);
								int position = namedValue.getIndex();
								int size = facility_group_list_values.size();
								// Clamps as in the other lists: with two groups stored, index 5
								// appends at position 2.
								if (position > size) {
									position = size;
								}
								facility_group_list_values.add(position,
										namedValue);
							}
						}
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_FACILITY_LIST.equals(parser.getName())) {
					// 設備一覧
					facility_list_values = new ArrayList<Member>();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& TAG_FACILITY_LIST.equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_FACILITY.equals(parser.getName())) {
							// 設備
							String index = "";
							String facility_id = "";
							String facility_name = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_FACILITY
												.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_INDEX.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_FACILITY_ID.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										facility_id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_FACILITY_NAME.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										facility_name = session.urlDecode(parser
												.getText());
									}
								}
							}
							// facility_id becomes the id and the decoded facility_name the name,
							// once all three parts are present.
							if (!index.equals("") && !facility_id.equals("")
									&& !facility_name.equals("")) {
								Member namedValue = new Member();
								namedValue.setIndex(Integer.parseInt(index));
								namedValue.setId(facility_id);
								namedValue.setName(facility_name);
								int position = namedValue.getIndex();
								int size = facility_list_values.size();
								if (position > size) {
									position = size;
								}
								facility_list_values.add(position, namedValue);
							}
						}
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_ALARM_LIST.equals(parser.getName())) {
					// アラーム一覧
					alarm_list_values = new ArrayList<Member>();
					// Alarm choices use selection elements with unit and time_list children, but
					// are placed by index like the other lists.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& TAG_ALARM_LIST.equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_SELECTION.equals(parser.getName())) {
							// アラーム選択肢
							String index = "";
							String unit = "";
							String time_list = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_SELECTION.equals(parser
												.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_INDEX.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_UNIT.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// Both unit and time_list are URL-decoded, unlike the ids
										// of the other lists.
										unit = session.urlDecode(parser
												.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TIME_LIST
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										time_list = session.urlDecode(parser
												.getText());
									}
								}
							}
							// For alarm choices, the unit goes into the id and the time list into
							// the name, both URL-decoded.
							if (!index.equals("") && !unit.equals("")
									&& !time_list.equals("")) {
								Member namedValue = new Member();
								namedValue.setIndex(Integer.parseInt(index));
								namedValue.setId(unit);
								namedValue.setName(time_list);
								int position = namedValue.getIndex();
								int size = alarm_list_values.size();
								if (position > size) {
									position = size;
								}
								alarm_list_values.add(position, namedValue);
							}
						}
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_PROJECT_LIST.equals(parser.getName())) {
					// 案件リスト
					m_project_list_values = new ArrayList<Member>();
					// Same project parsing as parseProjects, recreating m_project_list_values when
					// project_list appears in this response.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& TAG_PROJECT_LIST.equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_PROJECT.equals(parser.getName())) {
							// 案件
							String index = "";
							String project_id = "";
							String list_id = "";
							String project_name = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_PROJECT.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_INDEX.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_PROJECT_ID
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										project_id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_LIST_ID.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										list_id = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_PROJECT_NAME.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										project_name = session
												.urlDecode(parser.getText());
									}
								}
							}
							if (!index.equals("") && !project_id.equals("")
									&& !project_name.equals("")) {
								Member namedValue = new Member();
								namedValue.setIndex(Integer.parseInt(index));
								namedValue.setId(project_id);
								namedValue.setName(project_name);
								namedValue.setListId(list_id);
								int position = namedValue.getIndex();
								int size = m_project_list_values.size();
								if (position > size) {
									position = size;
								}
								m_project_list_values.add(position, namedValue);
							}
						}
					}
				} else if (eventType == XmlPullParser.START_TAG
						&& TAG_SCHEDULE_EDIT.equals(parser.getName())) {
					// 予定編集
					Map<String, String> title = new HashMap<String, String>();
					Map<String, String> start_time = new HashMap<String, String>();
					Map<String, String> end_time = new HashMap<String, String>();
					Map<String, String> allday = new HashMap<String, String>();
					Map<String, String> repeat = new HashMap<String, String>();
					Map<String, String> memo = new HashMap<String, String>();

					String schedule_id = "";
					String edit_type = "";
					String can_delete = "";
					String release = "";
					String cmn_m_manager_id = "";
					String manager_name = "";
					String cmn_m_customer_id = "";
					String customer_name = "";

					String project_id = "";
					String project_name = "";

					Map<String, String> whole = new HashMap<String, String>();
					String exclusive_flag = "";
					// A fresh list per block, so a stored block without member_list leaves members
					// empty rather than null.
					List<Member> members = new ArrayList<Member>();
					List<Member> use_facilities = new ArrayList<Member>();

					Map<String, String> place = new HashMap<String, String>();

					String alarm_flag = "";
					String alarm_time = "";
					String alarm_unit = "";
					String notify_flag = "";

					String created_by = "";
					String updated_by = "";

					// The schedule fields are read in any order until the closing schedule_edit
					// tag. Unknown tags inside it are skipped.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG
								&& TAG_SCHEDULE_EDIT.equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_SCHEDULE_ID.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								schedule_id = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_EDIT_TYPE.equals(parser.getName())) {
							// edit_type is the value that decides whether the block is stored at
							// its end.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								edit_type = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_CAN_DELETE.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								can_delete = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_TITLE.equals(parser.getName())) {
							// タイトル
							String type = "";
							String value = "";
							String limit = "";
							// Reads title's children until the closing title tag; a missing limit
							// leaves the title map empty even when a value is present.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_TITLE.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_LIMIT.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										limit = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = session
												.urlDecode(parser.getText());
									}
								}
							}
							// Title requires type and limit but keeps an empty value, so an empty
							// title is still stored with VALUE "".
							if (!type.equals("") && !limit.equals("")) {
								// A second title element with type and limit overwrites these
								// three keys; one without them leaves the first title's entries in
								// place.
								title.put("TYPE", type);
								title.put("LIMIT", limit);
								title.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_START_TIME.equals(parser.getName())) {
							// 開始日
							String type = "";
							String value = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_START_TIME.equals(parser
												.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}
							// Start time requires both type and value. The value is kept raw,
							// without URL decoding.
							if (!type.equals("") && !value.equals("")) {
								start_time.put("TYPE", type);
								start_time.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_END_TIME.equals(parser.getName())) {
							// 終了日
							String type = "";
							String value = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_END_TIME
												.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}
							// Same rule as start_time: both type and value are needed.
							if (!type.equals("") && !value.equals("")) {
								end_time.put("TYPE", type);
								end_time.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_ALLDAY.equals(parser.getName())) {
							// 終日イベント
							String type = "";
							String value = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_ALLDAY.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}
							// allday is stored only when both type and value are present.
							if (!type.equals("") && !value.equals("")) {
								allday.put("TYPE", type);
								allday.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_TYPE.equals(parser.getName())) {
							// 繰返し
							String type = "";
							String value = "";
							// Counts closing type tags: the first one met is taken to close the
							// nested type child and is skipped, and the second ends the repeat
							// block.
							int count = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									// 内側の type の終了タグは読み飛ばす
									if (count == 0) {
										// For a block holding a nested type with text t followed
										// by a value v, the closing tag after t sets count to 1
										// and the loop goes on to read v.
										count = 1;
										continue;
									} else {
										// The second closing type tag ends the block, leaving
										// eventType on it for the outer loop to step past.
										break;
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}
							// repeat gets entries only when both the nested type text and the
							// value text were found.
							if (!type.equals("") && !value.equals("")) {
								repeat.put("TYPE", type);
								repeat.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_MEMO.equals(parser.getName())) {
							// メモ
							String type = "";
							String value = "";
							String limit = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_MEMO.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_LIMIT.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										limit = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = session
												.urlDecode(parser.getText());
									}
								}
							}
							// Memo keeps a VALUE of "" as the title does, needing only type and
							// limit.
							if (!type.equals("") && !limit.equals("")) {
								memo.put("TYPE", type);
								memo.put("LIMIT", limit);
								memo.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_RELEASE.equals(parser.getName())) {
							// 公開区分
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Raw release text; when the block has several release elements,
								// the last one with text wins.
								release = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_CMN_M_MANAGER_ID.equals(parser.getName())) {
							// 社員ID（担当者）
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Raw id; the manager name below is URL-decoded.
								cmn_m_manager_id = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_MANAGER_NAME.equals(parser.getName())) {
							// 社員名（担当者）
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								manager_name = session
										.urlDecode(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_CMN_M_CUSTOMER_ID.equals(parser.getName())) {
							// 得意先ID（顧客）
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Raw customer id, paired with the decoded customer_name below.
								cmn_m_customer_id = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_CUSTOMER_NAME.equals(parser.getName())) {
							// 得意先名（顧客）
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								customer_name = session
										.urlDecode(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_PROJECT_ID.equals(parser.getName())) {
							// 案件ID
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// The schedule's project id, kept raw; a later project_id element
								// in the block overwrites it.
								project_id = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_PROJECT_NAME.equals(parser.getName())) {
							// 案件名
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								project_name = session
										.urlDecode(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_PROJECT_MEMBER_LIST.equals(parser
										.getName())) {
							// 案件メンバー一覧
							projectMembers = new ArrayList<Member>();
							// Unlike members, this list is assigned to the field as soon as the
							// tag opens. It therefore survives even when the schedule_edit block
							// is later not stored, and a second project_member_list replaces the
							// first.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_PROJECT_MEMBER_LIST
												.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_MEMBER
												.equals(parser.getName())) {
									// メンバー
									String index = "";
									String user_id = "";
									String name = "";
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG
												&& TAG_MEMBER.equals(parser
														.getName())) {
											break;
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_INDEX.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												index = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_USER_ID.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												user_id = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_NAME.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												name = session.urlDecode(parser
														.getText());
											}
										}
									}
									if (!index.equals("") && !user_id.equals("")
											&& !name.equals("")) {
										Member namedValue = new Member();
										namedValue.setIndex(Integer.parseInt(index));
										namedValue.setId(user_id);
										namedValue.setName(name);
										// Unlike member_list, these entries are placed by index
										// with the usual clamping, so indexes 0 and 1 arriving as
										// 1, 0 still end as [0, 1].
										int position = namedValue.getIndex();
										int size = projectMembers.size();
										if (position > size) {
											position = size;
										}
										projectMembers.add(position, namedValue);
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_WHOLE.equals(parser.getName())) {
							// 全員
							String type = "";
							String value = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_WHOLE.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = parser.getText();
									}
								}
							}
							// whole is stored only with both type and value present.
							if (!type.equals("") && !value.equals("")) {
								whole.put("TYPE", type);
								whole.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_EXCLUSIVE_FLAG.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Raw exclusive_flag text; the last such element with text in the
								// block wins.
								exclusive_flag = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_MEMBER_LIST.equals(parser.getName())) {
							// メンバー一覧
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// Walks member_list; unlike project_member_list, its entries go to
								// the local members list, which reaches the field only if the
								// block is stored.
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_MEMBER_LIST
												.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_MEMBER.equals(parser.getName())) {
									// メンバー
									String index = "";
									String user_id = "";
									String name = "";
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG
												&& TAG_MEMBER.equals(parser
														.getName())) {
											break;
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_INDEX.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												index = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_USER_ID.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												user_id = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_NAME.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												name = session.urlDecode(parser
														.getText());
											}
										}
									}
									// index, user_id and name are all required, even though the
									// index does not place the entry.
									if (!index.equals("") && !user_id.equals("")
											&& !name.equals("")) {
										Member namedValue = new Member();
										// The index is still parsed, so a non-numeric one throws
										// NumberFormatException here too.
										namedValue.setIndex(Integer.parseInt(index));
										namedValue.setId(user_id);
										namedValue.setName(name);
										namedValue.getIndex();
										members.size();
										// Members are kept in document order. Their index is
										// stored on the entry but does not decide its position,
										// unlike the other lists.
										members.add(namedValue);
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_USE_FACILITY_LIST
										.equals(parser.getName())) {
							// 使用設備一覧

							while (eventType != XmlPullParser.END_DOCUMENT) {
								// Reads facility entries inside use_facility_list; these carry
								// type and value children instead of facility_id and
								// facility_name.
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_USE_FACILITY_LIST
												.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_FACILITY.equals(parser.getName())) {
									// 設備
									String index = "";
									String facility_type = "";
									String facility_code = "";
									while (eventType != XmlPullParser.END_DOCUMENT) {
										eventType = parser.next();
										if (eventType == XmlPullParser.END_TAG
												&& TAG_FACILITY.equals(parser
														.getName())) {
											break;
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_INDEX.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												index = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_TYPE.equals(parser
														.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												facility_type = parser.getText();
											}
										} else if (eventType == XmlPullParser.START_TAG
												&& TAG_VALUE
														.equals(parser.getName())) {
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												facility_code = session
														.urlDecode(parser
																.getText());
											}
										}
									}
									// Index, type and value must all be present for the facility
									// to be kept.
									if (!index.equals("")
											&& !facility_type.equals("")
											&& !facility_code.equals("")) {
										Member namedValue = new Member();
										namedValue.setIndex(Integer.parseInt(index));
										namedValue.setId(facility_type);
										namedValue.setName(facility_code);
										namedValue.getIndex();
										use_facilities.size();
										// Used facilities are kept in document order, as members
										// are. The type text becomes the id and the URL-decoded
										// value becomes the name.
										use_facilities.add(namedValue);
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_PLACE.equals(parser.getName())) {
							// 場所
							String type = "";
							String value = "";
							String limit = "";
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_PLACE.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_TYPE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										type = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_LIMIT.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										limit = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_VALUE.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										value = session
												.urlDecode(parser.getText());
									}
								}
							}
							// Place follows the title rule: type and limit are required, and the
							// value may be "".
							if (!type.equals("") && !limit.equals("")) {
								place.put("TYPE", type);
								place.put("LIMIT", limit);
								place.put("VALUE", value);
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_ALARM.equals(parser.getName())) {
							// アラーム
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// The alarm element only collects its three texts; they are stored
								// as read, with no completeness check afterwards.
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG
										&& TAG_ALARM.equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_ALARM_FLAG.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// Kept raw here, and turned into a boolean by
										// Boolean.parseBoolean when the block is stored.
										alarm_flag = parser.getText();
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_ALARM_TIME.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										alarm_time = session.urlDecode(parser
												.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG
										&& TAG_ALARM_UNIT.equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										alarm_unit = session.urlDecode(parser
												.getText());
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_NOTIFY_FLAG.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Raw notify_flag text, converted to a boolean when the block is
								// stored.
								notify_flag = parser.getText();
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_CREATED_BY.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// created_by and updated_by are URL-decoded.
								created_by = session.urlDecode(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& TAG_UPDATED_BY.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								updated_by = session.urlDecode(parser.getText());
							}
						}
					}
					// start_time and end_time are maps, so comparing them with "" is never equal.
					// Only a non-empty edit_type decides whether the parsed fields are stored.
					// When edit_type is empty, nothing below is set, but projectMembers has
					// already been replaced during parsing.
					if (!edit_type.equals("") && !start_time.equals("")
							&& !end_time.equals("")) {
						setScheduleId(schedule_id);
						setEditType(edit_type);
						setCanDelete(can_delete);
						setTitle(title);
						setStartTime(start_time);
						setEndTime(end_time);
						setAllDay(allday);
						setRepeat(repeat);
						setMemo(memo);

						setRelease(release);
						setManagerId(cmn_m_manager_id);
						setManagerName(manager_name);
						setCustomerId(cmn_m_customer_id);
						setCustomerName(customer_name);
						setProjectId(project_id);
						setProjectName(project_name);
						setWhole(whole);
						setExclusiveFlag(exclusive_flag);
						// Replaces the list object, so a list obtained earlier from getMembers no
						// longer reflects the stored schedule.
						setMembers(members);
						setUseFacilities(use_facilities);
						setPlace(place);
						// Boolean.parseBoolean gives true only for "true" in any letter case. "1",
						// "yes" or a missing flag give false.
						setAlarmFlag(Boolean.parseBoolean(alarm_flag));
						setAlarmTime(alarm_time);
						setAlarmUnit(alarm_unit);
						setNotifyFlag(Boolean.parseBoolean(notify_flag));
						setCreatedBy(created_by);
						setUpdatedBy(updated_by);
					}
				}
				// Moves past the event the branches above stopped on. For a list or block, that is
				// its own closing tag.
				eventType = parser.next();
			}
		} catch (IOException e) {
			// Fields already assigned before the failure keep their new values. A failed parse can
			// leave the object partly updated.
			ret = false;
		} catch (XmlPullParserException e) {
			ret = false;
		}

		// True when the document was read to its end without an IOException or
		// XmlPullParserException.
		return ret;
	}

	/**
	 * URL-decoded display title, "" until one is parsed.
	 */
	public String getDisplayTitle() {
		return display_title;
	}

	public String getRelease() {
		return release;
	}

	public String getCanDelete() {
		return canDelete;
	}

	public String getManagerId() {
		return managerId;
	}

	public void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	public String getManagerName() {
		return managerName;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * Null until a schedule block is stored; after that a possibly empty list in document order.
	 */
	public List<Member> getMembers() {
		return members;
	}

	public String getExclusiveFlag() {
		return exclusiveFlag;
	}

	/**
	 * Null until a block is stored; entries hold the facility type as id and the decoded value as
	 * name.
	 */
	public List<Member> getUseFacilities() {
		return useFacilities;
	}

	/**
	 * Null until a block is stored; otherwise a map that is empty or holds TYPE, LIMIT and VALUE.
	 */
	public Map<String, String> getPlace() {
		return place;
	}

	public boolean isNotifyFlag() {
		return notifyFlag;
	}

	public String getAlarmTime() {
		return alarm_time;
	}

	public String getAlarmUnit() {
		return alarm_unit;
	}

	public boolean isAlarmFlag() {
		return alarmFlag;
	}

	/**
	 * Null before any stored block; an empty map means the block's title lacked type or limit.
	 */
	public Map<String, String> getTitle() {
		return title;
	}

	public Map<String, String> getStartTime() {
		return start_time;
	}

	public Map<String, String> getEndTime() {
		return end_time;
	}

	public Map<String, String> getAllDay() {
		return allday;
	}

	public Map<String, String> getRepeat() {
		return repeat;
	}

	public Map<String, String> getMemo() {
		return memo;
	}

	public Map<String, String> getWhole() {
		return whole;
	}

	/**
	 * Inserts at sort_count and then bumps every stored index that is at least sort_count,
	 * including the new entry's own. With indexes 0, 1, 2, inserting an entry of index 1 at 1
	 * gives 0, 2, 2, 3. Does nothing while the list is null, which is before any project_list was
	 * parsed. A sort_count above the list size throws IndexOutOfBoundsException.
	 */
	public void addProject(Member namedValue, int sort_count) {
		if (m_project_list_values != null) {
			// ArrayList.add shifts the entries at and after sort_count one place right before the
			// index values are adjusted.
			m_project_list_values.add(sort_count, namedValue);

			// Compares stored index values, not positions, so every entry whose index is at least
			// sort_count is bumped wherever it sits in the list.
			for (int i = 0; i < m_project_list_values.size(); i++) {
				Member nv = m_project_list_values
						.get(i);
				// Uses >= so the entry already at sort_count moves up to make room for the new
				// one.
				if (nv.getIndex() >= sort_count) {
					nv.setIndex(nv.getIndex() + 1);
				}
			}
		}
	}

	/**
	 * Empties the list but keeps it non-null, so addProject still works afterwards and
	 * getProjectCount returns 0.
	 */
	public void clearProjects() {
		if (m_project_list_values != null) {
			m_project_list_values.clear();
		}
	}

	// Setter

	public final void setStartTime(Map<String, String> start_time) {
		// Stores the caller's map itself, without copying it. Later changes to that map show
		// through getStartTime.
		this.start_time = start_time;
	}

	public final void setEditType(String edit_type) {
	}

	public final void setScheduleId(String schedule_id) {
	}

	public final void setCreatedBy(String created_by) {
	}

	public final void setMemo(Map<String, String> memo) {
		this.memo = memo;
	}

	public final void setCanDelete(String can_delete) {
		this.canDelete = can_delete;
	}

	public final void setAlarmFlag(boolean alarm_flag) {
		this.alarmFlag = alarm_flag;
	}

	public final void setAlarmTime(String alarmTime) {
		this.alarm_time = alarmTime;
	}

	public final void setAlarmUnit(String alarmUnit) {
		this.alarm_unit = alarmUnit;
	}

	public final void setWhole(Map<String, String> whole) {
		this.whole = whole;
	}

	public final void setNotifyFlag(boolean notify_flag) {
		this.notifyFlag = notify_flag;
	}

	public final void setPlace(Map<String, String> place) {
		this.place = place;
	}

	/**
	 * The only write to projectId in this class, and the value getProjectId returns.
	 */
	public final void setProjectId(String project_id) {
		this.projectId = project_id;
	}

	public final void setTitle(Map<String, String> title) {
		this.title = title;
	}

	public final void setRelease(String release) {
		this.release = release;
	}

	public final void setExclusiveFlag(String exclusive_flag) {
		this.exclusiveFlag = exclusive_flag;
	}

	/**
	 * Stores the list reference as given, so later changes to the caller's list show through
	 * getMembers.
	 */
	public void setMembers(List<Member> members) {
		this.members = members;
	}

	public void setUseFacilities(List<Member> use_facilities) {
		this.useFacilities = use_facilities;
	}

	public void setUpdatedBy(String updated_by) {
	}

	public final void setProjectName(String project_name) {
	}

	public final void setEndTime(Map<String, String> end_time) {
		this.end_time = end_time;
	}

	public final void setAllDay(Map<String, String> allday) {
		this.allday = allday;
	}

	public final void setRepeat(Map<String, String> repeat) {
		this.repeat = repeat;
	}

	/**
	 * Charset name passed to every setInput call.
	 */
	private final static String UTF8 = "UTF-8";

	// タグ
	private final static String TAG_TODAY = "today";
	private final static String TAG_DISPLAY_TITLE = "display_title";
	private final static String TAG_TYPE_LIST = "type_list";
	/**
	 * Shared by type entries in type_list, the type child of title, start and end time, allday,
	 * memo, whole, place and used facilities, and the repeat block at schedule_edit level.
	 */
	private final static String TAG_TYPE = "type";
	private final static String TAG_TYPE_ID = "type_id";
	private final static String TAG_TYPE_LABEL = "type_label";
	private final static String TAG_FACILITY_GROUP_LIST = "facility_group_list";
	private final static String TAG_GROUP = "group";
	private final static String TAG_GROUP_ID = "group_id";
	private final static String TAG_GROUP_NAME = "group_name";
	private final static String TAG_FACILITY_LIST = "facility_list";
	/**
	 * Used both in facility_list and in use_facility_list, with different children in each.
	 */
	private final static String TAG_FACILITY = "facility";
	private final static String TAG_FACILITY_ID = "facility_id";
	private final static String TAG_FACILITY_NAME = "facility_name";
	private final static String TAG_ALARM_LIST = "alarm_list";
	private final static String TAG_SELECTION = "selection";
	private final static String TAG_UNIT = "unit";
	private final static String TAG_TIME_LIST = "time_list";
	private final static String TAG_USER_ID = "user_id";
	private final static String TAG_NAME = "name";
	private final static String TAG_PROJECT_LIST = "project_list";
	private final static String TAG_PROJECT = "project";
	/**
	 * Matches project_id inside project entries and at the schedule_edit level.
	 */
	private final static String TAG_PROJECT_ID = "project_id";
	private final static String TAG_LIST_ID = "list_id";
	private final static String TAG_PROJECT_NAME = "project_name";
	private final static String TAG_SCHEDULE_EDIT = "schedule_edit";
	private final static String TAG_SCHEDULE_ID = "schedule_id";
	private final static String TAG_EDIT_TYPE = "edit_type";
	private final static String TAG_CAN_DELETE = "can_delete";
	private final static String TAG_TITLE = "title";
	private final static String TAG_LIMIT = "limit";
	private final static String TAG_VALUE = "value";
	private final static String TAG_START_TIME = "start_time";
	private final static String TAG_END_TIME = "end_time";
	private final static String TAG_ALLDAY = "allday";
	private final static String TAG_MEMO = "memo";
	private final static String TAG_RELEASE = "release";
	private final static String TAG_CMN_M_MANAGER_ID = "cmn_m_manager_id";
	private final static String TAG_MANAGER_NAME = "manager_name";
	private final static String TAG_CMN_M_CUSTOMER_ID = "cmn_m_customer_id";
	private final static String TAG_CUSTOMER_NAME = "customer_name";
	private final static String TAG_PROJECT_MEMBER_LIST = "project_member_list";
	/**
	 * Entry tag of both project_member_list and member_list.
	 */
	private final static String TAG_MEMBER = "member";
	private final static String TAG_WHOLE = "whole";
	private final static String TAG_EXCLUSIVE_FLAG = "exclusive_flag";
	private final static String TAG_MEMBER_LIST = "member_list";
	private final static String TAG_USE_FACILITY_LIST = "use_facility_list";
	private final static String TAG_PLACE = "place";
	private final static String TAG_ALARM = "alarm";
	private final static String TAG_ALARM_FLAG = "alarm_flag";
	private final static String TAG_ALARM_TIME = "alarm_time";
	private final static String TAG_ALARM_UNIT = "alarm_unit";
	private final static String TAG_NOTIFY_FLAG = "notify_flag";
	private final static String TAG_CREATED_BY = "created_by";
	private final static String TAG_UPDATED_BY = "updated_by";
	/**
	 * Index child shared by the entries of every list.
	 */
	private final static String TAG_INDEX = "index";
	private final static String TAG_MESSAGE = "message";

}
