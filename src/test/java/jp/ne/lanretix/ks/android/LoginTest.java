/*
 * Tests the Login screen: sign-in with id and password, the remembered id, the info banner,
 * switching to SSO mode in the settings screen, SSO sign-in through a WebView cookie, and screens
 * opened with no session. Before each test the Robolectric application gets phone and storage
 * permissions and StandIn.start starts a server, which tearDown stops. Login is built with
 * Robolectric.buildActivity, and each step is followed by StandIn.settle so server calls and
 * redraws finish before the asserts. Values that LoginSetting saves are read back through a new
 * LoginSession.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permissions are granted before every test, so each Login built here runs as if the
        // user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server is kept in a field so that tearDown, which runs even after a failed test, can
        // stop it.
        server = StandIn.start(app);
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    /**
     * Builds a new Login, lets its start-up requests finish, fills in the id and password, then
     * presses the button.
     */
    private Login signIn(String id, String password, boolean remember) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        StandIn.settle();
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(password);
        CheckBox check = login.findViewById(R.id.login_check);
        // A click toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (check.isChecked() != remember) {
            check.performClick();
        }
        login.findViewById(R.id.login_button).performClick();
        // Settle after the click lets the sign-in request finish, so callers can read the next
        // screen or the error text at once.
        StandIn.settle();
        return login;
    }

    @Test
    public void signInOpensCommonHomeAndStoresLogoAndIcons() throws Exception {
        Login login = signIn("yamada", "yamada123", false);
        Intent next = StandIn.nextScreenIntent(login);
        assertEquals(CommonHome.class.getName(), next.getComponent().getClassName());
        // Besides opening CommonHome, sign-in must pass a serialized LibCommon extra and write a
        // non-empty company.png and icon_sfa_evaluation_1.png to the files directory.
        assertNotNull(next.getSerializableExtra("LibCommon"));
        assertTrue(new File(app.getFilesDir(), "company.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "icon_sfa_evaluation_1.png").exists());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        Login login = signIn("yamada", "nope", false);
        // A failed sign-in starts no activity and puts the server's message into the error label.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("ログインIDまたはパスワードが正しくありません",
                ((TextView) login.findViewById(R.id.login_error_msg)).getText().toString());
    }

    @Test
    public void emptyIdWithoutSessionShowsServerMessage() throws Exception {
        // An empty ID signs in by the stored session cookie; there is none.
        Login login = signIn("", "", false);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("ログインしてください", ((TextView) login.findViewById(R.id.login_error_msg)).getText().toString());
    }

    @Test
    public void rememberedIdIsFilledInNextTime() throws Exception {
        signIn("yamada", "yamada123", true);
        // The stored session id is overwritten after sign-in so the next Login shows its form. The
        // id field must then hold the remembered id.
        new app.form.LoginSession(app, app.getPackageManager()).saveSessionId(app, "");
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        StandIn.settle();
        assertEquals("yamada", ((EditText) again.findViewById(R.id.login_id)).getText().toString());
    }

    @Test
    public void infoBannerShowsServerNotice() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        StandIn.settle();
        TextView info = login.findViewById(R.id.login_info_msg);
        assertEquals("12月20日 2:00〜4:00 はメンテナンスのため利用できません", info.getText().toString());
        // The banner text is a Spanned whose first URLSpan must point at the server's maintenance
        // page.
        android.text.style.URLSpan[] spans = ((android.text.Spanned) info.getText())
                .getSpans(0, info.getText().length(), android.text.style.URLSpan.class);
        assertEquals("http://localhost:18089/info/maintenance", spans[0].getURL());
    }

    @Test
    public void settingsSaveSsoModeAndLoginRedraws() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        StandIn.settle();
        shadowOf(login).clickMenuItem(R.id.login_setting);
        Intent open = StandIn.nextScreenIntent(login);
        LoginSetting setting = StandIn.open(LoginSetting.class, open);
        ((android.widget.RadioButton) setting.findViewById(R.id.mode_sso)).performClick();
        // Configuring in SSO mode with no subdomain shows msg_err_ssosubdomain and saves nothing,
        // so APPMODE still reads empty.
        setting.findViewById(R.id.button_configure).performClick();
        assertEquals(app.getString(R.string.msg_err_ssosubdomain), ScreenText.dialogMessage());
        assertEquals("", session().getUserInfo("APPMODE", app));

        ((EditText) setting.findViewById(R.id.sso_subdomain)).setText("acme");
        setting.findViewById(R.id.button_configure).performClick();
        // With a subdomain, configure asks for confirmation. The positive button saves APPMODE
        // "sso" and SSOSUBDOMAIN "acme" and sets RESULT_OK.
        StandIn.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals("sso", session().getUserInfo("APPMODE", app));
        assertEquals("acme", session().getUserInfo("SSOSUBDOMAIN", app));

        // Robolectric does not deliver the result to Login by itself, so it is passed in by hand.
        // After that, the login button shows the SSO view and loads the login page on the acme
        // host.
        shadowOf(login).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(setting).getResultIntent());
        StandIn.settle();
        login.findViewById(R.id.login_button).performClick();
        android.webkit.WebView web = login.findViewById(R.id.login_web_view);
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_sso_view).getVisibility());
        assertEquals("http://acme.localhost:18089/login", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ssoHomePageSignsInByCookie() throws Exception {
        app.form.LoginSession common = session();
        common.saveUserInfo("APPMODE", "sso", app);
        common.saveUserInfo("SSOSUBDOMAIN", "acme", app);
        // The SSO provider's page signs the user in and leaves the session cookie in the WebView.
        String sid = StandIn.signIn(app, "suzuki", "suzuki123").getSessionId(app);
        // The valid id from suzuki's sign-in is cleared from storage, so Login can learn it only
        // from the WebView cookie.
        common.saveSessionId(app, "");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        StandIn.settle();
        login.findViewById(R.id.login_button).performClick();
        android.webkit.WebView web = login.findViewById(R.id.login_web_view);
        String home = "http://acme.localhost:18089/home";
        android.webkit.CookieManager.getInstance().setCookie(home, "PHPSESSID=" + sid);
        // onPageFinished is called by hand for the home page, with the session cookie already set
        // for that URL. After settle, Login must open CommonHome and store user id "2".
        shadowOf(web).getWebViewClient().onPageFinished(web, home);
        StandIn.settle();
        Intent next = StandIn.nextScreenIntent(login);
        assertEquals(CommonHome.class.getName(), next.getComponent().getClassName());
        assertEquals("2", common.getUserId(app));
    }

    @Test
    public void screensStartedWithoutASessionSendTheUserBackToLogin() throws Exception {
        Class<?>[] screens = {
                GoogleScheduleSelect.class, GwAddressList.class, GwBulletinMemberList.class, GwBulletinView.class,
                GwMessageSelectMember.class, GwMessageView.class, GwMinutesList.class, GwMinutesView.class,
                GwPhoneMemoView.class, GwReportConfirmMember.class, GwReportList.class, GwReportView.class,
                GwScheduleDaily.class, GwScheduleEdit.class, GwScheduleSelectFacility.class, GwScheduleSelectMember.class,
                GwScheduleView.class, GwTodoEdit.class, GwTopicList.class, GwTopicView.class, GwWorkFlowView.class,
                SfaCockpitFilterCondition.class, SfaContractFilterCondition.class, SfaContractList.class,
                SfaContractView.class, SfaCustCaseFilterCondition.class, SfaCustCaseView.class, SfaCustomerEdit.class,
                SfaCustomerFilterCondition.class, SfaCustomerView.class, SfaGoodsFilterCondition.class, SfaGoodsView.class,
                SfaGoodsViewImage.class, SfaManagerEdit.class, SfaManagerFilterCondition.class, SfaManagerView.class,
                SfaManagerViewMeishi.class, SfaNegotiationEdit.class, SfaNegotiationFilterCondition.class,
                SfaNegotiationList.class, SfaReportConfirmPsMember.class, SfaReportContractSelect.class,
                SfaReportCustCaseSelect.class, SfaReportEdit.class, SfaReportEditFs.class, SfaReportEditTodo.class,
                SfaReportFilterCondition.class, SfaReportList.class, SfaReportSchedule.class, SfaReportSelectPsMember.class,
                SfaReportSolutionSelect.class, SfaReportView.class, SfaSolutionList.class, SfaSolutionView.class
        };
        for (Class<?> screen : screens) {
            // Each screen is built from an empty intent, with no session or extras. It must finish
            // at once with LogoutFlag true and ErrorMsg emsg_0002 in its result.
            android.app.Activity activity = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), new Intent()).setup().get();
            Intent result = shadowOf(activity).getResultIntent();
            assertTrue(screen.getSimpleName(), activity.isFinishing() && result.getBooleanExtra("LogoutFlag", false));
            assertEquals(screen.getSimpleName(), app.getString(R.string.emsg_0002), result.getStringExtra("ErrorMsg"));
        }
    }

    /**
     * A new LoginSession over the application, used to read and write the values that Login and
     * LoginSetting use.
     */
    private app.form.LoginSession session() {
        return new app.form.LoginSession(app, app.getPackageManager());
    }
}
