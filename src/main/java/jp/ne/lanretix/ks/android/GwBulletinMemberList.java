/*
 * Shows the members of a bulletin as a list of names with browse times, fetched by posting the
 * bulletin id to a server URL. The activity starts on a blank layout, copies the login session
 * from the launching intent into a static field, and hands all work to a nested controller that
 * holds the activity weakly. The controller runs a ContentLoadTask that fills a UserListParser.
 * When onErrorCode is called, the controller swaps in the real layout and builds the header, count
 * and list from that parser. Logging out, a missing session or a logged-out state all end in the
 * session's logout result instead of the list.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ActivityListener;
import app.form.LoginSession;
import app.list.BulletinListAdapter;
import app.list.TitledMessageItem;
import app.xml.UserListParser;

import page.PageInfo;

public class GwBulletinMemberList extends Activity implements ActivityListener {
    /**
     * Shared by every instance and reassigned from the intent in each onCreate; the controller
     * reads it through getCommonInfo.
     */
    public static LoginSession commonInfo;
    /**
     * Created with zeros only on the first onCreate, then reused by later instances and passed to
     * each load task.
     */
    public static PageInfo pageInfo;
    public BulletinMemberController controller = null;

    public static LoginSession getCommonInfo() {
        return commonInfo;
    }

    public static PageInfo getPageInfo() {
        return pageInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);

        Intent intent = getIntent();
        // Must be set before the controller is built, because its constructor puts this session
        // into the default result.
        commonInfo = (LoginSession) intent.getSerializableExtra("LibCommon");
        if (pageInfo == null) {
            pageInfo = new PageInfo(0, 0, 0);
        }
        final String bulletinId = intent.getStringExtra("BulletinId");

        // A new activity's field starts null, so a controller is created on every onCreate.
        if (controller == null) {
            controller = new BulletinMemberController(this, bulletinId);
        }
        // Without a session nothing is fetched, and the logout result carries the emsg_0002 text.
        if (commonInfo == null) {
            BulletinMemberController.showError(controller, getText(R.string.emsg_0002).toString());
        } else {
            BulletinMemberController.requestFetch(controller);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.basis_noreload, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops a running load before the default key handling carries on with the back press.
            BulletinMemberController.handleBack(controller);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_logout: {
            if (controller != null) {
                // Blanks the stored SSO cookie and domain, then takes the same logout path as an
                // error with an empty message.
                getCommonInfo().saveSsoCookie(this, "");
                getCommonInfo().saveSsoDomain(this, "");
                BulletinMemberController.showError(controller, "");
            }
            break;
        }
        }
        return true;
    }

    @Override
    public void onErrorCode(int nothing) {
        // In this class this is the only route to buildScreen, so the screen shows whatever the
        // load left in memberData.
        if (controller != null) {
            BulletinMemberController.showScreen(controller);
        }
    }

    /**
     * Keeps the load task, its parsed data and the list rows; each static method only forwards to
     * the matching instance method.
     */
    public static class BulletinMemberController {
        public ContentLoadTask loader;
        public UserListParser memberData = new UserListParser();
        public List<TitledMessageItem> items = null;
        public WeakReference<Activity> activityRef;
        public String bulletinId;

        public BulletinMemberController(Activity activity, String bulletinId) {
            this.activityRef = new WeakReference<>(activity);
            this.bulletinId = bulletinId;
            // Sets a cancelled result up front with no logout flag, an empty message and the
            // current session, so closing the screen without setting another result reports this.
            Intent intentCloseResult = new Intent();
            intentCloseResult.putExtra("LogoutFlag", false);
            intentCloseResult.putExtra("ErrorMsg", "");
            intentCloseResult.putExtra("LibCommon", getCommonInfo());
            activityRef.get().setResult(Activity.RESULT_CANCELED, intentCloseResult);
        }

        public static void requestFetch(BulletinMemberController controller) {
            controller.fetchMembers();
        }

        public static void showError(BulletinMemberController controller, String message) {
            controller.showErrorDialog(message);
        }

        public static void showScreen(BulletinMemberController controller) {
            controller.buildScreen();
        }

        public static void handleBack(BulletinMemberController controller) {
            controller.cancelLoad();
        }

        private void onBackClicked(View view) {
            activityRef.get().finish();
        }

        private void onHomeClicked(View view) {
            Intent intent = new Intent(activityRef.get(), GwHome.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getCommonInfo().startActivityForResultChecked(activityRef.get(), intent, 0, true);
        }

        private void onRetryClicked(View view) {
            fetchMembers();
        }

        public final void fetchMembers() {
            // A nonzero logged-out state skips the request and goes to the logout result.
            if (getCommonInfo().isLoggedOut(activityRef.get()) != 0) {
                showErrorDialog("");
                return;
            }

            // The earlier task is cancelled and the parser replaced, so that task's results stay
            // in the old parser and not in the one this request fills.
            cancelLoad();
            memberData = new UserListParser();

            String url = getCommonInfo().buildUrl(activityRef.get().getText(R.string.url_gw_bulletin_memberlist).toString());
            LinkedHashMap<String, String> postData = new LinkedHashMap<>();
            // The bulletin id is the only POST field; getStringExtra gives null if the intent
            // lacked it.
            postData.put("bulletin_id", bulletinId);
            String msgString = activityRef.get().getText(R.string.msg_nowloading).toString();

            loader = new ContentLoadTask(getCommonInfo(), getPageInfo(), activityRef.get(), memberData,
                    url, postData, ContentLoadTask.LoadMode.REFERENCE, msgString, 0);
            loader.execute();
        }

        /**
         * Despite the name it shows no dialog: it sets the logout result, first clearing all
         * session data when a session exists.
         */
        public final void showErrorDialog(String msg) {
            if (getCommonInfo() == null) {
                LoginSession.setLogoutResult(activityRef.get(), null, msg);
                return;
            }
            getCommonInfo().clearAllSessionData(activityRef.get());
            getCommonInfo().setLogoutResult(activityRef.get(), getCommonInfo(), msg);
        }

        public final void bindBackButton() {
            ((Button) activityRef.get().findViewById(R.id.button_back)).setOnClickListener(this::onBackClicked);
        }

        public final void buildItems() {
            boolean hasAuthInfo = memberData.isAuth();
            for (UserListParser.User i : memberData.getUsers()) {
                // Entries without a user id are skipped
                if (i != null && !i.getUserId().equals("")) {
                    TitledMessageItem data = new TitledMessageItem();
                    String browseTime = i.getTime();
                    // A time of "0" is kept as is; any other value gets date and time separators
                    // inserted by the session helper.
                    if (!browseTime.equals("0")) {
                        browseTime = getCommonInfo().insertSeparators(browseTime, "/", "/", " ", ":", ":", "");
                    }
                    String name = i.getUserName();
                    // The red asterisk is HTML in the title, added only when the parser reports
                    // auth data and the user's auth value is 1.
                    if (hasAuthInfo && i.getAuth() == 1) {
                        name += "<font color=#ff0000>*</font>";
                    }
                    data.setTitle(name);
                    data.setMessage(browseTime);
                    // items must already exist; bindList creates it before calling this method.
                    items.add(data);
                }
            }
        }

        public final void bindList() {
            ListView listView = (ListView) activityRef.get().findViewById(R.id.gw_bulletin_member_list);

            // A fresh list on each build, so rebuilding after a retry does not add to the old
            // rows.
            items = new ArrayList<>();
            buildItems();

            BulletinListAdapter adapter = new BulletinListAdapter(
                    activityRef.get(), R.layout.gw_bulletin_member_list_line,
                    R.id.gw_bulletin_member_list_username, R.id.gw_bulletin_member_list_browsed_at,
                    items);
            listView.setAdapter(adapter);
        }

        public final void buildScreen() {
            // Replaces the blank layout, and must come first because every view lookup below
            // searches this layout.
            activityRef.get().setContentView(R.layout.gw_bulletin_member_list);
            getCommonInfo().setNaviContents(activityRef.get(), BitmapFactory.decodeResource(activityRef.get().getResources(), R.drawable.icon_gw_bulletin), memberData.getDisplayTitle(), 4);
            // Home opens GwHome with FLAG_ACTIVITY_CLEAR_TOP, and retry refetches with the same
            // bulletin id.
            getCommonInfo().setNaviListeners(activityRef.get(), this::onHomeClicked, this::onRetryClicked);
            bindBackButton();
            showCount();
            bindList();
        }

        /**
         * Counts every parsed user, including those buildItems skips. With 5 users, one of them
         * with an empty id, the label reads 5人 while the list shows 4 rows.
         */
        public final void showCount() {
            ((TextView) activityRef.get().findViewById(R.id.gw_bulletin_browse_target)).setText(String.format("%s人", memberData.getUsers().size()));
        }

        public final void cancelLoad() {
            // cancel(true) may interrupt the running task; the field is cleared either way, so a
            // later call does nothing.
            AsyncTask task = this.loader;
            if (task != null) {
                task.cancel(true);
            }
            loader = null;
        }
    }

    @Override
    public void finishWithOk(int nothing) {
    }

    @Override
    public void finishWithError(int nothing) {
    }
}
