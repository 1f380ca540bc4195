/*
 * Reads a reservation-list XML response with a pull parser, storing a vacancy flag and a list of
 * reservations, each a map keyed INDEX, ID, START_TIME and END_TIME. parseReservations gathers
 * each reservation's four values into locals. Only when all four are non-empty are they copied
 * into currentReservation and saved through saveReservation. The listed flag is shared by the
 * vacant and reservation_list branches, so its final value depends on element order, and no state
 * is reset between calls.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class ReservationListParser {

    // ====================================================================
    // 0. Instance Variables
    // ====================================================================
    public boolean vacant = false;
    /**
     * Each stored map is the one that was current at save time; saveReservation then puts a fresh
     * map in its place, so later put calls never change saved entries.
     */
    public List<Map<String, String>> reservations = new ArrayList<>();
    public Map<String, String> currentReservation = new HashMap<>();
    /**
     * Set true by a vacant element or by any complete reservation, and reset to false when a
     * reservation_list starts. For example, vacant followed by a list with no complete reservation
     * ends false, while a list followed by vacant ends true.
     */
    public boolean listed = false;

    // ====================================================================
    // 1. Setters
    // ====================================================================
    public final void setVacant(boolean vacant) {
        this.vacant = vacant;
    }
    
    public final void setListed(boolean listed) {
        this.listed = listed;
    }

    /**
     * The four put calls must come before saveReservation; any value put afterwards goes into the
     * next reservation's map.
     */
    public final void setIndex(String value) {
        currentReservation.put("INDEX", value);
    }
    
    public final void setFacilityId(String value) {
        currentReservation.put("ID", value);
    }
    
    public final void setStartTime(String value) {
        currentReservation.put("START_TIME", value);
    }
    
    public final void setEndTime(String value) {
        currentReservation.put("END_TIME", value);
    }
    
    public final void saveReservation() {
        reservations.add(currentReservation);
        currentReservation = new HashMap<>();
    }

    // ====================================================================
    // 2. Getters
    // ====================================================================

    public boolean isVacant() {
        return vacant;
    }

    public boolean isListed() {
        return listed;
    }

    public int getReservationCount() {
        return reservations.size();
    }

    /**
     * Delegates to ArrayList.get, so an index outside 0 to count minus one throws
     * IndexOutOfBoundsException.
     */
    public Map<String, String> getReservation(int index) {
        return reservations.get(index);
    }

    // ====================================================================
    // 3.  Parsing
    // ====================================================================

    public boolean parseReservations(LoginSession session, InputStream inputStream) {
        boolean result = false;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // The stream is parsed directly as UTF-8 without being buffered first.
            parser.setInput(inputStream, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Extract the today tag
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // The today text is read into a local and not kept. These checks are separate
                    // ifs, not else-ifs, so the checks that follow see the TEXT event and do not
                    // match.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String today = parser.getText();
                    }
                }

                // Extract the vacant flag
                if (eventType == XmlPullParser.START_TAG && "vacant".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text, such as "1" or "yes", makes vacant false.
                        setVacant(Boolean.parseBoolean(parser.getText()));
                        setListed(true);
                    }
                }

                // Get the reservation list
                if (eventType == XmlPullParser.START_TAG && "reservation_list".equals(parser.getName())) {
                    setListed(false);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "reservation_list".equals(parser.getName())) {
                            break;
                        }

                        if (eventType == XmlPullParser.START_TAG && "reservation".equals(parser.getName())) {
                            // The locals are reset for each reservation element; if a child
                            // element repeats, its last text wins.
                            String index = "";
                            String facility_id = "";
                            String start_time = "";
                            String end_time = "";

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // Ends one reservation at its closing tag; the list loop then
                                // continues with the next event.
                                if (eventType == XmlPullParser.END_TAG && "reservation".equals(parser.getName())) {
                                    break;
                                }

                                if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        index = parser.getText();
                                    }
                                }

                                if (eventType == XmlPullParser.START_TAG && "facility_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        facility_id = parser.getText();
                                    }
                                }

                                if (eventType == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        start_time = parser.getText();
                                    }
                                }

                                if (eventType == XmlPullParser.START_TAG && "end_time".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        end_time = parser.getText();
                                    }
                                }
                            }

                            // A reservation missing any of the four values, or with an empty one,
                            // is dropped without error and does not set listed.
                            if (!index.equals("") && !facility_id.equals("") && !start_time.equals("") && !end_time.equals("")) {
                                setIndex(index);
                                setFacilityId(facility_id);
                                setStartTime(start_time);
                                setEndTime(end_time);
                                setListed(true);
                                saveReservation();
                            }
                        }
                    }
                }

                eventType = parser.next();
            }

            // Reached only when the loop hits END_DOCUMENT without an exception; on an error the
            // method returns false but keeps the reservations saved so far.
            result = true;
        } catch (IOException | XmlPullParserException e) {
            // Nothing to do.
        }

        return result;
    }

}
