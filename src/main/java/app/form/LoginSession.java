/*
 * Keeps the login state of an Android client and the helpers its screens share to call the server
 * through PageInfo, store values in SharedPreferences, save downloads and arrange the UI. Every
 * preference read and write goes through accessPreference, and the PHPSESSID session id kept in
 * the userinfo file links one request to the next. login and the request helpers reduce each
 * exchange to a status code (0 success, 1 non-200, 99 I/O error, others from mapResultCode), and
 * getResponseStream yields a body only outside 1, 4, 8 and 99. clearAllSessionData and
 * clearSession undo the stored state, and the object travels between activities as the "LibCommon"
 * extra.
 */
package app.form;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.ne.lanretix.ks.android.R;
import page.PageInfo;

/**
 * Every instance field is a String or a boolean, so the whole object can be put into an Intent as
 * a Serializable extra. The two static paths are not part of that serialized state; they are
 * computed again when the class loads.
 */
public class LoginSession implements Serializable {

    /**
     * Computed once at class load from the shared external storage root. tmpDir appends "/tmp/",
     * so getTmpDir always returns a path ending in a slash.
     */
    public static final String externalDir = Environment.getExternalStorageDirectory().getPath();
    public static final String tmpDir = externalDir + "/tmp/";
    /**
     * Raw value of the last server result header, written by login, executeRequest and
     * executeRequestWithHeaders before mapResultCode maps it. It starts empty.
     */
    public String resultCode = "";
    /**
     * Media type of the last handled response. handleResponse and handleRequestResult set it to
     * the part of Content-Type before the first semicolon, so "text/xml; charset=UTF-8" becomes
     * "text/xml". An empty value means no body was saved.
     */
    public String contentType = "";
    public String phoneNumber = "";
    public String versionName = "";
    /**
     * Filled from the has_company_image element after a successful login. getHasCompanyImage
     * returns "false" in place of null.
     */
    public String hasCompanyImage = "";
    /**
     * Set by login, either to a resource message after an untrusted certificate or to the server's
     * message text after a rejected login. getErrorMessage turns null into an empty string.
     */
    public String errorMessage = "";
    /**
     * Read and written only through isStateFlag and setStateFlag here, and it travels with the
     * object in Intent extras.
     */
    public boolean stateFlag = false;
    public String protocol;
    public String domain;
    public String loginType;
    public String packageName;
    /**
     * App-private files directory. evaluationsZipPath and attachTmpPath are built under it,
     * saveEvaluationsZip unpacks into it and loadEvaluationIcon reads icons from it.
     */
    public String filesDir;
    public String evaluationsZipPath;
    public String attachTmpPath;
    public String downloadDir;

    /**
     * Reads protocol, domain and login type from string resources, then the phone number and the
     * installed version name. An empty protocol or domain resource is replaced by a fixed default.
     * If the package lookup throws NameNotFoundException, versionName stays "" and is still sent
     * as version_name on later requests.
     */
    public LoginSession(Context context, PackageManager manager) {
        protocol = context.getText(R.string.protcol).toString();
        domain = context.getText(R.string.domain).toString();
        loginType = context.getText(R.string.login_type).toString();
        packageName = context.getPackageName();
        //電話番号を取得する
        readPhoneNumber(context, hasPhonePermission(context));
        try {
            versionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //未設定の場合は既定値を使う
        if (protocol.equals("")) {
            protocol = "https";
        }
        // These fallbacks apply only here. setDomainMode and buildUrlFromResource read the domain
        // resource again without them.
        if (domain.equals("")) {
            domain = "portal.example";
        }
        filesDir = context.getFilesDir().toString();
        evaluationsZipPath = filesDir + "/evaluations.zip";
        attachTmpPath = filesDir + "/tmp/attach/v1.0/tmp";
        // Downloads folder inside the app-specific external files directory. During
        // clearAllSessionData, ensureDownloadDir passes this path to FileUtil.deleteDirectory.
        downloadDir = new File(context.getExternalFilesDir(null), Environment.DIRECTORY_DOWNLOADS).toString();
    }

    /**
     * Static, so the path is available before any LoginSession exists.
     */
    public static String getTmpDir() {
        return tmpDir;
    }

    public boolean isStateFlag() {
        return stateFlag;
    }

    /**
     * A null or empty cookie removes the SSO-COOKIE key (use 2) instead of storing an empty value.
     * Anything else is stored with use 1.
     */
    public void saveSsoCookie(Context context, String ssoCookie) {
        int use = 2;
        if(ssoCookie != null && !ssoCookie.equals("")) {
            use = 1;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "SSO-COOKIE", use, ssoCookie);
    }

    /**
     * Returns the text between the first "<tag>" and the first "</tag>" found from startIndex, or
     * "" when either tag is absent. With isEnd false the tags are left out; with isEnd true both
     * are kept. For tag "a" and src "x<a>hi</a>", start is 1 and end is 6. Without isEnd the start
     * moves to 4, giving "hi". With isEnd the end moves to 10, giving "<a>hi</a>".
     */
    public String extractTag(String tag, String src, int startIndex, boolean isEnd) {
        String ret = "";
        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";
        int startOfs = src.indexOf(startTag, startIndex);
        int endOfs = src.indexOf(endTag, startIndex);
        if(startOfs != -1 && endOfs != -1) {
            if(!isEnd) {
                startOfs += startTag.length();
            } else {
                endOfs += endTag.length();
            }
            ret = src.substring(startOfs, endOfs);
        }
        return ret;
    }

    /**
     * An empty domain removes SSO-DOMAIN instead of storing it, and clearSession passes "" to drop
     * the key this way.
     */
    public void saveSsoDomain(Context context, String domain) {
        int use = 1;
        if(domain.equals("")) {
            use = 2;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "SSO-DOMAIN", use, domain);
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Follows the same store-or-remove rule as the other save methods: "" removes LOGINID, so
     * getLoginId then returns its "" default.
     */
    public void saveLoginId(Context context, String loginId) {
        int use;
        String saveStr;
        if(loginId.equals("")) {
            use = 2;
            saveStr = "";
        } else {
            use = 1;
            saveStr = loginId;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "LOGINID", use, saveStr);
    }

    public String getResultCode() {
        return resultCode;
    }

    /***
     * httpリソるを切断する
     */
    public void disconnectHttp(PageInfo info) {
        info.disconnect();
    }

    public String getMailId(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "NMAILID", 0, "");
    }

    /***
     * URLデコード
     */
    public String urlDecode(String url) {
        // Decodes percent escapes as UTF-8 and turns "+" into a space. On any failure, such as a
        // malformed escape or a null input, it logs and returns "". buildUrl then treats that ""
        // as a relative path and returns only protocol and host.
        String ret = "";
        try {
            ret = URLDecoder.decode(url, "utf-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getUserId(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "USERID", 0, "");
    }

    public void onLoginResult(int result, String resultCode, String errMsg) {
    }

    public String getPassword(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "PASSWORD", 0, "");
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * On Android 8.0 (API 26) and above, the returned value comes only from the READ_PHONE_NUMBERS
     * grant and replaces whatever the two earlier checks decided. Below that level the result is
     * false when READ_PHONE_STATE is not granted.
     */
    public boolean hasPhonePermission(Context context) {
        boolean granted = true;

        if(Build.VERSION.SDK_INT > 29) {
            granted = false;
        }
        if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            granted = context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * Reads a string from any preference file. A missing key yields "" because accessPreference
     * reads with "" as the default.
     */
    public String getPreference(Context context, String prefName, String key) {
        return accessPreference(context, prefName, Context.MODE_PRIVATE,
                key, 0, "");
    }

    /**
     * Reads a JSON string written by saveObject and turns it back into an object of the given Type
     * with Gson. A missing or empty value returns null, so callers must check for null before
     * casting.
     */
    public Object getPreferenceObject(Context context, String prefName, String key, Type type) {
        String jsonString = accessPreference(
                context, prefName, Context.MODE_PRIVATE, key, 0, "");

        Object obj = null;
        if (jsonString != null && !jsonString.equals("")) {
            Gson mapper = new Gson();
            obj = mapper.fromJson(jsonString, type);
        }
        return obj;
    }

    /**
     * The stored PHPSESSID is the session the client reuses. executeRequest sends it as a cookie,
     * login falls back to it when no credentials are given, and isLoggedOut treats "" as logged
     * out.
     */
    public final String getSessionId(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "PHPSESSID", 0, "");
    }

    public String getSsoCookie(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "SSO-COOKIE", 0, "");
    }

    public String getSsoDomain(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "SSO-DOMAIN", 0, "");
    }

    public String getTodayDateString() {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so one is added to print the first month as 01. The result
        // is eight digits with no separators, year first.
        String localDate = String.format(Locale.getDefault(), "%04d%02d%02d"
                , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        return localDate;
    }

    public String getLoginId(Context context) {
        return accessPreference(context, "userinfo",
                Context.MODE_PRIVATE, "LOGINID", 0, "");
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * A network counts only if its capabilities can be read and it is both not restricted and
     * validated. A connected network that has not passed validation therefore does not count.
     * Returns false when the connectivity service is missing.
     */
    public boolean hasNetworkConnection(Context context) {
        boolean ret = false;
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr == null) {
            return false;
        }
        Network[] networkState;
        networkState = conMgr.getAllNetworks();
        List<Network> networkList = new ArrayList<>();
        for(Network network: networkState) {
            NetworkCapabilities networkCapabilities = conMgr.getNetworkCapabilities(network);
            if(networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                networkList.add(network);
            }
        }
        if(networkList.size() != 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the value parsed at login as is, or "false" when it is null. Before any login it is
     * "" from the field initializer.
     */
    public String getHasCompanyImage() {
        String ret = hasCompanyImage;
        if(hasCompanyImage == null) {
            ret = "false";
        }
        return ret;
    }

    /**
     * Searches only for the bare opening form "<tagName>", so a tag written with attributes is not
     * matched. Returns -1 when the tag is absent.
     */
    public int indexOfTag(String tagName, String source, int fromIndex) {
        String tag = "<" + tagName + ">";
        return source.indexOf(tag, fromIndex);
    }

    /**
     * Compares the running package name with two fixed application IDs.
     */
    public boolean isOfficialPackage() {
        return packageName.equals("jp.gridy.android") || packageName.equals("net.gridy.android");
    }

    /**
     * Never returns null, so callers can show the result directly.
     */
    public String getErrorMessage() {
        return errorMessage == null ? "" : errorMessage;
    }

    /**
     * ログインを行う
     *
     * @param context
     * @param info
     * @param loginId
     * @param password
     * @return
     */
    public int login(Context context, PageInfo info, String loginId, String password) {

        //電話番号を取得する
        readPhoneNumber(context, hasPhonePermission(context));

        //ログインする
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        // login returns 0 on success, 1 on a non-200 reply or a reply without a session cookie,
        // and otherwise the code from mapResultCode. The cookie stays null when both credentials
        // are present. Only an empty or null id or password makes it resend the stored session.
        HttpCookie cookie = null;
        // Without credentials, the stored PHPSESSID is sent as a secure cookie on path "/" for the
        // domain resource, with a leading dot added.
        if (loginId == null || loginId.equals("") || password == null || password.equals("")) {
            String sessionId = getSessionId(context);
            cookie = new HttpCookie("PHPSESSID", sessionId);
            cookie.setDomain("." + context.getString(R.string.domain));
            cookie.setPath("/");
            cookie.setSecure(true);
        } else {
            param.put("name", loginId);
            param.put("pass", password);
        }
        // These three fields are sent on every login. terminal_id carries whatever readPhoneNumber
        // left in phoneNumber, which is "" when permission is missing.
        param.put("type", loginType);
        param.put("terminal_id", phoneNumber);
        param.put("version_name", versionName);

        int ret;
        // The login path resource goes through buildUrl, so a relative path gets the protocol and
        // the current domain field, which setDomainMode may have changed.
        String url = buildUrl(context.getText(R.string.url_login).toString());
        int statusCode = info.postWithCookie(url, param, cookie);

        if (statusCode != 200) {
            // Only the untrusted-certificate status sets errorMessage and clears stored session
            // data. Other non-200 codes return 1 and leave both untouched.
            if (statusCode == PageInfo.STATUS_UNTRUSTED_CERTIFICATE) {
                //署名が有効でない可能性が高く、信頼をできない
                errorMessage = context.getText(R.string.msg_err_invalidssl).toString();
                //Cookieを削除する。
                clearAllSessionData(context);
            }
            ret = 1;
        } else {
            // A 200 reply still counts as failure (1) unless the server sets a non-empty PHPSESSID
            // cookie, and that case also clears session data.
            String value = info.getCookie("PHPSESSID");
            if (!value.equals("")) {
                resultCode = info.getHeader("X-GRIDY-RESULT");
                // The result header decides success: only a code that mapResultCode does not list
                // maps to 0. Code 5001 already clears session data inside mapResultCode, and the
                // else branch below clears it again.
                ret = mapResultCode(context, resultCode);
                // On success the new session id is saved before the body is read, and
                // getResponseStream then stores the reply's cookie a second time.
                if (ret == 0) {
                    //セッションID	を保管する
                    saveSessionId(context, value);
                    //xmlデータを取得する
                    InputStream is = getResponseStream(context, info, ret);

                    if (is != null) {
                        //xmlからデータを取得する
                        String[] xmlKey = {
                                "result",
                                "has_company_image",
                                "user_id"
                        };
                        //ドキュメントを取得する
                        XmlParser xml = new XmlParser();
                        // parseArray gets "result" as the parent element and the remaining keys
                        // after it. The code reads values[0] as has_company_image and values[1] as
                        // user_id, matching that key order.
                        String[] values = xml.parseArray(is, "UTF-8", xmlKey[0], Arrays.copyOfRange(xmlKey, 1, xmlKey.length));

                        hasCompanyImage = values[0];
                        //ユーザーIDを設定する
                        saveUserId(context, values[1]);
                    }
                } else {
                    // For a non-zero mapped code, getResponseStream returns null for 4 and 8. The
                    // server message is therefore read only for the other codes: 2, 6, 7, 9 and
                    // 10.
                    InputStream is = getResponseStream(context, info, ret);
                    if (is != null) {
                        //xmlからデータを取得する
                        String[] xmlKey = {
                                "result"
                                , "message"
                        };
                        //ドキュメントを取得する
                        XmlParser xml = new XmlParser();
                        String[] values = xml.parseArray(is, "UTF-8", xmlKey[0], Arrays.copyOfRange(xmlKey, 1, xmlKey.length));

                        // The message is stored as parsed, with no urlDecode applied here.
                        errorMessage = values[0];
                    }
                    //Cookieを削除する。
                    clearAllSessionData(context);
                }
            } else {
                ret = 1;
                //Cookieを削除する。
                clearAllSessionData(context);
            }
        }
        return ret;
    }

    /**
     * Returns 1 when no session id is stored and 0 otherwise. It checks only local state, not the
     * server.
     */
    public int isLoggedOut(Context context) {
        int ret = 0;

        String sessionId = getSessionId(context);
        if (sessionId.equals("")) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Removes the session id, the user id, the company logo, the files and download directories,
     * the saved list filters of several screens, and the cookies in both the java.net and WebView
     * cookie stores. The login id, password and SSO settings survive; clearSession removes those
     * separately.
     */
    public void clearAllSessionData(Context context) {
        //SESSIONIDを削除する
        saveSessionId(context, "");
        //ユーザーIDを削除する
        saveUserId(context, "");
        //会社ロゴを削除する。
        context.deleteFile("company.png");

        //一時フォルダを削除する
        ensureFilesDir();
        // Both directory calls go through FileUtil.deleteDirectory. filesDir is also where
        // saveEvaluationsZip unpacks the files that loadEvaluationIcon reads.
        ensureDownloadDir();

        //積み残しのデータを削除する。
        //保管されるのconstなどを削除を行う。
        accessPreference(context, "gw_topic_filter", Context.MODE_PRIVATE,
                "GWTOPIC_PJID", 2, "");
        // Each filter key is removed with use 2. Removing a key that is not present leaves the
        // file unchanged.
        accessPreference(context, "gw_topic_filter", Context.MODE_PRIVATE,
                "GWTOPIC_TYPE", 2, "");
        accessPreference(context, "gw_topic_filter", Context.MODE_PRIVATE,
                "GWTOPIC_KEYWORD", 2, "");

        //掲示板:SharedPreferences:変更
        accessPreference(context, "gw_bulletin_filter", Context.MODE_PRIVATE,
                "GW_BULLETIN_FOLDER_ID", 2, "");
        accessPreference(context, "gw_bulletin_filter", Context.MODE_PRIVATE,
                "GW_BULLETIN_TYPE", 2, "");
        accessPreference(context, "gw_bulletin_filter", Context.MODE_PRIVATE,
                "GW_BULLETIN_KEYWORD", 2, "");

        //sfa 日報
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "TARGET", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "TYPE", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "FROM", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "TO", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "PJID", 2, "");//妥当か?
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "UID", 2, "");//妥当か?
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "MGID", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "MGNM", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "CMID", 2, "");
        accessPreference(context, "sfa_report_filter", Context.MODE_PRIVATE,
                "CMNM", 2, "");

        //SFA：得意先
        accessPreference(context, "sfa_customer_filter", Context.MODE_PRIVATE,
                "CUSTOMER_LIST_FILTER", 2, "");
        //SFA：担当者
        accessPreference(context, "sfa_manager_filter", Context.MODE_PRIVATE,
                "MANAGER_LIST_FILTER", 2, "");
        //SFA：商品
        accessPreference(context, "sfa_goods_filter", Context.MODE_PRIVATE,
                "GOODS_LIST_FILTER", 2, "");
        //SFA：商談
        accessPreference(context, "sfa_negotiation_filter", Context.MODE_PRIVATE,
                "NEGOTIATION_LIST_FILTER", 2, "");

        //SFA：契約
        accessPreference(context, "sfa_contract_filter", Context.MODE_PRIVATE,
                "SFACON_PJID", 2, "");
        accessPreference(context, "sfa_contract_filter", Context.MODE_PRIVATE,
                "SFACON_OWNID", 2, "");
        accessPreference(context, "sfa_contract_filter", Context.MODE_PRIVATE,
                "SFACON_MGID", 2, "");
        accessPreference(context, "sfa_contract_filter", Context.MODE_PRIVATE,
                "SFACON_MGNM", 2, "");
        accessPreference(context, "sfa_contract_filter", Context.MODE_PRIVATE,
                "SFACON_CMID", 2, "");
        accessPreference(context, "sfa_contract_filter", Context.MODE_PRIVATE,
                "SFACON_CMNM", 2, "");

        //SFA:案件
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_PJID", 2, "");
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_OWNID", 2, "");
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_MGID", 2, "");
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_MGNM", 2, "");
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_CMID", 2, "");
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_CMNM", 2, "");
        accessPreference(context, "sfa_custcase_filter", Context.MODE_PRIVATE,
                "SFACUS_KEY", 2, "");
        //SFA:ソリューション
        accessPreference(context, "sfa_solution_filter", Context.MODE_PRIVATE,
                "SFASOL_PJID", 2, "");
        accessPreference(context, "sfa_solution_filter", Context.MODE_PRIVATE,
                "SFASOL_KEY", 2, "");

        //SFA:コックピット
        accessPreference(context, "sfa_cockpit_filter", Context.MODE_PRIVATE,
                "SFACOK_PJID", 2, "");
        accessPreference(context, "sfa_cockpit_filter", Context.MODE_PRIVATE,
                "SFACOK_OWNID", 2, "");
        accessPreference(context, "sfa_cockpit_filter", Context.MODE_PRIVATE,
                "SFACOK_FROM", 2, "");
        accessPreference(context, "sfa_cockpit_filter", Context.MODE_PRIVATE,
                "SFACOK_TO", 2, "");

        //Cookieを削除する。
        CookieManager java_cm = (CookieManager) CookieManager.getDefault();
        if (java_cm != null) {
            java_cm.getCookieStore().removeAll();
        }
        // WebView cookies are cleared separately with a null callback. The removal runs
        // asynchronously, and this method does not wait for it.
        android.webkit.CookieManager android_cm = android.webkit.CookieManager.getInstance();
        android_cm.removeAllCookies(null);
    }

    /**
     * ログアウトのデータをセットする
     */
    public static void setLogoutResult(Activity actvity, LoginSession libCommon, String errMsg) {

        //データをセットする。
        Intent intent = new Intent();
        // The session object goes back as "LibCommon", with LogoutFlag true marking this cancel as
        // a logout. The result code is always RESULT_CANCELED, and the activity finishes right
        // away.
        intent.putExtra("LibCommon", libCommon);
        intent.putExtra("ErrorMsg", errMsg);
        intent.putExtra("LogoutFlag", true);
        actvity.setResult(Activity.RESULT_CANCELED, intent);
        actvity.finish();
    }

    /**
     * HTTP問い合わせのリザルト処理を行う。
     *
     * @param activity
     * @param info
     * @param urlOfs
     * @param params
     * @param tmpFileDir
     * @return
     */
    public String handleResponse(Activity activity, PageInfo info, String urlOfs,
                                          LinkedHashMap<String, String> params, String tmpFileDir) {
        // handleResponse returns "" on success and a user-facing message otherwise. On status 0
        // the body is written to tmpFileDir, which saveStreamToFile uses as the full target file
        // path.
        String errMsg = "";

        // executeRequest adds version_name to a non-null params map, so the caller's map is
        // changed.
        int responseStatus = executeRequest(activity, info, urlOfs, params);
        if (responseStatus == 0) {
            InputStream stream = null;
            // ファイルの保存
            long fileSize = parseIntOrDefault(info.getHeader("Content-Length"), -1);
            // Only the media type before the first semicolon is kept, so "application/pdf; name=x"
            // becomes "application/pdf". An empty header leaves contentType "" and skips saving;
            // the method then returns "" with no file written.
            String[] headers = info.getHeader("Content-Type").split(";", 2);
            setContentType(headers.length > 0 ? headers[0] : info.getHeader("Content-Type"));
            if (!getContentType().equals("")) {
                String path = Environment.getDataDirectory().getAbsolutePath();
                StatFs statFs = new StatFs(path);
                // Free space is block size times available blocks on the data partition. The
                // announced length is checked against it before any bytes are read.
                long allFs = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                if (fileSize > allFs) {
                    errMsg = activity.getText(R.string.emsg_S004).toString();
                } else {
                    stream = getResponseStream(activity, info, responseStatus);
                    long writeValue = saveStreamToFile(tmpFileDir, stream);
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A mismatch between the announced length and the bytes written counts as a
                    // failed download. For example, Content-Length 2048 with 2048 bytes written
                    // gives no error, while 1500 written gives emsg_0007 and the target path is
                    // passed to ensureDir.
                    if (fileSize != writeValue) {
                        errMsg = activity.getText(R.string.emsg_0007).toString();
                        //一時的なファイルを削除
                        ensureDir(tmpFileDir);
                    }
                }
            }
        } else if (responseStatus == 4) {
            // Status 4 comes from result code 5001, which has already cleared session data inside
            // mapResultCode.
            errMsg = activity.getText(R.string.emsg_0006).toString();
        } else if (responseStatus == 8) {
            // Status 8 (result code 9999) gets the same message used for a size mismatch.
            errMsg = activity.getText(R.string.emsg_0007).toString();
        } else if (responseStatus != 2 && responseStatus != 9 && responseStatus != 10) {
            // Statuses 1, 6, 7 and 99 land here, and the body is saved the same way as for 0. For
            // 1 and 99 getResponseStream returns null, so nothing is written and writeValue is 0.
            long fileSize = parseIntOrDefault(info.getHeader("Content-Length"), -1);
            String[] headers = info.getHeader("Content-Type").split(";", 2);
            setContentType(headers.length > 0 ? headers[0] : info.getHeader("Content-Type"));
            if (!getContentType().equals("")) {
                String path = Environment.getDataDirectory().getAbsolutePath();
                StatFs statFs = new StatFs(path);
                long allFs = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                if (fileSize > allFs) {
                    errMsg = activity.getText(R.string.emsg_S004).toString();
                } else {
                    InputStream stream = getResponseStream(activity, info, responseStatus);
                    long writeValue = stream != null ? saveStreamToFile(tmpFileDir, stream) : 0;
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fileSize != writeValue) {
                        errMsg = activity.getText(R.string.emsg_0007).toString();
                        //一時的なファイルを削除
                        ensureDir(tmpFileDir);
                    }
                }
            }
        } else {
            // Statuses 2, 9 and 10 carry an error document. Its message under result is
            // URL-decoded, and an empty message falls back to emsg_0007.
            XmlParser xmlParser = new XmlParser();
            InputStream stream = getResponseStream(activity, info, responseStatus);
            errMsg = xmlParser.parseText(stream, "UTF-8", "result", "message");
            if (errMsg.equals("")) {
                errMsg = activity.getText(R.string.emsg_0007).toString();
            } else {
                errMsg = urlDecode(errMsg);
            }
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return errMsg;
    }

    /**
     * Returns defValue for null, empty or non-numeric input, and for numbers beyond int range,
     * after logging the exception. The handlers pass -1, so an absent Content-Length reads as -1.
     */
    public int parseIntOrDefault(String input, int defValue) {
        int ret = defValue;
        try {
            ret = Integer.parseInt(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 区切り文字を挟んだ文字列を作る
     * 4文字未満の場合は元の文字列を返す
     *
     * @param src     文字列の元
     * @param format1 4文字目の後の区切り
     * @param format2 6文字目の後の区切り
     * @param format3 8文字目の後の区切り
     * @param format4 10文字目の後の区切り
     * @param format5 12文字目の後の区切り
     * @param format6 14文字目の後の区切り
     * @return 区切りの入った文字列
     */
    public String insertSeparators(String src, String format1,
                                         String format2, String format3, String format4, String format5, String format6) {

        // Strings shorter than 4 characters come back unchanged. Longer ones are cut at the last
        // full boundary, and any characters past it are dropped. For example, "ABCDE" gives
        // "ABCD", and "ABCDEFGH" with format1 "/" and format2 "/" gives "ABCD/EF/GH".
        String ret = src;
        if (!src.equals("") && src.length() >= 4) {
            //setLength:4 までの詰める
            ret = src.substring(0, 4);
            if (src.length() >= 6) {
                //setLength:6
                ret += format1 + src.substring(4, 6);
                if (src.length() >= 8) {
                    //setLength:8
                    ret += format2 + src.substring(6, 8);
                    if (src.length() >= 10) {
                        //setLength:10
                        ret += format3 + src.substring(8, 10);
                        if (src.length() >= 12) {
                            //setLength:12
                            ret += format4 + src.substring(10, 12);
                            if (src.length() >= 14) {
                                //setLength:14
                                ret += format5 + src.substring(12, 14);
                                // The last group takes three characters. A 15- or 16-character
                                // input therefore stops after the 14th and loses its tail; 17 or
                                // more characters add format6 and characters 15 to 17.
                                if (src.length() >= 17) {
                                    ret += format6 + src.substring(14, 17);
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /***
     * ドメインを設定する。
     * @param context
     * @param domain
     */
    public void setDomainMode(Context context, String domain) {
        // Only "demo" and "sso" are recognised; any other value, including "", resets the field to
        // the domain resource. buildUrl reads this field, so calling this changes the host of
        // later relative requests.
        switch (domain) {
            case "demo":
                this.domain = context.getText(R.string.domain_demo).toString();
                break;
            case "sso":
                // The SSO host is the stored SSOSUBDOMAIN, the sso resource and the base domain
                // resource joined with no separator added.
                this.domain = buildSsoDomain(context, context.getText(R.string.domain).toString());
                break;
            default:
                this.domain = context.getText(R.string.domain).toString();
                break;
        }
    }

    /**
     * リソースのドメインでURLを構築する
     */
    public String buildUrlFromResource(Context context, String source) {
        // Unlike buildUrl, this always uses the domain resource. It ignores both setDomainMode and
        // the constructor's default for an empty resource.
        String ret = urlDecode(source);
        if(!ret.startsWith("http://") && ret.startsWith(("https://")) == false) {
            ret = protocol + "://" + context.getText(R.string.domain).toString() + ret;
        }
        return ret;
    }

    /**
     * InputStreamをStringに変換する
     */
    public String readStreamToString(InputStream stream, String charsetName) {

        // An empty charset name means UTF-8. A non-null stream is always closed in the finally
        // block, and a null stream returns null rather than "".
        if (charsetName.equals("")) {
            charsetName = "UTF-8";
        }

        String ret = null;
        if (stream != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(stream, charsetName));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // After a read error, the text gathered so far is still returned, so the result
                // can be partial. An unknown charset fails before any read and yields "".
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ret = writer.toString();
        }
        return ret;
    }

    /***
     * ナビバーにイベントを設定する。
     * @param listener1
     * @param listener2
     */
    public void setNaviListeners(Activity activity,
                                    View.OnClickListener listener1, View.OnClickListener listener2) {

        // Each listener is attached only when it is non-null and the activity's layout has the
        // matching view. Screens without a navigation bar are left untouched.
        if (listener1 != null) {
            ImageView homeButton = activity.findViewById(R.id.navi_home);
            if (homeButton != null) {
                homeButton.setOnClickListener(listener1);
            }
        }
        if (listener2 != null) {
            ImageView reloadButton = activity.findViewById(R.id.navi_reload);
            if (reloadButton != null) {
                reloadButton.setOnClickListener(listener2);
            }
        }
    }

    /**
     * StringからInputStreamに変換する
     *
     * @param string
     * @return
     */
    public InputStream toInputStream(String string, String charsetName) {

        // An empty charset name means UTF-8. A null string or an unsupported charset gives null,
        // so callers must handle a null stream.
        if (charsetName.equals("")) {
            charsetName = "UTF-8";
        }

        InputStream ret = null;
        if (string != null) {
            try {
                ret = new ByteArrayInputStream(string.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * ナビバー情報を制定する
     *
     * @param img
     * @param topic
     * @param isVisible
     */
    public void setNaviContents(Activity activity, Bitmap img, String topic, int isVisible) {

        // None of these lookups is null-checked, so the layout must contain all three navigation
        // views. isVisible goes straight to setVisibility and must be one of the View visibility
        // constants.
        ImageView image = activity.findViewById(R.id.navi_contents_img);
        image.setImageBitmap(img);
        //スペースを表記する
        topic += "　";
        TextView tView = activity.findViewById(R.id.navi_contents_txt);
        tView.setText(topic);

        ImageView button = activity.findViewById(R.id.navi_reload);
        button.setVisibility(isVisible);
    }

    /**
     * セッションID付きのヘッダーを取る
     *
     * @param context
     * @return
     */
    public Map<String, String> buildHeaders(Context context) {
        // Builds the same two headers that executeRequest builds for its own posts. When no
        // session is stored, nothing follows "PHPSESSID=" before the semicolon.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Content-Type", "application/x-www-form-urlencoded");
        map.put("Cookie", "PHPSESSID=" + getSessionId(context) + ";");
        return map;
    }

    public String buildUrl(String sample) {
        String ret = urlDecode(sample);
        if(!ret.startsWith("http://") && !ret.startsWith(("https://"))) {
            return protocol + "://" + domain + ret;
        } else {
            return ret;
        }
    }

    /**
     * バージョン名のみを付ける
     *
     * @return
     */
    public Map<String, String> getVersionParams() {
        // Returns a new map on each call, holding only version_name. The value is "" if the
        // version lookup failed in the constructor.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("version_name", getVersionName());
        return map;
    }

    /**
     * Returns whatever FileUtil.moveFile reports for the two paths.
     */
    public boolean checkFileMatch(String sFileName, String dFileName) {
        return FileUtil.moveFile(sFileName, dFileName);
    }

    /**
     * If no SSOSUBDOMAIN is stored, the read yields "" and the result starts with the sso
     * resource.
     */
    public final String buildSsoDomain(Context context, String domain) {
        String subDomain = getPreference(context, "userinfo",
                "SSOSUBDOMAIN");
        return subDomain + context.getText(R.string.sso).toString() + domain;
    }

    /**
     * As a non-static inner class, each listener keeps a reference to its enclosing LoginSession
     * as well as to the activity it closes.
     */
    public class FinishOnClickListener implements DialogInterface.OnClickListener {

        public Activity activity;

        public FinishOnClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Activityを閉じる
            activity.finish();
        }
    }

    /**
     * Passes the download path to FileUtil.deleteDirectory and returns its result;
     * clearAllSessionData calls this.
     */
    public final boolean ensureDownloadDir() {
        String downloadDir = getDownloadDir();
        return FileUtil.deleteDirectory(downloadDir);
    }

    /**
     * When checkNetwork is true and no validated network exists, only a dialog is shown and the
     * intent is not started. Otherwise this session is attached as "LibCommon", so the next screen
     * shares the same state. Any exception while starting shows the error page, whose button
     * finishes the current activity.
     */
    public void startActivityForResultChecked(Activity activity, Intent intent, int request,
                                              boolean checkNetwork) {
        //設定情報がそろっている
        if (checkNetwork && !hasNetworkConnection(activity)) {
            //電波なし
            showDialog(activity, activity.getText(R.string.emsg_0000).toString(),
                    activity.getText(R.string.emsg_1001).toString());
            return;
        }
        //Viewを表示する
        try {
            intent.putExtra("LibCommon", this);
            activity.startActivityForResult(intent, request);
        } catch (Exception e) {
            //エラー画面を表示
            showErrorPage(activity, "Login",
                    activity.getText(R.string.emsg_0000).toString(),
                    activity.getText(R.string.emsg_0003).toString());
        }
    }

    /**
     * Passes the whole app files directory to FileUtil.deleteDirectory; evaluation files are
     * unpacked into this same directory.
     */
    public final boolean ensureFilesDir() {
        return FileUtil.deleteDirectory(filesDir);
    }

    /**
     * Makes the same checks as startActivityForResultChecked, but the current activity finishes
     * right after a successful start, so the new screen replaces it on the back stack.
     */
    public void startActivityChecked(Activity activity, Intent intent, boolean checkNetwork) {
        //設定情報がそろっている
        if(checkNetwork && !hasNetworkConnection(activity)) {
            //電波なし
            showDialog(activity, activity.getText(R.string.emsg_0000).toString(),
                    activity.getText(R.string.emsg_1001).toString());
            return;
        }
        //Viewを表示する
        try {
            intent.putExtra("LibCommon", this);
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e) {
            //エラー画面を表示
            showErrorPage(activity, "Intent",
                    activity.getText(R.string.emsg_0000).toString(),
                    activity.getText(R.string.emsg_0003).toString());
        }
    }

    /**
     * handleResponse calls this with the downloaded file's full path after a size mismatch, and
     * the path goes to FileUtil.deleteDirectory unchanged.
     */
    public boolean ensureDir(String dir) {
        return FileUtil.deleteDirectory(dir);
    }

    /**
     * Removes every "/", "-", ":" and whitespace character, so "12:30 - 1/2" becomes "123012".
     */
    public String stripSeparators(String str) {
        return str.replaceAll("/", "").replaceAll("-", "")
                .replaceAll(":", "").replaceAll("\\s", "");
    }

    /**
     * The single button has no listener, so pressing it just dismisses the dialog. Unlike with
     * showErrorPage, the activity stays open.
     */
    public void showDialog(Activity activity, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //Titleを設定する
        builder.setTitle(title);
        //メッセージ
        builder.setMessage(msg);
        builder.setPositiveButton("戻る", null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /***
     * リザルトコードから、エラーコードを作成する。
     * @param resultCode
     * @return
     */
    public int mapResultCode(Context context, String resultCode) {
        // Maps the server result header to the status codes used throughout: 0001 gives 9, 2001
        // gives 2, 2002 gives 10, 5001 gives 4, 7001 gives 6, 9001 gives 7 and 9999 gives 8. Any
        // other value, including "", gives 0, which callers treat as success.
        int ret;
        switch (resultCode) {
            case "0001":
                ret = 9;
                break;
            case "2001":
                ret = 2;
                break;
            case "2002":
                ret = 10;
                break;
            case "5001":
                // Code 5001 is the only one with a side effect: local session data is wiped before
                // 4 is returned. The handlers report that status with emsg_0006.
                clearAllSessionData(context);
                ret = 4;
                break;
            case "7001":
                ret = 6;
                break;
            case "9001":
                ret = 7;
                break;
            case "9999":
                ret = 8;
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    /**
     * Replaces the activity's whole layout with the error layout before showing the dialog, so the
     * previous content is gone even if the dialog is cancelled. The dialog's button finishes the
     * activity.
     */
    public void showErrorPage(Activity activity,
                              String viewName, String title, String msg) {
        //エラー画面を表示
        activity.setContentView(R.layout.error);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //Titleを設定する
        builder.setTitle(title);
        //メッセージ
        builder.setMessage(msg);

        builder.setPositiveButton("戻る", new FinishOnClickListener(activity));
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 評価の分析のzipを保存し、ローカルでファイルを展開する。
     *
     * @param is
     * @return
     */
    public boolean saveEvaluationsZip(InputStream is) {
        boolean ret;
        // The archive is written to evaluationsZipPath first. Unpacking into filesDir runs only
        // when that save reports success, and the method returns false at whichever step fails.
        ret = FileUtil.saveStream(is, evaluationsZipPath);
        if (ret) {
            ret = FileUtil.unzip(evaluationsZipPath, filesDir);
        }
        return ret;
    }

    /**
     * Preferenceに情報を取得・保存・削除を行う
     * use: 0 取得、1 保存、2 削除
     *
     * @param context
     * @param prefName
     * @param mode
     * @param key
     * @param use
     * @param data
     * @return
     */
    public final String accessPreference(Context context,
                                    String prefName, int mode, String key, int use, String data) {
        // Returns the stored string only for use 0, with "" for a missing key; writes and removals
        // return "". apply() updates the in-memory preferences at once and writes to disk in the
        // background, so a later read in the same process sees the change. Any use other than 0, 1
        // or 2 does nothing.
        String ret = "";
        SharedPreferences preferences = context.getSharedPreferences(prefName, mode);
        SharedPreferences.Editor editor;
        switch (use) {
            case 0:
                ret = preferences.getString(key, "");
                break;
            case 1:
                editor = preferences.edit();
                editor.putString(key, data);
                editor.apply();
                break;
            case 2:
                editor = preferences.edit();
                editor.remove(key);
                editor.apply();
                break;
            default:
                break;

        }
        return ret;
    }

    /***
     * どのHTTP通信もこの処理を通じて作成される。
     * エラー処理も行う。
     *
     * @param activity
     * @param info
     * @param sampleURL
     * @param header
     * @param sampleParam
     * @param tempFile
     * @return
     */
    public String handleRequestResult(Activity activity, PageInfo info, String sampleURL,
                                               LinkedHashMap<String, String> header,
                                               LinkedHashMap<String, String> sampleParam, String tempFile) {

        // With a header map, the request goes through executeRequestWithHeaders. That path sends
        // the caller's headers and params as given, without the session cookie or version_name
        // that executeRequest adds. Returns "" on success.
        String errMsg = "";

        int responseStatus;
        if (header != null) {
            responseStatus = executeRequestWithHeaders(activity, info, sampleURL, sampleParam, header);
        } else {
            responseStatus = executeRequest(activity, info, sampleURL, sampleParam);
        }
        if (responseStatus == 0) {
            // ファイルの保存
            long fileSize = parseIntOrDefault(info.getHeader("Content-Length"), -1);
            String[] headers = info.getHeader("Content-Type").split(";", 2);
            setContentType(headers.length > 0 ? headers[0] : info.getHeader("Content-Type"));
            if (!getContentType().equals("")) {
                String path = Environment.getDataDirectory().getAbsolutePath();
                StatFs statFs = new StatFs(path);
                long allFs = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                if (fileSize > allFs) {
                    errMsg = activity.getText(R.string.emsg_S004).toString();
                } else {
                    InputStream stream;
                    stream = getResponseStream(activity, info, responseStatus);
                    // The byte count returned by saveStreamToFile is not compared with
                    // Content-Length here.
                    saveStreamToFile(tempFile, stream);
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (responseStatus == 4) {
            errMsg = activity.getText(R.string.emsg_0006).toString();
        } else if (responseStatus == 8) {
            errMsg = activity.getText(R.string.emsg_0007).toString();
        } else if (responseStatus == 2 || responseStatus == 9
                || responseStatus == 10) {
            //サーバーから帰ってきたエラーメッセージを表示する。
            XmlParser xmlParser = new XmlParser();
            // For statuses 2, 9 and 10, getResponseStream returns a body holding the server's
            // error document.
            InputStream in = getResponseStream(activity, info, responseStatus);
            errMsg = xmlParser.parseText(in, "UTF-8", "result", "message");
            if (errMsg.equals("")) {
                errMsg = activity.getText(R.string.emsg_0007).toString();
            } else {
                errMsg = urlDecode(errMsg);
            }
            try {
                //読み取ったInputstreamをを閉じる
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // ファイルの保存
            long fileSize = parseIntOrDefault(info.getHeader("Content-Length"), -1);
            // The remaining statuses 1, 6, 7 and 99 still try to save a body. For 1 and 99
            // getResponseStream returns null, and the null checks skip writing.
            String[] headerValues = info.getHeader("Content-Type").split(";", 2);
            setContentType(headerValues.length > 0 ? headerValues[0] : info.getHeader("Content-Type"));
            if (!getContentType().equals("")) {
                String path = Environment.getDataDirectory().getAbsolutePath();
                StatFs statFs = new StatFs(path);
                long allFs = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                if (fileSize > allFs) {
                    errMsg = activity.getText(R.string.emsg_S004).toString();
                } else {
                    InputStream is = getResponseStream(activity, info, responseStatus);
                    if (is != null) {
                        saveStreamToFile(tempFile, is);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return errMsg;
    }

    /**
     * Httpリクエストで取得したコンテンツをファイルに保存する。
     *
     * @param savePath
     * @param is
     * @return
     */
    public final int saveStreamToFile(String savePath, InputStream is) {
        // Returns the number of bytes copied. The count is 0 when the parent path is empty or
        // cannot be created, and only the bytes copied so far when an IOException interrupts the
        // copy.
        int tmpCount = 0;
        final String sep = "/";
        //保管先のディレクトリを作成する
        StringBuilder sBuf = new StringBuilder();

        // The parent directory is rebuilt from every segment but the last. "/a/b/c.txt" splits
        // into "", "a", "b" and "c.txt", which gives "/a/b". A path with no "/" has no parent, so
        // nothing is written.
        String[] fPath = savePath.split("/");
        for (int i = 0; i < fPath.length - 1; i++) {
            if (i > 0) {
                sBuf.append(sep);
            }
            sBuf.append(fPath[i]);
        }
        if (!sBuf.toString().equals("")) {
            File file = new File(sBuf.toString());
            boolean flag = file.exists();
            // mkdirs creates every missing level. If it fails, the target file is never opened.
            if (!flag) {
                flag = file.mkdirs();
            }

            if (flag) {
                try {
                    //ファイルを作成する
                    int n;
                    file = new File(savePath);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[4096];

                        // Copies in 4096-byte chunks and adds each chunk's length to the count.
                        // The output is closed in finally even when a read or write fails, while
                        // the input stream is left for the caller to close.
                        while (-1 != (n = is.read(buf))) {
                            tmpCount += n;
                            out.write(buf, 0, n);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmpCount;
    }

    /***
     * ビューをレイアウトの上端と左右に合わせる
     * @param constraint
     * @param targetView
     */
    public void constrainToLayout(ConstraintLayout constraint, View targetView) {
        // Works on a copy of the layout's current constraints and applies it at the end, so other
        // views keep their constraints. Both views need ids for connect to target them.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(constraint);
        cs.connect(targetView.getId(), ConstraintSet.TOP,
                constraint.getId(), ConstraintSet.TOP);
        cs.connect(targetView.getId(), ConstraintSet.LEFT,
                constraint.getId(), ConstraintSet.LEFT);
        cs.connect(targetView.getId(), ConstraintSet.RIGHT,
                constraint.getId(), ConstraintSet.RIGHT);
        cs.applyTo(constraint);
    }

    /**
     * Goes further than clearAllSessionData: it also removes the SSO domain and cookie, login id,
     * mail id, password and the home_item lists. Only then does it run clearAllSessionData, which
     * removes the session id a second time.
     */
    public void clearSession(Context context) {
        saveSessionId(context, "");
        saveSsoDomain(context, "");
        saveSsoCookie(context, "");
        saveLoginId(context, "");
        saveMailId(context, "");
        savePassword(context, "");
        accessPreference(context, "home_item",
                Context.MODE_PRIVATE, "IDS", 2, "");
        accessPreference(context, "home_item",
                Context.MODE_PRIVATE, "SFAIDS", 2, "");
        accessPreference(context, "home_item",
                Context.MODE_PRIVATE, "GWITEMS", 2, "");
        accessPreference(context, "home_item",
                Context.MODE_PRIVATE, "SFAITEMS", 2, "");
        clearAllSessionData(context);
    }

    /***
     * ビューを別のビューの下に置き、左右をレイアウトに合わせる
     * @param constraint
     * @param targetView
     * @param viewBelow
     */
    public void constrainViewBelow(ConstraintLayout constraint, View targetView, View viewBelow) {
        // Only the target's top, left and right are set. Its bottom and the other views keep their
        // cloned constraints.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(constraint);
        cs.connect(targetView.getId(), ConstraintSet.TOP,
                viewBelow.getId(), ConstraintSet.BOTTOM);
        cs.connect(targetView.getId(), ConstraintSet.LEFT,
                constraint.getId(), ConstraintSet.LEFT);
        cs.connect(targetView.getId(), ConstraintSet.RIGHT,
                constraint.getId(), ConstraintSet.RIGHT);
        cs.applyTo(constraint);
    }

    public String getAttachTmpPath() {
        return attachTmpPath;
    }

    /***
     * 3つのビューを縦に連結し、左右をレイアウトに合わせる
     * @param constraint
     * @param targetView
     * @param middleView
     * @param topView
     */
    public void constrainViewChain(ConstraintLayout constraint,
                                   View targetView, View middleView, View topView) {
        // topView itself is not constrained, so it keeps its position while the other two stack
        // beneath it, middleView first.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(constraint);
        cs.connect(targetView.getId(), ConstraintSet.TOP,
                middleView.getId(), ConstraintSet.BOTTOM);
        cs.connect(middleView.getId(), ConstraintSet.TOP,
                topView.getId(), ConstraintSet.BOTTOM);

        cs.connect(targetView.getId(), ConstraintSet.LEFT,
                constraint.getId(), ConstraintSet.LEFT);
        cs.connect(targetView.getId(), ConstraintSet.RIGHT,
                constraint.getId(), ConstraintSet.RIGHT);

        cs.connect(middleView.getId(), ConstraintSet.LEFT,
                constraint.getId(), ConstraintSet.LEFT);
        cs.connect(middleView.getId(), ConstraintSet.RIGHT,
                constraint.getId(), ConstraintSet.RIGHT);

        cs.applyTo(constraint);
    }

    /***
     * 評価のアイコンを取得する
     * @param ntrhKBN
     * @return
     */
    public Bitmap loadEvaluationIcon(String ntrhKBN) {
        // Tries the .png, .jpg and .gif files for the same code, in that order, and returns the
        // first non-null bitmap, or null when none decodes.
        Bitmap icon = FileUtil.decodeBitmap(filesDir + "/icon_sfa_evaluation_" + ntrhKBN + ".png");
        if (icon == null) {
            icon = FileUtil.decodeBitmap(filesDir + "/icon_sfa_evaluation_" + ntrhKBN + ".jpg");
            if (icon == null) {
                icon = FileUtil.decodeBitmap(filesDir + "/icon_sfa_evaluation_" + ntrhKBN + ".gif");
            }
        }
        return icon;
    }

    /***
     * ユーザー情報を保存する
     * @param key
     * @param value
     * @param context
     */
    public void saveUserInfo(String key, String value, Context context) {
        if (value.equals("")) {
            value = "";
        }
        // Delegates to saveUserInfoValue on the userinfo file, so an empty value removes the key
        // instead of storing it.
        saveUserInfoValue(context, "userinfo", key, value);
    }

    /***
     * ファイルパスから拡張子を取る
     * @param fileName
     * @return
     */
    public String getFileExtension(String fileName) {
        String ret = "";
        try {
            // Returns the suffix from the last dot, dot included, so "dir/file.txt" gives ".txt".
            // With no dot, lastIndexOf returns -1, substring throws, and the result is "". A dot
            // in a directory name counts too, so "a.b/c" gives ".b/c".
            ret = fileName.substring(fileName.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /***
     * ステートフラグをセットする
     * @param stateFlag
     */
    public void setStateFlag(boolean stateFlag) {
        this.stateFlag = stateFlag;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * Written only by the response handlers, before they decide whether to save a body.
     */
    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Follows the same store-or-remove rule as saveLoginId, for the NMAILID key that getMailId
     * reads.
     */
    public void saveMailId(Context context, String mailId) {
        //ログインユーザー名を保存する
        int use;
        String saveStr;
        if (mailId.equals("")) {
            use = 2;
            saveStr = "";
        } else {
            use = 1;
            saveStr = mailId;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "NMAILID", use, saveStr);
    }

    /**
     * Returns FileUtil.getErrorMessage() directly; no directory is computed here.
     */
    public String getDefaultDir() {
        return FileUtil.getErrorMessage();
    }

    /**
     * ユーザーIDをセットする
     *
     * @param context
     * @param userId
     */
    public void saveUserId(Context context, String userId) {
        //次回自動ログインの為にユーザーIDを保存する
        int use;
        String saveStr;
        // An empty id, as clearAllSessionData passes, removes USERID. After a successful login,
        // login stores the parsed user_id here.
        if (userId.equals("")) {
            use = 2;
            saveStr = "";
        } else {
            use = 1;
            saveStr = userId;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "USERID", use, saveStr);
    }

    /**
     * Reads from the userinfo file and is the read counterpart of saveUserInfo.
     */
    public String getUserInfo(String key, Context context) {
        return getPreference(context, "userinfo", key);
    }

    /**
     * Stores the password string in the userinfo preference file exactly as passed; an empty value
     * removes the key.
     */
    public void savePassword(Context context, String password) {
        int use;
        String saveStr;
        if (password.equals("")) {
            use = 2;
            saveStr = "";
        } else {
            use = 1;
            saveStr = password;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "PASSWORD", use, saveStr);
    }

    /**
     * Returns a mapResultCode value for a 200 reply, which is 0 when the result code is unlisted.
     * PageInfo's I/O error status gives 99, and any other reply gives 1.
     */
    public final int executeRequest(Context context, PageInfo info,
                               String sampleURL, LinkedHashMap<String, String> sampleParam) {
        int ret;
        int responseStatus;
        // The stored session id goes into a hand-built Cookie header, so requests share the
        // session without using a cookie store.
        String sessionId = getSessionId(context);
        //ヘッダーを取る
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Cookie", "PHPSESSID=" + sessionId + ";");

        //バージョン名を取得する
        if (sampleParam == null) {
            sampleParam = new LinkedHashMap<>();
        }
        // A null parameter map is replaced with a new one. A caller's map receives version_name
        // and keeps it afterwards.
        sampleParam.put("version_name", versionName);
        responseStatus = info.post(sampleURL, sampleParam, headers);

        if (responseStatus == 200) {
            resultCode = info.getHeader("X-GRIDY-RESULT");
            ret = mapResultCode(context, resultCode);
        } else if(responseStatus == PageInfo.STATUS_IO_ERROR) {
            ret = 99;
        } else {
            ret = 1;
        }
        return ret;
    }

    /***
     * 電話番号を読み取る
     * @param context
     * @param isNext
     */
    @SuppressLint("HardwareIds")
    public void readPhoneNumber(Context context, boolean isNext) {

        // When the telephony service is missing, or getLine1Number throws SecurityException,
        // phoneNumber keeps its previous value. The constructor and login both call this before
        // using it.
        TelephonyManager telephonyManager
                = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }
        try {
            if (isNext) {
                phoneNumber = telephonyManager.getLine1Number();
                // A null line number becomes "", so the terminal_id form field always gets a
                // non-null string.
                if (phoneNumber == null) {
                    phoneNumber = "";
                }
            } else {
                phoneNumber = "";
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public final int executeRequestWithHeaders(Context context, PageInfo info, String sampleURL,
                                          LinkedHashMap<String, String> sampleParam, LinkedHashMap<String, String> sampleHeader) {
        // Status mapping matches executeRequest: a 200 reply goes through mapResultCode, the I/O
        // error status gives 99 and anything else gives 1. The params map is passed on as is, with
        // no null replacement.
        int responseStatus = info.post(sampleURL, sampleParam, sampleHeader);
        if (responseStatus == 200) {
            resultCode = info.getHeader("X-GRIDY-RESULT");
            return mapResultCode(context, resultCode);
        } else if(responseStatus == PageInfo.STATUS_IO_ERROR) {
            return 99;
        } else {
            return 1;
        }
    }

    /**
     * Store-or-remove on any preference file: "" removes the key, so a later read returns the
     * default "".
     */
    public void saveUserInfoValue(Context context, String rule, String key, String data) {
        int use;
        String saveStr;
        if (data.equals("")) {
            use = 2;
            saveStr = "";
        } else {
            use = 1;
            saveStr = data;
        }
        accessPreference(context, rule, Context.MODE_PRIVATE, key, use, saveStr);
    }

    /***
     * 再度リクエストを再試行する。
     *
     * @param context
     * @param info
     * @param url
     * @param params
     * @param count
     * @return
     */
    public InputStream fetchStreamWithRetry(Context context, PageInfo info,
                                             String url, LinkedHashMap<String, String> params, int count) {
        // Returns null at once without a validated network. It also returns null when count is 0
        // or less, because the loop body never runs.
        InputStream stream = null;
        if (hasNetworkConnection(context)) {
            for(int i = 0; i < count; i++) {
                int result = executeRequest(context, info, url, params);
                // Statuses 4, 8 and 99 end the retries at once with null. Status 1 gets a null
                // stream from getResponseStream, so the loop tries again until count attempts are
                // used up.
                if(result == 4
                        || result == 8
                        || result == 99) {
                    //再試行しないステータス
                    stream = null;
                    break;
                }
                // For any other status, including server error codes such as 2, the first non-null
                // body is returned. Callers may therefore receive an error document rather than
                // the data they asked for.
                stream = getResponseStream(context, info, result);
                if(stream != null) {
                    break;
                }
            }
        }
        return stream;
    }

    /***
     * オブジェクトの形で帰ってきたデータを保存する
     * @param context
     * @param pfName
     * @param key
     * @param data
     */
    public void saveObject(Context context, String pfName, String key, Object data) {
        // A null object removes the key. Otherwise Gson writes it as JSON, which
        // getPreferenceObject reads back with the matching Type.
        if (data == null) {
            accessPreference(context, pfName, Context.MODE_PRIVATE, key, 2, null);
        } else {
            Gson mapper = new Gson();
            accessPreference(context, pfName, Context.MODE_PRIVATE,
                    key, 1, mapper.toJson(data));
        }
    }

    /**
     * InputStreamを取得する
     *
     * @param context
     * @param info
     * @param responseStatus
     * @return
     */
    public final InputStream getResponseStream(Context context, PageInfo info, int responseStatus) {
        // Returns null for 1, 4, 8 and 99. For every other status, server error codes included, it
        // returns PageInfo's input stream, which the caller must close.
        InputStream stream = null;
        if (responseStatus != 1 &&
                responseStatus != 4
                && responseStatus != 8
                && responseStatus != 99) {
            // セッションID更新
            String sessionId = info.getCookie("PHPSESSID");
            // A non-empty PHPSESSID cookie from the reply replaces the stored session id before
            // the body is handed out, so the next request uses the renewed session. An empty one
            // leaves the stored id as it is.
            if (!sessionId.equals("")) {
                saveSessionId(context, sessionId);
            }
            stream = info.getInputStream();
        }
        return stream;
    }

    /**
     * セッションIDをセットする
     *
     * @param context
     * @param sessionId
     */
    public void saveSessionId(Context context, String sessionId) {
        //セッションIDを保存する
        int use = 1;
        // An empty id removes PHPSESSID, which is how clearAllSessionData logs the client out
        // locally; isLoggedOut then returns 1.
        if (sessionId.equals("")) {
            use = 2;
        }
        accessPreference(context, "userinfo", Context.MODE_PRIVATE,
                "PHPSESSID", use, sessionId);
    }
}
