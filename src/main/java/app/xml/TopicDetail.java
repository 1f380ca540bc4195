/*
 * Parses a topic-detail XML response into page fields, topic fields, topic attachments and
 * comments, where each comment has its own attachments. parseTopic reads the pull-parser events
 * once through nested loops: an outer loop for page tags, a topic loop that runs until the topic's
 * end tag, and inner loops for attachment_list and comment_list. Each entry is appended on its
 * start tag, and commentIndex and attachmentIndex then direct later fields to the newest entry
 * through index-based setters. Those setters skip any index at or past the list size. Some values
 * pass through the session for URL decoding or integer parsing, and several are dropped by empty
 * setters.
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

public class TopicDetail {

	private String displayTitle =""; //表示用タイトル
	private String userId ="";  //ユーザーID
	private String hasPhoto ="";  //写真有無
	private String topicId =""; //トピックID
	private String projectName =""; //案件名称
	private String title =""; //トピックタイトル
	private String typeName =""; //トピック種別
	private String topicBody =""; //トピック内容(URLデコード済)
	private String noComment =""; //コメント有無
	private String anonymous =""; //匿名可否
	private String updatedBy =""; //最終コメント者
	private String updatedAt =""; //最終コメント日時
	/**
	 * Stays -1 unless a limit tag inside topic carries text. In that case it holds whatever the
	 * session's parser returns, with -1 passed as the fallback.
	 */
	private int limit = -1; //読み込み上限数
	/**
	 * Raw text of next_page, not converted to a boolean. It is empty when the tag is absent or has
	 * no text.
	 */
	private String nextPage =""; //次ページ存在の有無
	private List<Attachment> attachments = new ArrayList<Attachment>(); // 添付ファイル一覧
	private List<Comment> comments = new ArrayList<Comment>(); // コメント一覧

	/**
	 * Reads a topic document. Scalar fields are overwritten only for tags that carry text.
	 * Attachments and comments are appended, so a second call on the same object adds to the lists
	 * from the first call. An XML or IO error ends parsing and returns false, and everything read
	 * before the error is kept.
	 */
	public boolean parseTopic(LoginSession session,InputStream inputStream){
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int i = parser.getEventType();
			// Stays -1 until a comment_list start tag sets it. From then on it names the comment
			// that incoming comment fields are written to.
			int commentIndex = -1;
			// One variable serves both the topic's attachment list and each comment's attachment
			// list. Every attachment_list start tag resets it to 0 before it is used.
			int attachmentIndex = -1;
			while(i != XmlPullParser.END_DOCUMENT){

				// Page tags are matched wherever the outer loop sees them. Everything inside topic
				// is consumed by the topic loop, so a user_id or has_photo inside a comment fills
				// the comment, not these fields.
				if(i == XmlPullParser.START_TAG && "today".equals(parser.getName())){
					// next() moves onto the content without updating i, and the next() at the
					// bottom of the loop replaces the stale value. An empty element yields
					// END_TAG, so the field keeps its earlier value.
					if(parser.next()==XmlPullParser.TEXT){
						setToday(parser.getText());
					}

				}else if(i == XmlPullParser.START_TAG && "display_title".equals(parser.getName())){
					if(parser.next()==XmlPullParser.TEXT){
						setDisplayTitle(session.urlDecode(parser.getText()));
					}

				}else if(i == XmlPullParser.START_TAG && "user_id".equals(parser.getName())){
					if(parser.next()==XmlPullParser.TEXT){
						setUserId(parser.getText());
					}

				}else if(i == XmlPullParser.START_TAG && "user_name".equals(parser.getName())){
					if(parser.next()==XmlPullParser.TEXT){
						setUserName(session.urlDecode(parser.getText()));
					}

				}else if(i == XmlPullParser.START_TAG && "has_photo".equals(parser.getName())){
					if(parser.next()==XmlPullParser.TEXT){
						setHasPhoto(parser.getText());
					}

				}else if(i == XmlPullParser.START_TAG && "page".equals(parser.getName())){
					if(parser.next()==XmlPullParser.TEXT){
						setPage(session.parseIntOrDefault(parser.getText(),-1));
					}

				}else if(i == XmlPullParser.START_TAG && "next_page".equals(parser.getName())){
					if(parser.next()==XmlPullParser.TEXT){
						setNextPage(parser.getText());
					}

				}else if(i == XmlPullParser.START_TAG
						&& "topic".equals(parser.getName())){

					// Reads topic fields until the topic's end tag. Checking END_DOCUMENT before
					// each next() stops the loop when the input ends without that end tag.
					while(i != XmlPullParser.END_DOCUMENT){
						i = parser.next();
						if(i == XmlPullParser.END_TAG && "topic".equals(parser.getName())){
							break;
						}else if(i == XmlPullParser.START_TAG && "topic_id".equals(parser.getName())){
							// Inner branches store the event in i. On the next pass, next() moves
							// from the text to the field's end tag, which matches no branch and is
							// skipped.
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setTopicId(parser.getText());
							}

						}else if(i == XmlPullParser.START_TAG && "project_id".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setProjectId(parser.getText());
							}

						}else if(i == XmlPullParser.START_TAG && "project_name".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setProjectName(session.urlDecode(parser.getText()));
							}

						}else if(i == XmlPullParser.START_TAG && "title".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setTitle(session.urlDecode(parser.getText()));
							}

						}else if(i == XmlPullParser.START_TAG && "type_id".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setTypeId(session.parseIntOrDefault(parser.getText(),-1));
							}

						}else if(i == XmlPullParser.START_TAG && "type_name".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setTypeName(session.urlDecode(parser.getText()));
							}

						}else if(i == XmlPullParser.START_TAG && "topic_body".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setTopicBody(session.urlDecode(parser.getText()));
							}
							
						}else if(i == XmlPullParser.START_TAG && "no_comment".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setNoComment(parser.getText());
							}

						}else if(i == XmlPullParser.START_TAG && "anonymous".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setAnonymous(parser.getText());
							}

						}else if(i == XmlPullParser.START_TAG && "comment_num".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setCommentNum(session.parseIntOrDefault(parser.getText(), -1));
							}

						}else if(i == XmlPullParser.START_TAG && "updated_by".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setUpdatedBy(session.urlDecode(parser.getText()));
							}

						}else if(i == XmlPullParser.START_TAG && "updated_at".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setUpdatedAt(parser.getText());
							}

						}else if(i == XmlPullParser.START_TAG && "limit".equals(parser.getName())){
							i = parser.next();
							if(i==XmlPullParser.TEXT){
								setLimit(session.parseIntOrDefault(parser.getText(), -1));
							}

						}else if(i == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())){
							// Until the first attachment start tag, fields target index 0. On an
							// empty list they are dropped by the size check in the setters.
							attachmentIndex=0;
							while(i != XmlPullParser.END_DOCUMENT){
								i = parser.next();
								if(i == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())){
									break;
								}else if(i == XmlPullParser.START_TAG && "attachment".equals(parser.getName())){
									// Each attachment start tag appends a new entry and points
									// attachmentIndex at it. Example: from an empty list, the
									// first attachment gives size 1 and index 0, and the second
									// gives size 2 and index 1. On a second parseTopic call with
									// two attachments already stored, the next one gets index 2.
									addAttachment();
									attachmentIndex = getAttachmentCount()-1;
								}else if(i == XmlPullParser.START_TAG && "index".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setAttachmentIndex(attachmentIndex, session.parseIntOrDefault(parser.getText(), -1));
									}

								}else if(i == XmlPullParser.START_TAG && "attachment_id".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setAttachmentId(attachmentIndex,parser.getText());
									}

								}else if(i == XmlPullParser.START_TAG && "file_info".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setAttachmentFileInfo(attachmentIndex, session.urlDecode(parser.getText()));
									}

								}else if(i == XmlPullParser.START_TAG && "can_open".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setAttachmentCanOpen(attachmentIndex, parser.getText());
									}

								}

							}

						}else if(i == XmlPullParser.START_TAG && "comment_list".equals(parser.getName())){
							// Set to 0 for the list, then moved to the newest comment on each
							// comment start tag, in the same way as attachmentIndex above.
							commentIndex = 0;
							while(i != XmlPullParser.END_DOCUMENT){
								i = parser.next();
								if(i == XmlPullParser.END_TAG && "comment_list".equals(parser.getName())){
									break;
								}else if(i == XmlPullParser.START_TAG
										&& "comment".equals(parser.getName())){
									addComment();
									commentIndex = getCommentCount()-1;
								}else if(i == XmlPullParser.START_TAG && "index".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentIndex(commentIndex, session.parseIntOrDefault(parser.getText(), -1));
									}

								}else if(i == XmlPullParser.START_TAG && "comment_id".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentId(commentIndex, parser.getText());
									}

								}else if(i == XmlPullParser.START_TAG && "user_id".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentUserId(commentIndex, parser.getText());
									}

								}else if(i == XmlPullParser.START_TAG && "has_photo".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentHasPhoto(commentIndex, parser.getText());
									}

								}else if(i == XmlPullParser.START_TAG && "name".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentName(commentIndex, session.urlDecode(parser.getText()));
									}

								}else if(i == XmlPullParser.START_TAG && "self".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentSelf(commentIndex, parser.getText());
									}

								}else if(i == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentCanDelete(commentIndex, parser.getText());
									}

								}else if(i == XmlPullParser.START_TAG && "body".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentBody(commentIndex, session.urlDecode(parser.getText()));
									}

								}else if(i == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())){
									attachmentIndex =0;
									while(i != XmlPullParser.END_DOCUMENT){
										i = parser.next();
										if(i == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())){
											break;
										}else if(i == XmlPullParser.START_TAG && "attachment".equals(parser.getName())){
											// If commentIndex is past the comments list, no
											// attachment is added and getCommentAttachmentCount
											// returns -1, so attachmentIndex becomes -2. The
											// comment-level size check in the two-level setters
											// then drops that attachment's fields.
											addCommentAttachment(commentIndex);
											attachmentIndex = getCommentAttachmentCount(commentIndex)-1;
										}else if(i == XmlPullParser.START_TAG && "index".equals(parser.getName())){
											i = parser.next();
											if(i==XmlPullParser.TEXT){
												setCommentAttachmentIndex(commentIndex,attachmentIndex, session.parseIntOrDefault(parser.getText(), -1));
											}

										}else if(i == XmlPullParser.START_TAG && "attachment_id".equals(parser.getName())){
											i = parser.next();
											if(i==XmlPullParser.TEXT){
												setCommentAttachmentId(commentIndex,attachmentIndex, parser.getText());
											}

										}else if(i == XmlPullParser.START_TAG && "file_info".equals(parser.getName())){
											i = parser.next();
											if(i==XmlPullParser.TEXT){
												setCommentAttachmentFileInfo(commentIndex, attachmentIndex, session.urlDecode(parser.getText()));
											}

										}else if(i == XmlPullParser.START_TAG && "can_open".equals(parser.getName())){
											i = parser.next();
											if(i==XmlPullParser.TEXT){
												setCommentAttachmentCanOpen(commentIndex, attachmentIndex, parser.getText());
											}

										}

									}

								}else if(i == XmlPullParser.START_TAG && "created_at".equals(parser.getName())){
									i = parser.next();
									if(i==XmlPullParser.TEXT){
										setCommentCreatedAt(commentIndex, parser.getText());
									}

								}

							}

						}

					}

				}

				// Steps past the event the branch stopped on: a field's text or end tag, or the
				// topic's end tag.
				i = parser.next();

			}



		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// 値は保持しない
	private void setToday(String value){
	}

	private void setDisplayTitle(String value){
		this.displayTitle = value;
	}

	private void setUserId(String value){
		this.userId = value;
	}

	// 値は保持しない
	private void setUserName(String value){
	}

	private void setHasPhoto(String value){
		this.hasPhoto = value;
	}

	private void setTopicId(String value){
		this.topicId = value;
	}

	// 値は保持しない
	private void setProjectId(String value){
	}

	private void setProjectName(String value){
		this.projectName = value;
	}

	private void setTitle(String value){
		this.title = value;
	}

	// 値は保持しない
	private void setTypeId(int value){
	}

	private void setTypeName(String value){
		this.typeName = value;
	}

	private void setTopicBody(String value){
		this.topicBody = value;
	}

	private void setNoComment(String value){
		this.noComment = value;
	}

	private void setAnonymous(String value){
		this.anonymous = value;
	}

	// 値は保持しない
	private void setCommentNum(int value){
	}

	private void setUpdatedBy(String value){
		this.updatedBy = value;
	}

	private void setUpdatedAt(String value){
		this.updatedAt = value;
	}

	private void setLimit(int value){
		this.limit = value;
	}

	// 値は保持しない
	private void setPage(int value){
	}

	private void setNextPage(String value){
		this.nextPage = value;
	}

	/**
	 * Topic-level index setters share one rule: an index at or beyond the list size is skipped
	 * instead of throwing, so a field seen before its entry's start tag is lost.
	 */
	private void setAttachmentId(int index,String value){
		if(attachments.size()>index){
			attachments.get(index).setAttachmentId(value);
		}
	}

	private void setAttachmentCanOpen(int index,String value){
		if(attachments.size()>index){
			attachments.get(index).setCanOpen(value);
		}
	}

	private void setAttachmentFileInfo(int index,String value){
		if(attachments.size()>index){
			attachments.get(index).setFileInfo(value);
		}
	}

	private void setAttachmentIndex(int index,int value){
		if(attachments.size()>index){
			attachments.get(index).setIndex(value);
		}
	}

	private void setCommentId(int index,String value){
		if(comments.size()>index){
			comments.get(index).setCommentId(value);
		}
	}

	/**
	 * This checks only the comment index. Comment's own setters apply the same size check to the
	 * attachment index.
	 */
	private void setCommentAttachmentId(int commentIndex,int attachmentIndex,String value){
		if(comments.size()>commentIndex){
			comments.get(commentIndex).setAttachmentId(attachmentIndex,value);
		}
	}

	private void setCommentAttachmentCanOpen(int commentIndex,int attachmentIndex,String value){
		if(comments.size()>commentIndex){
			comments.get(commentIndex).setAttachmentCanOpen(attachmentIndex,value);
		}
	}

	private void setCommentAttachmentFileInfo(int commentIndex,int attachmentIndex,String value){
		if(comments.size()>commentIndex){
			comments.get(commentIndex).setAttachmentFileInfo(attachmentIndex,value);
		}
	}

	private void setCommentAttachmentIndex(int commentIndex,int attachmentIndex,int value){
		if(comments.size()>commentIndex){
			comments.get(commentIndex).setAttachmentIndex(attachmentIndex,value);
		}
	}

	private void setCommentCreatedAt(int index,String value){
		if(comments.size()>index){
			comments.get(index).setCreatedAt(value);
		}
	}

	/**
	 * Returns -1 instead of a count when the comment index is out of range. Example: with no
	 * comments stored, index 0 gives -1, and the caller then computes an attachment index of -2.
	 */
	private int getCommentAttachmentCount(int index){
		int i = -1;
		if(comments.size()>index){
			i = comments.get(index).getAttachmentCount();
		}
		return i;
	}

	private void setCommentHasPhoto(int index,String value){
		if(comments.size()>index){
			comments.get(index).setHasPhoto(value);
		}
	}

	private void setCommentIndex(int index,int value){
		if(comments.size()>index){
			comments.get(index).setIndex(value);
		}
	}


	private void setCommentName(int index,String value){
		if(comments.size()>index){
			comments.get(index).setName(value);
		}
	}

	private void setCommentSelf(int index,String value){
		if(comments.size()>index){
			comments.get(index).setSelf(value);
		}
	}

	private void setCommentUserId(int index,String value){
		if(comments.size()>index){
			comments.get(index).setUserId(value);
		}
	}

	private void setCommentCanDelete(int index,String value){
		if(comments.size()>index){
			comments.get(index).setCanDelete(value);
		}
	}

	private void setCommentBody(int index,String value){
		if(comments.size()>index){
			comments.get(index).setBody(value);
		}
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getUserId() {
		return userId;
	}

	public String getHasPhoto() {
		return hasPhoto;
	}

	public int getLimit() {
		return limit;
	}

	public String getNextPage() {
		return nextPage;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getTitle() {
		return title;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getTopicBody() {
		return topicBody;
	}

	public String getNoComment() {
		return noComment;
	}

	public String getAnonymous() {
		return anonymous;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Returns the field itself. Changes made by a caller stay in this object, and later parseTopic
	 * calls append after them.
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * Returns the field itself, so comments appended by later parseTopic calls follow the ones
	 * already here.
	 */
	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * Called on each attachment start tag. The caller then reads getAttachmentCount() to get the
	 * new entry's index, which is correct only because the entry is appended at the end.
	 */
	private void addAttachment(){
		Attachment attachment = new Attachment();
		attachments.add(attachment);
	}

	private void addComment(){
		Comment comment = new Comment();
		comments.add(comment);
	}

	private int getAttachmentCount(){
		return attachments.size();
	}

	private int getCommentCount(){
		return comments.size();
	}

	/**
	 * Does nothing when the comment index is out of range. Calls Comment's private addAttachment,
	 * which Java allows from the enclosing class.
	 */
	private void addCommentAttachment( int index){
		if(comments.size()>index){
			comments.get(index).addAttachment();
		}
	}

	/**
	 * Non-static inner class used for both the topic's attachments and each comment's attachments.
	 * Its three strings start empty and index starts at -1 until a tag with text sets them.
	 */
	public class Attachment{

		private String attachmentId = ""; //添付ファイルID
		private String canOpen = ""; //開封可否
		private String fileInfo = ""; //ファイル情報
		private int index =-1; //インデックス

		public void setAttachmentId(String value){
			this.attachmentId = value;
		}

		public void setCanOpen(String value){
			this.canOpen = value;
		}

		public void setFileInfo(String value){
			this.fileInfo = value;
		}

		public void setIndex(int value){
			this.index = value;
		}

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

	}


	/**
	 * Each comment owns a separate attachment list. Fields stay empty strings until their tag
	 * carries text.
	 */
	public class Comment{

		private String body =""; //コメント本文
		private String canDelete = ""; //削除可否
		private String commentId = ""; //コメントID
		private String createdAt =""; //作成日時
		private String hasPhoto = ""; //写真有無
		private String name =""; //投稿者名
		private String userId = ""; //ユーザーID

		private List<Attachment> attachments = new ArrayList<Attachment>(); // 添付ファイル一覧

		public void setBody(String value){
			this.body = value;
		}

		public void setCanDelete(String value){
			this.canDelete = value;
		}

		public void setCommentId(String value){
			this.commentId = value;
		}

		public void setCreatedAt(String value){
			this.createdAt = value;
		}

		public void setHasPhoto(String value){
			this.hasPhoto = value;
		}

		// 値は保持しない
		public void setIndex(int value){
		}

		public void setName(String value){
			this.name =value;
		}

		// 値は保持しない
		public void setSelf(String value){
		}

		public void setUserId(String value){
			this.userId = value;
		}

		/**
		 * Same size check as the topic-level setters, applied to this comment's attachment list.
		 */
		public void setAttachmentId(int index,String value){
			if(attachments.size()>index){
				attachments.get(index).setAttachmentId(value);
			}
		}

		public void setAttachmentCanOpen(int index,String value){
			if(attachments.size()>index){
				attachments.get(index).setCanOpen(value);
			}
		}

		public void setAttachmentFileInfo(int index,String value){
			if(attachments.size()>index){
				attachments.get(index).setFileInfo(value);
			}
		}

		public void setAttachmentIndex(int index,int value){
			if(attachments.size()>index){
				attachments.get(index).setIndex(value);
			}
		}

		/**
		 * Returns the field itself, not a copy.
		 */
		public List<Attachment> getAttachments() {
			return attachments;
		}

		public String getBody() {
			return body;
		}

		public String getCanDelete() {
			return canDelete;
		}

		public String getCommentId() {
			return commentId;
		}

		public String getCreatedAt() {
			return createdAt;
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

		/**
		 * Private, but reached from TopicDetail.addCommentAttachment. Reading getAttachmentCount
		 * right after gives the new entry's index.
		 */
		private void addAttachment(){
			Attachment attachment = new Attachment();
			attachments.add(attachment);
		}

		private int getAttachmentCount(){
			return attachments.size();
		}

	}

}
