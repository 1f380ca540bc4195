/*
 * Shows a filter form for bulletin posts. On creation it takes the LoginSession from the launching
 * intent, then either reports an error or starts a background load of the folder list. When
 * onErrorCode is called, the controller swaps in the form and fills the folder spinner,
 * search-type radio and keyword from preferences stored under "gw_bulletin_filter". Set and Reset
 * save those values and finish with RESULT_OK; other exits keep the cancelled result set when the
 * controller is built. The nested controller reaches the static common and state fields through
 * getCommon and getState, so onCreate must assign common before it creates the controller.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import page.PageInfo;
import app.event.ActivityListener;
import app.form.LoginSession;
import app.xml.FolderListParser;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class GwBulletinFilterCondition extends Activity implements ActivityListener {
    /**
     * Replaced on every onCreate from the "LibCommon" extra; it is null when that extra is absent,
     * which sends onCreate down the error path.
     */
    public static LoginSession common = null;

    /**
     * Static, so it is created once and then kept when the activity is recreated; each load task
     * receives it through getState.
     */
    public static PageInfo state = null;

    /**
     * Per instance, so the null check in onCreate always passes and each new activity builds its
     * own controller.
     */
    public FilterController controller = null;

    public static LoginSession getCommon() {
        return common;
    }

    public static PageInfo getState() {
        return state;
    }

    @Override
    public void onErrorCode(int param) {
        if (controller != null) {
            // Builds the form from folderList, which startLoading creates and hands to the load
            // task, so a load must have been started first.
            FilterController.showScreen(controller);
        }
    }

    @Override
    public void finishWithOk(int param) {
        // Not used in GwBulletinFilterCondition
    }

    @Override
    public void finishWithError(int param) {
        // Not used in GwBulletinFilterCondition
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The noview layout is only a placeholder until showFilterView sets the real form layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);
        common = (LoginSession) getIntent().getSerializableExtra("LibCommon");
        if (state == null) {
            state = new PageInfo(0, 0, 0);
        }
        if (controller == null) {
            controller = new FilterController(this);
        }
        // Without a session no request URL can be built, so the error is reported instead;
        // reportError handles a null session through the static LoginSession.setLogoutResult.
        if (common == null) {
            FilterController.showMessage(controller, getText(R.string.emsg_0002).toString());
        } else {
            FilterController.load(controller);
        }
    }

    /**
     * Keeps the activity through a WeakReference and reads it with activityRef.get() at each use;
     * it also owns the running load task and the parsed folder list.
     */
    public static class FilterController {
        public WeakReference<Activity> activityRef;

        public ContentLoadTask loadTask;

        /**
         * Replaced on every startLoading and read by the spinner, title, Set and Reset code, so
         * those need a prior load.
         */
        public FolderListParser folderList = null;

        // true while no load is running; guards against starting a second load
        public boolean busy = true;

        public FilterController(Activity activity) {
            activityRef = new WeakReference<>(activity);
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", getCommon());
            // Sets a cancelled result up front, so leaving by back or home still returns the
            // extras. onCreate assigns common before creating the controller, so the current
            // LoginSession goes into this intent.
            activityRef.get().setResult(RESULT_CANCELED, intent);
        }

        /**
         * These static helpers only forward to the instance methods of the given controller.
         */
        public static void showMessage(FilterController controller, String msg) {
            controller.reportError(msg);
        }

        public static void load(FilterController controller) {
            controller.startLoading();
        }

        public static void cancelLoad(FilterController controller) {
            controller.cancelTask();
        }

        public static void showScreen(FilterController controller) {
            controller.showFilterView();
        }

        public final void startLoading() {
            // A false flag means a load is already under way. Example: two quick retry taps; the
            // first sets busy to false, so the second returns here until showFilterView sets it
            // back to true.
            if (!busy) {
                return;
            }
            busy = false;
            // A nonzero result means the session is no longer logged in, so the error is reported
            // with an empty detail and no request is sent.
            if (getCommon().isLoggedOut(activityRef.get()) != 0) {
                reportError("");
                return;
            }
            // Drops any earlier task before a new parser and task are created for this load.
            cancelTask();
            folderList = new FolderListParser();
            String urlStr = getCommon().buildUrl(activityRef.get().getText(R.string.url_gw_bulletin_filter).toString());
            // Left empty, so the request carries no form parameters.
            LinkedHashMap<String, String> payload = new LinkedHashMap<>();
            String msg = activityRef.get().getText(R.string.msg_nowloading).toString();
            loadTask = new ContentLoadTask(getCommon(), getState(), activityRef.get(), folderList, urlStr, payload, ContentLoadTask.LoadMode.REFERENCE, msg, 0);
            loadTask.execute();
        }

        public final String getSavedValue(String key) {
            return getCommon().getPreference(activityRef.get(), "gw_bulletin_filter", key);
        }

        public final void reportError(String detail) {
            // With a session, all session data is cleared before the logout result is set from
            // that same session.
            if (getCommon() == null) {
                LoginSession.setLogoutResult(activityRef.get(), null, detail);
                return;
            }
            getCommon().clearAllSessionData(activityRef.get());
            getCommon().setLogoutResult(activityRef.get(), getCommon(), detail);
        }

        private void onBackClicked(View v) {
            activityRef.get().finish();
        }

        public final void bindBackButton() {
            Button backBtn = activityRef.get().findViewById(R.id.gw_bulletin_fc_back);
            backBtn.setOnClickListener(this::onBackClicked);
        }

        /**
         * Position 0 is the "not specified" entry and folder i sits at position i + 1. Example: if
         * currentId equals the id of folder 2, the selection becomes 3. If several folders share
         * the id, the last match wins.
         */
        public final void setupFolderSpinner(String currentId) {
            Spinner spinner = activityRef.get().findViewById(R.id.gw_bulletin_fc_folder_select);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activityRef.get(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.common_dropdown_item);
            adapter.add(activityRef.get().getResources().getText(R.string.gw_bulletin_fc_notspecify).toString());
            int total = folderList.getFolderCount();
            int selection = 0;
            boolean found = false;
            for (int i = 0; i < total; i++) {
                if (folderList.getFolder(i).getId().equals(currentId)) {
                    selection = i + 1;
                    found = true;
                }
                adapter.add(folderList.getFolder(i).getName());
            }
            // No folder matched, including when the saved id is empty, so the stored id is cleared
            // and the spinner stays at position 0.
            if (!found) {
                saveSetting("GW_BULLETIN_FOLDER_ID", "");
            }
            spinner.setAdapter(adapter);
            spinner.setSelection(selection);
        }

        public final void setKeywordText(String value) {
            ((EditText) activityRef.get().findViewById(R.id.gw_bulletin_fc_edittext)).setText(value);
        }

        public final void bindResetButton() {
            Button resetBtn = activityRef.get().findViewById(R.id.gw_bulletin_fc_reset);
            resetBtn.setOnClickListener(this::onResetClicked);
        }

        /**
         * Clears all three saved filter values and returns the same result extras as Set, so the
         * caller reloads with no filter.
         */
        private void onResetClicked(View v) {
            saveSetting("GW_BULLETIN_FOLDER_ID", "");
            saveSetting("GW_BULLETIN_TYPE", "");
            saveSetting("GW_BULLETIN_KEYWORD", "");
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", getCommon());
            intent.putExtra("Today", folderList.getToday());
            activityRef.get().setResult(RESULT_OK, intent);
            activityRef.get().finish();
        }

        /**
         * Only "1" checks the title-and-body button; any other value leaves the layout's default
         * check in place.
         */
        public final void setRadioState(String type) {
            RadioButton defaultBtn = activityRef.get().findViewById(R.id.gw_bulletin_fc_title_and_body);
            if (type.equals("1")) {
                defaultBtn.setChecked(true);
            }
        }

        public final void bindSetButton() {
            Button setBtn = activityRef.get().findViewById(R.id.gw_bulletin_fc_set);
            setBtn.setOnClickListener(this::onSetClicked);
        }

        private void onSetClicked(View v) {
            String folderVal;
            Spinner spinner = activityRef.get().findViewById(R.id.gw_bulletin_fc_folder_select);
            int pos = spinner.getSelectedItemPosition();
            // Undoes the offset from setupFolderSpinner: position 3 maps to folder 2, and position
            // 0 saves an empty id.
            if (pos > 0) {
                folderVal = folderList.getFolder(pos - 1).getId();
            } else {
                folderVal = "";
            }
            saveSetting("GW_BULLETIN_FOLDER_ID", folderVal);
            RadioGroup group = activityRef.get().findViewById(R.id.gw_bulletin_radio_group);
            int selected = group.getCheckedRadioButtonId();
            RadioButton selectedBtn = activityRef.get().findViewById(selected);
            String typeVal;
            // The type comes from comparing the checked button's label with the title-and-body
            // string, so that button's label must stay equal to this resource text for "1" to be
            // saved.
            if (selectedBtn.getText().toString().equals(activityRef.get().getResources().getText(R.string.gw_bulletin_fc_title_and_body).toString())) {
                typeVal = "1";
            } else {
                typeVal = "0";
            }
            saveSetting("GW_BULLETIN_TYPE", typeVal);
            EditText keywordEdit = activityRef.get().findViewById(R.id.gw_bulletin_fc_edittext);
            String keywordVal = keywordEdit.getText().toString();
            saveSetting("GW_BULLETIN_KEYWORD", keywordVal);
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", getCommon());
            // The "Today" value from the parsed list is passed back with the session in the OK
            // result.
            intent.putExtra("Today", folderList.getToday());
            activityRef.get().setResult(RESULT_OK, intent);
            activityRef.get().finish();
        }

        private void onHomeClicked(View v) {
            Intent intent = new Intent(activityRef.get(), GwHome.class);
            // CLEAR_TOP makes an existing GwHome in the task come to the top, with the activities
            // above it closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getCommon().startActivityForResultChecked(activityRef.get(), intent, 0, true);
        }

        private void onRetryClicked(View v) {
            // Goes through the busy check, so a retry during a running load does nothing.
            FilterController.this.startLoading();
        }

        public final void showFilterView() {
            // Replaces the placeholder, sets the navigation bar title from the parsed list and
            // binds the three buttons before saved values are restored. Resetting busy at the end
            // allows the next load.
            activityRef.get().setContentView(R.layout.gw_bulletin_filter_condition);
            getCommon().setNaviContents(activityRef.get(), BitmapFactory.decodeResource(activityRef.get().getResources(), R.drawable.icon_gw_bulletin), folderList.getTitle(), 4);
            getCommon().setNaviListeners(activityRef.get(), this::onHomeClicked, this::onRetryClicked);
            bindBackButton();
            bindSetButton();
            bindResetButton();
            setupFolderSpinner(FilterController.this.getSavedValue("GW_BULLETIN_FOLDER_ID"));
            setRadioState(getSavedValue("GW_BULLETIN_TYPE"));
            setKeywordText(getSavedValue("GW_BULLETIN_KEYWORD"));
            busy = true;
        }

        public final void saveSetting(String key, String value) {
            getCommon().saveUserInfoValue(activityRef.get(), "gw_bulletin_filter", key, value);
        }

        public final void cancelTask() {
            // cancel(true) may interrupt a running task; setting the field to null afterwards
            // makes later calls do nothing.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis_noreload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears the stored login id and password, then reports an error with an empty detail,
        // which also clears the session data.
        if (item.getItemId() == R.id.menu_logout) {
            if (controller != null) {
                common.saveLoginId(this, "");
                common.savePassword(this, "");
                FilterController.showMessage(controller, "");
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops any running load before the default handling closes the activity, which then
            // returns the cancelled result set in the controller's constructor.
            FilterController.cancelLoad(controller);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        ConstraintLayout layout = findViewById(R.id.main_layout);
        // The placeholder layout has no main_layout, so this runs only once the form is shown;
        // moving focus to the layout and hiding the soft keyboard keeps the keyword field from
        // opening it on focus.
        if (layout != null) {
            layout.requestFocus();
            imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        }
    }
}
