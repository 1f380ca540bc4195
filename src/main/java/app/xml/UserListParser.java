/*
 * Parses a user-list XML response from a stream into a display title, a board-level auth flag and
 * a list of User records. parse switches on each start tag and reads the header values in place.
 * It passes each user element inside user_list to readUser, which consumes events up to that
 * user's end tag and returns the filled record. Users are appended in document order to a list
 * created with the instance.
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

public class UserListParser implements StreamParser {

    public String displayTitle = "";
    /**
     * Set from the bulletin_auth element; true only for the text "true" in any letter case,
     * otherwise false.
     */
    public boolean auth = false;
    /**
     * Created once and only appended to, so a second parse on the same instance adds its users
     * after the first result.
     */
    public List<User> users = new ArrayList<User>();

    /**
     * Walks the document once. An I/O or XML error ends the walk and returns false, and the fields
     * keep whatever was read before the error.
     */
    @Override
    public boolean parse( LoginSession session, InputStream in ) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput( in, "UTF-8" );
            int eventType = parser.getEventType();
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                if( eventType == XmlPullParser.START_TAG ) {
                    String tag = parser.getName();
                    // Tags not named in a case are passed over, and the loop moves to the next
                    // event.
                    switch( tag ) {
                    case "today": {
                        // The text is the next event. An empty element gives END_TAG here, the
                        // field keeps its default, and the next() at the bottom of the loop steps
                        // past that event.
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String today = parser.getText();
                            setToday( today );
                        }
                        break;
                    }
                    case "display_title": {
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String title = parser.getText();
                            setDisplayTitle( session.urlDecode( title ) );
                        }
                        break;
                    }
                    case "bulletin_auth": {
                        if( parser.next() == XmlPullParser.TEXT ) {
                            String auth = parser.getText();
                            setAuth( Boolean.valueOf( auth ) );
                        }
                        break;
                    }
                    case "user_list" : {
                        // Starts on the user_list start tag, which is not user, and runs until the
                        // user_list end tag, collecting user elements at any depth.
                        do {
                            if( eventType == XmlPullParser.START_TAG &&
                                    "user".equals( parser.getName() ) ) {
                                // readUser leaves the parser on the user end tag, and the next()
                                // below moves past it.
                                User user = readUser( session, parser, eventType );
                                users.add( user );
                            }
                            eventType = parser.next();
                        } while( ! ( eventType == XmlPullParser.END_TAG &&
                                "user_list".equals( parser.getName() ) ) );
                        break;
                    }}
                }
                eventType = parser.next();
            }
        } catch( IOException e ) {
            return false;
        } catch( XmlPullParserException e ) {
            return false;
        }
        return true;
    }

    /**
     * eventType must be the current event, which is the user start tag when called from parse;
     * that tag matches no case. Exceptions propagate, so a failure inside one user makes parse
     * return false.
     */
    public final User readUser( LoginSession session, XmlPullParser parser, int eventType ) throws IOException, XmlPullParserException {
        User user = new User();
        do {
            if( eventType == XmlPullParser.START_TAG ) {
                String tag = parser.getName();
                switch( tag ) {
                case "index": {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String index = parser.getText();
                        User.applyIndex( user, session.parseIntOrDefault( index, -1 ) );
                    }
                    break;
                }
                case "user_id": {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String userId = parser.getText();
                        User.applyUserId( user, userId );
                    }
                    break;
                }
                case "user_name": {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String userName = parser.getText();
                        User.applyUserName( user, session.urlDecode( userName ) );
                    }
                    break;
                }
                case "auth": {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String auth = parser.getText();
                        // Per-user auth is an int, with 0 as the fallback handed to
                        // parseIntOrDefault; it is separate from the boolean bulletin_auth.
                        User.applyAuth( user, session.parseIntOrDefault( auth, 0 ) );
                    }
                    break;
                }
                case "time": {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String time = parser.getText();
                        // Stored raw, without URL decoding.
                        User.applyTime( user, time );
                    }
                    break;
                }}
            }
            // Also steps past the END_TAG of a field just read, so the loop condition only stops
            // on the user end tag.
            eventType = parser.next();
        } while( ! ( eventType == XmlPullParser.END_TAG &&
                "user".equals( parser.getName() ) ) );
        return user;
    }

    public final void setDisplayTitle( String displayTitle ) {
        this.displayTitle = displayTitle;
    }

    public final void setAuth( boolean auth ) {
        this.auth = auth;
    }

    public final void setToday( String today ) {
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public List<User> getUsers() {
        // Returns the live list, so changes made by the caller also show in this parser.
        return users;
    }

    public boolean isAuth() {
        return auth;
    }

    /**
     * Inner class whose static apply helpers each forward to the matching setter; readUser calls
     * these helpers.
     */
    public class User {
        public String userId = "";
        public String userName = "";
        public String time = "";
        public int auth = 0;

        public static void applyIndex( User user, int index ) {
            user.setIndex( index );
        }
        public static void applyUserId( User user, String userId ) {
            user.setUserId( userId );
        }
        public static void applyUserName( User user, String userName ) {
            user.setUserName( userName );
        }
        public static void applyAuth( User user, int auth ) {
            user.setAuth( auth );
        }
        public static void applyTime( User user, String time ) {
            user.setTime( time );
        }

        public int getAuth() {
            return auth;
        }
        public String getTime() {
            return time;
        }
        public String getUserId() {
            return userId;
        }
        public String getUserName() {
            return userName;
        }

        public final void setIndex( int index ) {
        }
        public final void setUserId( String userId ) {
            this.userId = userId;
        }
        public final void setUserName( String userName ) {
            this.userName = userName;
        }
        public final void setAuth( int auth ) {
            this.auth = auth;
        }
        public final void setTime( String time ) {
            this.time = time;
        }
    }
}
