/*
 * Shows a paged list of customer cases fetched from a server, with filters taken from stored
 * preferences. The activity creates one CaseListController, whose load() starts a LoadTask. The
 * task posts the filters and page number, parses the reply through the controller, and on the UI
 * thread either shows an error or builds the list screen with showScreen(). State is shared
 * through static fields: the login object, the page session and a stop flag. The progress dialog's
 * stop button sets that flag, which later steps read to show a "stopped" notice instead of data.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.CaseItem;
import app.list.CaseListAdapter;

import app.event.ProgressDialog;

import app.xml.CaseListParser;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;

public class SfaCustCaseList
  extends Activity
{
  /**
   * Static, so the inner task and controller reach it through the static getters; it is replaced
   * whenever a child activity returns a non-null "LibCommon" extra.
   */
  public static LoginSession libCommon;
  /**
   * Created once with zeros on the first onCreate and kept across later instances; the task passes
   * it to each fetch and disconnects it afterwards.
   */
  public static PageInfo session;
  /**
   * Set by the dialog's cancel path and read by parseStream, handleResult, showScreen and
   * bindList; only bindList clears it, after showing the stopped notice.
   */
  public static boolean isStopRequest = false;
  /**
   * Holds at most one running fetch; load() cancels and replaces it, and the back key cancels and
   * clears it.
   */
  public LoadTask loadTask = null;
  public CaseListController controller = null;
  
  /**
   * These static accessors let the inner classes read and swap the owner's task and controller by
   * passing the outer instance explicitly.
   */
  public static LoadTask getLoadTask(SfaCustCaseList owner)
  {
    return owner.loadTask;
  }
  
  public static CaseListController getController(SfaCustCaseList owner)
  {
    return owner.controller;
  }
  
  public static void setLoadTask(SfaCustCaseList owner, LoadTask aTask)
  {
    owner.loadTask = aTask;
  }
  
  public static LoginSession getLibCommon()
  {
    return libCommon;
  }
  
  public static PageInfo getSession()
  {
    return session;
  }
  
  public static boolean isStopRequested()
  {
    return isStopRequest;
  }
  
  public static void setStopRequested(boolean aIsStopRequest)
  {
    isStopRequest = aIsStopRequest;
  }
  
  /**
   * Handles the return from the home, filter and case-view screens, all started with request code
   * 0, so requestCode is not checked.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    LoginSession lc = null;
    String errMsg = "";
    boolean isLogout = false;
    if (data != null)
    {
      // A returned login object replaces the shared one only when present, so a child that sends
      // no extra leaves the current session in place.
      lc = (LoginSession)data.getSerializableExtra("LibCommon");
      if (lc != null) {
        libCommon = lc;
      }
      if (data.getCharSequenceExtra("ErrorMsg") != null) {
        errMsg = data.getCharSequenceExtra("ErrorMsg").toString();
      }
      isLogout = data.getBooleanExtra("LogoutFlag", false);
    }
    // A logout from the child wins over a normal result; otherwise only RESULT_OK (-1) reloads,
    // and it always restarts from page 1, for example after changing the filter.
    if (controller != null) {
      if (isLogout)
      {
        controller.showMessage(errMsg);
      }
      else if (resultCode == -1)
      {
        controller.setPage("1");
        controller.load();
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView or the
    // platform throws.
    requestWindowFeature(1);
    // A placeholder layout is shown until showScreen replaces it with the list layout after the
    // first load.
    setContentView(R.layout.noview);
    
    Intent iin = getIntent();
    libCommon = (LoginSession)iin.getSerializableExtra("LibCommon");
    if (session == null) {
      session = new PageInfo(0, 0, 0);
    }
    if (controller == null) {
      controller = new CaseListController(this);
    }
    // Without a login object the activity does not fetch; showMessage records a logout result
    // carrying the emsg_0002 text.
    if (libCommon == null) {
      controller.showMessage(getText(R.string.emsg_0002).toString());
    } else {
      controller.setPage("1");
      controller.load();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.basis, menu);
    return true;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch (keyCode)
    {
    // Key code 4 is KEYCODE_BACK; the running fetch is cancelled before the default back handling
    // finishes the activity.
    case 4: 
      if (loadTask != null) {
        loadTask.cancel(true);
      }
      loadTask = null;
      break;
    default: 
      return super.onKeyDown(keyCode, event);
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Logout stores empty SSO cookie and domain values, then showMessage clears the session and
    // sets the logout result.
    case R.id.menu_logout: 
      if (controller != null)
      {
        libCommon.saveSsoCookie(controller.activity, "");
        libCommon.saveSsoDomain(controller.activity, "");
        controller.showMessage("");
      }
      break;
    // Reload ignores the current page and starts again at page 1 with the stored filters.
    case R.id.menu_reload: 
      if (controller != null)
      {
        controller.setPage("1");
        controller.load();
      }
      break;
    }
    return true;
  }
  
  @SuppressLint("StaticFieldLeak")
  public class LoadTask
    extends AsyncTask<String, Integer, Integer>
    implements DialogInterface.OnCancelListener
  {
    public Activity activity;
    public String url;
    public ProgressDialog dialog = null;
    /**
     * Cleared by onCancelled so a late onPostExecute neither shows a screen nor touches the
     * dialog.
     */
    public boolean isActive = true;
    
    public LoadTask(Activity activity, String url)
    {
      this.activity = activity;
      this.url = url;
    }
    
    @Override
    public Integer doInBackground(String... params)
    {
      // The six parameters must arrive in the order load() passes them; LinkedHashMap keeps that
      // insertion order in the posted form.
      LinkedHashMap<String, String> postData = new LinkedHashMap<>();
      postData.put("project_id", params[0]);
      postData.put("user_id", params[1]);
      postData.put("cmn_m_customer_id", params[2]);
      postData.put("cmn_m_manager_id", params[3]);
      postData.put("search_string", params[4]);
      postData.put("page", params[5]);
      
      // The last argument, 3, is passed to fetchStreamWithRetry as its retry count; the stream may
      // be null, which parseStream maps to -1.
      InputStream is = SfaCustCaseList.getLibCommon().fetchStreamWithRetry(this.activity, SfaCustCaseList.getSession(), this.url, postData, 3);
      
      // Stays -1 when there is no controller, which handleResult treats as an error page.
      int result = -1;
      if (SfaCustCaseList.getController(SfaCustCaseList.this) != null) {
        result = SfaCustCaseList.getController(SfaCustCaseList.this).parseStream(is);
      }
      // The session is disconnected only after parseStream has read and closed the stream.
      SfaCustCaseList.getSession().disconnect();
      
      return Integer.valueOf(result);
    }
    
    @Override
    public void onPostExecute(Integer result)
    {
      // Only a task that was not cancelled updates the screen; handleResult returns false when it
      // has already shown an error or logout, so showScreen is skipped.
      if (this.isActive)
      {
        if (SfaCustCaseList.getController(SfaCustCaseList.this) != null) {
          if (SfaCustCaseList.getController(SfaCustCaseList.this).handleResult(result)) {
            SfaCustCaseList.getController(SfaCustCaseList.this).showScreen();
          }
        }
        if (this.dialog != null) {
          this.dialog.dismiss();
        }
      }
    }
    
    /**
     * Called by the stop button and when the dialog is cancelled with back; it does not cancel the
     * AsyncTask, so the background fetch still finishes and the stop flag decides what is shown.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
      // Close the connection off the UI thread
      Runnable runnable = new Runnable()
      {
        @Override
        public void run()
        {
          SfaCustCaseList.getLibCommon().disconnectHttp(SfaCustCaseList.getSession());
        }
      };
      new Thread(runnable).start();
      // Set after starting the disconnect thread; parseStream then discards data and bindList
      // shows the stopped notice.
      SfaCustCaseList.setStopRequested(true);
    }
    
    @Override
    public void onCancelled()
    {
      this.isActive = false;
      if (this.dialog != null) {
        this.dialog.dismiss();
      }
    }
    
    @Override
    public void onPreExecute()
    {
      this.dialog = new ProgressDialog(this.activity);
      this.dialog.setMessage(SfaCustCaseList.this.getText(R.string.msg_nowloading).toString());
      // Button id -2 is DialogInterface.BUTTON_NEGATIVE; the click routes through onCancel, then
      // dismisses the dialog itself because a button click does not fire the cancel listener.
      this.dialog.setButton(-2, "停止", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
          SfaCustCaseList.LoadTask.this.onCancel(dialog);
          if (SfaCustCaseList.LoadTask.this.dialog != null) {
            SfaCustCaseList.LoadTask.this.dialog.dismiss();
          }
        }
      });
      // Cancelable so the back key also reaches onCancel through the listener registered next.
      this.dialog.setCancelable(true);
      this.dialog.setOnCancelListener(this);
      this.dialog.show();
    }
  }
  
  /**
   * Holds the state of one list screen: the current page string, the last parse result and
   * message, and the comma-joined IDs passed to the detail screen.
   */
  public class CaseListController
  {
    public Activity activity;
    public String url = "";
    public String message = "";
    public String page = "";
    public StringBuilder caseIds = new StringBuilder();
    public CaseListParser result = null;
    /**
     * Guards against overlapping loads: load() clears it and only showScreen sets it again, so a
     * load that ends in an error page or logout leaves later load() calls doing nothing on this
     * controller.
     */
    public boolean ready = true;
    
    public CaseListController(Activity activity)
    {
      this.activity = activity;
      
      // Sets a default RESULT_OK result carrying the current login object, so finishing without
      // any other result still hands the session back to the caller.
      Intent iORet = new Intent();
      iORet.putExtra("LogoutFlag", false);
      iORet.putExtra("ErrorMsg", "");
      iORet.putExtra("LibCommon", SfaCustCaseList.getLibCommon());
      activity.setResult(Activity.RESULT_OK, iORet);
    }
    
    public final void load()
    {
      if (this.ready)
      {
        this.ready = false;
        // A non-zero isLoggedOut result ends the load with a logout result instead of a fetch.
        if (SfaCustCaseList.getLibCommon().isLoggedOut(this.activity) != 0)
        {
          showMessage("");
        }
        else
        {
          // An existing task is cancelled first so only the newest request can update the screen.
          if (SfaCustCaseList.getLoadTask(SfaCustCaseList.this) != null) {
            SfaCustCaseList.getLoadTask(SfaCustCaseList.this).cancel(true);
          }
          SfaCustCaseList.setLoadTask(SfaCustCaseList.this, null);
          
          // Each missing filter preference becomes an empty string, so the posted form always has
          // all six fields.
          String PjId = getFilterParam("SFACUS_PJID");
          if (PjId == null) {
            PjId = "";
          }
          String OwnId = getFilterParam("SFACUS_OWNID");
          if (OwnId == null) {
            OwnId = "";
          }
          String CusId = getFilterParam("SFACUS_CMID");
          if (CusId == null) {
            CusId = "";
          }
          String ManageId = getFilterParam("SFACUS_MGID");
          if (ManageId == null) {
            ManageId = "";
          }
          String Key = getFilterParam("SFACUS_KEY");
          if (Key == null) {
            Key = "";
          }
          this.url = SfaCustCaseList.getLibCommon().buildUrl(this.activity.getText(R.string.url_sfa_custcase_list).toString());
          
          SfaCustCaseList.setLoadTask(SfaCustCaseList.this, new SfaCustCaseList.LoadTask(this.activity, this.url));
          SfaCustCaseList.getLoadTask(SfaCustCaseList.this).execute(new String[] { PjId, OwnId, CusId, ManageId, Key, getPage() });
        }
      }
    }
    
    /**
     * All filters are read from the "sfa_custcase_filter" preference set, which the filter screen
     * is expected to fill.
     */
    public final String getFilterParam(String aParam)
    {
      return SfaCustCaseList.getLibCommon().getPreference(this.activity, "sfa_custcase_filter", aParam);
    }
    
    public String getPage()
    {
      return this.page;
    }
    
    /**
     * Despite its name it shows nothing here: it records a logout result with the message,
     * clearing stored session data first when a login object exists.
     */
    public final void showMessage(String aMessage)
    {
      if (SfaCustCaseList.getLibCommon() == null) {
        LoginSession.setLogoutResult(this.activity, null, aMessage);
        return;
      }
      SfaCustCaseList.getLibCommon().clearAllSessionData(this.activity);
      SfaCustCaseList.getLibCommon().setLogoutResult(this.activity, SfaCustCaseList.getLibCommon(), aMessage);
    }
    
    /**
     * Runs on the UI thread after a successful handleResult and replaces the placeholder with the
     * list layout, header navigation and buttons.
     */
    public final void showScreen()
    {
      if (!SfaCustCaseList.isStopRequested()) {
        // A missing result or empty display title counts as a failed load unless the user stopped
        // it; in that case the error page is shown and ready is reset so the user can retry.
        if ((this.result == null) || (this.result.getDisplayTitle().equals(""))) {
          SfaCustCaseList.getLibCommon().showErrorPage(this.activity, SfaCustCaseList.getLibCommon().getResultCode(), SfaCustCaseList.this.getString(R.string.sfa_custcase_title), this.message);
          SfaCustCaseList.getLibCommon().onLoginResult(4, SfaCustCaseList.this.getString(R.string.emsg_0004), this.message);
          this.ready = true;
          return;
        }
      }
      this.caseIds.setLength(0);
      // Soft input mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, keeping the keyboard closed on the
      // list screen.
      this.activity.getWindow().setSoftInputMode(3);
      this.activity.setContentView(R.layout.sfa_custcase_list);
      
      // When stopped, the parsed title may be empty, so a fixed title is used instead.
      SfaCustCaseList.getLibCommon().setNaviContents(this.activity, BitmapFactory.decodeResource(SfaCustCaseList.this.getResources(), R.drawable.icon_sfa_custcase), SfaCustCaseList.isStopRequested() ? "問合せ一覧" : this.result.getDisplayTitle(), 0);
      
      SfaCustCaseList.getLibCommon().setNaviListeners(this.activity, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent iHome = new Intent(SfaCustCaseList.this, SfaHome.class);
          // 67108864 is FLAG_ACTIVITY_CLEAR_TOP, so an existing home activity is brought back with
          // the screens above it removed.
          iHome.setFlags(67108864);
          SfaCustCaseList.getLibCommon().startActivityForResultChecked(SfaCustCaseList.CaseListController.this.activity, iHome, 0, true);
        }
      }, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          SfaCustCaseList.getController(SfaCustCaseList.this).setPage("1");
          SfaCustCaseList.CaseListController.this.load();
        }
      });
      bindBackButton();
      
      bindFilterButton();
      
      bindList();
      
      this.ready = true;
    }
    
    public void setPage(String page)
    {
      this.page = page;
    }
    
    /**
     * Maps the login object's stored result code, then reads the stream accordingly; it always
     * replaces the previous result and message and closes the stream.
     */
    public final int parseStream(InputStream is)
    {
      int result = SfaCustCaseList.getLibCommon().mapResultCode(this.activity, SfaCustCaseList.getLibCommon().getResultCode());
      
      this.result = new CaseListParser();
      this.message = this.activity.getText(R.string.msg_data_default).toString();
      if (SfaCustCaseList.isStopRequested()) {
        this.result.clearCases();
      } else if (is != null) {
        // Codes 2, 10 and 7 carry an error message instead of case data
        switch (result)
        {
        case 2: 
        case 10: 
        {
          XmlParser xml = new XmlParser();
          this.message = SfaCustCaseList.getLibCommon().urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
          break;
        }
        case 7: 
        {
          XmlParser xml = new XmlParser();
          this.message = SfaCustCaseList.getLibCommon().urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
          break;
        }
        default: 
          // A failed parse forces -1 so handleResult shows the emsg_1001 error page.
          if (!this.result.parse(SfaCustCaseList.getLibCommon(), is)) {
            result = -1;
          }
          break;
        }
      } else {
        // A null stream means the fetch failed, so the result becomes -1 whatever code was mapped.
        result = -1;
      }
      if (is != null) {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      return result;
    }
    
    // Returns true when the list screen should be shown
    public final boolean handleResult(int aResult)
    {
      // Codes other than 8, 4, 7 and -1 fall through and return true, so showScreen then decides
      // from the parsed title; while stopped, every code returns true so the stopped screen is
      // shown.
      boolean ret = true;
      if (!SfaCustCaseList.isStopRequested()) {
        switch (aResult)
        {
        case 8: 
          SfaCustCaseList.getLibCommon().showErrorPage(this.activity, SfaCustCaseList.getLibCommon().getResultCode(), SfaCustCaseList.this.getText(R.string.emsg_0000).toString(), SfaCustCaseList.this.getText(R.string.emsg_1000).toString());
          
          ret = false;
          break;
        case 4: 
          showMessage(SfaCustCaseList.this.getText(R.string.emsg_0002).toString());
          ret = false;
          break;
        case 7: 
          // Uses the message parsed from the server reply for code 7 as the logout text.
          showMessage(this.message);
          ret = false;
          break;
        case -1: 
          SfaCustCaseList.getLibCommon().showErrorPage(this.activity, SfaCustCaseList.getLibCommon().getResultCode(), SfaCustCaseList.this.getText(R.string.emsg_0000).toString(), SfaCustCaseList.this.getText(R.string.emsg_1001).toString());
          
          ret = false;
        }
      }
      return ret;
    }
    
    public final void bindList()
    {
      ListView lvCaseList = (ListView)this.activity.findViewById(R.id.sfa_custcase_list);
      TextView tvEmpty = (TextView)this.activity.findViewById(R.id.sfa_custcase_list_empty);
      
      // Read before the stop check so every branch sees the same parse result; after a stop the
      // cases were cleared.
      int CaseCount = this.result.getCaseCount();
      if (SfaCustCaseList.isStopRequested())
      {
        lvCaseList.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(this.activity.getString(R.string.common_stoprequest));
        // Clearing the flag here ends the stop state, so the next load shows data again.
        SfaCustCaseList.setStopRequested(false);
      }
      else if (CaseCount == 0)
      {
        lvCaseList.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(this.activity.getString(R.string.common_notfound));
      }
      else
      {
        lvCaseList.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        
        List<CaseItem> list = new ArrayList<>();
        
        int len = this.result.getCaseCount();
        for (int i = 0; i < len; i++)
        {
          CaseItem item = new CaseItem();
          item.setTitle(this.result.getCase(i).getSubject());
          String date = this.result.getCase(i).getOpenedAt();
          // Only the first nine characters of the opening timestamp are kept before separators are
          // inserted.
          date = date.substring(0, 9);
          date = SfaCustCaseList.getLibCommon().insertSeparators(date, "/", "/", " ", "", "", "");
          item.setOwner(SfaCustCaseList.this.getString(R.string.sfa_custcase_open_date) + date);
          String priority = this.result.getCase(i).getPriorityName();
          String imp = "";
          // The priority label is shown only when the case has a priority name; the name itself is
          // passed as the colored text.
          if (!priority.equals("")) {
            imp = SfaCustCaseList.this.getString(R.string.sfa_custcase_priority);
          }
          item.setDate(imp);
          item.setState(SfaCustCaseList.this.getString(R.string.sfa_custcase_manager) + this.result.getCase(i).getOwnerName());
          item.setColorText(priority);
          item.setId(this.result.getCase(i).getCaseId());
          list.add(item);
          // Builds a comma-separated ID list in display order, so cases "12" then "15" give
          // "12,15" for the detail screen.
          if (this.caseIds.length() > 0) {
            this.caseIds.append(",");
          }
          this.caseIds.append(this.result.getCase(i).getCaseId());
        }
        // A page number above 1 adds a previous-page header; an unparsable page falls back to 0
        // and gets none.
        if (SfaCustCaseList.getLibCommon().parseIntOrDefault(getPage(), 0) > 1) {
          lvCaseList.addHeaderView(createHeader());
        }
        // The footer exists only when the parser reports another page, so next-page clicks cannot
        // go past the last page.
        if (this.result.hasNextPage()) {
          lvCaseList.addFooterView(createFooter());
        }
        lvCaseList.setAdapter(new CaseListAdapter(this.activity, R.layout.sfa_custcase_list_item, R.id.sfa_custcase_list_item_title, R.id.sfa_custcase_list_item_open, R.id.sfa_custcase_list_item_important, R.id.sfa_custcase_list_item_owner, R.id.sfa_custcase_list_item_important_value, list));
        
        lvCaseList.setSelector(new PaintDrawable(ResourcesCompat.getColor(SfaCustCaseList.this.getResources(), R.color.darkgray, null)));
        
        lvCaseList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
          {
            ListView listView = (ListView)adapterView;
            // getItemAtPosition is used instead of the raw list because header rows shift
            // positions by one on later pages.
            CaseItem item = (CaseItem)listView.getItemAtPosition(position);
            
            String CustCaseId = item.getId();
            
            Intent iCus = new Intent(SfaCustCaseList.this, SfaCustCaseView.class);
            iCus.putExtra("CustCaseId", CustCaseId);
            
            iCus.putExtra("CustCaseIds", SfaCustCaseList.CaseListController.this.caseIds.toString());
            SfaCustCaseList.getLibCommon().startActivityForResultChecked(SfaCustCaseList.CaseListController.this.activity, iCus, 0, true);
          }
        });
      }
    }
    
    public final void bindBackButton()
    {
      Button backButton = (Button)this.activity.findViewById(R.id.button_back);
      backButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          SfaCustCaseList.this.finish();
        }
      });
    }
    
    public final void bindFilterButton()
    {
      Button filterButton = (Button)this.activity.findViewById(R.id.button_filter);
      filterButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent iFil = new Intent(SfaCustCaseList.this, SfaCustCaseFilterCondition.class);
          SfaCustCaseList.getLibCommon().startActivityForResultChecked(SfaCustCaseList.CaseListController.this.activity, iFil, 0, true);
        }
      });
    }
    
    /**
     * Header and footer are inflated without a parent; ListView gives them its own layout
     * parameters when they are added.
     */
    @SuppressLint({"InflateParams"})
    public final View createHeader()
    {
      LayoutInflater inflater = (LayoutInflater)SfaCustCaseList.this.getSystemService("layout_inflater");
      View header = inflater.inflate(R.layout.common_header, null);
      Button headButton = (Button)header.findViewById(R.id.btn_header);
      headButton.setText(String.format("%s%s", new Object[] { SfaCustCaseList.this.getString(R.string.common_previous_no), SfaCustCaseList.this.getString(R.string.sfa_custcase_title) }));
      
      headButton.setOnClickListener(new PageClickListener(true));
      return header;
    }
    
    @SuppressLint({"InflateParams"})
    public final View createFooter()
    {
      LayoutInflater inflater = (LayoutInflater)SfaCustCaseList.this.getSystemService("layout_inflater");
      View footer = inflater.inflate(R.layout.common_footer, null);
      Button footButton = (Button)footer.findViewById(R.id.btn_footer);
      footButton.setText(String.format("%s%s", new Object[] { SfaCustCaseList.this.getString(R.string.common_next_no), SfaCustCaseList.this.getString(R.string.sfa_custcase_title) }));
      
      footButton.setOnClickListener(new PageClickListener(false));
      
      return footer;
    }
    
    /**
     * Moves the page number one step and reloads; the stored filters stay the same.
     */
    public class PageClickListener
      implements View.OnClickListener
    {
      public boolean isPrevious;
      
      public PageClickListener(boolean isPrevious)
      {
        this.isPrevious = isPrevious;
      }
      
      @Override
      public void onClick(View v)
      {
        // From page 3, previous gives 2 and next gives 4; previous on page 1 and next from 0 leave
        // the number unchanged, so load() reruns the same page.
        int page = SfaCustCaseList.getLibCommon().parseIntOrDefault(SfaCustCaseList.CaseListController.this.getPage(), 0);
        if (this.isPrevious)
        {
          if (page > 1) {
            page--;
          }
        }
        else if (page > 0) {
          page++;
        }
        SfaCustCaseList.CaseListController.this.setPage(String.valueOf(page));
        SfaCustCaseList.CaseListController.this.load();
      }
    }
  }
}
