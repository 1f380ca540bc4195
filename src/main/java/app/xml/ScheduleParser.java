package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for schedule (day) XML content
 */
public class ScheduleParser {

	/**
	 * These fields keep their values between calls to parse. Only days is replaced by each parse;
	 * projects and daySchedules keep growing until their clear methods are called.
	 */
	private String today 			= "";
	private String displayTitle 	= "";
	private List<Member> projects = new ArrayList<>();

	private List<ScheduleDay> 	days = null;
	private List<DaySchedules> daySchedules = new ArrayList<>();

	/**
	 * Holds the raw XML of one day, keyed by schedule_id, and is filled by parseDaySchedules from
	 * the text read in parse. It is an inner class, so each instance is tied to the parser that
	 * made it.
	 */
	class DaySchedules {
		String date 					= "";
		Map<String, String> schedules 	= null;
		
		DaySchedules(String date, Map<String, String> schedules) {
			this.date = date;
			this.schedules = schedules;
		}
		
		/**
		 * Returns null when no schedule with this ID was stored for the day, as HashMap.get does
		 * for a missing key.
		 */
		String getSchedule(String scheduleId) {
			return this.schedules.get(scheduleId);
		}
		
		String getDate() {
			return this.date;
		}
	}
	
	/**
	 * Constructor 
	 */
	public ScheduleParser() {
	}

	/**
	 * Clear days
	 */
	public void clearDays() {
		if (days != null) days.clear();
		return;
	}
	/**
	 * Clear daySchedules
	 */
	public void clearDaySchedules() {
		daySchedules.clear();
		return;
	}
	/**
	 * Clear projects
	 */
	public void clearProjects() {
		projects.clear();
		return;
	}
	
	/**
	 * Get day count
	 * 
	 * @return day count
	 */
	public int getDayCount() {
		// days stays null until parse has run at least once, so the count is 0 before that.
		if (days == null) return 0;
		return days.size();
	}

	/**
	 * Get ScheduleDay by index
	 * 
	 * @param index  day index
	 * @return Schedule day 
	 */
	public ScheduleDay getDay(int index) {
		return days.get(index);
	}

	private void setToday(String text) {
		today = text;
	}

	private void setDisplayTitle(String text) {
		displayTitle = text;
	}

	private void addProject(Member item) {
		projects.add(item);
	}

	/**
	 * Get schedule XML
	 * 
	 * @param	date	Schedule date
	 * @param	scheduleId	Schedule ID
	 * @return	get specified schedule xml
	 */
    public String getScheduleXml(String date, String scheduleId) {
    	String scheduleXml = "";
    	// Scans daySchedules in insertion order and takes the first entry whose date matches.
    	// Entries pile up across parses, so an older entry wins over a newer one with the same
    	// date. With no matching date the result is "", and with a matching date but an unknown ID
    	// it is null.
    	int size = daySchedules.size();
    	
    	for (int i = 0; i < size; i++) {
			if (daySchedules.get(i).getDate().equals(date)) {
				scheduleXml = daySchedules.get(i).getSchedule(scheduleId);
				break;
			}
		}

    	return scheduleXml;
    }
    
	/**
	 * Get display title
	 * 
	 * @return displayTitle value
	 */
	public String getDisplayTitle() {
		return displayTitle;
	}

	/**
	 * Get project id
	 * 
     * @param	index 	project index 
     * @return	project id
	 */
	public String getProjectId(int index) {
		return projects.get(index).getId();
	}
	
	/**
	 * Get projects
	 * 
	 * @return	projects
	 */
	public List<Member> getProjects() {
		return projects;
	}
	
	/**
	 * Get project name
	 * 
     * @param	index 	project index 
     * @return	project name
	 */
	public String getProjectName(int index) {
		return projects.get(index).getName();
	}

	/**
	 * Get today's day
	 * 
	 * @return today value
	 */
	public String getToday() {
		return today;
	}

	/**
	 * Parse schedule XML
	 * 
	 * @param xmlStream
	 *            XML stream schedule
	 */
	public boolean parse(LoginSession session, InputStream xmlStream) {
		XmlPullParser parser;
		StringBuilder builder = new StringBuilder();
		boolean result;
		String date 					= "";
		String scheduleId				= "";
		String nowMonth 				= "";
		String dowLabel 				= "";
		String dayType 					= "";
		String allday	  				= "";
		String startTime 				= "";
		String endTime				 	= "";
		String type 					= "";
		String title 					= "";
		String facilityId 				= "";
		String facilityName 			= "";
		String index 					= "";
		String projectId 				= "";
		String projectName 				= "";
		List<ScheduleItem> itemList 	= null;
		List<Member> facilityList 	= null;
		ScheduleItem item 				= null;
		ScheduleDay day 				= null;
		Member project 					= null;

		try {
			// The whole stream is read into a string first so the same text can feed both the pull
			// parser and parseDaySchedules below. readLine drops line terminators and each line
			// gets "\n", so CRLF input ends up as LF.
			BufferedReader br 	  = new BufferedReader(new InputStreamReader(xmlStream, "UTF-8"));
			String line;
			
			while((line = br.readLine()) != null){
			  builder.append(line).append("\n");
			}

			parser = Xml.newPullParser();
			parser.setInput(new StringReader(builder.toString()));

			// 处理
			int parserEvent = parser.getEventType();
			// Each call starts a fresh list, so days from an earlier parse are dropped even if
			// this one fails part way.
			days = new ArrayList<ScheduleDay>();
			
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// Each leaf element is read as a start tag followed by one TEXT event. An empty
				// element yields no TEXT, so the previous value stays.
				if (parserEvent == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
					// A project is built between its start and end tags and appended on the end
					// tag. The list is not cleared here, so repeated parses append the same
					// projects again.
					project = null;
					
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();
						if (parserEvent == XmlPullParser.END_TAG && "project_list".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
							project = new Member();
						} else if (parserEvent == XmlPullParser.END_TAG && "project".equals(parser.getName())) {
							addProject(project);
						} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								// -1 is passed as the fallback for the project index.
								project.setIndex(session.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								project.setId(parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								project.setName(session.urlDecode(parser.getText()));
							}
						}
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "day".equals(parser.getName())) {
					// Per-day values are reset so a day that lacks a tag does not inherit the
					// previous day's value.
					itemList 		= new ArrayList<ScheduleItem>();
					date			= "";
					nowMonth 		= "";
					dowLabel		= "";
					dayType			= "";
					
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();
						if (parserEvent == XmlPullParser.END_TAG && "day".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "date".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								date = parser.getText();
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "now_month".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								nowMonth = parser.getText();
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "dow_label".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								dowLabel = session.urlDecode(parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "day_type".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								dayType = parser.getText();
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "schedule".equals(parser.getName())) {
							// Per-schedule state is reset here. Each schedule gets its own
							// facility list, so items never share one.
							facilityList 	= new ArrayList<Member>();
							index 			= "";
							projectId 		= "";
							projectName 	= "";
							type 			= "";
							title 			= "";
							scheduleId		= "";
							allday	  		= "";
							startTime 		= "";
							endTime		 	= "";
							String color	= "";
							String canView  = "";
							String canAdd 	= "";
							String canEdit 	= "";
							String canDelete = "";
							
							while (parserEvent != XmlPullParser.END_DOCUMENT) {
								parserEvent = parser.next();
								if (parserEvent == XmlPullParser.END_TAG && "schedule".equals(parser.getName())) {
									break;
								} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "color".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										color = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "schedule_id".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										scheduleId = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "allday".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										allday = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										startTime = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "end_time".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										endTime = parser.getText();
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										type = session.urlDecode(parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										title = session.urlDecode(parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "can_view".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										canView = (parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "can_add".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										canAdd = (parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										canEdit = (parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
									parserEvent = parser.next();
									if (parserEvent == XmlPullParser.TEXT) {
										canDelete = (parser.getText());
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "facility_list".equals(parser.getName())) {
									// Each nested loop consumes events up to its own end tag. The
									// index tag inside a facility is therefore read here as
									// facilityIndex and never overwrites the schedule's index.
									while (parserEvent != XmlPullParser.END_DOCUMENT) {
										parserEvent = parser.next();
										if (parserEvent == XmlPullParser.END_TAG && "facility_list".equals(parser.getName())) {
											break;
										}else if (parserEvent == XmlPullParser.START_TAG && "facility".equals(parser.getName())) {
											String facilityIndex = "";
											facilityId 	= "";
											facilityName = "";

											while (parserEvent != XmlPullParser.END_DOCUMENT) {
												parserEvent = parser.next();
												if (parserEvent == XmlPullParser.END_TAG && "facility".equals(parser.getName())) {
													break;
												} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
													parserEvent = parser.next();
													if (parserEvent == XmlPullParser.TEXT) {
														facilityIndex = parser.getText();
													}
												} else if (parserEvent == XmlPullParser.START_TAG && "facility_id".equals(parser.getName())) {
													parserEvent = parser.next();
													if (parserEvent == XmlPullParser.TEXT) {
														facilityId = parser.getText();
													}
												} else if (parserEvent == XmlPullParser.START_TAG && "facility_name".equals(parser.getName())) {
													parserEvent = parser.next();
													if (parserEvent == XmlPullParser.TEXT) {
														facilityName = session.urlDecode(parser.getText());
													}
												}
											}
											// A facility is kept only when its index, ID and name
											// are all non-empty. A non-numeric index makes
											// Integer.parseInt throw NumberFormatException, which
											// the catch at the end of parse does not handle.
											if (!facilityIndex.equals("") && !facilityId.equals("") && !facilityName.equals("")) {
												Member tmp = new Member();
												tmp.setIndex(Integer.parseInt(facilityIndex));
												tmp.setId(facilityId);
												tmp.setName(facilityName);
												tmp.getIndex();

												// Adding at the current size appends, so facilities
												// keep document order.
												int insertionIndex = facilityList.size();
												facilityList.add(insertionIndex ,tmp);
											}
										}
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "member_list".equals(parser.getName())) {
									// member_list and attachment_list are skipped whole. Tags
									// inside them, even ones named like schedule fields, are not
									// read.
									while (parserEvent != XmlPullParser.END_DOCUMENT) {
										parserEvent = parser.next();
										if (parserEvent == XmlPullParser.END_TAG && "member_list".equals(parser.getName())) {
											break;
										}
									}
								} else if (parserEvent == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())) {
									while (parserEvent != XmlPullParser.END_DOCUMENT) {
										parserEvent = parser.next();
										if (parserEvent == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
											break;
										}
									}
								}
							}
							// An item needs index, color, ID, type and title; the all-day flag and
							// times may be empty. Boolean.parseBoolean gives true only for "true"
							// in any case, so "" or "1" means not all-day.
							if (!index.equals("") && !color.equals("") && !scheduleId.equals("") && !type.equals("") && !title.equals("")) {
								item = new ScheduleItem();
								item.setIndex(Integer.parseInt(index));
								item.setColor(color);
								item.setScheduleId(scheduleId);
								item.setAllDay(Boolean.parseBoolean(allday));
								item.setStartTime(startTime);
								item.setEndTime(endTime);
								item.setType(type);
								item.setTitle(title);
								item.setCanView(canView);
								item.setCanAdd(canAdd);
								item.setCanEdit(canEdit);
								item.setCanDelete(canDelete);
								item.setFacilities(facilityList);
								
								// The item goes to the position named by its index, capped when
								// that is past the end. With 3 items, index 5 and index 3 both
								// append, and index 1 inserts before the second item. A negative
								// index throws
								// IndexOutOfBoundsException.
								int itemIndex = item.getIndex();
								if (itemIndex > itemList.size())
									itemIndex = itemList.size();
								itemList.add(itemIndex, item);
							}
						}
					}
					// A day is kept only with both a day-of-week label and a date. The date must
					// be numeric because it also becomes the day index that sortDays uses.
					if (!dowLabel.equals("") && !date.equals("")) {
						day = new ScheduleDay();
						day.setDate(date);
						day.setIndex(Integer.parseInt(date));
						day.setNowMonth(nowMonth);
						day.setDowLabel(dowLabel);
						day.setDayType(dayType);
						day.setItems(itemList);

						days.add(day);
					}
				}
				// Moves past the current event. After a nested loop, this steps over the closing
				// tag the loop stopped on.
				parserEvent = parser.next();
			}
			if (days.size() > 0) {
				days = sortDays(days);
			}
			result = true;
		} catch (IOException | XmlPullParserException e) {
			result = false;
		}

		// Runs whether or not the pull parse succeeded, on whatever text was read. If reading
		// itself failed, this sees only the part read before the failure.
		parseDaySchedules(builder.toString(), session);

		return result;
	}

	/**
	 * Splits one day's XML into schedule elements by string search and maps each schedule_id to
	 * its element's text. When an ID repeats, only the last element with it is kept.
	 */
	private Map<String, String> parseSchedules(String dayXml, LoginSession session) {
		Map<String, String> schedules = new HashMap<>();
		String tempSchedule = "";
		String tempScheduleId = "";
		int fromIndex = 0;
		
		while (fromIndex != -1)	{
			fromIndex = session.indexOfTag("schedule", dayXml, fromIndex);
			if (fromIndex == -1) {
				break;
			}
			tempSchedule = session.extractTag("schedule", dayXml, fromIndex, true);
			tempScheduleId = session.extractTag("schedule_id", tempSchedule, 0, false);
			
			schedules.put(tempScheduleId, tempSchedule);
			// Moves the search start forward by the tag name's length, so each pass starts later
			// than the last.
			fromIndex = fromIndex + "schedule".length();
		}
		
		return schedules;
	}
	
	/**
	 * Adds one DaySchedules per day element found, without clearing entries from earlier calls.
	 */
	private void parseDaySchedules(String xml, LoginSession session) {
		String date = "";
		Map<String, String> schedules;
		String currentDay = "";
		int fromIndex = 0;
		
		while (fromIndex != -1)	{
			fromIndex = session.indexOfTag("day", xml, fromIndex);
			if (fromIndex == -1) {
				break;
			}
			currentDay = session.extractTag("day", xml, fromIndex, true);
			date = session.extractTag("date", currentDay, 0, false);
			schedules = parseSchedules(currentDay, session);
			daySchedules.add(new DaySchedules(date, schedules));
			fromIndex = fromIndex + "day".length();
		}
	}
	/**
	 * Schedule day
	 *
	 */
	public class ScheduleDay {
		/**
		 * This is a non-static inner class, so instances keep a reference to the ScheduleParser
		 * that created them. items stays null until setItems is called, and getItemCount returns 0
		 * until then.
		 */
		private String date 				= "";
		private int index 					= 0;
		private String dowLabel 			= "";
		private String dayType 				= "";
		private List<ScheduleItem> items 	= null;

		public ScheduleDay() {
			super();
		}
		
		/**
		 * Get schedule item count
		 * 
		 * @return schedule item count
		 */
		public int getItemCount() {
			if (items == null) return 0;
			return items.size();
		}

		/**
		 * Get schedule item by index
		 * 
		 * @param index
		 *            schedule item index
		 * @return schedule item
		 */
		public ScheduleItem getItem(int index) {
			return items.get(index);
		}

		/**
		 * Get date
		 * 
		 * @return date
		 */
		public String getDate() {
			return date;
		}
		
		/**
		 * Get index
		 * 
		 * @return index
		 */
		public int getIndex() {
			return index;
		}
		
		/**
		 * Get day type
		 * 
		 * @return day type
		 */
		public String getDayType() {
			return dayType;
		}

		/**
		 * Get day of week label
		 * 
		 * @return day of week label
		 */
		public String getDowLabel() {
			return dowLabel;
		}
		
		/** 
		 * Set date
		 *  
		 * @param value
		 * 			date value
		 */
		public void setDate(String value) {
			date = value;
		}
		/** 
		 * Set day type
		 * 
		 * @param value
		 * 			day type value
		 */
		public void setDayType(String value) {
			dayType = value;
		}
		/** 
		 * Set day of week label
		 * 
		 * @param value
		 * 			day of week label
		 */
		public void setDowLabel(String value) {
			dowLabel = value;
		}
		/** 
		 * Set index
		 * 
		 * @param value
		 * 			index
		 */
		public void setIndex(int value) {
			index = value;
		}
		
		/**
		 * Set "now_month" 
		 *
		 * @param value
		 * 			now month
		 */
		public void setNowMonth(String value) {
		}
		

		/** 
		 * Set schedule list
		 * 
		 * @param value
		 * 			schedule item list
		 */
		public void setItems(List<ScheduleItem> value) {
			items = value;
		}
	}

	/**
	 * Scheduled item
	 *
	 */
	public class ScheduleItem {
		private int index 					= 0;
		private String color				= "";
		private String scheduleId			= "";
		private boolean allDay	  			= false;
		private String startTime 			= "";
		private String endTime 				= "";
		private String type 				= "";
		private String title 				= "";
		private String canView				= "";
		private String canEdit 				= "";
		private String canDelete			= "";
		
		private List<Member> facilities = null;

		public ScheduleItem() {
			super();
		}
		
		/**
		 * Compose facility names
		 * 	
		 * @return facility names
		 */
		public String getFacilityNames() {
			// Names are joined with ", ", so "A" and "B" give "A, B"; null or empty facilities
			// give "". The separator depends on what has already been written, so an empty first
			// name adds none before the second.
			StringBuilder facilityNames = new StringBuilder();
			if (facilities != null) {
				for (int i = 0; i < facilities.size(); i++) {
					if (facilityNames.length() > 0) {
						facilityNames.append(", ");
					}
					facilityNames.append(facilities.get(i).getName());
				}
			}
			return facilityNames.toString();
		}

		/**
		 * Get index
		 * 
		 * @return index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * Get scheduled item color
		 * 
		 * @return scheduled item color
		 */
		public String getColor() {
			return color;
		}
		
		/**
		 * Get scheduled item ID
		 * 
		 * @return scheduled item ID
	 	*/
		public String getScheduleId() {
			return scheduleId;
		}
		
		/**
		 * Get "allDay" flag
		 * 
		 * @return if allDay
	 	*/
		public boolean isAllDay() {
			return allDay;
		}
		
		/**
		 * Get start time
		 * 
		 * @return start time
	 	*/
		public String getStartTime() {
			return startTime;
		}
		
		/**
		 * Get end time
		 * 
		 * @return end time
	 	*/
		public String getEndTime() {
			return endTime;
		}
		
		/**
		 * Get type
		 * 
		 * @return type
	 	*/
		public String getType() {
			return type;
		}

		/**
		 * Get title
		 * 
		 * @return title
	 	*/
		public String getTitle() {
			return title;
		}
		/**
		 * Get canView flag
		 * 
		 * @return canView flag
		 */
		public String getCanView() {
			return canView;
		}
		
		/**
		 * Get canEdit flag
		 * 
		 * @return canEdit flag
		 */
		public String getCanEdit() {
			return canEdit;
		}
		
		/**
		 * Get canDelete flag
		 * 
		 * @return canDelete flag
		 */
		public String getCanDelete() {
			return canDelete;
		}

		/**
		 * Set scheduled item color
		 * 
		 * @param	value
		 * 			scheduled item color 
		 */
		public void setColor(String value) {
			color = value;
		}
		
		/**
		 * Set scheduled item ID
		 * 
		 * @param	value	scheduled item ID
	 	*/
		public void setScheduleId(String value) {
			scheduleId = value;
		}
		
		/**
		 * Set "allDay" flag
		 * 
		 * @param	value	if allDay
	 	*/
		public void setAllDay(boolean value) {
			allDay = value;
		}
		
		/**
		 * Set start time
		 * 
		 * @param	value	start time
	 	*/
		public void setStartTime(String value) {
			startTime = value;
		}
		
		/**
		 * Set end time
		 * 
		 * @param	value	end time
	 	*/
		public void setEndTime(String value) {
			endTime = value;
		}
		
		/**
		 * Set type
		 * 
		 * @param	value	type
	 	*/
		public void setType(String value) {
			type = value;
		}
		
		/**
		 * Set title
		 * 
		 * @param	value	title
	 	*/
		public void setTitle(String value) {
			title = value;
		}
		
		/**
		 * Set canView flag
		 * 
		 * @param	value	canView flag
	 	*/
		public void setCanView(String value) {
			canView = value;
		}
		/**
		 * Set canAdd flag
		 * 
		 * @param	value	canAdd flag
	 	*/
		public void setCanAdd(String value) {
		}
		/**
		 * Set canEdit flag
		 * 
		 * @param	value	canEdit flag
	 	*/
		public void setCanEdit(String value) {
			canEdit = value;
		}
		
		/**
		 * Set canDelete flag
		 * 
		 * @param	value	canDelete flag
	 	*/
		public void setCanDelete(String value) {
			canDelete = value;
		}
		
		/**
		 * Set index
		 * 
		 * @param	value
		 * 			index
		 */
		public void setIndex(int value) {
			index = value;
		}
		
		/**
		 * Set facility list
		 * 
		 * @param	value
		 * 			facility list
		 */
		public void setFacilities(List<Member> value) {
			facilities = value;
		}
	}
	  
	/**
	 * Sort days 
	 * 
	 * @param	days	Un-sorted days
	 * @return	Sorted days
	 */
	private List<ScheduleDay> sortDays(List<ScheduleDay> days) {
		// Each day is inserted just after the last already sorted day whose day index is at most
		// its own. For example, input indices 1, 2, 3 land at positions
		// 0, 1, 2 and keep that order. A new list is returned and the argument is not changed.
		List<ScheduleDay> sortedDays = new ArrayList<>();
		int size = days.size();
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				int sortedIndex = 0;
				int unsortedIndex = days.get(i).getIndex();
				for (int j = 0; j < sortedDays.size(); j++) {
					if (unsortedIndex >= sortedDays.get(j).getIndex()) {
						sortedIndex = j + 1;
					}
				}
				sortedDays.add(sortedIndex, days.get(i));
			}
		}
		return sortedDays;
	}
}
