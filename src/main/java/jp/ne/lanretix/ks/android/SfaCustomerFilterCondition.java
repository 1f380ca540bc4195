/*
 * Shows an Android form for editing a customer-list filter (name, owners, projects, address and
 * phone number), then returns the edited filter to the screen that opened it. onCreate builds a
 * ConditionView, which first sets a cancel result and then starts the base class searches.
 * onSearchesFinished requests the form definition. The response stream goes through parseContent
 * into handleData, and the resulting code goes through onContentLoaded into handleStatus and
 * bindView. ConditionView and the outer activity share the base class filter, libCommon, mode and
 * isGateway state. Owner and project picks come back through onActivityResult under request codes
 * 12 and 33.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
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
import app.xml.ProjectHeaderParser;

public class SfaCustomerFilterCondition extends BaseFilterActivity {

	/**
	 * Stays null until onCreate creates it. Each callback checks for null first, so a callback
	 * that arrives before creation, or after onCreate returned early, does nothing.
	 */
	public ConditionView conditionView = null;

	@Override
	public void onSearchesFinished() {
		// Loads the filter form definition. Its stream reaches parseContent and its result code
		// reaches onContentLoaded.
		this.startLoad(R.string.url_sfa_customer_filter, null);
	}

	@Override
	public void onContentLoaded(int httpStatusCode) {
		if (this.conditionView != null) {
			// The form is built only when handleStatus returns true: for code 2 and for any code
			// its switch does not list, such as 9. bindView still checks the header itself.
			if (this.conditionView.handleStatus(httpStatusCode)) {
				this.conditionView.bindView();
			}
		}
	}

	@Override
	public int parseContent(InputStream content) {
		if (this.conditionView != null) {
			return this.conditionView.handleData(content);
		}
		// -1 is the same code handleStatus treats as a fetch or parse failure.
		return -1;
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ArrayList<HashMap<Integer, String>> returnedEntities = null;
		// A missing extra leaves returnedEntities null. The apply methods then pass null to the
		// filter and show an empty label, because joinNames(null) returns "".
		if ((data != null) && (data.getSerializableExtra("Entities") != null)) {
			returnedEntities = (ArrayList<HashMap<Integer, String>>) data.getSerializableExtra("Entities");
		}

		if (this.conditionView != null) {

			// Codes 12 and 33 are the request codes passed by the owner and project select
			// buttons. Any result other than RESULT_OK leaves the filter unchanged.
			if ((requestCode == 12) &&
					(resultCode == Activity.RESULT_OK)) {

				this.conditionView.applyOwners(returnedEntities);

			} else if ((requestCode == 33) &&
					(resultCode == Activity.RESULT_OK)) {

				this.conditionView.applyProjects(returnedEntities);

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without libCommon nothing is built or loaded, so the screen stays empty.
		if (libCommon == null) {
			return;
		}

		// An existing ConditionView is reused, so its header and msg persist across repeated
		// onCreate calls on this instance.
		if (this.conditionView == null) {
			this.conditionView = this.new ConditionView(this);
		}
		this.startSearches();
	}

	public class ConditionView {

		public String msg = "";
		public ProjectHeaderParser header = null;
		public BaseFilterActivity owner;

		public ConditionView(BaseFilterActivity addressFilterCondition) {
			this.owner = addressFilterCondition;
			// 戻り値の初期値（キャンセル）を設定
			Intent intent = new Intent();
			// This result stays in place unless set or reset replaces it, so leaving by the back
			// button reports RESULT_CANCELED with LogoutFlag false.
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			addressFilterCondition.setResult(Activity.RESULT_CANCELED, intent);
		}

		/**
		 * Maps a result code to an action and reports whether the form may be shown. For 2 it does
		 * nothing and returns true. For -1 and 8 it shows an error page, and for 4 and 7 it logs
		 * out. Unlisted codes return true without any action.
		 */
		public final boolean handleStatus(int httpStatusCode) {

			boolean result = true;

			switch (httpStatusCode) {
			case 2:
				break;
			case -1: // 取得・解析失敗
				libCommon.showErrorPage(this.owner, libCommon.getResultCode(), getText(
						R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				result = false;
				break;
			case 4:
				logoutWithMessage(getText(R.string.emsg_0002).toString());
				result = false;
				break;
			case 7:
				// For code 7, handleData has already put the server's decoded message into msg.
				logoutWithMessage(this.msg);
				result = false;
				break;
			case 8:
				libCommon.showErrorPage(this.owner, libCommon.getResultCode(), getText(
						R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				result = false;
				break;
			}

			return result;
		}

		public final boolean parseStream(InputStream stream) {

			boolean result = false;

			header = new ProjectHeaderParser();

			result = header.parse(libCommon, stream);

			return (result);
		}

		public final int handleData(InputStream stream) {

			// Converts libCommon's last result code into the codes handled by handleStatus. A null
			// stream, or a failed header parse, forces -1.
			int result = -1;

			result = libCommon.mapResultCode(this.owner, libCommon.getResultCode());
			// msg is reset on every call, so a message from an earlier response is never shown for
			// a new one.
			this.msg = owner.getText(R.string.msg_data_default).toString();

			if (stream != null) {
				// For these codes only the response message is read. header is not rebuilt,
				// so bindView sees the last parsed header, or null if none was parsed.
				switch (result) {
				case 9:
				case 2:
				case 10:
				case 7:
					// 応答のメッセージを取り出す
					XmlParser xmlparser = new XmlParser();
					// Takes the text of the message element under result from a UTF-8 response and
					// URL-decodes it.
					this.msg = libCommon.urlDecode(xmlparser.parseText(stream, "UTF-8", "result", "message"));
					break;
				default:
					// parseStream replaces header with a new parser even when parsing fails. Only
					// the -1 result marks the failure.
					if (parseStream(stream) == false) {
						result = -1;
					}
					break;
				}
			} else {
				result = -1;
			}

			// The stream is closed here in every branch. A close failure is only printed and does
			// not change the result.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		public final void bindView() {

			// The form needs a parsed header with a non-empty display title. Otherwise an error
			// page shows msg and a login result with code 4 is reported.
			if ((this.header != null) && (header.getDisplayTitle().equals("") == false)) {

				// keyboard を画面生成と同時に表示しない
				this.owner.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// The layout must be set before the bind methods run, because each of them looks
				// up its views in this layout.
				this.owner.setContentView(R.layout.sfa_customer_filter_condition);

				// ナビゲーション
				libCommon.setNaviContents(this.owner,
						BitmapFactory.decodeResource(getResources(),
								R.drawable.icon_sfa_customer),
						this.header.getDisplayTitle(),
						4);
				// The home button opens GwHome when isGateway is set and SfaHome otherwise.
				// CLEAR_TOP clears the activities above that home screen. Request code 0 matches
				// neither branch in onActivityResult.
				libCommon.setNaviListeners(this.owner,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								Class<?> nextActivity = null;
								// 各ホーム画面へ
								if (isGateway) {
									nextActivity = GwHome.class;
								} else {
									nextActivity = SfaHome.class;
								}

								Intent intent = new Intent(SfaCustomerFilterCondition.this,
										nextActivity);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								libCommon.startActivityForResultChecked(owner, intent, 0, true);
							}
						}, null);
				// The buttons are wired first. Each field is then filled from the current filter,
				// with its label taken from the header.
				bindBack();
				bindSet();
				bindReset();

				//名前
				bindName(
						this.header.getCustomerName(),
						SfaCustomerFilterCondition.this.filter.getSearchValue());
				//責任者
				bindOwner(this.header.getOwner(),
						SfaCustomerFilterCondition.this.filter.getOwners());
				//プロジェクト
				bindProject(this.header.getProjectId(),
						SfaCustomerFilterCondition.this.filter.getProjects());
				//住所
				bindAddress(this.header.getAddress1(),
						SfaCustomerFilterCondition.this.filter.getAddress());
				//電話番号
				bindPhone(this.header.getPhoneNumber(),
						SfaCustomerFilterCondition.this.filter.getPhoneNumber());

			} else {
				libCommon.showErrorPage(this.owner, libCommon.getResultCode(),
						getText(R.string.sfa_customer_title).toString(), msg);
				// Reports code 4 with the same msg after the error page is shown.
				libCommon.onLoginResult(4,
						getText(R.string.emsg_0004).toString(), msg);
			}
		}


		/************************* ボタンの挙動  ***********************/
		/**
		 * 戻る処理
		 */
		public final void bindBack() {
			((Button) owner.findViewById(R.id.button_back))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// back ボタン
							owner.hideKeyboard();
							// Finishing here returns whatever result is currently set, which is
							// the cancel result from the constructor.
							owner.finish();
						}
					});
		}

		/**
		 * リセット処理
		 */
		public final void bindReset() {

			((Button) findViewById(R.id.button_reset))
					.setOnClickListener(new OnClickListener() {

						public void onClick(View view) {
							// reset ボタン
							owner.hideKeyboard();

							// Only mode 0 persists settings. Reset stores null rather than the
							// filter, and this happens before filter.resetAll() runs.
							if (mode == 0) {
								/* 通常モードのみ、フィルタ設定を保存 */
								owner.saveFilterSettings("sfa_customer_filter",
										"CUSTOMER_LIST_FILTER",
										null);
							}

							/* リセット処理 */
							filter.resetAll();

							// Reset returns RESULT_OK like set, but with the filter after
							// resetAll, so the caller receives an emptied filter.
							Intent intent = new Intent();
							intent.putExtra("LogoutFlag", false);
							intent.putExtra("ErrorMsg", "");
							intent.putExtra("LibCommon", libCommon);
							// "Today" carries getToday(), under the same key that bindSet uses,
							// so the caller reads both results alike.
							intent.putExtra("Today", header.getToday());
							intent.putExtra("Filter", filter);

							owner.setResult(Activity.RESULT_OK, intent);
							owner.finish();
						}
					});
		}


		/**
		 * 設定ボタン
		 */
		public final void bindSet() {

			((Button) owner.findViewById(R.id.button_set))
					.setOnClickListener(new OnClickListener() {

						public void onClick(View view) {
							// set ボタン
							owner.hideKeyboard();

							// Settings are stored only in mode 0. In any other mode the edited
							// filter is returned without being saved.
							if (mode == 0) {
								/* 通常モードのみ、フィルタ設定を保存 */
								owner.saveFilterSettings("sfa_customer_filter",
										"CUSTOMER_LIST_FILTER",
										filter);
							}

							// Text fields write to the filter only in their focus-loss listeners,
							// so the filter carries the values committed by the time of the click.
							Intent intent = new Intent();
							intent.putExtra("LogoutFlag", false);
							intent.putExtra("ErrorMsg", "");
							intent.putExtra("LibCommon", libCommon);
							intent.putExtra("Today", header.getToday());
							intent.putExtra("Filter", filter);

							owner.setResult(Activity.RESULT_OK, intent);
							owner.finish();
						}
					});
		}


		/**
		 * 顧客名フィルタ
		 * @param customerName
		 * @param filterName
		 */
		public final void bindName(String customerName,
				String filterName) {

			// A null or empty label from the header keeps the label text that comes with the
			// layout.
			if ((customerName != null)
					&& (customerName.equals("") == false)) {
				TextView viewtag =
						(TextView) owner.findViewById(
								R.id.sfa_customer_filter_title_name);
				viewtag.setText(customerName);
			}

			EditText edittext =
					(EditText) owner.findViewById(
							R.id.sfa_customer_filter_value_name);
			edittext
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							// Typed text is copied into the filter only when the field loses
							// focus.
							if (hasFocus == false) {
								filter
										.setSearchValue(((EditText) v)
												.getText().toString());
							}
						}
					});

			// The listener is attached before the text is filled in. Filling the text does not
			// change focus, so it does not write back to the filter.
			edittext.setText(filterName);
		}


		/**
		 * 責任者フィルタ
		 * @param title
		 * @param filterList
		 */
		public final void bindOwner(String title,
				List<HashMap<Integer, String>> filterList) {

			if ((title != null)
					&& (title.equals("") == false)) {
				TextView viewtag =
						(TextView) owner.findViewById(
								R.id.sfa_customer_filter_title_owner);
				viewtag.setText(title);
			}

			// With a null or empty list the value label keeps its layout text rather than being
			// cleared.
			if ((filterList != null) && (filterList.size() > 0)) {

				StringBuilder sb = new StringBuilder();

				// Joins each entry's key-2 value with ", ". For example, entries A and B give "A,
				// B". An entry without key 2 adds "null". A separator is added only once the text
				// so far is non-empty, so "" followed by "B" gives "B".
				for (HashMap<Integer, String> filtermap : filterList) {
					sb.append(
							sb.toString().equals("") ? "" : ", ");

					sb.append(filtermap.get(2));
				}
				TextView viewtag =
						(TextView) owner.findViewById(
								R.id.sfa_customer_filter_value_owner);
				viewtag.setText(sb.toString());
			}

			((Button) owner.findViewById(R.id.sfa_customer_filter_select_owner))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							owner.hideKeyboard();

							Intent intent = new Intent(SfaCustomerFilterCondition.this,
									SfaCmnSelectEntityActivity.class);

							// Opens a multi-select picker of type 1, preselected with the current
							// owners. Its answer returns under request code 12.
							intent.putExtra("SelectType", 1);
							intent.putExtra("SingleSelect", false);
							intent.putExtra("IconResource", R.drawable.icon_sfa_customer);
							intent.putExtra("SelectedList", filter.getOwners());
							intent.putExtra("isGw", isGateway);

							libCommon.startActivityForResultChecked(owner, intent,
									12, true);
						}
					});

			((Button) findViewById(R.id.sfa_customer_filter_unselect_owner))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							owner.hideKeyboard();

							// Clears both the filter and the label without leaving the screen.
							filter.clearOwners();

							TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_value_owner);
							viewtag.setText("");
						}
					});
		}


		/**
		 * プロジェクト名フィルタ
		 * @param projectId
		 * @param filterList
		 */
		public final void bindProject(String projectId, List<HashMap<Integer, String>> filterList) {

			if ((projectId != null) &&
					(projectId.equals("") == false)) {

				// The project label text comes from the header's project id value.
				TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_title_project);
				viewtag.setText(projectId);
			}

			if ((filterList != null) && (filterList.size() > 0)) {

				StringBuilder sb = new StringBuilder();

				for (HashMap<Integer, String> filtermap : filterList) {

					sb.append(sb.toString().equals("") ? "" : ", ");
					sb.append(filtermap.get(2));
				}

				TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_value_project);
				viewtag.setText(sb.toString());
			}

			((Button) owner.findViewById(R.id.sfa_customer_filter_select_project))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							owner.hideKeyboard();

							Intent intent = new Intent(SfaCustomerFilterCondition.this,
									SfaCmnSelectEntityActivity.class);

							// Type 2 with request code 33 routes the answer to applyProjects. The
							// other extras match the owner picker.
							intent.putExtra("SelectType", 2);
							intent.putExtra("SingleSelect", false);
							intent.putExtra("IconResource", R.drawable.icon_sfa_customer);
							intent.putExtra("SelectedList", filter.getProjects());
							intent.putExtra("isGw", isGateway);

							libCommon.startActivityForResultChecked(owner, intent,
									33, true);
						}
					});

			((Button) findViewById(R.id.sfa_customer_filter_unselect_project))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							owner.hideKeyboard();

							// Clears the projects on screen and in the filter. Nothing is returned
							// to the caller until set or reset is pressed.
							filter.clearProjects();

							TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_value_project);
							viewtag.setText("");
						}
					});
		}


		/**
		 * 住所フィルタ
		 * @param address
		 * @param filterName
		 */
		public final void bindAddress(String address, String filterName) {

			if ((address != null) && (address.equals("") == false)) {
				TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_title_address);
				// The address label follows the same rule as the other labels: only a non-empty
				// header value replaces it.
				viewtag.setText(address);
			}

			EditText edittext = (EditText) owner.findViewById(R.id.sfa_customer_filter_value_address);
			edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == false) {
						// The address is committed only on focus loss, like the name field.
						filter.setAddress(((EditText) v).getText().toString());
					}
				}
			});

			edittext.setText(filterName);
		}

		/**
		 * 電話番号フィルタ
		 * @param phoneNumber
		 * @param filterName
		 */
		public final void bindPhone(String phoneNumber, String filterName) {

			if ((phoneNumber != null) && (phoneNumber.equals("") == false)) {
				TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_title_phonenumber);
				// A null or empty phone label from the header leaves the layout text in place.
				viewtag.setText(phoneNumber);
			}

			EditText edittext = (EditText) owner.findViewById(R.id.sfa_customer_filter_value_phonenumber);
			edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == false) {
						// Copies the phone text into the filter when the field loses focus.
						filter.setPhoneNumber(((EditText) v).getText().toString());
					}
				}
			});

			edittext.setText(filterName);
		}

		/**
		 * 複数選択返却された責任者を反映
		 * @param returnedEntities
		 */
		public final void applyOwners(ArrayList<HashMap<Integer, String>> returnedEntities) {
			// フィルタ保持を更新
			filter.setOwners(returnedEntities);

			// View更新
			TextView viewtag = (TextView) owner.findViewById(R.id.sfa_customer_filter_value_owner);
			// Replaces the owners label outright. An empty or null list gives "", unlike
			// bindOwner, which then leaves the label untouched.
			viewtag.setText(joinNames(returnedEntities));
		}

		/**
		 * 複数選択返却されたプロジェクトを反映
		 * @param returnedEntities
		 */
		public final void applyProjects(ArrayList<HashMap<Integer, String>> returnedEntities) {
			// フィルタ保持を更新
			filter.setProjects(returnedEntities);

			// View更新
			TextView viewtag = (TextView) owner.findViewById(
					R.id.sfa_customer_filter_value_project);
			// Replaces the project label in the same way as applyOwners, so a null return clears
			// it.
			viewtag.setText(joinNames(returnedEntities));
		}

		/**
		 * 返却リストの各要素（キー 2 の値）を ", " で連結した文字列を返す
		 * @param returnedEntities
		 * @return
		 */
		public final String joinNames(List<HashMap<Integer, String>> returnedEntities) {
			// Returns "" for a null or empty list. Otherwise it joins the key-2 values with ", ",
			// using the same separator rule as bindOwner.
			StringBuilder sb = new StringBuilder();

			if ((returnedEntities != null) && (returnedEntities.size() > 0)) {
				for (HashMap<Integer, String> filtermap : returnedEntities) {
					sb.append(sb.toString().equals("") ? "" : ", ");
					sb.append(filtermap.get(2));
				}
			}

			return sb.toString();
		}
	}

}
