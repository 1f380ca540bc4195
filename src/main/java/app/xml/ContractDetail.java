/*
 * Turns one contract detail XML response into public string fields plus a list of history entries.
 * parse walks the pull parser once. A top-level display_title sets title, and everything between a
 * contract start tag and its end tag is routed by tag name to the setter of the matching field. A
 * nested history_list is handled by an inner loop that appends a HistoryEntry for each history tag
 * and fills it through the position-based setHistory methods. Name-like text goes through
 * inSession.urlDecode, while most ids, the links and the contract dates are stored as read.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class ContractDetail  {

	
	
	
	/**
	 * Set from the top-level display_title tag, not from the title tags inside history_list, which
	 * go to HistoryEntry.title instead.
	 */
	public String title                     =  "";
	
	/**
	 * Each of these fields holds the text of the contract child tag of the same snake_case name,
	 * except customerId and managerId, which come from cmn_m_customer_id and cmn_n_manager_id; a
	 * tag that is absent or has no text leaves the empty string in place.
	 */
	public String contractId                =  "";
	public String displayId                 =  "";
	public String customerId                =  "";
	public String customerName              =  "";
	public String customerLink              =  "";
	public String statusName                =  "";
	public String contractDateFrom          =  "";
	public String contractDateTo            =  "";
	public String projectName               =  "";
	public String ownerUserName             =  "";
	public String classifyName              =  "";
	public String paymentMethodName         =  "";
	public String managerId                 =  "";
	public String managerName               =  "";
	public String managerLink               =  "";
	public String managerPosition           =  "";
	public String userName                  =  "";
	public String contractDate              =  "";
	public String companyContractDate       =  "";
	public String noticeInformation         =  "";
	public String detailInformation         =  "";
	public String billingAddress            =  "";
	public String createdAtFormat           =  "";
	public String createdByName             =  "";
	public String updatedAtFormat           =  "";
	public String updatedByName             =  "";

	/**
	 * Created once with the object and never cleared by parse, so parsing a second stream into the
	 * same instance appends its history entries after the earlier ones; entries stay in document
	 * order.
	 */
	public List<HistoryEntry> histories = new ArrayList<HistoryEntry>();
	
	public String getUpdatedAtFormat() {
		return updatedAtFormat;
	}
	public String getUpdatedByName() {
		return updatedByName;
	}
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Fills the fields from the stream in a single pass. IOException and XmlPullParserException
	 * make it return false, and a broken document keeps whatever was set before the failure.
	 * Tags are matched by name only, not by nesting depth.
	 */
	public boolean parse(LoginSession inSession, InputStream stream) {
		
		try{
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(stream, "UTF-8");
			int eventType = xmlParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				// Here next() advances onto the text without updating eventType; the next() at the
				// bottom of the loop then steps past that text, so the following pass sees the
				// closing tag, which matches no branch.
				if(eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())){
					if (xmlParser.next() == XmlPullParser.TEXT) {
						setToday(xmlParser.getText());
					}
				}else if(eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())){
					if (xmlParser.next() == XmlPullParser.TEXT) {
						setTitle(inSession.urlDecode(xmlParser.getText()));
					}
				}else if(eventType == XmlPullParser.START_TAG && "contract".equals(xmlParser.getName())){
					// This inner loop consumes every event up to the contract end tag, so child
					// tags such as title or user_name are interpreted only by the branches below
					// while inside contract, and today or display_title inside contract are not
					// matched; the outer next() then moves past the end tag.
					while(eventType != XmlPullParser.END_DOCUMENT){
						eventType = xmlParser.next();
						if (eventType == XmlPullParser.END_TAG && "contract".equals(xmlParser.getName())) {
							break;
						}

						// Each branch moves one event forward and stores the text only when that
						// event is TEXT; an empty element such as <contract_id/> yields END_TAG
						// instead, so the field keeps its earlier value.
						if(eventType == XmlPullParser.START_TAG && "contract_id".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setContractId(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "display_id".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setDisplayId(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCustomerId(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "customer_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								// The customer name is decoded, while customerId and customerLink
								// are stored as read.
								setCustomerName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "customer_link".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCustomerLink(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "status_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setStatusName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "contract_date_from".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Contract dates are stored as raw text, with no decoding and no
								// date parsing.
								setContractDateFrom(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "contract_date_to".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setContractDateTo(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setProjectName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "owner_user_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setOwnerUserName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "classify_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setClassifyName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "payment_method_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setPaymentMethodName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "cmn_n_manager_id".equals(xmlParser.getName())){
							// Unlike contractId and customerId, the manager id is passed through
							// urlDecode.
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setManagerId(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "manager_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setManagerName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "manager_link".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setManagerLink(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "manager_position".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setManagerPosition(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "user_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setUserName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "contract_date".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setContractDate(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "company_contract_date".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCompanyContractDate(xmlParser.getText());
							}
						}else if(eventType == XmlPullParser.START_TAG && "ending_notice_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								// The text is read and decoded, but no field of this class
								// receives it.
								setEndingNoticeName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "notice_information".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setNoticeInformation(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "detail_information".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setDetailInformation(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "billing_address".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setBillingAddress(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "created_at_format".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								// The created and updated timestamp strings, unlike the contract
								// dates, go through urlDecode.
								setCreatedAtFormat(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "created_by_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setCreatedByName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "updated_at_format".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setUpdatedAtFormat(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "updated_by_name".equals(xmlParser.getName())){
							eventType = xmlParser.next();
							if (eventType == XmlPullParser.TEXT) {
								setUpdatedByName(inSession.urlDecode(xmlParser.getText()));
							}
						}else if(eventType == XmlPullParser.START_TAG && "history_list".equals(xmlParser.getName())){
							// index names the entry that child tags write into; it starts at 0 and
							// after each history start tag becomes the position of the entry just
							// appended, so child tags go to the most recently opened history.
							int index = 0;
							while(eventType != XmlPullParser.END_DOCUMENT){
								eventType = xmlParser.next();
								if (eventType == XmlPullParser.END_TAG && "history_list".equals(xmlParser.getName())) {
									break;
								}
								
								if(eventType == XmlPullParser.START_TAG && "history".equals(xmlParser.getName())){
									// The entry is appended before its child tags are read, so a
									// history element with no children still yields an entry
									// holding empty strings.
									addHistory();
									index = getHistoryCount() - 1;
								}else if(eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The parsed number goes to HistoryEntry.setIndex, which
										// keeps nothing, so entries are ordered by their place in
										// the document rather than by this value.
										if(0 <= index) setHistoryIndex(index, inSession.parseIntOrDefault(xmlParser.getText(), -1));
									}
								}else if(eventType == XmlPullParser.START_TAG && "title".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										if(0 <= index) setHistoryTitle(index, inSession.urlDecode(xmlParser.getText()));
									}
								}else if(eventType == XmlPullParser.START_TAG && "created_at".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										if(0 <= index) setHistoryCreatedAt(index, inSession.urlDecode(xmlParser.getText()));
									}
								}else if(eventType == XmlPullParser.START_TAG && "action_user_name".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										if(0 <= index) setHistoryActionUserName(index, inSession.urlDecode(xmlParser.getText()));
									}
								}
							}
						}
					}
				}
				// Advances the outer loop by one event after every branch, including after an
				// inner loop has stopped at its closing tag.
				eventType = xmlParser.next();
			}
		}catch(IOException e){
			return false;
		}catch(XmlPullParserException e){
			return false;
		}
		// Reached when END_DOCUMENT arrives without a parser or I/O exception, even if no contract
		// element was present, in which case every field is still the empty string.
		return true;
	}
	
	
	public final void setToday(String inString) {
		// 値は保持しない
	}
	
	public final void setTitle(String inString) {
		title = inString;
	}
	
	public final void setContractId(String inString) {
		contractId = inString;
	}
	
	public final void setDisplayId(String inString) {
		displayId = inString;
	}
	
	public final void setCustomerId(String inString) {
		customerId = inString;
	}
	
	public final void setCustomerName(String inString) {
		customerName = inString;
	}
	
	public final void setCustomerLink(String inString) {
		customerLink = inString;
	}
	
	public final void setStatusName(String inString) {
		statusName = inString;
	}
	
	public final void setContractDateFrom(String inString) {
		contractDateFrom = inString;
	}
	
	public final void setContractDateTo(String inString) {
		contractDateTo = inString;
	}
	
	public final void setProjectName(String inString) {
		projectName = inString;
	}
	
	public final void setOwnerUserName(String inString) {
		ownerUserName = inString;
	}
	
	public final void setClassifyName(String inString) {
		classifyName = inString;
	}
	
	public final void setPaymentMethodName(String inString) {
		paymentMethodName = inString;
	}
	
	public final void setManagerId(String inString) {
		managerId = inString;
	}
	
	public final void setManagerName(String inString) {
		managerName = inString;
	}
	
	public final void setManagerLink(String inString) {
		managerLink = inString;
	}
	
	public final void setManagerPosition(String inString) {
		managerPosition = inString;
	}
	
	public final void setUserName(String inString) {
		userName = inString;
	}
	
	public final void setContractDate(String inString) {
		contractDate = inString;
	}
	
	public final void setCompanyContractDate(String inString) {
		companyContractDate = inString;
	}
	
	public final void setEndingNoticeName(String inString) {
		// 値は保持しない
	}
	
	public final void setNoticeInformation(String inString) {
		noticeInformation = inString;
	}
	
	public final void setDetailInformation(String inString) {
		detailInformation = inString;
	}
	
	public final void setBillingAddress(String inString) {
		billingAddress = inString;
	}
	
	public final void setCreatedAtFormat(String inString) {
		createdAtFormat = inString;
	}
	
	public final void setCreatedByName(String inString) {
		createdByName = inString;
	}
	
	public final void setUpdatedAtFormat(String inString) {
		updatedAtFormat = inString;
	}
	
	public final void setUpdatedByName(String inString) {
		updatedByName = inString;
	}
	
	
	/**
	 * Appends a blank entry; parse then fills it through the setHistory methods, using
	 * getHistoryCount() - 1 as its position.
	 */
	public final void addHistory() {
		HistoryEntry entry = new HistoryEntry();
		histories.add(entry);
	}
	
	
	/**
	 * Used by parse right after addHistory to find the position of the new entry.
	 */
	public final int getHistoryCount() {
		return histories.size();
	}
	
	
	/**
	 * Each setHistory method looks up the entry by position and delegates to the matching
	 * HistoryEntry setter; the guard returns early only when inIndex is greater than the list
	 * size.
	 */
	public final void setHistoryIndex(int inIndex, int inValue) {
		if(histories.size() < inIndex) return;
		histories.get(inIndex).setIndex(inValue);
	}	
	
	
	/**
	 * Same position lookup as setHistoryIndex, storing the decoded title on that entry.
	 */
	public final void setHistoryTitle(int inIndex, String inValue) {
		if(histories.size() < inIndex) return;
		histories.get(inIndex).setTitle(inValue);
	}	
	
	
	public final void setHistoryCreatedAt(int inIndex, String inValue) {
		if(histories.size() < inIndex) return;
		histories.get(inIndex).setCreatedAt(inValue);
	}	
	
	
	public final void setHistoryActionUserName(int inIndex, String inValue) {
		if(histories.size() < inIndex) return;
		histories.get(inIndex).setActionUserName(inValue);
	}	
	


	public String getTitle() {
		return title;
	}


	public String getContractId() {
		return contractId;
	}


	public String getDisplayId() {
		return displayId;
	}


	public String getCustomerId() {
		return customerId;
	}


	public String getCustomerName() {
		return customerName;
	}


	public String getCustomerLink() {
		return customerLink;
	}


	public String getStatusName() {
		return statusName;
	}


	public String getContractDateFrom() {
		return contractDateFrom;
	}


	public String getContractDateTo() {
		return contractDateTo;
	}


	public String getProjectName() {
		return projectName;
	}


	public String getOwnerUserName() {
		return ownerUserName;
	}


	public String getClassifyName() {
		return classifyName;
	}


	public String getPaymentMethodName() {
		return paymentMethodName;
	}


	public String getContractDate() {
		return contractDate;
	}


	public String getCompanyContractDate() {
		return companyContractDate;
	}


	public String getNoticeInformation() {
		return noticeInformation;
	}


	public String getDetailInformation() {
		return detailInformation;
	}


	public String getBillingAddress() {
		return billingAddress;
	}


	public String getCreatedAtFormat() {
		return createdAtFormat;
	}


	public String getCreatedByName() {
		return createdByName;
	}


	/**
	 * Returns the live list rather than a copy, so changes made by the caller are seen by this
	 * object.
	 */
	public List<HistoryEntry> getHistories() {
		return histories;
	}


	public String getManagerId() {
		return managerId;
	}
	public String getManagerName() {
		return managerName;
	}
	public String getManagerLink() {
		return managerLink;
	}
	
	public String getManagerPosition() {
		return managerPosition;
	}


	/**
	 * Inner class, so each entry is bound to the ContractDetail that created it; empty-string
	 * defaults remain for any child tag that is missing or has no text.
	 */
	public class HistoryEntry{
		public String title       =  "";
		public String createdAt   =  "";
		public String actionUserName     =  "";
		
		public void setIndex(int inValue) {
			// 値は保持しない
		}

		public void setTitle(String inValue) {
			title = inValue;
		}
		
		public void setCreatedAt(String inValue) {
			createdAt = inValue;
		}
		
		public void setActionUserName(String inValue) {
			actionUserName = inValue;
		}
		
		public String getTitle() {
			return title;
		}
		public String getCreatedAt() {
			return createdAt;
		}
		public String getActionUserName() {
			return actionUserName;
		}
	}
	
}
