/*
 * Reads one bulletin-list XML response from a stream with an Android pull parser and keeps the
 * result in public fields: the display title, the page number, the next-page flag and a list of
 * Bulletin records. parse walks the events once and reads the simple header tags in place. It
 * hands each bulletin_head found inside bulletin_list to readBulletin, which consumes events up to
 * that element's end tag and returns a filled Bulletin. Display titles, bulletin titles and
 * updated_by values go through session.urlDecode before they are stored, and callers read the
 * results through the getters after parse returns.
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

/* (중요) 전달받은 XML 파일을 파싱을 해서
 * 그 XML 파일안에 담겨 있는 데이터를 각각의
 * 필드들에 저장하는 클래스 */

public class BulletinListParser implements StreamParser {

    /**
     * Keeps its initial empty value when the document has no display_title element or the element
     * has no text.
     */
    public String displayTitle = "";
    /**
     * Stays -1 until a page element with text is read; -1 is also the fallback passed to
     * parseIntOrDefault.
     */
    public int page = -1;
    public boolean hasNextPage = false;
    /**
     * Created once per instance and only appended to, so calling parse twice on one instance puts
     * the second document's bulletins after the first's.
     */
    public List<Bulletin> bulletins = new ArrayList<Bulletin>();

    /**
     * Returns true once END_DOCUMENT is reached and false on an I/O or XML error; in the error
     * case the fields keep whatever had been stored before it.
     */
    @Override
    public boolean parse(LoginSession session, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();//새로운 파일 파싱을 시작
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if( eventType == XmlPullParser.START_TAG ) {

                    //tag는 해당 xml파일로 들어오는 값의 각 이름들
                    String tag = parser.getName();
                    // Tags not named in a case fall through untouched, and the loop moves on to
                    // the next event.
                    switch( tag ) {
                    case "today": {//현재 날짜
                        // The element's text is the next event. For an empty element such as
                        // <page/> that event is END_TAG, so nothing is stored and the default
                        // stays. Either way the event has been consumed, and the next() at the
                        // bottom of the loop steps past it.
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String today = parser.getText();
                            setToday( today );
                        }
                        break;
                    }
                    case "display_title": {//화면에 표시할 제목
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String title = parser.getText();
                            setDisplayTitle( session.urlDecode( title ) );
                        }
                        break;
                    }
                    case "page": {//현재 페이지 번호
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String page = parser.getText();
                            setPage( session.parseIntOrDefault( page, -1 ) );
                        }
                        break;
                    }
                    //다음 페이지 여부 저장
                    case "next_page": {
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String flag = parser.getText();
                            // Boolean.valueOf yields true only for the text "true" in any letter
                            // case, so "1" or "yes" gives false.
                            setHasNextPage( Boolean.valueOf( flag ) );
                        }
                        break;
                    }
                    //bulletin_list태그는 <bulletin_head>~</bulletin_head>들을 가지고 있어서
                    //bulletin_list에 들어오면 bulletin_head가 있기 때문에
                    //bulletin_head에 적용할 메소드를 정하는 부분
                    case "bulletin_list" : {
                        // The loop starts on the bulletin_list start tag itself, which does not
                        // match bulletin_head, and ends only on the bulletin_list end tag, so
                        // bulletin_head elements at any depth inside it are collected in document
                        // order.
                        do {
                            if( eventType == XmlPullParser.START_TAG &&
                                    "bulletin_head".equals( parser.getName() ) ) {
                                // readBulletin leaves the parser on the bulletin_head end tag; it
                                // does not update the local eventType, but the next() just below
                                // overwrites it.
                                Bulletin bulletin = readBulletin( session, parser, eventType );
                                bulletins.add( bulletin );
                            }
                            eventType = parser.next();
                        } while( ! ( eventType == XmlPullParser.END_TAG &&
                                "bulletin_list".equals( parser.getName() ) ) );
                        // Control returns to the outer loop sitting on the bulletin_list end tag,
                        // and the next() below steps past it.
                        break;
                    }}
                }
                eventType = parser.next();//다음 요소로 넘어가는 부분
            }
        } catch( IOException e ) {
            return false;
        } catch( XmlPullParserException e ) {
            return false;
        }
        return true;
    }

    /**
     * eventType must be the current event, which parse passes as the bulletin_head start tag; that
     * first tag matches no case. Each recognised child fills one field, unknown children are
     * ignored, and missing children leave the Bulletin's empty-string or false defaults. Errors
     * are thrown rather than caught, so a failure inside one record makes the whole parse return
     * false.
     */
    public final Bulletin readBulletin( LoginSession session, XmlPullParser parser, int eventType ) throws IOException, XmlPullParserException {
        Bulletin bulletin = new Bulletin();
        do {//bulletin_list에 만족하고<bulletin_head>~</bulletin_head>를 Bulletin에 저장하는 부분 
            if( eventType == XmlPullParser.START_TAG ) {
           	 String tag = parser.getName();
                switch( tag ) {
                case "index": {//목록의 번호
                    // Follows the same pattern as parse: only a TEXT event right after the start
                    // tag is read, and the END_TAG that follows it is stepped over by the next()
                    // at the bottom of the loop.
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String index = parser.getText();
                        // -1 is the fallback handed to parseIntOrDefault for the index text.
                        Bulletin.applyIndex( bulletin, session.parseIntOrDefault( index, -1 ) );
                    }
                    break;
                }
                case "bulletin_id": {//게시물의 id값
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String bulletinId = parser.getText();
                        Bulletin.applyBulletinId( bulletin, bulletinId );
                    }
                    break;
                }
                case "title": {//게시물의 제목
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String title = parser.getText();
                        Bulletin.applyTitle( bulletin, session.urlDecode( title ) );
                    }
                    break;
                }
                case "read_flag": {//게시물 읽음 여부
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String read = parser.getText();
                        // As with next_page, only the text "true" in any letter case marks the
                        // bulletin as read.
                        Bulletin.applyRead( bulletin, Boolean.valueOf( read ) );
                    }
                    break;
                }
                case "comment_number": {//게시물에 달린 답글 수
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String commentNumber = parser.getText();
                        // Kept as the raw text and not converted to a number.
                        Bulletin.applyCommentNumber( bulletin, commentNumber );
                    }
                    break;
                }
                case "updated_by": {//마지막으로 갱신한 사람
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String updatedBy = parser.getText();
                        Bulletin.applyUpdatedBy( bulletin, session.urlDecode( updatedBy ) );
                    }
                    break;
                }
                case "updated_at": {//최근 업데이트 일시
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String updatedAt = parser.getText();
                        // Stored as received, without the URL decoding applied to title and
                        // updated_by.
                        Bulletin.applyUpdatedAt( bulletin, updatedAt );
                    }
                    break;
                }}
            }
            eventType = parser.next();
        } while( ! ( eventType == XmlPullParser.END_TAG &&
                "bulletin_head".equals( parser.getName() ) ) );
        return bulletin;
    }

    public final void setDisplayTitle( String displayTitle ) {
        this.displayTitle = displayTitle;
    }

    public final void setToday( String today ) {
    }

    public final void setPage( int page ) {
        this.page = page;
    }

    public final void setHasNextPage( boolean hasNextPage ) {
        this.hasNextPage = hasNextPage;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    /**
     * Counts what the list holds now, including bulletins from earlier parse calls on this
     * instance.
     */
    public int getBulletinCount() {
        return bulletins.size();
    }

    /**
     * Returns the live list, so changes made by the caller also show in this parser and in
     * getBulletinCount.
     */
    public List<Bulletin> getBulletins() {
        return bulletins;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public int getPage() {
        return page;
    }

    /**
     * Static nested record with public fields; each static apply helper forwards to the matching
     * setter, and readBulletin calls these helpers.
     */
    public static class Bulletin {
        public String bulletinId = "";
        public String title = "";
        public boolean read = false;
        public String commentNumber = "";
        public String updatedBy = "";
        public String updatedAt = "";
        public static void applyIndex( Bulletin bulletin, int index ) {
            bulletin.setIndex( index );
        }
        public static void applyBulletinId( Bulletin bulletin, String bulletinId ) {
            bulletin.setBulletinId( bulletinId );
        }
        public static void applyTitle( Bulletin bulletin, String title ) {
            bulletin.setTitle( title );
        }
        public static void applyRead( Bulletin bulletin, boolean read ) {
            bulletin.setRead( read );
        }
        public static void applyCommentNumber( Bulletin bulletin, String commentNumber ) {
            bulletin.setCommentNumber( commentNumber );
        }
        public static void applyUpdatedBy( Bulletin bulletin, String updatedBy ) {
            bulletin.setUpdatedBy( updatedBy );
        }
        public static void applyUpdatedAt( Bulletin bulletin, String updatedAt ) {
            bulletin.setUpdatedAt( updatedAt );
        }
        public String getBulletinId() {
            return bulletinId;
        }
        public String getTitle() {
            return title;
        }
        public boolean isRead() {
            return read;
        }
        public String getCommentNumber() {
            return commentNumber;
        }
        public String getUpdatedBy() {
            return updatedBy;
        }
        public String getUpdatedAt() {
            return updatedAt;
        }
        public final void setIndex( int index ) {
        }
        public final void setBulletinId( String bulletinId ) {
            this.bulletinId = bulletinId;
        }
        public final void setTitle( String title ) {
            this.title = title;
        }
        public final void setRead( boolean read ) {
            this.read = read;
        }
        public final void setCommentNumber( String commentNumber ) {
            this.commentNumber = commentNumber;
        }
        public final void setUpdatedBy( String updatedBy ) {
            this.updatedBy = updatedBy;
        }
        public final void setUpdatedAt( String updatedAt ) {
            this.updatedAt = updatedAt;
        }
    }
}
