/*
 * Reads an XML stream with a pull parser and keeps a display title, a next-page flag, a list of
 * contracts and a list of projects in public fields. parse walks the events from the start, and
 * each recognised start tag consumes the text event that follows it. The project_list and
 * contract_list tags open nested loops that gather child element text until the matching closing
 * tag. A record is built only when its required fields are non-empty, and it is inserted at its
 * own index, capped at the list size. Callers then read the results through getContractCount and
 * getContract.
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

/**
 * Contract and Project are inner (non-static) classes, so creating one needs an enclosing parser
 * instance, which parse supplies implicitly.
 */
public class ContractListParser
{
	/**************************************************************************************
	 * 
	 *  <インナークラス>
	 *  
	 *  プロジェクト・コントラクト
	 * 
	 ***************************************************************************************/
	
	public class Contract
	{
		/**
		 * Holds the number parsed from the contract's index element; it is -1 until parse sets it.
		 */
		public int index;
		public String contractId;
		public String displayId;
		public String classifyId;
		public String statusId;
		public String statusName;
		public String dateFrom;
		public String dateTo;
		public String paymentMethodId;
		public String noticeInformation;
		public String ownerUserName;
		
		public Contract()
		{
			// Every string starts as "" rather than null, and parse passes "" for any optional
			// element it did not find, so getters on a stored contract never return null for those
			// fields.
			index = -1;
			contractId = "";
			displayId = "";
			classifyId = "";
			statusId = "";
			statusName = "";
			dateFrom = "";
			dateTo = "";
			paymentMethodId = "";
			noticeInformation = "";
			ownerUserName = "";
		}

		public String getClassifyId() { return classifyId; }
		public String getDateFrom() { return dateFrom; }
		public String getDateTo() { return dateTo; }
		public String getContractId() { return contractId; }
		public String getDisplayId() { return displayId; }
		public int getIndex() { return index; }
		public String getNoticeInformation() { return noticeInformation; }
		public String getOwnerUserName() { return ownerUserName; }
		public String getPaymentMethodId() { return paymentMethodId; }
		public String getStatusId() { return statusId; }
		public String getStatusName() { return statusName; }
		
		public void setClassifyName(String name) {}
		public void setPaymentMethodName(String name) {}

		public void setClassifyId(String str) { classifyId = str; }
		public void setDateFrom(String str) { dateFrom = str; }
		public void setDateTo(String str) { dateTo = str; }
		public void setContractId(String str) { contractId = str; }
		public void setDisplayId(String str) { displayId = str; }
		public void setIndex(int i) { index = i; }
		public void setNoticeInformation(String str) { noticeInformation = str; }
		public void setOwnerUserName(String str) { ownerUserName = str; }
		public void setPaymentMethodId(String str) { paymentMethodId = str; }
		public void setStatusId(String str) { statusId = str; }
		public void setStatusName(String str) { statusName = str; }
		
	}
	
	/**************************************************************************************
	 * 
	 *  <プロジェクトリスト用クラス>
	 * 
	 ***************************************************************************************/
	
	public class Project
	{
		/**
		 * Stays -1 until parse copies in the parsed index text.
		 */
		public int index;
		
		public Project() { index = -1; }
		
		public int getIndex() { return index; }
		
		public void setIndex(int index) { this.index = index; }
		public void setProjectId(String str) {}
		public void setProjectName(String str) {}
	}

	/**************************************************************************************
	 * 
	 *  <タグ解析処理>
	 * 
	 ***************************************************************************************/

	public String displayTitle;
	/**
	 * Becomes true only when a next_page element's text is "true" in any letter case; any other
	 * text sets it back to false.
	 */
	public boolean nextPage;
	/**
	 * null until a project_list element is met; each project_list met replaces the list with a new
	 * one.
	 */
	public List<Project> projects;
	/**
	 * null until a contract_list element is met; a later parse without that element leaves the
	 * earlier list in place.
	 */
	public List<Contract> contracts;
	
	public ContractListParser()
	{
		displayTitle = "";
		nextPage = false;
		projects = null;
		contracts = null;
	}
	
	/**
	 * Empties the list in place, so it stays non-null and getContractCount then returns 0; it does
	 * nothing when no list was ever created.
	 */
	public void clearContracts()
	{
		if (null != contracts)
		{
			contracts.clear();
		}
	}
	
	public String getDisplayTitle() { return displayTitle; }
	public boolean isNextPage() { return nextPage; }
	
	public final void setNextPage(boolean flag) { nextPage = flag; }
	public final void setDisplayTitle(String str) { displayTitle = str; }
	
	public final void setToday(String str) {}
	public final void setPage(int page) {}
	
	/**
	 * The argument is a list position from 0 to getContractCount() - 1, not the Contract.index
	 * value; a position out of range throws IndexOutOfBoundsException, and a null list throws
	 * NullPointerException.
	 */
	public Contract getContract(int index)
	{
		return contracts.get(index);
	}
	
	/**
	 * Returns 0 both before any contract_list was parsed and after clearContracts.
	 */
	public int getContractCount()
	{
		if (contracts == null) return 0;
		
		return contracts.size();
	}
	
    /***********************************************************************************************************
     * 
     *          メソッド： 解析処理
     * 
     ***********************************************************************************************************/
    
	public boolean parse(LoginSession loginSession, InputStream in)
	{
		// Only IOException and XmlPullParserException become a false result; NumberFormatException
		// from bad page or index text, and IndexOutOfBoundsException from a negative index, leave
		// this method uncaught.
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// The stream is read as UTF-8 because an explicit encoding is given instead of null.
			xmlPullParser.setInput(in, "UTF-8");

			// The first event is START_DOCUMENT; each pass handles the current event and then
			// advances at the bottom of the loop.
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if ((eventType == XmlPullParser.START_TAG) &&
					("today".equals(xmlPullParser.getName())))
				{
					// Only a text event directly after the start tag is used, so an empty element
					// such as today with no content yields END_TAG and is skipped.
					if (xmlPullParser.next() == XmlPullParser.TEXT)
					{
						setToday(xmlPullParser.getText());
					}
				}
				else
				if ((eventType == XmlPullParser.START_TAG) &&
					("display_title".equals(xmlPullParser.getName())))
				{
					if (xmlPullParser.next() == XmlPullParser.TEXT)
					{
						// The title text goes through the session's urlDecode before it is stored.
						setDisplayTitle(loginSession.urlDecode(xmlPullParser.getText()));
					}
				}
				else
				if ((eventType == XmlPullParser.START_TAG) &&
					("page".equals(xmlPullParser.getName())))
				{
					if (xmlPullParser.next() == XmlPullParser.TEXT)
					{
						// Integer.parseInt throws NumberFormatException for non-numeric text, for
						// example "2a", and that ends parse with an exception.
						setPage(Integer.parseInt(xmlPullParser.getText()));
					}
				}
				else
				if ((eventType == XmlPullParser.START_TAG) &&
					("next_page".equals(xmlPullParser.getName())))
				{
					if (xmlPullParser.next() == XmlPullParser.TEXT)
					{
						setNextPage(Boolean.parseBoolean(xmlPullParser.getText()));
					}
				}
				else
				if ((eventType == XmlPullParser.START_TAG) &&
					("project_list".equals(xmlPullParser.getName())))
				{
					// A fresh list per project_list tag, so only the last such block in the
					// document survives.
					projects = new ArrayList<Project>();

					// This loop shares eventType with the outer loop; on leaving at the closing
					// tag, eventType is that END_TAG and the outer advance at the bottom moves
					// past it.
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						eventType = xmlPullParser.next();
						
						if (eventType == XmlPullParser.END_TAG)
						{
							// Closing tags with any other name fall through and are ignored.
							if ("project_list".equals(xmlPullParser.getName())) break;
						}

						if ((eventType == XmlPullParser.START_TAG) &&
							("project".equals(xmlPullParser.getName())))
						{
							// "" marks a value as not found, so an element whose text is empty
							// counts the same as a missing one.
							String indexText = "";
							String projectId = "";
							String projectName = "";
							
							while (eventType != XmlPullParser.END_DOCUMENT)
							{
								eventType = xmlPullParser.next();

								if (eventType == XmlPullParser.END_TAG)
								{
									if ("project".equals(xmlPullParser.getName())) break;
								}

								if ((eventType == XmlPullParser.START_TAG) &&
									("index".equals(xmlPullParser.getName())))
								{
									// After the text is read, the next pass's next() moves onto
									// the child's closing tag, which matches nothing and is
									// ignored.
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										indexText = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("project_id".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										projectId = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("project_name".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										// Only project_name is URL-decoded; index and project_id
										// are kept as raw text.
										projectName = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
							}
							
							// A project lacking any of the three values is dropped without an
							// error.
							if ((!indexText.equals("")) && 
								(!projectId.equals("")) &&
								(!projectName.equals("")))
							{
								Project project = new Project();
								
								// Non-numeric index text throws NumberFormatException here,
								// outside the caught exceptions.
								project.setIndex(Integer.parseInt(indexText));
								project.setProjectId(projectId);
								project.setProjectName(projectName);
								
								int index = project.getIndex();
								int size = projects.size();
								// An index past the end is appended, as is an index equal to
								// the size. Example: size 3
								// and index 7 gives position 3, and size 0 with any index above 0
								// gives position 0. A negative index makes add throw
								// IndexOutOfBoundsException, which parse does not catch.
								if (index > size) index = size;
								projects.add(index, project);
							}
						}
					}
				}
				else
				if ((eventType == XmlPullParser.START_TAG) &&
					("contract_list".equals(xmlPullParser.getName())))
				{
					// Same as for projects: a new list per contract_list block, replacing any
					// earlier one.
					contracts = new ArrayList<Contract>();

					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						eventType = xmlPullParser.next();

						if (eventType == XmlPullParser.END_TAG)
						{
							if ("contract_list".equals(xmlPullParser.getName())) break;
						}

						if ((eventType == XmlPullParser.START_TAG) &&
							("contract".equals(xmlPullParser.getName())))
						{
							// The optional fields start as "" so that a contract missing them
							// still gets empty values rather than null.
							String indexText = "";
							String contractId = "";
							String displayId = "";
							String classifyId = "";
							String classifyName = "";
							String statusId = "";
							String statusName = "";
							String dateFrom = "";
							String dateTo = "";
							String paymentMethodId = "";
							String paymentMethodName = "";
							String noticeInformation = "";
							String ownerUserName = "";
							
							while (eventType != XmlPullParser.END_DOCUMENT)
							{
								eventType = xmlPullParser.next();
								
								if (eventType == XmlPullParser.END_TAG)
								{
									if ("contract".equals(xmlPullParser.getName())) break;
								}
								
								if ((eventType == XmlPullParser.START_TAG) &&
									("index".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										indexText = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("contract_id".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										// contract_id, display_id, classify_id, payment_method_id
										// and index are stored raw; every other field passes
										// through urlDecode.
										contractId = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("display_id".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										displayId = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("classify_id".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										classifyId = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("classify_name".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										classifyName = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("status_id".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										statusId = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("status_name".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										statusName = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("contract_date_from".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										dateFrom = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("contract_date_to".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										dateTo = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("payment_method_id".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										paymentMethodId = xmlPullParser.getText();
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("payment_method_name".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										paymentMethodName = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("notice_information".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										noticeInformation = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
								else
								if ((eventType == XmlPullParser.START_TAG) &&
									("owner_user_name".equals(xmlPullParser.getName())))
								{
									eventType = xmlPullParser.next();
									if (eventType == XmlPullParser.TEXT)
									{
										ownerUserName = loginSession.urlDecode(xmlPullParser.getText());
									}
								}
							}
							
							// Only index, contract_id and display_id are required; all other
							// fields may stay empty.
							if ((!indexText.equals("")) &&
								(!contractId.equals("")) &&
								(!displayId.equals("")))
							{
								Contract contract = new Contract();
								
								// setIndex stores the parsed number, and getIndex below reads it
								// back for the placement step.
								contract.setIndex(Integer.parseInt(indexText));
								contract.setContractId(contractId);
								contract.setDisplayId(displayId);
								contract.setClassifyId(classifyId);
								contract.setClassifyName(classifyName);
								contract.setStatusId(statusId);
								contract.setStatusName(statusName);
								contract.setDateFrom(dateFrom);
								contract.setDateTo(dateTo);
								contract.setPaymentMethodId(paymentMethodId);
								contract.setPaymentMethodName(paymentMethodName);
								contract.setNoticeInformation(noticeInformation);
								contract.setOwnerUserName(ownerUserName);
								
								int index = contract.getIndex();
								int size = contracts.size();
								// This uses the same placement rule as for projects. Example: with
								// 3 contracts already held, index 9 goes in at position 3, index 3
								// appends, and index 1 shifts the later entries up by one.
								if (index > size) index = size;
								contracts.add(index, contract);
							}
						}
					}
				}
				
				// Advances the outer loop; without this line the current start tag would be
				// handled again forever.
				eventType = xmlPullParser.next();
			}
		} catch (IOException e) {
			// On failure any fields already set stay as they are, such as a title read earlier or
			// a partly filled contracts list.
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		
		// True means the end of the document was reached, even when no list tags appeared and both
		// lists are still null.
		return true;
	}
}
