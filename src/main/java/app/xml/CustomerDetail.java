/*
 * Reads one customer-detail XML response into this object. parse pulls events from an
 * XmlPullParser and sends each recognised tag's text to a scalar field, to a FormItem in
 * displayItems, or to an entry in one of five lists. Each list entry is appended by an add method
 * when its opening tag appears. Later fields reach it through position-based setters, with parse
 * holding the newest position. parseOptionSelect takes over inside option_select and hands the
 * parser back at its closing tag. The entry types are inner classes, so each entry belongs to the
 * CustomerDetail that created it.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.form.FormViewBuilder;
import app.form.FormViewBuilder.FormItem;
import app.form.LoginSession;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one parsed response: customer-level strings, the display items, and lists of managers,
 * reports, schedules, negotiations and history entries. parse mutates the public fields directly,
 * and nothing here is synchronized.
 */
public class CustomerDetail {
    /**
     * Scalar strings start empty and stay empty when their tag is missing or has no text.
     */
    public String today = "";
    /**
     * Set only from a display_title that the top-level loop of parse meets. One placed inside
     * customer is never read, because the customer branch consumes that whole subtree and has no
     * display_title case. A later display_title with text replaces an earlier one.
     */
    public String displayTitle = "";
    /**
     * Taken from cmn_m_customer_id only when that tag sits in customer outside the handled lists
     * and display_item. Inside sfa_report_list or schedule_list the same tag goes to that list's
     * entry. Inside manager_list, negotiation_list, history_list or display_item it has no branch
     * and is skipped. The text is stored without decoding or trimming.
     */
    public String customerId = "";
    /**
     * Set only by can_edit and can_delete tags outside the handled list elements. Tags of the same
     * names inside a report or schedule go to that entry.
     */
    public String canEdit = "";
    /**
     * Raw can_delete text from the customer level, replaced by any later customer-level can_delete
     * that has text. Inside schedule_list the same tag goes to setSchedulTcanDelete instead. In
     * the other handled lists and in display_item it matches no branch.
     */
    public String canDelete = "";
    /**
     * Items are kept in document order. getDisplayItem looks them up by the number read from their
     * index tag, not by position.
     */
    public List<FormItem> displayItems = new ArrayList<>();
    /**
     * Filled only by the manager_list branch of parse, one entry per manager start tag, across
     * every manager_list in every call on this instance. addManager adds to this field directly
     * and getManagerCount reads it with no null check. Reassigning it to null therefore makes the
     * next manager tag throw NullPointerException, which parse does not catch.
     */
    public List<Manager> managers = new ArrayList<>();
    /**
     * Holds one entry per sfa_report_head start tag across every sfa_report_list this instance has
     * parsed. The setSfaReport methods find an entry by its position in this list, not by the
     * number read from its index tag, so the two can differ. For example, after a previous parse
     * left three reports, the first new one sits at position 3 whatever its index tag says.
     */
    public List<SfaReport> sfaReports = new ArrayList<>();
    /**
     * Raw text of more_sfa_report. It stays empty when the tag is absent or empty.
     */
    public String moreSfaReport = "";
    /**
     * Filled only by schedule start tags inside schedule_list; a schedule tag anywhere else in
     * customer matches no branch. The setSchedule and setSchedulT methods address entries by their
     * position here. If a second schedule_list appears, its entries follow those of the first:
     * after three schedules, the next one sits at position 3.
     */
    public List<Schedule> schedules = new ArrayList<>();
    /**
     * Filled only by negotiation start tags inside negotiation_list. more_negotiation is read at
     * the customer level into its own string and never adds an entry here, so this list's size and
     * that string are independent.
     */
    public List<Negotiation> negotiations = new ArrayList<>();
    /**
     * Raw text of more_negotiation. It stays empty when the tag is absent or empty.
     */
    public String moreNegotiation = "";
    /**
     * Filled only by history start tags inside history_list. Apart from index and the three text
     * fields, no tag inside a history has a branch, so any other data the response puts there is
     * dropped.
     */
    public List<HistoryEntry> histories = new ArrayList<>();

    /**
     * The new entry starts with empty strings and index -1. parse then writes each field to the
     * newest position.
     */
    public final void addManager() {
        // Manager here is the inner class declared below, which shadows any other type of that
        // name inside this class. Creating it from an instance method binds it to this
        // CustomerDetail.
        Manager manager = new Manager();
        // Appending fixes the entry's position. parse reads getManagerCount() - 1 right after this
        // call and sends every later manager field there, so no other add to managers may run
        // between the two.
        managers.add(manager);
    }

    /**
     * parse calls this at each sfa_report_head start tag. It then takes getSfaReportCount() - 1 as
     * the position for the report fields that follow, until the next head or the end of the list.
     */
    public final void addSfaReport() {
        SfaReport report = new SfaReport();
        sfaReports.add(report);
    }

    /**
     * Writes to the report at position index, which parse sets to the report opened by the latest
     * sfa_report_head.
     */
    public final void setSfaReportDailyReportId(int index, String value) {
        // The size check is the only guard, so a position past the end is ignored silently while a
        // negative one is not. With 2 reports, index 2 writes nothing because 2 > 2 fails. Index
        // -1 passes 2 > -1, and get(-1) throws IndexOutOfBoundsException, which parse does not
        // catch. parse itself passes only 0 or a position it has just computed. Every other
        // position-based setter in this class uses the same check.
        if (sfaReports.size() > index) {
            sfaReports.get(index).setDailyReportId(value);
        }
    }

    /**
     * Suppose sfa_report_list carries status_id before its first sfa_report_head. index is then
     * still 0. On an empty list, 0 > 0 fails and the value is dropped. If an earlier list already
     * added reports, the value lands on report 0 instead.
     */
    public final void setSfaReportStatusId(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setStatusId(value);
        }
    }

    /**
     * parse decodes status_label with urlDecode before passing it here. status_id and
     * evaluation_id arrive exactly as read.
     */
    public final void setSfaReportStatusLabel(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setStatusLabel(value);
        }
    }

    public final void setSfaReportEvaluationId(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setEvaluationId(value);
        }
    }

    /**
     * report_user_id arrives raw. report_user_name, handled by setSfaReportUserName, is decoded
     * first.
     */
    public final void setSfaReportUserId(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setUserId(value);
        }
    }

    /**
     * Stores already decoded text in the report's userName, which getUserName returns.
     */
    public final void setSfaReportUserName(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setUserName(value);
        }
    }

    /**
     * report_date text is passed as read, with no date parsing or decoding, so whatever format the
     * server sends reaches the report unchanged.
     */
    public final void setSfaReportDate(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setReportDate(value);
        }
    }

    public final void setSfaReportScheduleDate(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setScheduleDate(value);
        }
    }

    /**
     * schedule_title is urlDecoded by parse before this call. The title tag inside schedule_list
     * goes to setSchedulTtitle instead.
     */
    public final void setSfaReportScheduleTitle(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setScheduleTitle(value);
        }
    }

    /**
     * customer_name inside sfa_report_list lands here decoded. Inside schedule_list the same tag
     * goes to setScheduleCustomerName, and at the customer level it matches no branch at all.
     */
    public final void setSfaReportCustomerName(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setCustomerName(value);
        }
    }

    public final void setSfaReportManagerName(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setManagerName(value);
        }
    }

    public final void setSfaReportChecked(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setChecked(value);
        }
    }

    public final void setSfaReportSelf(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setSelf(value);
        }
    }

    /**
     * Receives can_edit only from inside sfa_report_list. The customer-level flag goes through
     * setCanEdit, so a report's permission text never overwrites the customer's.
     */
    public final void setSfaReportCanEdit(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setCanEdit(value);
        }
    }

    /**
     * Stores the number read from the report's index tag, or the -1 default given to
     * parseIntOrDefault. The first argument is the separate list position used to find the report,
     * so position 0 may well carry index 5.
     */
    public final void setSfaReportIndex(int index, int value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setIndex(value);
        }
    }

    /**
     * parse calls this at each schedule start tag inside schedule_list. It then uses
     * getScheduleCount() - 1 as the position until the next schedule tag or the end of the list.
     */
    public final void addSchedule() {
        Schedule schedule = new Schedule();
        schedules.add(schedule);
    }

    public final void setScheduleManagerId(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setManagerId(value);
        }
    }

    /**
     * manager_name inside schedule_list is urlDecoded by parse before it reaches here. The same
     * tag inside manager_list goes to setManagerName, and inside sfa_report_list it goes to
     * setSfaReportManagerName.
     */
    public final void setScheduleManagerName(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setManagerName(value);
        }
    }

    public final void setScheduleCustomerId(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setCustomerId(value);
        }
    }

    public final void setScheduleCustomerName(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setCustomerName(value);
        }
    }

    public final void setScheduleColor(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setColor(value);
        }
    }

    /**
     * schedule_id text is stored raw, with no decoding or trimming.
     */
    public final void setScheduleScheduleId(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setScheduleId(value);
        }
    }

    /**
     * start_time is passed as read, without parsing or trimming, so the entry holds the server's
     * own text. end_time follows the same path through setScheduleEndTime.
     */
    public final void setScheduleStartTime(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setStartTime(value);
        }
    }

    public final void setScheduleEndTime(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setEndTime(value);
        }
    }

    /**
     * The number comes from the schedule's index tag, with -1 as the default passed to
     * parseIntOrDefault. The position argument is separate, so position 0 may hold a schedule
     * numbered 4.
     */
    public final void setScheduleIndex(int index, int value) {
        if (schedules.size() > index) {
            schedules.get(index).setIndex(value);
        }
    }

    public final void setScheduleAllDay(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setAllDay(value);
        }
    }

    /**
     * parse urlDecodes the type text before calling this. color and allday are passed raw.
     */
    public final void setSchedulTtype(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setType(value);
        }
    }

    /**
     * A title inside schedule_list but before its first schedule tag uses position 0. On a first
     * parse that position is empty and the title is dropped. Otherwise it goes to the first
     * schedule of an earlier list.
     */
    public final void setSchedulTtitle(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setTitle(value);
        }
    }

    public final void setSchedulTcanView(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setCanView(value);
        }
    }

    public final void setSchedulTcanEdit(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setCanEdit(value);
        }
    }

    public final void setSchedulTcanDelete(int index, String value) {
        if (schedules.size() > index) {
            schedules.get(index).setCanDelete(value);
        }
    }

    /**
     * parse calls this at each negotiation start tag and then targets getNegotiationCount() - 1
     * until the next negotiation tag.
     */
    public final void addNegotiation() {
        Negotiation negotiation = new Negotiation();
        negotiations.add(negotiation);
    }

    /**
     * negotiation_id text is stored raw, with no decoding.
     */
    public final void setNegotiationId(int index, String value) {
        if (negotiations.size() > index) {
            negotiations.get(index).setNegotiationId(value);
        }
    }

    /**
     * negotiation_name arrives already decoded and goes to the entry's negotiationName.
     */
    public final void setNegotiationName(int index, String value) {
        if (negotiations.size() > index) {
            negotiations.get(index).setNegotiationName(value);
        }
    }

    /**
     * important text is stored as read. The entry keeps it as a string with no conversion to a
     * boolean, so callers compare text.
     */
    public final void setNegotiationImportant(int index, String value) {
        if (negotiations.size() > index) {
            negotiations.get(index).setImportant(value);
        }
    }

    public final void setNegotiationAmount(int index, String value) {
        if (negotiations.size() > index) {
            negotiations.get(index).setAmount(value);
        }
    }

    public final void setNegotiationEstimatedDate(int index, String value) {
        if (negotiations.size() > index) {
            negotiations.get(index).setEstimatedDate(value);
        }
    }

    /**
     * Unlike the other index setters, this goes through the static Negotiation.applyIndex. That
     * method calls setIndex on the entry, so the result is the same as calling setIndex directly.
     */
    public final void setNegotiationIndex(int index, int value) {
        if (negotiations.size() > index) {
            Negotiation.applyIndex(negotiations.get(index), value);
        }
    }

    /**
     * owner_user_name reaches this already decoded and is kept in the entry's ownerUserName.
     */
    public final void setNegotiationOwnerUserName(int index, String value) {
        if (negotiations.size() > index) {
            negotiations.get(index).setOwnerUserName(value);
        }
    }

    /**
     * Called at each history start tag. parse then targets getHistoryCount() - 1 until the next
     * history tag.
     */
    public final void addHistory() {
        HistoryEntry history = new HistoryEntry();
        histories.add(history);
    }

    /**
     * Stores the number read from the history's index tag, not its position. An entry with no
     * index tag keeps -1.
     */
    public final void setHistoryIndex(int index, int value) {
        if (histories.size() > index) {
            histories.get(index).setIndex(value);
        }
    }

    /**
     * modified arrives decoded and is kept as text, with no date parsing.
     */
    public final void setHistoryModified(int index, String value) {
        if (histories.size() > index) {
            histories.get(index).setModified(value);
        }
    }

    public final void setHistoryUpdatedByName(int index, String value) {
        if (histories.size() > index) {
            histories.get(index).setUpdatedByName(value);
        }
    }

    public final void setHistoryUpdatedAtFormat(int index, String value) {
        if (histories.size() > index) {
            histories.get(index).setUpdatedAtFormat(value);
        }
    }

    /**
     * Receives cmn_m_manager_id from inside manager_list, stored raw. The same tag inside
     * sfa_report_list or schedule_list goes to those entries instead.
     */
    public final void setManagerId(int index, String value) {
        if (managers.size() > index) {
            managers.get(index).setManagerId(value);
        }
    }

    /**
     * Unlike its neighbours, this setter is not final. A subclass can override it, and parse,
     * which calls it for each manager_name inside manager_list, would then run the override.
     */
    public void setManagerName(int index, String value) {
        if (managers.size() > index) {
            managers.get(index).setManagerName(value);
        }
    }

    public final void setManagerDepartment(int index, String value) {
        if (managers.size() > index) {
            managers.get(index).setDepartment(value);
        }
    }

    /**
     * manager_link inside manager_list lands here raw. Inside display_item the same tag goes to
     * the item's setAuxCode, and inside an option choice it goes to setChoiceTip.
     */
    public final void setManagerLink(int index, String value) {
        if (managers.size() > index) {
            managers.get(index).setManagerLink(value);
        }
    }

    /**
     * The value is the manager's number from its index tag, or the -1 default. The first argument
     * is its list position: after a previous parse left two managers, the next one sits at
     * position 2 whatever its number.
     */
    public final void setManagerIndex(int index, int value) {
        if (managers.size() > index) {
            managers.get(index).setIndex(value);
        }
    }

    /**
     * Stores the argument as given, with no decoding or null check. parse passes only text read
     * from more_sfa_report, so getMoreSfaReport returns that raw string.
     */
    public final void setMoreSfaReport(String moreSfaReport) {
        this.moreSfaReport = moreSfaReport;
    }

    /**
     * Works like setMoreSfaReport, for more_negotiation. A null argument from outside replaces the
     * empty default.
     */
    public final void setMoreNegotiation(String moreNegotiation) {
        this.moreNegotiation = moreNegotiation;
    }

    /**
     * Stores the text as parse reads it, without decoding.
     */
    public final void setToday(String today) {
        this.today = today;
    }

    /**
     * Expects decoded text. parse decodes before calling, so a caller that passes raw text stores
     * it raw.
     */
    public final void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public final void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Sets the customer-level flag only. Report flags go through setSfaReportCanEdit.
     */
    public final void setCanEdit(String canEdit) {
        this.canEdit = canEdit;
    }

    public final void setCanDelete(String canDelete) {
        this.canDelete = canDelete;
    }

    public String getToday() {
        return this.today;
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    /**
     * Returns the customer-level can_edit text, or empty when none was read. Report-level flags
     * live on each SfaReport.
     */
    public String getCanEdit() {
        return this.canEdit;
    }

    public String getCanDelete() {
        return this.canDelete;
    }

    // Looks up a display item by the index value read from its "index" element.
    public FormItem getDisplayItem(int index) {
        // The first item whose number matches wins, so duplicate numbers hide later items. Negative
        // numbers are searched too, so -1 can match an item whose index text was stored as -1.
        for (int i = 0; i < getDisplayItemCount(); i++) {
            // getDisplayItemCount is called on every pass, so the bound is always the current
            // size. A null displayItems throws NullPointerException there.
            FormItem item = displayItems.get(i);
            // Compares against getNumberOf, the number parse stored from the item's index tag. For
            // items numbered 3, 5 and 3, a search for 5 returns the second item after two
            // comparisons.
            if (index == item.getNumberOf()) {
                return item;
            }
        }
        // Reached when no item carries the number, including when the list is empty, so callers
        // must check for null.
        return null;
    }

    
    /**
     * Fills this object's public fields from one XML response. The lists are appended to and never
     * cleared, so a second call on the same instance adds entries after those from the first.
     * Scalar fields are overwritten only when their tag appears with text.
     */
    public boolean parse(LoginSession loginSession, InputStream inputStream) {
        // A fresh builder on each call. parse uses it only to create the FormItem that each
        // display_item fills.
        FormViewBuilder builder = new FormViewBuilder();
        // Read and syntax errors end parsing through the catch below, which returns false.
        // Everything collected up to that point stays in the fields.
        try {
            // Shared by every loop below. Each inner loop leaves it at the event that stopped it,
            // normally its own closing tag, and the for loop's update then reads the next event.
            int eventType;
            // A new parser per call, so only the fields carry state from one call to the next.
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is given explicitly, so the stream is decoded as UTF-8.
            parser.setInput(inputStream, "UTF-8");
            // Only today, display_title and customer are recognised at this level. Every list and
            // flag is read inside the customer element. Whitespace between tags arrives as TEXT
            // events and matches none of the branches.
            for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                // Matched only by this top-level loop. A today tag inside customer is consumed by
                // the customer branch and never read.
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // Every field in this method is read the same way. The single event after the
                    // start tag is read, and it is stored only if it is TEXT. An empty element
                    // yields its own END_TAG and leaves the field as it was. A child element
                    // yields a START_TAG that is consumed here and never matched by the loop.
                    // next() merges entity references and CDATA into one TEXT event, so an escaped
                    // value arrives whole.
                    eventType = parser.next();
                    // getText returns the text untrimmed, so whitespace inside the element, such
                    // as a line break before the value, is kept in the stored string.
                    if (eventType == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // The title passes through urlDecode, while today is stored exactly as
                        // received.
                        setDisplayTitle(loginSession.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && "customer".equals(parser.getName())) {
                    // Consumes the whole customer subtree. Each list element below gets its own
                    // inner loop, so tag names that repeat across lists (index, can_edit,
                    // can_delete, cmn_m_customer_id, manager_name, manager_link) are routed by the
                    // element that encloses them. A can_edit outside the handled lists sets
                    // canEdit. One inside sfa_report_list or schedule_list goes to that list's
                    // current entry instead.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // Reads one event per pass. Field branches advance the parser one more
                        // event themselves and list branches run their own loops, so this loop
                        // resumes after whatever they consumed.
                        eventType = parser.next();
                        // Every loop in this method stops at the first closing tag with its own
                        // name and does not count depth. The element must therefore not contain a
                        // nested element of the same name. Each loop also stops at END_DOCUMENT,
                        // so a truncated stream ends all the nested loops.
                        if (eventType == XmlPullParser.END_TAG && "customer".equals(parser.getName())) {
                            // Breaking returns control to the top-level for loop, so a later
                            // customer element in the same document is parsed too. Its scalars
                            // overwrite these, and its entries are appended after these.
                            break;
                        }
                        // This loop does not track depth, so a cmn_m_customer_id inside an
                        // unhandled wrapper element is also read here. Only the handled lists and
                        // display_item shield their own copies.
                        if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCustomerId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCanEdit(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCanDelete(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "display_item".equals(parser.getName())) {
                            // The item joins displayItems only when display_item closes. If the
                            // stream ends first, the partly filled item is dropped. Managers and
                            // list entries behave differently: they are appended at their start
                            // tag and kept even when truncated.
                            FormItem item = builder.createItem();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && "display_item".equals(parser.getName())) {
                                    // Every display_item that closes is added, even one with no
                                    // index tag. Such an item keeps whatever number createItem
                                    // gave it.
                                    displayItems.add(item);
                                    break;
                                }
                                // The number stored here is the key getDisplayItem searches on. -1
                                // is passed as parseIntOrDefault's default.
                                if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setNumber(loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "table_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // table_id, item_id, item_type, required_flag, input_type,
                                        // validate_type, format_id, customer_link and manager_link
                                        // are stored as received. The name, label, value and money
                                        // unit fields pass through urlDecode.
                                        item.setCode(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "item_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setGroupType(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "item_disp_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // item_disp_name, view_disp_name and view_detail_name are
                                        // separate texts. Each is urlDecoded before it is stored
                                        // in its own slot of the item.
                                        item.setLabel(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "view_disp_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setCustomTitle(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "view_detail_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setName(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "item_type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setGroupName(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "required_flag".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setHint(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "input_type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setItemType(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "validate_type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setFormat(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "max_length".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setMinLength(loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "min_length".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setMaxLength(loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "format_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setNote(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "supplement_value".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // supplement_value is decoded before storing, like value
                                        // and view_name.
                                        item.setSupplementValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "view_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAltValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "customer_link".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setMemo(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "money_unit_prefix".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAuxValue(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "money_unit_suffix".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAuxName(loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        item.setAuxCode(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "option_select".equals(parser.getName())) {
                                    // option_select is handed over whole. The helper reads through
                                    // the matching closing tag, so a choice's own index, value,
                                    // customer_link and manager_link tags never reach the display
                                    // item branches above. The event it returns is assigned back
                                    // so this loop's END_DOCUMENT check stays accurate.
                                    eventType = parseOptionSelect(parser, eventType, loginSession, item);
                                }
                            }

                        } else if (eventType == XmlPullParser.START_TAG && "manager_list".equals(parser.getName())) {
                            // index follows the manager most recently opened by a manager tag.
                            // Fields that appear before the first manager tag are aimed at
                            // position 0. Because a manager is appended at its start tag, a
                            // truncated one stays in the list with empty strings and index -1.
                            int index = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // The index variable lives only for this list, so the next
                                // manager_list starts again at 0. Fields placed before its first
                                // manager tag go to the first manager of an earlier list if one
                                // exists, and are dropped otherwise.
                                if (eventType == XmlPullParser.END_TAG && "manager_list".equals(parser.getName())) {
                                    break;
                                }
                                if (eventType == XmlPullParser.START_TAG && "manager".equals(parser.getName())) {
                                    addManager();
                                    // Position of the entry just appended. After two manager tags
                                    // the count is 2 and index is 1, so later fields land on the
                                    // second manager.
                                    index = getManagerCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT && index >= 0) {
                                        setManagerIndex(index, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT && index >= 0) {
                                        setManagerId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT && index >= 0) {
                                        // manager_name and manager_department are decoded here.
                                        // cmn_m_manager_id and manager_link stay raw.
                                        setManagerName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_department".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT && index >= 0) {
                                        setManagerDepartment(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_link".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT && index >= 0) {
                                        setManagerLink(index, parser.getText());
                                    }
                                }
                            }

                        } else if (eventType == XmlPullParser.START_TAG && "sfa_report_list".equals(parser.getName())) {
                            // A report starts only at the sfa_report_head start tag. Fields that
                            // follow that head's closing tag still go to the same report until the
                            // next sfa_report_head appears. The index variable always holds the
                            // position of the newest report.
                            int index = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // As with manager_list, index restarts at 0 for each
                                // sfa_report_list.
                                if (eventType == XmlPullParser.END_TAG && "sfa_report_list".equals(parser.getName())) {
                                    break;
                                }
                                if (eventType == XmlPullParser.START_TAG && "sfa_report_head".equals(parser.getName())) {
                                    addSfaReport();
                                    index = getSfaReportCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // The report's index tag may come before or after its
                                        // other fields. It always goes to the newest report.
                                        setSfaReportIndex(index, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "daily_report_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportDailyReportId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "self".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportSelf(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportCanEdit(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportChecked(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "status_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportStatusId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "status_label".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportStatusLabel(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "evaluation_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportEvaluationId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "report_user_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportUserId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "report_user_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportUserName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "report_date".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportDate(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "schedule_date".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportScheduleDate(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "schedule_title".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportScheduleTitle(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // Inside a report, cmn_m_customer_id goes to that report,
                                        // so it cannot overwrite the customer-level customerId.
                                        setSfaReportCustomerId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportCustomerName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportManagerId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSfaReportManagerName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }

                        } else if (eventType == XmlPullParser.START_TAG && "more_sfa_report".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // Stored without urlDecode. Only a TEXT event counts, so an empty
                                // more_sfa_report leaves any earlier value in place.
                                setMoreSfaReport(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "schedule_list".equals(parser.getName())) {
                            // A schedule starts at the schedule start tag, and later fields go to
                            // it until the next schedule tag. Inside this loop, manager_name,
                            // cmn_m_customer_id, can_edit and can_delete refer to the schedule,
                            // not to the customer.
                            int index = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // index restarts at 0 for each schedule_list, the same rule as for
                                // the other lists.
                                if (eventType == XmlPullParser.END_TAG && "schedule_list".equals(parser.getName())) {
                                    break;
                                }
                                if (eventType == XmlPullParser.START_TAG && "schedule".equals(parser.getName())) {
                                    addSchedule();
                                    index = getScheduleCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleIndex(index, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "color".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleColor(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "schedule_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleScheduleId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleStartTime(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "end_time".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleEndTime(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "allday".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleAllDay(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // type and title are decoded. The id, times, color, allday
                                        // and permission texts are passed raw.
                                        setSchedulTtype(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSchedulTtitle(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_view".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSchedulTcanView(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSchedulTcanEdit(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setSchedulTcanDelete(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "facility_list".equals(parser.getName())) {
                                    // Facilities are not used; skip to the closing tag.
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        // Skipping the whole subtree means no nested tag, whatever
                                        // its name, can match the schedule branches of the
                                        // enclosing loop. A title or index inside a facility
                                        // therefore cannot overwrite the current schedule.
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.END_TAG && "facility_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }

                                } else if (eventType == XmlPullParser.START_TAG && "member_type".equals(parser.getName())) {
                                    // Here and for member_group, allmembers, project_id, memo,
                                    // address, created_by and updated_by, only the next event is
                                    // consumed. The text is dropped.
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "member_group".equals(parser.getName())) {
                                    // As with member_type, only one event is consumed. A child
                                    // element that comes first inside member_group is swallowed,
                                    // while later children are still matched by the schedule
                                    // branches.
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "allmembers".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "member_list".equals(parser.getName())) {
                                    // Members are not used; skip to the closing tag.
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        // Same reason as facility_list: any tag nested in a
                                        // member, such as a name or index, must not be applied to
                                        // the current schedule.
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.END_TAG && "member_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }

                                } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
                                    // The project_id text is consumed and dropped; none of
                                    // Schedule's declared fields holds a project.
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleManagerId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // manager_name inside schedule_list is decoded and goes to
                                        // the current schedule, never to the managers list.
                                        setScheduleManagerName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleCustomerId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setScheduleCustomerName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "memo".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "address".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "created_by".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "updated_by".equals(parser.getName())) {
                                    eventType = parser.next();
                                }
                            }

                        } else if (eventType == XmlPullParser.START_TAG && "negotiation_list".equals(parser.getName())) {
                            // A negotiation starts at the negotiation start tag, and fields go to
                            // the newest one until the next negotiation tag. negotiation_name,
                            // amount and owner_user_name pass through urlDecode. The id, important
                            // flag and estimated date are stored raw.
                            int index = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // index restarts at 0 for each negotiation_list.
                                if (eventType == XmlPullParser.END_TAG && "negotiation_list".equals(parser.getName())) {
                                    break;
                                }
                                if (eventType == XmlPullParser.START_TAG && "negotiation".equals(parser.getName())) {
                                    addNegotiation();
                                    index = getNegotiationCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // The negotiation's number goes through
                                        // setNegotiationIndex, which reaches the entry by way of
                                        // the static applyIndex.
                                        setNegotiationIndex(index, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "negotiation_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setNegotiationId(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "negotiation_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setNegotiationName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "important".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setNegotiationImportant(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "amount".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setNegotiationAmount(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "phase_id".equals(parser.getName())) {
                                    // Here and for certainty_id and detail_information, the text
                                    // is consumed and dropped.
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "estimated_date".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setNegotiationEstimatedDate(index, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "certainty_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "detail_information".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "owner_user_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setNegotiationOwnerUserName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }

                        } else if (eventType == XmlPullParser.START_TAG && "more_negotiation".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // Stored raw. An empty more_negotiation leaves the earlier value
                                // in place.
                                setMoreNegotiation(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "history_list".equals(parser.getName())) {
                            // A history entry starts at the history start tag. modified,
                            // updated_by_name and updated_at_format all pass through urlDecode
                            // before storing.
                            int index = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                // index restarts at 0 for each history_list.
                                if (eventType == XmlPullParser.END_TAG && "history_list".equals(parser.getName())) {
                                    break;
                                }
                                if (eventType == XmlPullParser.START_TAG && "history".equals(parser.getName())) {
                                    addHistory();
                                    index = getHistoryCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setHistoryIndex(index, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "modified".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // modified, like the other history texts, is decoded and
                                        // kept as a string.
                                        setHistoryModified(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "updated_by_name".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setHistoryUpdatedByName(index, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "updated_at_format".equals(parser.getName())) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setHistoryUpdatedAtFormat(index, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }

                        }

                    }

                }

            }

        } catch (IOException | XmlPullParserException e) {
            // Only these two exception types become false, and the exception itself is discarded,
            // so the caller learns that parsing stopped but not why. A NullPointerException, for
            // example from a null loginSession when a decoded tag is met, propagates to the caller
            // instead. So does an IndexOutOfBoundsException.
            return false;
        }
        // True means the loop reached END_DOCUMENT without a caught exception. It does not mean a
        // customer element was present: a document holding only today also returns true.
        return true;
    }

    // Reads the choices of an option_select element; returns the last event type read.
    public final int parseOptionSelect(XmlPullParser xmlPullParser, int i, LoginSession loginSession, FormItem formItem) {
        // i arrives as the START_TAG of option_select. On return it holds the END_TAG of
        // option_select, or END_DOCUMENT if the stream ended first. The caller relies on this to
        // know whether to keep reading.
        while (i != XmlPullParser.END_DOCUMENT) {
            // The try sits inside the loop, so errors in the choices are caught here and never
            // reach the catch in parse.
            try {
                // Events directly under option_select other than an item start tag are read and
                // ignored, so an index or title placed outside any item is dropped.
                i = xmlPullParser.next();
                // Stops at the first closing option_select without counting depth, like the loops
                // in parse, so option_select must not contain another option_select.
                if (i == XmlPullParser.END_TAG && "option_select".equals(xmlPullParser.getName())) {
                    break;
                } else if (i == XmlPullParser.START_TAG && "item".equals(xmlPullParser.getName())) {
                    // addChoice runs at the item start tag, so a choice exists even if the stream
                    // ends inside it. A display item, by contrast, is added only at its closing
                    // tag.
                    formItem.addChoice();
                    // Position of the choice just appended. For the third item it is 2, and every
                    // field up to the matching closing item tag is written to that slot.
                    int choiceCount = formItem.getChoiceCount() - 1;
                    // Exits on the first closing item tag. An element named item nested inside a
                    // choice would end it early, and the choice's remaining fields would then be
                    // read at the option_select level and ignored.
                    while (i != XmlPullParser.END_DOCUMENT) {
                        i = xmlPullParser.next();
                        if (i == XmlPullParser.END_TAG && "item".equals(xmlPullParser.getName())) {
                            break;
                        } else if (i == XmlPullParser.START_TAG && "index".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                // index and checked are parsed as ints with -1 passed as the
                                // default.
                                formItem.setChoiceNumber(choiceCount, loginSession.parseIntOrDefault(xmlPullParser.getText(), -1));
                            }
                        } else if (i == XmlPullParser.START_TAG && "id".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                // id is stored raw. title, value and param1 to param5 pass through
                                // urlDecode. customer_link and manager_link are stored raw.
                                formItem.setChoiceLabel(choiceCount, xmlPullParser.getText());
                            }
                        } else if (i == XmlPullParser.START_TAG && "title".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceValue(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "value".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceDescription(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "checked".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                // checked is stored as the parsed int, not as text, through
                                // setChoiceSelected.
                                formItem.setChoiceSelected(choiceCount, loginSession.parseIntOrDefault(xmlPullParser.getText(), -1));
                            }
                        } else if (i == XmlPullParser.START_TAG && "param1".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceNote(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "param2".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceCaption(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "param3".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceFootnote(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "param4".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceSuffix(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "param5".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoicePrefix(choiceCount, loginSession.urlDecode(xmlPullParser.getText()));
                            }
                        } else if (i == XmlPullParser.START_TAG && "customer_link".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                // A choice's customer_link and manager_link are stored raw on the
                                // choice. The display item's own link tags are read by parse and
                                // go to the item.
                                formItem.setChoiceHint(choiceCount, xmlPullParser.getText());
                            }
                        } else if (i == XmlPullParser.START_TAG && "manager_link".equals(xmlPullParser.getName())) {
                            i = xmlPullParser.next();
                            if (i == XmlPullParser.TEXT) {
                                formItem.setChoiceTip(choiceCount, xmlPullParser.getText());
                            }
                        }
                    }

                }
            } catch (IOException | XmlPullParserException e) {
                // A read or syntax error ends this scan, and the last event read successfully is
                // returned. The caller then goes on calling next() on the same parser. Only
                // parse's own catch finally stops the document.
                break;
            }
        }
        // When the scan ended on an error, this is the last event read before it. That may be a
        // START_TAG or TEXT inside a choice rather than the option_select END_TAG.
        return i;
    }

    /**
     * Not final, so a subclass override changes how far getDisplayItem searches. A null
     * displayItems makes it throw NullPointerException, unlike getSfaReportCount and the other
     * null-checked counts.
     */
    public int getDisplayItemCount() {
        return this.displayItems.size();
    }

    /**
     * parse calls this right after addManager to find the new manager's position.
     */
    public final int getManagerCount() {
        return this.managers.size();
    }

    /**
     * Returns the internal list itself, not a copy, so callers that add or remove entries change
     * this object's state. The other list getters below behave the same way.
     */
    public List<Manager> getManagers() {
        return this.managers;
    }

    /**
     * Receives cmn_m_manager_id read inside sfa_report_list, raw, and finds the report by position
     * like the other report setters.
     */
    public final void setSfaReportManagerId(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setManagerId(value);
        }
    }

    /**
     * Receives cmn_m_customer_id read inside sfa_report_list, raw. This keeps the report's
     * customer id apart from the customer-level customerId.
     */
    public final void setSfaReportCustomerId(int index, String value) {
        if (sfaReports.size() > index) {
            sfaReports.get(index).setCustomerId(value);
        }
    }

    /**
     * parse calls this right after addSfaReport. At that point the list was just added to, so it
     * is not null and the count is at least 1.
     */
    public final int getSfaReportCount() {
        // The field is public and can be reassigned from outside, so it is read once into a local.
        // A null list counts as zero entries. The other count methods follow the same pattern,
        // except getManagerCount, which has no null check.
        List<SfaReport> sfaReports = this.sfaReports;
        if (sfaReports == null) {
            return 0;
        }
        return sfaReports.size();
    }

    /**
     * The live list in parse order: position n here is the entry that the setSfaReport methods
     * address with index n.
     */
    public List<SfaReport> getSfaReports() {
        return this.sfaReports;
    }

    public final int getScheduleCount() {
        List<Schedule> schedules = this.schedules;
        if (schedules == null) {
            return 0;
        }
        return schedules.size();
    }

    /**
     * The live list in parse order, positioned as the setSchedule and setSchedulT methods address
     * it.
     */
    public List<Schedule> getSchedules() {
        return this.schedules;
    }

    public final int getNegotiationCount() {
        List<Negotiation> negotiations = this.negotiations;
        if (negotiations == null) {
            return 0;
        }
        return negotiations.size();
    }

    /**
     * The live list in parse order, positioned as the setNegotiation methods address it.
     */
    public List<Negotiation> getNegotiations() {
        return this.negotiations;
    }

    /**
     * Returns the raw more_negotiation text. It is empty when the tag was absent, unless a caller
     * stored null through setMoreNegotiation.
     */
    public String getMoreNegotiation() {
        return this.moreNegotiation;
    }

    public final int getHistoryCount() {
        List<HistoryEntry> histories = this.histories;
        if (histories == null) {
            return 0;
        }
        return histories.size();
    }

    /**
     * The live list in parse order, positioned as the setHistory methods address it.
     */
    public List<HistoryEntry> getHistories() {
        return this.histories;
    }

    public String getMoreSfaReport() {
        return this.moreSfaReport;
    }

    /**
     * One history row. index stays -1 until an index tag with text is read.
     */
    public class HistoryEntry {
        /**
         * A non-static inner class, so creating one needs an enclosing CustomerDetail. addHistory
         * supplies it implicitly; outside code would write detail.new HistoryEntry().
         */
        public int index = -1;
        /**
         * modified, updatedByName and updatedAtFormat hold urlDecoded text when parse fills them,
         * and stay empty when their tag is missing.
         */
        public String modified = "";
        public String updatedByName = "";
        public String updatedAtFormat = "";

        /**
         * A no-arg constructor with an empty body; each field takes its initial value from its
         * declaration.
         */
        public HistoryEntry() {
        }

        public void setIndex(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }

        public void setModified(String str) {
            this.modified = str;
        }

        public String getModified() {
            return this.modified;
        }

        public void setUpdatedByName(String str) {
            this.updatedByName = str;
        }

        public String getUpdatedByName() {
            return this.updatedByName;
        }

        public void setUpdatedAtFormat(String str) {
            this.updatedAtFormat = str;
        }

        public String getUpdatedAtFormat() {
            return this.updatedAtFormat;
        }
    }

    /**
     * One negotiation row. index stays -1 until an index tag with text is read.
     */
    public class Negotiation {
        /**
         * estimatedDate and important keep raw text. negotiationName and ownerUserName keep
         * decoded text.
         */
        public String estimatedDate = "";
        public String important = "";
        public String negotiationId = "";
        public String negotiationName = "";
        /**
         * -1 marks an entry with no index tag read. The value is set through setIndex, either
         * directly or by applyIndex.
         */
        public int index = -1;
        public String ownerUserName = "";

        public void setNegotiationId(String str) {
            this.negotiationId = str;
        }

        public String getNegotiationId() {
            return this.negotiationId;
        }

        public void setNegotiationName(String str) {
            this.negotiationName = str;
        }

        public String getNegotiationName() {
            return this.negotiationName;
        }

        /**
         * Being final, this cannot be overridden, so applyIndex always runs this body.
         */
        public final void setIndex(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }

        public void setImportant(String str) {
            this.important = str;
        }

        public String getImportant() {
            return this.important;
        }

        public void setEstimatedDate(String str) {
            this.estimatedDate = str;
        }

        public String getEstimatedDate() {
            return this.estimatedDate;
        }

        public void setOwnerUserName(String str) {
            this.ownerUserName = str;
        }

        public String getOwnerUserName() {
            return this.ownerUserName;
        }

        public void setAmount(String str) {
        }

        /**
         * Static form of setIndex, used by setNegotiationIndex.
         */
        public static void applyIndex(Negotiation negotiation, int i) {
            // Delegates to the final setIndex, so it behaves exactly like negotiation.setIndex(i).
            // A null negotiation throws NullPointerException.
            negotiation.setIndex(i);
        }
    }

    /**
     * One schedule row. Only the fields declared here keep values. index stays -1 until set.
     */
    public class Schedule {
        /**
         * startTime and endTime keep the raw text of start_time and end_time.
         */
        public String startTime = "";
        public String endTime = "";
        public String managerName = "";
        public String title = "";
        /**
         * -1 until an index tag with text is read for this schedule.
         */
        public int index = -1;
        public String scheduleId = "";
        public String type = "";

        public void setStartTime(String str) {
            this.startTime = str;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public void setManagerId(String str) {
        }

        public void setCustomerId(String str) {
        }

        public void setAllDay(String str) {
        }

        public void setCanEdit(String str) {
        }

        public void setCanView(String str) {
        }

        public void setCanDelete(String str) {
        }

        public void setColor(String str) {
        }

        public void setCustomerName(String str) {
        }

        public void setIndex(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }

        /**
         * Receives the decoded manager_name of this schedule.
         */
        public void setManagerName(String str) {
            this.managerName = str;
        }

        public String getManagerName() {
            return this.managerName;
        }

        public void setEndTime(String str) {
            this.endTime = str;
        }

        public String getEndTime() {
            return this.endTime;
        }

        public void setScheduleId(String str) {
            this.scheduleId = str;
        }

        public String getScheduleId() {
            return this.scheduleId;
        }

        public void setType(String str) {
            this.type = str;
        }

        public String getType() {
            return this.type;
        }

        public void setTitle(String str) {
            this.title = str;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * One report row. index stays -1 until an index tag with text is read.
     */
    public class SfaReport {
        /**
         * dailyReportId and evaluationId keep raw ids. statusLabel, customerName, userName and
         * scheduleTitle keep decoded text.
         */
        public String dailyReportId = "";
        public String evaluationId = "";
        public String statusLabel = "";
        public String customerName = "";
        public String reportDate = "";
        public String userName = "";
        /**
         * -1 until an index tag with text is read for this report.
         */
        public int index = -1;
        /**
         * The report's own can_edit text, kept apart from the customer-level canEdit.
         */
        public String canEdit = "";
        public String scheduleTitle = "";

        public void setDailyReportId(String str) {
            this.dailyReportId = str;
        }

        public String getDailyReportId() {
            return this.dailyReportId;
        }

        public void setStatusLabel(String str) {
            this.statusLabel = str;
        }

        public String getStatusLabel() {
            return this.statusLabel;
        }

        public void setEvaluationId(String str) {
            this.evaluationId = str;
        }

        public String getEvaluationId() {
            return this.evaluationId;
        }

        public void setUserName(String str) {
            this.userName = str;
        }

        public String getUserName() {
            return this.userName;
        }

        public void setReportDate(String str) {
            this.reportDate = str;
        }

        public String getReportDate() {
            return this.reportDate;
        }

        public void setCanEdit(String str) {
            this.canEdit = str;
        }

        public String getCanEdit() {
            return this.canEdit;
        }

        public void setIndex(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }

        public void setCustomerName(String str) {
            this.customerName = str;
        }

        public String getCustomerName() {
            return this.customerName;
        }

        public void setScheduleTitle(String str) {
            this.scheduleTitle = str;
        }

        public String getScheduleTitle() {
            return this.scheduleTitle;
        }

        public void setChecked(String str) {
        }

        public void setCustomerId(String str) {
        }

        public void setManagerId(String str) {
        }

        public void setManagerName(String str) {
        }

        public void setScheduleDate(String str) {
        }

        public void setSelf(String str) {
        }

        public void setStatusId(String str) {
        }

        public void setUserId(String str) {
        }
    }

    /**
     * One manager entry. managerLink holds the raw text of manager_link from inside manager_list.
     */
    public class Manager {
        /**
         * managerId holds raw cmn_m_manager_id text; managerName holds decoded text.
         */
        public String managerId = "";
        public String managerName = "";
        /**
         * -1 until an index tag with text is read for this manager.
         */
        public int index = -1;
        public String managerLink = "";

        public void setManagerId(String str) {
            this.managerId = str;
        }

        public String getManagerId() {
            return this.managerId;
        }

        public void setManagerName(String str) {
            this.managerName = str;
        }

        public String getManagerName() {
            return this.managerName;
        }

        public void setIndex(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }

        /**
         * Stores the raw manager_link text. A display item's manager_link goes to its FormItem
         * instead.
         */
        public void setManagerLink(String str) {
            this.managerLink = str;
        }

        public String getManagerLink() {
            return this.managerLink;
        }

        public void setDepartment(String str) {
        }
    }
}
