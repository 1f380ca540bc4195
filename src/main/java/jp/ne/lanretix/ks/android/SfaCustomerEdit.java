/*
 * Shows an editable customer form fetched from the server and posts the edited values back to a
 * register URL. onCreate takes the customer id into title and starts the searches.
 * onSearchesFinished then requests the edit form, and parseContent and onContentLoaded hand the
 * response to CustomerEditHelper, which parses it into a CustomerFormParser, checks the result
 * code and builds one view per form item. Each item view carries its FormItem as its tag, and that
 * tag is the shared state for everything else. Picker screens return through onActivityResult to
 * the helper's apply methods, the date dialog and project spinner edit tags in place, and the
 * register button reads every tagged view into request parameters for RegisterTask.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.event.ProgressDialog;

import app.xml.CustomerFormParser;
import app.xml.SearchCondition;

import app.form.FormViewBuilder;
import app.form.FormViewBuilder.FormItem;
import app.form.FormViewBuilder.FormSection;
import app.form.XmlParser;

public class SfaCustomerEdit extends BaseEditActivity {
	
	/**
	 * The single outstanding register request. It is cancelled and replaced on each register click
	 * and cancelled on Back.
	 */
	protected RegisterTask task = null;
	/**
	 * Created once in onCreate. Every callback checks it for null, so if onCreate returned early
	 * because libCommon was null, loading, parsing and picker results all do nothing.
	 */
	private CustomerEditHelper helper = null;
	
	@Override
	public void onSearchesFinished() {
		// An empty title means a new customer, so the form is requested without cmn_m_customer_id.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		if (title != null && !title.equals(""))	params.put("cmn_m_customer_id", title);
		
		startLoad(R.string.url_sfa_customer_edit, params);
	}
	
	@Override
	public void onContentLoaded(int result) {
		// The form is built only when handleErrorCode returns true. Codes that showed an error
		// page or logged out stop here.
		if (helper != null) {
			if (helper.handleErrorCode(result)) {
				helper.showForm();
			}
		}
	}
	
	@Override
	public int parseContent(InputStream content) {
		// With no helper the result is -1, the same code handleErrorCode turns into the error
		// page.
		return (helper != null) ? helper.parseResponse(content) : -1;
	}
	
	/**
	 * Results from the picker screens started by the select listeners: request code 12 is the KS
	 * user picker, 10 the customer picker and 11 the manager picker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Empty-string defaults keep the equals checks below away from null. An empty id later
		// means "apply nothing".
		String selectedUserId = "";
		String selectedUserName = "";
		String selectedCustomerId = "";
		String selectedCustomerName = "";
		String selectedDispSort = "";
		// Extras are read whatever the resultCode. A returned Filter therefore replaces
		// customerResult or managerResult even when the picker was cancelled, and the next picker
		// opening gets that filter back.
		if (data != null) {
			switch (requestCode) {
			// KSユーザ選択
			case 12:
				if (data.getCharSequenceExtra("UserId") != null)		selectedUserId = data.getCharSequenceExtra("UserId").toString();
				if (data.getCharSequenceExtra("UserName") != null)		selectedUserName = data.getCharSequenceExtra("UserName").toString();
				break;
			// 顧客選択
			case 10:
				if (data.getCharSequenceExtra("CustomerId") != null)	selectedCustomerId = data.getCharSequenceExtra("CustomerId").toString();
				if (data.getCharSequenceExtra("CustomerName") != null)	selectedCustomerName = data.getCharSequenceExtra("CustomerName").toString();
				if (data.getSerializableExtra("Filter") != null)		customerResult = (SearchCondition)data.getSerializableExtra("Filter");
				break;
			// 担当者選択
			case 11:
				// The manager picker answers with ManagerId and ManagerName, but they are stored
				// in the same user variables as the KS user case.
				if (data.getCharSequenceExtra("ManagerId") != null)		selectedUserId = data.getCharSequenceExtra("ManagerId").toString();
				if (data.getCharSequenceExtra("ManagerName") != null)	selectedUserName = data.getCharSequenceExtra("ManagerName").toString();
				if (data.getSerializableExtra("Filter") != null)		managerResult = (SearchCondition)data.getSerializableExtra("Filter");
				break;
			}
			// DispSort echoes the column index the select listener sent, which tells the helper
			// which item view to update.
			if (data.getCharSequenceExtra("DispSort") != null)		selectedDispSort = data.getCharSequenceExtra("DispSort").toString();
		}
		
		if (helper != null) {
			// A selection is applied only on RESULT_OK with a non-empty id. Clearing a value goes
			// through the clear listeners instead.
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				// KSユーザ選択
				case 12:
					if (!selectedUserId.equals(""))	helper.applyKsUserSelection(selectedDispSort, selectedUserId, selectedUserName);
					break;
				// 顧客選択
				case 10:
					if (!selectedCustomerId.equals(""))	helper.applyCustomerSelection(selectedDispSort, selectedCustomerId, selectedCustomerName);
					break;
				// 担当者選択
				case 11:
					if (!selectedUserId.equals(""))	helper.applyManagerSelection(selectedDispSort, selectedUserId, selectedUserName);
					break;
				}
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (libCommon == null) {
			return;
		}
		
		Intent intent = this.getIntent();
		
		// title holds the customer id rather than a heading. It is normalised to "" so later
		// equals checks are null-free.
		title = intent.getStringExtra("CustomerId");
		if (title == null)	title = "";
		
		String today = intent.getStringExtra("Today");
		if (today == null)	today = libCommon.getTodayDateString();
		
		if (helper == null)		helper = new CustomerEditHelper(this);
		pendingModes.add(3);
		pendingModes.add(4);
		startSearches();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so leaving with
			// Back stops a late finish or toast from a register request.
			if (task != null) {
				task.cancel(true);
			}
			task = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Owns the parsed form data, builds the item views and their listeners, and holds the state of
	 * the date dialog. It is an inner class, so it reads the outer activity's libCommon, title and
	 * filter fields directly.
	 */
	private class CustomerEditHelper {
		private BaseEditActivity activity = null;
		private FormViewBuilder viewBuilder = null;
		
		private String registerUrl = "";
		/**
		 * Reset to the default message on every parse and replaced by the decoded server message
		 * for the message-only result codes. handleErrorCode (code 7) and showForm both display
		 * it.
		 */
		private String errorMessage = "";
		
		/**
		 * Recreated on every parse. A null form or an empty title is what showForm treats as
		 * failure.
		 */
		private CustomerFormParser formData = null;
		
		/**
		 * Shared between the date item's button, its dialog and the DatePicker listener. year,
		 * month and day hold the dialog's current date as strings.
		 */
		private Button dateButton = null;
		private CheckBox dateCheckBox = null;
		/**
		 * True means the date is "not specified", which matches the dialog checkbox being checked.
		 */
		private boolean dateChecked = false;
		private String year = "";
		private String month = "";
		private String day = "";
		
		/**
		 * A RESULT_CANCELED result is set up front so that leaving by Back, or any finish before a
		 * successful register, reports cancel with LogoutFlag false. RegisterTask replaces it with
		 * RESULT_OK on success.
		 */
		public CustomerEditHelper(BaseEditActivity baseActivity) {
			this.activity = baseActivity;
			this.viewBuilder = new FormViewBuilder(baseActivity);
			
			Intent result = new Intent();
			result.putExtra("LogoutFlag", false);
			result.putExtra("ErrorMsg", "");
			result.putExtra("LibCommon", libCommon);
			baseActivity.setResult(RESULT_CANCELED, result);
		}
		
		/**
		 * 「戻る」ボタンリスナ
		 */
		private class BackButtonListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				activity.finish();
			}
		}
		
		/**
		 * 「登録」ボタンリスナ
		 */
		private class RegisterButtonListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				
				// Clearing messages and the item index first stops validation text from an earlier
				// click from piling up.
				viewBuilder.clearMessages();
				viewBuilder.resetItemIndex();
				
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				ConstraintLayout itemsLayout = (ConstraintLayout)activity.findViewById(R.id.sfa_customer_edit_items_layout);
				int viewCount = itemsLayout.getChildCount();
				// Every child of the items layout is visited. Group headers and dividers carry no
				// FormItem tag and are skipped.
				for (int viewIndex = 0; viewIndex < viewCount; viewIndex++) {
					View itemView = itemsLayout.getChildAt(viewIndex);
					FormItem item = (FormItem)itemView.getTag();
					if (item == null)	continue;
					
					viewBuilder.readValue(itemView, item);
					// Items that fail validation add no parameters. Whatever getMessages returns
					// afterwards decides whether the submit goes ahead.
					if (viewBuilder.validateItem(item, "")) {
						LinkedHashMap<String, String> itemParams = viewBuilder.buildRequestParams(item);
						// LinkedHashMap.put keeps a key's first insertion position but takes the
						// later item's value when two items produce the same key.
						for (Map.Entry<String, String> entry : itemParams.entrySet()) {
							params.put(entry.getKey(), entry.getValue());
						}
					}
				}
				
				String validationMessage = viewBuilder.getMessages();
				if (!validationMessage.equals("")) {
					Toast.makeText(activity, validationMessage, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The id is put after the item parameters, so it overrides any item value under
				// the same key. New customers send no id.
				if (!title.equals(""))	params.put("cmn_m_customer_id", title);
				String lockVersion = formData.getLockVersion();
				// The lock_version from the loaded form is sent back only when the form carried
				// one.
				if (!lockVersion.equals(""))	params.put("lock_version", lockVersion);
				
				// An earlier request is cancelled first, so only the latest task can reach
				// onPostExecute and finish the activity.
				if (task != null) {
					task.cancel(true);
				}
				task = null;
				
				registerUrl = libCommon.buildUrl(activity.getText(R.string.url_sfa_customer_register).toString());
				// execute is called with no arguments, because doInBackground uses the url and
				// params given to the constructor.
				task = new RegisterTask(activity, registerUrl, params);
				task.execute();
			}
		}
		
		/**
		 * 「顧客選択」ボタンリスナ
		 */
		private class CustomerSelectListener implements OnClickListener {
			/**
			 * The column index is sent as DispSort and comes back in the result, so
			 * onActivityResult updates the same item.
			 */
			private String columnIndex = "";
			public CustomerSelectListener(String columnIndex) {
				this.columnIndex = columnIndex;
			}
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				
				Intent intent = new Intent(SfaCustomerEdit.this, SfaCmnSelectEntityActivity.class);
				intent.putExtra("DispSort", columnIndex);
				intent.putExtra("SelectType", 3);	// 顧客
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_customer);
				// The last saved customerResult is passed so the picker reopens with its previous
				// search condition.
				intent.putExtra("Filter", customerResult);
				libCommon.startActivityForResultChecked(activity, intent, 10, true);
			}
		}
		
		/**
		 * 「顧客解除」ボタンリスナ
		 */
		private class CustomerClearListener implements OnClickListener {
			private String columnIndex = "";
			public CustomerClearListener(String columnIndex) {
				this.columnIndex = columnIndex;
			}
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				// Clearing reuses the selection path with empty values, so it also resets the
				// manager filter and the item with code 2 and group 132.
				applyCustomerSelection(columnIndex, "", "");
			}
		}
		
		/**
		 * 「担当者選択」ボタンリスナ
		 */
		private class ManagerSelectListener implements OnClickListener {
			private String columnIndex = "";
			public ManagerSelectListener(String columnIndex) {
				this.columnIndex = columnIndex;
			}
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				
				Intent intent = new Intent(SfaCustomerEdit.this, SfaCmnSelectEntityActivity.class);
				// Sends the id held by the customer item (code 2, group 100), or "" when no such
				// item exists.
				intent.putExtra("CustomerId", getCustomerValue());
				intent.putExtra("DispSort", columnIndex);
				intent.putExtra("SelectType", 4);	// 担当者
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_customer);
				intent.putExtra("Filter", managerResult);
				libCommon.startActivityForResultChecked(activity, intent, 11, true);
			}
		}
		
		/**
		 * 「担当者解除」ボタンリスナ
		 */
		private class ManagerClearListener implements OnClickListener {
			private String columnIndex = "";
			public ManagerClearListener(String columnIndex) {
				this.columnIndex = columnIndex;
			}
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				applyManagerSelection(columnIndex, "", "");
			}
		}
		
		/**
		 * 「担当者(KSユーザ)選択」ボタンリスナ
		 */
		private class KsUserSelectListener implements OnClickListener {
			private String columnIndex = "";
			public KsUserSelectListener(String columnIndex) {
				this.columnIndex = columnIndex;
			}
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				
				String projectId = getProjectValue();
				// Because an empty project becomes "0", getProjectNameById searches the project
				// list for "0" instead of returning the not-specified text.
				if (projectId.isEmpty()) {
					projectId = "0";
				}
				
				Intent intent = new Intent(SfaCustomerEdit.this, SfaCmnSelectEntityActivity.class);
				intent.putExtra("SelectType", 1);	// KS担当者
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_customer);
				intent.putExtra("ProjectId", projectId);
				intent.putExtra("ProjectName", getProjectNameById(projectId));
				// The alt value (display text) of the item with code 1 and group 139 is passed as
				// the search string.
				intent.putExtra("SearchString", getSearchString());
				intent.putExtra("DispSort", columnIndex);
				libCommon.startActivityForResultChecked(activity, intent, 12, true);
			}
		}
		
		/**
		 * 「担当者(KSユーザ)解除」ボタンリスナ
		 */
		private class KsUserClearListener implements OnClickListener {
			private String columnIndex = "";
			public KsUserClearListener(String columnIndex) {
				this.columnIndex = columnIndex;
			}
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				applyKsUserSelection(columnIndex, "", "");
			}
		}
		
		/**
		 * 派生コントロール取得用.
		 * @return  顧客IDが設定されている場合はそれを、なければ空文字を返す。
		 */
		private String getCustomerValue() {
			// The first view tagged with code 2 and group 100 supplies the value. The result is ""
			// when no such view exists.
			String result = "";
			View customerView = findViewByCodeAndGroup("2", "100");
			if (customerView != null) {
				FormItem customerItem = (FormItem)customerView.getTag();
				result = customerItem.getValue2();
			}
			return result;
		}
		
		/**
		 * 派生コントロール取得用.
		 * @return  担当者の表示値が設定されている場合はそれを、なければ空文字を返す。
		 */
		private String getSearchString() {
			String result = "";
			// Looks up the item with code 1 and group 139 and returns its alt value, not its id.
			View managerView = findViewByCodeAndGroup("1", "139");
			if (managerView != null) {
				FormItem managerItem = (FormItem)managerView.getTag();
				result = managerItem.getAltValue();
			}
			return result;
		}
		
		/**
		 * 派生コントロール取得用.
		 * @return  プロジェクトIDが設定されている場合はそれを、なければ空文字を返す。
		 */
		private String getProjectValue() {
			String result = "";
			// Looks up the item with code 1 and group 1. Its value is the project id that the
			// spinner listener writes.
			View projectView = findViewByCodeAndGroup("1", "1");
			if (projectView != null) {
				FormItem projectItem = (FormItem)projectView.getTag();
				result = projectItem.getValue2();
			}
			return result;
		}
		
		/**
		 * プロジェクトIDからプロジェクト名を取得する.
		 * formDataから取得する。
		 * 
		 * @param projectId  取得対象のプロジェクトID
		 * @return プロジェクト名(取得できなかった場合は空文字)
		 */
		private String getProjectNameById(String projectId)
		{
			// A linear scan returns the name of the first project whose id matches. An unknown id
			// yields "", while an empty id yields the not-specified text.
			String result = "";
			
			if (!projectId.equals("")) {
				int count = formData.getProjects().size();
				for (int index = 0; index < count; index++) {
					if (formData.getProjectId(index).equals(projectId)) {
						result = formData.getProjectName(index);
						break;
					}
				}
			} else {
				// プロジェクト未選択の場合は未指定の文言
				result = getString(R.string.common_notspecified);
			}
			
			return result;
		}
		
		/**
		 * アイテムの第1階層項目番号から対応ビューを返す.
		 * @param columnIndex  対応する{@link FormItem#getColumnIndex()}の値
		 * @return  対応するビュー。見つからなかった場合は{@code null}。
		 */
		private View findViewByColumnIndex(String columnIndex) {
			// A linear scan over the layout's children that skips untagged views and returns the
			// first item with an equal column index. A column index that was never built, for
			// example because createItemView returned null, yields null and callers then do
			// nothing.
			ConstraintLayout itemsLayout = (ConstraintLayout)activity.findViewById(R.id.sfa_customer_edit_items_layout);
			int viewCount = itemsLayout.getChildCount();
			for (int viewIndex = 0; viewIndex < viewCount; viewIndex++) {
				View itemView = itemsLayout.getChildAt(viewIndex);
				if (itemView == null)	continue;
				
				FormItem item = (FormItem)itemView.getTag();
				if (item == null)	continue;
				
				String viewItemIndex = item.getColumnIndex();
				if (columnIndex.equals(viewItemIndex))	return itemsLayout.getChildAt(viewIndex);
			}
			return null;
		}
		
		/**
		 * アイテム、グループの識別コードから対応ビューを返す.
		 * @param itemCode  対応するアイテム識別コード
		 * @param groupType  対応するグループ種別
		 * @return  対応するビュー。見つからなかった場合は{@code null}。
		 */
		private View findViewByCodeAndGroup(String itemCode, String groupType) {
			// Matches both the item code and the group type, and the first match wins. Both
			// arguments are compared with equals, so neither may be null.
			ConstraintLayout itemsLayout = (ConstraintLayout)activity.findViewById(R.id.sfa_customer_edit_items_layout);
			int viewCount = itemsLayout.getChildCount();
			for (int viewIndex = 0; viewIndex < viewCount; viewIndex++) {
				View itemView = itemsLayout.getChildAt(viewIndex);
				if (itemView == null)	continue;
				
				FormItem item = (FormItem)itemView.getTag();
				if (item == null)	continue;
				
				String viewItemCode = item.getCode();
				String viewGroupType = item.getGroupType();
				if (itemCode.equals(viewItemCode) && groupType.equals(viewGroupType))	return itemsLayout.getChildAt(viewIndex);
			}
			return null;
		}
		
		/**
		 * 顧客選択アクティビティからの戻り値による画面更新.
		 * @param columnIndex  対応する第1階層項目番号
		 * @param customerId  [CustomerId]  戻ってきた選択中顧客ID
		 * @param customerName  [CustomerName]  選択中顧客名
		 */
		public void applyCustomerSelection(String columnIndex, String customerId, String customerName) {
			// カスタムフォーム表示値の更新
			View itemView = findViewByColumnIndex(columnIndex);
			// Nothing happens when no view has this column index. Otherwise the manager filter,
			// this item and the dependent item below are all updated together.
			if (itemView != null) {
				// カスタムフィルタ保持値の更新
				managerResult.setSecondaryName("");
				// The manager filter's customer list is rebuilt to hold just the chosen customer,
				// under key "0", or left empty on clear, so the next manager picker opens scoped
				// to this selection.
				managerResult.clearCustomers();
				if (!(customerId == null || customerId.equals("")))
					managerResult.addCustomer("0", customerId, customerName);
				
				FormItem item = (FormItem)itemView.getTag();
				item.setValue(customerId);
				item.setAltValue(customerName);
				((TextView)itemView.findViewById(R.id.custom_value)).setText(customerName);
				
				// The clear button shows only while a customer is set. customerId is dereferenced
				// here, so callers pass "" rather than null.
				itemView.findViewById(R.id.custom_customer_reject).setVisibility((customerId.equals("")) ? View.GONE : View.VISIBLE);
				
				// 担当者リセット
				itemView = findViewByCodeAndGroup("2", "132");
				// Any customer change, including clearing it, empties the item with code 2 and
				// group 132.
				if (itemView != null) {
					item = (FormItem)itemView.getTag();
					item.setValue("");
					item.setAltValue("");
					((TextView)itemView.findViewById(R.id.custom_value)).setText("");
					
					View reject = itemView.findViewById(R.id.custom_manager_reject);
					// That dependent item may be built as either a manager row or a KS user row,
					// so whichever reject button exists is hidden.
					if (reject == null) reject = itemView.findViewById(R.id.custom_ksuser_reject);
					if (reject != null) reject.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * KSユーザ選択アクティビティからの戻り値による画面更新.
		 * @param columnIndex  対応する第1階層項目番号
		 * @param userId  [UserId] 戻ってきた選択中ユーザID
		 * @param userName  [UserName] 選択中ユーザ名
		 */
		public void applyKsUserSelection(String columnIndex, String userId, String userName) {
			// カスタムフォーム表示値の更新
			View itemView = findViewByColumnIndex(columnIndex);
			if (itemView != null) {
				FormItem item = (FormItem)itemView.getTag();
				item.setValue(userId);
				item.setAltValue(userName);
				((TextView)itemView.findViewById(R.id.custom_value)).setText(userName);
				
				// Clearing passes an empty id, which hides the reject button. A real id shows it.
				itemView.findViewById(R.id.custom_ksuser_reject).setVisibility((userId.equals("")) ? View.GONE : View.VISIBLE);
			}
		}
		
		/**
		 * 担当者選択アクティビティからの戻り値による画面更新.
		 * @param columnIndex  対応する第1階層項目番号
		 * @param managerId  戻ってきた選択中担当者ID
		 * @param managerName  選択中担当者名
		 */
		public void applyManagerSelection(String columnIndex, String managerId, String managerName)
		{
			// カスタムフォーム表示値の更新
			View itemView = findViewByColumnIndex(columnIndex);
			if (itemView != null) {
				FormItem item = (FormItem)itemView.getTag();
				item.setValue(managerId);
				item.setAltValue(managerName);
				((TextView)itemView.findViewById(R.id.custom_value)).setText(managerName);
				
				// Same pattern as the KS user row, but with the manager row's reject button.
				itemView.findViewById(R.id.custom_manager_reject).setVisibility((managerId.equals("")) ? View.GONE : View.VISIBLE);
			}
		}
		
		/**
		 * サーバから返却されたデータをパースし、内部変数に格納する.
		 * @param content  パース対象のXMLデータを含むストリーム
		 * @return  結果コード(ストリームが無い場合は-1)
		 */
		private int parseResponse(InputStream content) {
			// The code comes from libCommon's last result code, not from the stream. formData and
			// errorMessage are reset on every call, so a message-only or failed response leaves an
			// empty form.
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			formData = new CustomerFormParser();
			errorMessage = activity.getText(R.string.msg_data_default).toString();
			
			if (content == null) {
				// A missing stream is -1 whatever the server code was.
				resultCode = -1;
			} else if (resultCode == 9) {
				// For codes 9, 2, 10 and 7 the body holds only a result message, which is decoded
				// into errorMessage. For code 2, handleErrorCode returns true, and showForm then
				// finds an empty title and shows the error page with this message.
				XmlParser resultParser = new XmlParser();
				errorMessage = libCommon.urlDecode(resultParser.parseText(content, "UTF-8", "result", "message"));
			} else if (resultCode == 2) {
				XmlParser resultParser = new XmlParser();
				errorMessage = libCommon.urlDecode(resultParser.parseText(content, "UTF-8", "result", "message"));
			} else if (resultCode == 10) {
				XmlParser resultParser = new XmlParser();
				errorMessage = libCommon.urlDecode(resultParser.parseText(content, "UTF-8", "result", "message"));
			} else if (resultCode == 7) {
				XmlParser resultParser = new XmlParser();
				errorMessage = libCommon.urlDecode(resultParser.parseText(content, "UTF-8", "result", "message"));
			} else {
				// Every other code is parsed as a form. A parse failure becomes -1, which leads to
				// the error page.
				if (!formData.parse(libCommon, content)) {
					resultCode = -1;
				}
			}
			
			// The stream is closed here on every non-null path. A failure to close is only
			// printed.
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return resultCode;
		}
		
		/**
		 * 結果コードに応じた対応を取る.
		 * @param status  結果コード
		 * @return  エラー画面表示またはログアウトを行った場合は{@code false}、それ以外は{@code true}
		 */
		protected boolean handleErrorCode(int status) {
			// -1 and 8 show an error page and 4 and 7 log out, all returning false. 0, 2 and any
			// unlisted code return true and go on to showForm.
			switch (status) {
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			case 0:
			case 2:
				return true;
			case 4:
				activity.logoutWithMessage(getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				// Code 7 logs out with the message parsed from the server response rather than a
				// fixed string.
				activity.logoutWithMessage(errorMessage);
				return false;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			}
			return true;
		}
		
		/**
		 * 取得したFormのデータから画面コンポーネントを作成し、画面を表示する。
		 */
		@SuppressLint("InflateParams")
		protected void showForm() {
			// An empty title is the failure signal, which is how message-only codes reach the
			// error page even though handleErrorCode returned true.
			if (formData == null || formData.getTitle().equals("")) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.sfa_customer_title).toString(), errorMessage);
				libCommon.onLoginResult(4, getText(R.string.emsg_0004).toString(), errorMessage);
				return;
			}

			// 画面初期化
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// The edit layout must be set before the findViewById calls below and before
			// buildItemViews looks up the items layout.
			activity.setContentView(R.layout.sfa_customer_edit);
			libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_customer), formData.getTitle(), 4);
			libCommon.setNaviListeners(activity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SfaCustomerEdit.this, SfaHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The home navigation starts SfaHome with CLEAR_TOP through the checked
					// starter, using request code 0.
					libCommon.startActivityForResultChecked(activity, intent, 0, true);
				}
			}, null);

			// ボタンにイベントリスナをセット
			activity.findViewById(R.id.button_back).setOnClickListener(new BackButtonListener());
			activity.findViewById(R.id.button_register).setOnClickListener(new RegisterButtonListener());
			
			// Item views are built last, after the navigation bar and buttons are wired.
			buildItemViews();
		}
		
		@SuppressLint("InflateParams")
		private void buildItemViews() {
			// Groups are laid out in order, each with a header. From the second group on, a
			// divider goes above the header and is chained below the previous last view.
			// lastItemView always holds the bottom-most view, so each new view is constrained
			// under it.
			ConstraintLayout itemsLayout = (ConstraintLayout)activity.findViewById(R.id.sfa_customer_edit_items_layout);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams marginLayoutParams = new ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
			ViewGroup.LayoutParams dividerLayoutParams = new ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, 1);
			// The placeholder is never attached. The first header is constrained to the layout
			// instead, and every later view anchors to a real view.
			View lastItemView = new View(activity);
			
			int groupCount = formData.getGroupCount();
			for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
				FormSection group = formData.findGroup(groupIndex);
				
				// 段落見出しと区切り線
				View groupView = viewBuilder.createGroupView(inflater, group.getName());
				// A missing header is replaced by an empty view so the chain keeps an anchor with
				// an id.
				if (groupView == null)	groupView = new View(activity);
				groupView.setId(ViewCompat.generateViewId());
				itemsLayout.addView(groupView, marginLayoutParams);
				if (groupIndex > 0) {
					View groupDivider = inflater.inflate(R.layout.common_divider, null);
					groupDivider.setId(ViewCompat.generateViewId());
					itemsLayout.addView(groupDivider, dividerLayoutParams);
					
					libCommon.constrainViewChain(itemsLayout, groupView, groupDivider, lastItemView);
				} else {
					libCommon.constrainToLayout(itemsLayout, groupView);
				}
				lastItemView = groupView;
				
				int itemCount = group.getItemCount();
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
					FormItem item = group.findItemByNumber(itemIndex);
					// The loop stops at the first missing item number, so later numbers in the
					// same group are not shown.
					if (item == null)		break;
					
					// プロジェクト選択プルダウン
					if (item.getCode().equals("1") && item.getGroupType().equals("1")) {
						// プルダウン選択肢設定
						int projectCount = formData.getProjects().size();
						// One choice per project, with the id as label and the name as
						// description. An item with no value is preset to the first project's id.
						for (int projectIndex = 0; projectIndex < projectCount; projectIndex++) {
							item.addChoice();
							item.setChoiceLabel(projectIndex, formData.getProjectId(projectIndex));
							item.setChoiceDescription(projectIndex, formData.getProjectName(projectIndex));
							if (projectIndex == 0) {
								if (item.getValue2().equals(""))	item.setValue(formData.getProjectId(projectIndex));
							}
						}
					} else if (item.getCode().equals("1") && item.getGroupType().equals("107")) {
						// Forced to type 14 so bindItemAction attaches the date dialog. A stored
						// date is shown through toSlashDate, and no stored date shows the
						// not-specified text with dateChecked set.
						item.setItemType("14");	// 日付選択ビューとして扱う
						String value = item.getValue2();
						dateChecked = value.equals("");
						value = dateChecked ? activity.getString(R.string.common_notspecified) : viewBuilder.toSlashDate(value);
						item.setValue(value);
					// 担当者は、無効指定の場合は値をクリアする
					} else if (item.getItemType().equals("11") && item.getAltValue().equals("false")) {
						// A KS user item whose alt value is the literal "false" is emptied before
						// binding.
						item.setAltValue("");
						item.setValue("");
					}
					
					String code = item.getCode();
					String groupType = item.getGroupType();
					String itemType = item.getItemType();
					String itemName = item.getFormat();
					String inputData = item.getNote();
					int rank = item.getRank();
					// The item's format becomes the view name and its note the input data. When no
					// view comes back, the item is not added and lastItemView stays unchanged.
					View itemView = viewBuilder.createItemView(inflater, code, groupType, itemType, itemName, inputData, rank);
					if (itemView == null)	itemView = groupView;
					else {
						viewBuilder.bindValue(itemView, item, inflater);
						bindItemAction(itemView, item);
						// The FormItem tag is what the lookups, the listeners and the register
						// loop all rely on.
						itemView.setTag(item);
						itemView.setId(ViewCompat.generateViewId());
						itemsLayout.addView(itemView, marginLayoutParams);
						libCommon.constrainViewBelow(itemsLayout, itemView, lastItemView);
						lastItemView = itemView;
					}
				}
			}
		}
		
		@SuppressLint("InflateParams")
		private void bindItemAction(View view, FormItem item) {
			// Dispatches on item type: 12 customer, 13 manager and 11 KS user rows get select and
			// clear listeners, and 14 gets the date dialog. The project spinner is matched by code
			// and group only when none of these types applies.
			String itemType = item.getItemType();
			String columnIndex = item.getColumnIndex();
			String code = item.getCode();
			String groupType = item.getGroupType();
			
			if (itemType.equals("12")) {
				((Button)view.findViewById(R.id.custom_customer_select)).setOnClickListener(new CustomerSelectListener(columnIndex));
				((Button)view.findViewById(R.id.custom_customer_reject)).setOnClickListener(new CustomerClearListener(columnIndex));
			} else if (itemType.equals("13")) {
				((Button)view.findViewById(R.id.custom_manager_select)).setOnClickListener(new ManagerSelectListener(columnIndex));
				((Button)view.findViewById(R.id.custom_manager_reject)).setOnClickListener(new ManagerClearListener(columnIndex));
			} else if (itemType.equals("11")) {
				((Button)view.findViewById(R.id.custom_ksuser_select)).setOnClickListener(new KsUserSelectListener(columnIndex));
				((Button)view.findViewById(R.id.custom_ksuser_reject)).setOnClickListener(new KsUserClearListener(columnIndex));
			} else if (itemType.equals("14")) {
				final Button valueButton = (Button)view.findViewById(R.id.custom_value);
				String value = valueButton.getText().toString();
				String title = item.getLabel();
				String customTitle = item.getCustomTitle();
				if (!customTitle.equals(""))	title = customTitle;
				
				// A set value is split at fixed offsets, which assumes a four-digit year, slash,
				// two-digit month, slash, two-digit day. Any shorter text would throw here.
				if (!value.equals(activity.getString(R.string.common_notspecified))) {
					year = value.substring(0, 4);
					month = value.substring(5, 7);
					day = value.substring(8, 10);
				} else {
					// "Not specified" starts from today. One is added to the month because
					// Calendar months are zero-based, and the result is unpadded, so March gives
					// "3".
					Calendar calendar = Calendar.getInstance();
					year = String.valueOf(calendar.get(Calendar.YEAR));
					month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
					day = String.valueOf(calendar.get(Calendar.DATE));
				}
				
				final String dialogTitle = title;
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						LayoutInflater inflater = activity.getLayoutInflater();
						View view = inflater.inflate(R.layout.custom_date1, null);
						DatePicker datePicker = (DatePicker)view.findViewById(R.id.custom_datepicker);
						dateCheckBox = (CheckBox)view.findViewById(R.id.custom_checkbox);
						dateCheckBox.setChecked(dateChecked);
						// While the date is unset, every opening of the dialog starts at today
						// rather than the last picked date.
						if (dateChecked) {
							Calendar calendar = Calendar.getInstance();
							year = String.valueOf(calendar.get(Calendar.YEAR));
							month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
							day = String.valueOf(calendar.get(Calendar.DATE));
						}
						// The month goes back to zero-based for the picker. Integer.valueOf reads
						// both a padded "03" and an unpadded "3".
						datePicker.init(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), new DatePicker.OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view, int _year, int _month, int _day) {
								// Padding to four, two and two digits keeps the OK text in the
								// same slash format the offsets above parse.
								year = String.format(Locale.getDefault(), "%1$04d", _year);
								month = String.format(Locale.getDefault(), "%1$02d", _month + 1);
								day = String.format(Locale.getDefault(), "%1$02d", _day);
							}
						});
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(dialogTitle);
						builder.setView(view);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String value = getString(R.string.common_notspecified);
								// OK writes the checkbox state back to dateChecked and puts either
								// the not-specified text or year/month/day on dateButton. Cancel
								// changes nothing.
								dateChecked = dateCheckBox.isChecked();
								if (!dateChecked)	value = year + "/" + month + "/" + day;
								dateButton.setText(value);
							}
						});
						builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.create().show();
					}
				};
				// dateButton is a single field, so the OK handler writes to the button most
				// recently bound here.
				dateButton = valueButton;
				dateButton.setOnClickListener(onClickListener);
			// プロジェクトが選択されたら担当者(KSユーザ)選択を有効化
			} else if (code.equals("1") && groupType.equals("1")) {
				Spinner spinner = (Spinner)view.findViewById(R.id.custom_value);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// A Spinner reports its initial selection once after layout. Skipping that
					// first call keeps form loading from wiping the KS user item.
					boolean suppressNext = true;
					
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						if (suppressNext) {
							suppressNext = false;
						} else {
							// プロジェクトの保持値を更新
							View itemView = findViewByCodeAndGroup("1", "1");
							if (itemView != null) {
								FormItem item = (FormItem)itemView.getTag();
								if (item != null) {
									String projectId = "";
									// Position 0 maps to an empty project id, and position p maps
									// to project p-1, so position 2 gives the second project's id.
									if (position > 0)	projectId = formData.getProjects().get(position - 1).getId();
									item.setValue(projectId);
									itemView.setTag(item);
								}
							}
							
							// プロジェクト切り替え時は担当者をリセット
							itemView = findViewByCodeAndGroup("1", "139");
							if (itemView != null) {
								FormItem item = (FormItem)itemView.getTag();
								if (item != null) {
									item.setAltValue("");
									item.setValue("");
									itemView.setTag(item);
									((TextView)itemView.findViewById(R.id.custom_value)).setText("");
									
									itemView.findViewById(R.id.custom_ksuser_reject).setVisibility(View.GONE);
									itemView.findViewById(R.id.custom_ksuser_select).setEnabled(position > 0);
								}
							}
						}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) { }
				});
			}
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private class RegisterTask extends AsyncTask<String, Integer, String[]> {
		Activity activity = null;
		String url = "";
		LinkedHashMap<String, String> params = null;
		ProgressDialog progressDialog = null;

		public RegisterTask(Activity activity, String url, LinkedHashMap<String, String> params) {
			this.activity = activity;
			this.url = url;
			this.params = params;
		}

		@Override
		protected String[] doInBackground(String... urls) {
			InputStream content = libCommon.fetchStreamWithRetry(activity, session, url, params, 3);
			
			String[] result = null;
			if (content != null) {
				XmlParser resultParser = new XmlParser();
				// parseArray yields the message, customer id and customer name in that order,
				// matching indices 0, 1 and 2 in onPostExecute.
				result = resultParser.parseArray(content, "UTF-8", "result", "message", "cmn_m_customer_id", "customer_name");
				try {
					content.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The session is disconnected after every attempt, including when no stream came back.
			session.disconnect();
			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// With no result the dialog closes and nothing else happens, so the user can press
			// register again.
			if (result != null && helper != null) {
				String statusCode = libCommon.getResultCode();
				// Only mapped code 0 counts as success. The caller then gets RESULT_OK with the
				// decoded message, the id and the decoded name, and the screen finishes. Any other
				// code toasts the message and keeps the form open.
				if (libCommon.mapResultCode(activity, statusCode) == 0) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("resultMessage", libCommon.urlDecode(result[0]));
					intent.putExtra("CustomerId", result[1]);
					intent.putExtra("CustomerName", libCommon.urlDecode(result[2]));
					activity.setResult(RESULT_OK, intent);
					activity.finish();
				} else {
					Toast.makeText(activity, libCommon.urlDecode(result[0]), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Created in onPreExecute so the dialog appears on the UI thread before the background
			// fetch starts.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowwriting).toString());
			progressDialog.show();
		}
	}
}
