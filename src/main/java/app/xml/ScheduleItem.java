/*
 * Holds one schedule entry read from an XML reply, and fills it with an Android pull parser.
 * parseString and parseStream set the parser up over a string or a UTF-8 stream and pass it to
 * parse. parse walks the events in order, matches element names, and takes the text that follows
 * each start tag, URL-decoding most free-text values through the LoginSession. Some values are
 * written onto the object as soon as they are read. The core fields wait in locals and are copied
 * over only once every required one is present. Facility, member and attachment lists are read by
 * nested loops that stop at the list's own end tag.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each String field starts as the empty string, so an element that is missing or empty leaves ""
 * rather than null. The two Member lists start as null.
 */
public class ScheduleItem implements Serializable{

	public String today = "";
	public String displayTitle = "";
	public String scheduleId = "";
	public boolean allDay = false;
	public String startTime = "";
	public String endTime = "";
	public String type = "";
	public String typeId = "";
	public String title = "";
	public String canEdit = "";
	public String canDelete = "";

	/**
	 * Stays null until a successful parse or setFacilities, and getFacilityNames needs it set.
	 */
	public List<Member> facilities = null;

	public String memberGroup = "";
	/**
	 * Stays null until a successful parse or setMembers, and getMemberNames needs it set.
	 */
	public List<Member> members = null;
	public boolean allMembers = false;
	public String address = "";
	public String memo = "";
	public String createdBy = "";
	public String updatedBy = "";
	public String createdAt = "";
	public String updatedAt = "";
	public String projectId = "";
	public String projectName = "";
	public String customerId = "";
	public String customerName = "";
	public String customerLink = "";
	public String managerId = "";
	public String managerName = "";
	public String dailyReportId = "";
	public String dailyReportLink = "";
	public String managerLink = "";

	/**
	 * Nothing in this class clears this list. parse appends attachments to it directly, so parsing
	 * twice into the same object adds to the entries already there.
	 */
	public List<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * Attachment is a non-static inner class, so each instance holds a reference to its enclosing
	 * ScheduleItem. Serializing an Attachment therefore serializes that item too.
	 */
	public class Attachment implements Serializable{
		public String id = "";
		public String fileInfo = "";
		public String canOpen = "";
		
		public String getId(){
			return this.id;
		}
		
		public String getCanOpen(){
			return this.canOpen;
		}
		
		public String getFileInfo(){
			return this.fileInfo;
		}
		
		public void setId(String id){
			this.id = id;
		}
		
		public void setIndex(int i){
		}
		
		public void setCanOpen(String canOpen){
			this.canOpen = canOpen;
		}
		
		public void setFileInfo(String fileInfo){
			this.fileInfo = fileInfo;
		}
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public String getToday() {
		return today;
	}

	public String getDisplayTitle(){
		return displayTitle;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getType() {
		return type;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getTitle() {
		return title;
	}

	public String getCanEdit() {
		return canEdit;
	}

	public String getCanDelete() {
		return canDelete;
	}

	public String getMemberGroup() {
		return memberGroup;
	}

	public boolean isAllMembers() {
		return allMembers;
	}

	public List<Member> getMembers() {
		return members;
	}

	/**
	 * Joins the member names in list order with ", ", for example "Sato" and "Ito" give "Sato,
	 * Ito". Requires members to be non-null.
	 */
	public String getMemberNames(){
		/// メンバー
		StringBuilder mernameSB = new StringBuilder();
		for ( int i=0; i < members.size(); i++ ) {
			// The separator depends on whether any text has been built so far, not on the loop
			// position. A first member with an empty name therefore adds no separator before the
			// second.
			if ( (mernameSB.toString().equals("") == false) ){
				mernameSB.append(", ");
			}
			mernameSB.append(members.get(i).getName());
		}
		return mernameSB.toString();
	}

	/**
	 * Same join as getMemberNames, over facilities, which must be non-null.
	 */
	public String getFacilityNames(){
		/// 設備
		StringBuilder facisySB = new StringBuilder();
		for ( int i=0; i < this.facilities.size(); i++ ) {
			if ( (facisySB.toString().equals("") == false) ){
				facisySB.append(", ");
			}
			facisySB.append(this.facilities.get(i).getName());
		}
		return facisySB.toString();
	}

	public String getAddress() {
		return address;
	}

	public String getMemo() {
		return memo;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getProjectId(){
		return projectId;
	}

	public String getProjectName(){
		return projectName;
	}

	public String getCustomerId(){
		return customerId;
	}

	public String getCustomerName(){
		return customerName;
	}

	public String getCustomerLink(){
		return customerLink;
	}

	public String getManagerId(){
		return managerId;
	}

	public String getManagerName(){
		return managerName;
	}

	public String getDailyReportId(){
		return dailyReportId;
	}

	public String getDailyReportLink(){
		return dailyReportLink;
	}

	public String getManagerLink(){
		return managerLink;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * parse uses this count to point attachIndex at the attachment it has just appended.
	 */
	public final int getAttachmentCount(){
		return this.attachments.size();
	}

	/**
	 * Returns parse's result. The catch here only covers a failure while setting up the parser.
	 * parse turns its own read errors into false the same way.
	 */
	public boolean parseString(LoginSession loginSession, String xml) {
		XmlPullParser parser;
		try {
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			return this.parse(loginSession, parser);
		} catch (XmlPullParserException e1) {
			return false;
		}
	}

	public boolean parseStream(LoginSession loginSession, InputStream st) {
		XmlPullParser parser;
		try {
			parser = Xml.newPullParser();
			// The stream is decoded with the encoding given here, UTF-8, and parse then reads it
			// to the end.
			parser.setInput(st, "UTF-8");
			return this.parse(loginSession, parser);
		} catch (XmlPullParserException e1) {
			return false;
		}
	}
	
	public void setCanAdd(String canAdd){
	}
	public final void setScheduleId(String scheduleId){
		this.scheduleId = scheduleId;
	}
	public final void setIndex(int index) {
	}
	public final void setColor(String color) {
	}
	public void setCanView(String canView){
	}
	public final void setAllDay(boolean allDay){
		this.allDay = allDay;
	}
	public void setStartTime(String startTime){
		this.startTime = startTime;
	}
	public void setEndTime(String endTime){
		this.endTime = endTime;
	}
	public final void setType(String type){
		this.type = type;
	}
	public final void setTypeId(String typeId){
		this.typeId = typeId;
	}
	public final void setTitle(String title) {
		this.title = title;
	}
	public final void setCanEdit(String canEdit){
		this.canEdit = canEdit;
	}
	public final void setCanDelete(String canDelete){
		this.canDelete = canDelete;
	}
	public final void setFacilities(List<Member> facilities){
		this.facilities = facilities;
	}
	public final void setMemberType(String memberType){
	}
	public final void setMemberGroup(String memberGroup){
		this.memberGroup = memberGroup;
	}
	public final void setAllMembers(boolean allMembers){
		this.allMembers = allMembers;
	}
	public final void setMembers(List<Member> members){
		this.members = members;
	}
	/**
	 * Appends an Attachment whose fields are all empty. The index-based setters below fill it in
	 * afterwards.
	 */
	public final void addAttachment(){
		Attachment attachment = new Attachment();
		this.attachments.add(attachment);
	}
	public final void setAttachmentIndex(int attachIndex, int index){
		// An attachIndex at or past the end is ignored. For example, an id read before any
		// attachment tag has attachIndex 0 and an empty list, so it is dropped.
		if( this.attachments.size() > attachIndex ) {
			this.attachments.get(attachIndex).setIndex(index);
		}
	}
	public final void setAttachmentId(int attachIndex, String id){
		if( this.attachments.size() > attachIndex ) {
			this.attachments.get(attachIndex).setId(id);
		}
	}
	public final void setAttachmentFileInfo(int attachIndex, String fileInfo){
		if( this.attachments.size() > attachIndex ) {
			this.attachments.get(attachIndex).setFileInfo(fileInfo);
		}
	}
	public final void setAttachmentCanOpen(int attachIndex, String canOpen){
		if( this.attachments.size() > attachIndex ) {
			this.attachments.get(attachIndex).setCanOpen(canOpen);
		}
	}
	public final void setMemo(String memo){
		this.memo = memo;
	}
	public final void setAddress(String address){
		this.address = address;
	}
	public final void setCreatedBy(String createdBy){
		this.createdBy = createdBy;
	}
	public final void setUpdatedBy(String updatedBy){
		this.updatedBy = updatedBy;
	}
	public final void setCreatedAt(String createdAt){
		this.createdAt = createdAt;
	}
	public final void setUpdatedAt(String updatedAt){
		this.updatedAt = updatedAt;
	}
	public final void setProjectId(String projectId){
		this.projectId = projectId;
	}
	public final void setProjectName(String projectName){
		this.projectName = projectName;
	}
	public void setCustomerId(String customerId){
		this.customerId = customerId;
	}
	public void setCustomerName(String customerName){
		this.customerName = customerName;
	}
	public final void setCustomerLink(String customerLink){
		this.customerLink = customerLink;
	}
	public final void setManagerId(String managerId){
		this.managerId = managerId;
	}
	public final void setManagerName(String managerName){
		this.managerName = managerName;
	}
	public final void setDailyReportLink(String dailyReportLink){
		this.dailyReportLink = dailyReportLink;
	}
	public final void setDailyReportId(String dailyReportId){
		this.dailyReportId = dailyReportId;
	}
	public final void setManagerLink(String managerLink){
		this.managerLink = managerLink;
	}

	/**
	 * Returns true only when the events run to END_DOCUMENT and all required fields are non-empty.
	 * IOException and XmlPullParserException end in false. A non-numeric facility or member index
	 * throws NumberFormatException from Integer.parseInt, which this method does not catch.
	 */
	public final boolean parse(LoginSession loginSession, XmlPullParser parser) {
		try {

			// A fresh parser reports START_DOCUMENT here, and the loop advances from whatever
			// event the parser is on.
			int event = parser.getEventType();

			// These locals keep the core fields off the object until the required-field check
			// passes. A rejected reply therefore leaves those fields as they were.
			String index = "";
			String colorCode = "";
			String scheduleId = "";
			String startTime = "";
			String endTime = "";
			String allDay = "";
			String type = "";
			String typeId = "";
			String title = "";
			String canView = "";
			String canAdd = "";
			String canEdit = "";
			String canDelete = "";
			List<Member> facilities = new ArrayList<Member>();

			// Reused as the insertion position for each facility.
			int i = 0;
			String memberType = "";
			String memberGroup = "";
			String allmembers = "";
			List<Member> members = new ArrayList<Member>();
			String memo = "";
			String address = "";
			String created_by = "";
			String updated_by = "";
			String created_at = "";
			String updated_at = "";

			// Position in attachments of the attachment now being filled.
			int attachIndex = 0;
			while (event != XmlPullParser.END_DOCUMENT) {
				// Each simple field follows the same pattern: on its start tag, one next() fetches
				// the text. For example, <title>abc</title> gives TEXT "abc", and the next() at
				// the bottom of the loop then moves to the END_TAG, which matches no branch. An
				// empty element makes this next() return END_TAG, so the value keeps its default.
				if (event == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.today = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// today and displayTitle go straight onto the object, so they are set even
						// if the reply is later rejected.
						this.displayTitle = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						index = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "color".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						colorCode = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "schedule_id".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						scheduleId = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						startTime = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "end_time".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						endTime = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "allday".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						allDay = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						type = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "type_id".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						typeId = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						title = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "can_view".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						canView = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "can_add".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						canAdd = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						canEdit = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						canDelete = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "facility_list".equals(parser.getName())) {
					// The inner loops advance event themselves and stop at the list's end tag. The
					// outer next() then steps past that end tag.
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG && "facility_list".equals(parser.getName())) {
							break;
						} else if (event == XmlPullParser.START_TAG && "facility".equals(parser.getName())) {
							String scy_index = "";
							String scy_facility_id = "";
							String scy_facility_name = "";
							while (event != XmlPullParser.END_DOCUMENT) {
								event = parser.next();
								if (event == XmlPullParser.END_TAG && "facility".equals(parser.getName())) {
									break;
								} else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										scy_index = parser.getText();
									}
								} else if (event == XmlPullParser.START_TAG && "facility_id".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										scy_facility_id = parser.getText();
									}
								} else if (event == XmlPullParser.START_TAG && "facility_name".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										scy_facility_name = loginSession.urlDecode(parser.getText());
									}
								}
							}
							// A facility is kept only when index, id and name are all non-empty. A
							// partial entry is dropped without error.
							if( !scy_index.equals("") &&
								!scy_facility_id.equals("") &&
								!scy_facility_name.equals("")) {
								Member tmpFacility = new Member();
								tmpFacility.setIndex(Integer.parseInt(scy_index));
								tmpFacility.setId(scy_facility_id);
								tmpFacility.setName(scy_facility_name);

								// The facility goes to the position in its index. An index of 0 up
								// to the current size inserts there. A larger one is appended at
								// the end of the list.
								i = tmpFacility.getIndex();
								if(i > facilities.size() ){
									i = facilities.size();
								}
								// With getIndex giving back each parsed index, arrivals 2, 0, 1
								// build the list like this: 2 is past size 0, so it goes at 0,
								// giving [2]; then 0 is inserted at 0, giving [0,2]; then 1 is
								// inserted at 1, giving [0,1,2]. A negative index throws
								// IndexOutOfBoundsException, which is not caught here.
								facilities.add(i, tmpFacility);
							}
						}
					}
				} else if (event == XmlPullParser.START_TAG && "member_type".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						memberType = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "member_group".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						memberGroup = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "allmembers".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						allmembers = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "member_list".equals(parser.getName())) {
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG && "member_list".equals(parser.getName())) {
							break;
						}
						// This test is a plain if rather than else-if, but the break above makes
						// it behave the same way as in the facility loop.
						if (event == XmlPullParser.START_TAG && "member".equals(parser.getName())) {
							String scm_index = "";
							String scm_user_id = "";
							String scm_name = "";
							while (event != XmlPullParser.END_DOCUMENT) {
								event = parser.next();
								if (event == XmlPullParser.END_TAG && "member".equals(parser.getName())) {
									break;
								} else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										scm_index = parser.getText();
									}
								} else if (event == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										scm_user_id = parser.getText();
									}
								} else if (event == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										scm_name = loginSession.urlDecode(parser.getText());
									}
								}
							}
							// The same all-three-non-empty rule as for facilities applies here.
							// The parsed index is stored on the Member but does not change its
							// list position.
							if( !scm_index.equals("") &&
								!scm_user_id.equals("") &&
								!scm_name.equals("")) {
								Member tmpMember = new Member();
								tmpMember.setIndex(Integer.parseInt(scm_index));
								tmpMember.setId(scm_user_id);
								tmpMember.setName(scm_name);

								// members keep the order in which they arrive
								members.add(tmpMember);
							}
						}
					}
				} else if (event == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())) {
					// Reset at each list start. Until the first attachment tag, the size guard in
					// the setters discards any field values.
					attachIndex = 0;
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
							break;
						}else if (event == XmlPullParser.START_TAG && "attachment".equals(parser.getName())) {
							// Every attachment start tag appends a new entry and makes it current.
							// Fields are not bound to the closing </attachment>, so each field tag
							// in the list goes to the most recently opened attachment.
							addAttachment();
							attachIndex = this.getAttachmentCount() - 1;
						} else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								// -1 is passed to parseIntOrDefault as the fallback value.
								setAttachmentIndex(attachIndex, loginSession.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (event == XmlPullParser.START_TAG && "attachment_id".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setAttachmentId(attachIndex, parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "file_info".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setAttachmentFileInfo(attachIndex, loginSession.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "can_open".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setAttachmentCanOpen(attachIndex, loginSession.urlDecode(parser.getText()));
							}
						}
					}
				} else if (event == XmlPullParser.START_TAG && "memo".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						memo = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "address".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						address = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "created_by".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						created_by = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "updated_by".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						updated_by = loginSession.urlDecode(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "created_at".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						created_at = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "updated_at".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						updated_at = parser.getText();
					}
				} else if (event == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
					// The project, customer, manager and daily report values are set on the object
					// right away, like today and displayTitle, and they stay even if the reply is
					// later rejected.
					if (parser.next() == XmlPullParser.TEXT) {
						this.setProjectId(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setProjectName(loginSession.urlDecode(parser.getText()));
					}
				} else if (event == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setCustomerId(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setCustomerName(loginSession.urlDecode(parser.getText()));
					}
				} else if (event == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setCustomerLink(loginSession.urlDecode(parser.getText()));
					}
				} else if (event == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setManagerId(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setManagerName(loginSession.urlDecode(parser.getText()));
					}
				} else if (event == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setManagerLink(loginSession.urlDecode(parser.getText()));
					}
				} else if (event == XmlPullParser.START_TAG && "daily_report_id".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setDailyReportId(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "daily_report_link".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						this.setDailyReportLink(loginSession.urlDecode(parser.getText()));
					}
				}
				// After a simple field this steps past its text. After a list it steps past the
				// list's end tag.
				event = parser.next();
			}
			// Schedule id, type, type id, title, start and end time, and creator and updater must
			// all be non-empty. Otherwise none of the locals are applied, though values written
			// directly during the loop remain.
			if(scheduleId.equals("") || type.equals("") ||
					typeId.equals("") || title.equals("") ||  startTime.equals("") || endTime.equals("") ||
					created_by.equals("") || updated_by.equals("") ){

				return false;
			}
			// -1 is the fallback given to parseIntOrDefault when the index text is empty or cannot
			// be parsed.
			this.setIndex(loginSession.parseIntOrDefault(index, -1));
			this.setColor(colorCode);
			this.setScheduleId(scheduleId);
			this.setStartTime(startTime);
			this.setEndTime(endTime);
			// Boolean.parseBoolean gives true only for "true" in any letter case. "1", "yes" and
			// the empty string all give false.
			this.setAllDay(Boolean.parseBoolean(allDay));
			this.setType(type);
			this.setTypeId(typeId);
			this.setTitle(title);
			this.setCanView(canView);
			this.setCanAdd(canAdd);
			this.setCanEdit(canEdit);
			this.setCanDelete(canDelete);
			// The facility and member lists are replaced by the ones built in this call, whereas
			// attachments were appended to the existing list.
			this.setFacilities(facilities);
			this.setMemberType(memberType);
			this.setMemberGroup(memberGroup);
			this.setAllMembers(Boolean.parseBoolean(allmembers));
			this.setMembers(members);
			this.setAddress(address);
			this.setMemo(memo);
			this.setCreatedBy(created_by);
			this.setUpdatedBy(updated_by);
			this.setCreatedAt(created_at);
			this.setUpdatedAt(updated_at);


			return true;
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}

		// Reached only after a read exception. Any attachments and directly set fields written
		// before the failure stay on the object.
		return false;
	}

}
