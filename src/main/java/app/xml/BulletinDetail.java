/*
 * Turns one bulletin XML response into public fields plus two lists: the bulletin's attachments
 * and its comments, each comment carrying its own attachments. parse walks the pull-parser events
 * once and matches element names at three depths: page-level tags at the top, tags inside
 * <bulletin>, and the two list elements inside it. It hands each list item to parseAttachment or
 * parseComment, which share the caller's XmlPullParser and return once they reach their item's end
 * tag, so the caller's loop resumes right after that item. Names, titles, bodies and file info go
 * through session.urlDecode; ids and dates are stored as read.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.form.LoginSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every field starts as an empty string, false or -1 and keeps that value when its tag is missing
 * or empty, because each setter is only called when a TEXT event follows the start tag.
 */
public class BulletinDetail implements StreamParser {
	public String displayTitle = "";
	public String userId = "";
	public boolean hasPhoto = false;
	public boolean nextPage = false;
	public String bulletinId = "";
	public String folderName = "";
	public String createdBy = "";
	public String createdAt = "";
	public String title = "";
	public String body = "";
	public boolean noComment = false;
	/**
	 * Starts at -1, the same value that is passed as the default to session.parseIntOrDefault when
	 * <limit> is read.
	 */
	public int limit = -1;
	/**
	 * Appended to by parse and never cleared, so calling parse again on the same instance adds to
	 * the items left by earlier calls.
	 */
	public List<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * Filled from <comment_list> inside <bulletin>; each Comment has its own separate attachments
	 * list.
	 */
	public List<Comment> comments = new ArrayList<Comment>();

	public BulletinDetail() {
	}

	/**
	 * Reads the stream as UTF-8 and fills fields from the tags it recognises. An error returns
	 * false; whatever was read before the failure stays in place.
	 */
	@Override
	public boolean parse(LoginSession session, InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			// Starts at the parser's current event and advances once per pass at the bottom of the
			// loop; cases that consume the following TEXT event rely on that step to move past it.
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					// Only tags met outside <bulletin> reach this switch, because everything
					// inside <bulletin> is consumed by the inner loop; a <user_id> inside a
					// comment therefore never overwrites the top-level userId.
					switch (parser.getName()) {
					case "today":
						// Each case steps one event forward and stores the text only when that
						// event is TEXT; for an empty element such as <today/> the next event is
						// END_TAG, so the setter is skipped and the field keeps its default.
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							setToday(parser.getText());
						}
						break;
					case "display_title":
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							setDisplayTitle(session.urlDecode(parser.getText()));
						}
						break;
					case "user_id":
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							setUserId(parser.getText());
						}
						break;
					case "user_name":
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							setUserName(session.urlDecode(parser.getText()));
						}
						break;
					case "has_photo":
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							// Only the text true in any letter case gives true: "TRUE" does, while
							// "1", "yes" or text with surrounding whitespace gives false.
							setHasPhoto("true".equalsIgnoreCase(parser.getText()));
						}
						break;
					case "page":
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							setPage(session.parseIntOrDefault(parser.getText(), -1));
						}
						break;
					case "next_page":
						event = parser.next();
						if (event == XmlPullParser.TEXT) {
							setNextPage("true".equalsIgnoreCase(parser.getText()));
						}
						break;
					case "bulletin":
						// Scans forward to the first </bulletin> end tag, or to the end of the
						// document, and dispatches the tags found inside; the outer loop's next()
						// then steps past that end tag.
						event = parser.next();
						while (event != XmlPullParser.END_DOCUMENT) {
							if (event == XmlPullParser.END_TAG && "bulletin".equals(parser.getName())) {
								break;
							}
							if (event == XmlPullParser.START_TAG) {
								// Tags not listed here, including unknown ones, are passed over by
								// the next() call at the bottom of this inner loop.
								switch (parser.getName()) {
								case "bulletin_id":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setBulletinId(parser.getText());
									}
									break;
								case "folder_name":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setFolderName(session.urlDecode(parser.getText()));
									}
									break;
								case "created_by":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setCreatedBy(session.urlDecode(parser.getText()));
									}
									break;
								case "created_at":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setCreatedAt(parser.getText());
									}
									break;
								case "title":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setTitle(session.urlDecode(parser.getText()));
									}
									break;
								case "body":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setBody(session.urlDecode(parser.getText()));
									}
									break;
								case "no_comment":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setNoComment("true".equalsIgnoreCase(parser.getText()));
									}
									break;
								case "limit":
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setLimit(session.parseIntOrDefault(parser.getText(), -1));
									}
									break;
								case "attachment_list":
									// Each <attachment> start tag is handed to parseAttachment,
									// which reads up to its </attachment>; the next() below then
									// moves past that end tag, so this loop sees the following
									// sibling.
									event = parser.next();
									while (event != XmlPullParser.END_DOCUMENT) {
										if (event == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
											break;
										}
										if (event == XmlPullParser.START_TAG && "attachment".equals(parser.getName())) {
											Attachment a = parseAttachment(session, parser, event);

											attachments.add(a);
										}
										event = parser.next();
									}
									break;
								case "comment_list":
									// Same pattern as the attachment list: parseComment consumes
									// one <comment> through its end tag and this loop stops at
									// </comment_list>, so a comment's own <body> or <created_at>
									// never reaches the bulletin's setters.
									event = parser.next();
									while (event != XmlPullParser.END_DOCUMENT) {
										if (event == XmlPullParser.END_TAG && "comment_list".equals(parser.getName())) {
											break;
										}
										if (event == XmlPullParser.START_TAG && "comment".equals(parser.getName())) {
											Comment c = parseComment(session, parser, event);

											comments.add(c);
										}
										event = parser.next();
									}
									break;
								}
							}
							// After a case has consumed a TEXT event, this moves onto that
							// element's end tag, which the next pass ignores.
							event = parser.next();
						}
						break;
					}
				}
				// Runs after every top-level pass, including after the <bulletin> scan has stopped
				// on </bulletin>, which this step moves past.
				event = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// Reached only when the loop saw END_DOCUMENT without an exception.
		return true;
	}

	/**
	 * Called with the parser on an <attachment> start tag; returns a new Attachment filled from
	 * its child elements and leaves the parser on </attachment>, or on END_DOCUMENT if the input
	 * ends first. The caller must call next() to move on, as both list loops do. The same method
	 * reads attachments for the bulletin and for each comment.
	 */
	public final Attachment parseAttachment(LoginSession session, XmlPullParser parser, int event) throws IOException,
			XmlPullParserException {
		Attachment a = new Attachment();
		event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.END_TAG && "attachment".equals(parser.getName())) {
				break;
			}
			if (event == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
				case "index":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						// A missing or empty <index> leaves -1; <index>3</index> stores 3 through
						// session.parseIntOrDefault.
						a.setIndex(session.parseIntOrDefault(parser.getText(), -1));
					}
					break;
				case "attachment_id":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						a.setAttachmentId(parser.getText());
					}
					break;
				case "file_info":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						// file_info goes through session.urlDecode, while attachment_id is stored
						// exactly as read.
						a.setFileInfo(session.urlDecode(parser.getText()));
					}
					break;
				case "can_open":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						a.setCanOpen("true".equalsIgnoreCase(parser.getText()));
					}
					break;
				}
			}
			event = parser.next();
		}
		return a;
	}

	/**
	 * Called with the parser on a <comment> start tag; reads child elements until </comment> and
	 * returns a new Comment. A nested <attachment_list> is read with parseAttachment into the
	 * comment's own list, not the bulletin's.
	 */
	public final Comment parseComment(LoginSession session, XmlPullParser parser, int event) throws IOException,
			XmlPullParserException {
		Comment c = new Comment();
		event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.END_TAG && "comment".equals(parser.getName())) {
				break;
			}
			if (event == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
				case "body":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setBody(session.urlDecode(parser.getText()));
					}
					break;
				case "comment_id":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setCommentId(parser.getText());
					}
					break;
				case "can_delete":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setCanDelete("true".equalsIgnoreCase(parser.getText()));
					}
					break;
				case "created_at":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setCreatedAt(parser.getText());
					}
					break;
				case "has_photo":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setHasPhoto("true".equalsIgnoreCase(parser.getText()));
					}
					break;
				case "index":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setIndex(session.parseIntOrDefault(parser.getText(), -1));
					}
					break;
				case "self":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setSelf("true".equalsIgnoreCase(parser.getText()));
					}
					break;
				case "user_id":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setUserId(parser.getText());
					}
					break;
				case "user_name":
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						c.setUserName(session.urlDecode(parser.getText()));
					}
					break;
				case "attachment_list":
					// Stops at this list's </attachment_list>, so the comment-level loop carries
					// on with the comment's remaining children.
					event = parser.next();
					while (event != XmlPullParser.END_DOCUMENT) {
						if (event == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
							break;
						}
						if (event == XmlPullParser.START_TAG && "attachment".equals(parser.getName())) {
							Attachment a = parseAttachment(session, parser, event);

							// getAttachments returns the comment's own list object, so this add
							// lands in the Comment that is returned.
							c.getAttachments().add(a);
						}
						event = parser.next();
					}
					break;
				}
			}
			event = parser.next();
		}
		return c;
	}

	/**
	 * @return the attachments
	 */
	public List<Attachment> getAttachments() {
		// Returns the field itself, so changes made by a caller are seen by later parse calls that
		// append to it.
		return attachments;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the bulletinId
	 */
	public String getBulletinId() {
		return bulletinId;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the comments
	 */
	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getFolderName() {
		return folderName;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public boolean isNextPage() {
		return nextPage;
	}

	public boolean isNoComment() {
		return noComment;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public final void setBody(String body) {
		this.body = body;
	}

	/**
	 * @param bulletinId
	 *            the bulletinId to set
	 */
	public final void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public final void setTitle(String title) {
		this.title = title;
	}


	/**
	 * @param limit
	 *            the limit to set
	 */
	public final void setLimit(int limit) {
		this.limit = limit;
	}

	public final void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public final void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public final void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	public final void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public final void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	/**
	 * @param nextPage
	 *            the nextPage to set
	 */
	public final void setNextPage(boolean nextPage) {
		this.nextPage = nextPage;
	}

	/**
	 * @param noComment
	 *            the noComment to set
	 */
	public final void setNoComment(boolean noComment) {
		this.noComment = noComment;
	}

	/**
	 * Accepts the page value without storing it.
	 */
	public final void setPage(int page) {
	}

	/**
	 * Accepts the today value without storing it.
	 */
	public final void setToday(String today) {
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Accepts the userName value without storing it.
	 */
	public final void setUserName(String userName) {
	}

	/**
	 * Non-static inner class, so each instance is tied to an enclosing BulletinDetail;
	 * parseAttachment creates them during a parse. index starts at -1 and the strings start empty,
	 * so absent tags leave known defaults.
	 */
	public class Attachment {
		public int index = -1;
		public String attachmentId = "";
		public String fileInfo = "";
		public boolean canOpen = false;

		public Attachment() {
		}

		/**
		 * @return the attachmentId
		 */
		public String getAttachmentId() {
			return attachmentId;
		}

		/**
		 * @return the canOpen
		 */
		public boolean isCanOpen() {
			return canOpen;
		}

		/**
		 * @return the fileInfo
		 */
		public String getFileInfo() {
			return fileInfo;
		}

		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @param attachmentId
		 *            the attachmentId to set
		 */
		public final void setAttachmentId(String attachmentId) {
			this.attachmentId = attachmentId;
		}

		/**
		 * @param canOpen
		 *            the canOpen to set
		 */
		public final void setCanOpen(boolean canOpen) {
			this.canOpen = canOpen;
		}

		/**
		 * @param fileInfo
		 *            the fileInfo to set
		 */
		public final void setFileInfo(String fileInfo) {
			this.fileInfo = fileInfo;
		}

		/**
		 * @param index
		 *            the index to set
		 */
		public final void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * Non-static inner class holding one comment as read by parseComment; any child tag not
	 * matched there leaves the matching field at its initial value.
	 */
	public class Comment {
		public String commentId = "";
		public String userId = "";
		public String userName = "";
		public boolean hasPhoto = false;
		public String createdAt = "";
		public boolean canDelete = false;
		public String body = "";
		/**
		 * Created empty for each comment and filled by parseComment from that comment's own
		 * <attachment_list>.
		 */
		public List<Attachment> attachments = new ArrayList<Attachment>();

		public Comment() {
		}

		/**
		 * @return the body
		 */
		public String getBody() {
			return body;
		}

		/**
		 * @return the canDelete
		 */
		public boolean isCanDelete() {
			return canDelete;
		}

		/**
		 * @return the attachments
		 */
		public List<Attachment> getAttachments() {
			// Returns the field itself, which parseComment appends to directly.
			return attachments;
		}

		/**
		 * @return the commentId
		 */
		public String getCommentId() {
			return commentId;
		}

		/**
		 * @return the createdAt
		 */
		public String getCreatedAt() {
			return createdAt;
		}

		/**
		 * @return the hasPhoto
		 */
		public boolean isHasPhoto() {
			return hasPhoto;
		}

		/**
		 * @return the userId
		 */
		public String getUserId() {
			return userId;
		}

		/**
		 * @return the userName
		 */
		public String getUserName() {
			return userName;
		}

		/**
		 * @param body
		 *            the body to set
		 */
		public final void setBody(String body) {
			this.body = body;
		}

		/**
		 * @param canDelete
		 *            the canDelete to set
		 */
		public final void setCanDelete(boolean canDelete) {
			this.canDelete = canDelete;
		}

		/**
		 * @param commentId
		 *            the commentId to set
		 */
		public final void setCommentId(String commentId) {
			this.commentId = commentId;
		}

		/**
		 * @param createdAt
		 *            the createdAt to set
		 */
		public final void setCreatedAt(String createdAt) {
			this.createdAt = createdAt;
		}

		/**
		 * @param hasPhoto
		 *            the hasPhoto to set
		 */
		public final void setHasPhoto(boolean hasPhoto) {
			this.hasPhoto = hasPhoto;
		}

		/**
		 * Accepts the index value without storing it.
		 */
		public final void setIndex(int index) {
		}

		/**
		 * Accepts the self value without storing it.
		 */
		public final void setSelf(boolean self) {
		}

		/**
		 * @param userId
		 *            the userId to set
		 */
		public final void setUserId(String userId) {
			this.userId = userId;
		}

		/**
		 * @param userName
		 *            the userName to set
		 */
		public final void setUserName(String userName) {
			this.userName = userName;
		}
	}
}
