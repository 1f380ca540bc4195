/*
 * Parses a customer-list XML response from a stream into a today string, a display title, a
 * next-page flag and a list of Customer records. parse walks the events once through a chain of
 * tag checks. On customer_list it runs a nested loop that gathers each customer's child values
 * into local strings, drops the record if its index, id or name is empty, and inserts the rest at
 * the slot its index names. The list stays null until a customer_list element has been seen, so
 * callers should check getCustomerCount before calling getCustomer.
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

public class CustomerListParser {

    public String today = "";
    public String displayTitle = "";
    public boolean nextPage = false;
    /**
     * Null until parse meets a customer_list start tag; each such tag replaces it with a fresh
     * list, so only the last customer_list in a document survives.
     */
    public List<Customer> customers = null;

    public void clearCustomers() {
        // Empties the list in place; a null list is left null.
        if( customers != null ) customers.clear();
    }

    public Customer getCustomer( int position ) {
        // Precondition: customers is non-null and position lies from 0 to the count minus one;
        // otherwise the call throws.
        return customers.get( position );
    }

    public int getCustomerCount() {
        // Treats a list that was never created as empty, so it returns 0 until a customer_list has
        // been parsed.
        return customers == null ? 0 : customers.size();
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public boolean isNextPage() {
        return nextPage;
    }

    public String getToday() {
        return today;
    }

    /**
     * Returns true only after reaching END_DOCUMENT. An I/O or XML error is swallowed and false is
     * returned, and the fields keep what was stored before the error.
     */
    public boolean parse( LoginSession session, InputStream in ) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput( in, "UTF-8" );
            int eventType = parser.getEventType();
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                // A branch that reads text consumes the following event itself. An empty element
                // yields END_TAG there instead, nothing is stored, and the next() at the end of
                // the loop moves on.
                if( eventType == XmlPullParser.START_TAG && "today".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        // Stored raw, without URL decoding.
                        today = parser.getText();
                    }
                } else if( eventType == XmlPullParser.START_TAG && "display_title".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String displayTitle = parser.getText();
                        this.displayTitle = session.urlDecode( displayTitle );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "page".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String page = parser.getText();
                        session.parseIntOrDefault( page, -1 );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "next_page".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        // Boolean.parseBoolean gives true only for the text "true" in any letter
                        // case.
                        nextPage = Boolean.parseBoolean( parser.getText() );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "customer_list".equals( parser.getName() ) ) {
                    customers = new ArrayList<Customer>();
                    // Reads until the customer_list end tag; the END_DOCUMENT test stops the loop
                    // if the document ends first.
                    while( eventType != XmlPullParser.END_DOCUMENT ) {
                        eventType = parser.next();
                        if( eventType == XmlPullParser.END_TAG && "customer_list".equals( parser.getName() ) ) {
                            break;
                        } else if( eventType == XmlPullParser.START_TAG && "customer".equals( parser.getName() ) ) {
                            // 여기서 부터 Customer 구성이 된다.
                            String sIndex = "";
                            String customerId = "";
                            String customerName = "";
                            String customerAddress = "";
                            String loginName = "";
                            String memo = "";
                            String smt = "";
                            String createtime = "";
                            // Collects child values until the customer end tag; child tags not
                            // listed here are ignored.
                            while( eventType != XmlPullParser.END_DOCUMENT ) {
                                eventType = parser.next();
                                if( eventType == XmlPullParser.END_TAG && "customer".equals( parser.getName() ) ) {
                                    break;
                                } else if( eventType == XmlPullParser.START_TAG && "index".equals( parser.getName() ) ) {
                                    // eventType is reassigned here so that the loop condition also
                                    // sees an END_DOCUMENT reached right after the start tag.
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        sIndex = parser.getText();
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        customerId = parser.getText();
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "customer_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        customerName = parser.getText();
                                        customerName = session.urlDecode( customerName );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "customer_address".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        customerAddress = parser.getText();
                                        customerAddress = session.urlDecode( customerAddress );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "owner_user_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        // The owner_user_name value is held in loginName and later
                                        // set as ownerUserName.
                                        loginName = parser.getText();
                                        loginName = session.urlDecode( loginName );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "project_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        // The project_name value is held in memo and later set as
                                        // projectName.
                                        memo = parser.getText();
                                        memo = session.urlDecode( memo );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "department".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        // The department value is held in smt and later set as
                                        // department.
                                        smt = parser.getText();
                                        smt = session.urlDecode( smt );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "daily_report_date".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        // The daily_report_date value is held in createtime and is
                                        // not URL-decoded.
                                        createtime = parser.getText();
                                    }
                                }
                            }
                            // continue returns to the customer_list loop, so a customer whose
                            // index, id or decoded name is empty is dropped and never added.
                            if( sIndex.equals( "" ) ) continue;
                            if( customerId.equals( "" ) ) continue;
                            if( customerName.equals( "" ) ) continue;
                            Customer customerItem = new Customer();
                            // -1 is the fallback passed to parseIntOrDefault, and a negative index
                            // is appended under the placement rule below.
                            int index = session.parseIntOrDefault( sIndex, -1 );
                            customerItem.setIndex( index );
                            customerItem.setCustomerId( customerId );
                            customerItem.setCustomerName( customerName );
                            customerItem.setCustomerAddress(customerAddress);
                            customerItem.setOwnerUserName(loginName);
                            customerItem.setProjectName(memo);
                            customerItem.setDepartment(smt);
                            customerItem.setDailyReportDate(createtime);
                            // A negative index appends. An index up to the current size inserts at
                            // that slot and shifts later items. An index past the size is
                            // appended. With 3 items held, index 1 inserts at 1, index 3
                            // appends at 3 and index 7 lands at 3. With 0 items held, index 7
                            // lands at 0.
                            int position = customerItem.getIndex();
                            if( position < 0 ) {
                                position = customers.size();
                            } else if( position > customers.size() ) {
                                position = customers.size();
                            }
                            customers.add( position, customerItem );
                        }
                    }
                }
                // After a customer_list, this steps past its end tag; otherwise it steps past the
                // event just handled.
                eventType = parser.next();
            }
            return true;
        } catch( IOException e ) {
        } catch( XmlPullParserException e ) {
        }
        return false;
    }

    /**
     * Inner (non-static) class, so each instance needs an enclosing CustomerListParser; parse
     * creates them from its own instance. The fields hold -1 and empty strings until parse sets
     * them.
     */
    public class Customer {
        public int index = -1;
        public String customerId = "";
        public String customerName = "";
        public String customerAddress = "";
        public String ownerUserName = "";
        public String projectName = "";
        public String department = "";
        public String dailyReportDate = "";

        public String getCustomerAddress() {
            return customerAddress;
        }
        public String getCustomerId() {
            return customerId;
        }
        public String getCustomerName() {
            return customerName;
        }
        public String getDailyReportDate() {
            return dailyReportDate;
        }
        public String getDepartment() {
            return department;
        }
        public int getIndex() {
            return index;
        }
        public String getOwnerUserName() {
            return ownerUserName;
        }
        public String getProjectName() {
            return projectName;
        }
        public void setCustomerAddress(String customerAddress) {
            this.customerAddress = customerAddress;
        }
        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }
        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }
        public void setDailyReportDate(String dailyReportDate) {
            this.dailyReportDate = dailyReportDate;
        }
        public void setDepartment(String department) {
            this.department = department;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public void setOwnerUserName(String ownerUserName) {
            this.ownerUserName = ownerUserName;
        }
        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }
    }


}
