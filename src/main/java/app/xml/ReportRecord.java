package app.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * 営業報告編集XMLの sfa_report ブロック (編集中の日報) です。ReportForm.parseReport が値を設定し、
 * 画面が選択結果 (顧客・担当者・同行者・報告先・活動種別) を書き戻します。
 * The customer is the report's entity: getId/getName, getCustomerId/getCustomerName and
 * getCustomerKey/getCustomerCode all read cmn_m_customer_id / customer_name. Participants
 * (ps_member_list) and recipients (r_member_list) are each one list under several names.
 */
public class ReportRecord {

	/** 報告内容 (memo) : value and its maximum length (memo_limit; none means no limit). */
	public static class MemoItem extends Member {
		public String getLengthText() {
			return getLimit().equals("") ? String.valueOf(Integer.MAX_VALUE) : getLimit();
		}
	}

	String reportedDay = "";
	int status = 0;
	String pastScheduleId = "";
	String title = "";
	String startDateTime = "";
	String endDateTime = "";
	String allDay = "";
	String psType = "";
	String projectId = "";
	String projectName = "";
	String rProjectId = "";
	String customerId = "";
	String customerName = "";
	String managerId = "";
	String managerName = "";
	final Member evaluation = new Member();
	final Member psWhole = new Member();
	final MemoItem memo = new MemoItem();
	List<Member> psMembers = new ArrayList<>();
	List<Member> recipients = new ArrayList<>();
	final List<Member> todos = new ArrayList<>();

	/** Forgets the schedule-related input (start/end, all-day, past schedule). */
	public void reset() {
		pastScheduleId = "";
		startDateTime = "";
		endDateTime = "";
		allDay = "";
	}

	public String getId() { return customerId; }
	public String getName() { return customerName; }
	public String getReportedDay() { return reportedDay; }
	public int getStatus() { return status; }
	/** The id of the schedule the visit was taken from (SfaReportSchedule): sent as past_schedule_id. */
	public void setPastScheduleId(String id) { pastScheduleId = id; }
	public String getPastScheduleId() { return pastScheduleId; }
	/** 訪問の件名 (ps_title) */
	public String getTitle() { return title; }
	public String getStartDateTime() { return startDateTime; }
	public String getEndDateTime() { return endDateTime; }
	public String getAllDay() { return allDay; }
	public String getPsType() { return psType; }
	public void setPsType(String psType) { this.psType = psType; }
	public String getProjectId() { return projectId; }
	public String getProjectName() { return projectName; }
	public String getDftProjectIdText() { return projectId; }
	public String getRProjectId() { return rProjectId; }
	public String getCustomerId() { return customerId; }
	public String getCustomerKey() { return customerId; }
	public String getCustomerCode() { return customerId; }
	public void setCustomerId(String id) { customerId = id; }
	public String getCustomerName() { return customerName; }
	public void setCustomerName(String name) { customerName = name; }
	public String getManagerId() { return managerId; }
	public void setManagerId(String id) { managerId = id; }
	public String getManagerName() { return managerName; }
	public void setManagerName(String name) { managerName = name; }
	public Member getEvaluation() { return evaluation; }
	/** 全員参加 flag (entry "true"/"false"). */
	public Member getPsWhole() { return psWhole; }
	public MemoItem getMemo() { return memo; }
	public MemoItem getMemoItem() { return memo; }

	// 同行者 (participants)
	public List<Member> getPsMembers() { return psMembers; }
	public void setPsMembers(List<Member> list) { psMembers = list; }
	public List<Member> getEntries() { return psMembers; }
	public void setEntries(List<Member> list) { psMembers = list; }
	public List<Member> getMembers() { return psMembers; }
	public int getPsCount() { return psMembers.size(); }
	public int getEntryCount() { return psMembers.size(); }
	public int getMemberCount() { return psMembers.size(); }
	public void clearPsMembers() { psMembers = new ArrayList<>(); }

	// 報告先 (recipients)
	public List<Member> getRecipients() { return recipients; }
	public void setRecipients(List<Member> list) { recipients = list; }
	public List<Member> getRMembers() { return recipients; }
	public int getRCount() { return recipients.size(); }
	public int getRMemberCount() { return recipients.size(); }
	public int getRecipientCount() { return recipients.size(); }

	public List<Member> getTodos() { return todos; }
}
