package app.xml;

import android.util.Xml;

import app.form.FormViewBuilder;
import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 営業報告編集XML(url_sfa_report_edit)を保持するモデルです。
 * Top level: today, display_title, user_id, user_name, google_flag, dft_project_id/name,
 * default_project_id and the option lists (type_list, project_list, evaluation_list, role_list,
 * contract_classify_list, contract_status_list, payment_method_list, header_list,
 * report_setting_list; each item index, its id tag and its name tag). The sfa_report block holds
 * the report (into ReportRecord), its negotiation, its linked contract (contract_id,
 * contract_classify, contract_status, contract_payment_method, contract_date_from/to,
 * contract_notice), customer case, solution, next schedule and ToDos. The negotiation tags are
 * also those of url_sfa_negotiation_edit, which loadNegotiation reads. Free text is URL-decoded;
 * ids, flags and dates are kept raw.
 */
public class ReportForm {

	/** 商談の商品行 */
	public static class GoodsItem {
		/**
		 * Public fields are written directly by goods(). Strings start as "", so an absent tag
		 * reads as "". goodsIndex is 0 both when index is absent and when it is empty, because
		 * number(pp) falls back to 0.
		 */
		public int goodsIndex; public String code = ""; public String label = ""; public String note = "";
		public String name = ""; public String quantity = ""; public String standardPrice = "";
		public String salesPrice = ""; public String totalPrice = ""; public String grossMargin = ""; public String rate = "";
		public int getGoodsIndex() { return goodsIndex; }
		public String getCode() { return code; }
		public String getLabel() { return label; }
		public String getNote() { return note; }
		public String getName() { return name; }
		public String getQuantity() { return quantity; }
		public String getStandardPrice() { return standardPrice; }
		public String getSalesPrice() { return salesPrice; }
		public String getTotalPrice() { return totalPrice; }
		public String getGrossMargin() { return grossMargin; }
		public String getRate() { return rate; }
	}

	/** 商談の担当者行 */
	public static class ManagerItem {
		/**
		 * Written only by manager(). sortOrder stays 0 when the row has no index tag.
		 */
		public int sortOrder; public String role = ""; public String id = ""; public String name = "";
		public String displayName = ""; public String roleCode = "";
		public int getSortOrder() { return sortOrder; }
		public String getRole() { return role; }
		public String getId() { return id; }
		public String getName() { return name; }
		public String getDisplayName() { return displayName; }
		public String getRoleCode() { return roleCode; }
	}

	/** 商談ヘッダ (negotiation_header) */
	public static class Header {
		/**
		 * Both fields start as "" and are filled by negotiationTag from negotiation_id and
		 * customer_enabled.
		 */
		public String negotiationId = ""; public String customerEnabled = "";
		public String getNegotiationId() { return negotiationId; }
		public String getCustomerEnabled() { return customerEnabled; }
	}

	/** 商談 (negotiation block); replaced as a whole by loadNegotiation. */
	private static class Negotiation {
		/**
		 * header is final, so a new header comes only with a new Negotiation instance, which
		 * loadNegotiation creates.
		 */
		final Header header = new Header();
		String ignore = "";
		String lock = "";
		String message = "";
		/**
		 * These ints default to 0, and number(pp) also yields 0, so an absent tag and an empty tag
		 * look the same to the getters.
		 */
		int managerStatus;
		int goodsStatus;
		int managerMode;
		int managerEditMode;
		int goodsEditMode;
		int displayMode;
		/**
		 * Keyed by child tag name, as titles() fills them; goodsTitle and getManagerLabel read
		 * them back with "" for missing keys.
		 */
		final Map<String, String> managerTitles = new HashMap<>();
		final Map<String, String> goodsTitles = new HashMap<>();
		/**
		 * negotiationTag appends rows in document order; the index children are stored on the rows
		 * but are not used to place them.
		 */
		final List<FormViewBuilder.FormItem> items = new ArrayList<>();
		final List<ManagerItem> managers = new ArrayList<>();
		final List<GoodsItem> goods = new ArrayList<>();
	}

	/**
	 * Set at the start of parseReport, parseResult and loadNegotiation. text() dereferences it, so
	 * no helper can run before one of those calls.
	 */
	private LoginSession session;
	private final ReportRecord sfaReport = new ReportRecord();
	/**
	 * parseReport never resets this, so calling it twice appends display items, managers and goods
	 * to the same lists; only loadNegotiation replaces it.
	 */
	private Negotiation negotiation = new Negotiation();
	private String today = "";
	private String displayTitle = "";
	/**
	 * Written only by parseResult; it keeps its previous value when a reply has no message
	 * element.
	 */
	private String message = "";
	private String userId = "";
	private String userName = "";
	private String googleFlag = "";
	private String dftProjectId = "";
	private String dftProjectName = "";
	private String defaultProject = "";
	/**
	 * Each option list is replaced whole by list() when its tag appears, and starts empty, so the
	 * getters never return null.
	 */
	private List<Member> types = new ArrayList<>();
	private List<Member> projects = new ArrayList<>();
	private List<Member> evaluations = new ArrayList<>();
	private List<Member> roles = new ArrayList<>();
	private List<Member> contractClassifies = new ArrayList<>();
	private List<Member> contractStatuses = new ArrayList<>();
	private List<Member> paymentMethods = new ArrayList<>();
	private List<Member> headers = new ArrayList<>();
	private List<Member> reportSettings = new ArrayList<>();
	/** Input rules of the free-text fields: name_required, name_type, name_limit by tag. */
	private final Map<String, String> inputRules = new HashMap<>();
	private String negotiationFlag = "";
	private String contractFlag = "";
	private String contractId = "";
	private String contractClassify = "";
	private String contractStatus = "";
	private String contractDateFrom = "";
	private String contractDateTo = "";
	private String paymentMethod = "";
	private String contractNotice = "";
	private String custcaseFlag = "";
	private String custCaseId = "";
	private String custcaseSubject = "";
	private String custcaseDescription = "";
	private String custcaseRegisterFlag = "";
	private String solutionId = "";
	private String solutionDetail = "";
	private String solutionRegisterFlag = "";
	private String fsFlag = "";
	private String fsScheduleId = "";
	private String fsTitle = "";
	private String fsEventStart = "";
	private String fsEventEnd = "";
	private String fsAllDay = "";
	private String fsWhole = "";
	private List<Member> fsMembers = new ArrayList<>();
	private String todoFlag = "";

	/** The text of the element just started ("" when it is empty); decoded when asked. */
	private String text(XmlPullParser pp, boolean decode) throws XmlPullParserException, IOException {
		// Moves from the start tag to its first child event. When that is not TEXT (an empty
		// element or a child tag) it returns "" and leaves the parser on that event, which the
		// caller's next pp.next() steps past.
		if (pp.next() != XmlPullParser.TEXT) {
			return "";
		}
		// Only free-text fields ask for decode; ids, flags and dates come back exactly as
		// received.
		return decode ? session.urlDecode(pp.getText()) : pp.getText();
	}

	/** The number of the element just started; empty when it has no text. */
	private int number(XmlPullParser pp, int empty) throws XmlPullParserException, IOException {
		// Trimming makes whitespace-only text count as empty. For example " 12 " becomes "12" and
		// is parsed, while "  " returns empty without calling parseIntOrDefault.
		String t = text(pp, false).trim();
		return t.equals("") ? empty : session.parseIntOrDefault(t, empty);
	}

	/**
	 * Fallback 0 is used for indexes, flags and modes; only the length bounds in item() pass -1.
	 */
	private int number(XmlPullParser pp) throws XmlPullParserException, IOException {
		return number(pp, 0);
	}

	/** Reads &lt;list&gt;&lt;item&gt;{index, idTag, nameTag, value}… up to the list's end tag. */
	private List<Member> list(XmlPullParser pp, String list, String item, String idTag, String nameTag)
			throws XmlPullParserException, IOException {
		// A new list on every call, so callers that assign the result drop what the previous list
		// held.
		List<Member> out = new ArrayList<>();
		Member m = null;
		// Stops at the end tag carrying the list's own name or at document end. An item tag is
		// matched at any depth inside the list.
		int type = pp.next();
		while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && list.equals(pp.getName()))) {
			if (type == XmlPullParser.START_TAG) {
				String tag = pp.getName();
				if (tag.equals(item)) {
					// The Member is added as soon as its item tag starts, so an item with no
					// children still appears with Member's defaults. Items keep document order.
					m = new Member();
					out.add(m);
				} else if (m != null && tag.equals("index")) {
					m.setIndex(number(pp));
				} else if (m != null && tag.equals(idTag)) {
					m.setId(text(pp, false));
				} else if (m != null && tag.equals(nameTag)) {
					m.setName(text(pp, true));
				} else if (m != null && tag.equals("value")) {
					m.setValue(text(pp, false));
				}
			}
			type = pp.next();
		}
		return out;
	}

	/** One ToDo row: id, name, limit = todo_timelimit, entry = todo_timelimit_flag, code = todo_rank, value = todo_body. */
	private Member todo(XmlPullParser pp) throws XmlPullParserException, IOException {
		Member t = new Member();
		int type = pp.next();
		while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && "todo".equals(pp.getName()))) {
			if (type == XmlPullParser.START_TAG) {
				switch (pp.getName()) {
					case "index": t.setIndex(number(pp)); break;
					case "todo_id": t.setId(text(pp, false)); break;
					case "todo_name": t.setName(text(pp, true)); break;
					case "todo_timelimit": t.setLimit(text(pp, false)); break;
					case "todo_timelimit_flag": t.setEntry(text(pp, false)); break;
					case "todo_rank": t.setCode(text(pp, false)); break;
					case "todo_body": t.setValue(text(pp, true)); break;
					default: break;
				}
			}
			type = pp.next();
		}
		return t;
	}

	/** The child texts of a title block (n_manager_title, n_goods_title), decoded, by tag. */
	private void titles(XmlPullParser pp, String block, Map<String, String> into) throws XmlPullParserException, IOException {
		int type = pp.next();
		while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && block.equals(pp.getName()))) {
			if (type == XmlPullParser.START_TAG) {
				// A repeated child tag overwrites the earlier value under the same key. For
				// example, <n_goods_title><rate>Rate</rate></n_goods_title> leaves {"rate":
				// "Rate"} in the map.
				into.put(pp.getName(), text(pp, true));
			}
			type = pp.next();
		}
	}

	/** One display_item of the negotiation, with its option_select choices (same mapping as SfaReport). */
	private FormViewBuilder.FormItem item(XmlPullParser pp) throws XmlPullParserException, IOException {
		// A new FormViewBuilder is created only to make the item through createItem.
		FormViewBuilder.FormItem item = new FormViewBuilder().createItem();
		// options is true between the start and end of option_select, and while it is true child
		// tags go to the current choice instead of to the item.
		boolean options = false;
		// i is the position of the current choice; it stays -1 until the first item tag inside
		// option_select, so choice fields before that are dropped.
		int i = -1;
		int type = pp.next();
		while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && "display_item".equals(pp.getName()))) {
			if (type == XmlPullParser.END_TAG && "option_select".equals(pp.getName())) {
				options = false;
			} else if (type == XmlPullParser.START_TAG && "option_select".equals(pp.getName())) {
				options = true;
			} else if (type == XmlPullParser.START_TAG && options && "item".equals(pp.getName())) {
				item.addChoice();
				// addChoice appends, so count minus one is the new choice. For example, with two
				// choices already present i becomes 2.
				i = item.getChoiceCount() - 1;
			} else if (type == XmlPullParser.START_TAG && options && i >= 0) {
				switch (pp.getName()) {
					// checked is read as a number with fallback 0, so a missing or empty checked
					// leaves the choice unselected by value.
					case "index": item.setChoiceNumber(i, number(pp)); break;
					// The choice id lands in the label slot; fsWhole returns it from there through
					// getLabel.
					case "id": item.setChoiceLabel(i, text(pp, false)); break;
					case "title": item.setChoiceValue(i, text(pp, true)); break;
					case "value": item.setChoiceDescription(i, text(pp, true)); break;
					case "checked": item.setChoiceSelected(i, number(pp)); break;
					case "param1": item.setChoiceNote(i, text(pp, true)); break;
					case "param2": item.setChoiceCaption(i, text(pp, true)); break;
					case "param3": item.setChoiceFootnote(i, text(pp, true)); break;
					case "param4": item.setChoiceSuffix(i, text(pp, true)); break;
					case "param5": item.setChoicePrefix(i, text(pp, true)); break;
					case "customer_link": item.setChoiceHint(i, text(pp, false)); break;
					case "manager_link": item.setChoiceTip(i, text(pp, false)); break;
					default: break;
				}
			} else if (type == XmlPullParser.START_TAG && !options) {
				switch (pp.getName()) {
					// Setter names differ from tag names. fsWhole finds the status item through
					// getCode (table_id) and getGroupType (item_id), so these two mappings must
					// stay in step with it.
					case "index": item.setNumber(number(pp)); break;
					case "table_id": item.setCode(text(pp, false)); break;
					case "item_id": item.setGroupType(text(pp, false)); break;
					case "item_disp_name": item.setLabel(text(pp, true)); break;
					case "view_disp_name": item.setCustomTitle(text(pp, true)); break;
					case "view_detail_name": item.setName(text(pp, true)); break;
					case "item_type": item.setGroupName(text(pp, false)); break;
					case "required_flag": item.setHint(text(pp, false)); break;
					case "input_type": item.setItemType(text(pp, false)); break;
					case "validate_type": item.setFormat(text(pp, false)); break;
					// As SfaReport: stored crossed, as FormViewBuilder.validateItem reads them; an absent
					// length is -1 (no bound), not 0.
					case "max_length": item.setMinLength(number(pp, -1)); break;
					case "min_length": item.setMaxLength(number(pp, -1)); break;
					case "format_id": item.setNote(text(pp, false)); break;
					case "supplement_value": item.setSupplementValue(text(pp, true)); break;
					case "value": item.setValue(text(pp, true)); break;
					case "view_name": item.setAltValue(text(pp, true)); break;
					case "customer_link": item.setMemo(text(pp, false)); break;
					case "money_unit_prefix": item.setAuxValue(text(pp, true)); break;
					case "money_unit_suffix": item.setAuxName(text(pp, true)); break;
					case "manager_link": item.setAuxCode(text(pp, false)); break;
					default: break;
				}
			}
			type = pp.next();
		}
		return item;
	}

	/**
	 * One manager row. The row tag keeps (role, id, name) = (negotiation manager id, manager id,
	 * history id), the three ids the register request sends back; the name is only displayed.
	 */
	private ManagerItem manager(XmlPullParser pp) throws XmlPullParserException, IOException {
		ManagerItem mi = new ManagerItem();
		int type = pp.next();
		while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && "manager".equals(pp.getName()))) {
			if (type == XmlPullParser.START_TAG) {
				switch (pp.getName()) {
					// Rows whose index is absent or empty get sortOrder 0.
					case "index": mi.sortOrder = number(pp); break;
					case "cmn_n_manager_id": mi.role = text(pp, false); break;
					case "cmn_m_manager_id": mi.id = text(pp, false); break;
					case "manager_history_id": mi.name = text(pp, false); break;
					case "name": mi.displayName = text(pp, true); break;
					case "role_id": mi.roleCode = text(pp, false); break;
					default: break;
				}
			}
			type = pp.next();
		}
		return mi;
	}

	/** One goods row. The row tag keeps (code, label, note) = (history id, goods id, negotiation goods id). */
	private GoodsItem goods(XmlPullParser pp) throws XmlPullParserException, IOException {
		GoodsItem gi = new GoodsItem();
		int type = pp.next();
		while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && "goods".equals(pp.getName()))) {
			if (type == XmlPullParser.START_TAG) {
				switch (pp.getName()) {
					case "index": gi.goodsIndex = number(pp); break;
					// Prices, quantity, margin and rate are kept as raw strings, neither decoded
					// nor parsed; only name is URL-decoded.
					case "goods_history_id": gi.code = text(pp, false); break;
					case "goods_id": gi.label = text(pp, false); break;
					case "negotiation_goods_id": gi.note = text(pp, false); break;
					case "name": gi.name = text(pp, true); break;
					case "quantity": gi.quantity = text(pp, false); break;
					case "standard_price": gi.standardPrice = text(pp, false); break;
					case "sales_price": gi.salesPrice = text(pp, false); break;
					case "total_price": gi.totalPrice = text(pp, false); break;
					case "gross_margin": gi.grossMargin = text(pp, false); break;
					case "rate": gi.rate = text(pp, false); break;
					default: break;
				}
			}
			type = pp.next();
		}
		return gi;
	}

	/** Reads the tag just started when it is one of the negotiation's; false otherwise. */
	private boolean negotiationTag(XmlPullParser pp, String tag) throws XmlPullParserException, IOException {
		// Shared by parseReport and loadNegotiation, and writes into whichever Negotiation is
		// current. Because display_item, manager and goods are consumed whole here, their inner
		// tags such as cmn_m_manager_id or value never reach reportTag.
		Negotiation n = negotiation;
		switch (tag) {
			case "negotiation_id": n.header.negotiationId = text(pp, false); break;
			case "customer_enabled": n.header.customerEnabled = text(pp, false); break;
			case "negotiation_ignore": n.ignore = text(pp, false); break;
			case "negotiation_lock": n.lock = text(pp, false); break;
			case "negotiation_message": n.message = text(pp, true); break;
			case "hide_n_manager": n.managerStatus = number(pp); break;
			case "hide_n_goods": n.goodsStatus = number(pp); break;
			case "manager_mode": n.managerMode = number(pp); break;
			case "manager_edit_mode": n.managerEditMode = number(pp); break;
			case "goods_edit_mode": n.goodsEditMode = number(pp); break;
			case "display_mode": n.displayMode = number(pp); break;
			// titles reads up to the block's own end tag, so the inner tag names don't leak into
			// the negotiation or report switches.
			case "n_manager_title": titles(pp, tag, n.managerTitles); break;
			case "n_goods_title": titles(pp, tag, n.goodsTitles); break;
			case "display_item": n.items.add(item(pp)); break;
			case "manager": n.managers.add(manager(pp)); break;
			case "goods": n.goods.add(goods(pp)); break;
			// false tells parseReport to hand the tag to reportTag.
			default: return false;
		}
		return true;
	}

	/** Reads the tag just started when it is one of the report form's leaf tags or lists. */
	private void reportTag(XmlPullParser pp, String tag) throws XmlPullParserException, IOException {
		ReportRecord r = sfaReport;
		// A flat switch, so a tag name maps the same way wherever it appears outside a block that
		// a helper consumed.
		switch (tag) {
			case "today": today = text(pp, false); break;
			case "display_title": displayTitle = text(pp, true); break;
			case "user_id": userId = text(pp, false); break;
			case "user_name": userName = text(pp, true); break;
			case "google_flag": googleFlag = text(pp, false); break;
			case "dft_project_id": dftProjectId = text(pp, false); break;
			case "dft_project_name": dftProjectName = text(pp, true); break;
			case "default_project_id": defaultProject = text(pp, false); break;
			// list() reads to the list's end tag, so item children such as status_id inside
			// contract_status_list don't reach the cases below.
			case "type_list": types = list(pp, tag, "type", "type_id", "type_name"); break;
			case "project_list": projects = list(pp, tag, "project", "project_id", "project_name"); break;
			case "evaluation_list": evaluations = list(pp, tag, "evaluation", "evaluation_id", "evaluation_label"); break;
			case "role_list": roles = list(pp, tag, "role", "role_id", "role_name"); break;
			case "contract_classify_list": contractClassifies = list(pp, tag, "contract_classify", "classify_id", "classify_name"); break;
			case "contract_status_list": contractStatuses = list(pp, tag, "contract_status", "status_id", "status_name"); break;
			case "payment_method_list": paymentMethods = list(pp, tag, "payment_method", "payment_method_id", "payment_method_name"); break;
			case "header_list": headers = list(pp, tag, "header", "header_id", "header_name"); break;
			case "report_setting_list": reportSettings = list(pp, tag, "report_setting", "setting_id", "setting_name"); break;
			// sfa_report: the report itself
			case "report_date": r.reportedDay = text(pp, false); break;
			// status falls back to 0 when status_id is absent from the block or empty.
			case "status_id": r.status = number(pp); break;
			case "past_schedule_id": r.pastScheduleId = text(pp, false); break;
			case "ps_title": r.title = text(pp, true); break;
			case "ps_event_start": r.startDateTime = text(pp, false); break;
			case "ps_event_end": r.endDateTime = text(pp, false); break;
			case "ps_all_day": r.allDay = text(pp, false); break;
			case "ps_type_id": r.psType = text(pp, false); break;
			case "ps_project_id": r.projectId = text(pp, false); break;
			case "ps_project_name": r.projectName = text(pp, true); break;
			// ps_whole, evaluation_id and memo go into sub-objects of the report rather than into
			// plain fields.
			case "ps_whole": r.psWhole.setEntry(text(pp, false)); break;
			// The member lists of the past schedule, the recipients and the future schedule share
			// one layout: member items with user_id and name.
			case "ps_member_list": r.psMembers = list(pp, tag, "member", "user_id", "name"); break;
			case "r_project_id": r.rProjectId = text(pp, false); break;
			case "r_member_list": r.recipients = list(pp, tag, "member", "user_id", "name"); break;
			case "cmn_m_customer_id": r.customerId = text(pp, false); break;
			case "customer_name": r.customerName = text(pp, true); break;
			case "cmn_m_manager_id": r.managerId = text(pp, false); break;
			case "manager_name": r.managerName = text(pp, true); break;
			case "evaluation_id": r.evaluation.setValue(text(pp, false)); break;
			case "memo": r.memo.setValue(text(pp, true)); break;
			case "memo_limit": r.memo.setLimit(text(pp, false)); break;
			case "negotiation_flag": negotiationFlag = text(pp, false); break;
			case "contract_flag": contractFlag = text(pp, false); break;
			case "contract_id": contractId = text(pp, false); break;
			case "contract_classify": contractClassify = text(pp, false); break;
			case "contract_status": contractStatus = text(pp, false); break;
			case "contract_payment_method": paymentMethod = text(pp, false); break;
			case "contract_date_from": contractDateFrom = text(pp, false); break;
			case "contract_date_to": contractDateTo = text(pp, false); break;
			case "contract_notice": contractNotice = text(pp, true); break;
			case "custcase_flag": custcaseFlag = text(pp, false); break;
			case "case_id": custCaseId = text(pp, false); break;
			case "custcase_subject": custcaseSubject = text(pp, true); break;
			case "custcase_description": custcaseDescription = text(pp, true); break;
			case "custcase_register_flag": custcaseRegisterFlag = text(pp, false); break;
			case "solution_id": solutionId = text(pp, false); break;
			case "solution_detail": solutionDetail = text(pp, true); break;
			case "solution_register_flag": solutionRegisterFlag = text(pp, false); break;
			case "fs_flag": fsFlag = text(pp, false); break;
			case "future_schedule_id": fsScheduleId = text(pp, false); break;
			case "fs_title": fsTitle = text(pp, true); break;
			case "fs_event_start": fsEventStart = text(pp, false); break;
			case "fs_event_end": fsEventEnd = text(pp, false); break;
			case "fs_all_day": fsAllDay = text(pp, false); break;
			case "fs_whole": fsWhole = text(pp, false); break;
			case "fs_member_list": fsMembers = list(pp, tag, "member", "user_id", "name"); break;
			case "todo_flag": todoFlag = text(pp, false); break;
			case "todo": r.todos.add(todo(pp)); break;
			default:
				// Catches rule tags by suffix, e.g. fs_title_required, which
				// getInputRequired("fs_title") then reads back. Tags that have their own case,
				// such as memo_limit, never get here, so getInputLimit("memo") returns "".
				if (tag.endsWith("_required") || tag.endsWith("_type") || tag.endsWith("_limit")) {
					inputRules.put(tag, text(pp, false));
				}
				break;
		}
	}

	/**
	 * 営業報告編集XMLを解析します。
	 * @return true when a display_title was read (the screen needs one to render)
	 */
	public boolean parseReport(LoginSession session, InputStream input) {
		// Set before parsing because the helpers decode through it.
		this.session = session;
		try {
			XmlPullParser pp = Xml.newPullParser();
			pp.setInput(input, "UTF-8");
			int type = pp.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				// The negotiation handler gets first claim; only tags it declines reach reportTag.
				if (type == XmlPullParser.START_TAG && !negotiationTag(pp, pp.getName())) {
					reportTag(pp, pp.getName());
				}
				// After a helper has consumed an element, this steps past the event it left the
				// parser on.
				type = pp.next();
			}
		} catch (XmlPullParserException | IOException e) {
			// Fields and lists filled before the error keep their values.
			return false;
		}
		// displayTitle is not cleared at the start, so a title set by an earlier parse on this
		// instance also counts here.
		return !displayTitle.equals("");
	}

	/**
	 * 登録結果XML (&lt;result&gt;&lt;message&gt;) を解析します。
	 * @return true when the reply could be read
	 */
	public boolean parseResult(LoginSession session, InputStream input) {
		this.session = session;
		try {
			XmlPullParser pp = Xml.newPullParser();
			pp.setInput(input, "UTF-8");
			int type = pp.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "message".equals(pp.getName())) {
					// If several message elements appear, the last one wins.
					message = text(pp, true);
				}
				type = pp.next();
			}
			// true once the reply is read through, even if it held no message.
			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	/** Reads the reply of url_sfa_negotiation_edit (kept as text by the entity picker) as the report's negotiation. */
	public boolean loadNegotiation(LoginSession session, String xml) {
		this.session = session;
		// A fresh block drops the previous header, items, managers, goods and titles; lists
		// fetched earlier through getManagers or getGoods still hold the old rows.
		negotiation = new Negotiation();
		try {
			XmlPullParser pp = Xml.newPullParser();
			// The reply is already a String, so no charset is passed.
			pp.setInput(new StringReader(xml));
			int type = pp.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					// The result is ignored, so tags outside the negotiation set are skipped and
					// the report fields stay as parseReport left them.
					negotiationTag(pp, pp.getName());
				}
				type = pp.next();
			}
			return true;
		} catch (XmlPullParserException | IOException e) {
			// On error the new, partly filled block stays in place; the previous one is not
			// restored.
			return false;
		}
	}

	// --- top level ---
	public String getToday() { return today; }
	/**
	 * Returns the decoded display_title.
	 */
	public String displayItems() { return displayTitle; }
	public String getMessage() { return message; }
	public String getUserId() { return userId; }
	public String getUserName() { return userName; }
	public String getGoogleFlag() { return googleFlag; }
	public String getDftProjectId() { return dftProjectId; }
	public String getDftProjectName() { return dftProjectName; }
	public String getDefaultProject() { return defaultProject; }
	public ReportRecord getSfaReport() { return sfaReport; }
	/**
	 * Reads the current block, so after loadNegotiation it returns the new header.
	 */
	public Header getHeader() { return negotiation.header; }

	// --- option lists ---
	public List<Member> getTypes() { return types; }
	/**
	 * getPsTypes, getDepartments and getRoleList return the same list objects as getTypes,
	 * getProjects and getRoles.
	 */
	public List<Member> getPsTypes() { return types; }
	public List<Member> getProjects() { return projects; }
	public List<Member> getDepartments() { return projects; }
	public List<Member> getEvaluations() { return evaluations; }
	public List<Member> getRoles() { return roles; }
	public List<Member> getRoleList() { return roles; }
	public List<Member> getPaymentMethods() { return paymentMethods; }
	public List<Member> getContractStatuses() { return contractStatuses; }
	public List<Member> getContractClassifies() { return contractClassifies; }
	public List<Member> getHeaders() { return headers; }

	/** Position of the type whose id is code in getTypes(), 0 when none matches. */
	public int findTypeValue(String code) {
		// Returns a position, not an id. For example, with type ids ["10", "20"], code "20" gives
		// 1, while "30" gives 0, the same as a match on the first entry.
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getId().equals(code)) return i;
		}
		return 0;
	}

	/** Value of the report setting whose id is code ("" when absent). */
	public String findReportSettingValue(String code) {
		// The first match wins; its value comes from the item's value child.
		for (Member m : reportSettings) {
			if (m.getId().equals(code)) return m.getValue();
		}
		return "";
	}

	// --- negotiation ---
	public String getNegotiationFlag() { return negotiationFlag; }
	public String getNegotiationId() { return negotiation.header.negotiationId; }
	public String getNegotiationIgnore() { return negotiation.ignore; }
	public String getNegotiationLock() { return negotiation.lock; }
	public String getNegotiationMessage() { return negotiation.message; }
	/**
	 * Index must be below getItemCount(); List.get throws otherwise.
	 */
	public FormViewBuilder.FormItem getItem(int index) { return negotiation.items.get(index); }
	public int getItemCount() { return negotiation.items.size(); }
	public List<ManagerItem> getManagers() { return negotiation.managers; }
	public List<GoodsItem> getGoods() { return negotiation.goods; }
	public int getManagerStatus() { return negotiation.managerStatus; }
	public int getGoodsStatus() { return negotiation.goodsStatus; }
	public int getManagerMode() { return negotiation.managerMode; }
	public int getManagerEditMode() { return negotiation.managerEditMode; }
	public int getGoodsEditMode() { return negotiation.goodsEditMode; }
	public int getDisplayMode() { return negotiation.displayMode; }
	/**
	 * Keys are the child tag names of n_goods_title, such as "rate" or "sales_price_suffix".
	 */
	private String goodsTitle(String part) { String t = negotiation.goodsTitles.get(part); return t == null ? "" : t; }
	/**
	 * Keys are the child tag names of n_manager_title; a missing key gives "".
	 */
	public String getManagerLabel() { String t = negotiation.managerTitles.get("manager"); return t == null ? "" : t; }
	public String getRoleLabel() { String t = negotiation.managerTitles.get("role"); return t == null ? "" : t; }
	public String getStandardPriceLabel() { return goodsTitle("standard_price"); }
	public String getStandardPricePrefix() { return goodsTitle("standard_price_prefix"); }
	public String getStandardPriceSuffix() { return goodsTitle("standard_price_suffix"); }
	public String getSalesPriceLabel() { return goodsTitle("sales_price"); }
	public String getSalesPricePrefix() { return goodsTitle("sales_price_prefix"); }
	public String getSalesPriceSuffix() { return goodsTitle("sales_price_suffix"); }
	public String getTotalPriceLabel() { return goodsTitle("total_price"); }
	public String getTotalPricePrefix() { return goodsTitle("total_price_prefix"); }
	public String getTotalPriceSuffix() { return goodsTitle("total_price_suffix"); }
	public String getGrossMarginLabel() { return goodsTitle("gross_margin"); }
	public String getGrossMarginPrefix() { return goodsTitle("gross_margin_prefix"); }
	public String getGrossMarginSuffix() { return goodsTitle("gross_margin_suffix"); }
	public String getRateLabel() { return goodsTitle("rate"); }
	public String getGoodsLabel() { return goodsTitle("goods"); }
	public String getQuantityLabel() { return goodsTitle("quantity"); }

	/**
	 * Id of the choice at position of the negotiation status item (table 4, item 109); "" when
	 * there is none.
	 */
	public String fsWhole(int position) {
		// Only the first item with code "4" and group type "109" is used. For example, with three
		// choices, position 2 gives the third choice's id, and position 3 or -1 gives "".
		for (FormViewBuilder.FormItem item : negotiation.items) {
			if (item.getCode().equals("4") && item.getGroupType().equals("109")) {
				List<FormViewBuilder.ChoiceItem> choices = item.getChoices();
				return (position >= 0 && position < choices.size()) ? choices.get(position).getLabel() : "";
			}
		}
		return "";
	}

	// --- input rules of the free-text fields (name_required, name_type, name_limit) ---
	private String rule(String tag) { String v = inputRules.get(tag); return v == null ? "" : v; }
	public String getInputRequired(String name) { return rule(name + "_required"); }
	public String getInputType(String name) { return rule(name + "_type"); }
	public String getInputLimit(String name) { return rule(name + "_limit"); }

	// --- contract ---
	public String getContractFlag() { return contractFlag; }
	public String getContractId() { return contractId; }
	/**
	 * Overwrites the parsed id; a later parseReport that meets contract_id sets it again.
	 */
	public void setContractId(String id) { contractId = id; }
	public String getContractClassify() { return contractClassify; }
	public String getContractStatus() { return contractStatus; }
	public String getContractDateFrom() { return contractDateFrom; }
	public String getContractDateTo() { return contractDateTo; }
	public String getPaymentMethod() { return paymentMethod; }
	public String getContractNotice() { return contractNotice; }

	// --- customer case / solution ---
	public String getCustcaseFlag() { return custcaseFlag; }
	public String getCaseId() { return custCaseId; }
	public String getCustCaseId() { return custCaseId; }
	/**
	 * Both getCaseId and getCustCaseId read this one field, so a value set here shows through
	 * either.
	 */
	public void setCustCaseId(String id) { custCaseId = id; }
	public String getCustcaseSubject() { return custcaseSubject; }
	public String getCustcaseDescription() { return custcaseDescription; }
	public String getCustcaseRegisterFlag() { return custcaseRegisterFlag; }
	public String getSolutionId() { return solutionId; }
	public void setSolutionId(String id) { solutionId = id; }
	public String getSolutionDetail() { return solutionDetail; }
	public String getSolutionRegisterFlag() { return solutionRegisterFlag; }

	// --- future schedule ---
	public String getFsFlag() { return fsFlag; }
	public String getFsScheduleId() { return fsScheduleId; }
	/**
	 * Overwrites the parsed future_schedule_id until the next parseReport that contains that tag.
	 */
	public void setFsScheduleId(String id) { fsScheduleId = id; }
	public String getFsTitle() { return fsTitle; }
	public String getFsEventStart() { return fsEventStart; }
	public String getFsEventEnd() { return fsEventEnd; }
	public String getFsAllDay() { return fsAllDay; }
	public String getFsWhole() { return fsWhole; }
	/**
	 * Replaced whole when fs_member_list appears, like the option lists.
	 */
	public List<Member> getFsMembersList() { return fsMembers; }

	// --- todo ---
	public String getTodoFlag() { return todoFlag; }
	public List<Member> getTodos() { return sfaReport.getTodos(); }
}
