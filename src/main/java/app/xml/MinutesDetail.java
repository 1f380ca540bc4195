/*
 * Reads the detail of one minutes record and its attachment list from an XML stream into public
 * string fields. parseXml runs three nested loops. The outer loop takes today and display_title. A
 * loop inside the minutes element takes the record's fields. A loop inside attachment_list appends
 * one Attachment per attachment element and fills it through the position-based setters. Stored
 * fields are overwritten by each matching tag, while attachments accumulate across calls.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class MinutesDetail {

	// XMLファイルのデータを格納するメンバ
	public String today = "";
	public String displayTitle = "";
	public String minutesId = "";
	public String scheduleId = "";
	public String scheduleTitle = "";
	public String startTime = "";
	public String userName = "";
	public String name = "";
	public String description = "";
	public String projectName = "";
	/**
	 * Created in the constructor. Each attachment element appends one entry, and this class never
	 * removes entries.
	 */
	public List<Attachment> attachments;

	// 添付ファイルリストの添付ファイルのデータを格納する内部クラス
	public class Attachment {
		/**
		 * Fields start as "" as well. canOpen keeps the decoded text as given and is not turned
		 * into a boolean here.
		 */
		public String attachmentId = "";
		public String canOpen = "";
		public String fileInfo = "";

		public Attachment(){
		}

		public String getAttachmentId() { return this.attachmentId; }
		public String getCanOpen() { return this.canOpen; }
		public String getFileInfo() { return this.fileInfo; }
		
		// インデックスは保持しない
		public void setIndex(int idx) { }
		public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
		public void setCanOpen(String canOpen) { this.canOpen = canOpen; }
		public void setFileInfo(String fileInfo) { this.fileInfo = fileInfo; }
	}

	public MinutesDetail() {
		attachments = new ArrayList<Attachment>();
	}

	// 取得メソッド
	public String getToday() { return this.today; }
	public String getDisplayTitle() { return this.displayTitle; }
	public String getMinutesId() { return this.minutesId; }
	public String getScheduleId() { return this.scheduleId; }
	public String getScheduleTitle() { return this.scheduleTitle; }
	public String getStartTime() { return this.startTime; }
	public String getUserName() { return this.userName; }
	public String getName() { return this.name; }
	public String getDescription() { return this.description; }
	public String getProjectName() { return this.projectName; }

	/**
	 * The parser uses this count minus one as the slot of the attachment it has just appended.
	 */
	public final int getAttachmentCount() { return this.attachments.size(); }
	/**
	 * Returns the live list, so caller changes affect this object.
	 */
	public List<Attachment> getAttachments() { return this.attachments; }

	// データを取り込むためのメソッド
	public final void setToday(String text) { this.today = text;}
	public final void setDisplayTitle(String text) { this.displayTitle = text;}
	public final void setMinutesId(String text) { this.minutesId = text;}
	public final void setScheduleId(String text) { this.scheduleId = text;}
	public final void setScheduleTitle(String text) { this.scheduleTitle = text;}
	public final void setStartTime(String text) { this.startTime = text;}
	public final void setUserId(String text) { }
	public final void setUserName(String text) { this.userName = text;}
	public final void setName(String text) { this.name = text;}
	public final void setDescription(String text) { this.description = text;}
	public final void setProjectId(String text) { }
	public final void setProjectName(String text) { this.projectName = text;}
	public final void setCreatedAt(String text) { }
	public final void setUpdatedAt(String text) { }
	/**
	 * The per-attachment setters ignore an idx at or past the end, so an attachment field seen
	 * before any attachment element in an empty list is dropped. A negative idx would make
	 * ArrayList.get throw IndexOutOfBoundsException.
	 */
	public final void setAttachmentId(int idx, String text) { if (this.attachments.size() > idx) this.attachments.get(idx).setAttachmentId(text); }
	public final void setCanOpen(int idx, String text) { if (this.attachments.size() > idx) this.attachments.get(idx).setCanOpen(text); }
	public final void setFileInfo(int idx, String text) { if (this.attachments.size() > idx) this.attachments.get(idx).setFileInfo(text); }
	public final void setAttachmentIndex(int groupIdx, int itemIdx) { if (this.attachments.size() > groupIdx) this.attachments.get(groupIdx).setIndex(itemIdx); }

	// リスト作成用のメソッド
	public final void addAttachment() {
		Attachment attachment = new Attachment();
		this.attachments.add(attachment);
	}

	// XMLファイルからデータを読み込み、データを設定する
	public boolean parseXml(LoginSession sesseion, InputStream inStream) {
		
		// Read and XML errors return false. Values and attachments read before the failure stay
		// in this object.
		XmlPullParser parser;
		try {
		parser = Xml.newPullParser();
        // UTF-8 is named as the stream encoding; the stream is not closed here.
        parser.setInput(inStream, "UTF-8");

        // Each matched START_TAG branch calls next() once to reach its TEXT. An empty element
        // yields END_TAG instead and leaves the field unchanged.
        int eventType = parser.getEventType();
        int attachIdx = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
           	// today is read only at the top level; a today tag inside the minutes element is
           	// stepped over by the inner loop.
           	if(eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT) setToday(parser.getText());
           	} else if(eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT) setDisplayTitle(sesseion.urlDecode(parser.getText()));
           	} else if(eventType == XmlPullParser.START_TAG && "minutes".equals(parser.getName())) {
               	// Reads the record's fields until </minutes>. Only this loop sets them, so a
               	// minutes_id or name tag outside minutes is ignored. Inside it, names are matched
               	// at any depth, so a nested element called name outside attachment_list also sets
               	// the field.
               	while(eventType != XmlPullParser.END_DOCUMENT){
               		eventType = parser.next();
               		if (eventType == XmlPullParser.END_TAG && "minutes".equals(parser.getName())) {
               			break;
               		} else if(eventType == XmlPullParser.START_TAG && "minutes_id".equals(parser.getName())) {
	               		eventType = parser.next();
	               		// minutes_id, schedule_id and start_time are stored as read, while
	               		// schedule_title, user_name, name, description and project_name pass
	               		// through sesseion.urlDecode.
	               		if (eventType == XmlPullParser.TEXT) setMinutesId(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "schedule_id".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setScheduleId(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "schedule_title".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setScheduleTitle(sesseion.urlDecode(parser.getText()));
               		} else if(eventType == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setStartTime(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setUserId(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "user_name".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setUserName(sesseion.urlDecode(parser.getText()));
               		} else if(eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setName(sesseion.urlDecode(parser.getText()));
               		} else if(eventType == XmlPullParser.START_TAG && "description".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setDescription(sesseion.urlDecode(parser.getText()));
               		} else if(eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setProjectId(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setProjectName(sesseion.urlDecode(parser.getText()));
               		} else if(eventType == XmlPullParser.START_TAG && "created_at".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setCreatedAt(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "updated_at".equals(parser.getName())) {
	               		eventType = parser.next();
	               		if (eventType == XmlPullParser.TEXT) this.setUpdatedAt(parser.getText());
               		} else if(eventType == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())) {
               			// attachIdx is reset here, then replaced by the list's last slot at each
               			// attachment element. Values therefore land on the newest attachment even
               			// when earlier parses left attachments in place: with two attachments
               			// already held, the first new one takes slot 2.
               			attachIdx = 0;
                       	while(eventType != XmlPullParser.END_DOCUMENT){
                       		eventType = parser.next();
                       		// The break leaves eventType on </attachment_list>; the minutes loop's
                       		// next() then continues with the following sibling.
                       		if (eventType == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
                       			break;
                       		} else if (eventType == XmlPullParser.START_TAG && "attachment".equals(parser.getName())) {
                       			this.addAttachment();
		               			attachIdx = this.getAttachmentCount() - 1;
                			} else if(eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                				eventType = parser.next();
		               			if (eventType == XmlPullParser.TEXT && attachIdx >= 0) this.setAttachmentIndex(attachIdx, sesseion.parseIntOrDefault(parser.getText(), -1));
                			} else if(eventType == XmlPullParser.START_TAG && "attachment_id".equals(parser.getName())) {
                				eventType = parser.next();
		               			// The attachment id is stored as read; can_open and file_info
		               			// below are decoded with sesseion.urlDecode.
		               			if (eventType == XmlPullParser.TEXT && attachIdx >= 0) this.setAttachmentId(attachIdx, parser.getText());
               				} else if(eventType == XmlPullParser.START_TAG && "can_open".equals(parser.getName())) {
                				eventType = parser.next();
		               			if (eventType == XmlPullParser.TEXT && attachIdx >= 0) this.setCanOpen(attachIdx, sesseion.urlDecode(parser.getText()));
           					} else if(eventType == XmlPullParser.START_TAG && "file_info".equals(parser.getName())) {
               					eventType = parser.next();
               					if (eventType == XmlPullParser.TEXT && attachIdx >= 0) this.setFileInfo(attachIdx, sesseion.urlDecode(parser.getText()));
               				}
                       		}
               			}
               		}
               	}
               	// Steps past the current event, or past the TEXT, closing tag or </minutes> left
               	// by the branches. Unmatched events are advanced only here, so the loop would
               	// otherwise spin.
               	eventType = parser.next();
         		
         	}

		} catch (IOException ex) {
			return false;
		} catch(XmlPullParserException ex) {
			return false;
		}

		// true only says END_DOCUMENT was reached, not that a minutes element was present.
		return true;
	}

}
