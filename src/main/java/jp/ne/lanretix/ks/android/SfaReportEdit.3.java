package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import app.form.FormValidator;
import app.form.FormViewBuilder;
import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.ReportForm;
import app.xml.SearchCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SfaReportEdit extends BaseEditActivity{
	protected static final int RESULTCODE_PARTICIPATE_PS_MEMBER = 22;
	protected static final int RESULTCODE_R_MEMBER = 23;
	private static final int RESULTCODE_SELECT_CUSTOMER = 24;
	private static final int RESULTCODE_SELECT_BUSINESS = 25;
	public ReportEditState editHolder = null;
	public String lastFilter = "";

	public SearchCondition reportData= null;
	public SearchCondition model=null;
	public class ReportEditState {
		public String departmentFilter = "";
		public String reportTitle = "";
		public ReportForm report = null;
		public int startYear = 0;
		public int startMonth = 0;
		public int endMonth = 0;
		public int endDay = 0;
		public int endMinute = 0;
		public long durationMillis = 0L;
		public Button startDateButton = null;
		public Button startTimeButton = null;
		public Button endDateButton = null;
		public View selectedView = null;
		public View contractAreaView = null;
	  public boolean editable = true;
	  
	  public String projectId = "";
	  public String projectName = "";
	  public AdapterView.OnItemSelectedListener itemSelectedListener = null;
	  
	  public String departmentId = "";
	  public String departmentName = "";
	  
	  public boolean changed = false;
		public BaseEditActivity activity;
		public FormViewBuilder itemsManager;

		public class TodoCancelListener implements View.OnClickListener {
			public View todoRow = null;
			
			public TodoCancelListener(View aTodoRow) {
				todoRow = aTodoRow;
			}
			
			@Override
			public void onClick(View aView) {
		        ReportEditState.getActivity(ReportEditState.this).hideKeyboard(); // キーボードを隠す
				LinearLayout list = (LinearLayout) ReportEditState.getActivity(ReportEditState.this)
						.findViewById(R.id.sfa_report_edit_todo_layout);
				list.removeView(todoRow);
				// Removing the last row hides the list; it becomes visible again in addTodoItem.
				list.setVisibility(list.getChildCount() == 0 ? View.GONE : View.VISIBLE);
				
				//Todoアイテムが一つでも削除されたら、追加ボタンを表示する。
		    	Button button = (Button) ReportEditState.getActivity(ReportEditState.this)
		    			.findViewById(R.id.sfa_report_edit_todo_select);
		    	button.setVisibility(View.VISIBLE);
			}
		}

		public class TodoItem {
		    public String id = "";
		    public String name = "";
		    public String limit = "";
		    public String limitFlag = "";
		    public String detail = "";
          public String body = "";
		}	  

	  public class FieldFocusListener implements View.OnFocusChangeListener {
		  public View view;
		  
		  public FieldFocusListener(View aView) {
		      this.view = aView;
		  }

		  /**
		   * Fires on both gaining and losing focus; aFocused is not checked.
		   */
		  @Override
		  public void onFocusChange(View aView, boolean aFocused) {
		      ReportEditState.markFocused(ReportEditState.this, this.view);
		  }
	  }

    public class EntitySelectClickListener implements View.OnClickListener {
    	public View view;
    	
    	public EntitySelectClickListener(View aView) {
    		this.view = aView;
    	}
    	
	    @Override
	    public void onClick(View aView) {
    		ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
    		// The view is recorded before launching so the chosen entity can be applied to it when
    		// the result returns.
    		ReportEditState.setReportAreaView(ReportEditState.this, this.view);
			Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
			intent.putExtra("SelectType", 4);
			intent.putExtra("SingleSelect", true);
			intent.putExtra("IconResource", R.drawable.icon_sfa_report);
			intent.putExtra("Filter", SfaReportEdit.getLastFilter(SfaReportEdit.this));
			BaseEditActivity.libCommon.startForResult(ReportEditState.getActivity(ReportEditState.this), intent,
					RESULTCODE_SELECT_BUSINESS, true);
	    }
    }
  
    public final String buildContractErrors(int i, int j, String s1, String s2, int k, String s3) {
		StringBuilder builder = new StringBuilder();
	  	// "unuse" means the contract part was left entirely blank, so it is not validated. i and k
	  	// only take part in this check.
	  	if ((i == 0) && (j == 0) && (s1.equals("") ) && ( s2.equals("")) && (k == 0) && ( s3.equals(""))) {
	  		return "unuse";
		}
  		// A status value below 1 counts as not chosen.
  		if (j < 1) {
			builder.append("契約：契約状況を指定してください。");
		}
		if (s1.equals("")) {
	  		// Each message after the first goes on a new line, so the result never starts with a
	  		// newline.
	  		if (!builder.toString().equals("")) {
	  			builder.append("\n");
	  		}
	 		builder.append("契約：契約開始日を入力してください。");
	  	}
		if (s2.equals("")) {
	  		if (!builder.toString().equals("")) {
	  			builder.append("\n");
	  		}
	 		builder.append("契約：契約終了日を入力してください。");
			}
		
		  String s4 = validateInput("契約：備考／特記事項",s3, report.fsScheduleId(), report.fsEventStart(), report.fsFlag());
		  if (!s4.equals("")) {
			  if (!builder.toString().equals("")) {
		  			builder.append("\n");
		  		}
	 		builder.append(s4);
		  }

		return builder.toString();
	}
  
    public final void showNegotiationMessage(String s) {
    	TextView day = (TextView) activity.findViewById(R.id.sfa_report_edit_negotiation_message);
    	// An empty message hides the view and leaves its previous text in place.
    	int v = s.equals("") ? View.GONE : View.VISIBLE;
    	if (v == View.VISIBLE) {
    		day.setText(s);
    	}
    	day.setVisibility(v);
    } 
    /**
	 * 業務報告の各パーツのレイアウトを並べる
	 *
	 * @param aParts
	 *            パーツのリスト
	 */
    @SuppressLint("InflateParams")
	public final void addPartsViews(List<Member> aParts) {
    	LinearLayout list = (LinearLayout) activity.findViewById(R.id.sfa_report_parts_layout);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	int limit = aParts.size();
    	
    	// Positions are filled in getIndex() order, not list order. A position with no matching
    	// part is skipped, and an id that fails to parse (-1) or is not listed below adds no
    	// layout.
    	for (int i = 0; i < limit; i++) {
    		int layout = -1;
    		Member listItem = null;
    		boolean found = false;
    		for (int j = 0; j < limit; j++) {
    			listItem = aParts.get(j);
    			if (listItem.getIndex() == i) {
    				found = true;
    				break;
    			}
    		}
    		if (found) {
    			switch (BaseEditActivity.libCommon.parseIntOr(listItem.getId(), -1)) {
    			case 1: // 活動内容
    				layout = R.layout.sfa_report_edit_parts_activity;
    				break;

    			case 4: // 評価
    				layout = R.layout.sfa_report_edit_parts_evaluation;
    				break;

    			case 2: // 連絡先
    				layout = R.layout.sfa_report_edit_parts_destination;
    				break;

    			case 3: // 顧客
    				layout = R.layout.sfa_report_edit_parts_customer;
    				break;

    			case 7: // 商談
    				layout = R.layout.sfa_report_edit_parts_negotiation;
    				break;
    				
    			case 6: // 業務報告
    				layout = R.layout.sfa_report_edit_parts_report;
    				break;
    		    case 10: // 課題／課題解決案
    		        layout = R.layout.sfa_report_edit_parts_custcase_solution;
    		        break;

    			case 8: // 契約
    				layout = R.layout.sfa_report_edit_parts_contract;
    				break;
    				
    			case 11: // ToDo
    				layout = R.layout.sfa_report_edit_parts_todo;
    				break;
    				
    			case 13: //次回予定
    				layout = R.layout.sfa_report_edit_parts_nextschedule;
    				break;
    			}
    			
            	// 対応するレイアウトを追加する
            	if (layout != -1) {
            		View root = inflater.inflate(layout, null);
            		list.addView(root);
            		list.invalidate();
            	}
    		}
    	}

		// 最後に余白を入れる。
		View root1 = inflater.inflate(R.layout.sfa_report_edit_parts_space, null);
		list.addView(root1);
		list.invalidate();
    }
    
    
    public final String buildIssueErrors(String s1, String s2, String s3) {
    	StringBuilder builder = new StringBuilder();
    	// "unuse" is returned only when all three fields are empty. Otherwise every field is
    	// validated, including the empty ones.
    	if ( s1.equals("") && s2.equals("") && s3.equals("")){
    		return "unuse";
    	}
		s1 = validateInput("課題／課題解決案：課題タイトル",s1, report.negotiationMessage(), report.negotiationId(), report.negotiationIgnore());
		// The builder is still empty here, so no separator is needed.
		builder.append(s1);
		s2 = validateInput("課題／課題解決案：課題内容", s2, report.statuses(), report.paymentMethods(), report.classifies());
		if (!s2.equals("")) {
    		if (!builder.toString().equals("")) {
    			builder.append("\n");
    		}    		
			builder.append(s2);
		}
      String s4 = validateInput("課題／課題解決案：課題解決案",s3, report.solutionNote(), report.solutionDate(), report.solutionFlag());
	  if (!s4.equals("")) {
		  if (!builder.toString().equals("")) {
			  builder.append("\n");
		  }
		  builder.append(s4);
	  }
    	return builder.toString();
	}

	/**
	 * 商談選択ボタンの処理をセットアップする。
	 */
	public final void setupNegotiationButton() {
		Button negotSelect = (Button) activity.findViewById(R.id.sfa_report_edit_negotiation_select);
		negotSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
				Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);

				intent.putExtra("CustomerId", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerId());
				intent.putExtra("CustomerName", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerName());
				intent.putExtra("SelectType", 6);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_report);
				// With a customer set, the shared negotiationResult filter is reset to hold only
				// that customer, so a previous selection does not carry over. An empty or null
				// customer id leaves the customer list empty.
				if (ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerKey().length() > 0) {
					String customerId = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerId();
					String customerName = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerName();
					SfaReportEdit.this.negotiationResult.setSecondaryName("");
					SfaReportEdit.this.negotiationResult.clearCustomers();
					if ((customerId != null) && !customerId.equals("")) {
						SfaReportEdit.this.negotiationResult.addCustomer("0", customerId, customerName);
					}
				}
				intent.putExtra("Filter", SfaReportEdit.this.negotiationResult);
				BaseEditActivity.libCommon.startForResult(ReportEditState.getActivity(ReportEditState.this), intent,
						RESULTCODE_SELECT_CUSTOMER, true);
			}
		});

		// Without a customer, negotiations cannot be selected, so the button is hidden.
		negotSelect.setVisibility(report.getSfaReport().getCustomerId().equals("") ? View.GONE : View.VISIBLE);
	}
	
    /**
     * Todoアイテムを追加する。編集中の行があればその行を更新する。
     *
     * @param aId ID
     * @param aName タスク名
     * @param aLimit 期限
     * @param aLimitFlag 期限なしの場合は "true"
     * @param aDetail 詳細
     * @param aBody 本文
     */
    @SuppressLint("InflateParams")
	public final void addTodoItem(String aId, String aName, String aLimit, String aLimitFlag,
    		String aDetail, String aBody) {
		View rowView;
    	LinearLayout list = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_todo_layout);
    	list.setVisibility(View.VISIBLE);
    	
    	// A non-null contractAreaView means an existing row is being edited and is updated in
    	// place. Otherwise a new row is inflated and appended.
    	if (contractAreaView != null) {
    		rowView = contractAreaView;
    	}
    	else {
    		rowView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    				.inflate(R.layout.sfa_report_edit_todo_list, null);
    	}
    	
    	TodoItem item = new TodoItem();
    	item.id    = aId;
    	item.name  = aName;
    	item.limit = aLimit;
    	// The caller passes "true" for no limit; the row's tag stores it as "1", and anything else
    	// as "0".
    	item.limitFlag = aLimitFlag.equals("true") ? "1" : "0";
    	item.detail = aDetail;
        item.body = aBody;
    	rowView.setTag(item);

    	// タスク名
    	TextView textView = (TextView)rowView.findViewById(R.id.sfa_report_edit_todo_list_title);
    	textView.setText(aName);
    
		// 期限
    	String noLimit = getString(R.string.sfa_report_no_limit);
    	String limit;
		if (aLimitFlag.equals("true")) {
			limit = noLimit;
		}
		else {
			limit = BaseEditActivity.libCommon.formatDateString(aLimit, "/", "/", null, null, null, null);
		}

    	textView = (TextView)rowView.findViewById(R.id.sfa_report_edit_todo_list_limit);
    	textView.setText(limit);
    	
    	// The edited row is already in the list and already has its listeners, so only a new row
    	// is added and wired. Clearing contractAreaView makes the next call create a new row.
    	if (contractAreaView != null) {
    		contractAreaView = null;
    	}
    	else {
	    	list.addView(rowView);
	    	//ボタンの設定
	    	Button button = (Button)rowView.findViewById(R.id.sfa_report_edit_todo_list_edit);
	        button.setOnClickListener(new TodoEditListener(rowView));
	        button = (Button)rowView.findViewById(R.id.sfa_report_edit_todo_list_cancel);
	        button.setOnClickListener(new TodoCancelListener(rowView));
    	}
    	
      	list.invalidate();
      	
      	//5件以上はToDo追加を閉じる。
      	if (list.getChildCount() >= 5) {
			//ToDoの登録ボタンを非表示にする。
	    	Button button = (Button) activity.findViewById(R.id.sfa_report_edit_todo_select);
	    	button.setVisibility(View.GONE);
      	}
    }
	
  /**
	 * 商談パーツの入力内容をチェックし、エラーメッセージを返す。
	 * 何も入力されていない場合は "unuse" を返す。
	 */
	public final String buildNegotiationErrors() {
		StringBuilder builder = new StringBuilder();
		boolean filled = false;

		// Messages left over from an earlier check are cleared so they are not reported twice.
		this.itemsManager.clearMessages();
		LinearLayout list = (LinearLayout) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			View root = list.getChildAt(i);
			FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) root.getTag();
			this.itemsManager.readValue(root, item);
			// Once one filled item is found, later items are still read and validated, but
			// hasValue is no longer asked.
			if (!filled) {
				filled = this.itemsManager.hasValue(root, item.getItemType());
			}
			this.itemsManager.validateItem(item, "商談");
		}
		builder.append(this.itemsManager.getMessages());

		LinearLayout manager = (LinearLayout) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_negotiation_manager_layout);
		for (int i = 0; i < manager.getChildCount(); i++) {
			ConstraintLayout root = (ConstraintLayout) manager.getChildAt(i);
			TextView textView = (TextView) root.findViewById(R.id.sfa_report_edit_manager_list_name);
			String value = textView.getText().toString();
			if (!value.equals("")) {
				filled = true;
			}
		}
		list = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			ConstraintLayout root = (ConstraintLayout) list.getChildAt(i);
			TextView gname = (TextView) root.findViewById(R.id.sfa_report_edit_goods_list_name);
			String value = gname.getText().toString();
			if (!value.equals("")) {
				filled = true;
			}
			EditText quantityview = (EditText) root.findViewById(R.id.sfa_report_edit_goods_list_quantity);
			value = quantityview.getText().toString();
			// Labels count from 1: the row at index 0 is reported as "1番目".
			String label = (i + 1) + "番目の商品の数量";
			// The quantity and price fields are validated but do not set filled. A part with only
			// those fields entered still returns "unuse", and their errors are dropped.
			String msg = FormValidator.formatHalfWidthError(label, value, report.todoFlag());
			if (!msg.equals("")) {
				if (!builder.toString().equals("")) {
					builder.append("\n");
				}
				builder.append(msg);
			}

			EditText priceview = (EditText) root.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
			value = priceview.getText().toString();
			label = (i + 1) + "番目の商品の販売価格";
			msg = FormValidator.formatHalfWidthError(label, value, report.standardPriceText());
			if (!msg.equals("")) {
				if (!builder.toString().equals("")) {
					builder.append("\n");
				}
				builder.append(msg);
			}
		}

		// Any errors found are discarded when nothing counted as filled.
		return filled ? builder.toString() : "unuse";
	}
	 public final void setupDepartmentSpinner(List<Member> aList, String aValue, String aHint) {
	      Spinner spinner = (Spinner) activity.findViewById(R.id.sfa_report_edit_ps_department);
	      ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
	      adapter.setDropDownViewResource(R.layout.common_dropdown_item);
	      
	      String current = (aValue.equals("") ? aHint : aValue);
	      int selected = 0;
	      // The loop does not break, so if several ids match, the last one is selected. If none
	      // match, the first row (index 0) stays selected.
	      for (int i = 0; i < aList.size(); i++) {
	          String id = aList.get(i).getId();
	          if (id.equals(current)) {
	              selected = i;
	          }
	          adapter.add(aList.get(i).getName());
	      }
	      spinner.setAdapter(adapter);
	      spinner.setSelection(selected);  
	      
	      if (aValue.equals("")) {
	          this.projectId = "";
	          this.projectName = "";  
	      }
	      else {
	          // The selected index from aList is applied to report.fsMembers(), so both lists must
	          // hold the members in the same order. When aValue is empty, the project is cleared
	          // even though aHint may have picked a row.
	          this.projectId = ((Member) report.fsMembers().get(selected)).getId();
	          this.projectName = ((Member) report.fsMembers().get(selected)).getName(); 
	      }
	      
	      // The first callback is skipped because setting the adapter and selection above fires it
	      // once during setup. Only later user changes clear the participant entries and store the
	      // new department.
	      itemSelectedListener = new AdapterView.OnItemSelectedListener() {
	          public boolean initialized = false;
	          
	          @Override
	          public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId) {
	              if (initialized == false) {
	                  initialized = true;
	              }
	              else {
	                  List<Member> entries = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getEntries();
	                  if (entries != null) {
		                  entries.clear();
		                  RecordHolder columns = new RecordHolder();
		                  ReportEditState.applyUnit(ReportEditState.this, columns);
	                  }
	                  ReportEditState.setDepartmentId(ReportEditState.this,
	                		  ((Member) ReportEditState.getReportData(ReportEditState.this).fsMembers().get(aPosition)).getId());
	                  ReportEditState.setDepartmentName(ReportEditState.this,
	                		  ((Member) ReportEditState.getReportData(ReportEditState.this).fsMembers().get(aPosition)).getName());
	              }
	          }
	          
	          @Override
	          public void onNothingSelected(AdapterView<?> aParent) {
	              // 何もしない
	          }
	      };
	      spinner.setOnItemSelectedListener(itemSelectedListener); 
	}
	  public final void openProjectSelect() {
	      // Fallback order: the value already held, then the default project, then the report's
	      // own project. The id and the name each fall back separately.
	      this.projectId = (projectId.equals("")
	          ? report.getDftProjectId()
	              : projectId);
	      this.projectId = (projectId.equals("")
	          ? report.getSfaReport().getProjectId()
	              : projectId);
	      this.projectName = (projectName.equals("")
	          ? report.getDftProjectName()
	              : projectName);
	      this.projectName = (projectName.equals("")
	          ? report.getSfaReport().getProjectName()
	              : projectName);

	      RecordHolder columns = new RecordHolder();
	      int entryCount = report.getSfaReport().getEntryCount();
	      // Every current participant is sent with Entry "true" so the selection screen starts
	      // with them checked.
	      for (int i = 0; i < entryCount; i++) {
	          Map<String, String> entry = new HashMap<String, String>();
	          String userId = ((Member) report.getSfaReport().getEntries().get(i)).getId();
	          String name = ((Member) report.getSfaReport().getEntries().get(i)).getName();
	          entry.put("UserId", userId);
	          entry.put("Name", name);
	          entry.put("Entry", "true");
	          columns.addRecord(entry);
	      }
	      Intent intent = new Intent(SfaReportEdit.this, SfaReportSelectPsMember.class);
	      intent.putExtra("EntryList", columns);
	      intent.putExtra("ProjectId", projectId);
	      intent.putExtra("ProjectName", projectName);
	      BaseEditActivity.libCommon.startForResult(activity, intent, RESULTCODE_PARTICIPATE_PS_MEMBER, true);
	  }
	  
	  /**
	   * Matches aUserId against the ids of report.getTypes() and stops at the first hit.
	   */
	  public final boolean containsUser(String aUserId) {
	      boolean found = false;
	      List<Member> types = report.getTypes();
	      int count = types.size();
	      for (int i = 0; i < count; i++) {
	          String type = types.get(i).getId();
	          if (type.equals(aUserId)) {
	              found = true;
	              break;
	          }
	      }
	      return found;
	  }
	  
	  public final void setupPsDeleteButton() {
	        Button cmdDelete = (Button) activity.findViewById(R.id.sfa_report_edit_ps_delete);
	        cmdDelete.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                ReportEditState.getActivity(ReportEditState.this).hideKeyboard(); // キーボードを隠す
	                List<Member> entries = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getEntries();
	                List<Member> newEntries = new ArrayList<Member>();
	                TableLayout tableLayout = (TableLayout) ReportEditState.getActivity(ReportEditState.this)
	                		.findViewById(R.id.sfa_report_edit_ps_table);
	                
	                // Table child i is taken to be the checkbox for entry i. Unchecked entries are
	                // kept and checked ones are removed.
	                for (int i = 0; i < entries.size(); i++) {
	                    CheckBox checkBox = (CheckBox)tableLayout.getChildAt(i);
	                    if (checkBox.isChecked() == false) {
	                    	newEntries.add(entries.get(i));
	                    }
	                }
	                ReportEditState.getReportData(ReportEditState.this).getSfaReport().setEntries(newEntries);
	                ReportEditState.applyWorkItems(ReportEditState.this,
	                		ReportEditState.getReportData(ReportEditState.this).getSfaReport().getEntries());
	                // With no participants left, the count display is hidden.
	                if (newEntries.size() == 0) {
	                    ReportEditState.applyCount(ReportEditState.this, View.GONE);
	                }
	            }
	        });
	    }
	  public final void openRMemberSelect() {
	        RecordHolder columns = new RecordHolder();
	        int count = report.getSfaReport().getRMemberCount();
	        for (int i = 0; i < count; i++) {
	            Map<String, String> entry = new HashMap<String, String>();
	            String id = ((Member) report.getSfaReport().getRMembers().get(i)).getId();
	            String name = ((Member) report.getSfaReport().getRMembers().get(i)).getName();
	            entry.put("UserId", id);
	            entry.put("Name", name);
	            entry.put("Entry", "true");
	            columns.addRecord(entry);
	        }
	        Intent intent = new Intent(SfaReportEdit.this, SfaReportSelectRMember.class);
	        intent.putExtra("EntryList", columns);
	        // The department is sent under the project keys that SfaReportSelectRMember reads.
	        intent.putExtra("ProjectId", departmentId);
	        intent.putExtra("ProjectName", departmentName);
	        BaseEditActivity.libCommon.startForResult(activity, intent, RESULTCODE_R_MEMBER, true);
	    }
  }
}
