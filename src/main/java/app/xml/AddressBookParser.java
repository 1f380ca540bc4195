/*
 * Reads an address-book XML response into public fields and lists. parseAddressBook buffers the
 * whole stream as text and walks it with a pull parser. Each recognised element's text goes to an
 * index-based setter, which fills the Member or AddressDetail most recently added to its list.
 * After that pass, parseAddressRecords scans the same buffered text again through LoginSession
 * helpers, pairing each address element's raw text with its address_id for getAddressText to look
 * up later. projects is cleared whenever a new project_list starts, while addresses and
 * addressRecords only grow until clearAddresses or clearAddressRecords is called.
 */
package app.xml;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class AddressBookParser {
    // ====================================================================
    // 0.  Instance Variable
    // ====================================================================
    public String title = "";
    /**
     * Holds the page element's text exactly as received; it stays empty when the element is
     * missing or has no text.
     */
    public String page = "";
    /**
     * Holds the next_page element's text as received, with the same empty default as page.
     */
    public String nextPage = "";
    /**
     * Cleared each time a project_list element starts, so the last project_list in a response
     * decides its contents; values are always written to the entry added last.
     */
    public List<Member> projects = new ArrayList<>();
    /**
     * Grows by one entry per address element and is never cleared during parsing, so a second
     * parse on the same instance appends after the first response's entries.
     */
    public List<AddressDetail> addresses = new ArrayList<>();
    /**
     * Built by a separate text scan in parseAddressRecords, independent of addresses; entries are
     * found by address_id through getAddressText, not by position.
     */
    public List<AddressRecord> addressRecords = new ArrayList<>();

    // ====================================================================
    // 1. Setters
    // ====================================================================

    public final void setToday(String today) {
        // Do nothing.
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setPage(String page) {
        this.page = page;
    }

    public final void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * parseAddressBook takes the list size minus one as the target index right after this call, so
     * the following project fields always go to this new entry.
     */
    public final void addProject() {
        Member namedValue = new Member();
        projects.add(namedValue);
    }

    public final void clearProjects() {
        this.projects.clear();
    }

    /**
     * Each project setter ignores an index at or past the list end, so values met before any
     * project element are dropped: with an empty list, 0 > 0 fails and nothing is set.
     */
    public final void setProjectIndex(int index, int projectIndex) {
        if (this.projects.size() > index) {
            projects.get(index).setIndex(projectIndex);
        }
    }

    public final void setProjectId(int index, String id) {
        if (this.projects.size() > index) {
            projects.get(index).setId(id);
        }
    }

    public final void setProjectName(int index, String name) {
        if (this.projects.size() > index) {
            projects.get(index).setName(name);
        }
    }

    /**
     * AddressDetail is a non-static inner class, so each entry is bound to this parser instance;
     * parsing creates entries only through this method.
     */
    public final void addAddress() {
        AddressDetail address = new AddressDetail();
        addresses.add(address);
    }

    /**
     * parseAddressBook never calls this; a caller reusing the parser must clear first if entries
     * from an earlier response should not remain.
     */
    public void clearAddresses() {
        addresses.clear();
    }

    /**
     * Uses the same bounds rule as the project setters: an index not below the list size is
     * silently ignored rather than throwing.
     */
    public final void setAddressIndex(int index, int addressIndex) {
        if (addresses.size() > index) {
            addresses.get(index).setIndex(addressIndex);
        }
    }

    public final void setAddressId(int index, String addressId) {
        if (addresses.size() > index) {
            addresses.get(index).setAddressId(addressId);
        }
    }

    /**
     * AddressDetail.setCanEdit drops the value. The same holds for canDelete, kana, both mail
     * addresses, every phone and fax number, the zipcode, company address, URL, memo and category
     * name, so none of these can be read back.
     */
    public final void setCanEdit(int index, String canEdit) {
        if (addresses.size() > index) {
            addresses.get(index).setCanEdit(canEdit);
        }
    }

    public final void setCanDelete(int index, String canDelete) {
        if (addresses.size() > index) {
            addresses.get(index).setCanDelete(canDelete);
        }
    }

    /**
     * The name is one of the six values AddressDetail keeps, along with index, address id and
     * company name, department and position.
     */
    public final void setName(int index, String name) {
        if (addresses.size() > index) {
            addresses.get(index).setName(name);
        }
    }

    public final void setKana(int index, String kana) {
        if (addresses.size() > index) {
            addresses.get(index).setKana(kana);
        }
    }

    public final void setMailAddress1(int index, String mailAddress1) {
        if (addresses.size() > index) {
            addresses.get(index).setMailAddress1(mailAddress1);
        }
    }

    public final void setMailAddress2(int index, String mailAddress2) {
        if (addresses.size() > index) {
            addresses.get(index).setMailAddress2(mailAddress2);
        }
    }

    public final void setHomePhone(int index, String homePhone) {
        if (addresses.size() > index) {
            addresses.get(index).setHomePhone(homePhone);
        }
    }

    public final void setCompanyPhone(int index, String companyPhone) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyPhone(companyPhone);
        }
    }

    public final void setCellPhone1(int index, String cellPhone1) {
        if (addresses.size() > index) {
            addresses.get(index).setCellPhone1(cellPhone1);
        }
    }

    public final void setCellPhone2(int index, String cellPhone2) {
        if (addresses.size() > index) {
            addresses.get(index).setCellPhone2(cellPhone2);
        }
    }

    public final void setHomeFax(int index, String homeFax) {
        if (addresses.size() > index) {
            addresses.get(index).setHomeFax(homeFax);
        }
    }

    public final void setCompanyFax(int index, String companyFax) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyFax(companyFax);
        }
    }

    /**
     * parseAddressBook passes this text through session.urlDecode first, as it also does for name,
     * kana, department, position, company address, memo and category name.
     */
    public final void setCompanyName(int index, String companyName) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyName(companyName);
        }
    }

    public final void setCompanyDepartment(int index, String companyDepartment) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyDepartment(companyDepartment);
        }
    }

    public final void setCompanyPosition(int index, String companyPosition) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyPosition(companyPosition);
        }
    }

    public final void setCompanyZipcode(int index, String companyZipcode) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyZipcode(companyZipcode);
        }
    }

    public final void setCompanyAddress(int index, String companyAddress) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyAddress(companyAddress);
        }
    }

    public final void setCompanyUrl(int index, String companyUrl) {
        if (addresses.size() > index) {
            addresses.get(index).setCompanyUrl(companyUrl);
        }
    }

    public final void setMemo(int index, String memo) {
        if (addresses.size() > index) {
            addresses.get(index).setMemo(memo);
        }
    }

    public final void setCategoryName(int index, String categoryName) {
        if (addresses.size() > index) {
            addresses.get(index).setCategoryName(categoryName);
        }
    }

    // ====================================================================
    // 2. Getters
    // ====================================================================
    
    public String getTitle() {
        return title;
    }
    public String getPage() {
        return page;
    }
    public String getNextPage() {
        return nextPage;
    }
    /**
     * Returns 0 when the public projects field has been set to null; the other project getters do
     * not make this check.
     */
    public int getProjectCount() {
        if (projects == null) {
            return 0;
        }
        return projects.size();
    }
    
    /**
     * An index past the end yields an empty string instead of an exception; otherwise the value
     * comes from Member.getId.
     */
    public String getProjectId(int index) {
        String result = "";
        if (projects.size() > index) {
            result =  projects.get(index).getId();
        }
        return result;
    }
    
    public String getProjectName(int index) {
        String result = "";
        if (projects.size() > index) {
            result =  projects.get(index).getName();
        }
        return result;
    }

    /**
     * Returns the list itself, so changes made by the caller are seen by getAddressCount and by
     * later parses.
     */
    public List<AddressDetail> getAddresses() {
        return addresses;
    }

    public int getAddressCount() {
        return addresses.size();
    }

    /**
     * Linear scan that returns the text of the first record with an equal id, or an empty string
     * if none matches. Records from earlier parses stay ahead of newer ones unless
     * clearAddressRecords runs, so the oldest matching record wins.
     */
    public String getAddressText(String addressId) {
        String result = "";
        for (int i = 0; i < addressRecords.size(); i++) {
            if (addressRecords.get(i).getAddressId().equals(addressId)) {
                result = addressRecords.get(i).getAddressText();
                break;
            }
        }
        return result;
    }

    // ====================================================================
    // 3.  Parsing
    // ====================================================================
    public boolean parseAddressBook(LoginSession session, InputStream inputStream) {
        // The whole response is buffered so the same text can feed both the pull parser and the
        // later parseAddressRecords scan. The buffer stays in scope after a failure, so that scan
        // still runs on whatever was read.
        StringBuilder xmlBuilder = new StringBuilder();
        // Stays true unless reading or parsing throws; a false result still leaves every field and
        // entry filled before the error in place.
        boolean complete = true;

        try {
            // readLine drops each line terminator and one newline is appended per line. CRLF input
            // therefore becomes LF, and the text ends with a newline whenever at least one line
            // was read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                xmlBuilder.append(line).append("\n");
            }
            String xmlString = xmlBuilder.toString();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmlString));

            // The outer loop handles top-level elements. Each branch leaves the parser on the last
            // event it consumed, and the shared parser.next() at the bottom then moves past it.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Extract the today tag
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // Only the event directly after the start tag is checked. For an empty element
                    // that event is END_TAG, so the setter is not called and the field keeps its
                    // earlier value; setToday discards its argument in any case.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                    // Extract the display_title
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // display_title is run through session.urlDecode before storing, whereas
                        // page and next_page are stored as received.
                        setTitle(session.urlDecode(parser.getText()));
                    }
                    // Extract the page
                } else if (eventType == XmlPullParser.START_TAG && "page".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        setPage(parser.getText());
                    }
                    // Extract the next_page
                } else if (eventType == XmlPullParser.START_TAG && "next_page".equals(parser.getName())) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        setNextPage(parser.getText());
                    }
                    // Extract the project_list
                } else if (eventType == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
                    // projectIndex is 0 until the first project element arrives; the setters' size
                    // check makes any values seen before then harmless.
                    int projectIndex = 0;
                    if (getProjectCount() > 0) {
                        clearProjects();
                    }
                    // Consumes events up to the closing project_list tag, or to END_DOCUMENT if
                    // the input ends first; control then drops to the outer parser.next().
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "project_list".equals(parser.getName())) {
                            break;
                        }

                        // continue skips the remaining checks, so each event is handled by at most
                        // one branch before the next parser.next().
                        if (eventType == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
                            addProject();
                            // Worked example: after the third project element the list holds 3
                            // entries, so projectIndex becomes 2 and the following index,
                            // project_id and project_name text lands in that entry.
                            projectIndex = getProjectCount() - 1;
                            continue;
                        }
                        // Inside project_list an index element belongs to the current project,
                        // because only this loop is running here; -1 is passed to
                        // parseIntOrDefault as the fallback.
                        if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectIndex(projectIndex, session.parseIntOrDefault(parser.getText(), -1));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectId(projectIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectName(projectIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                    }
                    // Extract the address list
                } else if (eventType == XmlPullParser.START_TAG && "address_list".equals(parser.getName())) {
                    // Unlike project_list, nothing is cleared here. Addresses from an earlier
                    // address_list or an earlier call remain, and new ones are appended after
                    // them.
                    int addressIndex = 0;
                    // Follows the same pattern as the project loop: it stops at the closing
                    // address_list tag or at END_DOCUMENT, and every recognised child handler ends
                    // with continue.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "address_list".equals(parser.getName())) {
                            break;
                        }

                        if (eventType == XmlPullParser.START_TAG && "address".equals(parser.getName())) {
                            addAddress();
                            // Example: if addresses already held 5 entries from an earlier parse,
                            // the first new address element gets addressIndex 5.
                            addressIndex = getAddressCount() - 1;
                            continue;
                        }
                        // Unrecognised child tags, end tags and whitespace text fail every check
                        // below, so the loop just advances to the next event.
                        if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setAddressIndex(addressIndex, session.parseIntOrDefault(parser.getText(), -1));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "address_id".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setAddressId(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCanEdit(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCanDelete(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        // name, kana and most company text go through session.urlDecode, while
                        // mail addresses, phone and fax numbers, zipcode and URL are stored as
                        // received.
                        if (eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setName(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "kana".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setKana(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "mail_address_1".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setMailAddress1(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "mail_address_2".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setMailAddress2(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "home_phone".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setHomePhone(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_phone".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyPhone(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "cell_phone_1".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCellPhone1(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "cell_phone_2".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCellPhone2(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "home_fax".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setHomeFax(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_fax".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyFax(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_name".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyName(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_department".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyDepartment(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_position".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyPosition(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_zipcode".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyZipcode(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_address".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyAddress(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "company_url".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCompanyUrl(addressIndex, parser.getText());
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "memo".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setMemo(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                        if (eventType == XmlPullParser.START_TAG && "category_name".equals(parser.getName())) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCategoryName(addressIndex, session.urlDecode(parser.getText()));
                            }
                            continue;
                        }
                    }
                }

                // Moves past the event the branch above stopped on; after a list branch, that
                // event is the closing list tag.
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
            // The exception is not rethrown; the caller learns of it only through the false return
            // value.
            complete = false;
        }
        // Runs even after an exception, using the text buffered so far, and appends to
        // addressRecords without clearing it first.
        parseAddressRecords(session, xmlBuilder.toString());
        return complete;
    }
    
    /**
     * Call this before reparsing if records from an older response should not shadow new ones in
     * getAddressText.
     */
    public void clearAddressRecords() {
        addressRecords.clear();
    }

    // Collects the raw text of every address element, keyed by its address_id
    public final void parseAddressRecords(LoginSession session, String xmlString) {
        final String ADDRESS = "address";
        final String ADDRESS_ID = "address_id";
        String tag = "";
        String addressId = "";
        String addressText = "";
        // The search offset only moves forward, so each address occurrence is visited once; the
        // loop ends when indexOfTag returns -1.
        int startIndex = 0;
        int addressIndex = 0;

        while (true) {
            addressIndex = session.indexOfTag(ADDRESS, xmlString, startIndex);
            if (addressIndex == -1) {
                break;
            }
            // The address element's text, taken with the flag true, is searched from offset 0 for
            // address_id with the flag false; the effect of each flag is decided inside
            // LoginSession.
            addressText = session.extractTag(ADDRESS, xmlString, addressIndex, true);
            tag = session.extractTag(ADDRESS_ID, addressText, 0, false);
            addressRecords.add(new AddressRecord(tag, addressText));
            // The offset advances by the tag name's length rather than the extracted text's
            // length, so the next search starts just inside the current element. For example, a
            // match at 120 resumes the search at 127.
            startIndex = addressIndex + ADDRESS.length();
        }
    }

    // ====================================================================
    // *.  AddressDetail class
    // ====================================================================
    public class AddressDetail {
        /**
         * Stays -1 until an index element is seen for this address; the parser also passes -1 as
         * the fallback to parseIntOrDefault.
         */
        public int index = -1;
        /**
         * Empty strings are the defaults for fields whose element is missing or empty.
         */
        public String addressId = "";
        public String name = "";
        public String companyName = "";
        public String companyDepartment = "";
        public String companyPosition = "";

        public void setIndex(int index) {
            this.index = index;
        }
        
        public void setAddressId(String addressId) {
            this.addressId = addressId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public void setCompanyDepartment(String companyDepartment) {
            this.companyDepartment = companyDepartment;
        }

        public void setCompanyPosition(String companyPosition) {
            this.companyPosition = companyPosition;
        }

        // ================================================================
        // *.  Setters (value ignored)
        // ================================================================
        public void setCanEdit(String canEdit) {
            // Do nothing.
        }

        /**
         * Accepts and drops the value; no field stores it, so no getter exposes it.
         */
        public void setCanDelete(String canDelete) {
            // Do nothing.
        }

        public void setKana(String kana) {
            // Do nothing.
        }

        public void setMailAddress1(String mailAddress1) {
            // Do nothing.
        }

        public final void setMailAddress2(String mailAddress2) {
            // Do nothing.
        }

        public void setHomePhone(String homePhone) {
            // Do nothing.
        }

        public void setCompanyPhone(String companyPhone) {
            // Do nothing.
        }

        public final void setCellPhone1(String cellPhone1) {
            // Do nothing.
        }

        public void setCellPhone2(String cellPhone2) {
            // Do nothing.
        }

        public void setHomeFax(String homeFax) {
            // Do nothing.
        }

        public void setCompanyFax(String companyFax) {
            // Do nothing.
        }

        public void setCompanyZipcode(String companyZipcode) {
            // Do nothing.
        }

        public void setCompanyAddress(String companyAddress) {
            // Do nothing.
        }

        public void setCompanyUrl(String companyUrl) {
            // Do nothing.
        }

        public void setMemo(String memo) {
            // Do nothing.
        }

        public void setCategoryName(String categoryName) {
            // Do nothing.
        }

        // ================================================================
        // *.  Getters
        // ================================================================

        public int getIndex() {
            return index;
        }

        public String getAddressId() {
            return addressId;
        }

        public String getName() {
            return name;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyDepartment() {
            return companyDepartment;
        }

        public String getCompanyPosition() {
            return companyPosition;
        }

    }

    /**
     * Pairs an address_id with the full raw text of its address element, as cut out by
     * parseAddressRecords; getAddressText searches these records by id.
     */
    public class AddressRecord {
        public String addressId = "";
        public String addressText = "";

        public AddressRecord(String addressId, String addressText) {
            this.addressId = addressId;
            this.addressText = addressText;
        }

        public String getAddressId() {
            return addressId;
        }

        public String getAddressText() {
            return addressText;
        }
    }
}
