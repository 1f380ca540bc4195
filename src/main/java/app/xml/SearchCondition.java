/*
 * Holds the values of a search form and fills them from an XML document read with an
 * XmlPullParser, URL-decoding most text through the given LoginSession. parseSearchXml walks only
 * the search_default_value element. It writes single values through the setters and builds owner,
 * project, customer and phase rows, as HashMaps keyed by column number, through the add methods.
 * The join methods turn each list into a comma-separated string of the column 1 values.
 * buildEstimatedDateMap and isEstimatedDateValid read the estimated date fields according to the
 * first character of estimatedDateType. resetAll empties the search fields and lists but keeps
 * mode, and clone gives a copy whose lists can grow or shrink separately.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists stay null until the first add call or a setter stores one, so the count methods treat null
 * as zero and the join methods rely on them. Row columns are 0 index, 1 id and 2 name for owners
 * and projects. Customers add 3 address, 4 owner name, 5 project name, 6 department and 7 date.
 * Phases use 0 index, 1 value and 2 name.
 */
public class SearchCondition implements Serializable, Cloneable {

	// parse mode; 1 stores customer_name as the search value
	public int mode = 1;
	
	// search value
	public String searchValue = "";
	// owner list
	public ArrayList<HashMap<Integer, String>> owners = null;
	// project list
	public ArrayList<HashMap<Integer, String>> projects = null;
	// User address
	public String address = "";
	// phone number
	public String phoneNumber = "";
	// secondary name (customer_name when mode is not 1)
	public String secondaryName = "";
	// customer list
	public ArrayList<HashMap<Integer, String>> customers = null;
	// department name
	public String department = "";
	// product code
	public String goodsCode = "";
	// product family code
	public String goodsFamily = "";
	// customer phase
	public ArrayList<HashMap<Integer, String>> phases = null;
	// estimated date type (0: range, 1-4: day, 5-6: month, 7: quarter, 8: half, 9: year)
	public String estimatedDateType = "";
	// search from date
	public String estimatedDateFrom = "";
	// search to date
	public String estimatedDateTo = "";
	// estimated date day
	public String estimatedDateDay = "";
	// estimated date month
	public String estimatedDateMonth = "";
	// estimated date year
	public String estimatedDateYear = "";
	// estimated date quarter
	public String estimatedDateQuarter = "";
	// estimated date half
	public String estimatedDateHalf = "";
	
	
	
	/**
	 * Leaves mode at its default of 1, so a top-level customer_name fills searchValue.
	 */
	public SearchCondition() {
		super();
	}
	
	/**
	 * Any mode other than 1 sends a top-level customer_name to secondaryName during parsing
	 * instead of searchValue.
	 */
	public SearchCondition(int mode) {
		super();
		this.mode  = mode;
	}

	
	
	/**
	 * set search default values from XML
	 * 
	 * @param login decoder for tag values
	 * @param is XML input
	 */
	public boolean parseSearchXml(LoginSession login, InputStream is) {
		// Only content inside search_default_value is read; every tag outside it is skipped by the
		// outer loop. On an IOException or XmlPullParserException parsing returns false, and any
		// fields and rows already set before the error stay set. List rows are appended to
		// whatever the lists already hold, so parsing twice without resetAll yields duplicate
		// rows.
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");

			// After setInput the parser stands at START_DOCUMENT, so the first pass of the outer
			// loop matches nothing and only advances.
			int eventType = parser.getEventType();

			// owner list and project list temp variables
			String lIndex = "";
			// Shared by the owner and project lists, and lName is reused again for the phase name
			// inside phase_list. Each list resets them on entry, so values never carry from one
			// list into the next.
			String lId = "";
			String lName = "";

			// phase list
			String pIndex = "";
			String pValue = "";

			// customer list
			String cIndex = "";
			// Column values for one customer row, collected until the matching customer end tag is
			// reached.
			String cId = "";
			String cName = "";
			String cAddress = "";
			String cOwner = "";
			String cProject = "";
			String cDepartment = "";
			String cDate = "";

			// After the inner loop breaks at the end of search_default_value, this loop keeps
			// scanning. A second search_default_value element would also be parsed, overwriting
			// single values and appending more rows.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG
						&& "search_default_value".equals(parser
								.getName())) {
					// search_default_value parse
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Any event inside search_default_value that no branch below matches, such
						// as text, end tags or an unknown element, is passed over by this call on
						// the next iteration. Unknown elements are not skipped as a whole, so a
						// listed tag name nested inside one is still read.
						eventType = parser.next();
						// cancel parse at end tag
						if (eventType == XmlPullParser.END_TAG
								&& "search_default_value".equals(parser
										.getName())) {
							break;
						}
						// search_default_value/customer_name tag
						else if (eventType == XmlPullParser.START_TAG
								&& "customer_name".equals(parser
										.getName())) {
							// tag value
							eventType = parser.next();
							// For an empty element such as <customer_name/> the next event is its
							// END_TAG rather than TEXT, so the field keeps its earlier value.
							// Every single-value tag below follows the same pattern.
							if (eventType == XmlPullParser.TEXT) {
								// With mode 1, <customer_name>ABC</customer_name> stores the
								// decoded ABC in searchValue. With mode 2 the text goes to
								// secondaryName and searchValue is left as it was.
								if (mode == 1) {
									setSearchValue(login.urlDecode(parser
											.getText()));
								} else {
									setSecondaryName((login.urlDecode(parser
											.getText())));
								}
							}
						}
						// search_default_value/manager_name tag
						// search_default_value/goods_name tag
						// search_default_value/negotiation_name tag
						else if (eventType == XmlPullParser.START_TAG
								&& ("manager_name".equals(parser
										.getName())
										|| "goods_name"
												.equals(parser.getName()) || "negotiation_name"
										.equals(parser.getName()))) {
							// tag value
							eventType = parser.next();
							// A top-level customer_name in mode 1 and these three tags all write
							// searchValue, so when several are present the last one in document
							// order wins.
							if (eventType == XmlPullParser.TEXT) {
								setSearchValue((login.urlDecode(parser
										.getText())));
							}
						}
						// search_default_value/owner_list tag
						else if (eventType == XmlPullParser.START_TAG
								&& "owner_list".equals(parser
										.getName())) {
							// initialize
							lIndex = "";
							lId = "";
							lName = "";
							// owner_list parse
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								// parse quit at end tag
								if (eventType == XmlPullParser.END_TAG
										&& "owner_list"
												.equals(parser.getName())) {
									break;
								}
								// owner_list/owner tag
								else if (eventType == XmlPullParser.START_TAG
										&& "owner".equals(parser
												.getName())) {
									// Reset on each owner start tag, so a field missing from this
									// owner does not take the previous owner's value.
									lIndex = "";
									lId = "";
									lName = "";
								}
								// close owner_list/owner tag
								else if (eventType == XmlPullParser.END_TAG
										&& "owner".equals(parser
												.getName())) {
									// index and id required
									if (!lIndex.equals("") && !lId.equals("")) {
										// A row is added only when both index and user_id had
										// text, and user_name may be absent. For example
										// <owner><index>1</index><user_id>7</user_id></owner> adds
										// the row {0:"1", 1:"7", 2:""}.
										addOwner(lIndex, lId, lName);
									}
								}
								// search_default_value/owner_list/owner/index
								// tag
								else if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser
												.getName())) {
									// tag value
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// Index and id text are stored as read, without urlDecode,
										// unlike the name.
										lIndex = parser.getText();
									}
								}
								// search_default_value/owner_list/owner/user_id
								// tag
								else if (eventType == XmlPullParser.START_TAG
										&& "user_id".equals(parser
												.getName())) {
									// tag value
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										lId = parser.getText();
									}
								}
								// search_default_value/owner_list/owner/user_name
								// tag
								else if (eventType == XmlPullParser.START_TAG
										&& "user_name"
												.equals(parser.getName())) {
									// tag value
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										lName = login.urlDecode(parser
												.getText());
									}
								}
							}
						}
						// search_default_value/project_list tag
						else if (eventType == XmlPullParser.START_TAG
								&& "project_list".equals(parser
										.getName())) {
							// initialize
							lIndex = "";
							lId = "";
							lName = "";
							// project_list parse
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								// parse quit
								if (eventType == XmlPullParser.END_TAG
										&& "project_list"
												.equals(parser.getName())) {
									break;
								}
								// project begin
								else if (eventType == XmlPullParser.START_TAG
										&& "project".equals(parser
												.getName())) {
									lIndex = "";
									lId = "";
									lName = "";
								}
								// project end
								else if (eventType == XmlPullParser.END_TAG
										&& "project".equals(parser
												.getName())) {
									// Same rule as for owners: index and project_id are required,
									// and project_name is optional.
									if (!lIndex.equals("") && !lId.equals("")) {
									    addProject(lIndex, lId, lName);
									}
								}
								// index
								else if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										lIndex = parser.getText();
									}
								}
								// project id
								else if (eventType == XmlPullParser.START_TAG
										&& "project_id"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										lId = parser.getText();
									}
								}
								// project name
								else if (eventType == XmlPullParser.START_TAG
										&& "project_name"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										lName = login.urlDecode(parser
												.getText());
									}
								}
							}
						} // search_default_value/addr1 tag
						else if (eventType == XmlPullParser.START_TAG
								&& "addr1".equals(parser
										.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// addr1 fills the address field, URL-decoded like the other
								// top-level text values.
								setAddress(login.urlDecode(parser.getText()));
							}
						}
						// search_default_value/phone_number tag
						else if (eventType == XmlPullParser.START_TAG
								&& "phone_number".equals(parser
										.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setPhoneNumber(login.urlDecode(parser
										.getText()));
							}
						}
						// search_default_value/customer_list tag
						else if (eventType == XmlPullParser.START_TAG
								&& "customer_list".equals(parser
										.getName())) {
							// initialize
							cIndex = "";
							cId = "";
							cName = "";
							cAddress = "";
							cOwner = "";
							cProject = "";
							cDepartment = "";
							cDate = "";
							// customer_list parse
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								// parse quit at end tag
								if (eventType == XmlPullParser.END_TAG
										&& "customer_list"
												.equals(parser.getName())) {
									break;
								}
								// customer begin
								else if (eventType == XmlPullParser.START_TAG
										&& "customer".equals(parser
												.getName())) {
									// initialize variables
									cIndex = "";
									cId = "";
									cName = "";
									cAddress = "";
									cOwner = "";
									cProject = "";
									cDepartment = "";
									cDate = "";
								}
								// customer end
								else if (eventType == XmlPullParser.END_TAG
										&& "customer".equals(parser
												.getName())) {
									// Only index and cmn_m_customer_id are required. The six
									// detail columns default to empty strings when their tags are
									// absent.
									if (!cIndex.equals("") && !cId.equals("")) {
										addCustomerDetails(cIndex, cId, cName,
												cAddress, cOwner, cProject,
												cDepartment, cDate);
									}
								}
								// index
								else if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser
												.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										cIndex = parser.getText();
									}
								}
								// customer id
								else if (eventType == XmlPullParser.START_TAG
										&& "cmn_m_customer_id"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										cId = parser.getText();
									}
								}
								// customer name
								else if (eventType == XmlPullParser.START_TAG
										&& "customer_name"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// Inside customer_list this loop consumes every event
										// until the list ends, so customer_name here fills the
										// row's name and never reaches the mode-based branch
										// above.
										cName = login.urlDecode(parser
												.getText());
									}
								}
								// customer address
								else if (eventType == XmlPullParser.START_TAG
										&& "customer_address"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										cAddress = login.urlDecode(parser
												.getText());
									}
								}
								// customer owner name
								else if (eventType == XmlPullParser.START_TAG
										&& "owner_user_name"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										cOwner = login.urlDecode(parser
												.getText());
									}
								}
								// customer project name
								else if (eventType == XmlPullParser.START_TAG
										&& "project_name"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										cProject = login.urlDecode(parser
												.getText());
									}
								}
								// customer department name
								else if (eventType == XmlPullParser.START_TAG
										&& "department"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// A department inside a customer is a row column. Only a
										// department tag directly under search_default_value,
										// outside the four lists, reaches setDepartment.
										cDepartment = login.urlDecode(parser
												.getText());
									}
								}
								// customer daily report date
								else if (eventType == XmlPullParser.START_TAG
										&& "daily_report_date"
												.equals(parser.getName())) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										// The report date is stored without urlDecode.
										cDate = parser.getText();
									}
								}
							}
						}
						// search_default_value/department tag
						else if (eventType == XmlPullParser.START_TAG
								&& "department".equals(parser
										.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// Reached only for a department outside customer_list, because the
								// customer loop handles its own department tags.
								setDepartment(login.urlDecode(parser.getText()));
							}
						}
						// search_default_value/goods_code tag
						else if (eventType == XmlPullParser.START_TAG
								&& "goods_code".equals(parser
										.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setGoodsCode(login.urlDecode(parser.getText()));
							}
						}
						// search_default_value/goods_family tag
						else if (eventType == XmlPullParser.START_TAG
								&& "goods_family".equals(parser
										.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setGoodsFamily(login.urlDecode(parser.getText()));
							}
						}
						// search_default_value/phase_list tag
						else if (eventType == XmlPullParser.START_TAG
								&& "phase_list".equals(parser
										.getName())) {
							// initialize
							pIndex = "";
							pValue = "";
							// lName serves as the phase name here and is reset together with the
							// other phase values.
							lName = "";
							// phase_list parse
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								// parse quit at end tag
								if (eventType == XmlPullParser.END_TAG
										&& "phase_list"
												.equals(parser.getName())) {
									break;
								}
								// phase tag begin
								else if (eventType == XmlPullParser.START_TAG
										&& "phase".equals(parser
												.getName())) {
									pIndex = "";
									pValue = "";
									lName = "";
								}
								// phase tag end
								else if (eventType == XmlPullParser.END_TAG
										&& "phase".equals(parser
												.getName())) {
									// A phase needs both index and value, and phase_name is
									// optional.
									if (!pIndex.equals("")
											&& !pValue.equals("")) {
									    addPhase(pIndex, pValue, lName);
									}
								}
								// phase index
								else if (eventType == XmlPullParser.START_TAG
										&& "index".equals(parser
												.getName())) {
									// tag value
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										pIndex = parser.getText();
									}
								}
								// phase value
								else if (eventType == XmlPullParser.START_TAG
										&& "value"
												.equals(parser.getName())) {
									// tag value
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										pValue = parser.getText();
									}
								}
								// phase name
								else if (eventType == XmlPullParser.START_TAG
										&& "phase_name"
												.equals(parser.getName())) {
									// tag value
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										lName = login.urlDecode(parser
												.getText());
									}
								}
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_c"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								// The estimated date tags are stored as raw text, without
								// urlDecode and without checks. isEstimatedDateValid checks them
								// on demand.
								setEstimatedDateType(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_f"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateFrom(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_t"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateTo(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_d"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateDay(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_m"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateMonth(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_y"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateYear(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_q"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateQuarter(parser.getText());
							}
						} else if (eventType == XmlPullParser.START_TAG
								&& "estimated_date_h"
										.equals(parser.getName())) {
							// tag value
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								setEstimatedDateHalf(parser.getText());
							}
						}
					}
				}

				// move next tag
				eventType = parser.next();
			}

		} catch (IOException e) {
			// Returning false leaves the object partly filled, so a caller that needs a clean
			// state after a failure has to call resetAll itself.
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// True means the stream was read to its end without a parser or I/O error, even when it
		// had no search_default_value element and nothing was set.
		return true;
	}

	public void resetAll() { 
		// mode is not touched, so a later parse routes customer_name the same way as before.
		setSearchValue("");
		// Lists are cleared in place rather than replaced. Any holder of the same list object,
		// such as one passed to setOwners or returned by getOwners, sees it emptied too. Lists
		// that are still null stay null.
		clearOwners();
		clearProjects();
		setAddress("");
		setPhoneNumber("");
		setSecondaryName("");
		clearCustomers();
		setDepartment("");
		setGoodsCode("");
		setGoodsFamily("");
		clearPhases();
		setEstimatedDateType("");
		setEstimatedDateFrom("");
		setEstimatedDateTo("");
		setEstimatedDateDay("");
		setEstimatedDateMonth("");
		setEstimatedDateYear("");
		setEstimatedDateQuarter("");
		setEstimatedDateHalf("");
	}
	
	@Override
	public SearchCondition clone() {
		SearchCondition clone = null;
		
		try {
			// super.clone copies every field, strings included. The checks below only replace the
			// owner, project, customer and phase lists with new ArrayList instances, and the row HashMaps
			// inside those lists are still the same objects in both copies.
			clone = (SearchCondition) super.clone();
			
	        // Each string check calls equals on the getter result, so these fields must be
	        // non-null when clone runs. The initial values and resetAll store empty strings, not
	        // null.
	        if ( !getSearchValue().equals("") ) {
	        	clone.setSearchValue(getSearchValue());
	        }
	        if ( getOwners() != null ) {
	        	// Adding or removing rows in the copy leaves the original list unchanged, but
	        	// putting a new value into a row map shows in both objects.
	        	clone.setOwners(new ArrayList<HashMap<Integer, String>>(getOwners()));
	        }
	        if ( getProjects() != null ) {
	        	clone.setProjects(new ArrayList<HashMap<Integer, String>>(getProjects()));
	        }
	        if ( !getAddress().equals("") ) {
	        	clone.setAddress(getAddress());
	        }
	        if ( !getPhoneNumber().equals("") ) {
	        	clone.setPhoneNumber(getPhoneNumber());        	
	        }
	        if ( !getSecondaryName().equals("") ) {
	        	clone.setSecondaryName(getSecondaryName());
	        }
	        if ( getCustomers() != null ) {
	        	clone.setCustomers(new ArrayList<HashMap<Integer, String>>(getCustomers()));
	        }
	        if ( getPhases() != null ) {
	        	clone.setPhases(new ArrayList<HashMap<Integer, String>>(getPhases()));
	        }
	        if ( !getDepartment().equals("") ) {
	        	clone.setDepartment(getDepartment());
	        }
	        if ( !getGoodsCode().equals("") ) {
	        	clone.setGoodsCode(getGoodsCode());
	        }
	        if ( !getGoodsFamily().equals("") ) {
	        	clone.setGoodsFamily(getGoodsFamily());
	        }
	        if ( !getEstimatedDateType().equals("")) {
	        	clone.setEstimatedDateType(getEstimatedDateType());
	        }
	        if ( !getEstimatedDateFrom().equals("")) {
	        	clone.setEstimatedDateFrom(getEstimatedDateFrom());
	        }
	        if ( !getEstimatedDateTo().equals("")) {
	        	clone.setEstimatedDateTo(getEstimatedDateTo());
	        }
	        if ( !getEstimatedDateDay().equals("")) {
	        	clone.setEstimatedDateDay(getEstimatedDateDay());
	        }
	        if ( !getEstimatedDateMonth().equals("")) {
	        	clone.setEstimatedDateMonth(getEstimatedDateMonth());
	        }
	        if ( !getEstimatedDateYear().equals("")) {
	        	clone.setEstimatedDateYear(getEstimatedDateYear());
	        }
	        if ( !getEstimatedDateQuarter().equals("")) {
	        	clone.setEstimatedDateQuarter(getEstimatedDateQuarter());
	        }
	        if ( !getEstimatedDateHalf().equals("")) {
	        	clone.setEstimatedDateHalf(getEstimatedDateHalf());
	        }

		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here. The catch
			// exists only because the exception is checked.
			return null;
		}
		
		return clone;
	}

	/*
	 * 検索条件のフォーム初期値として使用する値のmapデータを構築する
	 */
	public HashMap<Integer, String> buildEstimatedDateMap() {
		// Keys 0 and 1 hold the one or two values that the type needs. For type "8" with year "1"
		// and half "2" the result is {0:"1", 1:"2"}.
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		
		// インデックスに検索条件の値を設定し返り値にNULLを渡さないようにする
		
		if ( getEstimatedDateType() != null && !getEstimatedDateType().equals("") ) {
			// Only the first character decides the case, so a type of "12" is handled as '1'.
			switch( getEstimatedDateType().charAt(0) ) {
			case '0': // 指定期間
				map.put(0, getEstimatedDateFrom());
				map.put(1, getEstimatedDateTo());
				break;
			case '9': // 年
				map.put(0, getEstimatedDateYear());
				break;
			case '5': // 月
			case '6':
				map.put(0, getEstimatedDateMonth());
				break;
			case '1':
			case '4':
			case '3':
			case '2':
				// Types 1 to 4 share the single day value under key 0.
				map.put(0, getEstimatedDateDay());
				break;
			case '8': // 年半期
				map.put(0, getEstimatedDateYear());
				map.put(1, getEstimatedDateHalf());
				break;
			case '7': // 年四半期
				map.put(0, getEstimatedDateYear());
				map.put(1, getEstimatedDateQuarter());
				break;
			}
		}
		
		// When the type is null, empty or starts with a character not listed, the map is returned
		// empty, never null.
		return map;
	}

	/*
	 * 契約予定日が適切な値かどうかをチェックする
	 */
	public boolean isEstimatedDateValid() {
		// Unlike buildEstimatedDateMap, this reads the first character without a check, so the
		// type must be non-null and non-empty before calling. Only that first character selects
		// the case.
		switch( getEstimatedDateType().charAt(0) ) {
		case '0': // 指定期間から
			int from = getEstimatedDateFrom().length();
			int to = getEstimatedDateTo().length();
			if ( from >= 9 && to >= 9 ) return false;
			break;
		case '1':
		case '2':
		case '3':
		case '4':
			// For types 1 to 4, any non-empty day text passes, and its content is not parsed.
			if ( getEstimatedDateDay().length() == 0 ) return false;
			break;
		case '5': // 月
		case '6':
			try {
				// A month that is not an integer string, including an empty one, fails through the
				// NumberFormatException catch.
				int month = Integer.valueOf(getEstimatedDateMonth());
				if ( month < 1 || month > 60 ) return false;
			} catch (NumberFormatException e) {
				return false;
			}
			break;
		case '7': // 年四半期
			try {
				int year = Integer.valueOf(getEstimatedDateYear());
				int quarter = Integer.valueOf(getEstimatedDateQuarter());
				// Year must parse to -1, 0 or 1, and quarter to 1 through 4. Year "0" with quarter
				// "3" passes, and year "2" or quarter "5" fails.
				if ( year < -1 || year > 1 || quarter < 1 || quarter > 4 ) return false;
			} catch (NumberFormatException e) {
				return false;
			}
			break;
		case '8': // 年半期
			try {
				int year = Integer.valueOf(getEstimatedDateYear());
				int half = Integer.valueOf(getEstimatedDateHalf());
				// Same year rule as the quarter case, with half limited to 1 or 2.
				if ( year < -1 || year > 1 || half < 1 || half > 2 ) return false;
			} catch (NumberFormatException e) {
				return false;
			}
			break;
		case '9': // 年
			try {
				int year = Integer.valueOf(getEstimatedDateYear());
				// Only the year is needed, and it must parse to -1, 0 or 1.
				if ( year < -1 || year > 1) return false;
			} catch (NumberFormatException e) {
				return false;
			}
			break;
		default:
			// Reached for a first character outside 0 to 9, which makes the condition invalid.
			return false;
		}
		
		return true;
	}
	
	// adaptor
	public final void addOwner(String ind, String id, String name) {
    	// owner list
        if ( owners == null ) { owners = new ArrayList<HashMap<Integer, String>>(); }
        // owner map
        HashMap<Integer, String> row = new HashMap<Integer, String>();
        // No duplicate check is made, so adding the same id twice gives two rows, and the id
        // appears twice in joinOwners.
        row.put(0, ind);
        row.put(1, id);
        row.put(2, name);
        owners.add(row);	
	}
	
	// adaptor
	public final void addProject(String ind, String id, String name) {
    	// project list
        if ( projects == null ) { projects = new ArrayList<HashMap<Integer, String>>(); }
        // project map
        HashMap<Integer, String> row = new HashMap<Integer, String>();
        // Project rows use the same three columns as owner rows, and joinProjects reads column 1.
        row.put(0, ind);
        row.put(1, id);
        row.put(2, name);
        projects.add(row);		
	}
	
	// adaptor
	public void addCustomer(String ind, String id, String name) {
    	// customer list
        if ( customers == null ) { customers = new ArrayList<HashMap<Integer, String>>(); }
        // customer map
        HashMap<Integer, String> row = new HashMap<Integer, String>();
        // Columns 3 to 7 are filled with empty strings, so these rows have the same eight keys as
        // rows from addCustomerDetails and a detail lookup never returns null.
        row.put(0, ind);
        row.put(1, id);
        row.put(2, name);
        row.put(3, "");
        row.put(4, "");
        row.put(5, "");
        row.put(6, "");
        row.put(7, "");
        customers.add(row);		
	}
	
	public final void addCustomerDetails(String ind, String id, String name, String addr, String owner, String project, String dept, String date) {
        if ( customers == null ) { customers = new ArrayList<HashMap<Integer, String>>(); }
        // customer map
        HashMap<Integer, String> row = new HashMap<Integer, String>();
        // Column order must match addCustomer: 3 address, 4 owner name, 5 project name, 6
        // department, 7 date.
        row.put(0, ind);
        row.put(1, id);
        row.put(2, name);
        row.put(3, addr);
        row.put(4, owner);
        row.put(5, project);
        row.put(6, dept);
        row.put(7, date);
        customers.add(row);
	}
	
	public final void addPhase(String ind, String val, String name) {
    	// phase list
        if ( phases == null ) { phases = new ArrayList<HashMap<Integer, String>>(); }
        // phase map        
        HashMap<Integer, String> row = new HashMap<Integer, String>();
        // Column 1 holds the phase value, which is what joinPhases joins.
        row.put(0, ind);
        row.put(1, val);
        row.put(2, name);
        phases.add(row);
	}
	
	// adaptor
	public String joinOwners() {
    	// Builds a comma-separated list of the column 1 values in list order. Owner ids "12" and
    	// "34" give "12,34", and a null or empty list gives "".
    	StringBuilder str = new StringBuilder();
    	// owner list
    	if ( getOwnerCount() > 0 ) {
	    	HashMap<Integer, String> owner = null;
	    	for (Iterator<HashMap<Integer, String>> i = owners.iterator(); i.hasNext(); ) {
	    		owner = i.next();
	    		// An empty builder marks the first value, so no leading comma is written.
	    		if ( !str.toString().equals("") ) { str.append(","); }
	    		str.append(owner.get(1));
	    	}
    	}
    	return str.toString();
	}
	
	// adaptor
	public String joinProjects() {
    	// Same joining as joinOwners, over project ids.
    	StringBuilder str = new StringBuilder();
    	// project list
    	if ( getProjectCount() > 0 ) {
	    	HashMap<Integer, String> project = null;
	    	for (Iterator<HashMap<Integer, String>> i = projects.iterator(); i.hasNext(); ) {
	    		project = i.next();
	    		if ( !str.toString().equals("") ) { str.append(","); }
	    		str.append(project.get(1));
	    	}
    	}
    	return str.toString();
	}
	
	// adaptor
	public String joinCustomers() {
    	// Same joining as joinOwners, over customer ids in column 1.
    	StringBuilder str = new StringBuilder();
    	// customer list
    	if ( getCustomerCount() > 0 ) {
	    	HashMap<Integer, String> customer = null;
	    	for (Iterator<HashMap<Integer, String>> i = customers.iterator(); i.hasNext(); ) {
	    		customer = i.next();
	    		if ( !str.toString().equals("") ) { str.append(","); }
	    		str.append(customer.get(1));
	    	}
    	}	
    	return str.toString();
	}
	
	// adaptor
	public String joinPhases() {
    	// Same joining as joinOwners, over phase values.
    	StringBuilder str = new StringBuilder();
    	// phase list
    	if ( getPhaseCount() > 0 ) {
	    	HashMap<Integer, String> phase = null;
	    	for (Iterator<HashMap<Integer, String>> i = phases.iterator(); i.hasNext(); ) {
	    		phase = i.next();
	    		if ( !str.toString().equals("") ) { str.append(","); }
	    		str.append(phase.get(1));
	    	}
    	}
    	return str.toString();
	}
	
	public final int getOwnerCount() {
		// Null counts as zero, which lets the join methods skip iteration when no list was ever
		// created.
		return ( owners == null ? 0 : owners.size() );		
	}
	
	public final int getProjectCount() {
		return ( projects == null ? 0 : projects.size() );		
	}

	// adaptor
	public String getSearchValue() {
		return searchValue;
	}

	// adaptor
	public ArrayList<HashMap<Integer, String>> getOwners() {
		return owners;
	}
	
	// adaptor
	public void clearOwners() {
		// Clearing keeps the list object, so references taken from getOwners stay valid and become
		// empty.
		if ( owners != null ) {
		    owners.clear();
		}
	}

	// adaptor
	public ArrayList<HashMap<Integer, String>> getProjects() {
		return projects;
	}
	
	// adaptor
	public void clearProjects() {
		if ( projects != null ) {
		    projects.clear();
		}
	}
	
	// adaptor
	public String getAddress() {
		return address;
	}

	// adaptor
	public String getPhoneNumber() {
		return phoneNumber;
	}

	// adaptor
	public String getSecondaryName() {
		return secondaryName;
	}

	// adaptor
	public ArrayList<HashMap<Integer, String>> getCustomers() {
		return customers;
	}

	// adaptor
	public final int getCustomerCount() {
		return ( customers == null ) ? 0 : customers.size();
	}
	
	// adaptor
	public void clearCustomers() {
		if ( customers != null ) {
	     	customers.clear();
		}
	}
	
	// adaptor
	public String getDepartment() {
		return department;
	}

	// adaptor
	public String getGoodsCode() {
		return goodsCode;
	}

	// adaptor
	public String getGoodsFamily() {
		return goodsFamily;
	}

	// adaptor
	public ArrayList<HashMap<Integer, String>> getPhases() {
		return phases;
	}
	
	// adaptor
	public void clearPhases() {
		if ( phases != null ) {
		    phases.clear();
		}
	}

	// adaptor
	public final int getPhaseCount() {
		return ( phases == null ) ? 0 : phases.size();
	}
	
	// adaptor
	public String getEstimatedDateType() {
		return estimatedDateType;
	}

	// adaptor
	public final String getEstimatedDateFrom() {
		return estimatedDateFrom;
	}

	// adaptor
	public final String getEstimatedDateTo() {
		return estimatedDateTo;
	}
	
	// adaptor
	public final String getEstimatedDateDay() {
		return estimatedDateDay;
	}

	// adaptor
	public final String getEstimatedDateMonth() {
		return estimatedDateMonth;
	}

	// adaptor
	public final String getEstimatedDateYear() {
		return estimatedDateYear;
	}

	// adaptor
	public final String getEstimatedDateQuarter() {
		return estimatedDateQuarter;
	}

	// adaptor
	public final String getEstimatedDateHalf() {
		return estimatedDateHalf;
	}

	// adaptor
	public void setAddress(String address) {
		this.address = address;
	}

	// adaptor
	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	// adaptor
	public void setCustomers(ArrayList<HashMap<Integer, String>> customers) {
		// Stores the given list itself, so later changes made through the caller's reference show
		// here as well. clone uses this to install its fresh copies.
		this.customers = customers;
	}

	// adaptor
	public void setDepartment(String department) {
		this.department = department;
	}

	// adaptor
	public void setEstimatedDateDay(String estimatedDateDay) {
		this.estimatedDateDay = estimatedDateDay;
	}
	
	// adaptor
	public void setEstimatedDateHalf(String estimatedDateHalf) {
		this.estimatedDateHalf = estimatedDateHalf;
	}

	// adaptor
	public void setEstimatedDateTo(String estimatedDateTo) {
		this.estimatedDateTo = estimatedDateTo;
	}

	// adaptor
	public void setEstimatedDateFrom(String estimatedDateFrom) {
		this.estimatedDateFrom = estimatedDateFrom;
	}

	// adaptor
	public void setEstimatedDateMonth(String estimatedDateMonth) {
		this.estimatedDateMonth = estimatedDateMonth;
	}

	// adaptor
	public void setEstimatedDateQuarter(String estimatedDateQuarter) {
		this.estimatedDateQuarter = estimatedDateQuarter;
	}

	// adaptor
	public void setEstimatedDateYear(String estimatedDateYear) {
		this.estimatedDateYear = estimatedDateYear;
	}
	
	// adaptor
	public void clearEstimatedDates() {
		// Only the date values are emptied, and estimatedDateType keeps its value.
		setEstimatedDateFrom("");
		setEstimatedDateTo("");
		setEstimatedDateDay("");
		setEstimatedDateMonth("");
		setEstimatedDateYear("");
		setEstimatedDateQuarter("");
		setEstimatedDateHalf("");
	}

	// adaptor
	public void setEstimatedDateType(String estimatedDateType) {
		this.estimatedDateType = estimatedDateType;
	}

	// adaptor
	public void setGoodsFamily(String goodsFamily) {
		this.goodsFamily = goodsFamily;
	}

	// adaptor
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}
	
	// adaptor
	public void setOwners(ArrayList<HashMap<Integer, String>> owners) {
		this.owners = owners;
	}

	// adaptor
	public void setPhases(ArrayList<HashMap<Integer, String>> phases) {
		this.phases = phases;
	}

	// adaptor
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	// adaptor
	public void setProjects(ArrayList<HashMap<Integer, String>> projects) {
		this.projects = projects;
	}

	// adaptor
	public void setSecondaryName(String secondaryName) {
		this.secondaryName = secondaryName;
	}
}
