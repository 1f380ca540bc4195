/*
 * Turns an XML list response into an in-memory list of users, projects, customers, managers, goods
 * or negotiations, one kind per instance as picked by the list type. parse dispatches on that type
 * to one pull-parsing method. That method walks the document once, records paging and, for goods,
 * price affix text in public fields, and builds a fresh list from the records inside the matching
 * list element. getCount, getItem and clearItems then act on whichever list the current type
 * selects, so a caller parses first and reads after. Names, addresses, prices and similar text
 * pass through the session's urlDecode, while ids, indexes and dates are kept as read.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;
import app.model.Customer;
import app.model.Goods;
import app.model.Manager;
import app.model.Negotiation;
import app.model.Project;
import app.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance keeps state across calls: the six list fields, nextPage and the four price affixes
 * survive from one parse to the next and change only when a later response carries the matching
 * element. All fields are public, so callers may read or assign them directly as well as through
 * the accessors.
 */
public class XmlListParser {

    /**
     * Codes for the list kinds; the constructor and setListType take these raw int values. Any
     * other value, including this one, matches no switch case, so parse returns false without
     * touching the stream, getCount returns 0, getItem returns null and clearItems does nothing.
     */
    private final static int UNKNOWN_LIST = -1;
    private final static int USER_LIST = 1;
    private final static int PROJECT_LIST = 2;
    private final static int CUSTOMER_LIST = 3;
    private final static int MANAGER_LIST = 4;
    private final static int GOODS_LIST = 5;
    private final static int NEGOTIATION_LIST = 6;

    /**
     * Selects the list that parse fills and that getCount, getItem and clearItems act on. Changing
     * it after a parse does not move or clear data; the readers simply look at a different field,
     * which may still be null.
     */
    public int listType = UNKNOWN_LIST;
    /**
     * Changed only when a response holds next_page with text, so a response that lacks it, or has
     * it empty, leaves the value from an earlier parse. The text goes through
     * Boolean.parseBoolean, so only "true" in any letter case gives true; "1" or "yes" give false.
     */
    public boolean nextPage = false;
    /**
     * Text shown around goods prices. Only parseGoods assigns these, from the cost_price_prefix,
     * cost_price_suffix, sales_price_prefix and sales_price_suffix elements after urlDecode. They
     * start empty and keep their last value until another goods response carries the same element.
     */
    public String costPricePrefix = "";
    public String costPriceSuffix = "";
    public String salesPricePrefix = "";
    public String salesPriceSuffix = "";

    /**
     * Each list stays null until a parse meets its list element, which then replaces the field
     * with a new ArrayList instead of appending. Parsing a later response that carries the element
     * therefore replaces the earlier records, while a List object already handed out elsewhere
     * keeps its old contents.
     */
    public List<User> users = null;
    public List<Project> projects = null;
    public List<Customer> customers = null;
    public List<Manager> managers = null;
    public List<Goods> goods = null;
    public List<Negotiation> negotiations = null;

    /**
     * Stores the type only and creates no list, so getCount returns 0 and getItem must wait until
     * a parse has created the list.
     */
    public XmlListParser(int listType) {
        setListType(listType);
    }

    /**
     * Empties the current type's list in place, keeping the same List object, so any holder of
     * that object sees it empty too. A null list or an unknown type leaves everything unchanged,
     * and lists of other types are never touched.
     */
    public void clearItems() {
        switch (listType) {
            case USER_LIST:
                if (users != null)
                    users.clear();
                break;
            case PROJECT_LIST:
                if (projects != null)
                    projects.clear();
                break;
            case CUSTOMER_LIST:
                if (customers != null)
                    customers.clear();
                break;
            case MANAGER_LIST:
                if (managers != null)
                    managers.clear();
                break;
            case GOODS_LIST:
                if (goods != null)
                    goods.clear();
                break;
            case NEGOTIATION_LIST:
                if (negotiations != null)
                    negotiations.clear();
                break;
        }
    }

    /**
     * Needs a parse that created the current type's list and an index from 0 to getCount() - 1. On
     * a null list the call throws NullPointerException, and List.get throws
     * IndexOutOfBoundsException outside that range. The result is typed Object, so the caller
     * casts it to the model class that matches listType; for an unknown type it is null.
     */
    public Object getItem(int index) {
        switch (listType) {
            case USER_LIST:
                return users.get(index);
            case PROJECT_LIST:
                return projects.get(index);
            case CUSTOMER_LIST:
                return customers.get(index);
            case MANAGER_LIST:
                return managers.get(index);
            case GOODS_LIST:
                return goods.get(index);
            case NEGOTIATION_LIST:
                return negotiations.get(index);
        }

        return null;
    }

    /**
     * Holds whatever the last goods response set, or the initial empty string if none has; the
     * other parse methods never change it.
     */
    public String getCostPricePrefix() {
        return costPricePrefix;
    }

    public String getCostPriceSuffix() {
        return costPriceSuffix;
    }

    /**
     * Reports the last next_page value read by any parse on this instance, which is not reset
     * between calls.
     */
    public boolean isNextPage() {
        return nextPage;
    }

    public String getSalesPricePrefix() {
        return salesPricePrefix;
    }

    public String getSalesPriceSuffix() {
        return salesPriceSuffix;
    }

    /**
     * Reads the stream with the method for the current type; an unknown type returns false and
     * leaves the stream unread. None of the parse methods closes in, so closing it stays with the
     * caller.
     */
    public boolean parse(LoginSession loginSession, InputStream in) {
        boolean result = false;

        switch (listType) {
            case USER_LIST:
                result = parseUsers(loginSession, in);
                break;
            case PROJECT_LIST:
                result = parseProjects(loginSession, in);
                break;
            case CUSTOMER_LIST:
                result = parseCustomers(loginSession, in);
                break;
            case MANAGER_LIST:
                result = parseManagers(loginSession, in);
                break;
            case GOODS_LIST:
                result = parseGoods(loginSession, in);
                break;
            case NEGOTIATION_LIST:
                result = parseNegotiations(loginSession, in);
                break;
        }

        return result;
    }

    /**
     * Fills customers from a customer_list element. Returns true once the event loop reaches the
     * end of the document without an IOException or XmlPullParserException, even when no list
     * element was present. On either exception it returns false, and customers may already hold
     * the records read before the failure. Other runtime exceptions, such as those from an
     * unusable index, are not caught and leave the method.
     */
    public final boolean parseCustomers(LoginSession loginSession, InputStream in) {
        boolean result = false;

        try{
            // Each call gets a new parser, so no parse state carries over between responses; the
            // stream is decoded as UTF-8 instead of relying on encoding detection.
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, "UTF-8");

            // The nested list and record loops assign this same eventType variable, so when either
            // of them reaches END_DOCUMENT this condition ends the walk as well. Tag names are
            // compared at any depth, so header tags are picked up wherever they appear outside a
            // customer_list element.
            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                // Header pattern used by every branch here: next() steps onto the element's
                // content and the text is read only if that event is TEXT. For an empty element
                // next() returns END_TAG and no text is read. The return value of next() is not
                // stored in eventType; the for update fetches the event after it.
                if (eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        loginSession.urlDecode(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(xmlParser.getName())) {
                    // Example: <next_page>true</next_page> sets nextPage to true,
                    // <next_page>false</next_page> sets it to false, and <next_page/> calls
                    // nothing, leaving the earlier value.
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setNextPage(Boolean.parseBoolean(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "message".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showMessage(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "customer_list".equals(xmlParser.getName())) {
                    // A fresh list each time a customer_list start tag is met: earlier records in
                    // the field are dropped from it, and a second customer_list in the same
                    // response would discard the first one's records.
                    customers = new ArrayList<Customer>();

                    // Runs until the matching end tag or the end of the document; every event that
                    // is not a customer start tag, such as whitespace text or other elements, is
                    // passed over here.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlParser.next();
                        // Checked before the record test, so the loop stops at the closing tag
                        // even when the list holds no records; an empty customer_list leaves
                        // customers as an empty ArrayList rather than null.
                        if (eventType == XmlPullParser.END_TAG && "customer_list".equals(xmlParser.getName()))
                            break;

                        // The record's fields start as empty strings for each customer, so a field
                        // absent from one record never inherits the value of the previous one.
                        if (eventType == XmlPullParser.START_TAG && "customer".equals(xmlParser.getName())) {
                            String index = "";
                            String customerId = "";
                            String customerName = "";
                            String customerAddress = "";
                            String ownerName = "";
                            String projectId = "";
                            String projectName = "";
                            String department = "";
                            String reportDate = "";

                            // Collects fields until the customer end tag. A field that appears
                            // twice keeps its last value, and tags with other names are ignored.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlParser.next();
                                // The record ends here; eventType holds this END_TAG when control
                                // returns to the list loop, which then reads the next event.
                                if (eventType == XmlPullParser.END_TAG && "customer".equals(xmlParser.getName()))
                                    break;

                                // For example <index>3</index> yields "3", while <index/> makes
                                // next() return END_TAG, leaves index as "" and later causes the
                                // record to be dropped.
                                if (eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        index = xmlParser.getText();

                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(xmlParser.getName())) {
                                    // Ids are kept exactly as read; unlike names and addresses
                                    // they do not go through urlDecode. The project id below is
                                    // handled the same way.
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "customer_address".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerAddress = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "owner_user_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        ownerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "department".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        department = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "daily_report_date".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    // The report date is stored as raw text; no date parsing or
                                    // check happens here.
                                    if (eventType == XmlPullParser.TEXT)
                                        reportDate = xmlParser.getText();
                                }
                            }

                            // A record is kept only when index, id and name are all non-empty, the
                            // name being checked after decoding; other fields may stay "". Dropped
                            // records leave the result unaffected. The index must be decimal
                            // integer text of 0 or more: "4" gives 4, while text like "4a" throws
                            // NumberFormatException and a negative value makes List.add throw
                            // IndexOutOfBoundsException, and neither is caught here.
                            if (!index.equals("") && !customerId.equals("") && !customerName.equals("")) {
                                Customer customer = new Customer(Integer.parseInt(index), customerId, customerName, customerAddress, ownerName,
                                                                    projectId, projectName, department, reportDate);

                                // The index from the response is used as the insert position. An
                                // index within range inserts there and shifts later items right,
                                // so indexes 0, 1, 2 arriving in order keep that order. An index
                                // past the end is clamped: with 3 items and index 7, pos becomes
                                // 3, so the record is appended after the current last item. With an
                                // empty list it becomes 0.
                                int pos = customer.getIndex();
                                // The bound is the size at insert time, so it grows as earlier
                                // records of the same response are added.
                                int size = customers.size();
                                if (pos > size)
                                    pos = size;
                                customers.add(pos, customer);
                            }
                        }
                    }
                }
            }
            // Reached only after the outer loop sees END_DOCUMENT, whether or not any list or
            // record was found.
            result = true;
        } catch (IOException e) {
            // A stream read failure ends the parse with false; records already inserted stay in
            // customers, since the field was assigned before they were read.
            result = false;
        } catch (XmlPullParserException e) {
            // Malformed XML likewise ends with false and keeps the partly built list.
            result = false;
        }

        return result;
    }

    /**
     * Same walk as parseCustomers over a goods_list of goods records, plus four header tags that
     * set the price prefix and suffix fields; this is the only method that writes those fields.
     * Returns false only on IOException or XmlPullParserException, and the affix and list fields
     * keep whatever was set before such a failure.
     */
    public final boolean parseGoods(LoginSession loginSession, InputStream in) {
        boolean result = false;

        try{
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, "UTF-8");

            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        loginSession.urlDecode(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setNextPage(Boolean.parseBoolean(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "message".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showMessage(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "cost_price_prefix".equals(xmlParser.getName())) {
                    // Affix text is decoded and stored; an empty element such as
                    // <cost_price_prefix/> calls no setter and keeps the earlier affix. Like the
                    // other header tags, these are only recognised outside goods_list.
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setCostPricePrefix(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "cost_price_suffix".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setCostPriceSuffix(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "sales_price_prefix".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setSalesPricePrefix(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "sales_price_suffix".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setSalesPriceSuffix(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "goods_list".equals(xmlParser.getName())) {
                    // Replaces any earlier goods list, as in parseCustomers.
                    goods = new ArrayList<Goods>();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlParser.next();
                        // An empty goods_list still leaves goods as an empty list rather than
                        // null.
                        if (eventType == XmlPullParser.END_TAG && "goods_list".equals(xmlParser.getName()))
                            break;

                        // The nine fields reset to "" for each goods record.
                        if (eventType == XmlPullParser.START_TAG && "goods".equals(xmlParser.getName())) {
                            String index = "";
                            String goodsId = "";
                            String goodsName = "";
                            String goodsFamily = "";
                            String customerName = "";
                            String salesPrice = "";
                            String costPrice = "";
                            String ownerName = "";
                            String projectName = "";

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlParser.next();
                                if (eventType == XmlPullParser.END_TAG && "goods".equals(xmlParser.getName()))
                                    break;

                                if (eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        index = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "goods_id".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    // The goods id is stored without urlDecode.
                                    if (eventType == XmlPullParser.TEXT)
                                        goodsId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "goods_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        goodsName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "goods_family".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        goodsFamily = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "sales_price".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    // Prices are decoded and kept as strings; no numeric parsing
                                    // happens, so text such as "1,200" is stored as sent, and the
                                    // prefix and suffix stay in their own fields.
                                    if (eventType == XmlPullParser.TEXT)
                                        salesPrice = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "cost_price".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        costPrice = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "owner_user_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        ownerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectName = loginSession.urlDecode(xmlParser.getText());
                                }
                            }

                            // Kept only with non-empty index, goodsId and goodsName; index follows
                            // the same integer and non-negative rules as in parseCustomers.
                            if (!index.equals("") && !goodsId.equals("") && !goodsName.equals("")) {
                                Goods gs = new Goods(Integer.parseInt(index), goodsId, goodsName, goodsFamily, customerName,
                                                        salesPrice, costPrice, ownerName, projectName);

                                // Same clamped insert as in parseCustomers: with 4 items and index
                                // 10, the record goes to position 4.
                                int pos = gs.getIndex();
                                int size = goods.size();
                                if (pos > size)
                                    pos = size;
                                goods.add(pos, gs);
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            result = false;
        } catch (XmlPullParserException e) {
            result = false;
        }

        return result;
    }

    /**
     * Same walk as parseCustomers over a manager_list of manager records; each record carries the
     * manager's own fields plus customer, owner and project fields. Header handling covers today,
     * display_title, page, next_page and message only, so the price affixes are untouched here.
     */
    public final boolean parseManagers(LoginSession loginSession, InputStream in) {
        boolean result = false;

        try{
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, "UTF-8");

            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        loginSession.urlDecode(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setNextPage(Boolean.parseBoolean(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "message".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showMessage(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "manager_list".equals(xmlParser.getName())) {
                    // Replaces any earlier manager list.
                    managers = new ArrayList<Manager>();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlParser.next();
                        if (eventType == XmlPullParser.END_TAG && "manager_list".equals(xmlParser.getName()))
                            break;

                        // Ten fields, each reset to "" for every manager element.
                        if (eventType == XmlPullParser.START_TAG && "manager".equals(xmlParser.getName())) {
                            String index = "";
                            String managerId = "";
                            String managerName = "";
                            String department = "";
                            String position = "";
                            String customerId = "";
                            String customerName = "";
                            String customerAddress = "";
                            String ownerName = "";
                            String projectName = "";

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlParser.next();
                                if (eventType == XmlPullParser.END_TAG && "manager".equals(xmlParser.getName()))
                                    break;

                                if (eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        index = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(xmlParser.getName())) {
                                    // The manager id and, further down, the customer id are stored
                                    // without urlDecode.
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        managerId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "manager_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        managerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "department".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        department = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "position".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        position = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "customer_address".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerAddress = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "owner_user_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        ownerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectName = loginSession.urlDecode(xmlParser.getText());
                                }
                            }

                            // Kept only with non-empty index, managerId and managerName; index
                            // follows the same integer rules as in parseCustomers.
                            if (!index.equals("") && !managerId.equals("") && !managerName.equals("")) {
                                Manager manager = new Manager(Integer.parseInt(index), managerId, managerName, department, position,
                                                                customerId, customerName, customerAddress, ownerName, projectName);

                                // Worked example of the clamped insert: indexes arriving 2, 0, 1
                                // into an empty list give [2] (2 clamped to 0), then [0, 2], then
                                // [0, 1, 2]. Arriving 2, 1, 0 gives [2], [2, 1], then [0, 2, 1],
                                // so the final order depends on arrival order, not on the index
                                // values alone.
                                int pos = manager.getIndex();
                                int size = managers.size();
                                if (pos > size)
                                    pos = size;
                                managers.add(pos, manager);
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            result = false;
        } catch (XmlPullParserException e) {
            result = false;
        }

        return result;
    }

    /**
     * Same walk as parseCustomers over a negotiation_list of negotiation records, each with name,
     * customer, phase, estimated date, amount, owner and project.
     */
    public final boolean parseNegotiations(LoginSession loginSession, InputStream in) {
        boolean result = false;

        try{
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, "UTF-8");

            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        loginSession.urlDecode(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        xmlParser.getText();
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setNextPage(Boolean.parseBoolean(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "message".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showMessage(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "negotiation_list".equals(xmlParser.getName())) {
                    // Replaces any earlier negotiation list.
                    negotiations = new ArrayList<Negotiation>();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlParser.next();
                        if (eventType == XmlPullParser.END_TAG && "negotiation_list".equals(xmlParser.getName()))
                            break;

                        if (eventType == XmlPullParser.START_TAG && "negotiation".equals(xmlParser.getName())) {
                            String index = "";
                            String negotiationId = "";
                            String negotiationName = "";
                            String customerName = "";
                            String phaseName = "";
                            String estimatedDate = "";
                            String amount = "";
                            String ownerName = "";
                            String projectName = "";

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlParser.next();
                                if (eventType == XmlPullParser.END_TAG && "negotiation".equals(xmlParser.getName()))
                                    break;

                                if (eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        index = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "negotiation_id".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        negotiationId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "negotiation_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        negotiationName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        customerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "phase_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        phaseName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "estimated_date".equals(xmlParser.getName())) {
                                    // The estimated date is stored as read, without decoding or
                                    // date parsing, while the amount below is decoded but also
                                    // kept as a string.
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        estimatedDate = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "amount".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        amount = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "owner_user_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        ownerName = loginSession.urlDecode(xmlParser.getText());
                                } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectName = loginSession.urlDecode(xmlParser.getText());
                                }
                            }

                            // Kept only with non-empty index, negotiationId and negotiationName.
                            if (!index.equals("") && !negotiationId.equals("") && !negotiationName.equals("")) {
                                Negotiation negotiation = new Negotiation(Integer.parseInt(index), negotiationId, negotiationName, customerName,
                                                                            phaseName, estimatedDate, amount, ownerName, projectName);

                                // Duplicate indexes are not merged: two records that both have
                                // index 0 end with the later one at position 0 and the earlier one
                                // shifted to 1, and getCount counts both.
                                int pos = negotiation.getIndex();
                                int size = negotiations.size();
                                if (pos > size)
                                    pos = size;
                                negotiations.add(pos, negotiation);
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            result = false;
        } catch (XmlPullParserException e) {
            result = false;
        }

        return result;
    }

    /**
     * Same walk over a user_list of user records, with a different header set: today and page text
     * go to showToday and showPage undecoded, display_title is not matched, and next_page and
     * message are handled as in the other methods.
     */
    public final boolean parseUsers(LoginSession loginSession, InputStream in) {
        boolean result = false;

        try{
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, "UTF-8");

            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showToday(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showPage(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setNextPage(Boolean.parseBoolean(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "message".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showMessage(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "user_list".equals(xmlParser.getName())) {
                    // Replaces any earlier user list.
                    users = new ArrayList<User>();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlParser.next();
                        if (eventType == XmlPullParser.END_TAG && "user_list".equals(xmlParser.getName()))
                            break;

                        // Four fields, reset to "" for every user element.
                        if (eventType == XmlPullParser.START_TAG && "user".equals(xmlParser.getName())) {
                            String index = "";
                            String userId = "";
                            String userName = "";
                            String projectName = "";

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlParser.next();
                                if (eventType == XmlPullParser.END_TAG && "user".equals(xmlParser.getName()))
                                    break;

                                if (eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        index = xmlParser.getText();

                                } else if (eventType == XmlPullParser.START_TAG && "user_id".equals(xmlParser.getName())) {
                                    // The user id is stored without urlDecode; the user and
                                    // project names are decoded.
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        userId = xmlParser.getText();

                                } else if (eventType == XmlPullParser.START_TAG && "user_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        userName = loginSession.urlDecode(xmlParser.getText());

                                } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectName = loginSession.urlDecode(xmlParser.getText());
                                }
                            }

                            // Kept only with non-empty index, userId and userName; projectName may
                            // stay empty.
                            if (!index.equals("") && !userId.equals("") && !userName.equals("")) {
                                User user = new User(Integer.parseInt(index), userId, userName, projectName);

                                // Same clamped insert as in parseCustomers: with 2 users and index
                                // 5, the user goes to position 2.
                                int pos = user.getIndex();
                                int size = users.size();
                                if (pos > size)
                                    pos = size;
                                users.add(pos, user);
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            result = false;
        } catch (XmlPullParserException e) {
            result = false;
        }

        return result;
    }


    /**
     * Same walk as parseUsers, including showToday and showPage, over a project_list whose project
     * records hold only index, id and name.
     */
    public final boolean parseProjects(LoginSession loginSession, InputStream in) {
        boolean result = false;

        try{
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, "UTF-8");

            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showToday(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showPage(xmlParser.getText());
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        setNextPage(Boolean.parseBoolean(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "message".equals(xmlParser.getName())) {
                    if (xmlParser.next() == XmlPullParser.TEXT)
                        showMessage(loginSession.urlDecode(xmlParser.getText()));
                } else if (eventType == XmlPullParser.START_TAG && "project_list".equals(xmlParser.getName())) {
                    // Replaces any earlier project list.
                    projects = new ArrayList<Project>();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlParser.next();
                        if (eventType == XmlPullParser.END_TAG && "project_list".equals(xmlParser.getName()))
                            break;

                        if (eventType == XmlPullParser.START_TAG && "project".equals(xmlParser.getName())) {
                            String index = "";
                            String projectId = "";
                            String projectName = "";

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlParser.next();
                                if (eventType == XmlPullParser.END_TAG && "project".equals(xmlParser.getName()))
                                    break;

                                if (eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        index = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectId = xmlParser.getText();
                                } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())) {
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT)
                                        projectName = loginSession.urlDecode(xmlParser.getText());
                                }
                            }

                            // All three fields must be non-empty, so a project record lacking any
                            // of them is dropped.
                            if (!index.equals("") && !projectId.equals("") && !projectName.equals("")) {
                                Project project = new Project(Integer.parseInt(index), projectId, projectName);

                                // Example with indexes starting at 1: records 1, 2, 3 arriving in
                                // order into an empty list go to positions 0, 1, 2 (1 clamped to
                                // 0, 2 clamped to 1, 3 clamped to 2), so getItem(0) returns the
                                // project with index 1.
                                int pos = project.getIndex();
                                int size = projects.size();
                                if (pos > size)
                                    pos = size;
                                projects.add(pos, project);
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            result = false;
        } catch (XmlPullParserException e) {
            result = false;
        }

        return result;
    }

    /**
     * The affix setters assign the public field with no check, so null is accepted as well and
     * would be returned by the matching getter.
     */
    public final void setCostPricePrefix(String str) {
        costPricePrefix = str;
    }

    public final void setCostPriceSuffix(String str) {
        costPriceSuffix = str;
    }

    public final void showMessage(String str) {
        ;
    }

    /**
     * Called only from the next_page header branches; nothing in this class resets nextPage to
     * false.
     */
    public final void setNextPage(boolean value) {
        nextPage = value;
    }

    public final void showPage(String str) {
        ;
    }

    public final void setSalesPricePrefix(String str) {
        salesPricePrefix = str;
    }

    public final void setSalesPriceSuffix(String str) {
        salesPriceSuffix = str;
    }

    /**
     * Switches which list the readers use without clearing or re-creating any list; lists parsed
     * under another type stay in their fields.
     */
    public final void setListType(int value) {
        listType = value;
    }

    public final void showToday(String str) {
        ;
    }

    /**
     * Returns 0 for a null list or an unknown type, so while listType is unchanged a loop from 0
     * to getCount() - 1 calling getItem never reaches a null list or an index past the end.
     */
    public int getCount() {
        switch (listType) {
            case USER_LIST:
                return users != null ? users.size() : 0;
            case PROJECT_LIST:
                return projects != null ? projects.size() : 0;
            case CUSTOMER_LIST:
                return customers != null ? customers.size() : 0;
            case MANAGER_LIST:
                return managers != null ? managers.size() : 0;
            case GOODS_LIST:
                return goods != null ? goods.size() : 0;
            case NEGOTIATION_LIST:
                return negotiations != null ? negotiations.size() : 0;
        }

        return 0;
    }
}
