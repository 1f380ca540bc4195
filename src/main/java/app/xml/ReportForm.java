package app.xml;

import android.util.Xml;

import app.form.FormViewBuilder;
import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 営業報告編集XML(url_sfa_report_edit)を保持するモデルです。
 * The reply is the one SfaReport reads for the view (today, display_title and a sfa_report block
 * with the same ps_/r_/customer/negotiation/contract/custcase/fs/todo elements) plus the option
 * lists the edit screen offers (type_list, project_list, evaluation_list, role_list,
 * contract_classify_list, contract_status_list, payment_method_list, report_setting_list,
 * header_list). The negotiation block is also what url_sfa_negotiation_edit returns, so
 * loadNegotiation reads that reply with the same code. Free text is URL-decoded; ids, flags and
 * dates are kept raw.
 */
public class ReportForm {

	/** One element of the reply: name, text and child elements. */
	static final class Node {
		final String name;
		String text = "";
		final List<Node> children = new ArrayList<>();
		Node(String name) { this.name = name; }
		Node child(String childName) {
			for (Node n : children) { if (n.name.equals(childName)) return n; }
			return null;
		}
		String text(String childName) {
			Node n = child(childName);
			return (n == null) ? "" : n.text;
		}
	}

	/** 商談の商品行 */
	public static class GoodsItem {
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
		public String negotiationId = ""; public String customerEnabled = "";
		public String getNegotiationId() { return negotiationId; }
		public String getCustomerEnabled() { return customerEnabled; }
	}

	private LoginSession session;
	private Node root = new Node("");
	private Node report = new Node("sfa_report");
	private Node negotiation = new Node("negotiation");
	private final ReportRecord sfaReport = new ReportRecord();
	private final Header header = new Header();
	private final List<FormViewBuilder.FormItem> items = new ArrayList<>();
	private final List<ManagerItem> managers = new ArrayList<>();
	private final List<GoodsItem> goods = new ArrayList<>();
	private String message = "";
	private String contractId = "";
	private String custCaseId = "";
	private String solutionId = "";
	private String fsScheduleId = "";

	private static Node read(XmlPullParser pp) throws XmlPullParserException, IOException {
		Node top = new Node("");
		List<Node> stack = new ArrayList<>();
		stack.add(top);
		int type = pp.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				Node n = new Node(pp.getName());
				stack.get(stack.size() - 1).children.add(n);
				stack.add(n);
			} else if (type == XmlPullParser.TEXT && stack.size() > 1) {
				stack.get(stack.size() - 1).text += pp.getText();
			} else if (type == XmlPullParser.END_TAG && stack.size() > 1) {
				stack.remove(stack.size() - 1);
			}
			type = pp.next();
		}
		return top;
	}

	private static Node find(Node from, String name) {
		for (Node n : from.children) {
			if (n.name.equals(name)) return n;
			Node f = find(n, name);
			if (f != null) return f;
		}
		return null;
	}

	private String dec(String s) {
		return (session == null || s.equals("")) ? s : session.urlDecode(s);
	}

	private static int toInt(String s) {
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	/** Reads &lt;list&gt;&lt;item&gt;{index, idTag, nameTag}… in index order; names decoded. */
	private List<Member> options(Node from, String list, String item, String idTag, String nameTag) {
		List<Member> out = new ArrayList<>();
		Node l = (from == null) ? null : find(from, list);
		if (l == null) return out;
		for (Node n : l.children) {
			if (!n.name.equals(item)) continue;
			Member m = new Member();
			m.setIndex(toInt(n.text("index")));
			m.setId(n.text(idTag));
			m.setUserId(n.text(idTag));
			m.setCode(n.text(idTag));
			m.setKey(n.text(idTag));
			m.setName(dec(n.text(nameTag)));
			m.setLabel(m.getName());
			m.setValue(n.text("value"));
			int at = 0;
			while (at < out.size() && out.get(at).getIndex() <= m.getIndex()) at++;
			out.add(at, m);
		}
		return out;
	}

	/**
	 * 営業報告編集XMLを解析します。
	 * @return true when a display_title was read (the screen needs one to render)
	 */
	public boolean parseReport(LoginSession session, InputStream input) {
		this.session = session;
		try {
			XmlPullParser pp = Xml.newPullParser();
			pp.setInput(input, "UTF-8");
			root = read(pp);
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
		Node r = find(root, "sfa_report");
		report = (r == null) ? new Node("sfa_report") : r;
		Node n = find(report, "negotiation");
		applyNegotiation(n == null ? new Node("negotiation") : n);
		sfaReport.load(this, report);
		contractId = text(report, "contract_id");
		custCaseId = text(report, "case_id");
		solutionId = text(report, "solution_id");
		fsScheduleId = text(report, "future_schedule_id");
		return !displayItems().equals("");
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
			Node res = read(pp);
			Node m = find(res, "message");
			message = (m == null) ? "" : dec(m.text);
			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	/** Reads the reply of url_sfa_negotiation_edit (kept as text by the entity picker). */
	public boolean loadNegotiation(LoginSession session, String xml) {
		this.session = session;
		try {
			XmlPullParser pp = Xml.newPullParser();
			pp.setInput(new StringReader(xml));
			Node doc = read(pp);
			Node n = find(doc, "negotiation");
			applyNegotiation(n == null ? doc : n);
			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	private void applyNegotiation(Node n) {
		negotiation = n;
		header.negotiationId = text(n, "negotiation_id");
		Node h = find(n, "negotiation_header");
		header.customerEnabled = (h == null) ? text(n, "customer_enabled") : h.text("customer_enabled");
		items.clear();
		FormViewBuilder builder = new FormViewBuilder();
		for (Node d : all(n, "display_item")) {
			FormViewBuilder.FormItem item = builder.createItem();
			// Same element mapping as SfaReport's display_item.
			item.setNumber(toInt(d.text("index")));
			item.setCode(d.text("table_id"));
			item.setGroupType(d.text("item_id"));
			item.setLabel(dec(d.text("item_disp_name")));
			item.setCustomTitle(dec(d.text("view_disp_name")));
			item.setName(dec(d.text("view_detail_name")));
			item.setGroupName(d.text("item_type"));
			item.setHint(d.text("required_flag"));
			item.setItemType(d.text("input_type"));
			item.setFormat(d.text("validate_type"));
			// As SfaReport: an absent length is -1 (no bound), not 0.
			item.setMaxLength(d.text("max_length").trim().equals("") ? -1 : toInt(d.text("max_length")));
			item.setMinLength(d.text("min_length").trim().equals("") ? -1 : toInt(d.text("min_length")));
			item.setNote(d.text("format_id"));
			item.setSupplementValue(dec(d.text("supplement_value")));
			item.setValue(dec(d.text("value")));
			item.setAltValue(dec(d.text("view_name")));
			item.setMemo(d.text("customer_link"));
			item.setAuxValue(dec(d.text("money_unit_prefix")));
			item.setAuxName(dec(d.text("money_unit_suffix")));
			item.setAuxCode(d.text("manager_link"));
			Node options = d.child("option_select");
			if (options != null) {
				for (Node o : options.children) {
					if (!o.name.equals("item")) continue;
					item.addChoice();
					int i = item.getChoiceCount() - 1;
					item.setChoiceNumber(i, toInt(o.text("index")));
					item.setChoiceLabel(i, o.text("id"));
					item.setChoiceValue(i, dec(o.text("title")));
					item.setChoiceDescription(i, dec(o.text("value")));
					item.setChoiceSelected(i, toInt(o.text("checked")));
					item.setChoiceNote(i, dec(o.text("param1")));
					item.setChoiceCaption(i, dec(o.text("param2")));
					item.setChoiceFootnote(i, dec(o.text("param3")));
					item.setChoiceSuffix(i, dec(o.text("param4")));
					item.setChoicePrefix(i, dec(o.text("param5")));
					item.setChoiceHint(i, o.text("customer_link"));
					item.setChoiceTip(i, o.text("manager_link"));
				}
			}
			items.add(item);
		}
		managers.clear();
		for (Node m : all(n, "manager")) {
			ManagerItem mi = new ManagerItem();
			mi.sortOrder = toInt(m.text("index"));
			// The row tag keeps (role, id, name) = (negotiation manager id, manager id, history id),
			// the three ids the register request sends back; the name is only displayed.
			mi.role = m.text("cmn_n_manager_id");
			mi.id = m.text("cmn_m_manager_id");
			mi.name = m.text("manager_history_id");
			mi.displayName = dec(m.text("name"));
			mi.roleCode = m.text("role_id");
			managers.add(mi);
		}
		goods.clear();
		for (Node g : all(n, "goods")) {
			GoodsItem gi = new GoodsItem();
			gi.goodsIndex = toInt(g.text("index"));
			// The row tag keeps (code, label, note) = (history id, goods id, negotiation goods id).
			gi.code = g.text("goods_history_id");
			gi.label = g.text("goods_id");
			gi.note = g.text("negotiation_goods_id");
			gi.name = dec(g.text("name"));
			gi.quantity = g.text("quantity");
			gi.standardPrice = g.text("standard_price");
			gi.salesPrice = g.text("sales_price");
			gi.totalPrice = g.text("total_price");
			gi.grossMargin = g.text("gross_margin");
			gi.rate = g.text("rate");
			goods.add(gi);
		}
	}

	private static List<Node> all(Node from, String name) {
		List<Node> out = new ArrayList<>();
		for (Node n : from.children) {
			if (n.name.equals(name)) out.add(n); else out.addAll(all(n, name));
		}
		return out;
	}

	/** Text of the first element of that name under from (raw). */
	static String text(Node from, String name) {
		Node n = (from == null) ? null : find(from, name);
		return (n == null) ? "" : n.text;
	}

	String top(String name) { Node n = root.child(name); return (n == null) ? text(root, name) : n.text; }
	String rep(String name) { return text(report, name); }
	String repDecoded(String name) { return dec(text(report, name)); }
	List<Member> repList(String list, String item, String id, String name) { return options(report, list, item, id, name); }
	String todoValue(String todoId, String name) {
		for (Node t : all(report, "todo")) {
			if (t.text("todo_id").equals(todoId)) {
				return name.equals("todo_body") ? dec(t.text(name)) : t.text(name);
			}
		}
		return "";
	}
	private String neg(String name) { return text(negotiation, name); }
	private String title(String block, String part) {
		Node b = find(negotiation, block);
		return (b == null) ? "" : dec(text(b, part));
	}

	// --- top level ---
	public String getToday() { return top("today"); }
	public String displayItems() { return dec(top("display_title")); }
	public String getMessage() { return message; }
	public String getUserId() { return top("user_id"); }
	public String getUserName() { return dec(top("user_name")); }
	public String getGoogleFlag() { return top("google_flag"); }
	public String getDftProjectId() { return top("dft_project_id"); }
	public String getDftProjectName() { return dec(top("dft_project_name")); }
	public String getDefaultProject() { return top("default_project_id"); }
	public ReportRecord getSfaReport() { return sfaReport; }
	public Header getHeader() { return header; }

	// --- option lists ---
	public List<Member> getTypes() { return options(root, "type_list", "type", "type_id", "type_name"); }
	public List<Member> getPsTypes() { return getTypes(); }
	public List<Member> getProjects() { return options(root, "project_list", "project", "project_id", "project_name"); }
	public List<Member> getDepartments() { return getProjects(); }
	public List<Member> getEvaluations() { return options(root, "evaluation_list", "evaluation", "evaluation_id", "evaluation_label"); }
	public List<Member> getRoles() { return options(root, "role_list", "role", "role_id", "role_name"); }
	public List<Member> getRoleList() { return getRoles(); }
	public List<Member> getPaymentMethods() { return options(root, "payment_method_list", "payment_method", "payment_method_id", "payment_method_name"); }
	public List<Member> getContractStatuses() { return options(root, "contract_status_list", "contract_status", "status_id", "status_name"); }
	public List<Member> getContractClassifies() { return options(root, "contract_classify_list", "contract_classify", "classify_id", "classify_name"); }
	public List<Member> getHeaders() { return options(root, "header_list", "header", "header_id", "header_name"); }

	/** Position of the type whose id is code in getTypes(), 0 when none matches. */
	public int findTypeValue(String code) {
		List<Member> types = getTypes();
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getId().equals(code)) return i;
		}
		return 0;
	}

	/** Value of the report setting whose id is code ("" when absent). */
	public String findReportSettingValue(String code) {
		for (Member m : options(root, "report_setting_list", "report_setting", "setting_id", "setting_name")) {
			if (m.getId().equals(code)) return m.getValue();
		}
		return "";
	}

	// --- negotiation ---
	public String getNegotiationFlag() { return rep("negotiation_flag"); }
	public String getNegotiationId() { return header.negotiationId; }
	public String getNegotiationIgnore() { return neg("negotiation_ignore"); }
	public String getNegotiationLock() { return neg("negotiation_lock"); }
	public String getNegotiationMessage() { return dec(neg("negotiation_message")); }
	public FormViewBuilder.FormItem getItem(int index) { return items.get(index); }
	public int getItemCount() { return items.size(); }
	public List<ManagerItem> getManagers() { return managers; }
	public List<GoodsItem> getGoods() { return goods; }
	public int getManagerStatus() { return toInt(neg("hide_n_manager")); }
	public int getGoodsStatus() { return toInt(neg("hide_n_goods")); }
	public int getManagerMode() { return toInt(neg("manager_mode")); }
	public int getManagerEditMode() { return toInt(neg("manager_edit_mode")); }
	public int getGoodsEditMode() { return toInt(neg("goods_edit_mode")); }
	public int getDisplayMode() { return toInt(neg("display_mode")); }
	public String getManagerLabel() { return title("n_manager_title", "manager"); }
	public String getRoleLabel() { return title("n_manager_title", "role"); }
	public String getStandardPriceLabel() { return title("n_goods_title", "standard_price"); }
	public String getStandardPricePrefix() { return title("n_goods_title", "standard_price_prefix"); }
	public String getStandardPriceSuffix() { return title("n_goods_title", "standard_price_suffix"); }
	public String getSalesPriceLabel() { return title("n_goods_title", "sales_price"); }
	public String getSalesPricePrefix() { return title("n_goods_title", "sales_price_prefix"); }
	public String getSalesPriceSuffix() { return title("n_goods_title", "sales_price_suffix"); }
	public String getTotalPriceLabel() { return title("n_goods_title", "total_price"); }
	public String getTotalPricePrefix() { return title("n_goods_title", "total_price_prefix"); }
	public String getTotalPriceSuffix() { return title("n_goods_title", "total_price_suffix"); }
	public String getGrossMarginLabel() { return title("n_goods_title", "gross_margin"); }
	public String getGrossMarginPrefix() { return title("n_goods_title", "gross_margin_prefix"); }
	public String getGrossMarginSuffix() { return title("n_goods_title", "gross_margin_suffix"); }
	public String getRateLabel() { return title("n_goods_title", "rate"); }
	public String getGoodsLabel() { return title("n_goods_title", "goods"); }
	public String getQuantityLabel() { return title("n_goods_title", "quantity"); }

	/**
	 * Id of the choice at position of the negotiation status item (table 4, item 109); "" when
	 * there is none.
	 */
	public String fsWhole(int position) {
		for (FormViewBuilder.FormItem item : items) {
			if (item.getCode().equals("4") && item.getGroupType().equals("109")) {
				List<FormViewBuilder.ChoiceItem> choices = item.getChoices();
				return (position >= 0 && position < choices.size()) ? choices.get(position).getLabel() : "";
			}
		}
		return "";
	}

	// --- input rules of the free-text fields (name_required, name_type, name_limit) ---
	public String getInputRequired(String name) { return rep(name + "_required"); }
	public String getInputType(String name) { return rep(name + "_type"); }
	public String getInputLimit(String name) { return rep(name + "_limit"); }

	// --- contract ---
	public String getContractFlag() { return rep("contract_flag"); }
	public String getContractId() { return contractId; }
	public void setContractId(String id) { contractId = id; }
	public String getContractClassify() { return rep("classify_id"); }
	public String getContractStatus() { return rep("status_id"); }
	public String getContractDateFrom() { return rep("date_from"); }
	public String getContractDateTo() { return rep("date_to"); }
	public String getPaymentMethod() { return rep("payment_method_id"); }
	public String getContractNotice() { return repDecoded("notice_information"); }

	// --- customer case / solution ---
	public String getCustcaseFlag() { return rep("custcase_flag"); }
	public String getCaseId() { return custCaseId; }
	public String getCustCaseId() { return custCaseId; }
	public void setCustCaseId(String id) { custCaseId = id; }
	public String getCustcaseSubject() { return repDecoded("custcase_subject"); }
	public String getCustcaseDescription() { return repDecoded("custcase_description"); }
	public String getCustcaseRegisterFlag() { return rep("custcase_register_flag"); }
	public String getSolutionId() { return solutionId; }
	public void setSolutionId(String id) { solutionId = id; }
	public String getSolutionDetail() { return repDecoded("solution_detail"); }
	public String getSolutionRegisterFlag() { return rep("solution_register_flag"); }

	// --- future schedule ---
	public String getFsFlag() { return rep("fs_flag"); }
	public String getFsScheduleId() { return fsScheduleId; }
	public void setFsScheduleId(String id) { fsScheduleId = id; }
	public String getFsTitle() { return repDecoded("fs_title"); }
	public String getFsEventStart() { return rep("fs_event_start"); }
	public String getFsEventEnd() { return rep("fs_event_end"); }
	public String getFsAllDay() { return rep("fs_all_day"); }
	public String getFsWhole() { return rep("fs_whole"); }
	public List<Member> getFsMembersList() { return repList("fs_member_list", "member", "user_id", "name"); }

	// --- todo ---
	public String getTodoFlag() { return rep("todo_flag"); }
	public List<Member> getTodos() { return sfaReport.getTodos(); }
}
