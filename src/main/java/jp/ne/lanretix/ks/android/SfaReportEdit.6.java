package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import app.form.FormViewBuilder;
import app.xml.Member;
import app.xml.ReportForm;
import app.xml.ReportRecord;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import w.a_2;

public class SfaReportEdit extends BaseEditActivity {
	/**
	 * At most one register request is kept here; saveReport cancels it before starting another.
	 */
	public ReportLoadTask loadTask2 = null;

	public ReportEditState editHolder = null;

	public String lastFilter = "";

	public boolean isSaving = false;

	public ReportRecord sourceRecord = null;

	public ReportRecord targetRecord = null;

	/**
	 * Holds the edit form's dates, views, listeners and the loaded report for one edit session.
	 * Its views exist only after initView has set the layout.
	 */
	public class ReportEditState {
		// リクエストURL
		public String requestUrl = "";
		// タイトル
		public String reportTitle = "";
		// レポート情報
		public ReportForm report = null;
		// 開始日
		public int startYear = 0;
		public int startMonth = 0;
		public int startDay = 0;
		// 開始時間
		public int startHour = 0;
		public int startMinute = 0;
		// 終了日
		public int endYear = 0;
		public int endMonth = 0;
		public int endDay = 0;
		// 終了時間
		public int endHour = 0;
		public int endMinute = 0;
		/**
		 * -1 means nothing is selected yet.
		 */
		public int selectedIndex = -1;
		public Button startDateButton = null;
		public Button startTimeButton = null;
		public Button addButton = null;
		public Button endTimeButton = null;
		// 選択画面を開いたビュー
		public View selectedView = null;
		public View contentView = null;
		public View contractAreaView = null;
		public boolean editable = true;
		// 評価の既定値
		public String defaultEvaluation = "";
		public AdapterView.OnItemSelectedListener psTypeListener = null;
		public String projectId = "";
		public String projectName = "";
		public AdapterView.OnItemSelectedListener itemSelectedListener = null;
		public String departmentId = "";
		public String departmentName = "";
		// Googleスケジュール連携の有無
		public boolean googleEnabled = false;
		public ArrayList<String> evaluationCodes = null;
		public BaseEditActivity activity;
		public FormViewBuilder itemsManager;

		public class TodoItem {
			// Todo ID
			public String id = "";
			// Todo 内容
			public String name = "";
			// 期限
			public String limit = "";
			// 期限フラグ
			public String limitFlag = "";
			// 優先度
			public String rank = "";
			// 詳細
			public String body = "";
		}

		public class EntitySelectClickListener implements View.OnClickListener {
			public View view;

			public EntitySelectClickListener( View pa ) {
				super();
				view = pa;
			}

			@Override
			public void onClick( View v ) {
				activity.hideKeyboard();
				// The opening view is remembered before the select screen starts, so the result
				// for request code 25 can be routed back to it.
				selectedView = view;
				Intent intent = new Intent( SfaReportEdit.this, SfaCmnSelectEntityActivity.class );
				intent.putExtra( "SelectType", 4 );
				intent.putExtra( "SingleSelect", true );
				intent.putExtra( "IconResource", R.drawable.icon_sfa_report );
				intent.putExtra( "Filter", lastFilter );
				libCommon.startActivityForResultChecked( activity, intent, 25, true );
			}
		}

		public final void initView() {
			// With no report, or an empty display text, an error page is shown and the layout is
			// never set. None of the setup below may run, since it looks up views in that layout.
			if( null == report || report.displayItems().equals( "" ) ) {
				libCommon.showErrorPage( activity, libCommon.getResultCode(), getText( R.string.sfa_report_title ).toString(),
						reportTitle );
				libCommon.onLoginResult( 4, getText( R.string.emsg_0004 ).toString(), reportTitle );
				return;
			}

			activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			// The layout must be set before any of the setup calls below, which all find their
			// views in it.
			activity.setContentView( R.layout.sfa_report_edit );

			libCommon.setNaviContents( activity,
					BitmapFactory.decodeResource( activity.getResources(),
					R.drawable.icon_sfa_report ), report.displayItems(),
					4 );
			libCommon.setNaviListeners( activity, new View.OnClickListener() {
				// 「ホーム」ボタンの処理
				@Override
				public void onClick( View v ) {
					activity.hideKeyboard();
					Intent intent = new Intent( SfaReportEdit.this, SfaHome.class );
					// CLEAR_TOP returns to an existing home screen and closes the screens above
					// it.
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					libCommon.startActivityForResultChecked( activity, intent, 0, true );
				}
			}, null );

			bindBackButton();
			bindDraftButton();
			bindTemporaryButton();
			bindCompleteButton();
			// 基本情報
			addPartsViews( report.getHeaders() );
			applyTitleStyles( report.getHeaders() );
			setReportedDay( report.getSfaReport().getReportedDay() );
			setCalendarId( report.getSfaReport().getSalesId() );
			setupScheduleButton();
			setupDefaultValues();
			// Googleスケジュール連携
			googleEnabled = report.getGoogleFlag().equalsIgnoreCase( "true" );
			setupGoogleScheduleButton();
			setupSetsumationButton();
			setGoogleSchedule( "" );
			setStartDateTime( report.getSfaReport().getStartDateTime() );
			setupEndDateTime( report.getSfaReport().getEndDateTime() );
			setAllDay( report.getSfaReport().getAllDay() );
			fillPsTypeSpinner( report.getPsTypes(), report.getSfaReport().getPsType() );
			setupDepartmentSpinner( report.getDepartments(), report.getSfaReport().getDftProjectIdText(),
					report.getDefaultProject() );
			initContractSelect();
			bindMemo( report.getSfaReport().getMemo() );
			setupPsSection();
			setupPsDeleteButton();
			// The past schedule state is applied with true when there is no past schedule ID.
			applyPastScheduleState( report.getSfaReport().getPastScheduleId().equals( "" ) );
			setManagerButton( report.getSfaReport().getManagerId(), report.getSfaReport().getManagerName() );
			initCustomerButtons( report.getSfaReport().getCustomerId(), report.getSfaReport().getCustomerName() );
			fillEvaluationSpinner( report.getEvaluations(), report.getSfaReport().getEvaluation() );
			setupMemoArea( report.getSfaReport().getMemoItem(), report.findReportSettingValue( "6" ) );
			fillReportDepartmentSpinner( report.getDepartments(), report.getSfaReport().getRProjectId() );
			bindPsSelectButton();
			bindRSelectButton();
			bindRowDeleteButton();
			setNegotiationAreaView( report.getNegotiationFlag(), report.findReportSettingValue( "7" ) );
			// 商談
			if( !report.getNegotiationIgnore().equals( "true" ) ) {
				refreshRowList();
				bindNegotiationCancel( report.getNegotiationId() );
				setNegotiationMessage( report.getNegotiationMessage() );
				setupNegotiationButton();
				setManagers( report.getManagers() );
				bindManagerAddButton();
				setGoods( report.getGoods() );
				bindGoodsAddButton();
				refreshNegotiationArea();
			} else {
				setNegotiationIgnoredMessage( report.getNegotiationMessage() );
			}
			// 契約情報
			setContractAreaVisible( report.getContractFlag(), report.findReportSettingValue( "8" ) );
			initContractArea();
			setContractId( report.getContractId() );
			fillClassifySpinner( report.getContractClassifies(), report.getContractClassify() );
			fillContractStatusSpinner( report.getContractStatuses(), report.getContractStatus() );
			setContractPeriod( report.getContractDateFrom(), report.getContractDateTo() );
			fillPaymentMethodSpinner( report.getPaymentMethods(), report.getPaymentMethod() );
			setContractNotice( report.getContractNotice() );
			setCustcaseAreaVisible( report.getCustcaseFlag(), report.findReportSettingValue( "10" ) );
			initCustcaseArea();
			setCaseId( report.getCaseId() );
			setCustCaseSubject( report.getCustcaseSubject() );
			setCustCaseDescription( report.getCustcaseDescription() );
			setCustCaseRegister( report.getCustcaseRegisterFlag() );
			initSolutionArea();
			setSolutionId( report.getSolutionId() );
			setSolutionDetail( report.getSolutionDetail() );
			setSolutionRegister( report.getSolutionRegisterFlag() );
			setFutureScheduleAreaVisible( report.getFsFlag(), report.findReportSettingValue( "13" ) );
			setFutureScheduleId( report.fsScheduleId() );
			setFutureSchedule( report.fsScheduleId(), report.getFsTitle(), report.getFsEventStart(),
					report.getFsEventEnd(), report.getFsAllDay(), report.getFsWhole(), "", report.getFsMembersList() );
			setTodoAreaVisible( report.getTodoFlag(), report.findReportSettingValue( "11" ) );
			setTodos( report.getTodos() );
			finishSetup();
			updateButtonStates();
		}

		// 契約分類
		public final void fillClassifySpinner( List<Member> list, String message ) {
			Spinner spinner = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_classify );
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item );
			adapter.setDropDownViewResource( R.layout.common_dropdown_item );
			int id = 0;
			for( int i = 0; i < list.size(); i++ ) {
				// 表示順が i の項目を探す
				Member info = null;
				for( int j = 0; j < list.size(); j++ ) {
					if( list.get( j ).getIndex() == i ) {
						info = list.get( j );
						break;
					}
				}
				if( null != info ) {
					if( message.equals( info.getId() ) )
						id = i;
					adapter.add( info.getName() );
				}
			}
			spinner.setAdapter( adapter );
			spinner.setSelection( id );
		}

		public final void clearPendingView() {
			contractAreaView = null;
		}

		public final void setContractAreaVisible( String code, String comment ) {
			// The area is shown when either flag is exactly "true". When hidden, the bar icon
			// shows the collapsed state, and the toggle listener starts from the same visibility.
			int visibility = !comment.equals( "true" ) && !code.equals( "true" )
					? View.GONE : View.VISIBLE;
			LinearLayout fl = (LinearLayout)activity.findViewById(
					R.id.sfa_report_edit_contract_area );
			fl.setVisibility( visibility );
			if( visibility == View.GONE )
				( (ImageView)activity.findViewById( R.id.sfa_report_edit_icon_contract ) ).setImageDrawable(
						a_2.e( activity,
								R.drawable.view_collapse ) );
			( (LinearLayout)activity.findViewById( R.id.sfa_report_edit_contract_bar ) ).setOnClickListener(
					new CollapseToggleListener( R.id.sfa_report_edit_contract_area,
							R.id.sfa_report_edit_icon_contract, visibility, null ) );
		}

		// 報告書の保存
		public final void saveReport( String status ) {
			// 日報状態の検査
			if( !status.equals( "0" ) && !status.equals( "1" ) && !status.equals( "2" ) ) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			// 見出し
			TextView headview = (TextView)activity.findViewById( R.id.sfa_report_edit_title );
			String title = headview.getText().toString();
			String scheduleId = report.getSfaReport().getPastScheduleId();
			// Twelve digits, year then month, day, hour and minute, each zero-padded. Month 3
			// becomes "03" and minute 7 becomes "07". The stored month is used as is, with no
			// offset applied here.
			String eventStart = String.format( Locale.getDefault(),
					"%04d%02d%02d%02d%02d", startYear, startMonth, startDay, startHour,
					startMinute );
			String eventEnd = String.format( Locale.getDefault(),
					"%04d%02d%02d%02d%02d", endYear, endMonth, endDay, endHour, endMinute );
			CheckBox allDayCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_allday );
			String allDay = allDayCheckBox.isChecked() ? "1" : "0";
			String type = report.getSfaReport().getPsType();
			Spinner dept = (Spinner)activity.findViewById( R.id.sfa_report_edit_ps_department );
			dept.getSelectedItemPosition();
			List<Member> struct = report.getSfaReport().getPsMembers();
			int count = report.getSfaReport().getPsCount();
			StringBuilder userId = new StringBuilder();
			// Joins the IDs of the first count members with commas. Ids 10 and 12 give "10,12".
			// The member list must hold at least count entries.
			for( int i = 0; i < count; i++ ) {
				if( !userId.toString().equals( "" ) )
					userId.append( "," );
				userId.append( struct.get( i ).getId() );
			}
			CheckBox wholeCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_ps_whole );
			String whole = wholeCheckBox.isChecked() ? "1" : "0";
			TextView googleDetail = (TextView)activity.findViewById( R.id.sfa_report_edit_google_detail_value );
			String detail = googleDetail.getText().toString();
			Spinner evaluation = (Spinner)activity.findViewById( R.id.sfa_report_edit_evaluation );
			// Spinner positions at or past the end of the evaluation list fall back to the default
			// evaluation code.
			String evalId = evaluation.getSelectedItemPosition() < report.getEvaluations().size()
					? editHolder.evaluationCodes.get( evaluation.getSelectedItemPosition() )
					: defaultEvaluation;
			EditText memoEdit = (EditText)activity.findViewById( R.id.sfa_report_edit_memo );
			String memo = memoEdit.getText().toString();
			// The length setting must be an integer string, or parseInt throws before any message
			// is shown.
			int maxLength = Integer.parseInt( report.getSfaReport().getMemoItem().getLengthText() );
			if( memo.length() > maxLength )
				sb.append( String.format( Locale.getDefault(),
						"活動：報告内容を%d文字以内で入力してください。", maxLength ) );
			// 報告先
			Spinner project = (Spinner)activity.findViewById( R.id.sfa_report_edit_r_department );
			int departmentPos = project.getSelectedItemPosition();
			struct = report.getSfaReport().getRPsMembers();
			count = report.getSfaReport().getRCount();
			StringBuilder pertnerId = new StringBuilder();
			for( int i = 0; i < count; i++ ) {
				if( !pertnerId.toString().equals( "" ) )
					pertnerId.append( "," );
				pertnerId.append( struct.get( i ).getId() );
			}
			// 報告先入力の検証
			if( pertnerId.toString().equals( "" ) )
				sb.append( "報告先：報告先を指定してください。" );
			// "2" means the negotiation section is ignored and only negotiation_ignore=1 is sent.
			// "0" means the section is unused, signalled by "unuse", and nothing is sent. "1"
			// means the negotiation fields are sent.
			String negotiationFlag = "2";
			// 商談情報
			if( !report.getNegotiationIgnore().equals( "true" ) ) {
				// 商談情報入力の検証
				String error = buildNegotiationErrors();
				if( !error.equals( "" ) ) {
					if( error.equals( "unuse" ) )
						negotiationFlag = "0";
					else {
						if( !sb.toString().equals( "" ) ) {
							sb.append( "\n" );
						}
						sb.append( error );
						negotiationFlag = "1";
					}
				} else
					negotiationFlag = "1";
			}
			// 契約情報
			Spinner contractClass = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_classify );
			int classifyId = contractClass.getSelectedItemPosition();
			Spinner contractStatus = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_status );
			int statusId = contractStatus.getSelectedItemPosition();
			String date = ( (Button)activity.findViewById( R.id.sfa_report_edit_contract_start ) ).getText().toString();
			String startDateText = date.equals( getString( R.string.sfa_report_notspecify ) ) ? "" : date;
			date = ( (Button)activity.findViewById( R.id.sfa_report_edit_contract_end ) ).getText().toString();
			String endDateText = date.equals( getString( R.string.sfa_report_notspecify ) ) ? "" : date;

			Spinner paymentMethod = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_paymentmethod );
			int paymentMethodID = paymentMethod.getSelectedItemPosition();
			EditText noticeInformation = (EditText)activity.findViewById( R.id.sfa_report_edit_contract_noticeinformation );
			String noticeInfoText = noticeInformation.getText().toString();
			int contractFlag;
			// 契約情報入力の検証
			String contractError = buildContractErrors( classifyId, statusId, startDateText, endDateText, paymentMethodID, noticeInfoText );
			if( !contractError.equals( "" ) ) {
				// "unuse" is the unused-section signal, not an error text; contractFlag 0 leaves
				// every contract_* parameter out of the request.
				if( contractError.equals( "unuse" ) )
					contractFlag = 0;
				else {
					if( !sb.toString().equals( "" ) )
						sb.append( "\n" );
					sb.append( contractError );
					contractFlag = 1;
				}
			} else
				contractFlag = 1;
			// 案件情報
			CheckBox custcaseCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_custcase_register );
			String custcaseFlag = custcaseCheckBox.isChecked() ? "1" : "0";
			EditText editText = (EditText)activity.findViewById( R.id.sfa_report_edit_custcase_subject );
			String custSubject = editText.getText().toString();
			// 案件説明
			editText = (EditText)activity.findViewById( R.id.sfa_report_edit_custcase_description );
			String custDesc = editText.getText().toString();
			CheckBox cb = (CheckBox)activity.findViewById( R.id.sfa_report_edit_solution_register );
			String solutionFlag = cb.isChecked() ? "1" : "0";
			editText = (EditText)activity.findViewById( R.id.sfa_report_edit_solution_detail );
			String solutionDetail = editText.getText().toString();
			int issueFlag;
			// 案件情報入力の検証
			String issueError = buildIssueErrors( custSubject, custDesc,
					solutionDetail );
			if( !issueError.equals( "" ) ) {
				// As with the contract section, "unuse" drops every case and solution parameter
				// rather than reporting an error.
				if( issueError.equals( "unuse" ) )
					issueFlag = 0;
				else {
					if( !sb.toString().equals( "" ) )
						sb.append( "\n" );
					sb.append( issueError );
					issueFlag = 1;
				}
			} else
				issueFlag = 1;
			// Googleスケジュール連携
			String googleName = report.fsScheduleId();
			// 入力エラーあり
			if( !sb.toString().equals( "" ) ) {
				Toast.makeText( activity, sb.toString(), Toast.LENGTH_SHORT ).show();
				return;
			}
			// 入力チェックの処理に問題がないのでレポートを保存
			setSelectedIndex( 3 );
			itemsManager.resetItemIndex();
			// パラメータを用意
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			// The report ID is sent only when isSaving is false.
			if( !isSaving ) {
				params.put( "daily_report_id", reportID );
			}
			params.put( "status", status );
			if( !scheduleId.equals( "" ) )		// 過去スケジュールID
				params.put( "past_schedule_id", scheduleId );
			params.put( "title", title );			// タイトル
			params.put( "ps_event_start", eventStart );		// 開始日時
			params.put( "ps_event_end", eventEnd );		// 終了日時
			params.put( "ps_allday_flag", allDay );		// 終日フラグ
			params.put( "ps_type_id", type );	// 対象者ID
			params.put( "ps_project_id", projectId );		// 対象部門ID
			// User IDs are sent only when the whole flag is off.
			if( !whole.equals( "1" ) ) {
				// ユーザーID
				params.put( "ps_user_id", userId.toString() );
			}
			params.put( "ps_whole", whole );	// 対象の形態
			if( detail.length() > 0 ) {
				params.put( "google_description", detail );		// 詳細
			}
			params.put( "cmn_m_customer_id", report.getSfaReport().getCustomerId() );		// 顧客
			params.put( "cmn_m_manager_id", report.getSfaReport().getManagerId() );		// 担当者
			params.put( "evaluation", evalId );			// 評価
			params.put( "memo", memo );			// 報告内容
			params.put( "r_project_id", findPsIdByCode( report.getDepartments(), departmentPos ) );		// 報告先部門ID
			params.put( "r_user_id", pertnerId.toString() );		// 報告先ID
			if( negotiationFlag.equals( "1" ) ) {
				// 商談スケジュールID
				params.put( "negotiation_id", report.getNegotiationId() );
				// 変更日時
				params.put( "negotiation_lock", report.getNegotiationLock() );
				// 商談項目
				LinearLayout paramLayout = (LinearLayout)findViewById(
						R.id.sfa_report_edit_negotiation_items_layout );
				for( int i = 0; i < paramLayout.getChildCount(); i++ ) {
					FormViewBuilder.FormItem item = (FormViewBuilder.FormItem)paramLayout.getChildAt( i ).getTag();
					for( Map.Entry<String, String> entry : itemsManager.buildRequestParams( item ).entrySet() ) {
						params.put( entry.getKey(), entry.getValue() );
					}
				}
				// 担当者
				if( report.getManagerEditMode() != 1 ) {
					LinearLayout structureLayout = (LinearLayout)activity.findViewById(
							R.id.sfa_report_edit_negotiation_manager_layout );
					int rowCount = structureLayout.getChildCount();
					params.put( "count_of_manager", String.valueOf( rowCount ) );
					// n counts only rows that carry a tag with a non-empty manager ID, so the
					// suffixes run _1.._n with no gaps. count_of_manager still sends every child
					// row. For example, with three rows where the middle one has no manager ID,
					// the count is 3 and the suffixes are _1 and _2.
					for( int i = 0, n = 0; i < rowCount; i++ ) {
						View sa = structureLayout.getChildAt( i );
						ManagerItemTag tag = (ManagerItemTag)sa.getTag();
						if( tag != null && !ManagerItemTag.getManagerId( tag ).equals( "" ) ) {
							n++;
							Spinner roleSpinner = (Spinner)sa.findViewById( R.id.sfa_report_edit_manager_list_role );
							int roleID = roleSpinner.getSelectedItemPosition();
							// 商談訪問先ID
							params.put( "negotiation_manager_id_" + n, ManagerItemTag.getNegotiationManagerId( tag ) );
							// 担当者コード
							params.put( "manager_id_" + n, ManagerItemTag.getManagerId( tag ) );
							// 担当者履歴ID
							params.put( "manager_history_id_" + n, ManagerItemTag.getHistoryId( tag ) );
							// 担当者ロールコード
							params.put( "role_id_" + n, findPsIdByCode( report.getRoles(), roleID ) );
						}
					}
				}
				// 商品
				if( report.getGoodsEditMode() != 1 ) {
					LinearLayout tankLayout = (LinearLayout)activity.findViewById( R.id.sfa_report_edit_negotiation_goods_layout );
					int vesselCount = tankLayout.getChildCount();
					params.put( "count_of_goods", String.valueOf( vesselCount ) );
					// Rows without a GoodsItemTag are skipped and do not take a suffix number,
					// while count_of_goods is the total child count, so it can exceed the last
					// suffix sent.
					for( int i = 0, n = 0; i < vesselCount; i++ ) {
						View wa = tankLayout.getChildAt( i );
						GoodsItemTag tag = (GoodsItemTag)wa.getTag();
						if( tag != null ) {
							n++;
							EditText itemQuantity = (EditText)wa.findViewById( R.id.sfa_report_edit_goods_list_quantity );
							String quantity = itemQuantity.getText().toString();
							EditText salesPrice = (EditText)wa.findViewById( R.id.sfa_report_edit_goods_list_salesprice );
							String price = salesPrice.getText().toString();
							TextView standardPrice = (TextView)wa.findViewById( R.id.sfa_report_edit_goods_list_standardprice );
							String stdPrice = formatPriceField( "standard_price", standardPrice.getText().toString() );
							// 商談商品ID
							params.put( "negotiation_goods_id_" + n, GoodsItemTag.getNegotiationGoodsId( tag ) );
							// 商品コード
							params.put( "goods_id_" + n, GoodsItemTag.getGoodsId( tag ) );
							// 商品履歴ID
							params.put( "goods_history_id_" + n, GoodsItemTag.getHistoryId( tag ) );
							// 数量
							params.put( "goods_quantity_" + n, quantity );
							// 販売価格
							params.put( "goods_sales_price_" + n, price );
							// 標準価格
							params.put( "goods_standard_price_" + n, stdPrice );
						}
					}
				}
			} else if( negotiationFlag.equals( "2" ) )		// 商談なし
				params.put( "negotiation_ignore", "1" );
			if( contractFlag != 0 ) {
				// 契約情報入力が保存の対象
				params.put( "contract_id", report.getContractId() );		// 契約ID
				params.put( "contract_classify", findPsIdByCode( report.getContractClassifies(), classifyId ) );		// 契約分類ID
				params.put( "contract_status", findPsIdByCode( report.getContractStatuses(), statusId ) );		// 契約状況ID
				params.put( "contract_payment_method", findPsIdByCode( report.getPaymentMethods(), paymentMethodID ) );		// 支払方法
				params.put( "contract_date_from", startDateText );			// 契約期間FROM
				params.put( "contract_date_to", endDateText );		//契約期間TO
				params.put( "contract_notice", noticeInfoText );
			}
			if( issueFlag != 0 ) {
				// 案件情報入力が保存の対象
				params.put( "custcase_register_flag", custcaseFlag );
				params.put( "case_id", report.getCaseId() );			// 案件ID
				params.put( "custcase_subject", custSubject );			// 案件名
				params.put( "custcase_description", custDesc );		// 詳細
				params.put( "solution_register_flag", solutionFlag );
				params.put( "solution_id", report.getSolutionId() );		// ナレッジID
				params.put( "solution_detail", solutionDetail );		// 内容
			}
			// TO-DO
			LinearLayout listView = (LinearLayout)activity.findViewById( R.id.sfa_report_edit_todo_layout );
			// リストの件数を取得
			int listCount = listView.getChildCount();
			// 件数をパラメーターに加える
			params.put( "count_of_todos", String.valueOf( listCount ) );
			for( int i = 0; i < listCount; i++ ) {
				TodoItem info = (TodoItem)listView.getChildAt( i ).getTag();
				// パラメーター名をセット
				String key;
				String value;
				if( info.id.equals( "" ) ) {
					key = "todo_type_" + ( i + 1 );
					value = "new";
				} else {
					params.put( "todo_type_" + ( i + 1 ), "edit" );
					key = "todo_id_" + ( i + 1 );
					value = info.id;
				}
				params.put( key, value );		// Todo ID
				params.put( "todo_name_" + ( i + 1 ), info.name );		// Todo 内容
				params.put( "todo_timelimit_date_" + ( i + 1 ), info.limit );		// 期限
				params.put( "todo_timelimit_flag_" + ( i + 1 ), info.limitFlag );		// 期限設定フラグ
				params.put( "todo_rank_" + ( i + 1 ), info.rank );		// 優先度
				params.put( "todo_body_" + ( i + 1 ), info.body );		// 詳細
			}
			// Googleスケジュール
			if( !googleName.equals( "" ) )
				params.put( "future_schedule_id", googleName );
			// Only the newest register request is kept; a running one is cancelled before the new
			// task starts.
			if( loadTask2 != null )
				loadTask2.cancel( true );
			loadTask2 = null;
			requestUrl = libCommon.buildUrl(
					activity.getText( R.string.url_sfa_report_register ).toString() );
			loadTask2 = new ReportLoadTask( activity, requestUrl,
					params, null );
			loadTask2.execute();
		}

		public final void setContractNotice( String notice ) {
			( (EditText)activity.findViewById( R.id.sfa_report_edit_contract_noticeinformation ) ).setText( notice );
		}
	}
}
