package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.TodoDetail;

import page.PageInfo;

import popup.PopupHelper;

/**
 * <p>Title: GwTodoView</p>
 * <p>Description: ToDo Viewer</p>
 */
public class GwTodoView extends Activity implements GestureDetector.OnGestureListener {

  /**
   * Session shared with every inner task and the controller; set from the launching Intent in
   * onCreate and replaced by any session a child activity returns in onActivityResult.
   */
  public static LoginSession libCommon;
  /**
   * Created once while null and then reused across instances; each task calls disconnect on it
   * after its request.
   */
  public static PageInfo sessionInfo;
  public static String currentTodoId = "";
  
  /**
   * Running background tasks, kept so they can be cancelled by cancelTasks or replaced before a
   * new one is started.
   */
  public LoadTask loadTask = null;
  public CompleteTask completeTask = null;
  public DeleteTask deleteTask = null;
  public TodoController controller = null;
  public List<String> todoIds = null;
  public boolean loading = false;
  public GestureDetector detector = null;
  public int slideDirection = 0;
  /**
   * Neighbour ids worked out by bindNavigation; an empty string means there is no neighbour on
   * that side.
   */
  public String prevTodoId = "";
  public String nextTodoId = "";
  /**
   * Target id held while the slide-out animation plays, then passed to openTodo by the timer.
   */
  public String pendingTodoId = "";

  /**
   * onDown
   */
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  /**
   * dispatchTouchEvent
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Children get the event first, then the gesture detector sees every event even if a child
    // such as the ScrollView consumed it, so flicks register over scrolling content.
    super.dispatchTouchEvent(ev);
    detector.onTouchEvent(ev);
    return onTouchEvent(ev);
  }

  /**
   * onFling - 左右フリックでTodo遷移
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // 横方向の移動量が小さい場合は無視
    float diffX = e2.getRawX() - e1.getRawX();
    // A flick counts only with at least 400 raw pixels of horizontal travel; for example a move
    // from x=100 to x=450 (diffX 350) is ignored.
    if (diffX > -400 && diffX < 400) return false;

    Animation anim = null;
    if (velocityX > 0) {
      // 右フリック → 前のTodo
      if (prevTodoId.equals("")) return false;
      anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
      pendingTodoId = prevTodoId;
      slideDirection = 1;
    } else {
      // 左フリック → 次のTodo
      if (nextTodoId.equals("")) return false;
      anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
      pendingTodoId = nextTodoId;
      slideDirection = 2;
    }

    // Keeps the view at its slid-out position after the animation; render's setContentView then
    // replaces it with a new ScrollView that slides in.
    anim.setFillAfter(true);
    ScrollView scroll = (ScrollView)findViewById(R.id.gw_todo_view_scroll);
    scroll.startAnimation(anim);

    // アニメーション時間後にデータ取得
    final Timer timer = new Timer();
    // Waits 300 ms so the slide-out can play before the load; the timer cancels itself on its
    // single run so its thread ends.
    timer.schedule(new TimerTask() {
      // Created while the TimerTask is built in onFling, on the UI thread, so post runs openTodo
      // on the main thread rather than the timer thread.
      Handler handler = new Handler();
      @Override
      public void run() {
        timer.cancel();
        handler.post(new Runnable() {
          @Override
          public void run() {
            controller.openTodo(pendingTodoId);
          }
        });
      }
    }, 300);

    // Returns false even after starting a transition, so the flick is not reported as consumed.
    return false;
  }

  /**
   * onLongPress
   */
  @Override
  public void onLongPress(MotionEvent e) {
    // not used
  }

  /**
   * onScroll
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  /**
   * onShowPress
   */
  @Override
  public void onShowPress(MotionEvent e) {
    // not used
  }

  /**
   * onSingleTapUp
   */
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * onActivityResult
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles the return from child activities such as GwTodoEdit or GwHome; any session they send
    // back replaces libCommon before the result is acted on.
    boolean logout = false;
    String msg = "";
    String resultMsg = "";

    if (data != null) {
      LoginSession returned = (LoginSession)data.getSerializableExtra("LibCommon");
      if (returned != null) libCommon = returned;

      if (data.getCharSequenceExtra("ErrorMsg") != null)
        msg = data.getCharSequenceExtra("ErrorMsg").toString();

      logout = data.getBooleanExtra("LogoutFlag", false);

      if (data.getCharSequenceExtra("resultMessage") != null)
        resultMsg = data.getCharSequenceExtra("resultMessage").toString();
    }

    if (controller != null) {
      // A logout reported by the child ends this screen as a logout too, passing the child's error
      // message on.
      if (logout) {
        controller.showError(msg);
        return;
      }
      // A successful child (for example a saved edit) is passed up unchanged so the caller can
      // refresh; with any other result code this screen stays open.
      if (resultCode == Activity.RESULT_OK) {
        Intent intent = new Intent();
        intent.putExtra("LogoutFlag", false);
        intent.putExtra("ErrorMsg", "");
        intent.putExtra("LibCommon", libCommon);
        intent.putExtra("resultMessage", resultMsg);
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    }
  }

  /**
   * onCreate
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // タイトルを非表示
    super.onCreate(savedInstanceState);
    // Must come before setContentView or the window feature request fails; it follows
    // super.onCreate here.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // 初期画面
    setContentView(R.layout.noview);

    Intent intent = getIntent();
    libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");

    // Zero-argument page info created only on the first launch and shared by later instances.
    if (sessionInfo == null) sessionInfo = new PageInfo(0, 0, 0);

    currentTodoId = intent.getStringExtra("TodoId");
    String xml = intent.getStringExtra("Xml");
    // Todo IDリストの受け取り
    todoIds = new ArrayList<String>();
    String ids = intent.getStringExtra("TodoIds");
    if (ids != null && !ids.equals("")) {
      // カンマ区切りで取得
      String[] idArray = ids.split(",");
      todoIds.addAll(java.util.Arrays.asList(idArray));
    }
    // コントローラの初期化
    if (controller == null) controller = new TodoController(this);
    // スワイプ操作受け付け用
    detector = new GestureDetector(this, this);
    // Without a session nothing can be loaded; showError then takes its path for a null session
    // and returns the message to the caller.
    if (libCommon == null) {
      controller.showError(getText(R.string.emsg_0002).toString());
      return;
    }
    if (xml == null || xml.length() > 0) {
      // 空文字列のXML以外はAPIから取得
      controller.loadDetail();
    } else {
      if (controller.parseJsonResponse(xml)) controller.render();
    }
  }

  /**
   * onCreateOptionsMenu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    // Same shared menu resource as other screens; onOptionsItemSelected handles its reload and
    // logout entries.
    inflater.inflate(R.menu.basis, menu);
    return true;
  }

  /**
   * onKeyDown
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Stops pending requests before the default back handling finishes the activity, so their
    // onPostExecute does not work on a closing screen.
    if (keyCode == KeyEvent.KEYCODE_BACK) cancelTasks();
    return super.onKeyDown(keyCode, event);
  }

  /**
   * onOptionsItemSelected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_reload:
      if (controller != null) controller.loadDetail();
      break;
    case R.id.menu_logout:
      if (controller != null) {
        // Clearing the stored SSO cookie and domain before showError means the next login starts
        // without single sign-on.
        libCommon.saveSsoCookie(controller.getActivity(), "");
        libCommon.saveSsoDomain(controller.getActivity(), "");
        controller.showError("");
      }
      break;
    }
    // Reports every item as handled, including ids not listed in the switch.
    return true;
  }

  /**
   * cancelTasks
   */
  public final void cancelTasks() {
    // cancel(true) may interrupt a task's running request; each field is cleared so the next
    // action creates a fresh task.
    if (loadTask != null) loadTask.cancel(true);
    loadTask = null;
    if (deleteTask != null) deleteTask.cancel(true);
    deleteTask = null;
    if (completeTask != null) completeTask.cancel(true);
    completeTask = null;
  }

  // Accessors
  static String getCurrentTodoId() {
    return currentTodoId;
  }

  static void setCurrentTodoId(String id) {
    currentTodoId = id;
  }

  /**
   * LoadTask - 詳細データ取得タスク
   */
  @SuppressLint("StaticFieldLeak")
  public class LoadTask extends AsyncTask<String, Integer, Integer> {

    public Activity activity;
    public String url;
    public ProgressDialog progress = null;
    /**
     * Cleared by onCancelled so onPostExecute skips rendering after a cancel.
     */
    public boolean dismiss = true;

    public LoadTask(Activity activity, String url) {
      this.activity = activity;
      this.url = url;
    }

    @Override
    public Integer doInBackground(String... params) {
      int code = -1;
      LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
      postParams.put("todo_id", currentTodoId);

      InputStream input = libCommon.fetchStreamWithRetry(activity, sessionInfo, url, postParams, 3);

      if (controller != null) {
        // Parsing runs here, off the UI thread, and parseResponse also closes the stream; without
        // a controller the code stays -1.
        code = controller.parseResponse(input);
      }
      // Called whether or not a stream was obtained.
      sessionInfo.disconnect();
      return code;
    }

    @Override
    public void onCancelled() {
      // Closes the progress dialog so it does not stay on screen after the request is abandoned.
      dismiss = false;
      if (progress != null) progress.dismiss();
    }

    @Override
    public void onPostExecute(Integer result) {
      if (dismiss) {
        // Reopens the controller's reload gate before the result is handled, so reload works again
        // even when the result leads to an error page.
        if (controller != null) controller.loading = true;
        if (controller != null && controller.handleResultCode(result)) controller.render();
        if (progress != null) progress.dismiss();
      }
    }

    @Override
    public void onPreExecute() {
      // Runs on the UI thread before doInBackground, so the loading dialog is visible for the
      // whole request.
      progress = new ProgressDialog(activity);
      progress.setMessage(getText(R.string.msg_nowloading).toString());
      progress.show();
    }
  }

  /**
   * CompleteTask - 完了/未完了マーク変更タスク
   */
  @SuppressLint("StaticFieldLeak")
  public class CompleteTask extends AsyncTask<String, Integer, Void> {

    public Activity activity;
    public String url;
    public ProgressDialog progress = null;
    public String resultMsg = "";

    public CompleteTask(Activity activity, String url) {
      this.activity = activity;
      this.url = url;
    }

    @Override
    public Void doInBackground(String... params) {
      LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
      postParams.put("todo_id", params[0]);
      postParams.put("status", params[1]);

      InputStream input = libCommon.fetchStreamWithRetry(activity, sessionInfo, url, postParams, 3);

      if (input != null) {
        XmlParser parser = new XmlParser();
        // The server's result/message text is URL-decoded and kept for the toast, error page or
        // caller in onPostExecute; with no stream it stays empty.
        resultMsg = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
      }
      sessionInfo.disconnect();
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      if (progress != null) progress.dismiss();
      if (controller != null) {
        // The outcome comes from libCommon.getResultCode() after the request, turned into a status
        // by mapResultCode.
        String code = libCommon.getResultCode();
        int status = libCommon.mapResultCode(activity, code);

        // Status 0 returns RESULT_OK with the server message and closes this screen so the caller
        // can refresh its list.
        if (status == 0) {
          // 成功 → 呼び出し元に完了通知
          Intent intent = new Intent();
          intent.putExtra("LogoutFlag", false);
          intent.putExtra("ErrorMsg", "");
          intent.putExtra("LibCommon", libCommon);
          intent.putExtra("resultMessage", resultMsg);
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
        } else if (status == 2 || status == 9 || status == 10) {
          libCommon.showErrorPage(activity, libCommon.getResultCode(), "ToDo", resultMsg);
        } else {
          // Any other status keeps the screen open: the server message is toasted and
          // setButtonsEnabled(true) is called so the user can try again.
          Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show();
          controller.setButtonsEnabled(true);
        }
      }
    }

    @Override
    public void onPreExecute() {
      progress = new ProgressDialog(activity);
      progress.setMessage(getText(R.string.msg_nowact).toString());
      progress.show();
    }
  }

  /**
   * DeleteTask - 削除タスク
   */
  @SuppressLint("StaticFieldLeak")
  public class DeleteTask extends AsyncTask<String, Integer, Void> {

    public Activity activity;
    public String url;
    public ProgressDialog progress = null;
    public String resultMsg = "";

    public DeleteTask(Activity activity, String url) {
      this.activity = activity;
      this.url = url;
    }

    @Override
    public Void doInBackground(String... params) {
      LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
      postParams.put("todo_id", currentTodoId);

      InputStream input = libCommon.fetchStreamWithRetry(activity, sessionInfo, url, postParams, 3);

      if (input != null) {
        XmlParser parser = new XmlParser();
        resultMsg = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
      }
      sessionInfo.disconnect();
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      if (progress != null) progress.dismiss();
      if (controller != null) {
        String code = libCommon.getResultCode();
        int status = libCommon.mapResultCode(activity, code);

        if (status == 0) {
          // 削除成功 → 呼び出し元に通知
          Intent intent = new Intent();
          intent.putExtra("LogoutFlag", false);
          intent.putExtra("ErrorMsg", "");
          intent.putExtra("LibCommon", libCommon);
          intent.putExtra("resultMessage", resultMsg);
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
        } else {
          // Unlike CompleteTask, every non-zero status goes to the error page with the raw result
          // code; nothing is toasted.
          libCommon.showErrorPage(activity, code, "ToDo", resultMsg);
        }
      }
    }

    @Override
    public void onPreExecute() {
      progress = new ProgressDialog(activity);
      progress.setMessage(getText(R.string.msg_nowact).toString());
      progress.show();
    }
  }

  /**
   * TodoController - ToDo詳細表示制御
   */
  public class TodoController {

    public Activity activity;
    public String url = "";
    public String errorMessage = "";
    public TodoDetail todo = null;
    /**
     * Reload gate: true when idle, false while a LoadTask started by loadDetail is pending.
     */
    public boolean loading = true;

    public TodoController(Activity activity) {
      this.activity = activity;

      // 初期化
      Intent intent = new Intent();
      intent.putExtra("LogoutFlag", false);
      intent.putExtra("ErrorMsg", "");
      intent.putExtra("LibCommon", libCommon);
      // Sets a default RESULT_CANCELED carrying the session, so leaving by back or the back button
      // still hands the session to the caller.
      activity.setResult(Activity.RESULT_CANCELED, intent);
    }

    /**
     * Todo詳細をAPIから取得
     */
    public final void loadDetail() {
      // This controller flag is true when idle. It goes false while a LoadTask is outstanding and
      // back to true when it ends, so repeated reload taps start one request at a time.
      if (loading) {
        loading = false;

        // When isLoggedOut reports a non-zero value, the screen ends as a logout and no request is
        // started.
        if (libCommon.isLoggedOut(activity) != 0) {
          showError("");
          return;
        }

        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;

        url = libCommon.buildUrl(activity.getText(R.string.url_gw_todo_detail).toString());
        loadTask = new LoadTask(activity, url);
        loadTask.execute();
      }
    }

    /**
     * 別のTodoに遷移（フリック時）
     */
    public final void openTodo(String id) {
      // Ignores navigation until render has set the activity's gate true, so a second flick or tap
      // during a load is dropped.
      if (!isLoading()) return;
      setLoading(false);

      // ナビゲーションボタンをロック
      setNavEnabled(false);

      // 新しいTodoIDで詳細を取得
      setCurrentTodoId(id);
      loadDetail();
    }

    /**
     * parseResponse
     */
    public final int parseResponse(InputStream input) {
      int code = libCommon.mapResultCode(activity, libCommon.getResultCode());
      todo = null;
      errorMessage = activity.getText(R.string.msg_data_default).toString();

      if (input != null) {
        switch (code) {
        case 2:
        case 7:
        case 9:
        case 10:
          XmlParser parser = new XmlParser();
          errorMessage = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
          break;
        default:
          todo = new TodoDetail();
          if (!todo.parse(libCommon, input)) code = -1;
          break;
        }
      } else {
        // No stream at all is treated as -1, which handleResultCode turns into the emsg_1001 error
        // page.
        code = -1;
      }

      if (input != null) {
        // Closed here because the caller never closes the stream itself; a close failure is only
        // printed.
        try { input.close(); }
        catch (IOException ex) { ex.printStackTrace(); }
      }
      return code;
    }

    /**
     * handleResultCode
     */
    public final boolean handleResultCode(int result) {
      boolean status = true;

      // Returns true only when render should run. Code 2 and codes not listed here (such as 0, 9
      // or 10) return true; 7 and 4 end the screen as a logout, and -1 and 8 open the error page.
      switch (result) {
      case 2:
        break;
      case 7:
        showError(errorMessage);
        status = false;
        break;
      // Emsg_1001 covers a missing stream or a body that did not parse, while code 8 uses
      // emsg_1000.
      case -1:
        libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
        status = false;
        break;
      case 8:
        libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
        status = false;
        break;
      case 4:
        showError(getText(R.string.emsg_0002).toString());
        status = false;
        break;
      }
      return status;
    }

    /**
     * parseJsonResponse
     */
    public final boolean parseJsonResponse(String json) {
      boolean status = false;

      if (json != null) {
        todo = new TodoDetail();
        status = todo.parse(libCommon, json);
        if (status) {
          // 詳細データからTodo IDを取得して設定
          setCurrentTodoId(todo.getTodoId());
        }
      }
      return status;
    }

    /**
     * render
     */
    public final void render() {
      if (todo == null) {
        libCommon.showErrorPage(activity, libCommon.getResultCode(), "ToDo", errorMessage);
        libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
      } else {
        activity.setContentView(R.layout.gw_todo_view);

        String title = todo.getDisplayTitle();
        if (title.equals("")) title = getString(R.string.gw_todo_view_title);

        libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_todo), title, 0);
        libCommon.setNaviListeners(activity,
          new View.OnClickListener() {
            public void onClick(View view) {
              // CLEAR_TOP returns to an existing home screen in the task rather than stacking a
              // new one above this one.
              Intent intent = new Intent(GwTodoView.this, GwHome.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              libCommon.startActivityForResultChecked(activity, intent, 0, true);
            }
          },
          new View.OnClickListener() {
            public void onClick(View view) {
              loadDetail();
            }
          });

        populateView();
        bindBackButton();
        bindEditButton(todo.getCanEdit());
        bindCompleteButton(todo.getCanComplete());
        bindCancelButton(todo.getCanCancel());
        bindDeleteButton(todo.getCanDelete());
        bindNavigation();

     
        // 前後のTodoへの遷移を許可
        setLoading(true);

        // スライドインアニメーション
        ScrollView scroll = (ScrollView)activity.findViewById(R.id.gw_todo_view_scroll);
        // Plays the slide-in opposite to the flick's slide-out; loads started by reload or by the
        // nav buttons leave slideDirection at 0 and show no animation.
        if (slideDirection == 1) {
          // 右フリック後 → 左からスライドイン
          scroll.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
        } else if (slideDirection == 2) {
          // 左フリック後 → 右からスライドイン
          scroll.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
        }
        slideDirection = 0;
      }
      // Reopens the reload gate on both branches, including the error page.
      loading = true;
    }
    /**
     * populateView - 詳細情報を画面に表示
     */
    public final void populateView() {
      ((TextView)activity.findViewById(R.id.gw_todo_view_category)).setText(todo.getTodoCategory());
      ((TextView)activity.findViewById(R.id.gw_todo_view_todoname)).setText(todo.getTodoName());
      ((TextView)activity.findViewById(R.id.gw_todo_view_projectname)).setText(todo.getProjectName());
      ((TextView)activity.findViewById(R.id.gw_todo_view_username)).setText(todo.getUserName());

      // 履歴
      int size = todo.getHistorySize();
      if (size > 0) {
        TableLayout table = (TableLayout)activity.findViewById(R.id.gw_todo_view_history_table);
        TableRow.LayoutParams params = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 16, 5);

        List<TodoDetail.HistoryEntry> history = todo.getHistory();
        TodoDetail.HistoryEntry entry = null;

        // At most four rows, in index order 0 to 3 and never more than the list size. With six
        // entries indexed 0 to 5 rows 0 to 3 are shown; with two entries indexed 1 and 3, only i=0
        // and i=1 run, so only index 1 appears.
        for (int i = 0; i < size && i != 4; ++i) {
          entry = null;
          // Linear search for the entry whose getIndex equals i, so list order does not matter; an
          // index with no entry adds no row.
          for (int j = 0; j < size; ++j) {
            TodoDetail.HistoryEntry candidate = history.get(j);
            if (candidate.getIndex() == i) {
              entry = candidate;
              break;
            }
          }
          if (entry != null) {
            TextView name = new TextView(activity);
            name.setTextColor(Color.BLACK);
            name.setTextSize(13);
            name.setText(entry.getUserName());

            TextView time = new TextView(activity);
            time.setTextColor(Color.BLACK);
            time.setTextSize(13);
            // The creation time is formatted by insertSeparators with date separators "/" and time
            // separators ":".
            time.setText(libCommon.insertSeparators(entry.getCreatedAt(), "/", "/", " ", ":", ":", null));

            TableRow row = new TableRow(activity);
            row.addView(name, params);
            row.addView(time);
            table.addView(row);
          }
        }
      } else {
        // Hides every view in the constraint Group in one call.
        Group group = (Group)activity.findViewById(R.id.gw_todo_view_history);
        group.setVisibility(View.GONE);
      }

      // 期限
      TextView timelimit = (TextView)activity.findViewById(R.id.gw_todo_view_timelimit);
      String notSpecified = getString(R.string.gw_todo_notspecify);
      // A timelimit flag of "true" shows the not-specified text instead of a date.
      timelimit.setText(todo.getTimelimitFlag().equals("true") ? notSpecified :
        libCommon.insertSeparators(todo.getTimelimitDate(), "/", "/", null, null, null, null));

      // ランク
      TextView rank = (TextView)activity.findViewById(R.id.gw_todo_view_rank);
      rank.setText(todo.getRank());
      String rankColor = todo.getRankColor();
      // Needs at least six characters, read as hex pairs RR GG BB; for example "FF8000" gives
      // rgb(255, 128, 0). A non-hex pair throws NumberFormatException, which is not caught here.
      if (rankColor != null && !rankColor.equals("") && rankColor.length() > 5) {
        rank.setTextColor(Color.rgb(
          Integer.parseInt(rankColor.substring(0, 2), 16),
          Integer.parseInt(rankColor.substring(2, 4), 16),
          Integer.parseInt(rankColor.substring(4, 6), 16)
        ));
      }

      // 本文
      TextView body = (TextView)activity.findViewById(R.id.gw_todo_view_body);
      // Email addresses and web URLs in the body become tappable links.
      body.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
      // PopupHelper takes the body text and is then applied to the body view.
      PopupHelper urlPopup = new PopupHelper(activity, libCommon);
      urlPopup.setText(todo.getBody());
      urlPopup.applyTo(body);
    }

    /**
     * bindBackButton - 戻るボタン
     */
    public final void bindBackButton() {
      ((Button)activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          // Ends the activity with whatever result is set, by default the RESULT_CANCELED from the
          // constructor.
          GwTodoView.this.finish();
        }
      });
    }

    /**
     * bindNavigation - 前/次のTodo遷移を設定
     */
    public final void bindNavigation() {
      // リストから前後のTodo IDを取得
      prevTodoId = "";
      nextTodoId = "";

      // Single pass that skips empty ids: prev tracks the last id before the current one, and the
      // first id after it becomes next. With "a,b,c" and current "b" this gives prev "a", next
      // "c"; with current "a" prev stays empty. If the current id is not in the list, both stay
      // empty.
      if (todoIds != null) {
        String prev = "";
        boolean foundCurrent = false;
        for (int i = 0; i < todoIds.size(); i++) {
          String id = todoIds.get(i);
          if (id.equals("")) continue;

          // Equal entries are not added to prev, so a repeated current id never becomes its own
          // neighbour.
          if (id.equals(currentTodoId)) {
            prevTodoId = prev;
            foundCurrent = true;
          } else {
            if (foundCurrent) {
              nextTodoId = id;
              break;
            }
            prev = id;
          }
        }
      }

      // PREVボタン
      ImageView prevImage = (ImageView)activity.findViewById(R.id.common_prev_image);
      TextView prevLabel = (TextView)activity.findViewById(R.id.common_prev_text);
      // A missing neighbour hides its image and label, so only valid moves can be tapped.
      if (prevTodoId.equals("")) {
        prevImage.setVisibility(View.GONE);
        prevLabel.setVisibility(View.GONE);
      } else {
        NavClickListener prevListener = new NavClickListener(prevTodoId);
        prevImage.setOnClickListener(prevListener);
        prevLabel.setOnClickListener(prevListener);
      }

      // NEXTボタン（common_next_*のラベルを使用）
      ImageView nextImage = (ImageView)activity.findViewById(R.id.common_next_image);
      TextView nextLabel = (TextView)activity.findViewById(R.id.common_next_text);
      if (nextTodoId.equals("")) {
        nextImage.setVisibility(View.GONE);
        nextLabel.setVisibility(View.GONE);
      } else {
        NavClickListener nextListener = new NavClickListener(nextTodoId);
        nextImage.setOnClickListener(nextListener);
        nextLabel.setOnClickListener(nextListener);
      }
    }

    /**
     * NavClickListener - ナビゲーションボタンクリック
     */
    public class NavClickListener implements View.OnClickListener {
      /**
       * Id fixed when the listener is bound, so a tap goes to the neighbour computed at the last
       * render.
       */
      public String todoId;
      public NavClickListener(String todoId) {
        this.todoId = todoId;
      }
      public void onClick(View v) {
        openTodo(todoId);
      }
    }

    /**
     * bindEditButton - 編集ボタン
     */
    public final void bindEditButton(String editable) {
      Button button = (Button)activity.findViewById(R.id.button_edit);

      if (todo.getComplete().equals(getString(R.string.gw_todo_flg_complete)) || !editable.equals("true")) {
        button.setVisibility(View.GONE);
      } else {
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            // Checks canEdit again on click before starting the editor, showing a toast when it is
            // not "true".
            if (todo.getCanEdit().equals("true")) {
              Intent intent = new Intent(GwTodoView.this, GwTodoEdit.class);
              // Request code 0; the editor's result comes back to onActivityResult, where
              // RESULT_OK is passed on to the caller.
              intent.putExtra("TodoId", getCurrentTodoId());
              libCommon.startActivityForResultChecked(activity, intent, 0, true);
            } else {
              Toast.makeText(activity, "編集する権限がありません。", Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }

    /**
     * bindCompleteButton - 完了ボタン
     */
    public final void bindCompleteButton(String completable) {
      Button button = (Button)activity.findViewById(R.id.button_complete);

      if (todo.getComplete().equals(getString(R.string.gw_todo_flg_complete)) || !completable.equals("true")) {
        button.setVisibility(View.GONE);
      } else {
        button.setOnClickListener(new CompleteClickListener(true));
      }
    }

    /**
     * bindCancelButton - 未完了ボタン
     */
    public final void bindCancelButton(String cancelable) {
      Button button = (Button)activity.findViewById(R.id.button_cancel);

      if (!todo.getComplete().equals(getString(R.string.gw_todo_flg_complete)) || !cancelable.equals("true")) {
        button.setVisibility(View.GONE);
      } else {
        button.setOnClickListener(new CompleteClickListener(false));
      }
    }

    /**
     * CompleteClickListener - 完了/未完了処理
     */
    public class CompleteClickListener implements View.OnClickListener {

      /**
       * True sends status "complete", false sends "cancel".
       */
      public boolean completed = false;

      public CompleteClickListener(boolean completed) {
        this.completed = completed;
      }

      public void onClick(View view) {
        // Same logout check as loadDetail, made before any request is sent.
        if (libCommon.isLoggedOut(activity) != 0) {
          showError("");
          return;
        }

        if (completeTask != null) completeTask.cancel(true);
        completeTask = null;

        url = libCommon.buildUrl(activity.getText(R.string.url_gw_todo_complete).toString());
        completeTask = new CompleteTask(activity, url);
        // Passes the id and status as task parameters; CompleteTask reads params[0] and params[1].
        completeTask.execute(currentTodoId, completed ? "complete" : "cancel");
      }
    }

    /**
     * bindDeleteButton - 削除ボタン
     */
    public final void bindDeleteButton(String deletable) {
      Button button = (Button)activity.findViewById(R.id.button_delete);

      if (!todo.getComplete().equals(getString(R.string.gw_todo_flg_complete)) || !deletable.equals("true")) {
        button.setVisibility(View.GONE);
      } else {
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            if (todo.getCanDelete().equals("true")) {
              // The delete runs only after the user confirms; the negative button does nothing
              // beyond closing the dialog.
              AlertDialog.Builder alert = new AlertDialog.Builder(activity);
              alert.setTitle(activity.getText(R.string.common_confirm).toString());
              alert.setMessage(activity.getText(R.string.msg_confirm_delete).toString());
              alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  if (deleteTask != null) deleteTask.cancel(true);
                  deleteTask = null;

                  url = libCommon.buildUrl(activity.getText(R.string.url_gw_todo_delete).toString());
                  deleteTask = new DeleteTask(activity, url);
                  deleteTask.execute();
                }
              });
              alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
              });
              alert.create().show();
            } else {
              Toast.makeText(activity, "削除する権限がありません。", Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }

    /**
     * setButtonsEnabled - ボタン有効/無効切替
     */
    public void setButtonsEnabled(boolean enabled) {
      Button complete = (Button)activity.findViewById(R.id.button_complete);
      Button incomplete = (Button)activity.findViewById(R.id.button_incomplete);

      // Each lookup is null-checked, so a button absent from the current layout is skipped.
      if (complete != null) complete.setEnabled(enabled);
      if (incomplete != null) incomplete.setEnabled(enabled);
    }

    /**
     * setNavEnabled - ナビゲーションボタン有効/無効切替
     */
    public final void setNavEnabled(boolean enabled) {
      ImageView prevImage = (ImageView)activity.findViewById(R.id.common_prev_image);
      TextView prevLabel = (TextView)activity.findViewById(R.id.common_prev_text);
      ImageView nextImage = (ImageView)activity.findViewById(R.id.common_next_image);
      TextView nextLabel = (TextView)activity.findViewById(R.id.common_next_text);

      // Not null-checked: openTodo only runs after render has inflated gw_todo_view, and the next
      // render re-creates these views enabled.
      prevImage.setEnabled(enabled);
      prevLabel.setEnabled(enabled);
      nextImage.setEnabled(enabled);
      nextLabel.setEnabled(enabled);
    }

    /**
     * showError
     */
    public final void showError(String msg) {
      // Without a session, the logout flag and message are returned to the caller directly.
      if (libCommon == null) {
        LoginSession.setLogoutResult(activity, null, msg);
        return;
      }
      // All session data is cleared before the logout result is set, so the caller receives the
      // session already emptied.
      libCommon.clearAllSessionData(activity);
      libCommon.setLogoutResult(activity, libCommon, msg);
    }

    /**
     * getActivity
     */
    private Activity getActivity() {
      // Used by the logout menu item to pass the controller's activity to the session's save
      // methods.
      return activity;
    }
  }

  /**
   * isLoading
   */
  boolean isLoading() {
    // Read by openTodo; it is the activity's flag, not the controller's reload gate of the same
    // name.
    return loading;
  }

  /**
   * setLoading
   */
  void setLoading(boolean value) {
    // Set false by openTodo when a move starts and true by render, the only calls shown.
    loading = value;
  }
}
