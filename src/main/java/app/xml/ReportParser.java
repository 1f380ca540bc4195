/*
 * Reads one report document from a UTF-8 stream with a pull parser and keeps its values in fields
 * of the parser itself, along with two lists of attachments and member confirmations. parseXml
 * makes a single pass; inside the report element it matches child tags and copies their text
 * through the setters. The attachment_list and member_confirm_list elements are each walked by a
 * nested loop that appends a new entry on every attachment or member_confirm start tag. Later
 * field tags in that loop go to the newest entry by its position, and the position-based setters
 * ignore positions past the end of the list. A LoginSession supplies URL decoding and integer
 * parsing with a fallback, and results are read through the getters afterwards.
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

/**
 * Until a parse sets them, the getters return empty strings and empty lists rather than null.
 */
public class ReportParser {
	
	private String displayTitle = "";
	private String reportId = "";
	private String projectName = "";
	private String subtitle = "";
	private String textBody = "";
	private String importantName = "";
	/**
	 * Created once and never replaced or cleared, so calling parseXml again on the same instance
	 * appends to the entries from the earlier call; the same holds for memberConfirms.
	 */
	private List<Attachment> attachments = new ArrayList<Attachment>();
	private String canConfirm = "";
	private String createdBy = "";
	private String createdAt = "";
	private String checked = "";
	private List<MemberConfirm> memberConfirms = new ArrayList<MemberConfirm>();
	
	/**
	 * Each position setter writes only when position is below the list size, so an out-of-range
	 * position is ignored instead of throwing. For example, with two entries, position 2 is
	 * dropped. Only the upper bound is tested, so position must not be negative. parseXml passes
	 * either 0 or size minus one taken right after an append.
	 */
	protected void setMemberConfirm(int position, String confirm) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setConfirm(confirm);
		}
	}
	
	protected void setMemberHasPhoto(int position, String hasPhoto) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setHasPhoto(hasPhoto);
		}
	}
	
	protected void setMemberIndex(int position, int index) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setIndex(index);
		}
	}
	
	protected void setMemberName(int position, String name) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setName(name);
		}
	}
	
	protected void setMemberUserId(int position, String userId) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setUserId(userId);
		}
	}
	
	private void setProjectId(String projectId) {
	}

	protected void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	private void setReportId(String reportId) {
		this.reportId = reportId;
	}
	
	private void setSubject(String subject) {
	}
	
	private void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	private void setTextBody(String textBody) {
		this.textBody = textBody;
	}
	
	/**
	 * parseXml reads this right after an append and subtracts one to get the new entry's position.
	 */
	private int getAttachmentCount() {
		return attachments.size();
	}

	private int getMemberConfirmCount() {
		return memberConfirms.size();
	}

	private void addAttachment() {
		Attachment a = new Attachment();
		attachments.add(a);
	}

	private void addMemberConfirm() {
		MemberConfirm mc = new MemberConfirm();
		memberConfirms.add(mc);
	}

	/**
	 * Returns the internal list itself, so changes made by a caller show up in this parser and in
	 * later getter calls.
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}
	
	public String getCanConfirm() {
		return canConfirm;
	}
	
	public String getChecked() {
		return checked;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	
	public String getImportantName() {
		return importantName;
	}
	
	/**
	 * Returns the live member list, like getAttachments, with entries in document order.
	 */
	public List<MemberConfirm> getMemberConfirms() {
		return memberConfirms;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getReportId() {
		return reportId;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public String getTextBody() {
		return textBody;
	}

	/**
	 * Reads the document in a single pass and matches tags by name only. On I/O and XML errors the
	 * method returns false. Fields already read before the error keep their
	 * values, and the rest stay at their defaults. Names, titles, text, comments and file info go
	 * through urlDecode. Ids, flags and timestamps are stored as the raw text.
	 */
	public boolean parseXml(LoginSession loginSession, InputStream is) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// the date is read but not kept
						parser.getText();
					}
				} else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					// A later display_title tag overwrites an earlier one, while an empty tag
					// leaves the previous value in place.
					if (parser.next() == XmlPullParser.TEXT) {
						displayTitle = loginSession.urlDecode(parser.getText());
					}
				} else if (eventType == XmlPullParser.START_TAG && "report".equals(parser.getName())) {
					// Walks the report element's events until its own end tag. Each branch reads
					// the next event and copies it only if it is text, so an empty element leaves
					// the field unchanged.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "report".equals(parser.getName())) {
							break;
						} else if (eventType == XmlPullParser.START_TAG && "report_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setReportId(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setProjectId(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setProjectName(loginSession.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "subject".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setSubject(loginSession.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "subtitle".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setSubtitle(loginSession.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "text_body".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setTextBody(loginSession.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "important_name".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setImportantName(loginSession.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())) {
							// Starts at 0 so the guarded setters can be called before the first
							// attachment tag. With an empty list, that position fails the size
							// check and the value is dropped.
							int currentPos = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "attachment".equals(parser.getName())) {
									// Appending first and then taking size minus one points
									// currentPos at the new entry. For example, the third
									// attachment tag makes the list size 3 and currentPos 2, and
									// every field tag up to the next attachment tag fills entry 2.
									addAttachment();
									currentPos = getAttachmentCount() - 1;
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setAttachmentIndex(currentPos, loginSession.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "attachment_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setAttachmentId(currentPos, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "can_open".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setAttachmentCanOpen(currentPos, loginSession.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "file_info".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setAttachmentFileInfo(currentPos, loginSession.urlDecode(parser.getText()));
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG && "can_confirm".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCanConfirm(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "self".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setSelf(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "created_by".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCreatedBy(loginSession.urlDecode(parser.getText()));
							}
						} else if (eventType == XmlPullParser.START_TAG && "created_at".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCreatedAt(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setChecked(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG && "limit".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setLimit(loginSession.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (eventType == XmlPullParser.START_TAG && "member_confirm_list".equals(parser.getName())) {
							// Tracks the newest member entry the same way as the attachment loop.
							// Starting from 0 means that fields before the first member_confirm
							// tag are dropped when the list is empty.
							int currentPos = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if (eventType == XmlPullParser.END_TAG && "member_confirm_list".equals(parser.getName())) {
									break;
								} else if (eventType == XmlPullParser.START_TAG && "member_confirm".equals(parser.getName())) {
									addMemberConfirm();
									currentPos = getMemberConfirmCount() - 1;
								} else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberIndex(currentPos, loginSession.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (eventType == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberUserId(currentPos, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "has_photo".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberHasPhoto(currentPos, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberName(currentPos, loginSession.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "comment".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberComment(currentPos, loginSession.urlDecode(parser.getText()));
									}
								} else if (eventType == XmlPullParser.START_TAG && "commented_at".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberCommentedAt(currentPos, parser.getText());
									}
								} else if (eventType == XmlPullParser.START_TAG && "confirm".equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT && currentPos >= 0) {
										setMemberConfirm(currentPos, parser.getText());
									}
								}
							}
						}
					}
				}
				// Moves past the event just handled; after the report loop breaks, this steps past
				// </report>. Another report element later in the stream would be read into the
				// same fields, overwriting single values and appending to the lists.
				eventType = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		return true;
	}

	/**
	 * The attachment setters keep the same rule as the member setters: a write happens only when
	 * position is below the current list size.
	 */
	private void setAttachmentId(int position, String attachmentId) {
		if (attachments.size() > position) {
			attachments.get(position).setAttachmentId(attachmentId);
		}
	}

	private void setAttachmentCanOpen(int position, String canOpen) {
		if (attachments.size() > position) {
			attachments.get(position).setCanOpen(canOpen);
		}
	}

	private void setAttachmentFileInfo(int position, String fileInfo) {
		if (attachments.size() > position) {
			attachments.get(position).setFileInfo(fileInfo);
		}
	}

	private void setAttachmentIndex(int position, int index) {
		if (attachments.size() > position) {
			attachments.get(position).setIndex(index);
		}
	}

	private void setCanConfirm(String canConfirm) {
		this.canConfirm = canConfirm;
	}

	protected void setChecked(String checked) {
		this.checked = checked;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	private void setImportantName(String importantName) {
		this.importantName = importantName;
	}

	private void setLimit(int configInt) {
	}

	/**
	 * Public, unlike most position setters, so code outside the parser can change a member's
	 * comment by position; the same size check applies.
	 */
	public void setMemberComment(int position, String comment) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setComment(comment);
		}
	}

	public void setMemberCommentedAt(int position,	String commentedAt) {
		if (memberConfirms.size() > position) {
			memberConfirms.get(position).setCommentedAt(commentedAt);
		}
	}

	public void setSelf(String self) {
	}
	
	/**
	 * Non-static inner class that parseXml creates through addAttachment. index starts at -1, so
	 * an entry whose index tag is missing reads -1, the same as one whose text cannot be parsed.
	 */
	public class Attachment {
		
		private String attachmentId = "";
		private String canOpen = "";
		private String fileInfo = "";
		private int index = -1;
		
		public String getAttachmentId() {
			return attachmentId;
		}
		
		public String getCanOpen() {
			return canOpen;
		}
		
		public String getFileInfo() {
			return fileInfo;
		}
		
		public int getIndex() {
			return index;
		}
		
		public void setAttachmentId(String attachmentId) {
			this.attachmentId = attachmentId;
		}
		
		public void setCanOpen(String canOpen) {
			this.canOpen = canOpen;
		}
		
		public void setFileInfo(String fileInfo) {
			this.fileInfo = fileInfo;
		}
		
		public void setIndex(int index) {
			this.index = index;
		}
		
	}
	
	/**
	 * One entry per member_confirm element. Every string field starts empty and stays empty when
	 * its tag is absent or has no text.
	 */
	public class MemberConfirm {
		
		private String comment = "";
		private String commentedAt = "";
		private String confirm = "";
		private String hasPhoto = "";
		private String name = "";
		private String userId = "";
		
		public String getComment() {
			return comment;
		}
		
		public String getCommentedAt() {
			return commentedAt;
		}
		
		public String getConfirm() {
			return confirm;
		}
		
		public String getHasPhoto() {
			return hasPhoto;
		}
		
		public String getName() {
			return name;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public void setComment(String comment) {
			this.comment = comment;
		}
		
		public void setCommentedAt(String commentedAt) {
			this.commentedAt = commentedAt;
		}
		
		public void setConfirm(String confirm) {
			this.confirm = confirm;
		}

		public void setHasPhoto(String hasPhoto) {
			this.hasPhoto = hasPhoto;
		}
		
		public void setIndex(int index) {
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
	}

}
