/*
 * Shows one workflow form and lets the user approve, reject or pass it back. onCreate reads the
 * form id and a duty flag from the intent. The Presenter's fetchDetail then starts a DetailTask
 * that downloads the form, and parseResponse fills a WorkflowForm on the background thread. In
 * onPostExecute the mapped result code goes through handleResultCode, and render then builds the
 * header, form fields, attachments and approval route into a freshly inflated layout. Each action
 * button opens a confirmation dialog whose OK starts a CommentTask, and a mapped result of 0
 * finishes the activity with RESULT_OK. The activity and its tasks share the presenter, detailTask
 * and commentTask fields, and each new task cancels the previous one of its kind first.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.event.ProgressDialog;

import app.xml.WorkflowForm;

import app.form.LoginSession;
import app.form.XmlParser;

import popup.PopupHelper;

/**
 * Fields are public and are reached from the inner Presenter and task classes through
 * GwWorkFlowView.this, so all of them share one set of state per activity instance.
 */
public class GwWorkFlowView extends BaseViewActivity {
   /**
    * Holds the running detail download so that fetchDetail and the back key can cancel it; it is
    * null before the first fetch and after the back key clears it.
    */
   public DetailTask    detailTask     = null;
   /**
    * Holds the running submission; startCommentTask cancels and replaces it, so at most one
    * submission started from here is live at a time.
    */
   public CommentTask   commentTask    = null;
   /**
    * Created in onCreate only after libCommon is found; onActivityResult and both tasks check it
    * for null, so a screen that returned early in onCreate does no further work.
    */
   public Presenter     presenter      = null;
   /**
    * Read from the FormId extra and sent as form_id by each detail request.
    */
   public String        formId         = null;
   /**
    * Holds "1" or "0", which is the inverse of the intent's Duty value; DetailTask sends duty=1
    * only for "1", and render hides the comment area for any other value.
    */
   public String        duty           = "0";   // コメント欄表示(0:非表示 1:表示)

   /**
    * Nothing happens here after an attachment is opened.
    */
   @Override
   public void onAttachmentOpened() {}

   /**
    * Returns true for every url without looking at it.
    */
   @Override
   public boolean canDownload(String url){
      return true;
   }

   /**
    * Runs when an activity started for a result returns. It keeps a session passed back under
    * LibCommon, but only when that extra is non-null, so a missing extra leaves the current
    * session in place. It reads ErrorMsg and LogoutFlag; a logout shows the message, and any other
    * return reloads the form. requestCode and resultCode are not consulted.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      String       message     = "";
      boolean      logoutFlag  = false;

      if (data != null) {
         LoginSession libTemp = (LoginSession)data.getSerializableExtra("LibCommon");
         if (libTemp != null) {
            libCommon = libTemp;
         }

         // The null check comes before toString so that a result without ErrorMsg leaves message
         // as the empty string instead of throwing.
         if (data.getCharSequenceExtra("ErrorMsg") != null) {
            message = data.getCharSequenceExtra("ErrorMsg").toString();
         }

         logoutFlag = data.getBooleanExtra("LogoutFlag", false);
      }

      // When presenter is null, onCreate returned early, and the returned data is ignored apart
      // from the session copy above.
      if (presenter != null) {
         if (logoutFlag == true) {
            this.showErrorMessage(message);
         }
         else {
            presenter.fetchDetail();
         }
      }

      return;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without a session the method stops before reading the intent, so formId stays null and
      // presenter is never created.
      if (libCommon == null) {
         return;
      }

      // 引数を取得
      Intent intent = getIntent();
      this.formId = intent.getStringExtra("FormId");

      // Dutyが0の場合はコメント欄を表示する
      if (intent.getIntExtra("Duty", 0) == 0) {
         this.duty = "1";
      }
      else {
         this.duty = "0";
      }

      // フォーム詳細を取得
      if (this.presenter == null) {
         presenter = new Presenter(this);
      }
      this.presenter.fetchDetail();

      return;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      super.onCreateOptionsMenu(menu);

      // リロードなしのオプションメニューを読み込む
      MenuInflater inflater = getMenuInflater();
      // The menu is inflated after the superclass call into the same Menu instance, and returning
      // true makes it displayable.
      inflater.inflate(R.menu.basis_noreload, menu);

      return true;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {

      // Cancelling the detail task here means AsyncTask will call onCancelled, which dismisses the
      // progress dialog, instead of onPostExecute, so nothing renders into a closing screen. The
      // key itself is still handed to the superclass.
      switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
            if (this.detailTask != null) {
               this.detailTask.cancel(true);
            }
            this.detailTask = null;
            break;
         default:
            break;
      }

      // 親クラスに処理を委譲
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Logout clears the stored SSO cookie and domain by saving empty strings, then calls
      // showErrorMessage with an empty message. Every item returns true without reaching the
      // superclass.
      switch (item.getItemId()) {
         case R.id.menu_logout:
            if (this.presenter != null) {
               libCommon.saveSsoCookie(this.presenter.activity, "");
               libCommon.saveSsoDomain(this.presenter.activity, "");

               this.showErrorMessage("");
            }
            break;
         default:
            break;
      }

      return true;
   }

   /**
    * Runs on every focus change, whether gained or lost. It takes focus off the comment box and
    * hides the soft keyboard. The null checks matter because before render calls setContentView
    * these views do not exist and findViewById returns null.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);

      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

      LinearLayout myView = (LinearLayout)this.findViewById(R.id.gw_workflow_view_comment_layout);
      if (myView != null) {
         EditText myCommentEdit = (EditText)myView.findViewById(R.id.common_my_comment_edit);
         if (myCommentEdit != null) {
            myCommentEdit.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(myCommentEdit.getWindowToken(), 0);
         }
      }

      return;
   }

   /**
    * Holds the data and builds the screen for one form. detail is replaced by parseResponse on the
    * background thread and read by render on the UI thread after onPostExecute. Every
    * view-building method needs render's setContentView to have run first.
    */
   public class Presenter {
      public Activity activity    = null;
      public String detailUrl     = null;
      /**
       * Set by parseResponse for result codes 9, 2, 10 and 7. It is shown by handleResultCode for
       * code 7 and passed to the error page when render finds no detail.
       */
      public String errorMessage  = "";
      public WorkflowForm  detail = new WorkflowForm();

      /**
       * FLAG_ACTIVITY_CLEAR_TOP brings an existing home screen in the task forward and finishes
       * the activities above it instead of stacking another copy; the request code is 0.
       */
      public final void openHome() {
         Intent intent = new Intent(GwWorkFlowView.this, GwHome.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         libCommon.startActivityForResultChecked(this.activity, intent, 0, true);
      }
      
      /**
       * Appends each layout part to the predefined form container. Margins passed to setMargins
       * and the 20 by 20 icon size are raw pixels. Each part after the first is preceded by a
       * list_divider line. A plain part becomes an icon and title row, a light-gray line and a
       * value. A horizontallayout part becomes a titled table.
       */
      public final void showFormFields(List<WorkflowForm.LayoutPart> layouts, int maxLineSize) {
         int      matchParent       = ViewGroup.LayoutParams.MATCH_PARENT;
         int      wrapParent        = ViewGroup.LayoutParams.WRAP_CONTENT;
         int      form_margin       = 5;
         int      table_margin      = 15;
         int      text_margin       = 25;
         int      icon_size         = 20;
         int      bottom_margin     = 10;
         int      top_margin        = 0;
         LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(matchParent, wrapParent);
         LinearLayout.LayoutParams title1 = new LinearLayout.LayoutParams(matchParent, wrapParent);
         LinearLayout.LayoutParams value1 = new LinearLayout.LayoutParams(matchParent, wrapParent);
         LinearLayout.LayoutParams icon1 = new LinearLayout.LayoutParams(icon_size, icon_size);
         LinearLayout.LayoutParams divider1 = new LinearLayout.LayoutParams(matchParent, wrapParent);
         layout1.setMargins(form_margin, top_margin, form_margin, bottom_margin);
         title1.setMargins(table_margin, top_margin, form_margin, bottom_margin);
         value1.setMargins(text_margin, top_margin, form_margin, bottom_margin);
         divider1.setMargins(top_margin, top_margin, top_margin, bottom_margin);

         // 親Viewの定義
         LinearLayout myView = null;
         LinearLayout parentView = null;

         // 定義済みのFormレイアウト
         myView = (LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_table_form);

         // Form項目表示
         if(layouts != null && layouts.size() > 0){
            for(int layoutIndex = 0; layoutIndex < layouts.size(); layoutIndex++) {
               // 項目間に空行（区切り線）を追加
               if(layoutIndex != 0){
                  int color = ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.list_divider, null);
                  TextView booderView = this.createDividerView(color);
                  myView.addView(booderView, divider1);
               }

               // 項目のタイトルをセット
               WorkflowForm.LayoutPart layout = layouts.get(layoutIndex);
               // A part with an empty type adds no views, although the divider before it has
               // already been added when it is not the first part.
               if(!layout.getType().equals("")){
                  // Any non-empty type other than horizontallayout is drawn as a single title and
                  // value pair.
                  if(!layout.getType().equals("horizontallayout")){
                     // 親レイアウトを作る（子Viewを横に並べる）
                     parentView = new LinearLayout(this.activity);
                     parentView.setOrientation(LinearLayout.HORIZONTAL);
                     parentView.setGravity(Gravity.CENTER_VERTICAL);
                     // アイコン表示を行う
                     ImageView iconView = new ImageView(this.activity);
                     iconView.setImageBitmap(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.report_list_on_hdpi, null));
                     iconView.setLayoutParams(icon1);
                     parentView.addView(iconView, icon1);
                     TextView titleView = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
                     titleView.setText(layout.getTitle());
                     parentView.addView(titleView);
                     myView.addView(parentView, layout1);

                     // 濃い横線表示
                     int color = ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null);
                     TextView booderView = this.createDividerView(color);
                     myView.addView(booderView, divider1);

                     // 値を表示
                     TextView valueView = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
                     valueView.setText(layout.getValue());
                     myView.addView(valueView, layout1);
                  }
                  else{
                     // 親レイアウトデザイン変更（HORIZONTAL用）
                     parentView = new LinearLayout(this.activity);
                     parentView.setOrientation(LinearLayout.HORIZONTAL);
                     // アイコン表示を行う
                     ImageView iconView = new ImageView(this.activity);
                     iconView.setImageBitmap(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.report_list_on_hdpi));
                     iconView.setLayoutParams(icon1);
                     parentView.addView(iconView);
                     TextView viewHorizontalTitle = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
                     viewHorizontalTitle.setText(layout.getTitle());
                     parentView.addView(viewHorizontalTitle);
                     myView.addView(parentView, layout1);

                     // 濃い横線表示
                     int color = ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null);
                     TextView booderView = this.createDividerView(color);
                     myView.addView(booderView, divider1);

                     // テーブル項目ごとの行数
                     int horizontalCount = layout.getLineSize(0);
                     for(int horizontalIndex = 0; horizontalIndex < horizontalCount; horizontalIndex++) {
                        // 項目間に空行（区切り線）を追加
                        if(horizontalIndex != 0){
                           color = ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null);
                           booderView = this.createDividerView(color);
                           myView.addView(booderView, divider1);
                        }

                        // テーブル項目を表示
                        for (int lineCountIndex = 0; lineCountIndex < layout.getLineCount(); lineCountIndex++) {
                           // 対象レイアウト
                           List<WorkflowForm.LayoutPart> horizontalLayout  = layout.getLine(lineCountIndex);
                           if(horizontalLayout.size() != 0){
                              // 左列にタイトル部を表示
                              if(lineCountIndex == 0){
                                 // 枠付きのタイトル
                                 TextView paddingView = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null));
                                 ViewCompat.setBackground(paddingView, ContextCompat.getDrawable(this.activity, R.drawable.workflow_flame));
                                 paddingView.setText(horizontalLayout.get(horizontalIndex).getTitle());
                                 myView.addView(paddingView, title1);
                              }
                              // 右列に値を表示
                              TextView horizontalValue2 = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
                              horizontalValue2.setText(horizontalLayout.get(horizontalIndex).getValue());
                              myView.addView(horizontalValue2, value1);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      /**
       * Adds one TextView per attachment to the attachment container. The first entry gets top
       * padding 5 and no bottom padding; later ones get 10 and 5, in pixels. A null or empty list
       * shows the なし label instead.
       */
      public final void showAttachments(List<WorkflowForm.Attachment> attachments) {
         // 親Viewのlinearlayout
         LinearLayout myView = null;

         // 添付ファイルの抽出
         myView = (LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_table_attach);
         if (attachments != null && attachments.size() > 0) {
            // 添付ファイルの抽出部
            for (int fileIndex = 0; fileIndex < attachments.size(); fileIndex++) {
               // 対象
               WorkflowForm.Attachment file = attachments.get(fileIndex);
               // TextViewを作成
               TextView childView = new TextView(this.activity);
               childView.setText(file.getFileInfo());
               if (fileIndex == 0) {
                  int left_margin = 10;
                  int top_margin = 5;
                  int right_margin = 5;
                  int bottom_margin = 0;
                  childView.setPadding(left_margin, top_margin, right_margin, bottom_margin);
               } else {
                  int left_margin = 10;
                  int top_margin = 10;
                  int right_margin = 5;
                  int bottom_margin = 5;
                  childView.setPadding(left_margin, top_margin, right_margin, bottom_margin);
               }
               // ダウンロード可能の場合
               if (file.getCanOpen().equals("true")) {
                  Spannable span = Spannable.Factory.getInstance().newSpannable(childView.getText());
                  URLSpan url = new URLSpan(file.getFileInfo());
                  span.setSpan(url, 0, childView.getText().length(), span.getSpanFlags(url));
                  childView.setText(span, TextView.BufferType.SPANNABLE);

                  // クリックで添付ファイルを開く
                  childView.setOnClickListener(GwWorkFlowView.this.new AttachmentClickListener(file.getAttachmentId()));
               }
               myView.addView(childView);
            }
         } else {
            // 該当アイテムが0件
            // TextViewを作成
            TextView noText = new TextView(this.activity);
            noText.setTextSize(16);
            noText.setTextColor(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.black, null));
            noText.setText("なし");
            int left_margin = 10;
            int top_margin = 10;
            int right_margin = 0;
            int bottom_margin = 10;
            noText.setPadding(left_margin, top_margin, right_margin, bottom_margin);
            myView.addView(noText);
         }
      }

      /**
       * Shows the button only when getCanApprove is exactly "true". The listener keeps a reference
       * to the comment box rather than its text, so the comment is read at click time.
       */
      public final void setupApproveButton(String formId) {
         // 「承認」ボタン
         Button approveButton = (Button)this.activity.findViewById(R.id.button_approve);
         if (this.detail.getCanApprove().equals("true")) {
            approveButton.setVisibility(android.view.View.VISIBLE);
            EditText myCommentEdit = (EditText)((LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_comment_layout)).findViewById(R.id.common_my_comment_edit);
            approveButton.setOnClickListener(new ConfirmClickListener(formId, "approve", myCommentEdit));
         } else {
            approveButton.setVisibility(android.view.View.GONE);
         }
      }

      /**
       * Visibility follows getCanReject, the same flag the reject button uses; the action sent on
       * confirm is "passback".
       */
      public final void setupPassbackButton(String formId) {
         // 「差し戻し」ボタン
         Button passbackButton = (Button)this.activity.findViewById(R.id.button_passback);
         if (this.detail.getCanReject().equals("true")) {
            passbackButton.setVisibility(android.view.View.VISIBLE);
            EditText myCommentEdit = (EditText)((LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_comment_layout)).findViewById(R.id.common_my_comment_edit);
            passbackButton.setOnClickListener(new ConfirmClickListener(formId, "passback", myCommentEdit));
         } else {
            passbackButton.setVisibility(android.view.View.GONE);
         }
      }

      /**
       * Shown only when getCanReject is exactly "true"; the action sent on confirm is "reject".
       */
      public final void setupRejectButton(String formId) {
         // 「却下」ボタン
         Button rejectButton = (Button)this.activity.findViewById(R.id.button_reject);
         if (this.detail.getCanReject().equals("true")) {
            rejectButton.setVisibility(android.view.View.VISIBLE);
            EditText myCommentEdit = (EditText)((LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_comment_layout)).findViewById(R.id.common_my_comment_edit);
            rejectButton.setOnClickListener(new ConfirmClickListener(formId, "reject", myCommentEdit));
         } else {
            rejectButton.setVisibility(android.view.View.GONE);
         }
      }

      /**
       * Builds one row per approval route inside a ConstraintLayout and chains each row below the
       * previous one with a ConstraintSet. pre tracks the previous row. The chain relies on
       * getIndex counting from 0 in list order, because the initial pre is an unattached
       * placeholder that never receives an id.
       */
      public final void showProgress(List<WorkflowForm.Route> routes) {
         int wrapParent = ViewGroup.LayoutParams.WRAP_CONTENT;
         int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
         int form_margin = 0;
         int progress_margin = 5;
         int nameWeight = 0;
         int rightWeight = 1;
         // 親
         LinearLayout parentView = null;
         // 子
         LinearLayout childView1 = null;
         LinearLayout childView2 = null;
         LinearLayout childView3 = null;

         // 処理状況
         ConstraintLayout myView = null;
         // 前の状況
         LinearLayout pre = new LinearLayout(this.activity);

         myView = (ConstraintLayout)this.activity.findViewById(R.id.gw_workflow_view_table_progress);
         // A width of 0 inside a ConstraintLayout means match-constraint, so each row stretches
         // between the left and right connections made below.
         ViewGroup.LayoutParams trLp = new ViewGroup.LayoutParams(form_margin, wrapParent);
         // 名前
         LinearLayout.LayoutParams siginLe = new LinearLayout.LayoutParams(wrapParent, wrapParent);
         siginLe.weight = nameWeight;
         // 右
         LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(wrapParent, wrapParent);
         rightLp.weight = rightWeight;
         // 左右
         LinearLayout.LayoutParams lrLp = new LinearLayout.LayoutParams(matchParent, wrapParent);
         // 枠
         LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(60, wrapParent);
         imgLp.rightMargin = progress_margin;

         for (WorkflowForm.Route item : routes) {
            parentView = new LinearLayout(this.activity);
            parentView.setOrientation(LinearLayout.HORIZONTAL);
            parentView.setGravity(Gravity.CENTER_VERTICAL);

            childView1 = new LinearLayout(this.activity);
            childView1.setOrientation(LinearLayout.VERTICAL);

            // The separators are inserted into the raw approval timestamp before display.
            String approvedAt = libCommon.insertSeparators(item.getApprovedAt(), "/", "/", " ", ":", ":", "");

            // 枠
            TextView icon = new TextView(this.activity);
            int imgInt = -1;
            // A route holding the ball shows only the arrow background with no text. Otherwise the
            // decision text is shown, and the first matching keyword picks the background: 承認 wins
            // over 却下 or 差し戻し, which win over 決裁. A decision of just スキップ matches none, so imgInt
            // stays -1 and no background is set.
            if (item.getHasBall().equals("true")) {
               // 「→」マーク
               imgInt = R.drawable.icon_arrow;
            } else {
               icon.setTextColor(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
               icon.setTextSize(12);
               icon.setGravity(Gravity.CENTER);

               String bulletonName = item.getDecision();
               // スキップという状態はスキップの前で改行する
               if (bulletonName.contains("スキップ")) {
                  bulletonName = bulletonName.replace("スキップ", "\nスキップ");
               }
               icon.setText(bulletonName);
               if (bulletonName.contains("承認")) {
                  // 承認
                  imgInt = R.drawable.workflow_approve;
               } else if (bulletonName.contains("却下") || bulletonName.contains("差し戻し")) {
                  // 却下・差し戻し
                  imgInt = R.drawable.workflow_reject;
               } else if (bulletonName.contains("決裁")) {
                  // 決裁
                  imgInt = R.drawable.workflow_settle;
               }
            }
            // 検出できた場合
            if (imgInt != -1) {
               // 背景にアイコンをセットする
               ViewCompat.setBackground(icon, ContextCompat.getDrawable(this.activity, imgInt));
            }
            // 枠と本体の分割(枠の設定)
            float density = this.activity.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams((int)((density * 55) + 0.5F), wrapParent);
            iconParam.rightMargin = progress_margin;
            icon.setLayoutParams(iconParam);

            childView2 = new LinearLayout(this.activity);
            childView2.setOrientation(LinearLayout.HORIZONTAL);

            // The top line holds the post name, an empty weight-1 spacer that pushes the rest
            // right, and the approve type. For example, 決裁 shows as 【決裁】 in red, and any other
            // type in dodgerblue.
            TextView name = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
            name.setText(item.getPostName());
            childView2.addView(name, siginLe);
            TextView inputApproveType = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
            childView2.addView(inputApproveType, rightLp);
            TextView approveType = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
            approveType.setText(String.format(("【%s】"), item.getApproveType()));
            approveType.setTextColor(item.getApproveType().equals("決裁") ? ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.red, null) : ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.dodgerblue, null));
            childView2.addView(approveType, siginLe);

            childView3 = new LinearLayout(this.activity);
            childView3.setOrientation(LinearLayout.HORIZONTAL);

            // The second line follows the same pattern: the route user name, a spacer and the
            // formatted approval date.
            TextView inputName = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
            inputName.setText(item.getRouteUserName());
            childView3.addView(inputName, siginLe);
            TextView inputApprovedAt = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
            childView3.addView(inputApprovedAt, rightLp);
            TextView approveDate = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.white, null));
            approveDate.setText(approvedAt);
            childView3.addView(approveDate, siginLe);

            // コメントを抜き出す
            String comment = item.getComment();

            // The comment view is built on every pass but attached further down only when the
            // comment is not the empty string.
            TextView commentTextView = this.createTextView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null));
            ViewCompat.setBackground(commentTextView, ContextCompat.getDrawable(this.activity, R.drawable.workflow_flame));
            PopupHelper popupHelper = new PopupHelper(this.activity);
            popupHelper.setText(comment);
            popupHelper.applyTo(commentTextView);

            TextView edge = this.createDividerView(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null));

            childView1.addView(childView2, lrLp);
            childView1.addView(edge, lrLp);
            childView1.addView(childView3, lrLp);

            if (!comment.equals("")) {
               childView1.addView(commentTextView, lrLp);
            }

            parentView.addView(icon, iconParam);
            parentView.addView(childView1, rightLp);
            // Each row needs a generated id because ConstraintSet connects views by id.
            int id = ViewCompat.generateViewId();
            parentView.setId(id);
            myView.addView(parentView, trLp);

            // Constraint side numbers are ConstraintSet constants: 1 left, 2 right, 3 top, 4
            // bottom, 6 start and 7 end, each with a margin of 5 pixels.
            ConstraintSet constraintSet = new ConstraintSet();
            // 2行目以降は前の行との間に区切り線を挟む
            if (item.getIndex() > 0) {
               // 際を表示
               int color = ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.list_divider, null);
               TextView edge2 = this.createDividerView(color);
               int edge2Id = ViewCompat.generateViewId();
               edge2.setId(edge2Id);
               myView.addView(edge2, trLp);

               // The set is cloned after the new views are added, so it contains them, and it is
               // applied once per row.
               constraintSet.clone(myView);
               // テーブル1行目以降はconstraintLayoutで指定
               constraintSet.connect(edge2Id, 3, pre.getId(), 4, 5);
               constraintSet.connect(edge2Id, 1, myView.getId(), 1, 5);
               constraintSet.connect(edge2Id, 6, myView.getId(), 6, 5);
               constraintSet.connect(edge2Id, 2, myView.getId(), 2, 5);
               constraintSet.connect(edge2Id, 7, myView.getId(), 7, 5);
               constraintSet.connect(id, 3, edge2Id, 4, 5);
            } else {
               // テーブル0行目はconstraintLayoutで指定
               constraintSet.clone(myView);
               constraintSet.connect(id, 3, myView.getId(), 3, 5);
            }
            constraintSet.connect(id, 1, myView.getId(), 1, 5);
            constraintSet.connect(id, 6, myView.getId(), 6, 5);
            constraintSet.connect(id, 2, myView.getId(), 2, 5);
            constraintSet.connect(id, 7, myView.getId(), 7, 5);

            // 最終行は親の下端に合わせる
            if (item.getIndex() == routes.size() - 1) {
               // Target 0 is ConstraintSet.PARENT_ID. Only a route whose index equals
               // routes.size() minus 1 gets this bottom connection.
               constraintSet.connect(id, 4, 0, 4, 5);
            }
            constraintSet.applyTo(myView);

            pre = parentView;
         }
      }

      /**
       * Background colour comes from the argument, text is always black, and horizontal padding is
       * 4 pixels, so white-background cells show black text.
       */
      public final TextView createTextView(int color) {
         int leftMargin = 4;
         int topMargin = 0;
         int rightMargin = 4;
         int buttonMargin = 0;
         // 各行
         TextView childView = new TextView(this.activity);
         childView.setBackgroundColor(color);
         childView.setTextColor(ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.black, null));
         childView.setPadding(leftMargin, topMargin, rightMargin, buttonMargin);
         return childView;
      }

      /**
       * Compares resolved colour values, so any colour equal to ltgray gets the workflow_line
       * drawable, and every other colour becomes a flat fill. Height is 1 pixel.
       */
      public final TextView createDividerView(int color) {
         // 際
         TextView edge = new TextView(this.activity);
         if (color == ResourcesCompat.getColor(GwWorkFlowView.this.getResources(), R.color.ltgray, null)) {
            ViewCompat.setBackground(edge, ContextCompat.getDrawable(this.activity, R.drawable.workflow_line));
         } else {
            edge.setBackgroundColor(color);
         }
         edge.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
         edge.setHeight(1);
         return edge;
      }

      /**
       * Joins one sentence per entry with newlines; each map needs NAME and LIMIT keys, and a
       * missing key formats as "null". Example: NAME メッセージ and LIMIT 200 gives
       * メッセージを200文字以内で入力してください。 An empty list shows an empty toast.
       */
      public final void showLengthLimitToast(List<Map<String, String>> errorMsgList){
         StringBuilder message = new StringBuilder();

         for(int errorCount = 0; errorCount < errorMsgList.size(); errorCount++){
            if(message.length() != 0)
               message.append("\n");

            String messageBody = String.format("%sを%s文字以内で入力してください。", errorMsgList.get(errorCount).get("NAME"), errorMsgList.get(errorCount).get("LIMIT"));
            message.append(messageBody);
         }

         Toast toast = Toast.makeText(this.activity, message.toString(), Toast.LENGTH_SHORT);
         toast.show();
      }

      /**
       * One instance is created per visible action button. action picks the dialog text and is
       * sent as the type parameter.
       */
      public class ConfirmClickListener implements View.OnClickListener {

         public String formId;
         public String action;
         public EditText commentEdit;

         public ConfirmClickListener(String formId, String action, EditText commentEdit) {
            this.formId = formId;
            this.action = action;
            this.commentEdit = commentEdit;
         }

         @Override
         public void onClick(View v) { // 実行ボタン処理
            // Length is counted in UTF-16 chars by String.length. With a limit of 100, a 101-char
            // comment shows the toast and opens no dialog, while exactly 100 passes.
            String comment = commentEdit.getText().toString();

            // コメント文字数チェック
            int limit = detail.getLimit();
            if(comment.length() > limit)
            {
               List<Map<String, String>> errorMsgList = new ArrayList<Map<String, String>>();
               Map<String, String> errorItem = new HashMap<String, String>();
               errorItem.put("NAME", "メッセージ");
               errorItem.put("LIMIT", String.valueOf(limit));
               errorMsgList.add(errorItem);

               showLengthLimitToast(errorMsgList);
               return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getText(R.string.common_confirm).toString());
            String message = "";
            // Only approve, reject and passback set a message; any other action leaves the dialog
            // message empty.
            switch (this.action) {
               case "approve":
                  message = activity.getText(R.string.gw_workflow_approve).toString() + activity.getText(R.string.gw_workflow_confirm_message).toString();
                  break;
               case "reject":
                  message = activity.getText(R.string.gw_workflow_reject).toString() + activity.getText(R.string.gw_workflow_confirm_message).toString();
                  break;
               case "passback":
                  message = activity.getText(R.string.gw_workflow_passback).toString() + activity.getText(R.string.gw_workflow_confirm_message).toString();
                  break;
            }
            builder.setMessage(message);

              // The comment was captured before the dialog opened, so edits made while it is
              // showing are not sent.
              builder.setPositiveButton(R.string.common_ok,             // ボタンのラベル
                                        new DialogInterface.OnClickListener() { // クリック時の動作
                public void onClick(DialogInterface dialog, int which) {
                   startCommentTask(formId, comment, action);
                 }
              });

              builder.setNegativeButton(R.string.common_cancel,  // ボタンのラベル
                      new DialogInterface.OnClickListener() { // クリック時の動作
                        public void onClick(DialogInterface dialog, int which) {
                           // キャンセル時は何もしない
                        }
                      });

              AlertDialog dialog = builder.create();
              dialog.show();
         }
      }

      /**
       * Sets a RESULT_CANCELED result with LogoutFlag false, an empty ErrorMsg and the current
       * session, so the caller gets these unless CommentTask later replaces them with RESULT_OK.
       */
      public Presenter(Activity activity) {
         this.activity = activity;

         Intent intent = new Intent();
         intent.putExtra("LogoutFlag", false);
         intent.putExtra("ErrorMsg", "");
         intent.putExtra("LibCommon", libCommon);

         activity.setResult(Activity.RESULT_CANCELED, intent);
      }

      /**
       * A non-zero logout check shows the error message and sends no request. Otherwise any
       * running download is cancelled and a new DetailTask is created. A new instance is needed
       * because an AsyncTask can be executed only once. The parameter order, form id then duty,
       * matches the indexes read in doInBackground.
       */
      public final void fetchDetail() {
         // ログアウトしているかチェック
         if (libCommon.isLoggedOut(this.activity) != 0) {
            GwWorkFlowView.this.showErrorMessage("");
         }
         else {
            if (GwWorkFlowView.this.detailTask != null) {
               GwWorkFlowView.this.detailTask.cancel(true);
            }
            GwWorkFlowView.this.detailTask = null;

            this.detailUrl = libCommon.buildUrl(this.activity.getText(R.string.url_gw_workflow_detail).toString());
            GwWorkFlowView.this.detailTask = GwWorkFlowView.this.new DetailTask(this.activity, this.detailUrl);
            GwWorkFlowView.this.detailTask.execute(new String[] {GwWorkFlowView.this.formId, GwWorkFlowView.this.duty});
         }
      }

      /**
       * Same cancel-then-replace pattern as fetchDetail. The order form id, comment, type must
       * match the indexes read in CommentTask.doInBackground.
       */
      public final void startCommentTask(String formId, String comment, String type) {
         if (GwWorkFlowView.this.commentTask != null) {
            GwWorkFlowView.this.commentTask.cancel(true);
         }
         GwWorkFlowView.this.commentTask = null;

         String createUrl = libCommon.buildUrl(this.activity.getText(R.string.url_gw_workflow_process).toString());
         GwWorkFlowView.this.commentTask = GwWorkFlowView.this.new CommentTask(this.activity, createUrl);
         GwWorkFlowView.this.commentTask.execute(new String[] {formId, comment, type});
      }

      /**
       * Decides whether render may run; only false stops it. -1 and 8 show the error page with
       * different messages, 4 shows the no-data message, and 7 shows the server message. Any other
       * code returns true. For code 2, parseResponse read only the message, so render works from
       * the empty WorkflowForm created there.
       */
      public final boolean handleResultCode(int resultCode) {
         boolean     ret      = true;
         if (resultCode == -1) {
            // 内部エラー
            libCommon.showErrorPage(this.activity, libCommon.getResultCode(), this.activity.getText(R.string.emsg_0000).toString(), this.activity.getText(R.string.emsg_1001).toString());
            ret = false;
         }
         else if (resultCode == 2) {
            // 処理を続行
            ret = true;
         }
         else if (resultCode == 4) {
            // データなし
            showErrorMessage(this.activity.getText(R.string.emsg_0002).toString());
            ret = false;
         }
         else if (resultCode == 7) {
             showErrorMessage(this.errorMessage);
             ret = false;
          }
         else if (resultCode == 8) {
            // エラーページを表示
            libCommon.showErrorPage(this.activity, libCommon.getResultCode(), this.activity.getText(R.string.emsg_0000).toString(), this.activity.getText(R.string.emsg_1000).toString());
            ret = false;
         }
         return ret;
      }

      /**
       * Runs on the background thread. It maps the session's raw result code, always replaces
       * detail with a new form, and returns the code that handleResultCode will act on.
       */
      public final int parseResponse(InputStream stream) {
         XmlParser   xmlParser            = null;
         int         resultCode           = libCommon.mapResultCode(this.activity, libCommon.getResultCode());

         // Formオブジェクトの作成
         this.detail = new WorkflowForm();
         // 正常取得の場合
         if (stream != null) {
            // エラー応答の場合はメッセージを取得
            if ((resultCode == 9) || (resultCode == 2) || (resultCode == 10)) {
               xmlParser = new XmlParser();

               this.errorMessage = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
            } else if(resultCode == 7){
               xmlParser = new XmlParser();

               this.errorMessage = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
            } else {
               if (!this.detail.parseForm(libCommon, stream)) {
                  resultCode = -1;
               }
            }
         }
         else {
            // エラー
            resultCode = -1;
         }

         // The stream is closed once it has been read on every path with a non-null stream; a
         // close failure is only printed and does not change the result code.
         if (stream != null) {
            try {
               stream.close();
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }

         return resultCode;
      }

      /**
       * Inflates the layout on every call, so a reload after onActivityResult rebuilds every view
       * from scratch instead of appending duplicate rows to the old containers.
       */
      public final void render() {
         if (this.detail  == null) {
            libCommon.showErrorPage(this.activity, libCommon.getResultCode(), "ワークフロー", this.errorMessage);
            libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
         }
         else {

            // This must run before any findViewById below, since the buttons and containers exist
            // only in this layout.
            this.activity.setContentView(R.layout.gw_workflow_view);

            // ナビゲーションバー定義
            libCommon.setNaviContents(this.activity, BitmapFactory.decodeResource(GwWorkFlowView.this.getResources(), R.drawable.icon_gw_workflow), this.detail.getDisplayTitle(), 4);
            // The navigation listener returns to the home screen, while the back button below just
            // finishes this activity.
            libCommon.setNaviListeners(this.activity, new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Presenter.this.openHome();
               }
            }, null);

            ((Button)this.activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  GwWorkFlowView.this.finish();
               }
            });

            this.setupApproveButton(this.detail.getFormId());
            this.setupRejectButton(this.detail.getFormId());
            this.setupPassbackButton(this.detail.getFormId());

            // ヘッダ表示
            TextView title = (TextView)this.activity.findViewById(R.id.gw_workflow_view_title);
            title.setText(this.detail.getSubject());
            TextView applyDate = (TextView)this.activity.findViewById(R.id.gw_workflow_view_appliedate);
            applyDate.setText(libCommon.insertSeparators(this.detail.getAppliedAt(), "/", "/", " ", ":", ":", ""));
            TextView username = (TextView)this.activity.findViewById(R.id.gw_workflow_view_username);
            username.setText(this.detail.getUserName());

            // コメントの処理/処理権限
            if (!GwWorkFlowView.this.duty.equals("1")) {
               LinearLayout myCommentTextLayout = (LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_comment_layout);
               myCommentTextLayout.setVisibility(View.GONE);
               TextView margin = (TextView)this.activity.findViewById(R.id.gw_workflow_view_comment_margin);
               margin.setVisibility(View.GONE);
            }
            else {
               LinearLayout myCommentTextLayout = (LinearLayout)this.activity.findViewById(R.id.gw_workflow_view_comment_layout);
               ImageView image = (ImageView)myCommentTextLayout.findViewById(R.id.common_my_comment_img);
               image.setVisibility(View.GONE);

               TextView comment = (TextView)myCommentTextLayout.findViewById(R.id.common_my_comment_txt);
               comment.setVisibility(View.VISIBLE);
            }

            // The three sections are filled last, after the layout, buttons and header are in
            // place.
            this.showFormFields(this.detail.getLayoutParts(), this.detail.getMaxLineSize());
            this.showAttachments(this.detail.getAttachments());
            this.showProgress(this.detail.getRoutes());
         }

         return;
      }
   }

   /**
    * onPreExecute shows a loading dialog on the UI thread, doInBackground fetches and parses the
    * form, and onPostExecute renders it. After cancel, onCancelled runs instead of onPostExecute.
    */
   @SuppressLint("StaticFieldLeak")
   public class DetailTask extends AsyncTask<String, Integer, Integer> {
      public Activity       activity       = null;
      public ProgressDialog progressDialog = null;
      public String         url            = "";

      public DetailTask(Activity activity, String url) {
         this.activity  = activity;
         this.url       = url;
      }

      @Override
      public Integer doInBackground(String... params) {
         LinkedHashMap<String, String> paramList = null;
         InputStream       stream   = null;
         int               ret      = -1;

         paramList = new LinkedHashMap<String, String>();
         paramList.put("form_id", params[0]);
         // A duty of "0" omits the duty key entirely rather than sending 0.
         if (params[1].equals("1")) {
            paramList.put("duty", "1");
         }

         // HTTPリクエストの実行
         stream = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, paramList, 3);
         // Without a presenter ret stays -1 and the stream is left unread.
         if (GwWorkFlowView.this.presenter != null) {
            ret = GwWorkFlowView.this.presenter.parseResponse(stream);
         }

         cache.disconnect();
         return Integer.valueOf(ret);
      }

      @Override
      public void onPreExecute() {
         progressDialog = new ProgressDialog(activity);
         progressDialog.setMessage(GwWorkFlowView.this.getText(R.string.msg_nowloading).toString());
         progressDialog.show();
      }

      @Override
      public void onCancelled() {
         if (progressDialog != null) {
            progressDialog.dismiss();
         }
      }

      /**
       * Renders only when handleResultCode allows it, and dismisses the progress dialog afterwards
       * in every case.
       */
      @Override
      public void onPostExecute(Integer result) {
         if (GwWorkFlowView.this.presenter != null) {
            if (GwWorkFlowView.this.presenter.handleResultCode(result.intValue())) {
               GwWorkFlowView.this.presenter.render();
            }
         }

         if (progressDialog != null) {
            progressDialog.dismiss();
         }

         return;
      }
   }

   /**
    * Sends the chosen action with the comment and keeps the server's result message for the toast
    * shown in onPostExecute.
    */
   @SuppressLint("StaticFieldLeak")
   public class CommentTask extends AsyncTask<String, Integer, Void> {
      public Activity       activity             = null;
      public ProgressDialog progressDialog       = null;
      public String         url                  = "";
      public String resultMessage = "";

      public CommentTask(Activity activity, String url) {
         this.activity = activity;
         this.url = url;
      }

      @Override
      public Void doInBackground(String... params) {
         LinkedHashMap<String, String> paramList = null;
         InputStream       stream   = null;

         paramList = new LinkedHashMap<String, String>();
         paramList.put("form_id", params[0]);
         paramList.put("comment", params[1]);
         paramList.put("type", params[2]);

         // HTTPリクエストの実行
         stream = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, paramList, 3);

         // With no stream, resultMessage stays empty, so the toast shown later has no text.
         if (stream != null) {
            XmlParser xmlParser = new XmlParser();

            this.resultMessage = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
         }

         cache.disconnect();

         return null;
      }

      @Override
      public void onPreExecute() {
         progressDialog = new ProgressDialog(activity);
         progressDialog.setMessage(GwWorkFlowView.this.getText(R.string.msg_nowact).toString());
         progressDialog.show();
      }

      @Override
      public void onCancelled() {
         if (this.progressDialog != null) {
            this.progressDialog.dismiss();
         }
      }

      /**
       * Dismisses the dialog, then, while a presenter exists, toasts the server message. A mapped
       * result code of 0 replaces the default result with RESULT_OK and closes the screen; any
       * other code leaves the form open.
       */
      @Override
      public void onPostExecute(Void result) {
         String   resultCode = "";

         if (this.progressDialog != null) {
            this.progressDialog.dismiss();
         }

         if (GwWorkFlowView.this.presenter != null) {
            Toast toast = Toast.makeText(this.activity, this.resultMessage, Toast.LENGTH_SHORT);
            toast.show();

            resultCode = libCommon.getResultCode();

            // 送信成功時は画面を閉じる
            if (libCommon.mapResultCode(this.activity, resultCode) == 0) {
               Intent intent = new Intent();
               intent.putExtra("LogoutFlag", false);
               intent.putExtra("ErrorMsg", "");
               intent.putExtra("LibCommon", libCommon);

               this.activity.setResult(Activity.RESULT_OK,intent);

               this.activity.finish();
            }
         }

         return;
      }
   }
}
