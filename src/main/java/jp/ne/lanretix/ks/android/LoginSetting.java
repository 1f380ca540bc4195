/*
 * Runs a connection-settings screen where the user picks normal, demo or SSO mode, with an SSO
 * subdomain and a robot-ID option, and stores the choice through the shared LoginSession. onCreate
 * reads the session from the launching intent into the static libCommon and builds a Configurator,
 * which presets a cancelled result. It then either reports an error or builds the form. On the
 * configure button, a changed selection needs confirmation; applyMode then saves it, clears the
 * session and returns RESULT_OK. onActivityResult takes a session handed back by a child screen
 * and shows the error message when a logout was signalled.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.form.LoginSession;
import page.PageInfo;

/**
 * 接続先設定画面
 */
public class LoginSetting extends Activity {
	
	/** アプリコモン */
	public static LoginSession libCommon;
	/** アプリコモン取得 */
	public static LoginSession getLibCommon() {
		return libCommon;
	}
	/** セッション設定 */
	public static PageInfo sessionConfig;
	
	/** 設定画面 */
	public Configurator configurator = null;
	
	/**
	 * 画面生成時の処理
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		//タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A bare placeholder layout is shown until initView replaces it with login_setting; on the
        // error path that never happens.
        setContentView(R.layout.noview);
        
		// アプリ共通値を取り込み
		libCommon = (LoginSession)getIntent().getSerializableExtra("LibCommon");
		
		//共通セッション情報の取り込み
    	if(sessionConfig == null)
    		sessionConfig = new PageInfo(0, 0, 0);
    	
    	if(configurator == null) {
    		// Creating the Configurator also sets the default cancelled result, so this must
    		// happen before startSetup or showError can run.
    		configurator = new Configurator(this);
    	}
    	
    	// Without a session from the launching intent there are no stored settings to read, so
    	// reportError ends the screen with a logout result instead of building the form.
    	if(libCommon == null) {
    		Configurator.showError(configurator, getText(R.string.emsg_0002).toString());
    	} else {
    		Configurator.startSetup(configurator);
    	}
    }
	
	/**
	 * ログアウト処理
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data インテント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String errMsg = "";
		boolean logoutFlag = false;
		
		// A child that finishes without a result intent leaves the current session and flags
		// untouched.
		if(data != null) {
			LoginSession reCommon = (LoginSession)data.getSerializableExtra("LibCommon");
			
			// Keeps the previous session when the child returned none, so libCommon stays non-null
			// if it already was.
			if(reCommon != null)
				libCommon = reCommon;
			
			if(data.getCharSequenceExtra("ErrorMsg") != null)
				errMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			
			// A missing extra counts as false, so only an explicit logout from the child reaches
			// showError below.
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}
		
		if(configurator != null) {
			if(logoutFlag == true) {
				// errMsg is empty when the child sent no message, so the logout proceeds with an
				// empty text.
				Configurator.showError(configurator, errMsg);
			}
		}
	}
	
	/**
	 * 画面ライフサイクル
	 * @note イベントリスナー群を保持
	 */
	public class Configurator {
		/** Activity */
		public Activity activity;
		/** モード設定 */
		public String mode = "";
		/** サブドメイン */
		public String subdomain = "";
		/** ロボットID認証 */
		public boolean robotIdEnabled = false;
		
		/**
		 * Presets RESULT_CANCELED with an empty message and the session current at construction
		 * time, so leaving by back or finish without applying reports a cancellation.
		 */
		public Configurator(Activity act) {
			// アクティビティ保持領域に格納
			this.activity = act;
			
			// 各種設定オブジェクトの設定（ステートレス化対応）
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);			// ログアウトフラグ
			intent.putExtra("ErrorMsg", "");				// エラーメッセージ
			intent.putExtra("LibCommon", libCommon);		// セッション情報
			act.setResult(Activity.RESULT_CANCELED, intent);
		}

		public static void showError(Configurator self, String errorMessage) {
			self.reportError(errorMessage);
		}

		public static void startSetup(Configurator self) {
			self.initView();
		}

		private void onBackClicked(View aView) {
			hideKeyboard();
			LoginSetting.this.finish();
		}

		/**
		 * Maps the checked radio button to stored values; any id other than demo or SSO saves an
		 * empty mode, which loadSettings reads back as normal. The subdomain and robot flag are
		 * kept only for SSO, so switching from SSO "abc" to demo stores an empty subdomain.
		 */
		private void applyMode(int checkedId, String sid, boolean robotId, DialogInterface aDialog, int aIndex) {
			String modeValue = "";
			String sidValue = "";
			boolean robotIdValue = false;
			
			switch (checkedId) {
				case R.id.mode_demo:
					modeValue = "demo";
					break;
				case R.id.mode_sso:
					modeValue = "sso";
					sidValue = sid;
					robotIdValue = robotId;
					break;
			}
			libCommon.saveUserInfo("APPMODE", modeValue, activity);
			libCommon.saveUserInfo("SSOSUBDOMAIN", sidValue, activity);
			// The robot-ID setting is written only for the official package, so other builds keep
			// whatever value was stored earlier.
			if (libCommon.isOfficialPackage()) {
				libCommon.saveUserInfo("SSOUSEROBOTID", robotIdValue ? "1" : "0", activity);
			}
			// The old session is cleared before the OK result is sent, so the caller starts fresh
			// under the new mode.
			libCommon.clearSession(activity);

			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);		// ログアウトフラグ
			intent.putExtra("ErrorMsg", "");			// エラーメッセージ
			intent.putExtra("LibCommon", libCommon);	// セッション情報
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}

		public static void onDialogCancel(DialogInterface aDialog, int aIndex) {
		}

		/**
		 * First rejects SSO with an empty subdomain and returns without saving. Otherwise it
		 * compares the form with the values loadSettings read.
		 */
		private void onConfigureClicked(View aView) {
			hideKeyboard();
			RadioGroup rg = (RadioGroup)activity.findViewById(R.id.mode_group);
			int checkedId = rg.getCheckedRadioButtonId();
			
			String sid = ((EditText)activity.findViewById(R.id.sso_subdomain)).getText().toString();
			
			if (checkedId == R.id.mode_sso && sid.equals("")) {
				AlertDialog.Builder displayWin = new AlertDialog.Builder(activity);

				displayWin.setTitle((activity.getText(R.string.common_confirm)).toString());
				displayWin.setMessage(getString(R.string.msg_err_ssosubdomain));
				displayWin.setPositiveButton(R.string.common_ok, null);
				
				displayWin.create().show();
				return;
			}
			
			boolean usesRobotId = ((CheckBox)activity.findViewById(R.id.sso_check_robot_id_app)).isChecked();
			
			// Any difference needs confirmation. For example, stored mode "sso" with subdomain
			// "abc" and SSO still checked but "abd" typed gives a dialog; identical values just
			// close the screen without saving. The subdomain is compared exactly, so added spaces
			// count as a change.
			if ((mode.equals("") && checkedId != R.id.mode_normal) ||
				(mode.equals("demo") && checkedId != R.id.mode_demo) ||
				(mode.equals("sso") && checkedId != R.id.mode_sso) || 
				(checkedId == R.id.mode_sso && !subdomain.equals(sid)) || 
				(checkedId == R.id.mode_sso && robotIdEnabled != usesRobotId)) {
				AlertDialog.Builder displayWin = new AlertDialog.Builder(activity);

				displayWin.setTitle((activity.getText(R.string.common_confirm)).toString());
				displayWin.setMessage(getString(R.string.msg_change_mode));
				// Only the positive button saves; cancel closes the dialog and leaves the form as
				// edited.
				displayWin.setPositiveButton(R.string.common_ok, (di, which) -> applyMode(checkedId, sid, usesRobotId, di, which));
				displayWin.setNegativeButton(R.string.common_cancel, (di, which) -> onDialogCancel(di, which));
				
				displayWin.create().show();
			} else {
				hideKeyboard();
				activity.finish();
			}
		}

		private void showGsonLicense(View aView) {
			showLicenseDialog(R.string.license_gson, R.string.license_gson_detail);
		}

		private void showGlideLicense(View aView) {
			showLicenseDialog(R.string.license_glide, R.string.license_glide_detail);
		}

		private void showZip4jLicense(View aView) {
			showLicenseDialog(R.string.license_zip4j, R.string.license_zip4j_detail);
		}

		public static void updateSubdomainEnabled(EditText subdomainEdit, CheckBox robotCheck, RadioGroup rg, int checkId) {
			// The subdomain field and robot checkbox are editable only while SSO is checked,
			// matching the initial state set in loadSettings.
			boolean enabled = (checkId == R.id.mode_sso);
			subdomainEdit.setEnabled(enabled);
			robotCheck.setEnabled(enabled);
		}

		public final void showLicenseDialog(int titleResId, int contentResId) {
			AlertDialog.Builder displayWin = new AlertDialog.Builder(activity);

			displayWin.setTitle(activity.getString(titleResId));
			displayWin.setMessage(activity.getString(contentResId));
			displayWin.setPositiveButton(android.R.string.ok, null);

			displayWin.show();
		}

		public final void hideKeyboard() {
			// Uses the outer activity's focused view; with nothing focused there is no keyboard to
			// hide and nothing happens.
			View currentFocus = getCurrentFocus();
			if (currentFocus != null) {
				currentFocus.clearFocus();
				InputMethodManager back_imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				back_imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
		}

		public final void reportError(String message) {
			// Without a session there is nothing to clear; the logout result is set directly.
			if (libCommon == null) {
				Intent intent = new Intent();
				intent.putExtra("LogoutFlag", true);		// ログアウトフラグ
				intent.putExtra("ErrorMsg", message);		// エラーメッセージ
				activity.setResult(Activity.RESULT_CANCELED, intent);
				activity.finish();
				return;
			}
			// With a session, clearing its data and building the logout result are left to
			// LoginSession.
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, message);
		}

		public final void bindBackButton() {
			Button buttonBack = activity.findViewById(R.id.button_back);
			buttonBack.setOnClickListener(v -> onBackClicked(v));
		}

		public final void bindConfigureButton() {
			Button buttonConfigure = activity.findViewById(R.id.button_configure);
			buttonConfigure.setOnClickListener(v -> onConfigureClicked(v));
		}

		public final void bindLicenseLinks() {
			TextView licenseGsonButton = activity.findViewById(R.id.license_gson);
			licenseGsonButton.setOnClickListener(v -> showGsonLicense(v));

			TextView licenseGlideButton = activity.findViewById(R.id.license_glide);
			licenseGlideButton.setOnClickListener(v -> showGlideLicense(v));

			TextView licenseZip4jButton = activity.findViewById(R.id.license_zip4j);
			licenseZip4jButton.setOnClickListener(v -> showZip4jLicense(v));
		}

		public final void loadSettings() {
			// The form must already be inflated, so this runs only from initView after
			// setContentView.
			mode = libCommon.getUserInfo("APPMODE", activity);
			subdomain = libCommon.getUserInfo("SSOSUBDOMAIN", activity);
			// Only the exact stored text "1" enables the robot option; anything else reads as off.
			robotIdEnabled = libCommon.getUserInfo("SSOUSEROBOTID", activity).equals("1");

			RadioButton radioNormal = (RadioButton) activity.findViewById(R.id.mode_normal);
			boolean subdomainEnabled = false;
			// Any stored mode other than "demo" or "sso" checks the normal button and leaves the
			// SSO inputs disabled.
			if (mode.equals("demo")) {
				radioNormal = activity.findViewById(R.id.mode_demo);
			} else if (mode.equals("sso")) {
				radioNormal = activity.findViewById(R.id.mode_sso);
				subdomainEnabled = true;
			}
			radioNormal.setChecked(true);

			EditText subdomainEdit = ((EditText)activity.findViewById(R.id.sso_subdomain));
			subdomainEdit.setEnabled(subdomainEnabled);
			subdomainEdit.setText(subdomain);

			CheckBox robotIdCheck = ((CheckBox)activity.findViewById(R.id.sso_check_robot_id_app));
			robotIdCheck.setEnabled(subdomainEnabled);
			robotIdCheck.setChecked(robotIdEnabled);

			// Non-official builds hide the checkbox, but its checked state still feeds the change
			// test in onConfigureClicked.
			if (!libCommon.isOfficialPackage()) {
				robotIdCheck.setVisibility(View.GONE);
			}

			RadioGroup modeGroup = activity.findViewById(R.id.mode_group);
			modeGroup.setOnCheckedChangeListener((group, checkedId) -> updateSubdomainEnabled(subdomainEdit, robotIdCheck, group, checkedId));
		}

		public final void showVersion() {
			TextView versionText = activity.findViewById(R.id.configure_version);
			versionText.setText(libCommon.getVersionName());
		}

		public final void initView() {
			Window window = activity.getWindow();
			// Keeps the soft keyboard closed when the form first appears, even though it has a
			// text field.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// The real layout must be set before any findViewById call below, or the views would
			// not be found.
			activity.setContentView(R.layout.login_setting);

			libCommon.setNaviContents(activity, null, getString(R.string.common_configure), 4);

			ImageView naviHome = activity.findViewById(R.id.navi_home);
			naviHome.setVisibility(View.GONE);
			libCommon.setNaviListeners(activity, null, null);

			// Buttons are bound before loadSettings, which reads the stored values that
			// onConfigureClicked later compares against.
			bindBackButton();
			bindConfigureButton();
			loadSettings();
			bindLicenseLinks();
			showVersion();
		}
	}
	
	
}
