/*
 * Reads an XML stream in one forward pass with an Android pull parser and fills this object's
 * public fields: a display title, a list of projects, a top-level project id, and one Member per
 * contact field holding type, limit, value and required strings. parseXml walks the events and
 * picks a branch by start-tag name. Simple elements take the text that follows. project_list runs
 * its own inner loop, and each contact element goes to readField, which consumes the element's
 * children up to its end tag and returns a new Member. The flat getters then read through
 * whichever Member objects the fields hold at that moment.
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

/*投稿フォーム関連*/
public class ContactForm {
    /**
     * Starts empty and changes only when display_title has a text child, so a missing or empty
     * element leaves the previous value in place.
     */
    public String title = "";
    /**
     * parseXml appends here and never clears the list, so parsing a second document into the same
     * object adds its projects after the earlier ones. Entries are filled through setIndex, setId
     * and setName rather than the type, limit, value and required properties.
     */
    public List<Member> projects = new ArrayList<Member>();
    /**
     * Each contact field starts as its own new Member, so the getters below can dereference it
     * before any parse. readField never returns null, so a parse keeps these fields non-null.
     */
    public Member lastName = new Member();
    public Member firstName = new Member();
    public Member lastKana = new Member();
    public Member firstKana = new Member();
    public Member mailAddress1 = new Member();
    public Member mailAddress2= new Member();
    public Member homePhone= new Member();
    public Member companyPhone= new Member();
    public Member homeFax= new Member();
    public Member companyFax= new Member();
    public Member cellPhone1 = new Member();
    public Member cellPhone2 = new Member();
    public Member companyName = new Member();
    public Member companyDepartment = new Member();
    public Member companyPosition = new Member();
    public Member companyZipcode = new Member();
    public Member companyPrefecture = new Member();
    public Member companyMunicipality = new Member();
    public Member companyBlock = new Member();
    public Member companyUrl = new Member();
    public Member memo = new Member();
    /**
     * Set only from a project_id element outside project_list, because the inner project loop
     * consumes any project_id inside the list. The text is stored as read, without URL decoding.
     */
    public String projectId = "";

    /* XML解析 */
    public boolean parseXml(LoginSession loginSession, InputStream in) {
        // Both parser exceptions are caught and false is returned. Fields set before the failure
        // keep their values.
        try {
            // tag tracks the parser's current event. Each branch below leaves the parser on an
            // event inside or at the end of the element it handled, and the shared advance at the
            // bottom of the loop moves past it.
            int tag = 0;
            XmlPullParser xpp = Xml.newPullParser();
            // The encoding is passed explicitly as UTF-8, so the parser does not detect it from
            // the stream.
            xpp.setInput(in, "UTF-8");
            tag = xpp.getEventType();
            while (tag != XmlPullParser.END_DOCUMENT) {
                // Only the text event directly after the start tag is taken. For an empty element,
                // next() returns END_TAG instead, nothing is set, and the shared advance below
                // steps past that end tag.
                if (tag == XmlPullParser.START_TAG && "today".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        setToday(xpp.getText());
                    }
                } else if (tag == XmlPullParser.START_TAG && "display_title".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        // The title goes through loginSession.urlDecode, unlike the today, user_id
                        // and project_id texts, which are passed on as read.
                        setTitle(loginSession.urlDecode(xpp.getText()));
                    }
                } else if (tag == XmlPullParser.START_TAG && "project_list".equals(xpp.getName())) {
                    // index starts at 0, so children that come before the first project start tag
                    // target entry 0. The At setters ignore them when the list is empty, but they
                    // write into an existing first entry if an earlier parse left one.
                    int index = 0;
                    // This inner loop holds the parser until the closing project_list tag or
                    // END_DOCUMENT. After the break, the outer loop's advance steps past that end
                    // tag.
                    while (tag != XmlPullParser.END_DOCUMENT) {
                        tag = xpp.next();
                        if (tag == XmlPullParser.END_TAG && "project_list".equals(xpp.getName())) {
                            break;
                        } else if (tag == XmlPullParser.START_TAG && "project".equals(xpp.getName())) {
                            // Example: for
                            // <project><index>3</index><project_id>p1</project_id></project> on an
                            // empty list, addProject makes the size 1, so index becomes 0. The
                            // text 3 then goes to setProjectIndexAt(0, ...) and p1 to
                            // setProjectIdAt(0, "p1"). No branch handles the closing project tag,
                            // so later children keep writing to the same entry until the next
                            // project start tag.
                            this.addProject();
                            index = this.getProjectCount() - 1;
                        } else if (tag == XmlPullParser.START_TAG && "index".equals(xpp.getName())) {
                            tag = xpp.next();
                            if (tag == XmlPullParser.TEXT) {
                                // -1 is the default argument handed to parseIntOrDefault along
                                // with the index text.
                                setProjectIndexAt(index,
                                        loginSession.parseIntOrDefault(xpp.getText(), -1));
                            }
                        } else if (tag == XmlPullParser.START_TAG && "project_id".equals(xpp.getName())) {
                            tag = xpp.next();
                            if (tag == XmlPullParser.TEXT) {
                                // The project id is stored in the project's id slot.
                                setProjectIdAt(index, xpp.getText());
                            }
                        } else if (tag == XmlPullParser.START_TAG && "project_name".equals(xpp.getName())) {
                            tag = xpp.next();
                            if (tag == XmlPullParser.TEXT) {
                                // The decoded project name is stored in the project's name slot.
                                setProjectNameAt(index, loginSession.urlDecode(xpp.getText()));
                            }
                        }
                    }
                } else if (tag == XmlPullParser.START_TAG && "last_name".equals(xpp.getName())) {
                    // Passing tag and the element's own name lets readField scan forward to this
                    // element's end tag. readField's copy of tag is discarded, so the outer tag
                    // still reads START_TAG here, and the shared advance below moves past the end
                    // tag readField stopped on. Every contact branch after this one works the same
                    // way and differs only in the element name and the target field.
                    setLastName(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "first_name".equals(xpp.getName())) {
                    setFirstName(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "last_kana".equals(xpp.getName())) {
                    setLastKana(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "first_kana".equals(xpp.getName())) {
                    setFirstKana(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "mail_address_1".equals(xpp.getName())) {
                    setMailAddress1(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "mail_address_2".equals(xpp.getName())) {
                    setMailAddress2(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "home_phone".equals(xpp.getName())) {
                    setHomePhone(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_phone".equals(xpp.getName())) {
                    setCompanyPhone(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "home_fax".equals(xpp.getName())) {
                    setHomeFax(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "company_fax".equals(xpp.getName())) {
                    setCompanyFax(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "cell_phone_1".equals(xpp.getName())) {
                    setCellPhone1(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "cell_phone_2".equals(xpp.getName())) {
                    setCellPhone2(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_name".equals(xpp.getName())) {
                    setCompanyName(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_department".equals(xpp.getName())) {
                    setCompanyDepartment(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_position".equals(xpp.getName())) {
                    setCompanyPosition(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_zipcode".equals(xpp.getName())) {
                    setCompanyZipcode(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_prefecture".equals(xpp.getName())) {
                    setCompanyPrefecture(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_municipality".equals(xpp.getName())) {
                    setCompanyMunicipality(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG &&
                        "company_block".equals(xpp.getName())) {
                    setCompanyBlock(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "company_url".equals(xpp.getName())) {
                    setCompanyUrl(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "memo".equals(xpp.getName())) {
                    setMemo(readField(xpp, tag, xpp.getName(), loginSession));
                } else if (tag == XmlPullParser.START_TAG && "user_id".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        // The user_id text is handed over as read, with no decoding.
                        setUserId(xpp.getText());
                    }
                } else if (tag == XmlPullParser.START_TAG && "project_id".equals(xpp.getName())) {
                    // This branch only sees a project_id outside project_list, since the inner
                    // loop above consumes those inside it.
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        setProjectId(xpp.getText());
                    }
                }
                // Every path through the dispatch reaches this single advance, which moves the
                // loop forward. Without it, an unmatched event or a handled start tag would be
                // examined again forever.
                tag = xpp.next();
            }
        } catch (IOException dae) {
            // An IOException comes from reading the stream; an XmlPullParserException comes from
            // malformed XML. Both end the parse at once.
            return false;
        } catch (XmlPullParserException dae) {
            return false;
        }
        // true means the parser reached END_DOCUMENT without throwing. It does not mean any
        // particular element was present.
        return true;
    }

    /* 項目要素の子要素を終了タグまで読み込む（例外時は中断） */
    public final Member readField(XmlPullParser xpp, int tag, String end, LoginSession loginSession) {
        // A fresh Member is built for each call, and the setter replaces the whole field with
        // it. A repeated element therefore discards the earlier type, limit, value and required
        // rather than merging them.
        Member result = new Member();
        // The caller passes its START_TAG, so the loop is entered. It ends at the end tag named
        // end, at END_DOCUMENT, or on any exception.
        while (tag != XmlPullParser.END_DOCUMENT) {
            try {
                tag = xpp.next();
                // Matching by name alone means the first end tag called end closes the field, so a
                // nested element sharing the field's name would end the scan early.
                if (tag == XmlPullParser.END_TAG && end.equals(xpp.getName())) {
                    break;
                }
                // Unrecognised children, and whitespace text between children, fall through all
                // four checks and are skipped by the next iteration's advance.
                if (tag == XmlPullParser.START_TAG && "type".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        // Each of the four child texts passes through loginSession.urlDecode. A
                        // child with no text leaves that property as new Member() created it.
                        result.setType(loginSession.urlDecode(xpp.getText()));
                    }
                } else if (tag == XmlPullParser.START_TAG &&
                        "limit".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        result.setLimit(loginSession.urlDecode(xpp.getText()));
                    }
                } else if (tag == XmlPullParser.START_TAG &&
                        "value".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        result.setValue(loginSession.urlDecode(xpp.getText()));
                    }
                } else if (tag == XmlPullParser.START_TAG &&
                        "required".equals(xpp.getName())) {
                    tag = xpp.next();
                    if (tag == XmlPullParser.TEXT) {
                        result.setRequired(loginSession.urlDecode(xpp.getText()));
                    }
                }
            } catch (Exception e) {
                // Any exception, from the parser or from urlDecode, stops the scan and returns the
                // Member with the properties read so far. The exception does not reach parseXml,
                // which carries on from wherever the parser stopped.
                break;
            }
        }
        return result;
    }


    //get
    public String getTitle(){
        return title;
    }
    public String getLastNameType(){
        // Each per-field getter reads through the Member the field holds now: the latest readField
        // result for that element, or the initial new Member() if the element never appeared.
        return lastName.getType();
    }
    public String getLastNameLimit(){
        return lastName.getLimit();
    }
    public String getLastNameValue(){
        return lastName.getValue();
    }
    public String getLastNameRequired(){
        return lastName.getRequired();
    }
    public List<Member> getProjects(){
        // Returns the live list, so a caller that adds or removes entries changes what
        // getProjectAt, getProjectCount and the At setters see.
        return projects;
    }
    public String getProjectAt(int index) {
        // An index at or past the end gives an empty string rather than an exception.
        return projects.size() > index ?
                projects.get(index).getId() : "";
    }
    public final int getProjectCount(){
        // The null check covers the public field being reassigned; the initialiser alone never
        // leaves it null.
        if(projects != null) {
            return projects.size();
        } else {
            return 0;
        }
    }
    public String getProjectId(){
        // Returns "" until a top-level project_id text has been parsed.
        return projectId;
    }
    public String getMailAddress1Type(){
        // The mail address getters read the Members filled from the mail_address_1 and
        // mail_address_2 elements.
        return mailAddress1.getType();
    }
    public String getMailAddress1Limit(){
        return mailAddress1.getLimit();
    }
    public String getMailAddress1Value(){
        return mailAddress1.getValue();
    }
    public String getMailAddress1Required(){
        return mailAddress1.getRequired();
    }
    public String getMailAddress2Type(){
        return mailAddress2.getType();
    }
    public String getMailAddress2Limit(){
        return mailAddress2.getLimit();
    }
    public String getMailAddress2Value(){
        return mailAddress2.getValue();
    }
    public String getMailAddress2Required(){
        return mailAddress2.getRequired();
    }
    public String getFirstNameType(){
        return firstName.getType();
    }
    public String getFirstNameLimit(){
        return firstName.getLimit();
    }
    public String getFirstNameValue(){
        return firstName.getValue();
    }
    public String getFirstNameRequired(){
        return firstName.getRequired();
    }
    public String getLastKanaType(){
        return lastKana.getType();
    }
    public String getLastKanaLimit(){
        return lastKana.getLimit();
    }
    public String getLastKanaValue(){
        return lastKana.getValue();
    }
    public String getLastKanaRequired(){
        return lastKana.getRequired();
    }
    public String getFirstKanaType(){
        return firstKana.getType();
    }
    public String getFirstKanaLimit(){
        return firstKana.getLimit();
    }
    public String getFirstKanaValue(){
        return firstKana.getValue();
    }
    public String getFirstKanaRequired(){
        return firstKana.getRequired();
    }
    public String getHomePhoneType(){
        return homePhone.getType();
    }
    public String getHomePhoneLimit(){
        return homePhone.getLimit();
    }
    public String getHomePhoneValue(){
        return homePhone.getValue();
    }
    public String getHomePhoneRequired(){
        return homePhone.getRequired();
    }
    public String getCompanyPhoneType(){
        return companyPhone.getType();
    }
    public String getCompanyPhoneLimit(){
        return companyPhone.getLimit();
    }
    public String getCompanyPhoneValue(){
        return companyPhone.getValue();
    }
    public String getCompanyPhoneRequired(){
        return companyPhone.getRequired();
    }
    public String getHomeFaxType(){
        return homeFax.getType();
    }
    public String getHomeFaxLimit(){
        return homeFax.getLimit();
    }
    public String getHomeFaxValue(){
        return homeFax.getValue();
    }
    public String getHomeFaxRequired(){
        return homeFax.getRequired();
    }
    public String getCompanyFaxType(){
        return companyFax.getType();
    }
    public String getCompanyFaxLimit(){
        return companyFax.getLimit();
    }
    public String getCompanyFaxValue(){
        return companyFax.getValue();
    }
    public String getCompanyFaxRequired(){
        return companyFax.getRequired();
    }
    public String getCellPhone1Type(){
        // The cell phone getters read the Members filled from cell_phone_1 and cell_phone_2.
        return cellPhone1.getType();
    }
    public String getCellPhone1Limit(){
        return cellPhone1.getLimit();
    }
    public String getCellPhone1Value(){
        return cellPhone1.getValue();
    }
    public String getCellPhone1Required(){
        return cellPhone1.getRequired();
    }
    public String getCellPhone2Type(){
        return cellPhone2.getType();
    }
    public String getCellPhone2Limit(){
        return cellPhone2.getLimit();
    }
    public String getCellPhone2Value(){
        return cellPhone2.getValue();
    }
    public String getCellPhone2Required(){
        return cellPhone2.getRequired();
    }
    public String getCompanyNameType(){
        return companyName.getType();
    }
    public String getCompanyNameLimit(){
        return companyName.getLimit();
    }
    public String getCompanyNameValue(){
        return companyName.getValue();
    }
    public String getCompanyNameRequired(){
        return companyName.getRequired();
    }
    public String getCompanyDepartmentType(){
        return companyDepartment.getType();
    }
    public String getCompanyDepartmentLimit(){
        return companyDepartment.getLimit();
    }
    public String getCompanyDepartmentValue(){
        return companyDepartment.getValue();
    }
    public String getCompanyDepartmentRequired(){
        return companyDepartment.getRequired();
    }
    public String getCompanyPositionType(){
        return companyPosition.getType();
    }
    public String getCompanyPositionLimit(){
        return companyPosition.getLimit();
    }
    public String getCompanyPositionValue(){
        return companyPosition.getValue();
    }
    public String getCompanyPositionRequired(){
        return companyPosition.getRequired();
    }
    public String getCompanyZipcodeType(){
        return companyZipcode.getType();
    }
    public String getCompanyZipcodeLimit(){
        return companyZipcode.getLimit();
    }
    public String getCompanyZipcodeValue(){
        // The value is the decoded text of the value child of company_zipcode, kept as a string
        // with no format check here.
        return companyZipcode.getValue();
    }
    public String getCompanyZipcodeRequired(){
        return companyZipcode.getRequired();
    }
    public String getCompanyPrefectureType(){
        return companyPrefecture.getType();
    }
    public String getCompanyPrefectureLimit(){
        return companyPrefecture.getLimit();
    }
    public String getCompanyPrefectureValue(){
        return companyPrefecture.getValue();
    }
    public String getCompanyPrefectureRequired(){
        return companyPrefecture.getRequired();
    }
    public String getCompanyMunicipalityType(){
        return companyMunicipality.getType();
    }
    public String getCompanyMunicipalityLimit(){
        return companyMunicipality.getLimit();
    }
    public String getCompanyMunicipalityValue(){
        return companyMunicipality.getValue();
    }
    public String getCompanyMunicipalityRequired(){
        return companyMunicipality.getRequired();
    }
    public String getCompanyBlockType(){
        return companyBlock.getType();
    }
    public String getCompanyBlockLimit(){
        return companyBlock.getLimit();
    }
    public String getCompanyBlockValue(){
        return companyBlock.getValue();
    }
    public String getCompanyBlockRequired(){
        return companyBlock.getRequired();
    }
    public String getCompanyUrlType(){
        return companyUrl.getType();
    }
    public String getCompanyUrlLimit(){
        return companyUrl.getLimit();
    }
    public String getCompanyUrlValue(){
        return companyUrl.getValue();
    }
    public String getCompanyUrlRequired(){
        return companyUrl.getRequired();
    }
    public String getMemoType(){
        return memo.getType();
    }
    public String getMemoLimit(){
        return memo.getLimit();
    }
    public String getMemoValue(){
        // Returns the decoded text of the value child inside memo, or the default from new
        // Member() when memo had no value child.
        return memo.getValue();
    }
    public String getMemoRequired(){
        // The required flag stays the decoded text of the required child, and turning it into a
        // boolean is left to the caller.
        return memo.getRequired();
    }

    //set
    public final void setTitle(String title){
        this.title = title;
    }
    public final void setLastName(Member lastName){
        // Setters store the given reference without copying it, so a Member passed in stays shared
        // with the caller, and later changes to it show through the getters.
        this.lastName = lastName;
    }
    public final void addProject(){
        // Each call appends one empty Member. parseXml relies on getProjectCount() - 1 being this
        // new entry's position right after the call.
        Member project = new Member();
        projects.add(project);
    }
    public final void setProjectId(String projectId){
        this.projectId = projectId;
    }
    public void setMailAddress1(Member mailAddress1){
        this.mailAddress1 = mailAddress1;
    }
    public final void setMailAddress2(Member mailAddress2){
        this.mailAddress2 = mailAddress2;
    }
    public final void setFirstName(Member firstName){
        this.firstName = firstName;
    }
    public void setLastKana(Member lastKana){
        this.lastKana = lastKana;
    }
    public final void setFirstKana(Member firstKana){
        this.firstKana = firstKana;
    }
    public final void setHomePhone(Member homePhone){
        this.homePhone = homePhone;
    }
    public final void setCompanyPhone(Member companyPhone){
        this.companyPhone = companyPhone;
    }
    public final void setHomeFax(Member homeFax){
        this.homeFax = homeFax;
    }
    public final void setCompanyFax(Member companyFax){
        this.companyFax = companyFax;
    }
    public final void setCellPhone1(Member cellPhone1){
        this.cellPhone1 = cellPhone1;
    }
    public final void setCellPhone2(Member cellPhone2){
        this.cellPhone2= cellPhone2;
    }
    public final void setCompanyName(Member companyName){
        this.companyName = companyName;
    }
    public final void setCompanyDepartment(Member companyDepartment){
        this.companyDepartment= companyDepartment;
    }
    public final void setCompanyPosition(Member companyPosition){
        this.companyPosition= companyPosition;
    }
    public final void setCompanyZipcode(Member companyZipcode){
        this.companyZipcode= companyZipcode;
    }
    public final void setCompanyPrefecture(Member companyPrefecture){
        this.companyPrefecture= companyPrefecture;
    }
    public final void setCompanyMunicipality(Member companyMunicipality){
        this.companyMunicipality= companyMunicipality;
    }
    public final void setCompanyBlock(Member companyBlock){
        this.companyBlock= companyBlock;
    }
    public final void setCompanyUrl(Member companyUrl){
        this.companyUrl= companyUrl;
    }
    public final void setMemo(Member memo){
        this.memo= memo;
    }
    public final void setProjectIndexAt(int index, int value) {
        // The size check makes out-of-range writes a silent no-op, which is how parseXml tolerates
        // project children before the first project tag. A negative index still passes the check
        // and reaches projects.get.
        if(this.projects.size() > index) {
            this.projects.get(index).setIndex(value);
        }
    }
    public final void setProjectIdAt(int index, String value) {
        if(this.projects.size() > index) {
            // Same bounds rule as setProjectIndexAt, and the id is stored as given.
            this.projects.get(index).setId(value);
        }
    }
    public final void setProjectNameAt(int index, String value) {
        if(this.projects.size() > index) {
            // Same bounds rule again; parseXml passes a name that has already been through
            // urlDecode.
            this.projects.get(index).setName(value);
        }
    }
    public final void setToday(String today) {}
    public final void setUserId(String userId) {}
}//ContactForm
