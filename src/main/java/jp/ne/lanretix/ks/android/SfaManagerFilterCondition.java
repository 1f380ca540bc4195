/*
 * Shows and edits the search conditions for a manager list, using the filter object and helpers
 * inherited from BaseFilterActivity. onCreate creates the inner FilterView, queues 3 in
 * pendingModes and starts the inherited searches; onSearchesFinished then loads the screen
 * definition from R.string.url_sfa_manager_filter. parseContent hands the response stream to
 * FilterView.handleResponse, whose status codes are the ones FilterView.showError switches on
 * before onContentLoaded builds the screen. Picker screens for customers, owners and projects
 * return through onActivityResult. The set and reset buttons put the filter into a RESULT_OK
 * intent and finish.
 */
package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.form.XmlParser;

import app.xml.ProjectHeader;
import app.xml.SearchCondition;

public class SfaManagerFilterCondition extends BaseFilterActivity {
	/**
	 * Created only in onCreate, and only when libCommon is present, so every callback below checks
	 * it for null and does nothing without it.
	 */
	public FilterView	 conditionView=null;

	@Override
	public void onSearchesFinished() {
		// Runs after the searches started in onCreate are done, so the filter and picker state
		// exist before the screen definition is requested.
		startLoad(R.string.url_sfa_manager_filter, null);
	}

	@Override
	public void onContentLoaded(int loadtype) {
		
		if (conditionView != null) {
			// showError returns true for code 2 and any code it does not list, so only those build
			// the screen. For example, -1 shows an error page and builds nothing.
			if (conditionView.showError(loadtype)) {
				conditionView.buildScreen();
			}
		}
	}
	
	@Override
	public int parseContent(InputStream stream) {
		// -1 is also what handleResponse returns for a missing or unparsable stream, so a missing
		// view looks the same as a failed load.
		int resultcode=-1;
		
		if (conditionView != null) {
			resultcode = conditionView.handleResponse(stream);
		}
		
		return	resultcode;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class sees the result first; after that the extras are read.
		super.onActivityResult(requestCode, resultCode, data);
		
		// Stays null when the picker returns no "Entities" extra. The apply methods then show an
		// empty string, because getTextData returns "" for null.
		ArrayList<HashMap<Integer, String>> entities = null;
		
		if (data != null) {
			if (data.getSerializableExtra("Entities") != null) {
				entities = (ArrayList<HashMap<Integer, String>>) data.getSerializableExtra("Entities");
			}

			// Only the customer picker (request 10) gets its "Filter" stored. This happens even on
			// a cancelled result, and setupCustomerField sends it back on the next customer
			// selection.
			if (data.getSerializableExtra("Filter") != null && requestCode == 10) {
				customerResult = (SearchCondition)data.getSerializableExtra("Filter");
			}
		}

		if (conditionView != null) {
			// These request codes match the ones the select buttons pass to
			// startActivityForResultChecked: 10 for customers, 12 for owners and 33 for projects.
			// Any result other than RESULT_OK leaves the filter and the shown text unchanged.
			if (requestCode == 10 && resultCode == RESULT_OK) {
				conditionView.applyCustomerList(entities);
			} else if (requestCode == 12 && resultCode == RESULT_OK) {
				conditionView.applyOwnerList(entities);
			} else if (requestCode == 33 && resultCode == RESULT_OK) {
				conditionView.applyProjectList(entities);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without libCommon no view is created and no searches start, so the later callbacks find
		// conditionView null.
		if (libCommon == null) {
			return;
		}

		if (conditionView == null) {
			conditionView = new FilterView();
		}

		// 3 is queued in pendingModes before startSearches is called.
		pendingModes.add(3);
		startSearches();
	}
	

	/**
	 * Holds the parsed screen header and the last server message, builds the form from them plus
	 * the inherited filter, and writes user edits back into filter.
	 */
	public class FilterView {

		private	BaseFilterActivity activity;
		private ProjectHeader screenInfo = null;
		private String message = "";
		
		private FilterView() {
			super();
			
			// Sets a RESULT_CANCELED result at once. If the user leaves by the back button or by
			// system back before pressing set, the caller still gets these extras with a cancel.
			activity = SfaManagerFilterCondition.this;
			Intent it = new Intent();
			it.putExtra("LogoutFlag", false);
			it.putExtra("ErrorMsg", "");
			it.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, it);
		}
	
		private boolean loadScreenInfo(InputStream stream) {
			// Each call replaces screenInfo with a new header. A failed parse still leaves a
			// non-null object, and buildScreen then decides by its title.
			screenInfo = new ProjectHeader();
			return	screenInfo.parseHeader(libCommon, stream);
		}

		/**
		 * Joins the value under key 2 of each map with ", ". For example, maps holding "A" and "B"
		 * give "A, B"; a null or empty list gives "".
		 */
		private String getTextData(List<HashMap<Integer, String>> nameList) {
			StringBuilder sb = new StringBuilder();

			if ((nameList != null) && (nameList.size() > 0)) {
				for (HashMap<Integer, String> map : nameList) {
					sb.append(sb.toString().equals("")? "": ", ");
					sb.append(map.get(2));
				}
			}

			return	sb.toString();
		}

		private void buildScreen() {
			// The form is built only when a header exists and its title is non-empty. Otherwise
			// the error page shows the message that handleResponse stored.
			if ((screenInfo != null) && (!screenInfo.getDisplayTitle().equals(""))) {
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The layout must be set before any findViewById call in the setup methods below.
				activity.setContentView(R.layout.sfa_manager_filter_condition);
				
				libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_manager), screenInfo.getDisplayTitle(), 4);
				libCommon.setNaviListeners(activity, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The home icon goes to GwHome or SfaHome depending on isGateway.
						// CLEAR_TOP is set, and request code 0 is not handled in onActivityResult.
						Intent it = new Intent(activity, isGateway? GwHome.class: SfaHome.class);
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, it, 0, true);
					}
				}, null);

				setupBackButton();
				setupSetButton();
				setupResetButton();

				// Each field pairs a label from the header with the current value held in filter.
				setupNameField(screenInfo.getManagerName(), filter.getSearchValue());
				setupCustomerField(screenInfo.getCustomerId(), filter.getSecondaryName(), filter.getCustomers());
				setupOwnerField(screenInfo.getOwner(), filter.getOwners());
				setupProjectField(screenInfo.getProjectId(), filter.getProjects());
				setupDepartmentField(screenInfo.getDepartment(), filter.getDepartment());
				setupPhoneField(screenInfo.getPhoneNumber(), filter.getPhoneNumber());
			} else {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.sfa_manager_title).toString(), message);
				libCommon.onLoginResult(4, getText(R.string.emsg_0004).toString(), message);
			}
		}

		private void setupBackButton() {
			Button btn;
			
			btn = (Button)activity.findViewById(R.id.button_back);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					activity.finish();
				}
			});
		}

		private void setupNameField(String titleName, String valueName) {
			TextView textview;
			EditText editview;

			// The layout's own label is replaced only by a non-empty title.
			if ((titleName != null) && (!titleName.equals(""))) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_title_name);
				textview.setText(titleName);
			}

			editview = (EditText)activity.findViewById(R.id.sfa_manager_filter_value_name);
			// Edits reach filter only when the field loses focus. The set button reads the field
			// again, so text typed without leaving the field is still saved.
			editview.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						filter.setSearchValue(((EditText)v).getText().toString());
					}
				}
			});
			editview.setText(valueName);
		}

		private void setupCustomerField(String titleCustomer, String valueNameCustomer, List<HashMap<Integer, String>> cutomerList) {
			TextView textview;
			Button button;
			EditText editview;

			if ((titleCustomer != null) && (!titleCustomer.equals(""))) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_title_customer_name);
				textview.setText(titleCustomer);
			}

			editview = (EditText)activity.findViewById(R.id.sfa_manager_filter_value_customer_name);
			editview.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						filter.setSecondaryName(((EditText)v).getText().toString());
					}
				}
			});
			editview.setText(valueNameCustomer);

			// With no customers selected, the value view keeps its layout text.
			if ((cutomerList != null) && (cutomerList.size() > 0)) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_value_customer);
				textview.setText(getTextData(cutomerList));
			}

			button = (Button)activity.findViewById(R.id.sfa_manager_filter_select_customer);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					Intent itCustomer = new Intent(activity, SfaCmnSelectEntityActivity.class);
					// SelectType 3 with multiple selection, opened with the current customers
					// preselected and the stored customer search condition; its result comes back
					// as request 10.
					itCustomer.putExtra("SelectType", 3);
					itCustomer.putExtra("SingleSelect", false);
					itCustomer.putExtra("IconResource", R.drawable.icon_sfa_manager);
					itCustomer.putExtra("SelectedList", filter.getCustomers());
					itCustomer.putExtra("Filter", customerResult);
					itCustomer.putExtra("isGw", isGateway);
					libCommon.startActivityForResultChecked(activity, itCustomer, 10, true);
				}
			});
			button = (Button)activity.findViewById(R.id.sfa_manager_filter_unselect_customer);
			button.setOnClickListener(new OnClickListener() {
						
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					// Clears the selection in filter and on screen without leaving the form; the
					// caller gets the change only through set.
					filter.clearCustomers();
					((TextView)activity.findViewById(R.id.sfa_manager_filter_value_customer)).setText("");
				}
			});
		}

		private void applyCustomerList(ArrayList<HashMap<Integer, String>> enitities) {
			// Unlike the setup method, this rewrites the text even for an empty list, so picking
			// nothing clears the shown names.
			filter.setCustomers(enitities);
			
			((TextView)activity.findViewById(R.id.sfa_manager_filter_value_customer)).setText(getTextData(enitities));
		}

		/**
		 * cutomerList holds the owner selection here. The picker is opened without a "Filter"
		 * extra, unlike the customer picker.
		 */
		private void setupOwnerField(String titleOwner, List<HashMap<Integer, String>> cutomerList) {
			TextView textview;
			Button button;

			if ((titleOwner != null) && (!titleOwner.equals(""))) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_title_owner);
				textview.setText(titleOwner);
			}

			if ((cutomerList != null) && (cutomerList.size() > 0)) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_value_owner);
				textview.setText(getTextData(cutomerList));
			}

			button = (Button)activity.findViewById(R.id.sfa_manager_filter_select_owner);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					Intent itOwner = new Intent(activity, SfaCmnSelectEntityActivity.class);
					// SelectType 1, multiple selection; the result comes back as request 12.
					itOwner.putExtra("SelectType", 1);
					itOwner.putExtra("SingleSelect", false);
					itOwner.putExtra("IconResource", R.drawable.icon_sfa_manager);
					itOwner.putExtra("SelectedList", filter.getOwners());
					itOwner.putExtra("isGw", isGateway);
					libCommon.startActivityForResultChecked(activity, itOwner, 12, true);
				}
			});
			button = (Button)activity.findViewById(R.id.sfa_manager_filter_unselect_owner);
			button.setOnClickListener(new OnClickListener() {
						
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					filter.clearOwners();
					((TextView)activity.findViewById(R.id.sfa_manager_filter_value_owner)).setText("");
				}
			});
		}

		private void applyOwnerList(ArrayList<HashMap<Integer, String>> enitities) {
			filter.setOwners(enitities);
			((TextView)activity.findViewById(R.id.sfa_manager_filter_value_owner)).setText(getTextData(enitities));
		}

		private void setupProjectField(String titleProject, List<HashMap<Integer, String>> cutomerList) {
			TextView textview;
			Button button;

			if ((titleProject != null) && (!titleProject.equals(""))) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_title_project);
				textview.setText(titleProject);
			}

			if ((cutomerList != null) && (cutomerList.size() > 0)) {
				// Builds the same comma-joined key 2 values that getTextData would return, inline.
				StringBuilder	buffer = new StringBuilder();
				for (HashMap<Integer, String> map : cutomerList) {
					buffer.append((!buffer.toString().equals(""))? ", ": "");
					buffer.append(map.get(2));
				}
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_value_project);
				textview.setText(buffer.toString());
			}
			
			button = (Button)activity.findViewById(R.id.sfa_manager_filter_select_project);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					Intent itProject = new Intent(activity, SfaCmnSelectEntityActivity.class);
					// SelectType 2, multiple selection; the result comes back as request 33.
					itProject.putExtra("SelectType", 2);
					itProject.putExtra("SingleSelect", false);
					itProject.putExtra("IconResource", R.drawable.icon_sfa_manager);
					itProject.putExtra("SelectedList", filter.getProjects());
					itProject.putExtra("isGw", isGateway);
					libCommon.startActivityForResultChecked(activity, itProject, 33, true);
				}
			});
			button = (Button)activity.findViewById(R.id.sfa_manager_filter_unselect_project);
			button.setOnClickListener(new OnClickListener() {
						
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					filter.clearProjects();
					((TextView)activity.findViewById(R.id.sfa_manager_filter_value_project)).setText("");
				}
			});
		}

		private void applyProjectList(ArrayList<HashMap<Integer, String>> enitities) {
			filter.setProjects(enitities);
			((TextView)activity.findViewById(R.id.sfa_manager_filter_value_project)).setText(getTextData(enitities));
		}

		private void setupDepartmentField(String titleDepartment, String valueDepartment) {
			TextView textview;
			EditText editview;

			if ((titleDepartment != null) && (!titleDepartment.equals(""))) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_title_department);
				textview.setText(titleDepartment);
			}

			editview = (EditText)activity.findViewById(R.id.sfa_manager_filter_value_department);
			// Same rule as the name field: the department reaches filter when focus leaves, and
			// the set button reads it again.
			editview.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						filter.setDepartment(((EditText)v).getText().toString());
					}
				}
			});
			editview.setText(valueDepartment);
		}

		private void setupPhoneField(String titlePhone, String valuePhone) {
			TextView textview;
			EditText editview;

			if ((titlePhone != null) && (!titlePhone.equals(""))) {
				textview = (TextView)activity.findViewById(R.id.sfa_manager_filter_title_phonenumber);
				textview.setText(titlePhone);
			}

			editview = (EditText)activity.findViewById(R.id.sfa_manager_filter_value_phonenumber);
			// Same focus-loss rule for the phone number, which the set button also reads again.
			editview.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						filter.setPhoneNumber(((EditText)v).getText().toString());
					}
				}
			});
			editview.setText(valuePhone);
		}

		private void setupSetButton() {
			Button button;
			button = (Button)activity.findViewById(R.id.button_set);

			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					// All four text fields are read again because their focus listeners fire only
					// when focus leaves them.
					filter.setSearchValue(((EditText)activity.findViewById(R.id.sfa_manager_filter_value_name)).getText().toString());
					filter.setSecondaryName(((EditText)activity.findViewById(R.id.sfa_manager_filter_value_customer_name)).getText().toString());
					filter.setDepartment(((EditText)activity.findViewById(R.id.sfa_manager_filter_value_department)).getText().toString());
					filter.setPhoneNumber(((EditText)activity.findViewById(R.id.sfa_manager_filter_value_phonenumber)).getText().toString());

					// The filter is saved under these keys only when mode is 0; in any other mode
					// it is only returned.
					if (mode == 0) {
						saveFilterSettings("sfa_manager_filter", "MANAGER_LIST_FILTER", filter);
					}

					Intent	itResult=new Intent();

					itResult.putExtra("LogoutFlag", false);
					itResult.putExtra("ErrorMsg", "");
					itResult.putExtra("LibCommon", libCommon);
					// screenInfo is non-null here, because the buttons are wired only inside
					// buildScreen's successful branch.
					itResult.putExtra("Today", screenInfo.getToday());
					itResult.putExtra("Filter", filter);
					// Replaces the RESULT_CANCELED result set in the constructor.
					activity.setResult(RESULT_OK, itResult);
					activity.finish();
				}
			});
		}

		private void setupResetButton() {
			Button button;
			button = (Button)activity.findViewById(R.id.button_reset);

			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					if (mode == 0) {
						// In mode 0 the saved filter is overwritten with null before
						// filter.resetAll runs.
						saveFilterSettings("sfa_manager_filter", "MANAGER_LIST_FILTER", null);
					}
					filter.resetAll();
					Intent	itResult=new Intent();

					itResult.putExtra("LogoutFlag", false);
					itResult.putExtra("ErrorMsg", "");
					itResult.putExtra("LibCommon", libCommon);
					itResult.putExtra("Today", screenInfo.getToday());
					// Reset also returns RESULT_OK, so the caller gets the cleared filter rather
					// than a cancel.
					itResult.putExtra("Filter", filter);
					activity.setResult(RESULT_OK, itResult);
					activity.finish();
				}
			});
		}

		public boolean showError(int type) {
			boolean refresh = false;
			// Codes -1 and 8 show error pages with fixed texts; 4 logs out with a fixed message; 7
			// logs out with the server's message. Code 2 and every unlisted code, including 9 and
			// 10, return true. For 9 or 10 the header was not parsed, so on a first load
			// buildScreen finds screenInfo null and shows the server message on the error page.
			switch (type) {
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				break;
			case 2:
				refresh = true;
				break;
			case 4:
				logoutWithMessage(getText(R.string.emsg_0002).toString());
				break;
			case 7:
				logoutWithMessage(message);
				break;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				break;
			default:
				refresh = true;
				break;
			}
			return refresh;
		}

		public int handleResponse(InputStream stream) {
			// The status comes from libCommon's stored result code, mapped for this activity, not
			// from the stream contents.
			int statuscode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			
			// Reset on every response, so an earlier server message is never shown for a later
			// error.
			message = getText(R.string.msg_data_default).toString();
			
			// A null stream gives -1 whatever the mapped code was.
			if (stream != null) {
				switch (statuscode) {
				case 2:
				case 7:
				case 9:
				case 10:
					// These codes carry a message instead of screen data.
					XmlParser parser = new XmlParser();
					// The text is taken from the message element under result and URL-decoded
					// before use.
					message = libCommon.urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
					break;
				default:	//Parse XML.
					// Any other status is read as screen data, and a parse failure turns it into
					// -1.
					if (!loadScreenInfo(stream)) statuscode = -1;
					break;
				}
			}
			else statuscode = -1;

			// The stream is closed here on every path with a stream; a close failure is only
			// printed and does not change the returned status.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			return statuscode;
		}
	}
}
