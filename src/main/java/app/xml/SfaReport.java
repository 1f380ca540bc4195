/*
 * Reads a daily sales report delivered as XML and stores its values in public fields, nested model
 * objects and lists, which getters then expose. parseReport moves a single XmlPullParser forward.
 * Its top-level loop handles today, display_title and the sfa_report block. Each nested block
 * inside sfa_report runs its own loop that consumes events up to its matching end tag and passes
 * text to setters. List entries are created by an add call on each entry start tag, and
 * index-based setters then fill the newest entry, so an entry must exist before its child values
 * arrive. Negotiation display items are built as FormViewBuilder.FormItem objects, whose
 * option_select choices parseOptionSelect reads from the same parser.
 */
package app.xml;

import android.util.Xml;

import app.form.FormViewBuilder;
import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SFA日報XMLを保持するモデルです。
 */
public class SfaReport {

	/**
	 * Stays 0 until a hide_n_goods tag inside the negotiation block is parsed, with -1 passed as
	 * the fallback to parseIntOrDefault. hideNManager below follows the same rule.
	 */
	public int hideNGoods;
	public int hideNManager;
	/**
	 * String fields start as empty strings, so a tag missing from the XML leaves its getter
	 * returning "" rather than null. These fields are overwritten only when their tag carries a
	 * TEXT event.
	 */
	public String today = "";
	public String displayTitle = "";
	public String dailyReportId = "";
	public String canConfirm = "";
	public String checked = "";
	public String canEdit = "";
	public String canComment = "";
	public String canCancelReportLock = "";
	public String statusId = "";
	public String messageId = "";
	public String reportDate = "";
	public String reportUserName = "";
	public String psEventStart = "";
	public String psEventEnd = "";
	public String psAllDay = "";
	public String psTitle = "";
	public String psWhole = "";
	public String psTypeName = "";
	/**
	 * Filled by parseReport: one PsMember per member tag inside ps_member_list. Entries are
	 * appended and never cleared, so parsing twice into the same object adds to the earlier
	 * entries.
	 */
	public List<PsMember> psMembers = new ArrayList<>();
	public String psGoogleDetailFlag = "";
	public String psGoogleDetail = "";
	public String projectName = "";
	public List<ProjectMember> projectMembers = new ArrayList<>();
	public String customerId = "";
	public String customerName = "";
	public String customerLink = "";
	public String managerId = "";
	public String managerName = "";
	public String managerLink = "";
	public String cognitiveRoute = "";
	public String district = "";
	public String evaluationId = "";
	public String evaluationLabel = "";
	public String memo = "";
	public String negotiationFlag = "";
	/**
	 * Written from the n_manager_title block through putManagerTitle. As a HashMap it keeps only
	 * the last value for a repeated key.
	 */
	public Map<String, String> managerTitles = new HashMap<>();
	/**
	 * Keys are the six column tag names accepted in n_goods_title (quantity, standard_price,
	 * sales_price, total_price, gross_margin, rate), and values are the decoded label texts.
	 */
	public Map<String, String> goodsTitles = new HashMap<>();
	/**
	 * negotiation, contract and custcase are created together with the report and are inner-class
	 * instances bound to it. The report's delegate setters and getters read and write them rather
	 * than fields of their own.
	 */
	public Negotiation negotiation = new Negotiation();
	public String contractFlag = "";
	public Contract contract = new Contract();
	public String custcaseFlag = "";
	public CustCase custcase = new CustCase();
	public String todoFlag = "";
	public List<Todo> todos = new ArrayList<>();
	public List<Attachment> attachments = new ArrayList<>();
	public String fsFlag = "";
	public String fsEventStart = "";
	public String fsEventEnd = "";
	public String fsAllDay = "";
	public String fsTitle = "";
	public String fsWhole = "";
	public List<FsMember> fsMembers = new ArrayList<>();

	/**
	 * SFA日報XML取得を解析してフィールドに設定します。
	 *
	 * @param sfaReportInputStream SFA日報XML取得InputStream
	 */
	public boolean parseReport(LoginSession session, InputStream sfaReportInputStream) {
		// Used within this call only to create one FormItem per display_item.
		FormViewBuilder formViewBuilder = new FormViewBuilder();

		try {
			// Android's Xml.newPullParser supplies the parser. setInput then names UTF-8
			// explicitly instead of leaving the encoding to detection.
			XmlPullParser pp = Xml.newPullParser();

			pp.setInput(sfaReportInputStream, "UTF-8");
			// The first event is START_DOCUMENT. The loop below handles one event per pass and
			// advances at the bottom with pp.next(), so each branch leaves the parser on the last
			// event it consumed.
			int fameType = pp.getEventType();

			while (fameType != XmlPullParser.END_DOCUMENT) {
				// Every leaf value follows this pattern: on a matching start tag, advance once and
				// store the text only if that event is TEXT. An empty element such as <today/>
				// yields END_TAG instead, so the field keeps its previous value. today is stored
				// as read, while display_title goes through session.urlDecode.
				if (fameType == XmlPullParser.START_TAG && "today".equals(pp.getName())) {
					fameType = pp.next();

					if (fameType == XmlPullParser.TEXT) {
						setToday(pp.getText());
					}
				} else if (fameType == XmlPullParser.START_TAG && "display_title".equals(pp.getName())) {
					fameType = pp.next();

					if (fameType == XmlPullParser.TEXT) {
						setDisplayTitle(session.urlDecode(pp.getText()));
					}
				} else if (fameType == XmlPullParser.START_TAG && "sfa_report".equals(pp.getName())) {
					// After sfa_report opens, this inner loop owns the parser until the sfa_report
					// end tag. Child blocks run their own loops, so a tag name reused deeper is
					// claimed by the block it sits in. For example, status_label inside contract
					// reaches setContractStatusLabel, not setReportStatusLabel.
					while (fameType != XmlPullParser.END_DOCUMENT) {
						fameType = pp.next();

						// Breaking here leaves the parser on the sfa_report end tag, and the
						// pp.next() at the bottom of the outer loop moves past it.
						if (fameType == XmlPullParser.END_TAG && "sfa_report".equals(pp.getName())) {
							break;
						} else if (fameType == XmlPullParser.START_TAG && "daily_report_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setDailyReportId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "self".equals(pp.getName())) {
							// setSelf, setReportStatusLabel, setReportUserId and setRProjectId
							// have empty bodies, so these tags are consumed without changing any
							// field.
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setSelf(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "can_confirm".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCanConfirm(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "checked".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setChecked(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "can_edit".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCanEdit(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "can_comment".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCanComment(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "can_cancel_report_lock".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCanCancelReportLock(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "status_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setStatusId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "status_label".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setReportStatusLabel(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "message_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								// message_id is decoded through the session, while the
								// neighbouring id fields such as status_id and daily_report_id are
								// stored as read.
								setMessageId(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "report_date".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setReportDate(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "report_user_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setReportUserId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "report_user_name".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setReportUserName(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_event_start".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsEventStart(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_event_end".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsEventEnd(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_all_day".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsAllDay(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_title".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsTitle(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_whole".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsWhole(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_type_name".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsTypeName(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_member_list".equals(pp.getName())) {
							// i starts at 0, so an index or name met before the first member tag
							// targets slot 0. On an empty list, setPsMemberIndex ignores it
							// because 0 < size fails. If an earlier parse left entries, slot 0 is
							// written instead.
							int i = 0;
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "ps_member_list".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "member".equals(pp.getName())) {
									addPsMember();
									// i always points at the newest member. After the third member
									// start tag the size is 3 and i is 2, so the following index
									// and name land on that entry.
									i = getPsMemberCount() - 1;
								} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										// The index text goes through parseIntOrDefault with -1 as
										// the fallback, the same value a new PsMember starts with.
										setPsMemberIndex(i, session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "name".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setPsMemberName(i, session.urlDecode(pp.getText()));
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_google_detail_flag".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsGoogleDetailFlag(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "ps_google_detail".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setPsGoogleDetail(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "r_project_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setRProjectId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "r_project_name".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setProjectName(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "r_member_list".equals(pp.getName())) {
							// Project members use the same add-then-fill scheme with five child
							// tags. user_id, confirmed and updated_at are stored as read, and only
							// name is decoded.
							int i = 0;
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "r_member_list".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "member".equals(pp.getName())) {
									addProjectMember();
									i = getProjectMemberCount() - 1;
								} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setProjectMemberIndex(i, session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "user_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setProjectMemberUserId(i, pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "name".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setProjectMemberName(i, session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "confirmed".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setProjectMemberConfirmed(i, pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "updated_at".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setProjectMemberUpdatedAt(i, pp.getText());
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(pp.getName())) {
							// cmn_m_customer_id and customer_link at this level are stored as
							// read. customer_link inside a display_item is handled separately by
							// the display_item loop and goes to the FormItem.
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCustomerId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "customer_name".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCustomerName(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "customer_link".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCustomerLink(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setManagerId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "manager_name".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setManagerName(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "manager_link".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setManagerLink(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "cognitive_route".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCognitiveRoute(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "district".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setDistrict(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "evaluation_id".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setEvaluationId(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "evaluation_label".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setEvaluationLabel(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "memo".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setMemo(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "negotiation_flag".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setNegotiationFlag(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "negotiation".equals(pp.getName())) {
							// The negotiation block holds five sub-blocks: display_item,
							// n_manager_title, n_manager_list, n_goods_title and n_goods_list.
							// Each one loops until its own end tag, so reused child names like
							// index and name map according to the sub-block they appear in.
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "negotiation".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "negotiation_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setNegotiationId(pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "hide_n_goods".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										// hide_n_goods and hide_n_manager are converted to int
										// with -1 as the fallback, unlike the string flags
										// elsewhere in the report.
										setHideNGoods(session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "hide_n_manager".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setHideNManager(session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "display_item".equals(pp.getName())) {
									// A fresh FormItem is created per display_item. It is added to
									// negotiation.displayItems only when the display_item end tag
									// is reached, so an item cut off by the end of the document is
									// dropped.
									FormViewBuilder.FormItem item = formViewBuilder.createItem();
									while (fameType != XmlPullParser.END_DOCUMENT) {
										fameType = pp.next();

										if (fameType == XmlPullParser.END_TAG && "display_item".equals(pp.getName())) {
											negotiation.displayItems.add(item);
											break;
										} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												// Each child tag below writes to one FormItem
												// setter. Display texts such as labels, names,
												// values and money units go through urlDecode, while
												// ids, type codes and links are stored as read.
												// Length values are converted with parseIntOrDefault
												// and a -1 fallback.
												item.setNumber(session.parseIntOrDefault(pp.getText(), -1));
											}
										} else if (fameType == XmlPullParser.START_TAG && "table_id".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setCode(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "item_id".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setGroupType(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "item_disp_name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setLabel(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "view_disp_name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setCustomTitle(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "view_detail_name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setName(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "item_type".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setGroupName(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "required_flag".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setHint(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "input_type".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setItemType(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "validate_type".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setFormat(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "max_length".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setMinLength(session.parseIntOrDefault(pp.getText(), -1));
											}
										} else if (fameType == XmlPullParser.START_TAG && "min_length".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setMaxLength(session.parseIntOrDefault(pp.getText(), -1));
											}
										} else if (fameType == XmlPullParser.START_TAG && "format_id".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setNote(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "supplement_value".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setSupplementValue(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "value".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setValue(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "view_name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setAltValue(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "customer_link".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setMemo(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "money_unit_prefix".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setAuxValue(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "money_unit_suffix".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setAuxName(session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "manager_link".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												item.setAuxCode(pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "option_select".equals(pp.getName())) {
											// parseOptionSelect reads up to the option_select end
											// tag and returns the last event type. This loop then
											// continues with pp.next() after that end tag, or
											// stops if END_DOCUMENT was returned.
											fameType = parseOptionSelect(pp, fameType, session, item);
										}
									}
								} else if (fameType == XmlPullParser.START_TAG && "n_manager_title".equals(pp.getName())) {
									while (fameType != XmlPullParser.END_DOCUMENT) {
										fameType = pp.next();

										if (fameType == XmlPullParser.END_TAG && "n_manager_title".equals(pp.getName())) {
											break;
										} else if (fameType == XmlPullParser.START_TAG && "role".equals(pp.getName())) {
											String role = pp.getName();
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												putManagerTitle(role, session.urlDecode(pp.getText()));
											}
										}
									}
								} else if (fameType == XmlPullParser.START_TAG && "n_manager_list".equals(pp.getName())) {
									// Managers use the add-then-fill scheme on
									// negotiation.managers. i stays 0 until the first manager tag,
									// and Negotiation's setters ignore writes to slots that do not
									// exist yet.
									int i = 0;
									while (fameType != XmlPullParser.END_DOCUMENT) {
										fameType = pp.next();

										if (fameType == XmlPullParser.END_TAG && "n_manager_list".equals(pp.getName())) {
											break;
										} else if (fameType == XmlPullParser.START_TAG && "manager".equals(pp.getName())) {
											negotiation.addManager();
											// After the second manager tag, getManagerCount() is
											// 2, so i is 1 for that manager's index, name and
											// role_name.
											i = negotiation.getManagerCount() - 1;
										} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setManagerIndex(i, session.parseIntOrDefault(pp.getText(), -1));
											}
										} else if (fameType == XmlPullParser.START_TAG && "cmn_n_manager_id".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setManagerId(i, pp.getText());
											}
										} else if (fameType == XmlPullParser.START_TAG && "name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setManagerName(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "role_name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setManagerRoleName(i, session.urlDecode(pp.getText()));
											}
										}
									}
								} else if (fameType == XmlPullParser.START_TAG && "n_goods_title".equals(pp.getName())) {
									// Only the six listed column tags are stored, and any other
									// child of n_goods_title is passed over. For example,
									// <sales_price>Price</sales_price> becomes
									// goodsTitles["sales_price"] holding the decoded "Price".
									while (fameType != XmlPullParser.END_DOCUMENT) {
										fameType = pp.next();

										if (fameType == XmlPullParser.END_TAG && "n_goods_title".equals(pp.getName())) {
											break;
										} else if (fameType == XmlPullParser.START_TAG &&
												("quantity".equals(pp.getName()) || "standard_price".equals(pp.getName()) ||
														"sales_price".equals(pp.getName()) || "total_price".equals(pp.getName()) ||
														"gross_margin".equals(pp.getName()) || "rate".equals(pp.getName()))) {
											// The tag name must be taken before advancing, because
											// after next() moves to a TEXT event,
											// XmlPullParser.getName() returns null.
											String goods = pp.getName();
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT) {
												putGoodsTitle(goods, session.urlDecode(pp.getText()));
											}
										}
									}
								} else if (fameType == XmlPullParser.START_TAG && "n_goods_list".equals(pp.getName())) {
									// Each goods entry collects index as an int and seven other
									// values as decoded strings. Numeric columns such as quantity
									// and prices are kept as text with no conversion.
									int i = 0;
									while (fameType != XmlPullParser.END_DOCUMENT) {
										fameType = pp.next();

										if (fameType == XmlPullParser.END_TAG && "n_goods_list".equals(pp.getName())) {
											break;
										} else if (fameType == XmlPullParser.START_TAG && "goods".equals(pp.getName())) {
											negotiation.addGoods();
											i = negotiation.getGoodsCount() - 1;
										} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsIndex(i, session.parseIntOrDefault(pp.getText(), -1));
											}
										} else if (fameType == XmlPullParser.START_TAG && "name".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsName(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "quantity".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsQuantity(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "standard_price".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsStandardPrice(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "sales_price".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsSalesPrice(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "total_price".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsTotalPrice(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "gross_margin".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsGrossMargin(i, session.urlDecode(pp.getText()));
											}
										} else if (fameType == XmlPullParser.START_TAG && "rate".equals(pp.getName())) {
											fameType = pp.next();

											if (fameType == XmlPullParser.TEXT && i >= 0) {
												negotiation.setGoodsRate(i, session.urlDecode(pp.getText()));
											}
										}
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "contract_flag".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setContractFlag(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "contract".equals(pp.getName())) {
							// Contract children go to the shared contract object. Its status_label
							// is read here rather than at the sfa_report level because this loop
							// consumes every event up to the contract end tag.
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "contract".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "contract_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractId(pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "classify_label".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractClassifyLabel(session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "status_label".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractStatusLabel(session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "date_from".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractDateFrom(pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "date_to".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractDateTo(pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "payment_method_label".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractPaymentMethodLabel(session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "notice_information".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setContractNoticeInformation(session.urlDecode(pp.getText()));
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "custcase_flag".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setCustcaseFlag(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "custcase".equals(pp.getName())) {
							// Custcase values are routed into custcase. case_id and solution_id go
							// to setters whose bodies keep nothing, and subject, description and
							// solution_detail are decoded.
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "custcase".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "case_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setCaseId(pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "solution_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setSolutionId(pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "custcase_subject".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setCustcaseSubject(session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "custcase_description".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setCustcaseDescription(session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "solution_detail".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT) {
										setSolutionDetail(session.urlDecode(pp.getText()));
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "todo_flag".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setTodoFlag(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "todo_list".equals(pp.getName())) {
							int i = 0;
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "todo_list".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "todo".equals(pp.getName())) {
									addTodo();
									i = getTodoCount() - 1;
								} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setTodoIndex(i, session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "todo_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setTodoId(i, pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "todo_name".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setTodoName(i, session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "todo_timelimit".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setTodoTimeLimit(i, session.urlDecode(pp.getText()));
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "attachment_list".equals(pp.getName())) {
							// Attachments follow the same scheme. attachment_id and can_open are
							// stored as read, file_info is decoded, and index gets a -1 fallback.
							int i = 0;
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "attachment_list".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "attachment".equals(pp.getName())) {
									addAttachment();
									i = getAttachmentCount() - 1;
								} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setAttachmentIndex(i, session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "attachment_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setAttachmentId(i, pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "can_open".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setCanOpen(i, pp.getText());
									}
								} else if (fameType == XmlPullParser.START_TAG && "file_info".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setFileInfo(i, session.urlDecode(pp.getText()));
									}
								}
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_flag".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setFsFlag(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_event_start".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setFsEventStart(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_event_end".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setFsEventEnd(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_all_day".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setFsAllDay(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_title".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setFsTitle(session.urlDecode(pp.getText()));
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_whole".equals(pp.getName())) {
							fameType = pp.next();

							if (fameType == XmlPullParser.TEXT) {
								setFsWhole(pp.getText());
							}
						} else if (fameType == XmlPullParser.START_TAG && "fs_member_list".equals(pp.getName())) {
							// FS members mirror the PS member list but also receive a decoded
							// user_id, which FsMember.setUserId does not keep.
							int i = 0;
							while (fameType != XmlPullParser.END_DOCUMENT) {
								fameType = pp.next();

								if (fameType == XmlPullParser.END_TAG && "fs_member_list".equals(pp.getName())) {
									break;
								} else if (fameType == XmlPullParser.START_TAG && "member".equals(pp.getName())) {
									addFsMember();
									i = getFsMemberCount() - 1;
								} else if (fameType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setFsMemberIndex(i, session.parseIntOrDefault(pp.getText(), -1));
									}
								} else if (fameType == XmlPullParser.START_TAG && "user_id".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setFsMemberUserId(i, session.urlDecode(pp.getText()));
									}
								} else if (fameType == XmlPullParser.START_TAG && "name".equals(pp.getName())) {
									fameType = pp.next();

									if (fameType == XmlPullParser.TEXT && i >= 0) {
										setFsMemberName(i, session.urlDecode(pp.getText()));
									}
								}
							}
						}
					}
				}

				// Advances past every event the branches above did not consume. After a leaf
				// branch stopped on TEXT, this moves to that element's end tag, and after a block
				// loop it moves past the block's end tag.
				fameType = pp.next();
			}
		} catch (IOException | XmlPullParserException e) {
			// Any I/O or parse error ends parsing with false. Values already set before the error
			// stay in the fields and lists, so a caller receiving false sees a partly filled
			// report.
			return false;
		}
		// A document without an sfa_report element also returns true, with every report field left
		// at its default.
		return true;
	}

	public String getToday() {
		return today;
	}

	public final void setToday(String today) {
		this.today = today;
	}

	public final void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	public String getDailyReportId() {
		return dailyReportId;
	}

	public final void setDailyReportId(String dailyReportId) {
		this.dailyReportId = dailyReportId;
	}

	public final void setSelf(String self) {
	}

	public String getCanConfirm() {
		return canConfirm;
	}

	public final void setCanConfirm(String canConfirm) {
		this.canConfirm = canConfirm;
	}

	public String getChecked() {
		return checked;
	}

	public final void setChecked(String checked) {
		this.checked = checked;
	}

	public String getCanEdit() {
		return canEdit;
	}

	public final void setCanEdit(String canEdit) {
		this.canEdit = canEdit;
	}

	public String getCanComment() {
		return canComment;
	}

	public final void setCanComment(String canComment) {
		this.canComment = canComment;
	}

	public String getCanCancelReportLock() {
		return canCancelReportLock;
	}

	public final void setCanCancelReportLock(String canCancelReportLock) {
		this.canCancelReportLock = canCancelReportLock;
	}

	public String getStatusId() {
		return statusId;
	}

	public final void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	/**
	 * The decoded status label is accepted and not stored, and no getter for it exists.
	 */
	public final void setReportStatusLabel(String reportStatusLabel) {
	}

	public String getMessageId() {
		return messageId;
	}

	public final void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getReportDate() {
		return reportDate;
	}

	public final void setReportDate(String reportDate) {
		this.reportDate = reportDate;
	}

	public final void setReportUserId(String reportUserId) {
	}

	public String getReportUserName() {
		return reportUserName;
	}

	public final void setReportUserName(String reportUserName) {
		this.reportUserName = reportUserName;
	}

	public String getPsEventStart() {
		return psEventStart;
	}

	public final void setPsEventStart(String psEventStart) {
		this.psEventStart = psEventStart;
	}

	public String getPsEventEnd() {
		return psEventEnd;
	}

	public final void setPsEventEnd(String psEventEnd) {
		this.psEventEnd = psEventEnd;
	}

	public String getPsAllDay() {
		return psAllDay;
	}

	public final void setPsAllDay(String psAllDay) {
		this.psAllDay = psAllDay;
	}

	public String getPsTitle() {
		return psTitle;
	}

	public final void setPsTitle(String psTitle) {
		this.psTitle = psTitle;
	}

	public String getPsWhole() {
		return psWhole;
	}

	public final void setPsWhole(String psWhole) {
		this.psWhole = psWhole;
	}

	public String getPsTypeName() {
		return psTypeName;
	}

	public final void setPsTypeName(String psTypeName) {
		this.psTypeName = psTypeName;
	}

	/**
	 * The parser reads this count right after addPsMember to compute the index of the newest slot
	 * (count - 1).
	 */
	public final int getPsMemberCount() {
		return psMembers.size();
	}

	public final void addPsMember() {
		// A new member starts with index -1 and an empty name until its child tags arrive.
		PsMember member = new PsMember();
		psMembers.add(member);
	}

	/**
	 * Returns the field itself, not a copy, so changes made through the returned list change the
	 * report.
	 */
	public List<PsMember> getPsMembers() {
		return psMembers;
	}

	public String getPsGoogleDetailFlag() {
		return psGoogleDetailFlag;
	}

	public final void setPsGoogleDetailFlag(String psGoogleDetailFlag) {
		this.psGoogleDetailFlag = psGoogleDetailFlag;
	}

	public String getPsGoogleDetail() {
		return psGoogleDetail;
	}

	public final void setPsGoogleDetail(String psGoogleDetail) {
		this.psGoogleDetail = psGoogleDetail;
	}

	public final void setRProjectId(String rProjectId) {
	}

	public String getProjectName() {
		return projectName;
	}

	public final void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public final int getProjectMemberCount() {
		return projectMembers.size();
	}

	public final void addProjectMember() {
		ProjectMember member = new ProjectMember();
		projectMembers.add(member);
	}

	public List<ProjectMember> getProjectMembers() {
		return projectMembers;
	}

	public String getCustomerId() {
		return customerId;
	}

	public final void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public final void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerLink() {
		return customerLink;
	}

	public final void setCustomerLink(String customerLink) {
		this.customerLink = customerLink;
	}

	public String getManagerId() {
		return managerId;
	}

	public final void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	public String getManagerName() {
		return managerName;
	}

	public final void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public String getManagerLink() {
		return managerLink;
	}

	public final void setManagerLink(String managerLink) {
		this.managerLink = managerLink;
	}

	public String getCognitiveRoute() {
		return cognitiveRoute;
	}

	public final void setCognitiveRoute(String cognitiveRoute) {
		this.cognitiveRoute = cognitiveRoute;
	}

	public String getDistrict() {
		return district;
	}

	public final void setDistrict(String district) {
		this.district = district;
	}

	public String getEvaluationId() {
		return evaluationId;
	}

	public final void setEvaluationId(String evaluationId) {
		this.evaluationId = evaluationId;
	}

	public String getEvaluationLabel() {
		return evaluationLabel;
	}

	public final void setEvaluationLabel(String evaluationLabel) {
		this.evaluationLabel = evaluationLabel;
	}

	public String getMemo() {
		return memo;
	}

	public final void setMemo(String memo) {
		this.memo = memo;
	}

	public String getNegotiationFlag() {
		return negotiationFlag;
	}

	public final void setNegotiationFlag(String negotiationFlag) {
		this.negotiationFlag = negotiationFlag;
	}

	public final void setNegotiationId(String negotiationId) {
		// Delegates to Negotiation.setNegotiationId, whose body is empty, so the id is not
		// retained anywhere.
		negotiation.setNegotiationId(negotiationId);
	}

	public int getHideNGoods() {
		return hideNGoods;
	}

	public final void setHideNGoods(int hideNGoods) {
		this.hideNGoods = hideNGoods;
	}

	public int getHideNManager() {
		return hideNManager;
	}

	public final void setHideNManager(int hideNManager) {
		this.hideNManager = hideNManager;
	}

	public int getDisplayItemCount() {
		// Counts the FormItems that completed parsing, meaning those whose display_item end tag
		// was reached.
		return negotiation.displayItems.size();
	}

	public List<FormViewBuilder.FormItem> getDisplayItems() {
		return negotiation.displayItems;
	}

	public final void putManagerTitle(String key, String value) {
		managerTitles.put(key, value);
	}

	public List<Negotiation.Manager> getManagers() {
		return negotiation.getManagers();
	}

	public String getGoodsTitle(String key) {
		// HashMap.get returns null for a column name that was absent from n_goods_title, not an
		// empty string.
		return goodsTitles.get(key);
	}

	public final void putGoodsTitle(String key, String value) {
		goodsTitles.put(key, value);
	}

	public List<Negotiation.Goods> getGoods() {
		return negotiation.getGoods();
	}

	public String getContractFlag() {
		return contractFlag;
	}

	public final void setContractFlag(String contractFlag) {
		this.contractFlag = contractFlag;
	}

	public final void setContractId(String contractId) {
		// Contract.setContractId has an empty body, so the contract id is dropped. The other
		// contract setters store into the shared contract object.
		contract.setContractId(contractId);
	}

	public String getContractClassifyLabel() {
		return contract.getClassifyLabel();
	}

	public final void setContractClassifyLabel(String contractClassifyLabel) {
		contract.setClassifyLabel(contractClassifyLabel);
	}

	public String getContractStatusLabel() {
		return contract.getStatusLabel();
	}

	public void setContractStatusLabel(String statusLabel) {
		contract.setStatusLabel(statusLabel);
	}

	public String getContractDateFrom() {
		return contract.getDateFrom();
	}

	public final void setContractDateFrom(String contractDateFrom) {
		contract.setDateFrom(contractDateFrom);
	}

	public String getContractDateTo() {
		return contract.getDateTo();
	}

	public final void setContractDateTo(String contractDateTo) {
		contract.setDateTo(contractDateTo);
	}

	public String getContractPaymentMethodLabel() {
		return contract.getPaymentMethodLabel();
	}

	public final void setContractPaymentMethodLabel(String contractPaymentMethodLabel) {
		contract.setPaymentMethodLabel(contractPaymentMethodLabel);
	}

	public String getContractNoticeInformation() {
		return contract.getNoticeInformation();
	}

	public final void setContractNoticeInformation(String contractNoticeInformation) {
		contract.setNoticeInformation(contractNoticeInformation);
	}

	public String getCustcaseFlag() {
		return custcaseFlag;
	}

	public final void setCustcaseFlag(String custcaseFlag) {
		this.custcaseFlag = custcaseFlag;
	}

	public final void setCaseId(String caseId) {
		// case_id and solution_id both reach CustCase setters that keep nothing, and the class has
		// no getters for them.
		custcase.setCaseId(caseId);
	}

	public final void setSolutionId(String solutionId) {
		custcase.setSolutionId(solutionId);
	}

	public String getCustcaseSubject() {
		return custcase.getSubject();
	}

	public final void setCustcaseSubject(String custcaseSubject) {
		custcase.setSubject(custcaseSubject);
	}

	public String getCustcaseDescription() {
		return custcase.getDescription();
	}

	public final void setCustcaseDescription(String custcaseDescription) {
		custcase.setDescription(custcaseDescription);
	}

	public String getSolutionDetail() {
		return custcase.getSolutionDetail();
	}

	public final void setSolutionDetail(String solutionDetail) {
		custcase.setSolutionDetail(solutionDetail);
	}

	public String getTodoFlag() {
		return todoFlag;
	}

	public final void setTodoFlag(String todoFlag) {
		this.todoFlag = todoFlag;
	}

	public final int getTodoCount() {
		return todos.size();
	}

	public final void addTodo() {
		Todo todo = new Todo();
		todos.add(todo);
	}

	public List<Todo> getTodos() {
		return todos;
	}

	public final int getAttachmentCount() {
		// Used by the attachment_list loop in the same way as getTodoCount, to compute the index
		// of the newest attachment.
		return attachments.size();
	}

	public final void addAttachment() {
		Attachment attachment = new Attachment();
		attachments.add(attachment);
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public String getFsFlag() {
		return fsFlag;
	}

	public final void setFsFlag(String fsFlag) {
		this.fsFlag = fsFlag;
	}

	public String getFsEventStart() {
		return fsEventStart;
	}

	public final void setFsEventStart(String fsEventStart) {
		this.fsEventStart = fsEventStart;
	}

	public String getFsEventEnd() {
		return fsEventEnd;
	}

	public final void setFsEventEnd(String fsEventEnd) {
		this.fsEventEnd = fsEventEnd;
	}

	public String getFsAllDay() {
		return fsAllDay;
	}

	public final void setFsAllDay(String fsAllDay) {
		this.fsAllDay = fsAllDay;
	}

	public String getFsTitle() {
		return fsTitle;
	}

	public final void setFsTitle(String fsTitle) {
		this.fsTitle = fsTitle;
	}

	public String getFsWhole() {
		return fsWhole;
	}

	public final void setFsWhole(String fsWhole) {
		this.fsWhole = fsWhole;
	}

	public final int getFsMemberCount() {
		return fsMembers.size();
	}

	public final void addFsMember() {
		FsMember member = new FsMember();
		fsMembers.add(member);
	}

	public List<FsMember> getFsMembers() {
		return fsMembers;
	}

	/**
	 * SFA日報DETAIL->DISPLAY_ITEMのoption_selectの内容を解析してフィールドに設定します。
	 *
	 * @return 解析終了時のイベント種別
	 */
	public final int parseOptionSelect(XmlPullParser pp, int formType, LoginSession session, FormViewBuilder.FormItem item) {
		// Enters on the option_select start tag and reads events up to its end tag. Each item tag
		// adds one choice to item, and the item's child tags fill that choice. The last event type
		// read is returned so the caller's display_item loop can carry on. I/O and parse errors
		// are swallowed here: the method returns whatever event type it held at that point, and
		// the calling loop continues from it.
		try {
			while (formType != XmlPullParser.END_DOCUMENT) {
				formType = pp.next();

				if (formType == XmlPullParser.END_TAG && "option_select".equals(pp.getName())) {
					break;
				} else if (formType == XmlPullParser.START_TAG && "item".equals(pp.getName())) {
					item.addChoice();
					// i is fixed for this item's children. After the third item tag,
					// getChoiceCount() is 3, so i is 2.
					int i = item.getChoiceCount() - 1;

					while (formType != XmlPullParser.END_DOCUMENT) {
						formType = pp.next();

						// Stops at the first item end tag, which closes this choice, and returns
						// to the option_select loop for the next item.
						if (formType == XmlPullParser.END_TAG && "item".equals(pp.getName())) {
							break;
						} else if (formType == XmlPullParser.START_TAG && "index".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								// checked is converted with parseIntOrDefault and a -1 fallback,
								// unlike the report-level checked, which is stored as a string.
								item.setChoiceNumber(i, session.parseIntOrDefault(pp.getText(), -1));
							}
						} else if (formType == XmlPullParser.START_TAG && "id".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceLabel(i, pp.getText());
							}
						} else if (formType == XmlPullParser.START_TAG && "title".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								// title and value are decoded, while id is stored as read. The
								// param1 to param5 tags are decoded into five separate choice
								// setters.
								item.setChoiceValue(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "value".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceDescription(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "checked".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceSelected(i, session.parseIntOrDefault(pp.getText(), -1));
							}
						} else if (formType == XmlPullParser.START_TAG && "param1".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceNote(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "param2".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceCaption(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "param3".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceFootnote(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "param4".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceSuffix(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "param5".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoicePrefix(i, session.urlDecode(pp.getText()));
							}
						} else if (formType == XmlPullParser.START_TAG && "customer_link".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								// customer_link and manager_link inside a choice are stored as
								// read, matching how the same tags are treated at the report
								// level.
								item.setChoiceHint(i, pp.getText());
							}
						} else if (formType == XmlPullParser.START_TAG && "manager_link".equals(pp.getName())) {
							formType = pp.next();

							if (formType == XmlPullParser.TEXT) {
								item.setChoiceTip(i, pp.getText());
							}
						}
					}
				}
			}
		} catch (IOException | XmlPullParserException e) {
			/* ignore */
		}
		// Normally this is END_TAG for option_select, or END_DOCUMENT if the stream ended first.
		return formType;
	}

	public final void setPsMemberIndex(int index, int psMemberIndex) {
		// The guard checks only the upper bound and skips slots not yet created: index 0 on an
		// empty list changes nothing. A negative index passes the check, and List.get then throws
		// IndexOutOfBoundsException, so the parser tests i >= 0 before calling.
		if (psMembers.size() > index) {
			psMembers.get(index).setIndex(psMemberIndex);
		}
	}

	public final void setPsMemberName(int index, String psMemberName) {
		if (psMembers.size() > index) {
			psMembers.get(index).setName(psMemberName);
		}
	}

	public final void setProjectMemberIndex(int index, int projectMemberIndex) {
		// Same upper-bound guard as the PS member setters. Writes aimed at project members not yet
		// added are ignored.
		if (projectMembers.size() > index) {
			projectMembers.get(index).setIndex(projectMemberIndex);
		}
	}

	public final void setProjectMemberName(int index, String projectMemberName) {
		if (projectMembers.size() > index) {
			projectMembers.get(index).setName(projectMemberName);
		}
	}

	public final void setProjectMemberUserId(int index, String projectMemberUserId) {
		// user_id is stored as passed in, without decoding, and kept on the ProjectMember.
		if (projectMembers.size() > index) {
			projectMembers.get(index).setUserId(projectMemberUserId);
		}
	}

	public final void setProjectMemberConfirmed(int index, String projectMemberConfirmed) {
		if (projectMembers.size() > index) {
			projectMembers.get(index).setConfirmed(projectMemberConfirmed);
		}
	}

	public final void setProjectMemberUpdatedAt(int index, String projectMemberUpdatedAt) {
		if (projectMembers.size() > index) {
			projectMembers.get(index).setUpdatedAt(projectMemberUpdatedAt);
		}
	}

	public final void setTodoIndex(int index, int todoIndex) {
		if (todos.size() > index) {
			todos.get(index).setIndex(todoIndex);
		}
	}

	public final void setTodoId(int index, String todoId) {
		if (todos.size() > index) {
			todos.get(index).setTodoId(todoId);
		}
	}

	public final void setTodoName(int index, String todoName) {
		if (todos.size() > index) {
			todos.get(index).setName(todoName);
		}
	}

	public final void setTodoTimeLimit(int index, String todoTimeLimit) {
		if (todos.size() > index) {
			todos.get(index).setTimeLimit(todoTimeLimit);
		}
	}

	public final void setAttachmentIndex(int index, int attachmentIndex) {
		// Attachment setters use the same guard against slots that do not exist yet.
		if (attachments.size() > index) {
			attachments.get(index).setIndex(attachmentIndex);
		}
	}

	public final void setAttachmentId(int index, String attachmentId) {
		if (attachments.size() > index) {
			attachments.get(index).setAttachmentId(attachmentId);
		}
	}

	public final void setCanOpen(int index, String canOpen) {
		if (attachments.size() > index) {
			attachments.get(index).setCanOpen(canOpen);
		}
	}

	public final void setFileInfo(int index, String fileInfo) {
		if (attachments.size() > index) {
			attachments.get(index).setFileInfo(fileInfo);
		}
	}

	public final void setFsMemberIndex(int index, int fsMemberIndex) {
		// FS member setters use the same guard. The user id passed on is not kept by FsMember.
		if (fsMembers.size() > index) {
			fsMembers.get(index).setIndex(fsMemberIndex);
		}
	}

	public final void setFsMemberUserId(int index, String fsMemberUserId) {
		if (fsMembers.size() > index) {
			fsMembers.get(index).setUserId(fsMemberUserId);
		}
	}

	public final void setFsMemberName(int index, String fsMemberName) {
		if (fsMembers.size() > index) {
			fsMembers.get(index).setName(fsMemberName);
		}
	}

	/**
	 * 商談情報を管理するモデルです。
	 */
	public class Negotiation {

		/**
		 * Holds the FormItems that parseReport appends at each display_item end tag.
		 * SfaReport.getDisplayItems returns this same list.
		 */
		public List<FormViewBuilder.FormItem> displayItems = new ArrayList<>();
		public List<Manager> managers = new ArrayList<>();
		public List<Goods> goods = new ArrayList<>();

		/**
		 * negotiationIdを設定します。値は保持しません。
		 *
		 * @param negotiationId negotiationId
		 */
		public final void setNegotiationId(String negotiationId) {
		}

		/**
		 * manager列を追加します。
		 */
		public final void addManager() {
			// A new Manager starts with index -1 and empty name and roleName until the
			// n_manager_list children fill it.
			Manager manager = new Manager();
			managers.add(manager);
		}

		/**
		 * managerの個数を取得します。
		 *
		 * @return managerの個数
		 */
		public final int getManagerCount() {
			return managers.size();
		}

		/**
		 * managerIndexを設定します。
		 *
		 * @param index        インデックス
		 * @param managerIndex managerIndex
		 */
		public final void setManagerIndex(int index, int managerIndex) {
			// Ignores writes aimed at managers not yet added, for example index 0 while the list
			// is empty.
			if (managers.size() > index) {
				managers.get(index).setIndex(managerIndex);
			}
		}

		/**
		 * managerId列を設定します。
		 *
		 * @param index     インデックス
		 * @param managerId managerId
		 */
		public final void setManagerId(int index, String managerId) {
			if (managers.size() > index) {
				managers.get(index).setManagerId(managerId);
			}
		}

		/**
		 * managerName列を設定します。
		 *
		 * @param index       インデックス
		 * @param managerName managerName
		 */
		public final void setManagerName(int index, String managerName) {
			if (managers.size() > index) {
				managers.get(index).setName(managerName);
			}
		}

		/**
		 * managerRoleName列を設定します。
		 *
		 * @param index    インデックス
		 * @param roleName managerRoleName
		 */
		public final void setManagerRoleName(int index, String roleName) {
			if (managers.size() > index) {
				managers.get(index).setRoleName(roleName);
			}
		}

		/**
		 * managersを取得します。
		 *
		 * @return managers
		 */
		public final List<Manager> getManagers() {
			return managers;
		}

		/**
		 * goods列を追加します。
		 */
		public final void addGoods() {
			// A new Goods entry starts with index -1 and empty strings in every column.
			Goods goodse = new Goods();
			goods.add(goodse);
		}

		/**
		 * goodsの個数を取得します。
		 *
		 * @return goodsの個数
		 */
		public final int getGoodsCount() {
			return goods.size();
		}

		/**
		 * goodsIndexを設定します。
		 *
		 * @param index      スロット
		 * @param goodsIndex goodsIndex
		 */
		public final void setGoodsIndex(int index, int goodsIndex) {
			// Same upper-bound guard as the manager setters. The goods setters below share it.
			if (goods.size() > index) {
				goods.get(index).setIndex(goodsIndex);
			}
		}

		/**
		 * goodsName列を設定します。
		 *
		 * @param index     スロット
		 * @param goodsName goodsName
		 */
		public final void setGoodsName(int index, String goodsName) {
			if (goods.size() > index) {
				goods.get(index).setName(goodsName);
			}
		}

		/**
		 * goodsQuantity列を設定します。
		 *
		 * @param index         スロット
		 * @param goodsQuantity goodsQuantity
		 */
		public final void setGoodsQuantity(int index, String goodsQuantity) {
			if (goods.size() > index) {
				goods.get(index).setQuantity(goodsQuantity);
			}
		}

		/**
		 * goodsStandardPrice列を設定します。
		 *
		 * @param index              スロット
		 * @param goodsStandardPrice goodsStandardPrice
		 */
		public final void setGoodsStandardPrice(int index, String goodsStandardPrice) {
			if (goods.size() > index) {
				goods.get(index).setStandardPrice(goodsStandardPrice);
			}
		}

		/**
		 * goodsSalesPrice列を設定します。
		 *
		 * @param index           スロット
		 * @param goodsSalesPrice goodsSalesPrice
		 */
		public final void setGoodsSalesPrice(int index, String goodsSalesPrice) {
			if (goods.size() > index) {
				goods.get(index).setSalesPrice(goodsSalesPrice);
			}
		}

		/**
		 * goodsTotalPrice列を設定します。
		 *
		 * @param index            スロット
		 * @param goodsTotalPrice goodsTotalPrice
		 */
		public final void setGoodsTotalPrice(int index, String goodsTotalPrice) {
			if (goods.size() > index) {
				goods.get(index).setTotalPrice(goodsTotalPrice);
			}
		}

		/**
		 * goodsGrossMargin列を設定します。
		 *
		 * @param index            スロット
		 * @param goodsGrossMargin goodsGrossMargin
		 */
		public final void setGoodsGrossMargin(int index, String goodsGrossMargin) {
			if (goods.size() > index) {
				goods.get(index).setGrossMargin(goodsGrossMargin);
			}
		}

		/**
		 * goodsRate列を設定します。
		 *
		 * @param index   スロット
		 * @param goodsRate goodsRate
		 */
		public final void setGoodsRate(int index, String goodsRate) {
			if (goods.size() > index) {
				goods.get(index).setRate(goodsRate);
			}
		}

		/**
		 * goodsを取得します。
		 *
		 * @return goods
		 */
		public final List<Goods> getGoods() {
			return goods;
		}

		/**
		 * managerモデルです。managerIdは保持しません。
		 */
		public class Manager {

			/**
			 * -1 marks a manager whose index tag was not seen. It is also the fallback the parser
			 * passes when the index text cannot be used.
			 */
			public int index = -1;
			public String name = "";
			public String roleName = "";

			/**
			 * インデックスを設定します。
			 *
			 * @param index インデックス
			 */
			public final void setIndex(int index) {
				this.index = index;
			}

			/**
			 * managerIdを設定します。値は保持しません。
			 *
			 * @param managerId managerId
			 */
			public final void setManagerId(String managerId) {
				// nop
			}

			/**
			 * managerNameを設定します。
			 *
			 * @param name 担当者名
			 */
			public final void setName(String name) {
				this.name = name;
			}

			/**
			 * managerRoleNameを設定します。
			 *
			 * @param roleName 担当役職
			 */
			public final void setRoleName(String roleName) {
				this.roleName = roleName;
			}

			/**
			 * インデックスを取得します。
			 *
			 * @return index
			 */
			public int getIndex() {
				return index;
			}

			/**
			 * managerNameを取得します。
			 *
			 * @return name
			 */
			public String getName() {
				return name;
			}

			/**
			 * managerRoleNameを取得します。
			 *
			 * @return roleName
			 */
			public String getRoleName() {
				return roleName;
			}
		}

		/**
		 * 商品モデルです。
		 */
		public class Goods {

			/**
			 * Every value except index is kept as the decoded string from the XML. Prices,
			 * quantity, margin and rate are not converted to numbers.
			 */
			public int index = -1;
			public String name = "";
			public String quantity = "";
			public String standardPrice = "";
			public String salesPrice = "";
			public String totalPrice = "";
			public String grossMargin = "";
			public String rate = "";

			/**
			 * インデックスを設定します。
			 *
			 * @param index インデックス
			 */
			public final void setIndex(int index) {
				this.index = index;
			}

			/**
			 * 商品名を設定します。
			 *
			 * @param name 商品名
			 */
			public final void setName(String name) {
				this.name = name;
			}

			/**
			 * 数量を設定します。
			 *
			 * @param quantity 数量
			 */
			public final void setQuantity(String quantity) {
				this.quantity = quantity;
			}

			/**
			 * 標準価格を設定します。
			 *
			 * @param standardPrice 標準価格
			 */
			public final void setStandardPrice(String standardPrice) {
				this.standardPrice = standardPrice;
			}

			/**
			 * 販売価格を設定します。
			 *
			 * @param salesPrice 販売価格
			 */
			public final void setSalesPrice(String salesPrice) {
				this.salesPrice = salesPrice;
			}

			/**
			 * 金額を設定します。
			 *
			 * @param amount 金額
			 */
			public final void setTotalPrice(String amount) {
				this.totalPrice = amount;
			}

			/**
			 * 粗利を設定します。
			 *
			 * @param grossMargin 粗利
			 */
			public final void setGrossMargin(String grossMargin) {
				this.grossMargin = grossMargin;
			}

			/**
			 * 率を設定します。
			 *
			 * @param rate 率
			 */
			public final void setRate(String rate) {
				this.rate = rate;
			}

			/**
			 * インデックスを取得します。
			 *
			 * @return index
			 */
			public int getIndex() {
				return index;
			}

			/**
			 * 商品名を取得します。
			 *
			 * @return name
			 */
			public String getName() {
				return name;
			}

			/**
			 * 数量を取得します。
			 *
			 * @return quantity
			 */
			public String getQuantity() {
				return quantity;
			}

			/**
			 * 標準価格を取得します。
			 *
			 * @return standardPrice
			 */
			public String getStandardPrice() {
				return standardPrice;
			}

			/**
			 * 販売価格を取得します。
			 *
			 * @return salesPrice 販売価格
			 */
			public String getSalesPrice() {
				return salesPrice;
			}

			/**
			 * 金額を取得します。
			 *
			 * @return totalPrice 金額
			 */
			public String getTotalPrice() {
				return totalPrice;
			}

			/**
			 * 粗利を取得します。
			 *
			 * @return grossMargin 粗利
			 */
			public String getGrossMargin() {
				return grossMargin;
			}

			/**
			 * 率を取得します。
			 *
			 * @return rate 率
			 */
			public String getRate() {
				return rate;
			}
		}
	}

	/**
	 * A non-static inner class, so each PsMember needs an enclosing SfaReport. addPsMember
	 * supplies it implicitly.
	 */
	public class PsMember {

		/**
		 * -1 until an index tag for this member is parsed.
		 */
		public int index = -1;
		public String name = "";

		public void setIndex(int index) {
			this.index = index;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Holds one r_member_list entry. Unlike PsMember it keeps the user id along with confirmed and
	 * updated_at, all as undecoded strings.
	 */
	public class ProjectMember {

		public int index = -1;
		public String userId = "";
		public String name = "";
		public String confirmed = "";
		public String updatedAt = "";

		public final void setIndex(int index) {
			this.index = index;
		}

		public final void setUserId(String userId) {
			this.userId = userId;
		}

		public final void setName(String name) {
			this.name = name;
		}

		public final void setConfirmed(String confirmed) {
			this.confirmed = confirmed;
		}

		public final void setUpdatedAt(String updatedAt) {
			this.updatedAt = updatedAt;
		}

		public int getIndex() {
			return index;
		}

		public String getUserId() {
			return userId;
		}

		public String getName() {
			return name;
		}

		public String getConfirmed() {
			return confirmed;
		}

		public String getUpdatedAt() {
			return updatedAt;
		}
	}

	/**
	 * Keeps the labels, dates and texts of the report's contract block. The contract id passed to
	 * setContractId is discarded.
	 */
	public class Contract {

		/**
		 * These labels hold decoded text, while dateFrom and dateTo hold the raw date strings.
		 */
		public String classifyLabel = "";
		public String statusLabel = "";
		public String dateFrom = "";
		public String dateTo = "";
		public String paymentMethodLabel = "";
		public String noticeInformation = "";

		/**
		 * Contract contractIdにはgetterが存在しません。
		 */
		public Contract() {
			// nop
		}

		/**
		 * 契約IDを設定します。値は保持しません。
		 *
		 * @param contractId 契約ID
		 */
		public void setContractId(String contractId) {
			// nop
		}

		/**
		 * classifyLabelを設定します。
		 *
		 * @param classifyLabel 分類
		 */
		public void setClassifyLabel(String classifyLabel) {
			this.classifyLabel = classifyLabel;
		}

		/**
		 * 状態実態を設定します。
		 *
		 * @param statusLabel 状態実態
		 */
		public void setStatusLabel(String statusLabel) {
			this.statusLabel = statusLabel;
		}

		/**
		 * 開始日を設定します。
		 *
		 * @param dateFrom 開始日
		 */
		public void setDateFrom(String dateFrom) {
			this.dateFrom = dateFrom;
		}

		/**
		 * 終了日を設定します。
		 *
		 * @param dateTo 終了日
		 */
		public void setDateTo(String dateTo) {
			this.dateTo = dateTo;
		}

		/**
		 * 支払い方法実態を設定します。
		 *
		 * @param paymentMethodLabel 支払い方法実態
		 */
		public void setPaymentMethodLabel(String paymentMethodLabel) {
			this.paymentMethodLabel = paymentMethodLabel;
		}

		/**
		 * 特記事項を設定します。
		 *
		 * @param noticeInformation 特記事項
		 */
		public void setNoticeInformation(String noticeInformation) {
			this.noticeInformation = noticeInformation;
		}

		/**
		 * 分類を取得します。
		 *
		 * @return classifyLabel 分類
		 */
		public String getClassifyLabel() {
			return classifyLabel;
		}

		/**
		 * 状態実態を取得します。
		 *
		 * @return statusLabel 状態実態
		 */
		public String getStatusLabel() {
			return statusLabel;
		}

		/**
		 * 開始日を取得します。
		 *
		 * @return dateFrom 開始日
		 */
		public String getDateFrom() {
			return dateFrom;
		}

		/**
		 * 終了日を取得します。
		 *
		 * @return dateTo 終了日
		 */
		public String getDateTo() {
			return dateTo;
		}

		/**
		 * 支払い方法実態を取得します。
		 *
		 * @return paymentMethodLabel 支払い方法実態
		 */
		public String getPaymentMethodLabel() {
			return paymentMethodLabel;
		}

		/**
		 * 特記事項を取得します。
		 *
		 * @return noticeInformation 特記事項
		 */
		public String getNoticeInformation() {
			return noticeInformation;
		}
	}

	/**
	 * Keeps the subject, description and solution detail of the custcase block. The ids passed to
	 * its setters are not kept.
	 */
	public class CustCase {

		public String subject = "";
		public String description = "";
		public String solutionDetail = "";

		/**
		 * CustCase caseIdとsolutionIdにはgetterが存在しません。
		 */
		public CustCase() {
			// nop
		}

		/**
		 * 案件IDを設定します。値は保持しません。
		 *
		 * @param caseId 案件ID
		 */
		public void setCaseId(String caseId) {
			// nop
		}

		/**
		 * ソリューションIDを設定します。値は保持しません。
		 *
		 * @param solutionId ソリューションID
		 */
		public void setSolutionId(String solutionId) {
			// nop
		}

		/**
		 * 件名を設定します。
		 *
		 * @param subject 件名
		 */
		public void setSubject(String subject) {
			this.subject = subject;
		}

		/**
		 * 詳細を設定します。
		 *
		 * @param description 詳細
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * ソリューションを設定します。
		 *
		 * @param solutionDetail ソリューション
		 */
		public void setSolutionDetail(String solutionDetail) {
			this.solutionDetail = solutionDetail;
		}

		/**
		 * 件名を取得します。
		 *
		 * @return subject 件名
		 */
		public String getSubject() {
			return subject;
		}

		/**
		 * 詳細を取得します。
		 *
		 * @return description 詳細
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * ソリューションを取得します。
		 *
		 * @return solutionDetail ソリューション
		 */
		public String getSolutionDetail() {
			return solutionDetail;
		}
	}

	/**
	 * Todoモデルです。todoIdは保持しません。
	 */
	public class Todo {

		public int index = -1;
		public String name = "";
		public String timeLimit = "";

		public void setIndex(int index) {
			this.index = index;
		}

		public void setTodoId(String todoId) {
			// nop
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setTimeLimit(String timeLimit) {
			this.timeLimit = timeLimit;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public String getTimeLimit() {
			return timeLimit;
		}
	}

	/**
	 * One attachment_list entry. attachmentId and canOpen are raw strings, and fileInfo is
	 * decoded.
	 */
	public class Attachment {

		public int index = -1;
		public String attachmentId = "";
		public String canOpen = "";
		public String fileInfo = "";

		public final void setIndex(int index) {
			this.index = index;
		}

		public final void setAttachmentId(String attachmentId) {
			this.attachmentId = attachmentId;
		}

		public final void setCanOpen(String canOpen) {
			this.canOpen = canOpen;
		}

		public final void setFileInfo(String fileInfo) {
			this.fileInfo = fileInfo;
		}

		public int getIndex() {
			return index;
		}

		public String getAttachmentId() {
			return attachmentId;
		}

		public String getCanOpen() {
			return canOpen;
		}

		public String getFileInfo() {
			return fileInfo;
		}
	}

	/**
	 * One fs_member_list entry. It keeps only the index and decoded name, and the user id setter
	 * stores nothing.
	 */
	public class FsMember {

		public int index = -1;
		public String name = "";

		public final void setIndex(int index) {
			this.index = index;
		}

		public final void setUserId(String userId) {
			// nop
		}

		public final void setName(String name) {
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}
	}
}
