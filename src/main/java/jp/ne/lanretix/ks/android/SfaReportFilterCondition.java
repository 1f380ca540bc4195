/*
 * Shows a form for choosing the conditions that filter a list of sales reports, and keeps them as
 * named values in the "sfa_report_filter" preference group. onCreate queues two search modes and
 * starts them. When they finish, onSearchesFinished loads the filter page, parseContent hands the
 * response stream to FilterHelper, and onContentLoaded builds the form only if showError allows
 * it. The inner FilterHelper holds the form's in-memory state: start and end date parts, the
 * department tree, the user index, and the chosen manager and customer. It builds every widget
 * from the saved values, and on set or reset it writes them back and finishes with RESULT_OK.
 * Manager and customer are picked in SfaCmnSelectEntityActivity, whose replies return through
 * onActivityResult under request codes 11 and 10.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import app.form.XmlParser;

import app.xml.ProjectList;
import app.xml.SearchCondition;

/**
 * Activity that owns one FilterHelper, created in onCreate, and passes the load callbacks it
 * overrides from BaseFilterActivity on to that helper.
 */
public class SfaReportFilterCondition extends BaseFilterActivity {

	// ヘルパー
	public FilterHelper	            filterHelper					= null;

	// デフォルトの日付(本日の日付)
	public String					defaultDate						= "";

	/**
	 * defaultDate starts as libCommon's today string in onCreate and is replaced by the tree's
	 * getToday() after a successful parse. setStartDateToDefault and setEndDateToDefault parse its
	 * first eight characters as yyyyMMdd digits, so a shorter or non-numeric value makes substring
	 * or parseInt throw there.
	 */
	public static String getDefaultDate(SfaReportFilterCondition condition) {
		return condition.defaultDate;
	}

	public static void setDefaultDate(SfaReportFilterCondition condition, String date) {
		condition.defaultDate = date;
	}

    /**
     * 自画面を表示する
     */
    @Override
    public void onSearchesFinished() {
		// Runs once the searches queued in onCreate are done; the response then goes to
		// parseContent and its result code to onContentLoaded.
		startLoad(R.string.url_sfa_report_filter, null);
    }

    /**
     * 画面表示完了時の処理
     * <br>1.エラーコードによって処理を分ける
     * @param resultCode	レスポンスコード
     */
    @Override
    public void onContentLoaded(int resultCode){

    	// コード判定 
    	if ( filterHelper != null && FilterHelper.handleErrorCode( filterHelper, resultCode) ){
    		//	エラーでない場合のみ、ここで画面表示処理
    		FilterHelper.renderScreen( filterHelper);
    	}
    }

    /**
     * サーバーレスポンス取得処理
     * <br>1.受け取ったレスポンスストリームを解析する。
     * @param input		レスポンスのストリーム
     * @return			処理結果コード
     */
    @Override
    public int parseContent(InputStream input){
        // With no helper (onCreate returned early because libCommon was null) the stream is not
        // read and -1 is returned; onContentLoaded also does nothing in that case.
        return (filterHelper != null)?
        		FilterHelper.parseStream( filterHelper, input) :
        		-1;
    }

	//
	// ****************************************************************************************
	// 個別部品表示処理
	// ****************************************************************************************
	public class FilterHelper {

		/**
		 * Hosting activity; every findViewById, setResult, finish and preference call of the
		 * helper goes through it.
		 */
		public BaseFilterActivity	activity			= null;
		/**
		 * Text for the error page and logout. parseResponse resets it to the default message on
		 * each load and replaces it with the URL-decoded server message for result codes 9, 2, 10
		 * and 7.
		 */
		public String				message				= "";
		/**
		 * Start date parts, with the month 1-based because the picker's 0-based month is stored
		 * plus one. They keep the default date's values while the button reads "not specified", so
		 * the picker then opens on that day.
		 */
		public int					startYear			= 0;
		public int					startMonth			= 0;
		public int					startDay			= 0;
		/**
		 * End date parts, using the same conventions as the start fields; adjustEndDate pulls them
		 * forward whenever a new start date is later than a shown end date.
		 */
		public int					endYear				= 0;
		public int					endMonth			= 0;
		public int					endDay				= 0;
		/**
		 * Parsed response. Spinner positions are one higher than its project and member indices,
		 * because position 0 of the department and user spinners is always the not-specified
		 * entry.
		 */
		public ProjectList			departmentTree		= null;
		/**
		 * Maps a user spinner position minus one to a user id. It is filled only when the user
		 * list is built for all departments, with keys 0 to size-1 and no repeated id.
		 */
		public HashMap<Integer, String> userIdIndex	= null;
		/**
		 * Current manager, shown in the manager text view and saved as MGID and MGNM when set is
		 * pressed.
		 */
		public String				managerId			= "";
		public String				managerName			= "";
		/**
		 * Current customer, shown in the customer text view and saved as CMID and CMNM when set is
		 * pressed.
		 */
		public String				customerId			= "";
		public String				customerName		= "";
		/**
		 * Label for the empty choice in the department and user spinners and on an unset date
		 * button. The set button and adjustEndDate compare button text against it to tell an unset
		 * date from a real one.
		 */
		public String				notSpecified		= SfaReportFilterCondition.this.getResources().getText(R.string.sfa_report_notspecify).toString();
		
		//
		// ****************************************************************************************
		// コンストラクタ
		// ****************************************************************************************
		public FilterHelper(BaseFilterActivity activity) {
			this.activity		= activity;
			// Preloads a RESULT_CANCELED result with no logout and an empty error message. Leaving
			// by the back button, or by any path other than set or reset, returns this cancelled
			// result.
			final Intent data	= new Intent();
			data.putExtra("LogoutFlag",	false);
			data.putExtra("ErrorMsg",	"");
			data.putExtra("LibCommon",	libCommon);
			activity.setResult(Activity.RESULT_CANCELED, data);
		}
		
		//
		// ****************************************************************************************
		// [メソッド] レスポンスの取得処理
		// 	 1.受け取ったレスポンスストリームを解析する。
		// @param input		レスポンスのストリーム
		// @return			処理結果コード
		// ****************************************************************************************
		public static int parseStream(FilterHelper instance, InputStream input) {
			// Like the other static helpers in this class, this only forwards to the instance
			// method, so the outer activity and the listeners call through these wrappers.
			return instance.parseResponse( input);
		}
		
		//
		// ****************************************************************************************
		// [メソッド] コード判定処理
	    // <br>1.エラーの種類によって処理を分ける。
		// @param resultCode	レスポンスコード
		// @return				判定結果
		// ****************************************************************************************
		public static boolean handleErrorCode(FilterHelper instance, int resultCode) {
			// True tells onContentLoaded it may render the form; false means an error page or
			// logout has already been started.
			return instance.showError( resultCode);
		}

	    /**
	     * スクリーン表示処理
	     */
		public static void renderScreen(FilterHelper instance) {
			instance.renderScreen();
		}

	    public static BaseFilterActivity getActivity(FilterHelper instance) {
			return instance.activity;
		}

		public static int getEndDay(FilterHelper instance) {
			return instance.endDay;
		}

		public static int getStartMonth(FilterHelper instance) {
			return instance.startMonth;
		}

		public static void setEndMonth(FilterHelper instance, int endMonth) {
			instance.endMonth = endMonth;
		}

		public static void setStartDay(FilterHelper instance, int startDay) {
			instance.startDay = startDay;
		}

		public static int getEndYear(FilterHelper instance) {
			return instance.endYear;
		}

		public static int getStartYear(FilterHelper instance) {
			return instance.startYear;
		}

	    public static void setEndYear(FilterHelper instance, int endYear) {
			instance.endYear = endYear;
		}

	    public static int getStartDay(FilterHelper instance) {
			return instance.startDay;
		}

	    public static int getEndMonth(FilterHelper instance) {
			return instance.endMonth;
		}

	    public static void setStartMonth(FilterHelper instance, int startMonth) {
			instance.startMonth = startMonth;
		}

	    public static ProjectList getDepartmentTree(FilterHelper instance) {
			return instance.departmentTree;
		}

	    /**
	     * The map is returned as a raw HashMap, so the set button casts the looked-up value back
	     * to String.
	     */
	    public static HashMap getUserIdIndex(FilterHelper instance) {
			return instance.userIdIndex;
		}

	    public static String getManagerId(FilterHelper instance) {
			return instance.managerId;
		}

	    public static String getManagerName(FilterHelper instance) {
			return instance.managerName;
		}

	    public static void saveFilterValue(FilterHelper instance, String key,
				String value) {
			instance.saveFilter( key, value);
		}

	    public static void onDepartmentSelected(FilterHelper instance, int departmentIndex,
				String userId) {
			// Rebuilds the user list for the department at this spinner position, matching against
			// the given user id.
			instance.populateUserSpinner( departmentIndex, userId);
		}
	    public static void onSelfChecked(
				FilterHelper instance, boolean isChecked) {
			// Hides or shows the department group and clears its selections through applySelfMode.
			instance.applySelfMode( isChecked);
		}

		public static void setEndDay(FilterHelper instance, int endDay) {
			instance.endDay = endDay;
		}

	    public static void applyCustomer(
	    		FilterHelper instance, String code, String name) {
			instance.setCustomer( code, name);
		}

	    public static void refreshEndDate(FilterHelper instance) {
			// Called after the start date changes so that a shown end date cannot stay earlier
			// than the start.
			instance.adjustEndDate();
		}

	    public static void applyManager(
	    		FilterHelper instance, String code, String name, String customerCode, String customerName) {
			// Also replaces the customer, because setManager passes its last two arguments on to
			// setCustomer.
			instance.setManager( code, name, customerCode, customerName);
		}

	    public static void resetEndDate(FilterHelper instance) {
			instance.setEndDateToDefault();
		}

	    public static void setStartYear(
	    		SfaReportFilterCondition.FilterHelper instance, int year) {
			instance.startYear = year;
		}

	    public static void resetStartDate(FilterHelper instance) {
			instance.setStartDateToDefault();
		}

		public static String getNotSpecified(FilterHelper instance) {
			return instance.notSpecified;
		}

	    public static String getCustomerId(FilterHelper instance) {
			return instance.customerId;
		}

	    public static String getCustomerName(FilterHelper instance) {
			return instance.customerName;
		}

	    public final String getPref(String key) {
			// Reads one saved value from the group that saveFilter writes to. renderScreen and
			// setupDateButtons call equals on the result, so a null here would throw.
			return libCommon.getPreference(this.activity, "sfa_report_filter", key);
		}

	    // [メソッド] 利用者IDが既に表示済みかチェックする
	    public final boolean containsUserId(String userId) {

	        // Linear scan over keys 0 to size-1, which works only because populateUserSpinner
	        // assigns keys densely from zero. Called once per member, it makes the all-departments
	        // build quadratic in the number of users.
	        boolean isContained = false;
	        if (userIdIndex != null) {
		        for ( int i = 0; i < userIdIndex.size(); i++){
		        	if ( userIdIndex.get( i).equals( userId)) {
		        		isContained = true;
		        		break;
		        	}
		        }
	        }
	        return isContained;
	    }

	    // [メソッド] 「戻る」ボタンの設定を行う
	    public final void setupBackButton() {

	        // finish here is the outer activity's; the result stays the RESULT_CANCELED set in the
	        // constructor.
	        final Button backBtn = (Button)this.activity.findViewById( R.id.button_back);
	        backBtn.setOnClickListener( new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });
	    }

	    // [メソッド] 「取引先」ボタンの設定を行う
	    public final void setupCustomerButtons( String code, String name) {

	    	// Seeds the customer from the saved values before wiring the buttons, so pressing set
	    	// without changing anything writes the same CMID and CMNM back.
	    	customerId			= code;
			customerName		= name;
	        final Button btn	= (Button)this.activity.findViewById( R.id.sfa_report_fc_select_customer);
	        btn.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick( View v) {
                    // Opens the entity picker as a single-select customer search (SelectType 3).
                    // customerResult carries the last search condition into the picker, and the
                    // reply reaches onActivityResult with request code 10.
                    Intent intent = new Intent( SfaReportFilterCondition.this, SfaCmnSelectEntityActivity.class);
                    intent.putExtra( "SelectType",		3);
                    intent.putExtra( "SingleSelect",	true);
                    intent.putExtra( "IconResource",	R.drawable.icon_sfa_report);
                    intent.putExtra( "Filter",			customerResult);
                    libCommon.startActivityForResultChecked( FilterHelper.getActivity(FilterHelper.this), intent, 10, true);
	            }
	        });
	        final Button cancel = (Button)this.activity.findViewById( R.id.sfa_report_fc_cancel_customer);
	        cancel.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick( View v) {
	            	// Clears both id and name, so a following set saves empty CMID and CMNM.
	            	applyCustomer( FilterHelper.this, "", "");
	            }
	        });
	        final TextView customer = (TextView)this.activity.findViewById( R.id.sfa_report_fc_customer);
	        customer.setText( name);
	    }

	    // [メソッド] 「部門」の設定を行う
	    public final int setupDepartmentSpinner( String pjid) {

	        // Position to preselect; it stays 0 (not specified) when no project id matches.
	        int cpos		= 0;
	        final Spinner d	= (Spinner)activity.findViewById( R.id.sfa_report_fc_department);
	        d.setOnItemSelectedListener( new Spinner.OnItemSelectedListener(){
	            // Spinner reports an initial selection once its adapter is set and laid out.
	            // Skipping that first call keeps the user list that setupUserSpinner built with
	            // the saved UID, instead of rebuilding it with an empty one.
	            boolean first	= true;
	            @Override
	            public void onItemSelected( AdapterView<?> parent, View view, int position, long id){
	                if( this.first){
	                    this.first	= false;
	                }
	                else{
	                	// A real department change rebuilds the user list without a saved user to
	                	// match, so the user spinner goes back to position 0.
	                	onDepartmentSelected( FilterHelper.this, position, "");
	                }
	            }
	            @Override
	            public void onNothingSelected( AdapterView<?> parent){}
	        });

	    	// 部門 Adapterの設定
	        ArrayAdapter<String> adapter   = new ArrayAdapter<>( activity, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource( R.layout.common_dropdown_item);
	        // Position 0 is the not-specified entry, so project i is shown at position i+1.
	        adapter.add( notSpecified);
	        for( int i = 0; i < departmentTree.getProjectCount(); i++){
	            // If several projects share the id, the last one wins; the loop keeps going so
	            // every name is still added.
	            if ( departmentTree.getProject( i).getInfo().getId().equals( pjid)) {
	                cpos = i + 1;
	            }
	        	adapter.add( departmentTree.getProject( i).getInfo().getName());
	        }
	        d.setAdapter( adapter);
	        d.setSelection( cpos);
	        // Returned so renderScreen can build the matching user list right away.
	        return cpos;
	    }

	    // [メソッド] 「利用者」の設定を行う
	    public final void setupUserSpinner( int pos, String uid) {
	    	// Same work as a department change, but with the saved user id, so the saved user is
	    	// preselected.
	    	populateUserSpinner(	pos, uid);
	    }

	    // [メソッド] 「上長」ボタンの設定を行う
	    public final void setupManagerButtons( String code, String name) {

	    	// Seeds the manager from the saved MGID and MGNM before wiring the buttons.
	    	managerId			= code;
			managerName			= name;
	        final Button choise	= (Button)this.activity.findViewById( R.id.sfa_report_fc_select_manager);
	        choise.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick( View v) {
                    // Opens the entity picker as a single-select manager search (SelectType 4)
                    // with the last manager condition; the reply comes back under request code 11.
                    Intent intent = new Intent( SfaReportFilterCondition.this, SfaCmnSelectEntityActivity.class);
                    intent.putExtra( "SelectType",		4);
                    intent.putExtra( "SingleSelect",	true);
                    intent.putExtra( "IconResource",	R.drawable.icon_sfa_report);
                    intent.putExtra( "Filter",			managerResult);
                    libCommon.startActivityForResultChecked( FilterHelper.getActivity(FilterHelper.this), intent, 11, true);
	            }
	        });
	        final Button cancel = (Button)this.activity.findViewById( R.id.sfa_report_fc_cancel_manager);
	        cancel.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick( View v) {
	            	// Clears only the manager. The current customer is passed back so the
	            	// setCustomer call inside setManager leaves it as it is.
	            	applyManager( FilterHelper.this, "", "", getCustomerId(FilterHelper.this), getCustomerName(FilterHelper.this));
	            }
	        });
	        final TextView manager = (TextView)this.activity.findViewById( R.id.sfa_report_fc_manager);
	        manager.setText( name);
	    }

	    // [メソッド] 「期間」の設定を行う
	    public final void setupDateButtons( String from, String to) {

	        final Button start = (Button)this.activity.findViewById( R.id.sfa_report_fc_start); 
	        // An empty saved FROM means no start date: the fields take the default date and the
	        // button shows the not-specified label.
	        if ( from.equals( "")) {
	            setStartDateToDefault();
	        } else {
	            // Saved dates are yyyyMMdd, cut at 0-4, 4-6 and 6-8; for example, month 7 day 9 is
	            // stored as "07" and "09" and shown as ".../07/09". A shorter or non-numeric value
	            // throws here.
	            startYear		= Integer.parseInt(from.substring(0, 4));
	            startMonth		= Integer.parseInt(from.substring(4, 6));
	            startDay		= Integer.parseInt(from.substring(6, 8));
	            // Shows the date as yyyy/MM/dd; the set button relies on this layout when it
	            // strips the slashes again.
	            start.setText( String.format(
	                    Locale.getDefault(),
	                    "%04d/%02d/%02d",
	                    getStartYear(FilterHelper.this),
	                    getStartMonth(FilterHelper.this),
	                    getStartDay(FilterHelper.this)));
	        }
	        start.setOnClickListener( new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                // DatePicker months are 0-based, so the dialog opens with the stored month
	                // minus one. onDateSet stores the picked month plus one, rewrites the button
	                // text and then calls refreshEndDate.
	                new DatePickerDialog(
	                        FilterHelper.getActivity(FilterHelper.this),
	                        new DatePickerDialog.OnDateSetListener() {

	                            @Override
	                            public void onDateSet(
	                                    DatePicker view,
	                                    int year,
	                                    int monthOfYear,
	                                    int dayOfMonth) {

	                                setStartYear(   FilterHelper.this, year);
	                                setStartMonth(  FilterHelper.this, monthOfYear + 1);
	                                setStartDay(    FilterHelper.this, dayOfMonth);
	                                ((Button)findViewById(R.id.sfa_report_fc_start)).setText(
	                                        String.format(
	                                                Locale.getDefault(),
	                                                "%04d/%02d/%02d",
	                                                getStartYear(FilterHelper.this),
	                                                getStartMonth(FilterHelper.this),
	                                                getStartDay(FilterHelper.this)));

	                                //期間選択の終了日付の調整
	                                refreshEndDate(FilterHelper.this);
	                            }
	                        },
	                        getStartYear(FilterHelper.this),
	                        getStartMonth(FilterHelper.this) - 1,
	                        getStartDay(FilterHelper.this)).show();
	            }
	        });

	        final Button end = (Button)this.activity.findViewById( R.id.sfa_report_fc_end);
	        // Same parsing and display as the start date. The end picker never changes the start,
	        // so only a start change runs adjustEndDate.
	        if ( to.equals( "")) {
	        	setEndDateToDefault();
	        } else {
	            endYear			= Integer.parseInt(to.substring(0, 4));
	            endMonth		= Integer.parseInt(to.substring(4, 6));
	            endDay			= Integer.parseInt(to.substring(6, 8));
	            end.setText( String.format(
	                    Locale.getDefault(),
	                    "%04d/%02d/%02d",
	                    getEndYear(FilterHelper.this),
	                    getEndMonth(FilterHelper.this),
	                    getEndDay(FilterHelper.this)));
	        }
	        end.setOnClickListener( new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                new DatePickerDialog(
	                        FilterHelper.getActivity(FilterHelper.this),
	                        new DatePickerDialog.OnDateSetListener() {

	                            @Override
	                            public void onDateSet(
	                                    DatePicker view,
	                                    int year,
	                                    int monthOfYear,
	                                    int dayOfMonth) {

	                                setEndYear(   FilterHelper.this, year);
	                                setEndMonth(  FilterHelper.this, monthOfYear + 1);
	                                setEndDay(    FilterHelper.this, dayOfMonth);
	                                ((Button)findViewById(R.id.sfa_report_fc_end)).setText(
	                                        String.format(
	                                                Locale.getDefault(),
	                                                "%04d/%02d/%02d",
	                                                getEndYear(FilterHelper.this),
	                                                getEndMonth(FilterHelper.this),
	                                                getEndDay(FilterHelper.this)));
	                            }
	                        },
	                        getEndYear(FilterHelper.this),
	                        getEndMonth(FilterHelper.this) - 1,
	                        getEndDay(FilterHelper.this)).show();
	            }
	        });

	        // Puts both dates back to not specified on the form only; nothing is saved until set
	        // is pressed.
	        final Button dateReset = (Button)this.activity.findViewById(R.id.sfa_report_fc_date_reset);
	        dateReset.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	resetStartDate(FilterHelper.this);
	            	resetEndDate(FilterHelper.this);
	            }
	        });
	    }

	    // [メソッド] 「リセット」ボタンの設定を行う
	    public final void setupResetButton() {
	        // Clears every key the form reads from preferences, then returns RESULT_OK with today
	        // like set does, without reading any widget.
	        final Button reset = (Button)this.activity.findViewById( R.id.button_reset);
	        reset.setOnClickListener( new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	saveFilterValue(FilterHelper.this, "TARGET",	"");
	            	saveFilterValue(FilterHelper.this, "TYPE",		"");
	            	saveFilterValue(FilterHelper.this, "FROM",		"");
	            	saveFilterValue(FilterHelper.this, "TO",		"");
	            	saveFilterValue(FilterHelper.this, "PJID",		"");
	            	saveFilterValue(FilterHelper.this, "UID",		"");
	            	saveFilterValue(FilterHelper.this, "MGID",		"");
	            	saveFilterValue(FilterHelper.this, "MGNM",		"");
	            	saveFilterValue(FilterHelper.this, "CMID",		"");
	            	saveFilterValue(FilterHelper.this, "CMNM",		"");
	    			final Intent data	= new Intent();
	    			data.putExtra("LogoutFlag",	false);
	    			data.putExtra("ErrorMsg",	"");
	    			data.putExtra("LibCommon",	libCommon);
	                // Today comes from the parsed tree; this button is only wired after
	                // renderScreen has found the tree non-null.
	                data.putExtra("Today",			getDepartmentTree(FilterHelper.this).getToday());
	    			getActivity(FilterHelper.this).setResult(Activity.RESULT_OK, data);
	    			getActivity(FilterHelper.this).finish();
	            }
	        });
	    }

	    // [メソッド] 「自分のみ」チェックボックスの設定を行う
	    public final void setupSelfCheckbox( boolean flag) {

	    	final CheckBox c	= (CheckBox)activity.findViewById( R.id.sfa_report_fc_self);
	    	c.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	onSelfChecked( FilterHelper.this, isChecked);
	            }
	        });
	    	// setChecked calls the listener only when the state really changes, so applySelfMode
	    	// may not run here; renderScreen calls it again once every spinner has its adapter.
	    	c.setChecked( flag);
	    }

	    // [メソッド] 「設定」ボタンの設定を行う
	    public final void setupSetButton() {

	        final Button setBtn = (Button)this.activity.findViewById( R.id.button_set);
	        setBtn.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

	                final CheckBox s	= (CheckBox)getActivity(FilterHelper.this).findViewById( R.id.sfa_report_fc_self);
	                // The checkbox alone decides TYPE: "self" when checked, "all" otherwise.
	                String val			= "all";
	                if ( s.isChecked() ) {
	                    val	= "self";
	                }
	                saveFilterValue(FilterHelper.this, "TYPE", val);

	                final Button start = (Button)getActivity(FilterHelper.this).findViewById(R.id.sfa_report_fc_start); 
	                String str		= start.getText().toString();
	                // The text is either the not-specified label, empty, or yyyy/MM/dd. Cutting at
	                // 0-4, 5-7 and 8-10 drops the slashes at indexes 4 and 7, giving the yyyyMMdd
	                // form that setupDateButtons parses.
	                if (!str.equals(getNotSpecified(FilterHelper.this)) && !str.equals("")) {
	                    str	= str.substring(0, 4) + str.substring(5,7) + str.substring(8, 10);
	                } else {
	                	str = "";
	                }
	                saveFilterValue(FilterHelper.this, "FROM", str);

	                final Button end = (Button)getActivity(FilterHelper.this).findViewById(R.id.sfa_report_fc_end); 
	                str	= end.getText().toString();
	                if (!str.equals(getNotSpecified(FilterHelper.this)) && !str.equals("")) {
	                    str	= str.substring(0, 4) + str.substring(5,7) + str.substring(8, 10);
	                } else {
	                	str = "";
	                }
	                saveFilterValue(FilterHelper.this, "TO", str);

	                final Spinner departmentSpinner	= (Spinner)getActivity(FilterHelper.this).findViewById( R.id.sfa_report_fc_department);
	                final Spinner userSpinner		= (Spinner)getActivity(FilterHelper.this).findViewById( R.id.sfa_report_fc_r_user);
	                final int dpos					= departmentSpinner.getSelectedItemPosition();
	                // Department position 0 saves an empty PJID; position n saves the id of
	                // project n-1.
	                final String pjid				= ( dpos > 0) ? getDepartmentTree(FilterHelper.this).getProject(dpos - 1).getInfo().getId() : "";
	                saveFilterValue(FilterHelper.this, "PJID", pjid);

	                final Spinner targetSpinner		= (Spinner)getActivity(FilterHelper.this).findViewById(R.id.sfa_report_fc_target);
	                final int nowpos				= targetSpinner.getSelectedItemPosition();
	                String strpos					= "";
	                // Inverse of setupTargetSpinner: positions 1, 2 and 3 save codes "2", "0" and
	                // "1", and position 0 saves an empty code.
	                switch (nowpos) {
	                case 0:
	                    strpos	= "";
	                    break;
	                case 1:
	                    strpos	= "2";
	                    break;
	                case 2:
	                    strpos	= "0";
	                    break;
	                case 3:
	                    strpos	= "1";
	                    break;
	                }
	                saveFilterValue(FilterHelper.this, "TARGET", strpos);

	                String uid	= "";
	                final int num = userSpinner.getSelectedItemPosition();
	                // With a department chosen, the user position indexes that department's
	                // members. With all departments it goes through userIdIndex; for example,
	                // projects A with users 1 and 2 and B with users 2 and 3 give the list not
	                // specified, 1, 2, 3, so position 3 reads key 2, which is user 3.
	                if ( num > 0) {
	                    if ( dpos > 0) {
	                        uid	= getDepartmentTree(FilterHelper.this).getProject(dpos - 1).getMember(num - 1).getId();
	                    }
	                    else {
	                    	if ( getUserIdIndex(FilterHelper.this) != null)
	                    		uid	= (String)getUserIdIndex(FilterHelper.this).get(num - 1);
	                    }
	                } 
	                saveFilterValue(FilterHelper.this, "UID", uid);

	                // Manager and customer come from the helper's fields, not from the text views.
	                saveFilterValue(FilterHelper.this, "MGID", getManagerId(FilterHelper.this));
	                saveFilterValue(FilterHelper.this, "MGNM", getManagerName(FilterHelper.this));

	                saveFilterValue(FilterHelper.this, "CMID", getCustomerId(FilterHelper.this));
	                saveFilterValue(FilterHelper.this, "CMNM", getCustomerName(FilterHelper.this));

	    			// Same result as reset, except that the values saved above are kept.
	    			final Intent data	= new Intent();
	    			data.putExtra("LogoutFlag",	false);
	    			data.putExtra("ErrorMsg",	"");
	    			data.putExtra("LibCommon",	libCommon);
	                data.putExtra("Today",			getDepartmentTree(FilterHelper.this).getToday());
	    			getActivity(FilterHelper.this).setResult(Activity.RESULT_OK, data);
	    			getActivity(FilterHelper.this).finish();
	            }
	        });
	    }

	    // [メソッド] 「対象」スピナーの設定を行う
	    public final void setupTargetSpinner(String name) {

	    	final Spinner  t    = (Spinner)activity.findViewById( R.id.sfa_report_fc_target);
	        ArrayAdapter<String> adapter   = new ArrayAdapter<>( activity, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource( R.layout.common_dropdown_item);
	        // Fixed labels; their order must match the code mapping below and in the set button.
	        adapter.add( "指定なし");
	        adapter.add( "未提出");
	        adapter.add( "下書き");
	        adapter.add( "未確認");
	        t.setAdapter( adapter);
	        // Maps the saved TARGET code back to a position; an empty or unknown code selects
	        // position 0.
	        switch (name) {
	        case "2":
	            t.setSelection( 1);
	            break;
	        case "0":
	            t.setSelection( 2);
	            break;
	        case "1":
	            t.setSelection( 3);
	            break;
	        default:
	            t.setSelection( 0);
	            break;
	        }
	    }

		/**
	     * スクリーン表示処理
		 * 	 データ取得に失敗している場合はエラーページへ遷移する
		 */
	    public final void renderScreen() {

			// The form is built only when parsing produced a tree with a non-empty display title;
			// otherwise the error page is shown with the message that parseResponse left.
			if ( (departmentTree != null) && (!departmentTree.getDisplayTitle().equals("")) ) {
				//	 画面の設定
				this.activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				this.activity.setContentView( R.layout.sfa_report_filter_condition);

		        // Navigation bar shows the report icon and the tree's display title.
		        libCommon.setNaviContents(	this.activity,
		        							BitmapFactory.decodeResource( this.activity.getResources(), R.drawable.icon_sfa_report),
		        							departmentTree.getDisplayTitle(),
		        							4);

		        //	メニュー処理の設定
				libCommon.setNaviListeners(	this.activity,
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													//	ホーム画面へ
													Intent intent = new Intent( SfaReportFilterCondition.this, SfaHome.class);
													// CLEAR_TOP returns to an existing home screen in
													// the task rather than stacking another one on top.
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													libCommon.startActivityForResultChecked( getActivity(FilterHelper.this), intent, 0, true);
												}
											},
	            		                    new View.OnClickListener() {
	            		                        // Reloads this screen from the server, so the
	            		                        // response passes through parseContent and
	            		                        // onContentLoaded again and the form is rebuilt.
	            		                        @Override
	            		                        public void onClick(View v) {
	            		                        	//	同じ子画面へ
	            		            				startLoad( R.string.url_sfa_report_filter, null);
	            		                        }
	            		                    });

	            //	検索式の設定
	            setupBackButton();
	            setupSetButton();
	            setupResetButton();
	            // Only the exact TYPE value "self" turns self mode on; empty or "all" leave it
	            // off.
	            boolean isSelf	= ( getPref("TYPE").equals("self"))? true : false;
	            setupSelfCheckbox(isSelf);
	            setupTargetSpinner(getPref("TARGET"));
	            // The department position must be known before the user list is built, because the
	            // users listed depend on it.
	            int pos	= setupDepartmentSpinner(getPref("PJID"));
	            setupUserSpinner(pos, getPref("UID"));
	            setupDateButtons(getPref("FROM"), getPref("TO"));
	            setupManagerButtons(getPref("MGID"), getPref("MGNM"));
	            setupCustomerButtons(getPref("CMID"), getPref("CMNM"));
                // Applied again after every spinner has an adapter, so the resets to position 0
                // and the hidden group hold even if the checkbox listener did not run during
                // setup.
                applySelfMode( isSelf);
			}
			else {
		    	// Shows the error page and reports a data-fetch failure with mode 4 and the same
		    	// message.
		    	String rslt = libCommon.getResultCode();
		        libCommon.showErrorPage(this.activity,
		                                rslt,
		                                "営業報告",
		                                this.message); 
		        libCommon.onLoginResult(4,
		        		                "データ取得エラー",
		        		                this.message);
			}
	    }

	    /**
	     * 終了日付をデフォルトに戻す
	     */
	    public final void setEndDateToDefault() {
			// Takes the default date so a later picker opens on today, while the button shows not
			// specified; the set button then saves an empty TO.
			endYear		= Integer.parseInt(SfaReportFilterCondition.getDefaultDate(SfaReportFilterCondition.this).substring(0, 4));
			endMonth	= Integer.parseInt(SfaReportFilterCondition.getDefaultDate(SfaReportFilterCondition.this).substring(4, 6));
			endDay		= Integer.parseInt(SfaReportFilterCondition.getDefaultDate(SfaReportFilterCondition.this).substring(6, 8));
			final Button end = (Button)this.activity.findViewById( R.id.sfa_report_fc_end); 
			end.setText(notSpecified);
	    }

	    /**
	     * 開始日付をデフォルトに戻す
	     */
	    public final void setStartDateToDefault() {
			// Same as setEndDateToDefault for the start; the set button saves an empty FROM for
			// this state.
			startYear	= Integer.parseInt(SfaReportFilterCondition.getDefaultDate(SfaReportFilterCondition.this).substring(0, 4));
			startMonth	= Integer.parseInt(SfaReportFilterCondition.getDefaultDate(SfaReportFilterCondition.this).substring(4, 6));
			startDay	= Integer.parseInt(SfaReportFilterCondition.getDefaultDate(SfaReportFilterCondition.this).substring(6, 8));
			
			final Button start = (Button)this.activity.findViewById( R.id.sfa_report_fc_start); 
	        start.setText( notSpecified);
	    }

	    /**
	     * フィルタ条件の値を保存する
	     * @param name	カラム名
	     * @param value	値
	     */
	    public final void saveFilter(String name, String value) {
	        // Writes to the same "sfa_report_filter" group that getPref reads from.
	        libCommon.saveUserInfoValue(this.activity, "sfa_report_filter", name, value);
	    }

	    /**
	     * 選択された部門に応じて「利用者」の選択肢を作成する
	     */
	    public final void populateUserSpinner(int pos, String uid) {

	        final Spinner u	= (Spinner)this.activity.findViewById( R.id.sfa_report_fc_r_user);
	        ArrayAdapter<String> adapter   = new ArrayAdapter<>( this.activity, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource( R.layout.common_dropdown_item);
	        // Position 0 is always not specified; users start at position 1.
	        adapter.add( notSpecified);
	        int cpos	= 0;
	    	// pos is a department spinner position, so the members of project pos-1 are listed,
	    	// and a matching uid at member j selects position j+1.
	    	if ( pos > 0) {
	        	for( int j = 0; j < departmentTree.getProject(pos - 1).getMemberCount(); j++){
		            String userid	= departmentTree.getProject( pos - 1).getMember(j).getId();
		            if ( userid.equals( uid) ) {
		                cpos	= j + 1;
		            }
		            adapter.add( departmentTree.getProject( pos - 1).getMember(j).getName());
	        	}
	    	}
	    	else {
		        //	利用者ID順リスト作成用Mapの作成
	            userIdIndex = new HashMap<>();
	            // Next free key in userIdIndex, which is also the user's position minus one.
	            int si	= 0;
	            for( int j = 0; j < departmentTree.getProjectCount(); j++){
		        	for( int k = 0; k < departmentTree.getProject(j).getMemberCount(); k++) {
		        		
		        		//	重複チェック
		        		String id = departmentTree.getProject(j).getMember(k).getId();
		        		// A user in several departments is listed only once, at its first
		        		// occurrence, and only that entry can match uid.
		        		if (!containsUserId(id)) {
		            		if ( id.equals( uid) ) {
		            			cpos = si + 1;
		            		}
		            		adapter.add( departmentTree.getProject( j).getMember(k).getName());
		            		// Keys stay dense from 0, which containsUserId and the set button
		            		// depend on.
		            		userIdIndex.put(si, id);
				        	si++;
		        		}
		        	}
	    		}
	    	}
            u.setAdapter( adapter);
            // cpos stays 0 when uid is not found.
            u.setSelection( cpos);
	    }

	    /**
	     * 「自分のみ」の場合は対象・部門・利用者の選択を解除して非表示にする
	     */
	    public final void applySelfMode(boolean isChecked) {

			// The spinners are the target, department and user lists, looked up by their ids.
			final Spinner     t = (Spinner)this.activity.findViewById(R.id.sfa_report_fc_target);
			final Spinner     u = (Spinner)this.activity.findViewById(R.id.sfa_report_fc_department);
			final Spinner     r = (Spinner)this.activity.findViewById(R.id.sfa_report_fc_r_user);
			Group cl= (Group)this.activity.findViewById( R.id.sfa_report_fc_dpt_mng);
			if (isChecked) {
				// Checking self mode clears target, department and user to not specified.
				// Unchecking shows the group again but does not restore the earlier choices.
				t.setSelection( 0);
				u.setSelection( 0);
				r.setSelection( 0);
			}
			// The group holding the department and related controls is hidden in self mode and
			// shown otherwise.
			cl.setVisibility( (isChecked) ? Group.GONE : Group.VISIBLE);
	    }

	    /**
	     * 顧客情報を設定する
	     * @param code	顧客ID
	     * @param name	顧客名
	     */
	    public final void setCustomer(String code, String name) {

	    	this.customerId		= code;
	    	this.customerName	= name;
	        // Only updates the field and the label; nothing is saved until set is pressed.
	        final TextView customer = (TextView)this.activity.findViewById( R.id.sfa_report_fc_customer);
	        customer.setText( name);
	    }

	    /**
	     * 期間選択の終了日付を開始日付と合わせる
	     */
	    public final void adjustEndDate() {

	        final Button end = (Button)this.activity.findViewById(R.id.sfa_report_fc_end); 
	        // An unset end date stays unset; only a shown end date is pulled forward.
	        if (end.getText().toString().equals(notSpecified)) {
	            return;
	        }

	        /* 開始日付と終了日付の補正 */
	        if ( this.startYear > this.endYear ) {
	        	this.endYear	= this.startYear;
	        	this.endMonth	= this.startMonth;
	        	this.endDay		= this.startDay;
	        }
	        else if ( this.startYear == this.endYear && this.startMonth > this.endMonth) {
	        	this.endMonth	= this.startMonth;
	        	this.endDay		= this.startDay;
	        }
	        else if ( this.startYear == this.endYear && this.startMonth == this.endMonth && this.startDay > this.endDay) {
	        	this.endDay		= this.startDay;
	        }
	        // The text is rewritten even when no branch changed anything.
	        end.setText( String.format(
	        		Locale.getDefault(),
	        		"%04d/%02d/%02d",
	        		this.getEndYear(FilterHelper.this),
	        		this.getEndMonth(FilterHelper.this),
	        		this.getEndDay(FilterHelper.this)));
	    }

	    /**
	     * 上司情報を設定する
	     * @param code			上司ID
	     * @param name			上司名
	     * @param customerCode	顧客ID
	     * @param customerName	顧客名
	     */
	    public final void setManager(String code, String name, String customerCode, String customerName) {

	    	this.managerId		= code;
	    	this.managerName	= name;
	        final TextView manager = (TextView)this.activity.findViewById(R.id.sfa_report_fc_manager);
	        manager.setText( name);
	        // The customer is replaced together with the manager: onActivityResult passes the
	        // customer that the manager picker returned, and the manager cancel button passes the
	        // current one.
	        setCustomer( customerCode, customerName);
	    }

	    /**
	     * レスポンス取得処理
	     * @param input	レスポンスストリーム
		 * @return		処理結果
	     */
	    public final int parseResponse(InputStream input) {
	    	String mes					= "";
			// The request's result code is mapped before the body is read; it decides whether the
			// body holds an error message or the department data.
			int rslt					= libCommon.mapResultCode( this.activity, libCommon.getResultCode());
	        // A new tree is made on every load, so data from an earlier load is dropped even if
	        // this one fails.
	        departmentTree				= new ProjectList();
	        this.message				= this.activity.getText(R.string.msg_data_default).toString();
	    	if (input != null) {
				// Codes 9, 2, 10 and 7 carry a server message in result/message, which is
				// URL-decoded into message; any other code parses the department tree.
				switch(rslt) {
				case 9:
				case 2:
				case 10:
				case 7:
					mes					= (new XmlParser()).parseText(input, "UTF-8", "result", "message");
					this.message		= libCommon.urlDecode( mes);
					break;
				default:
		        	if (!( departmentTree.parse( libCommon, input))) {
		        		// A tree that does not parse turns the result into -1, which showError
		        		// turns into the error page.
		        		rslt	= -1;
		        	} else {
		        		// The response's today replaces the value libCommon gave in onCreate, so
		        		// default dates follow the response.
		        		SfaReportFilterCondition.setDefaultDate(SfaReportFilterCondition.this, this.departmentTree.getToday());
		        	}
					break;
				}
	    	}
	    	else {
	    		// No stream: the error page is shown here and the mapped code is still returned
	    		// unchanged.
	    		libCommon.showErrorPage( this.activity,
						  					   	 libCommon.getResultCode(),
						  					   	 SfaReportFilterCondition.this.getText(R.string.emsg_0000).toString(),
	                      				   		 SfaReportFilterCondition.this.getText(R.string.emsg_1001).toString());
	    	}
			// The stream is closed whenever one was passed; a close failure is only printed and
			// does not change the result.
			if( input != null){
				try{
					input.close();
				}
				catch( IOException ioe){
					ioe.printStackTrace();
				}
			}
			return rslt;
	    }

	    /**
	     * エラー表示
	     * @param resultCode	通信処理の結果
		 * @return				判定結果
	    */
	    public final boolean showError(int resultCode) {

			// -1 and 8 show the error page, and 4 and 7 log out (7 with the server message from
			// parseResponse). Code 2 and any other code let renderScreen run, which shows the
			// error page itself if the tree has no title.
			switch( resultCode){
			case	-1:
				libCommon.showErrorPage( this.activity,
										 libCommon.getResultCode(),
										 getText(R.string.emsg_0000).toString(),
										 getText(R.string.emsg_1001).toString());
				return false;
			case	2:
				return true;
			case	4:
				logoutWithMessage( getText(R.string.emsg_0002).toString());
				return false;
			case	7:
				logoutWithMessage( this.message);
				return false;
			case	8:
				libCommon.showErrorPage( this.activity,
				  					   	 libCommon.getResultCode(),
				  					   	 getText(R.string.emsg_0000).toString(),
									   	 getText(R.string.emsg_1000).toString());
				return false;
			default:
				return true;
			}
		}

	}

	//
	// ****************************************************************************************
	// ライフサイクル初期処理
	// 	 画面を表示させる
	// ****************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {

        //	スーパークラスからの継承処理
		super.onCreate(savedInstanceState);
		// Without libCommon the helper is not created and nothing is loaded.
		if (libCommon == null) {
			return;
		}

		//	ヘルパークラスを生成
		if ( this.filterHelper == null) {
			// Created once; its constructor sets the cancelled default result right away.
			this.filterHelper	= new FilterHelper( this);
		}

        // Today from libCommon, used until parseResponse replaces it with the response's today.
        this.defaultDate = libCommon.getTodayDateString();

        //	サーバーから必要データを取得する
		//	サーバーリクエスト起動
        pendingModes.add( 3);
        // Two search modes are queued before starting; onSearchesFinished loads the filter page
        // once they are done.
        pendingModes.add( 4);
        startSearches();
	}

	//
	// ****************************************************************************************
	// [コールバックメソッド]
	// 	 エンティティ選択時の処理
	// 	 	エンティティを受け取って、画面に設定する
	// ****************************************************************************************
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

		String key	= "";
		String val	= "";
		String key2	= "";
		String val2	= "";
		String val3	= "";
		String val4	= "";
        // Picker replies are read only when data came back. The returned Filter is stored even
        // when the picker did not return OK, so the next open of that picker reuses it.
        if (data != null) {
            if (requestCode == 10) {
                key	= "CustomerId";
                val	= data.getStringExtra(key);
                key2= "CustomerName";
                val2= data.getStringExtra(key2);
    			if (data.getSerializableExtra("Filter") != null) {
    				this.customerResult	= (SearchCondition)data.getSerializableExtra("Filter");
    			}
            }
            else if (requestCode == 11) {
                key	= "ManagerId";
                val	= data.getStringExtra(key);
                key2= "ManagerName";
                val2= data.getStringExtra(key2);
                val3= data.getStringExtra("CustomerId");
                val4= data.getStringExtra("CustomerName");
    			if (data.getSerializableExtra("Filter") != null) {
    				this.managerResult	= (SearchCondition)data.getSerializableExtra("Filter");
    			}
            }
        }

        if ( this.filterHelper != null) {
            // A customer is applied only on OK with both id and name non-empty; otherwise the form
            // keeps its current customer.
            if ((requestCode == 10) && (resultCode == Activity.RESULT_OK)) {
                if ((val != null) && (!val.equals("")) && 
                		(val2 != null) && (!val2.equals(""))) {
	        		FilterHelper.applyCustomer( this.filterHelper, val, val2);
                }
            }
            else if ((requestCode == 11) && (resultCode == Activity.RESULT_OK)) {
                // A manager is applied only when the manager and the customer returned with it are
                // all non-empty, because applyManager also replaces the customer.
                if ((val != null) && (!val.equals(""))	&& 
                        (val2 != null) && (!val2.equals(""))) {
	                if ((val3 != null) && (!val3.equals("")) && 
	                        (val4 != null) && (!val4.equals(""))) {
	        	        FilterHelper.applyManager( this.filterHelper, val, val2, val3, val4);
	                }
                }
            }
        }
	}
}
