package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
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
import app.xml.SearchCondition;
import app.xml.TicketHeader;

/**
 * The activity that edits the filter conditions of the SFA goods list.<br>
 *
 */
public class SfaGoodsFilterCondition extends BaseFilterActivity {
	public FilterView filterView = null;

	/**
	 * This initializes the UI elements of the activity.<br>
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		if (libCommon == null) {
			return;
		}
		// An existing holder is kept rather than replaced, which preserves its header and message.
		if (filterView == null) {
			filterView = new FilterView(this);
		}
		pendingModes.add(3);
		// The content load is started from onSearchesFinished, not here.
		startSearches();
	}

	/**
	 * Initiate event calling.<br>
	 */
	@Override
	public void onSearchesFinished() {
		startLoad(R.string.url_sfa_goods_filter, null);
	}

	/**
	 * Status checking.<br>
	 * @param status Response status.
	 */
	@Override
	public void onContentLoaded(int status) {
		if (filterView != null) {
			// Content is rendered only when the status was not handled as an error.
			if (FilterView.handleStatus(filterView, status)) {
				FilterView.showContent(filterView);
			}
		}
	}

	/**
	 * Parse the input stream.<br>
	 * @param inputStream InputStream data from wireless communication interface.
	 * @return Status of response.
	 */
	@Override
	public int parseContent(InputStream inputStream) {
		// Without a holder the status stays -1, which is shown as the generic error page.
		int status = -1;
		if (filterView != null) {
			status = FilterView.parseResponseOf(filterView, inputStream);
		}
		return status;
	}

	/**
	 * This function is called when an activity on top of this activity finished.<br>
	 * @param requestCode The request identifier
	 * @param resultCode The result identifier to return the result status
	 * @param intent The intent data to return as a result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// This stays null when the result has no "Entities" extra. The apply methods then store
		// null and show an empty string.
		ArrayList<HashMap<Integer, String>> latestEntities = null;
		if (intent != null) {
			if (intent.getSerializableExtra("Entities") != null) {
				latestEntities = (ArrayList<HashMap<Integer, String>>) intent.getSerializableExtra("Entities");
			}
			// The returned search condition is kept only for the customer selection. It is passed
			// back into the next customer selection.
			if (intent.getSerializableExtra("Filter") != null) {
				if (requestCode == 10) {
					customerResult = (SearchCondition) intent.getSerializableExtra("Filter");
				}
			}
		}
		if (filterView != null) {
			// Results are applied only on RESULT_OK. The request codes must match the ones used
			// when the selections are started: 12 for owners, 33 for projects and 10 for
			// customers.
			if (requestCode == 12 && resultCode == RESULT_OK) {
				FilterView.applyOwners(filterView, latestEntities);
			}
			else if (requestCode == 33 && resultCode == RESULT_OK) {
				FilterView.applyProjects(filterView, latestEntities);
			}
			else if (requestCode == 10 && resultCode == RESULT_OK) {
				FilterView.applyCustomers(filterView, latestEntities);
			}
		}
	}

	/**
	 * Inner class of "SfaGoodsFilterCondition"
	 *
	 */
	public class FilterView {
		/**
		 * This holds the parsed ticket header and the last server message. The static methods only
		 * forward to the instance methods.
		 */
		public BaseFilterActivity activity;
		public String message;
		public TicketHeader header;

		/**
		 * Constructor of "FilterView".<br>
		 * @param activity The parent activity of this object.
		 */
		public FilterView(BaseFilterActivity activity) {
			header = null;
			message = "";
			this.activity = activity;
			Intent theResult = new Intent();
			theResult.putExtra("LogoutFlag", false);
			theResult.putExtra("ErrorMsg", "");
			theResult.putExtra("LibCommon", libCommon);
			// Until Set or Reset replaces it, the result is RESULT_CANCELED with these extras.
			// Leaving through the back button or the system back key therefore reports a cancel
			// that still carries libCommon.
			this.activity.setResult(RESULT_CANCELED, theResult);
		}

		/**
		 * Returns the parent activity.<br>
		 * @param view The view object owned by the parent activity.
		 * @return The parent activity.
		 */
		public static BaseFilterActivity getActivity(FilterView view) {
			return view.activity;
		}

		/**
		 * This get the ticket header.<br>
		 * @param view The view object owned by the parent activity.
		 * @return The ticket header related to the page title.
		 */
		public static TicketHeader getTicketHeader(FilterView view) {
			return view.header;
		}

		/**
		 * Display content.<br>
		 * @param view The view object owned by the parent activity.
		 */
		public static void showContent(FilterView view) {
			view.renderLayout();
		}

		/**
		 * Set customer selected.<br>
		 * @param view The view object owned by the parent activity.
		 * @param customers Customers selected in the selection activity.
		 */
		public static void applyCustomers(FilterView view, ArrayList<HashMap<Integer, String>> customers) {
			view.updateCustomers(customers);
		}

		/**
		 * Set owner selected.<br>
		 * @param view The view object owned by the parent activity.
		 * @param owners Owners selected in the selection activity.
		 */
		public static void applyOwners(FilterView view, ArrayList<HashMap<Integer, String>> owners) {
			view.updateOwners(owners);
		}

		/**
		 * Set project selected.<br>
		 * @param view The view object owned by the parent activity.
		 * @param projects Projects selected in the selection activity.
		 */
		public static void applyProjects(FilterView view, ArrayList<HashMap<Integer, String>> projects) {
			view.updateProjects(projects);
		}

		/**
		 * Parse data.<br>
		 * @param view The view object owned by the parent activity.
		 * @param inputStream Data from wireless communication interface.
		 * @return The status of response.
		 */
		public static int parseResponseOf(FilterView view, InputStream inputStream) {
			return view.parseResponse(inputStream);
		}

		/**
		 * Show the status.<br>
		 * @param view The view object owned by the parent activity.
		 * @param status The status of response.
		 * @return True when the content can be shown, false when an error was handled.
		 */
		public static boolean handleStatus(FilterView view, int status) {
			return view.showStatusError(status);
		}

		/**
		 * Create the ticket header.<br>
		 * @param inputStream Data from wireless communication interface.
		 * @return True for success and False for failure.
		 */
		public final boolean parseTicketHeader(InputStream inputStream) {
			// The old header is replaced before parsing, even if the parse then fails.
			header = new TicketHeader();
			return header.parse(libCommon, inputStream);
		}

		/**
		 * Concatenate names of data selected.<br>
		 * @param entities The data selected from the previous activity.
		 * @return The name of data selected as string.
		*/
		public final String buildNames(List<HashMap<Integer, String>> entities) {
			StringBuilder names = new StringBuilder();
			// A null or empty list gives an empty string.
			if (entities != null) {
				if (entities.size() > 0) {
					for (HashMap<Integer, String> entity : entities) {
						// A separator is added only when the builder already holds text. For names
						// "A" and "B" this gives "A, B". If an earlier name is empty, no separator
						// is added before the next one.
						names.append(names.toString().equals("")? "" : ", ").append(entity.get(2));
					}
				}
			}
			return names.toString();
		}

		/**
		 * Binds the back button.<br>
		 */
		public final void bindBackButton() {
			Button button = (Button)activity.findViewById(R.id.button_back);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					FilterView.getActivity(FilterView.this).finish();
				}
			});
		}

		/**
		 * Calls the layout for specifying the customers.<br>
		 * @param label Label for the layout and displayed on UI.
		 * @param value Customer name entered through the layout.
		 * @param entities Customers already selected.
		 */
		public final void bindCustomerFields(String label, String value, List<HashMap<Integer, String>> entities) {
			if (label != null && !label.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_goods_filter_title_customer_name)).setText(label);
			}
			EditText text = (EditText)activity.findViewById(R.id.sfa_goods_filter_value_customer_name);
			// The typed text reaches the filter only when the field loses focus, not on each
			// keystroke.
			text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (! hasFocus) {
						// This updates the secondary name, the free-text customer value,
						// separately from the selected customer list.
						filter.setSecondaryName(((EditText)view).getText().toString());
					}
				}
			});
			text.setText(value);
			// With no selection the label keeps its layout text. This differs from
			// updateCustomers, which always overwrites it.
			if (entities != null) {
				if (entities.size() > 0) {
					((TextView)activity.findViewById(R.id.sfa_goods_filter_value_customer)).setText(buildNames(entities));
				}
			}

			Button button = (Button)activity.findViewById(R.id.sfa_goods_filter_select_customer);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					Intent intent = new Intent(SfaGoodsFilterCondition.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 3);
					intent.putExtra("SingleSelect", false);
					intent.putExtra("IconResource", R.drawable.icon_sfa_goods);
					intent.putExtra("SelectedList", filter.getCustomers());
					intent.putExtra("Filter", customerResult);
					// Request code 10 routes the result to applyCustomers in onActivityResult.
					libCommon.startActivityForResultChecked(FilterView.getActivity(FilterView.this), intent, 10, true);
				}
			});

			Button button1 = (Button)activity.findViewById(R.id.sfa_goods_filter_unselect_customer);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					// Both the filter and the shown names are cleared, so the screen matches the
					// filter.
					filter.clearCustomers();
					((TextView)FilterView.getActivity(FilterView.this).findViewById(R.id.sfa_goods_filter_value_customer)).setText("");
				}
			});
		}

		/**
		 * Calls the layout for goods code.<br>
		 * @param label Label for the layout and displayed on UI.
		 * @param value Input string through the layout.
		 */
		public final void bindCodeFields(String label, String value) {
			if (label != null && ! label.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_goods_filter_title_code)).setText(label);
			}
			EditText edit = (EditText)activity.findViewById(R.id.sfa_goods_filter_value_code);
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (! hasFocus) {
						filter.setGoodsCode(((EditText)view).getText().toString());
					}
				}
			});
			edit.setText(value);
		}

		/**
		 * Calls the layout for goods family.<br>
		 * @param label Label for the layout and displayed on UI.
		 * @param value Input string through the layout.
		 */
		public final void bindFamilyFields(String label, String value) {
			if (label != null && ! label.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_goods_filter_title_family)).setText(label);
			}
			EditText edit = (EditText)activity.findViewById(R.id.sfa_goods_filter_value_family);
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (! hasFocus) {
						filter.setGoodsFamily(((EditText)view).getText().toString());
					}
				}
			});
			edit.setText(value);
		}

		/**
		 * Calls the layout for goods name.<br>
		 * @param label Label for the layout and displayed on UI.
		 * @param value Input string through the layout.
		 */
		public final void bindNameFields(String label, String value) {
			if (label != null && ! label.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_goods_filter_title_name)).setText(label);
			}
			EditText edit = (EditText)activity.findViewById(R.id.sfa_goods_filter_value_name);
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (! hasFocus) {
						filter.setSearchValue(((EditText)view).getText().toString());
					}
				}
			});
			edit.setText(value);
		}

		/**
		 * Calls the layout for specifying the owners.<br>
		 * @param label Label for the layout and displayed on UI.
		 * @param entities Owners already selected.<br>
		 */
		public final void bindOwnerFields(String label, List<HashMap<Integer, String>> entities) {
			if (label != null && ! label.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_goods_filter_title_owner)).setText(label);
			}
			if (entities != null) {
				if (entities.size() > 0) {
					((TextView)activity.findViewById(R.id.sfa_goods_filter_value_owner)).setText(buildNames(entities));
				}
			}

			Button button = (Button)activity.findViewById(R.id.sfa_goods_filter_select_owner);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					Intent intent = new Intent(SfaGoodsFilterCondition.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 1);
					intent.putExtra("SingleSelect", false);
					intent.putExtra("IconResource", R.drawable.icon_sfa_goods);
					intent.putExtra("SelectedList", filter.getOwners());
					// Request code 12 routes the result to applyOwners in onActivityResult.
					libCommon.startActivityForResultChecked(FilterView.getActivity(FilterView.this), intent, 12, true);
				}
			});

			Button button1 = (Button)activity.findViewById(R.id.sfa_goods_filter_unselect_owner);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					filter.clearOwners();
					((TextView)FilterView.getActivity(FilterView.this).findViewById(R.id.sfa_goods_filter_value_owner)).setText("");
				}
			});
		}

		/**
		 * Calls the layout for specifying the projects.<br>
		 * @param label Label for the layout and displayed on UI.
		 * @param entities Projects already selected.<br>
		 */
		public final void bindProjectFields(String label, List<HashMap<Integer, String>> entities) {
			if (label != null && ! label.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_goods_filter_title_project)).setText(label);
			}
			if (entities != null) {
				if (entities.size() > 0) {
					StringBuilder names = new StringBuilder();
					for (HashMap<Integer, String> entity : entities) {
						// This uses the same joining rule as buildNames, with the name taken from
						// key 2.
						names.append(names.toString().equals("")? "" : ", ").append(entity.get(2));
					}
					((TextView)activity.findViewById(R.id.sfa_goods_filter_value_project)).setText(names.toString());
				}
			}

			Button button = (Button)activity.findViewById(R.id.sfa_goods_filter_select_project);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					Intent intent = new Intent(SfaGoodsFilterCondition.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 2);
					intent.putExtra("SingleSelect", false);
					intent.putExtra("IconResource", R.drawable.icon_sfa_goods);
					intent.putExtra("SelectedList", filter.getProjects());
					// Request code 33 routes the result to applyProjects in onActivityResult.
					libCommon.startActivityForResultChecked(FilterView.getActivity(FilterView.this), intent, 33, true);
				}
			});

			Button button1 = (Button)activity.findViewById(R.id.sfa_goods_filter_unselect_project);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					filter.clearProjects();
					((TextView)FilterView.getActivity(FilterView.this).findViewById(R.id.sfa_goods_filter_value_project)).setText("");
				}
			});
		}

		/**
		 * Calling the layout for reset button.<br>
		 */
		public final void bindResetButton() {
			Button button = (Button)activity.findViewById(R.id.button_reset);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					// Settings are saved only when mode is 0. Reset saves null before clearing the
					// filter, and the result still carries the now-empty filter.
					if (mode == 0) {
						saveFilterSettings("sfa_goods_filter", "GOODS_LIST_FILTER", null);
					}
					filter.resetAll();
					Intent theResult = new Intent();
					theResult.putExtra("LogoutFlag", false);
					theResult.putExtra("ErrorMsg", "");
					theResult.putExtra("LibCommon", libCommon);
					// The header is not null here, because these buttons are bound only after
					// renderLayout has passed its header check.
					theResult.putExtra("Today", FilterView.getTicketHeader(FilterView.this).getToday());
					theResult.putExtra("Filter", filter);
					FilterView.getActivity(FilterView.this).setResult(RESULT_OK, theResult);
					FilterView.getActivity(FilterView.this).finish();
				}
			});
		}

		/**
		 * Calling the layout for set button.<br>
		 */
		public final void bindSetButton() {
			Button button = (Button)activity.findViewById(R.id.button_set);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FilterView.getActivity(FilterView.this).hideKeyboard();
					// This saves the current filter before it is returned. Only fields that have
					// already lost focus have been copied into it.
					if (mode == 0) {
						saveFilterSettings("sfa_goods_filter", "GOODS_LIST_FILTER", filter);
					}
					Intent theResult = new Intent();
					theResult.putExtra("LogoutFlag", false);
					theResult.putExtra("ErrorMsg", "");
					theResult.putExtra("LibCommon", libCommon);
					theResult.putExtra("Today", FilterView.getTicketHeader(FilterView.this).getToday());
					theResult.putExtra("Filter", filter);
					FilterView.getActivity(FilterView.this).setResult(RESULT_OK, theResult);
					FilterView.getActivity(FilterView.this).finish();
				}
			});
		}

		/**
		 * Render all the layouts.<br>
		 */
		public final void renderLayout() {
			// A missing header or an empty title means there is nothing to show. Returning here
			// skips setContentView, so none of the fields or buttons below are bound. A parsed
			// status of 2 reaches this point with no header and shows the server message.
			if (header == null || header.getDisplayTitle().equals("")) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.sfa_goods_title).toString(), message);
				libCommon.onLoginResult(4, getText(R.string.emsg_0004).toString(), message);
				return;
			}
			// The soft keyboard stays hidden when the screen first appears, until a field is
			// tapped.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			activity.setContentView(R.layout.sfa_goods_filter_condition);
			libCommon.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_goods), header.getDisplayTitle(), 4);
			libCommon.setNaviListeners(activity, new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(SfaGoodsFilterCondition.this, SfaHome.class);
					// FLAG_ACTIVITY_CLEAR_TOP drops the activities above an existing SfaHome
					// instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					libCommon.startActivityForResultChecked(FilterView.getActivity(FilterView.this), intent, 0, true);
				}
			}, null);
			// Binding must follow setContentView, because every bind method looks up views in this
			// layout.
			bindBackButton();
			bindSetButton();
			bindResetButton();
			// Header values supply the labels and filter values supply the field contents. An
			// empty label keeps the layout's text.
			bindNameFields(header.getGoodsName(), filter.getSearchValue());
			bindCodeFields(header.getGoodsCode(), filter.getGoodsCode());
			bindFamilyFields(header.getGoodsFamily(), filter.getGoodsFamily());
			bindOwnerFields(header.getOwner(), filter.getOwners());
			bindProjectFields(header.getProjectId(), filter.getProjects());
			bindCustomerFields(header.getCustomerId(), filter.getSecondaryName(), filter.getCustomers());
		}

		/**
		 * Stores the selected customers and shows their names.<br>
		 * @param customers Data to be attached.
		 */
		public final void updateCustomers(ArrayList<HashMap<Integer, String>> customers) {
			// The list is stored as given, and an empty or null list clears the shown names.
			filter.setCustomers(customers);
			((TextView)activity.findViewById(R.id.sfa_goods_filter_value_customer)).setText(buildNames(customers));
		}

		/**
		 * Stores the selected owners and shows their names.<br>
		 * @param entities Data to be attached.
		 */
		public final void updateOwners(ArrayList<HashMap<Integer, String>> entities) {
			filter.setOwners(entities);
			((TextView)activity.findViewById(R.id.sfa_goods_filter_value_owner)).setText(buildNames(entities));
		}

		/**
		 * Stores the selected projects and shows their names.<br>
		 * @param entities Data to be attached.
		 */
		public final void updateProjects(ArrayList<HashMap<Integer, String>> entities) {
			filter.setProjects(entities);
			((TextView)activity.findViewById(R.id.sfa_goods_filter_value_project)).setText(buildNames(entities));
		}

		/**
		 * Parse the response from wireless communication interface.<br>
		 * @param inputStream Data from wireless communication interface.
		 * @return The status of the response.
		 */
		public final int parseResponse(InputStream inputStream) {
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			// The default message is set before parsing, so error pages always have text even when
			// no message is parsed.
			message = activity.getText(R.string.msg_data_default).toString();

			if (inputStream != null) {
				// The mapped code decides how the body is read. Only the default branch fills the
				// ticket header. For code 7, showStatusError logs out with the message parsed
				// here.
				switch (resultCode) {
					// These codes carry an error message instead of the ticket header.
					case 9:
					case 2:
					case 10:
					case 7:
						XmlParser parser = new XmlParser();
						message = libCommon.urlDecode(parser.parseText(inputStream, "UTF-8", "result", "message"));
						break;
					default:
						// A body that does not parse as a ticket header becomes -1, which shows
						// the generic error page.
						if (! parseTicketHeader(inputStream)) {
							resultCode = -1;
						}
						break;
				}
			}
			else {
				// A missing stream is treated like a parse failure.
				resultCode = -1;
			}

			// The stream is closed on every path where it exists. A close failure is only logged
			// and does not change the returned status.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}

			return resultCode;
		}

		/**
		 * Show the status.<br>
		 * @param status The status of response.
		 * @return True when the content can be shown, false when an error was handled.
		 */
		public final boolean showStatusError(int status) {
			// -1 and 8 show error pages and 4 and 7 log out. All of these return false, so no
			// content is rendered. Every other code, including 2, lets renderLayout run.
			switch (status) {
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			case 4:
				logoutWithMessage(getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				logoutWithMessage(message);
				return false;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			case 2:
			default:
				break;
			}
			return true;
		}
	}
}
