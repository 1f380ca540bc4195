/*
 * Shows an edit form for one address-book entry and submits it over the network. onCreate takes a
 * LoginSession and an entry id from the launching Intent into static fields.
 * AddressController.loadAddressData then starts LoadTask, which fetches the entry in the
 * background and lets the controller parse it into a ContactForm. Back on the UI thread, LoadTask
 * maps the result code and calls populateForm, which swaps in the form layout and fills every
 * field and the category spinner. The register button validates all fields against the per-field
 * rules in the ContactForm, collecting the typed values in the same pass, and only then launches
 * RegisterTask with a parameter map built from those values. The activity result stays
 * RESULT_CANCELED unless registering succeeds or a child activity returns RESULT_OK.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import app.xml.ContactForm;
import app.xml.Member;

public class GwAddressEdit extends Activity {
    /**
     * Static, so the session, page state and entry id are shared with the background tasks through
     * the static getters below. onCreate overwrites libCommon and addressId on every launch, while
     * session is created only once and then reused.
     */
    private static LoginSession libCommon = null;
    private static PageInfo session = null;
    private static String addressId = "";

    private LoadTask loadTask = null;
    private RegisterTask registerTask = null;
    private AddressController controller = null;

    /**
     * The 21 form fields whose focus and soft keyboard onWindowFocusChanged clears; it is the same
     * set, in the same order, that buildValidationMessage reads.
     */
    private final int editTextIds[] = {R.id.gw_address_edit_lastname, R.id.gw_address_edit_firstname,
            R.id.gw_address_edit_lastkana, R.id.gw_address_edit_firstkana, R.id.gw_address_edit_mailaddress1,
            R.id.gw_address_edit_mailaddress2, R.id.gw_address_edit_home_phone, R.id.gw_address_edit_company_phone,
            R.id.gw_address_edit_home_fax, R.id.gw_address_edit_company_fax, R.id.gw_address_edit_cellphone1,
            R.id.gw_address_edit_cellphone2, R.id.gw_address_edit_companyname, R.id.gw_address_edit_companydepartment,
            R.id.gw_address_edit_companyposition, R.id.gw_address_edit_companyzipcode,
            R.id.gw_address_edit_companyprefecture, R.id.gw_address_edit_companymunicipality,
            R.id.gw_address_edit_companyblock, R.id.gw_address_edit_companyurl, R.id.gw_address_edit_memo,};

    private static LoginSession getLibCommon() {
        return libCommon;
    }

    private static PageInfo getSession() {
        return session;
    }

    private static String getAddressId() {
        return GwAddressEdit.addressId;
    }

    /**
     * Fetches the entry with a retry count of 3 passed to fetchStreamWithRetry and hands the
     * stream to the controller while still on the worker thread. That way contactForm and message
     * are filled before onPostExecute reads them on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<String, Integer, Integer> {
        private Activity activity = null;
        private String url = "";
        private ProgressDialog progressDialog = null;
        /**
         * Cleared by onCancelled and checked in onPostExecute, so a cancelled load leaves the form
         * and the dialog alone.
         */
        private boolean active = true;

        public LoadTask(Activity activity, String url) {
            super();

            this.activity = activity;
            this.url = url;
        }

        /**
         * The dialog is dismissed here because AsyncTask calls onCancelled instead of
         * onPostExecute for a cancelled task.
         */
        @Override
        protected void onCancelled() {
            this.active = false;

            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(GwAddressEdit.this.getText(R.string.msg_nowloading).toString());
            this.progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays -1, which handleResultCode treats as a failed fetch, when no controller
            // exists.
            int result = -1;
            InputStream response = null;

            LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();

            // アドレス帳ID
            param.put("address_id", GwAddressEdit.getAddressId());

            // The entry id is the only request parameter; an empty id is sent as it is.
            response = GwAddressEdit.getLibCommon().fetchStreamWithRetry(this.activity,
                    GwAddressEdit.getSession(), this.url, param, 3);

            if (GwAddressEdit.this.controller != null) {
                result = GwAddressEdit.this.controller.handleLoadResult(response);
            }

            // Disconnects only after the controller has read and closed the stream, on success and
            // failure alike.
            GwAddressEdit.getSession().disconnect();
            return Integer.valueOf(result);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (this.active) {
                if (GwAddressEdit.this.controller != null) {
                    // handleResultCode shows an error page or logs out for failure codes and
                    // returns false; the form is built only when it returns true.
                    if (GwAddressEdit.this.controller.handleResultCode(result.intValue())) {
                        GwAddressEdit.this.controller.populateForm();
                    }
                }

                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Posts the edited fields and keeps the server's decoded message in result. On the UI thread
     * it then either finishes with RESULT_OK or shows that message and re-enables the register
     * button so the user can try again.
     */
    @SuppressLint("StaticFieldLeak")
    private class RegisterTask extends AsyncTask<String, Integer, InputStream> {
        private Activity activity = null;
        private String url = "";
        private LinkedHashMap<String, String> params = null;
        private ProgressDialog progressDialog = null;
        /**
         * Stays empty when no response arrives, so the failure toast then shows no text.
         */
        private String result = "";

        public RegisterTask(Activity activity, String url, LinkedHashMap<String, String> params) {
            super();

            this.activity = activity;
            this.url = url;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(GwAddressEdit.this.getText(R.string.msg_nowwriting).toString());
            this.progressDialog.show();
        }

        @Override
        protected InputStream doInBackground(String... params) {
            InputStream response = null;

            response = GwAddressEdit.getLibCommon().fetchStreamWithRetry(this.activity,
                    GwAddressEdit.getSession(), this.url, this.params, 3);

            if (response != null) {
                XmlParser cxp = new XmlParser();
                String buf;

                // Reads the text of the message element under result, then URL-decodes it. This
                // message is shown on failure and returned to the caller on success.
                buf = cxp.parseText(response, "UTF-8", "result", "message");

                this.result = GwAddressEdit.getLibCommon().urlDecode(buf);
            }

            GwAddressEdit.getSession().disconnect();
            // The return value is ignored; onPostExecute works from the result field and the
            // session's result code.
            return null;
        }

        @Override
        protected void onPostExecute(InputStream result) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            if (GwAddressEdit.this.controller != null) {
                // The outcome comes from the result code held by the session, passed through
                // mapResultCode; 0 counts as success and any other value as failure.
                int resultCode = GwAddressEdit.getLibCommon().mapResultCode(this.activity, GwAddressEdit.getLibCommon().getResultCode());

                if (resultCode == 0) {
                    // Carries the same extras as the default result set in the AddressController
                    // constructor, plus resultMessage, so the caller gets the server message.
                    Intent data = new Intent();

                    data.putExtra("LogoutFlag", false);
                    data.putExtra("ErrorMsg", "");
                    data.putExtra("LibCommon", GwAddressEdit.getLibCommon());
                    data.putExtra("resultMessage", this.result);
                    this.activity.setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(this.activity, this.result, Toast.LENGTH_SHORT).show();
                    GwAddressEdit.this.controller.setRegisterEnabled(true);
                }
            }
        }
    }

    /**
     * Cancels both tasks with interruption and drops the references; the back key calls this so
     * that no task reports into a finishing activity.
     */
    private void cancelTasks() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = null;

        if (this.registerTask != null) {
            this.registerTask.cancel(true);
        }
        this.registerTask = null;
    }

    /**
     * Owns the form: it parses the loaded entry, fills the views, validates input and builds the
     * register request. fieldValues is filled by buildValidationMessage and read by the register
     * click handler, so validation has to run first on each click.
     */
    class AddressController {
        /**
         * Request keys in a fixed order. Index 0 is the entry id, indexes 1 to 21 line up with
         * fieldValues 0 to 20 in the order buildValidationMessage reads them, and the last, index
         * 22, is the project id. Reordering either list sends values under the wrong keys.
         */
        private final String[] paramNames = new String[]{"address_id",
                "last_name", // 姓
                "first_name", // 名
                "last_kana", // 姓（かな）
                "first_kana", // 名（かな）
                "mail_address1",
                "mail_address2",
                "home_phone", // 自宅電話番号
                "company_phone",
                "home_fax",
                "company_fax", "cell_phone1", "cell_phone2", "company_name", "company_department",
                "company_position", // 役職
                "company_zipcode", "company_prefecture", "company_municipality", "company_block", "company_url",
                "memo", // 備考
                "project_id",
        };

        private Activity activity = null;
        private String url = "";
        private String message = "";
        private ContactForm contactForm = null;
        private Button registerButton = null;
        private List<String> fieldValues = new ArrayList<String>();

        /**
         * Sets RESULT_CANCELED with the current session as the default result, so leaving by the
         * back button or the back key still hands LibCommon back to the caller.
         */
        public AddressController(Activity activity) {
            super();

            this.activity = activity;

            Intent data = new Intent();

            data.putExtra("LogoutFlag", false);
            data.putExtra("ErrorMsg", "");
            data.putExtra("LibCommon", GwAddressEdit.getLibCommon());
            activity.setResult(RESULT_CANCELED, data);
        }

        /**
         * This setter and the ones below look their views up in the form layout. They work only
         * after populateForm has called setContentView; on the placeholder layout findViewById may
         * return null.
         */
        private void setLastAndFirstName(String lastName, String firstName) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_lastname);
            editText.setText(lastName);

            editText = (EditText) GwAddressEdit.this.findViewById(R.id.gw_address_edit_firstname);
            editText.setText(firstName);
        }

        private void setLastAndFirstKana(String lastKana, String firstKana) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_lastkana);
            editText.setText(lastKana);

            editText = (EditText) GwAddressEdit.this.findViewById(R.id.gw_address_edit_firstkana);
            editText.setText(firstKana);
        }

        private void setMailAddress1(String mailAddress1) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_mailaddress1);
            editText.setText(mailAddress1);
        }

        private void setMailAddress2(String mailAddress2) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_mailaddress2);
            editText.setText(mailAddress2);
        }

        private void setHomePhone(String homePhone) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_home_phone);
            editText.setText(homePhone);
        }

        private void setCompanyPhone(String companyPhone) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_company_phone);
            editText.setText(companyPhone);
        }

        private void setHomeFax(String homeFax) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_home_fax);
            editText.setText(homeFax);
        }

        private void setCompanyFax(String companyFax) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_company_fax);
            editText.setText(companyFax);
        }

        private void setCellPhone1(String cellPhone1) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_cellphone1);
            editText.setText(cellPhone1);
        }

        private void setCellPhone2(String cellPhone2) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_cellphone2);
            editText.setText(cellPhone2);
        }

        private void setCompanyName(String companyName) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companyname);
            editText.setText(companyName);
        }

        private void setCompanyDepartment(String companyDepartment) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companydepartment);
            editText.setText(companyDepartment);
        }

        private void setCompanyPosition(String companyPosition) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companyposition);
            editText.setText(companyPosition);
        }

        private void setCompanyZipcode(String companyZipcode) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companyzipcode);
            editText.setText(companyZipcode);
        }

        private void setCompanyPrefecture(String companyPrefecture) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companyprefecture);
            editText.setText(companyPrefecture);
        }

        private void setCompanyMunicipality(String companyMunicipality) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companymunicipality);
            editText.setText(companyMunicipality);
        }

        private void setCompanyBlock(String companyBlock) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companyblock);
            editText.setText(companyBlock);
        }

        private void setCompanyUrl(String companyUrl) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_companyurl);
            editText.setText(companyUrl);
        }

        private void setMemo(String memo) {
            EditText editText = null;

            editText = (EditText) this.activity.findViewById(R.id.gw_address_edit_memo);
            editText.setText(memo);
        }

        /**
         * Builds the required-item label for the name by formatting common_essential_item with the
         * field name and rendering it as HTML. The overload that takes flags is used on API 24 and
         * later, where the single-argument form is deprecated.
         */
        private void showNameRequiredLabel() {
            TextView label = null;

            label = (TextView) this.activity.findViewById(R.id.gw_address_edit_name);
            String rawHtml = String.format(GwAddressEdit.this.getText(R.string.common_essential_item).toString(),
                    "名前");
            CharSequence html;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                html = Html.fromHtml(rawHtml, Html.FROM_HTML_MODE_LEGACY);
            } else {
                html = Html.fromHtml(rawHtml);
            }
            label.setText(html);
        }

        /**
         * Builds the screen from contactForm. A missing form or an empty title counts as a failed
         * load: an error page is shown, the login result is recorded with code 4, and the
         * placeholder layout stays. Otherwise the form layout is set first, because every later
         * findViewById call depends on it.
         */
        private void populateForm() {
            if ((this.contactForm == null) || (this.contactForm.getTitle().equals(""))) {
                getLibCommon().showErrorPage(this.activity,
                        getLibCommon().getResultCode(), "アドレス帳", this.message);
                getLibCommon().onLoginResult(4, "データ取得エラー", this.message);
            } else {
                // Keeps the soft keyboard hidden when the form first appears.
                this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                this.activity.setContentView(R.layout.gw_address_edit);

                getLibCommon().setNaviContents(this.activity,
                        BitmapFactory.decodeResource(GwAddressEdit.this.getResources(), R.drawable.icon_gw_address),
                        this.contactForm.getTitle(), 4);
                // The first navigation listener goes back to GwHome and clears the activities
                // above it; the second reloads the entry by starting a new LoadTask.
                getLibCommon().setNaviListeners(this.activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GwAddressEdit.this, jp.ne.lanretix.ks.android.GwHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getLibCommon().startActivityForResultChecked(AddressController.this.activity, intent, 0, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddressController.this.loadAddressData();
                    }
                });

                bindBackButton();
                bindRegisterButton();

                showNameRequiredLabel();

                // Fills the text fields in layout order, then selects the category from the form's
                // project list.
                setLastAndFirstName(this.contactForm.getLastNameValue(), this.contactForm.getFirstNameValue());
                setLastAndFirstKana(this.contactForm.getLastKanaValue(), this.contactForm.getFirstKanaValue());
                setMailAddress1(this.contactForm.getMailAddress1Value());
                setMailAddress2(this.contactForm.getMailAddress2Value());
                setHomePhone(this.contactForm.getHomePhoneValue());
                setCompanyPhone(this.contactForm.getCompanyPhoneValue());
                setHomeFax(this.contactForm.getHomeFaxValue());
                setCompanyFax(this.contactForm.getCompanyFaxValue());
                setCellPhone1(this.contactForm.getCellPhone1Value());
                setCellPhone2(this.contactForm.getCellPhone2Value());
                setCompanyName(this.contactForm.getCompanyNameValue());
                setCompanyDepartment(this.contactForm.getCompanyDepartmentValue());
                setCompanyPosition(this.contactForm.getCompanyPositionValue());
                setCompanyZipcode(this.contactForm.getCompanyZipcodeValue());
                setCompanyPrefecture(this.contactForm.getCompanyPrefectureValue());
                setCompanyMunicipality(this.contactForm.getCompanyMunicipalityValue());
                setCompanyBlock(this.contactForm.getCompanyBlockValue());
                setCompanyUrl(this.contactForm.getCompanyUrlValue());
                setMemo(this.contactForm.getMemoValue());
                setCategorySpinner(this.contactForm.getProjects(), this.contactForm.getProjectId());
            }
        }

        /**
         * Logs out when the session reports a non-zero logged-out state. Otherwise it replaces any
         * running load with a fresh one, so only one LoadTask is referenced at a time.
         */
        private void loadAddressData() {
            if (getLibCommon().isLoggedOut(this.activity) != 0) {
                showError("");
            } else {
                if (GwAddressEdit.this.loadTask != null) {
                    GwAddressEdit.this.loadTask.cancel(true);
                }
                GwAddressEdit.this.loadTask = null;

                this.url = getLibCommon().buildUrl(this.activity.getText(R.string.url_gw_address_edit).toString());
                GwAddressEdit.this.loadTask = new LoadTask(this.activity, this.url);
                GwAddressEdit.this.loadTask.execute();
            }
        }

        /**
         * Clears all stored session data and sets the logout result carrying message; used by the
         * logout menu item, by a failed login check and by codes 4 and 7.
         */
        private void showError(String message) {
            getLibCommon().clearAllSessionData(this.activity);
            getLibCommon().setLogoutResult(this.activity, getLibCommon(), message);
        }

        /**
         * registerButton is bound in bindRegisterButton, so this must not run before populateForm
         * has built the form.
         */
        private void setRegisterEnabled(boolean enabled) {
            this.registerButton.setEnabled(enabled);
        }

        /**
         * Runs on the worker thread. It resets contactForm and the default message, then decides
         * by the mapped code: no stream gives -1, and codes 9, 2, 10 and 7 read only the server's
         * message. Any other code parses the stream into contactForm, and a parse failure becomes
         * -1. For example, code 2 comes back as 2 with the message filled in and the form left
         * unparsed.
         */
        private int handleLoadResult(InputStream response) {
            int resultCode = getLibCommon().mapResultCode(this.activity, getLibCommon().getResultCode());

            this.contactForm = new ContactForm();
            this.message = this.activity.getText(R.string.msg_data_default).toString();

            if (response == null) {
                resultCode = -1;
            } else {
                if ((resultCode == 9)
                        || (resultCode == 2)
                        || (resultCode == 10)) {
                    XmlParser xpp = new XmlParser();
                    this.message = getLibCommon().urlDecode(xpp.parseText(response, "UTF-8", "result", "message"));
                } else {
                    if (resultCode == 7) {
                        XmlParser xpp = new XmlParser();
                        this.message = getLibCommon().urlDecode(xpp.parseText(response, "UTF-8", "result", "message"));
                    } else {
                        if (!this.contactForm.parseXml(getLibCommon(), response)) {
                            resultCode = -1;
                        }
                    }
                }
            }

            // Closed here because the caller only disconnects the session; an error on close is
            // printed and otherwise ignored.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return resultCode;
        }

        /**
         * Returns true only when the form should be built. Codes -1 and 8 show an error page with
         * emsg_1001 or emsg_1000; 4 logs out with emsg_0002; 7 logs out with the server message.
         * Code 2 and every unlisted code return true. For example, a load with no stream yields
         * -1, so the error page appears and populateForm is skipped.
         */
        private boolean handleResultCode(int resultCode) {
            switch (resultCode) {
                case -1:
                    getLibCommon().showErrorPage(this.activity,
                            getLibCommon().getResultCode(),
                            GwAddressEdit.this.getText(R.string.emsg_0000).toString(),
                            GwAddressEdit.this.getText(R.string.emsg_1001).toString());
                    return false;
                case 2:
                    return true;
                case 4:
                    showError(GwAddressEdit.this.getText(R.string.emsg_0002).toString());
                    return false;
                case 7:
                    showError(this.message);
                    return false;
                case 8:
                    getLibCommon().showErrorPage(this.activity,
                            getLibCommon().getResultCode(),
                            GwAddressEdit.this.getText(R.string.emsg_0000).toString(),
                            GwAddressEdit.this.getText(R.string.emsg_1000).toString());
                    return false;
            }

            return true;
        }

        /**
         * Finishing keeps whatever result is already set, normally the RESULT_CANCELED default.
         */
        private void bindBackButton() {
            Button backButton = (Button) this.activity.findViewById(R.id.button_back);
            backButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GwAddressEdit.this.finish();
                }
            });
        }

        /**
         * On click it validates first and stops with a toast if any message came back. It then
         * disables the button against repeated submits, resolves the category, replaces any
         * earlier register task and sends the map.
         */
        private void bindRegisterButton() {
            this.registerButton = (Button) this.activity.findViewById(R.id.button_register);
            this.registerButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String errorMessage = buildValidationMessage();
                    if (!errorMessage.equals("")) {
                        Toast.makeText(AddressController.this.activity, errorMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    setRegisterEnabled(false);

                    String projectId = "";
                    Spinner categorySpinner = (Spinner) GwAddressEdit.this.findViewById(R.id.gw_address_edit_category);
                    int selectId = categorySpinner.getSelectedItemPosition();

                    // Spinner position 0 is the fixed self entry with no project, so project_id is
                    // left out. Position n maps to project n - 1; for example position 2 sends the
                    // project at index 1.
                    if (selectId != 0) {
                        projectId = AddressController.this.contactForm.getProjectAt(selectId - 1);
                    }

                    if (GwAddressEdit.this.registerTask != null) {
                        GwAddressEdit.this.registerTask.cancel(true);
                    }
                    GwAddressEdit.this.registerTask = null;

                    AddressController.this.url = getLibCommon()
                            .buildUrl(AddressController.this.activity.getText(R.string.url_gw_address_register).toString());
                    LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
                    // address_id is sent only when the launch supplied an entry id.
                    if (!GwAddressEdit.getAddressId().equals("")) {
                        param.put(AddressController.this.paramNames[0], GwAddressEdit.getAddressId());
                    }

                    // i runs from 1 to 21, skipping the first and last keys. fieldValues must
                    // therefore hold exactly the 21 values that buildValidationMessage just read
                    // on this click.
                    for (int i = 1; i < AddressController.this.paramNames.length - 1; i++) {
                        param.put(AddressController.this.paramNames[i], AddressController.this.fieldValues.get(i - 1));
                    }

                    if (!projectId.equals("")) {
                        // project_id, the last key, is added only when a project was chosen.
                        param.put(AddressController.this.paramNames[AddressController.this.paramNames.length - 1], projectId);
                    }

                    GwAddressEdit.this.registerTask = new RegisterTask(AddressController.this.activity, AddressController.this.url, param);
                    GwAddressEdit.this.registerTask.execute();
                }
            });
        }

        /**
         * Reads each of the 21 fields once, appends it to fieldValues and validates it against the
         * required flag, type and length limit that ContactForm supplies for that field. Non-empty
         * messages are joined with newlines and none at the start, so an empty result means every
         * field passed. The read order is the contract with paramNames and must not change.
         */
        private String buildValidationMessage() {
            StringBuilder message = new StringBuilder();

            // Cleared first so a repeated click does not append a second set of values after the
            // first.
            this.fieldValues.clear();

            String value = readEditText(R.id.gw_address_edit_lastname);
            this.fieldValues.add(value);
            // The first field's message is appended directly; each later one gets a newline only
            // when something comes before it.
            message.append(validateField("姓", value, this.contactForm.getLastNameRequired(),
                    this.contactForm.getLastNameType(), this.contactForm.getLastNameLimit()));

            value = readEditText(R.id.gw_address_edit_firstname);
            this.fieldValues.add(value);
            String msgFirstname = validateField("名", value, this.contactForm.getFirstNameRequired(),
                    this.contactForm.getFirstNameType(), this.contactForm.getFirstNameLimit());

            if (!msgFirstname.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgFirstname);
            }

            value = readEditText(R.id.gw_address_edit_lastkana);
            this.fieldValues.add(value);
            String msgLastkana = validateField("かな（姓）", value, this.contactForm.getLastKanaRequired(),
                    this.contactForm.getLastKanaType(), this.contactForm.getLastKanaLimit());

            if (!msgLastkana.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgLastkana);
            }

            value = readEditText(R.id.gw_address_edit_firstkana);
            this.fieldValues.add(value);
            String msgFirstkana = validateField("かな（名）", value, this.contactForm.getFirstKanaRequired(),
                    this.contactForm.getFirstKanaType(), this.contactForm.getFirstKanaLimit());

            if (!msgFirstkana.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgFirstkana);
            }

            value = readEditText(R.id.gw_address_edit_mailaddress1);
            this.fieldValues.add(value);
            String msgMailAddress1 = validateField("メールアドレス", value, this.contactForm.getMailAddress1Required(),
                    this.contactForm.getMailAddress1Type(), this.contactForm.getMailAddress1Limit());

            if (!msgMailAddress1.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgMailAddress1);
            }

            value = readEditText(R.id.gw_address_edit_mailaddress2);
            this.fieldValues.add(value);
            String msgMailAddress2 = validateField("その他メールアドレス", value, this.contactForm.getMailAddress2Required(),
                    this.contactForm.getMailAddress2Type(), this.contactForm.getMailAddress2Limit());

            if (!msgMailAddress2.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgMailAddress2);
            }

            value = readEditText(R.id.gw_address_edit_home_phone);
            this.fieldValues.add(value);
            String msgHomePhone = validateField("電話番号（自宅）", value, this.contactForm.getHomePhoneRequired(),
                    this.contactForm.getHomePhoneType(), this.contactForm.getHomePhoneLimit());

            if (!msgHomePhone.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgHomePhone);
            }

            value = readEditText(R.id.gw_address_edit_company_phone);
            this.fieldValues.add(value);
            String msgCompanyPhone = validateField("電話番号（勤務先）", value, this.contactForm.getCompanyPhoneRequired(),
                    this.contactForm.getCompanyPhoneType(), this.contactForm.getCompanyPhoneLimit());

            if (!msgCompanyPhone.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyPhone);
            }

            value = readEditText(R.id.gw_address_edit_home_fax);
            this.fieldValues.add(value);
            String msgHomeFax = validateField("FAX番号（自宅）", value, this.contactForm.getHomeFaxRequired(),
                    this.contactForm.getHomeFaxType(), this.contactForm.getHomeFaxLimit());

            if (!msgHomeFax.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgHomeFax);
            }

            value = readEditText(R.id.gw_address_edit_company_fax);
            this.fieldValues.add(value);
            String msgCompanyFax = validateField("FAX番号（勤務先）", value, this.contactForm.getCompanyFaxRequired(),
                    this.contactForm.getCompanyFaxType(), this.contactForm.getCompanyFaxLimit());

            if (!msgCompanyFax.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyFax);
            }

            value = readEditText(R.id.gw_address_edit_cellphone1);
            this.fieldValues.add(value);
            String msgCellPhone1 = validateField("携帯電話番号（プライベート）", value, this.contactForm.getCellPhone1Required(),
                    this.contactForm.getCellPhone1Type(), this.contactForm.getCellPhone1Limit());

            if (!msgCellPhone1.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCellPhone1);
            }

            value = readEditText(R.id.gw_address_edit_cellphone2);
            this.fieldValues.add(value);
            String msgCellPhone2 = validateField("携帯電話番号（勤務先）", value, this.contactForm.getCellPhone2Required(),
                    this.contactForm.getCellPhone2Type(), this.contactForm.getCellPhone2Limit());

            if (!msgCellPhone2.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCellPhone2);
            }

            value = readEditText(R.id.gw_address_edit_companyname);
            this.fieldValues.add(value);
            String msgCompanyName = validateField("勤務先名", value, this.contactForm.getCompanyNameRequired(),
                    this.contactForm.getCompanyNameType(), this.contactForm.getCompanyNameLimit());

            if (!msgCompanyName.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyName);
            }

            value = readEditText(R.id.gw_address_edit_companydepartment);
            this.fieldValues.add(value);
            String msgCompanyDepartment = validateField("部署", value, this.contactForm.getCompanyDepartmentRequired(),
                    this.contactForm.getCompanyDepartmentType(), this.contactForm.getCompanyDepartmentLimit());

            if (!msgCompanyDepartment.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyDepartment);
            }

            value = readEditText(R.id.gw_address_edit_companyposition);
            this.fieldValues.add(value);
            String msgCompanyPosition = validateField("役職", value, this.contactForm.getCompanyPositionRequired(),
                    this.contactForm.getCompanyPositionType(), this.contactForm.getCompanyPositionLimit());

            if (!msgCompanyPosition.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyPosition);
            }

            value = readEditText(R.id.gw_address_edit_companyzipcode);
            this.fieldValues.add(value);
            String msgCompanyZipcode = validateField("郵便番号", value, this.contactForm.getCompanyZipcodeRequired(),
                    this.contactForm.getCompanyZipcodeType(), this.contactForm.getCompanyZipcodeLimit());

            if (!msgCompanyZipcode.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyZipcode);
            }

            value = readEditText(R.id.gw_address_edit_companyprefecture);
            this.fieldValues.add(value);
            String msgCompanyPrefecture = validateField("住所（都道府県）", value, this.contactForm.getCompanyPrefectureRequired(),
                    this.contactForm.getCompanyPrefectureType(), this.contactForm.getCompanyPrefectureLimit());

            if (!msgCompanyPrefecture.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyPrefecture);
            }

            value = readEditText(R.id.gw_address_edit_companymunicipality);
            this.fieldValues.add(value);
            String msgCompanyMunicipality = validateField("住所（市区町村）", value, this.contactForm.getCompanyMunicipalityRequired(),
                    this.contactForm.getCompanyMunicipalityType(), this.contactForm.getCompanyMunicipalityLimit());

            if (!msgCompanyMunicipality.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyMunicipality);
            }

            value = readEditText(R.id.gw_address_edit_companyblock);
            this.fieldValues.add(value);
            String msgCompanyBlock = validateField("住所（番地）", value, this.contactForm.getCompanyBlockRequired(),
                    this.contactForm.getCompanyBlockType(), this.contactForm.getCompanyBlockLimit());

            if (!msgCompanyBlock.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyBlock);
            }

            value = readEditText(R.id.gw_address_edit_companyurl);
            this.fieldValues.add(value);
            String msgCompanyUrl = validateField("URL", value, this.contactForm.getCompanyUrlRequired(),
                    this.contactForm.getCompanyUrlType(), this.contactForm.getCompanyUrlLimit());

            if (!msgCompanyUrl.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgCompanyUrl);
            }

            value = readEditText(R.id.gw_address_edit_memo);
            this.fieldValues.add(value);
            String msgMemo = validateField("備考", value, this.contactForm.getMemoRequired(),
                    this.contactForm.getMemoType(), this.contactForm.getMemoLimit());

            if (!msgMemo.equals("")) {
                if (!message.toString().equals("")) {
                    message.append("\n");
                }
                message.append(msgMemo);
            }

            return message.toString();
        }

        /**
         * Returns empty text for an id missing from the current layout, which validateField then
         * treats as an unfilled field.
         */
        private String readEditText(int viewId) {
            EditText editText = (EditText) this.activity.findViewById(viewId);
            return editText != null ? editText.getText().toString() : "";
        }

        /**
         * Returns an empty string when value passes. Empty input fails only if requiredString is
         * exactly "true". Non-empty input is checked for length against limitString, which has to
         * parse as an integer, and then against the pattern for type; both failures can be
         * reported, separated by a newline. For example, with limit "5" the zip_code "123456" gets
         * only the length message, because it still matches the zip pattern.
         */
        private String validateField(String label, String value, String requiredString, String type, String limitString) {
            StringBuilder message = new StringBuilder();

            if (value.equals("")) {
                if (requiredString.equals("true")) {
                    message.append(label).append("を入力してください。");
                }
            } else {
                int limit = Integer.parseInt(limitString);
                // length() counts UTF-16 code units, so a character outside the Basic Multilingual
                // Plane counts as two.
                if (value.length() > limit) {
                    message.append(label).append("を").append(limitString).append("文字以内で入力してください。");
                }

                String pattern = "";
                // Types not listed here leave pattern empty and skip the format check.
                switch (type) {
                    case "mail_address":
                        // Allows only letters, digits, dot, underscore and hyphen around a single
                        // @. The value must start with a letter or digit and have at least two
                        // characters after the @.
                        pattern = "^([a-zA-Z0-9])+([a-zA-Z0-9._\\-])*@([a-zA-Z0-9_\\-])+([a-zA-Z0-9._\\-]+)+$";
                        break;
                    case "phone_number":
                        // Accepts a leading zero in half- or full-width form, optionally after an
                        // opening parenthesis. Three groups of digits follow, of 1 to 4, 1 to 4
                        // and 2 to 4 half- or full-width digits, with dashes, spaces, tabs or
                        // parentheses allowed between groups; for example 03-1234-5678 matches.
                        pattern = "(0|\\(0|\uff080|\uff10|\\(\uff10|\uff08\uff10)((\\d|[\uff10-\uff19]){1,4})([-\u30fc\u2015\uff0d\u2010\\r \u3000\\t\\f)(\uff09\uff08])*((\\d|[\uff10-\uff19]){1,4})([-\u30fc\u2015\uff0d\u2010\\r \u3000\\t\\f)(\uff09\uff08])*((\\d|[\uff10-\uff19]){2,4})";
                        break;
                    case "kana":
                        // Allows only the hiragana block, so katakana or Latin input is rejected.
                        pattern = "^[\\u3040-\\u309F]+$";
                        break;
                    case "zip_code":
                        // One to five digits, an optional hyphen or space, then one to five
                        // digits; for example 123-4567 matches.
                        pattern = "^[0-9]{1,5}[- ]?[0-9]{1,5}$";
                        break;
                }
                if (!pattern.equals("")) {
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(value);

                    // matches() tests the whole value, not just a part of it.
                    if (!m.matches()) {
                        if (!message.toString().equals("")) {
                            message.append("\n");
                        }
                        message.append(label).append("は使用不可な文字が指定されているか、入力形式が間違えています。");
                    }
                }
            }

            return message.toString();
        }

        /**
         * Position 0 is always the self entry, and member i follows at position i + 1. The spinner
         * starts on the member whose id equals defaultPrjId; with several matches the last one
         * wins, and with none the self entry stays selected. The register click handler undoes
         * this shift with getProjectAt(selectId - 1).
         */
        private void setCategorySpinner(List<Member> allMemberInfo, String defaultPrjId) {
            int index = 0;
            Spinner spinner = (Spinner) this.activity.findViewById(R.id.gw_address_edit_category);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(R.layout.common_dropdown_item);
            adapter.add(GwAddressEdit.this.getString(R.string.gw_address_self));

            for (int i = 0; i < allMemberInfo.size(); i++) {
                if (allMemberInfo.get(i).getId().equals(defaultPrjId)) {
                    index = i + 1;
                }
                adapter.add(allMemberInfo.get(i).getName());
            }

            spinner.setAdapter(adapter);
            spinner.setSelection(index);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the placeholder layout until the load finishes and populateForm swaps in the form.
        // The controller has to exist before loadAddressData runs, because the task reports
        // through it; without a LoginSession the activity sets a logout result instead of loading.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);

        Intent intent = getIntent();

        // Read from the Intent on every launch; the tasks and the controller use this static copy.
        libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
        // Created once and reused by every later launch.
        if (session == null) {
            session = new PageInfo(0, 0, 0);
        }

        // A missing id becomes empty. It is still sent with the load request but keeps address_id
        // out of the register request.
        addressId = intent.getStringExtra("AddressId");
        if (addressId == null) {
            addressId = "";
        }

        if (this.controller == null) {
            this.controller = new AddressController(this);
        }

        if (libCommon == null) {
            LoginSession.setLogoutResult(this, null, getText(R.string.emsg_0002).toString());
        } else {
            this.controller.loadAddressData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.basis_noreload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only logout is handled: the stored SSO cookie and domain are overwritten with empty
        // strings before the logout result is set. Every item, handled or not, returns true.
        switch (item.getItemId()) {
            // ログアウト
            case R.id.menu_logout: {
                if (this.controller != null) {
                    libCommon.saveSsoCookie(this.controller.activity, "");
                    libCommon.saveSsoDomain(this.controller.activity, "");
                    this.controller.showError("");
                }
            }
            break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels both tasks before the default handling finishes the activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelTasks();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from a child activity started here, such as GwHome from the
        // navigation bar. A returned LoginSession replaces the static one, and a logout flag leads
        // to the logout path. RESULT_OK is passed on to this activity's caller with its message,
        // and this activity finishes; any other result leaves the screen as it is.
        LoginSession libCommon = null;
        String errorMessage = "";
        boolean logoutFlag = false;
        String resultMessage = "";

        if (data != null) {
            libCommon = (LoginSession) data.getSerializableExtra("LibCommon");
            if (libCommon != null) {
                GwAddressEdit.libCommon = libCommon;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
            if (data.getCharSequenceExtra("resultMessage") != null) {
                resultMessage = data.getCharSequenceExtra("resultMessage").toString();
            }
        }

        if (this.controller != null) {
            if (logoutFlag) {
                this.controller.showError(errorMessage);
            } else if (resultCode == RESULT_OK) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LogoutFlag", false);
                resultIntent.putExtra("ErrorMsg", "");
                resultIntent.putExtra("LibCommon", GwAddressEdit.libCommon);
                resultIntent.putExtra("resultMessage", resultMessage);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost. It clears focus and hides the keyboard for
        // each listed field so the keyboard does not open by itself, and skips ids absent from the
        // current layout.
        super.onWindowFocusChanged(hasFocus);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        for (int editTextId : this.editTextIds) {
            EditText editText = (EditText) findViewById(editTextId);
            if (editText != null) {
                editText.clearFocus();
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }
}
