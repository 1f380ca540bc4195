/*
 * Holds the header values of one document read from XML. parse walks the stream with a pull
 * parser, reading today and display_title wherever they appear outside the header element, and six
 * goods, owner, project and customer values from inside it. Every value except today passes
 * through the session's urlDecode and is stored through the final setters. Fields start empty and
 * parse overwrites one only when its element holds text, so absent elements leave earlier values
 * in place. The getters return whatever parse or the setters last stored.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TicketHeader {
    
    public String today = "";
    public String displayTitle = "";
    public String goodsName = "";
    public String goodsCode = "";
    public String goodsFamily = "";
    public String owner = "";
    public String projectId = "";
    public String customerId = "";
    
    public TicketHeader() {
        super();
    }
    
    public String getCustomerId() {
        return customerId;
    }
    
    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getGoodsFamily() {
        return goodsFamily;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getOwner() {
        return owner;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getToday() {
        return today;
    }

    /**
     * Returns false when reading or parsing fails with IOException or XmlPullParserException;
     * fields set before the failure keep their new values. A document with no matching elements
     * still returns true and changes nothing.
     */
    public boolean parse(final LoginSession aSession, final InputStream aStream) {
        boolean l_result = true;
        XmlPullParser l_parser;
        int l_eventType;
        
        String l_tag_text;
        
        try {
            l_parser = Xml.newPullParser();
            l_parser.setInput(aStream, "UTF-8");
            l_eventType = l_parser.getEventType();
            // Each branch leaves l_eventType on the last event it consumed, and the next call at
            // the bottom of the loop moves past it.
            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                // 開始タグ
                if (l_eventType == XmlPullParser.START_TAG && "today".equals(l_parser.getName())) {
                    // An empty today element gives END_TAG here instead of TEXT, so today keeps
                    // its previous value; the same holds for every field below.
                    l_eventType = l_parser.next();
                    if (l_eventType == XmlPullParser.TEXT) {
                        l_tag_text = l_parser.getText();
                        this.setToday(l_tag_text);
                    }
                }
                else if (l_eventType == XmlPullParser.START_TAG && "display_title".equals(l_parser.getName())) {
                    l_eventType = l_parser.next();
                    if (l_eventType == XmlPullParser.TEXT) {
                        l_tag_text = l_parser.getText();
                        this.setDisplayTitle(aSession.urlDecode(l_tag_text));
                    }
                }
                else if (l_eventType == XmlPullParser.START_TAG && "header".equals(l_parser.getName())) {
                    // Consumes events up to the closing header tag and matches the six child names
                    // at any depth inside it. A today or display_title element inside the header
                    // is not read, because only these six names are checked here.
                    while (l_eventType != XmlPullParser.END_DOCUMENT) {
                        l_eventType = l_parser.next();
                        if (l_eventType == XmlPullParser.END_TAG && "header".equals(l_parser.getName())) break;
                        // After a text is read the event is TEXT, so no later branch can match it;
                        // a repeated child element overwrites the value stored for the earlier
                        // one.
                        if (l_eventType == XmlPullParser.START_TAG && "goods_name".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setGoodsName(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "goods_code".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setGoodsCode(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "goods_family".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setGoodsFamily(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "owner".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setOwner(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "project_id".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setProjectId(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "customer_id".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setCustomerId(aSession.urlDecode(l_tag_text));
                            }
                        }
                    }
                }
                // Also steps past the closing header tag, where the header loop stops without
                // consuming it.
                l_eventType = l_parser.next();
            }
        }
        catch (IOException ex) {
            l_result = false;
        }
        catch (XmlPullParserException ex) {
            l_result = false;
        }
        
        return l_result;
    }

    /**
     * The setters are final, so the calls made by parse always run these plain assignments, even
     * from a subclass.
     */
    public final void setCustomerId(String aCustomerId) {
        customerId = aCustomerId;
    }

    public final void setDisplayTitle(final String aDisplayTitle) {
        displayTitle = aDisplayTitle;
    }

    public final void setGoodsCode(final String aGoodsCode) {
        goodsCode = aGoodsCode;
    }

    public final void setGoodsFamily(String aGoodsFamily) {
        goodsFamily = aGoodsFamily;
    }

    public final void setGoodsName(String aGoodsName) {
        goodsName = aGoodsName;
    }

    public final void setOwner(String aOwner) {
        owner = aOwner;
    }

    public final void setProjectId(String aProjectId) {
        projectId = aProjectId;
    }

    public final void setToday(String aToday) {
        today = aToday;
    }
}
