package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import compat.DrawableLoader;
import app.xml.Member;
import app.xml.ReportForm;
import app.xml.SearchCondition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SfaReportEdit 作成・編集画面 Activityクラス
 */
public class SfaReportEdit extends BaseEditActivity {

	public ReportLoadTask loadTask2 = null;

	public ReportEditState editHolder = null;

	/**
	 * Holds the editing state of the report screen: the start and end date parts, the date and
	 * time buttons, the rows waiting for a selection result, and flags that decide which buttons
	 * are shown.
	 */
	public class ReportEditState {
		public String departmentFilter = "";
		public String reportTitle = "";

		public BaseEditActivity activity;

		public ReportForm report = null;

		// 日付関連
		public int startYear = 0;
		public int startMonth = 0;
		public int startDay = 0;
		public int startHour = 0;
		public int startMinute = 0;
		public int endYear = 0;
		public int endMonth = 0;
		public int endDay = 0;
		public int endHour = 0;
		public int endMinute = 0;
		public int selectedIndex = -1;

		public Button startDateButton = null;
		public Button startTimeButton = null;

		public Button addButton = null;
		public Button endTimeButton = null;

		public View selectedView = null;

		public View contentView = null;

		public boolean editable = true;

		public String departmentId = "";

		/**
		 * Read by setGoogleSchedule to decide whether the detail and its buttons may be shown.
		 */
		public boolean changed = false;

		/**
		 * Codes in the same order as the evaluation spinner items; null until
		 * initEvaluationSpinner runs.
		 */
		public ArrayList<String> evaluationCodes = null;

		public class EntitySelectClickListener implements View.OnClickListener {

			public View view;

			public EntitySelectClickListener(View view) {
				this.view = view;
			}

			@Override
			public void onClick(View v) {
				getActivity(ReportEditState.this).hideKeyboard();

				// The clicked row is recorded before the selection screen opens with request code
				// 25.
				setReportAreaView(ReportEditState.this, view);

				Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
				intent.putExtra("SelectType", 4);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_report);
				intent.putExtra("Filter", getFilter(SfaReportEdit.this));

				BaseEditActivity.libCommon.startActivityForResult(getActivity(ReportEditState.this), intent, 25, true);
			}
		}

		/**
		 * setBackgroundResource can replace a view's padding with the padding of the new drawable,
		 * so addButton's padding is read before the swap and put back afterwards. Orange marks a
		 * selected tab, blue an unselected one.
		 */
		public final void setDateTabColors(boolean startSelected, boolean endSelected) {
			int paddingLeft = addButton.getPaddingLeft();
			int paddingRight = addButton.getPaddingRight();
			int paddingTop = addButton.getPaddingTop();
			int paddingBottom = addButton.getPaddingBottom();

			addButton.setBackgroundResource(startSelected ? R.drawable.btn_orange_selector : R.drawable.btn_blue_selector);
			endTimeButton.setBackgroundResource(endSelected ? R.drawable.btn_orange_selector : R.drawable.btn_blue_selector);

			addButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}

		public final void resetScheduleTime(boolean isAllDay) {
			if (isAllDay) {
				// Dates are packed as year*10000 + month*100 + day so that one integer comparison
				// orders them. Month 12, day 31 adds 1231, which stays under 10000, so the year
				// always dominates.
				int startDate = startYear * 10000 + startMonth * 100 + startDay;
				int endDate = endYear * 10000 + endMonth * 100 + endDay;

				// An all-day range may not end before it starts. An earlier end date is pulled up
				// to the start date and shown again on addButton.
				if (endDate < startDate) {
					endYear = startYear;
					endMonth = startMonth;
					endDay = startDay;

					addButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear, endMonth, endDay));
				}

				// All-day always spans 00:00 to 23:59. Outside all-day mode the stored times are
				// left as they are, and only the time buttons are shown again.
				startHour = 0;
				startMinute = 0;
				startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", startHour, startMinute));

				endHour = 23;
				endMinute = 59;
				endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));
			}

			startTimeButton.setVisibility(isAllDay ? View.GONE : View.VISIBLE);
			endTimeButton.setVisibility(isAllDay ? View.GONE : View.VISIBLE);
		}

		public final void setGoogleSchedule(String schedule) {
			// This local addButton hides the field of the same name within this method.
			Button addButton = ((Button) activity.findViewById(R.id.sfa_report_edit_select_google_schedule));
			Button cancelButton = ((Button) activity.findViewById(R.id.sfa_report_edit_cancel_google_schedule));
			TextView label = ((TextView) activity.findViewById(R.id.sfa_report_edit_google_detail_title));
			TextView detail = ((TextView) activity.findViewById(R.id.sfa_report_edit_google_detail_value));

			detail.setText(schedule);

			// The detail is shown only for a non-empty schedule once changed is set. schedule must
			// not be null.
			if (schedule.length() > 0 && changed == true) {

				label.setVisibility(View.VISIBLE);
				detail.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
				detail.setVisibility(View.GONE);
			}

			// ボタン表示設定
			if (isEditMode(SfaReportEdit.this) && (changed == true)) {
				if (schedule.length() > 0) {
					addButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
				} else {
					addButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
				}
			} else {
				addButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}

		}

		public final void setCustomerName(String customerName) {

			TextView customerField = (TextView) activity.findViewById(R.id.sfa_report_edit_customer);
			// A null name leaves the current text in place.
			if (customerName != null) {
				customerField.setText(customerName);
			}
		}

		public final void setCustomerEditLabel(String customerId) {
			Button manager = (Button) activity.findViewById(R.id.sfa_report_edit_edit_customer);
			// An empty id labels the button as new, any other id as edit. The id must not be null.
			manager.setText(activity.getString(customerId.equals("") ? R.string.common_new : R.string.common_edit));
		}

		public final void setManagerEditLabel(String managerId) {
			Button manager = (Button) activity.findViewById(R.id.sfa_report_edit_edit_manager);
			manager.setText(activity.getString(managerId.equals("") ? R.string.common_new : R.string.common_edit));
		}

		public final void setCustCaseRegister(String register) {
			CheckBox check = (CheckBox) activity.findViewById(R.id.sfa_report_edit_custcase_register);

			// Only the exact string "true" checks the box; any other value clears it.
			if (register.equals("true")) {
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}
		}

		public final void setCustCaseSubject(String subject) {

			EditText custCaseSubject = (EditText) activity.findViewById(R.id.sfa_report_edit_custcase_subject);
			custCaseSubject.setText(subject);
		}

		public final void setCustCaseDescription(String description) {

			EditText custCaseDescription = (EditText) activity.findViewById(R.id.sfa_report_edit_custcase_description);
			custCaseDescription.setText(description);
		}

		public final void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		public final void fillCustCase(String custCaseId, String subject, String description) {
			report.setCustCaseId(custCaseId);
			setCustCaseSubject(subject);
			setCustCaseDescription(description);

			Button custCaseCancel = (Button) activity.findViewById(R.id.sfa_report_edit_custcase_cancel);
			// An empty id hides the case cancel button.
			custCaseCancel.setVisibility(custCaseId.equals("") ? View.GONE : View.VISIBLE);
		}

		/**
		 * Fills the goods row held in contentView from a selection result, and blanks quantity,
		 * total, margin and rate so that none of them keeps the old item's values. contentView is
		 * cleared afterwards so a later result cannot overwrite the same row. With no pending row
		 * nothing happens.
		 */
		public final void setGoodsRow(String id, String name, String code, String standardPrice, String salesPrice) {
			View row = contentView;
			if (row != null) {
				OptionRow tag = (OptionRow) row.getTag();
				OptionRow.setId(tag, id);
				OptionRow.setCode(tag, code);
				OptionRow.setNote(tag, "");
				contentView.setTag(tag);

				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_name)).setText(name);
				((EditText) contentView.findViewById(R.id.sfa_report_edit_goods_list_quantity)).setText("");
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_standardprice))
						.setText(formatValue("standard_price", standardPrice));
				((EditText) contentView.findViewById(R.id.sfa_report_edit_goods_list_salesprice)).setText(salesPrice);
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText("");
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText("");
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText("");

				contentView = null;
			}
		}

		/**
		 * The manager row held in selectedView follows the same pattern and is cleared once
		 * filled.
		 */
		public final void setManagerRow(String id, String name, String code) {
			View row = selectedView;
			if (row != null) {
				ManagerTag tag = (ManagerTag) row.getTag();
				ManagerTag.setId(tag, id);
				ManagerTag.setCode(tag, code);
				ManagerTag.setNote(tag, "");
				selectedView.setTag(tag);

				((TextView) selectedView.findViewById(R.id.sfa_report_edit_manager_list_name)).setText(name);

				selectedView = null;
			}
		}

		public final void initCustomerButtons(final String customerId, final String customerName) {

			Button search = (Button) activity.findViewById(R.id.sfa_report_edit_search_customer);
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 3);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_sfa_report);
					intent.putExtra("Filter", SfaReportEdit.this.customerResult);
					// Search here and edit below both use request code 10.
					BaseEditActivity.libCommon.startActivityForResult(getActivity(ReportEditState.this), intent, 10, true);
				}
			});

			Button cancelCustomer = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_customer);
			cancelCustomer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					// Clearing the customer passes an empty id and an empty name.
					applyPairText(ReportEditState.this, "", "");
				}
			});

			Button editCustomer = (Button) activity.findViewById(R.id.sfa_report_edit_edit_customer);
			editCustomer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					Intent intent = new Intent(SfaReportEdit.this, SfaCustomerEdit.class);
					intent.putExtra("CustomerId", getReportData(ReportEditState.this).getSfaReport().getId());
					BaseEditActivity.libCommon.startActivityForResult(getActivity(ReportEditState.this), intent, 10, true);
				}
			});

			/* 参照時には追加、削除ボタンを非表示 */
			if (!isEditMode(SfaReportEdit.this) && !customerId.equals("")) {
				editable = false;
				search.setVisibility(View.GONE);
				cancelCustomer.setVisibility(View.GONE);
				editCustomer.setVisibility(View.GONE);
			}

			// 登録済み項目の場合（ID・名前あり、編集・削除ボタン有り）
			if ((customerId != null) && (!customerId.equals(""))) {
				setCustomerName(customerName);
				setCustomerCancelVisibility(View.VISIBLE);
			} else {
				// 新規登録時（ID・名前なし、編集・削除ボタン無し）
				setCustomerCancelVisibility(View.GONE);
			}

			setCustomerEditLabel(customerId);

		}

		public final void initCustCaseSelect() {
			Button custCaseSelect = (Button) activity.findViewById(R.id.sfa_report_edit_custcase_select);
			custCaseSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					// The subject and description typed so far are sent along to the selection
					// screen.
					String strSubject = ((EditText) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_custcase_subject)).getText()
							.toString();
					String strDescription = ((EditText) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_custcase_description))
							.getText().toString();

					Intent intent = new Intent(SfaReportEdit.this, SfaReportCustCaseSelect.class);
					intent.putExtra("Id", getReportData(ReportEditState.this).getCustCaseId());
					intent.putExtra("Name", strSubject);
					intent.putExtra("Detail", strDescription);
					BaseEditActivity.libCommon.startActivityForResult(getActivity(ReportEditState.this), intent, 28, true);
				}
			});
		}

		public final void initCustCaseCancel(String custCaseId) {
			Button custCaseCancel = (Button) activity.findViewById(R.id.sfa_report_edit_custcase_cancel);
			custCaseCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					applyThreeTexts(ReportEditState.this, "", "", "");
				}
			});

			if (custCaseId.equals("")) {
				custCaseCancel.setVisibility(View.GONE);
			} else {
				custCaseCancel.setVisibility(View.VISIBLE);
			}
		}
		
		public final void initContractSelect() {
			Button contractSelect = (Button) activity.findViewById(R.id.sfa_report_edit_contract_select);
			contractSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					Intent intent = new Intent(SfaReportEdit.this, SfaReportContractSelect.class);
					
					intent.putExtra("Id", getReportData(ReportEditState.this).getSfaReport().getId());
					intent.putExtra("Name", getReportData(ReportEditState.this).getSfaReport().getName());
					
					BaseEditActivity.libCommon.startActivityForResult(getActivity(ReportEditState.this), intent, 27, true);
				}
			});

			// Contracts can only be chosen once the SfaReport has a non-empty id.
			if (report.getSfaReport().getId().equals("")) {
				contractSelect.setVisibility(View.GONE);
			} else {
				contractSelect.setVisibility(View.VISIBLE);
			}
		}

		public final void setContractDates(String startDate, String endDate) {
			// 開始日
			Button start = (Button) activity.findViewById(R.id.sfa_report_edit_contract_start);
			start.setOnClickListener(new DatePickListener(start));

			String notspecify = getString(R.string.sfa_report_notspecify);

			// A null or empty date shows the "not specified" text instead of a formatted date.
			if ((startDate != null) && (!startDate.equals(""))) {
				String startBuf = BaseEditActivity.libCommon.formatDate(startDate, "/", "/", null, null, null, null);

				start.setText(startBuf);

			} else {
				start.setText(notspecify);
			}

			// 終了日
			Button end = (Button) activity.findViewById(R.id.sfa_report_edit_contract_end);
			end.setOnClickListener(new DatePickListener(end));

			if ((endDate != null) && (!endDate.equals(""))) {
				String endBuf = BaseEditActivity.libCommon.formatDate(endDate, "/", "/", null, null, null, null);

				end.setText(endBuf);

			} else {
				end.setText(notspecify);
			}
		}

		/**
		 * Members are added in order of getIndex, scanning for index 0, then 1, and so on.
		 * statusNum is that index, so it matches the adapter position only when the indexes run
		 * from 0 to size-1 without gaps. A member whose index lies outside that range is never
		 * added. With no matching code the first entry is selected; if several members share the
		 * code, the last one wins.
		 */
		public final void fillContractStatusSpinner(List<Member> statusList, String selectedCode) {

			Spinner contractStatus = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_status);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			int statusNum = 0;

			for (int i = 0; i < statusList.size(); i++) {

				Member keyMember = null;
				for (int j = 0; j < statusList.size(); j++) {

					if (statusList.get(j).getIndex() == i) {
						keyMember = statusList.get(j);
						break;
					}
				}

				if (keyMember != null) {
					if (selectedCode.equals(keyMember.getCode())) {
						statusNum = i;
					}

					adapter.add(keyMember.getLabel());
				}

			}

			contractStatus.setAdapter(adapter);
			contractStatus.setSelection(statusNum);
		}

		/**
		 * This follows the same ordering rule as fillContractStatusSpinner. Items follow getIndex,
		 * the selection is the index of the member whose code matches, and position 0 is used when
		 * none does.
		 */
		public final void fillPaymentMethodSpinner(List<Member> payMethodList, String selectedCode) {

			Spinner payMethod = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_paymentmethod);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			int statusNum = 0;

			for (int i = 0; i < payMethodList.size(); i++) {

				Member keyMember = null;
				for (int j = 0; j < payMethodList.size(); j++) {

					if (payMethodList.get(j).getIndex() == i) {
						keyMember = payMethodList.get(j);
						break;
					}
				}

				if (keyMember != null) {
					if (selectedCode.equals(keyMember.getCode())) {
						statusNum = i;
					}

					adapter.add(keyMember.getLabel());
				}

			}

			payMethod.setAdapter(adapter);
			payMethod.setSelection(statusNum);

		}

		/**
		 * Each code is turned into the member's getIndex and used directly as the spinner
		 * position, which relies on the spinners having been filled in index order. An empty or
		 * unmatched code selects position 0. An empty id hides the contract cancel button.
		 */
		public final void fillContract(String id, String kindName, String statusName, String startDate, String endDate, String paymentMethod,
				String notice) {
			report.setContractId(id);

			int projectStatus = 0;
			if (!kindName.equals("")) {
				List<Member> projectList = report.getProjects();
				for (int i = 0; i < projectList.size(); i++) {
					if (projectList.get(i).getCode().equals(kindName)) {
						projectStatus = projectList.get(i).getIndex();
						break;
					}
				}
			}

			Spinner contractKind = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_classify);
			contractKind.setSelection(projectStatus);

			int contractStatus = 0;
			if (!statusName.equals("")) {

				List<Member> statusList = report.getContractStatuses();

				for (int i = 0; i < statusList.size(); i++) {
					if (statusList.get(i).getCode().equals(statusName)) {
						contractStatus = statusList.get(i).getIndex();
						break;
					}
				}
			}

			Spinner status = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_status);
			status.setSelection(contractStatus);

			setContractDates(startDate, endDate);

			int payType = 0;
			if (!paymentMethod.equals("")) {

				List<Member> payList = report.getPaymentMethods();

				for (int i = 0; i < payList.size(); i++) {
					if (payList.get(i).getCode().equals(paymentMethod)) {
						payType = payList.get(i).getIndex();
						break;
					}
				}
			}

			Spinner payMethod = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_paymentmethod);
			payMethod.setSelection(payType);

			setNoticeInformation(notice);

			Button contractCancel = (Button) activity.findViewById(R.id.sfa_report_edit_contract_cancel);
			contractCancel.setVisibility(id.equals("") ? View.GONE : View.VISIBLE);
		}

		public final void setCustCaseSection(String exists, String allow) {
			// The section is shown when either flag is exactly "true". When it is hidden, the
			// twist icon is switched to the collapsed image, and the toggle listener starts from
			// the same state.
			int showFlag = allow.equals("true") || exists.equals("true") ? View.VISIBLE : View.GONE;

			LinearLayout custcase = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_custcase_area);
			custcase.setVisibility(showFlag);

			if (showFlag == View.GONE) {
				ImageView twistIcon = (ImageView) activity.findViewById(R.id.sfa_report_edit_icon_custcase);
				twistIcon.setImageDrawable(DrawableLoader.getDrawable(activity, R.drawable.view_collapse));
			}
			LinearLayout custcaseBar = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_custcase_bar);
			custcaseBar.setOnClickListener(new SectionToggleListener(R.id.sfa_report_edit_custcase_area, R.id.sfa_report_edit_icon_custcase, showFlag));
		}

		public final void setFsSection(String exists, String allow) {
			int showFlag = allow.equals("true") || exists.equals("true") ? View.VISIBLE : View.GONE;

			LinearLayout fsArea = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_fs_area);
			fsArea.setVisibility(showFlag);

			if (showFlag == View.GONE) {
				ImageView twistIcon = (ImageView) activity.findViewById(R.id.sfa_report_edit_icon_fs);
				twistIcon.setImageDrawable(DrawableLoader.getDrawable(activity, R.drawable.view_collapse));
			}
			LinearLayout fsBar = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_fs_bar);
			fsBar.setOnClickListener(new SectionToggleListener(R.id.sfa_report_edit_fs_area, R.id.sfa_report_edit_icon_fs, showFlag));
		}

		public final void setScheduleMode(boolean enabled) {
			Button addBtn = (Button) activity.findViewById(R.id.sfa_report_edit_select_schedule);
			Button cancelBtn = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_schedule);
			EditText title = (EditText) activity.findViewById(R.id.sfa_report_edit_title);
			CheckBox allday = (CheckBox) activity.findViewById(R.id.sfa_report_edit_allday);
			TextView detail = (TextView) activity.findViewById(R.id.sfa_report_edit_google_detail_value);

			addBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
			cancelBtn.setVisibility(enabled ? View.GONE : View.VISIBLE);

			// 既に関連付けされている場合は選択のみ
			if (detail.getText().length() > 0) {
				addBtn.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.GONE);
			}

			if (enabled) {

				CheckBox ganttFlg = (CheckBox) activity.findViewById(R.id.sfa_report_edit_ps_whole);

				title.setText("");
				setStartDateTime(getTodayString(SfaReportEdit.this), 8, 0);
				setDateTime(getTodayString(SfaReportEdit.this), 9, 0);

				allday.setChecked(false);
				updateDuration();
				setDateTabColors(false, false);

				report.getSfaReport().reset();
				applyTodos(report.getSfaReport().getTodos());
				ganttFlg.setChecked(false);

				// The linked schedule text is cleared last; the check above has already read the
				// old text.
				setGoogleSchedule("");
			}
		}

		/**
		 * Ignored while editable is false, so a read-only customer section keeps its cancel button
		 * hidden.
		 */
		public final void setCustomerCancelVisibility(int visibility) {
			if (editable) {
				Button customerCancel = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_customer);
				customerCancel.setVisibility(visibility);
			}
		}

		public final void setManagerCancelVisibility(int visibility) {
			Button managerCancel = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_manager);
			managerCancel.setVisibility(visibility);
		}

		/**
		 * Only members whose value is "1" are listed, taken in getIndex order. evaluationCodes is
		 * rebuilt so that its entries line up with the spinner positions. The selection is the
		 * entry whose code equals currentStatus.getValue(); with a null currentStatus or no match,
		 * position 0 is used.
		 */
		public final void initEvaluationSpinner(List<Member> evaluateList, Member currentStatus) {
			Spinner status = (Spinner) activity.findViewById(R.id.sfa_report_edit_evaluation);
			evaluationCodes = new ArrayList<String>();

			ArrayAdapter<String> evaluateAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			evaluateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			int selectedPos = -1;
			int keyPos = 0;

			for (int i = 0; i < evaluateList.size(); i++) {
				for (Member rank : evaluateList) {
					if (rank.getIndex() != i) {
						continue;
					}

					if (rank.getValue().equals("1")) {
						evaluateAdapter.add(rank.getLabel());
						evaluationCodes.add(rank.getCode());

						String keyCode = null;
						if (currentStatus != null) {
							keyCode = currentStatus.getValue();
						}

						if ((null != currentStatus) && (keyCode.equals(rank.getCode()))) {
							keyPos = evaluationCodes.size() - 1;
							selectedPos = keyPos;
						}
					}
					// Only the first member carrying index i is examined, whether or not it was
					// listed.
					break;
				}
			}

			status.setAdapter(evaluateAdapter);
			status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public ImageView evalImage = (ImageView) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_evaluation_image);

				@Override
				public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
					String evalCode;
					// Positions past the end of getSelectedItems fall back to getStatusText for
					// the image code.
					if (pos < getSelectedItems(ReportEditState.this).size()) {
						evalCode = (String) getSelectedItems(ReportEditState.this).get(pos);
					} else {
						evalCode = getStatusText(ReportEditState.this);
					}

					Bitmap img = BaseEditActivity.libCommon.getEvaluationBitmap(evalCode);
					evalImage.setImageBitmap(img);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {
				}
			});
			status.setSelection(selectedPos != -1 ? selectedPos : 0);
		}
	}

	public String lastFilter = "";

	public boolean isSaving = false;

	public SearchCondition reportData = null;

	public SearchCondition model = null;
}
