/*
 * Turns a memo-list XML response into Memo objects and also keeps each memo's raw XML fragment,
 * keyed by its memo_id. parse first buffers the whole stream into one string. It then pull-parses
 * that string to set today, displayTitle and nextPage, and to build one Memo per phone_memo
 * element inside phone_memo_list. Finally it hands the same string to indexMemos, which fills
 * memoXmlById. Field values reach the newest Memo through the index-checked setMemo setters. parse
 * empties neither the list nor the map, so repeated calls accumulate unless clearMemos is called
 * for the list.
 */
package app.xml;

import android.util.Xml;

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

import app.form.LoginSession;

public class MemoPage {
	/**
	 * Memos in document order. parse appends to whatever is already here, so a second call without
	 * clearMemos puts the new memos after the old ones.
	 */
	public List<Memo>      memos        = new ArrayList<Memo>();
	/**
	 * Raw phone_memo fragments, not url-decoded, keyed by the text of their memo_id tag.
	 * clearMemos leaves this map alone, and a repeated id replaces the earlier fragment.
	 */
	public Map<String, String> memoXmlById  = new HashMap<String, String>();
	public String          today        = "";
	public String          displayTitle = "";
	/**
	 * Raw text of next_page; keeps its previous value when the tag is absent.
	 */
	public String          nextPage     = "";

	public void clearMemos() {
		memos.clear();
	}

	/**
	 * XML 중에서 해당 메모 아이디에 해당하는 부분만 추출한다.
	 */
	public String getMemoXml(String id){
		// Returns null when indexMemos stored no fragment under this id.
		return memoXmlById.get(id);
	}

	public List<Memo> getMemos() {
		return memos;
	}

	public boolean parse(LoginSession session, InputStream source) {
		boolean complete = true;
		String str = "";
		StringBuilder builder = new StringBuilder();

		try {

			// The stream is read fully first so the same text can feed both the pull parser and
			// indexMemos. readLine strips line endings and each line gets "\n" appended, so "\r\n"
			// input becomes "\n" and the text always ends in a newline.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(source, "UTF-8"));
			while ((str = buffer.readLine()) != null) {
				builder.append(str).append("\n");
			}

			XmlPullParser parser = Xml.newPullParser();
			// Position in memos of the memo receiving fields. It is 0 until the first phone_memo.
			// A field tag seen before then is dropped by the setters' size check when the list is
			// empty, or written to memo 0 if earlier memos are still in the list.
			int memoIdx = 0;

			parser.setInput(new StringReader(builder.toString()));

			int parserEvent = parser.getEventType();

			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// start tag
				if (parserEvent == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						today = parser.getText();
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						displayTitle = session.urlDecode(parser.getText());
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "page".equals(parser.getName())) {
					parserEvent = parser.next();
					if (parserEvent == XmlPullParser.TEXT) {
						parser.getText();
					}
				}

				// A separate if, not else-if: the branches above leave parserEvent on the event
				// after their start tag. When that event is itself a next_page or phone_memo_list
				// start tag, this check still handles it.
				if (parserEvent == XmlPullParser.START_TAG && "next_page".equals(parser.getName())) {
					// parserEvent is not updated here, so the next() at the bottom of the loop
					// steps past the text.
					if (parser.next() == XmlPullParser.TEXT) {
						nextPage = parser.getText();
					}
				} else if (parserEvent == XmlPullParser.START_TAG && "phone_memo_list".equals(parser.getName())) {

					// Consumes events up to the phone_memo_list end tag. Field tags are matched at
					// any depth inside the list and go to the memo most recently opened.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						parserEvent = parser.next();

						// 종료태그
						if (parserEvent == XmlPullParser.END_TAG && "phone_memo_list".equals(parser.getName())) {
							break;
						} else if (parserEvent == XmlPullParser.START_TAG && "phone_memo".equals(parser.getName())) {
							addMemo();
							// Size minus one is the memo just appended, which holds even when
							// memos kept items from an earlier parse.
							memoIdx = getMemoCount() - 1;
							// 리스트 아이템 개별 속성
						} else if (parserEvent == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								// The index text is converted by the session with -1 as the
								// fallback.
								setMemoIndex(memoIdx, session.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "memo_id".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoId(memoIdx, parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "caller_time".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoCallerTime(memoIdx, parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "confirm".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoConfirm(memoIdx, parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoReason(memoIdx, session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "reason_long".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoReasonLong(memoIdx, session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoTitle(memoIdx, session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "caller_number".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoCallerNumber(memoIdx, parser.getText());
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "body".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoBody(memoIdx, session.urlDecode(parser.getText()));
							}
						} else if (parserEvent == XmlPullParser.START_TAG && "sender_name".equals(parser.getName())) {
							parserEvent = parser.next();
							if (parserEvent == XmlPullParser.TEXT) {
								setMemoSenderName(memoIdx, session.urlDecode(parser.getText()));
							}
						}
					}

				}

				parserEvent = parser.next();
			}
		} catch (IOException e) {
			// On either error, memos and fields set before it stay as they are, and indexMemos
			// below still runs on the text read so far.
			complete = false;
		} catch (XmlPullParserException e) {
			complete = false;
		}
		
		indexMemos(builder.toString(), session);
		return complete;
	}

	public final void addMemo() {
		memos.add(new Memo());
	}

	public int getMemoCount() {
		return memos.size();
	}

	/**
	 * Scans the raw text rather than parse events. The session locates each phone_memo tag from
	 * pos onward and extracts the phone_memo text starting there, and the memo_id text found
	 * inside that fragment becomes the key.
	 */
	public final void indexMemos(String xmlMemos, LoginSession session) {
		int pos = 0;
		while (true) {
			int startStart = session.indexOfTag("phone_memo", xmlMemos, pos);
			if (startStart == -1)
				break;
			String xmlMemo = session.extractTag("phone_memo", xmlMemos, startStart, true);
			String id = session.extractTag("memo_id", xmlMemo, 0, false);
			memoXmlById.put(id, xmlMemo);
			// pos moves to the start plus the fragment's length, so the next search begins past
			// this memo; the loop ends once indexOfTag returns -1.
			pos = startStart + xmlMemo.length();
		}

	}

	/**
	 * Each setMemo setter writes to the memo at index only while index is below the list size; a
	 * higher index is ignored rather than throwing.
	 */
	public final void setMemoBody(int index, String body) {
		if(memos.size() > index){
			memos.get(index).setBody(body);
		}
	}

	public final void setMemoCallerNumber(int index, String callerNumber) {
		if(memos.size() > index){
			memos.get(index).setCallerNumber(callerNumber);
		}
	}

	public final void setMemoCallerTime(int index, String callerTime) {
		if(memos.size() > index){
			memos.get(index).setCallerTime(callerTime);
		}
	}

	public final void setMemoConfirm(int index, String confirm) {
		if(memos.size() > index){
			memos.get(index).setConfirm(confirm);
		}
	}

	public final void setMemoIndex(int index, int memoIndex) {
		if(memos.size() > index){
			memos.get(index).setIndex(memoIndex);
		}
	}

	public final void setMemoId(int index, String id) {
		
		if(memos.size() > index){
			memos.get(index).setMemoId(id);
		}
	}

	public final void setMemoReason(int index, String reason) {
		if(memos.size() > index){
			memos.get(index).setReason(reason);
		}
	}

	public final void setMemoReasonLong(int index, String reasonLong) {
		if(memos.size() > index){
			memos.get(index).setReasonLong(reasonLong);
		}
	}

	public final void setMemoSenderName(int index, String senderName) {
		if(memos.size() > index){
			memos.get(index).setSenderName(senderName);
		}
	}

	public final void setMemoTitle(int index, String title) {
		if(memos.size() > index){
			memos.get(index).setTitle(title);
		}
	}
	/**
	 * One memo row. Fields keep their defaults, "" and index -1, when their tag is missing or has
	 * no text.
	 */
	public class Memo {
		/**
		 * 아이템 인덱스
		 */
		public int    index      = -1;
		public String memoId     = "";
		public String callerTime = "";
		public String confirm    = "";
		public String reason     = "";
		public String title      = "";
		public String senderName = "";

		/**
		 * 아이템 인덱스
		 */
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getSenderName() {
			return senderName;
		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String getCallerTime() {
			return callerTime;
		}

		public void setCallerTime(String callerTime) {
			this.callerTime = callerTime;
		}

		public String getConfirm() {
			return confirm;
		}

		public void setConfirm(String confirm) {
			this.confirm = confirm;
		}

		public String getMemoId() {
			return memoId;
		}

		public void setMemoId(String memoId) {
			this.memoId = memoId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setBody(String body) {
			
		}

		public void setReasonLong(String reasonLong) {
			
		}

		public void setCallerNumber(String callerNumber) {
			
		}
	}// END CLASS: MEMO

}
