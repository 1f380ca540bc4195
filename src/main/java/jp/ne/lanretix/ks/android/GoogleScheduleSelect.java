/*
 * Shows one week of schedule entries fetched from the server and returns the entry the user picks
 * to the calling screen as an activity result. onCreate reads the shared LoginSession from the
 * intent, builds the ScheduleController and starts a list load. SearchTask and DetailTask fetch
 * and parse on a worker thread through the controller, then hand the status to checkResponse,
 * which decides whether showView or returnResult runs. The controller's week offset, search word
 * and parsed data are written on the worker thread and read on the UI thread, and the static
 * commonData and mSession are shared by every instance of this activity. Each new load cancels
 * both tasks first, so at most one request is in flight.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.TextRowItem;
import app.list.ThreeTextListAdapter;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import app.xml.GoogleScheduleResponse;
import app.xml.ScheduleList;
import androidx.core.content.res.ResourcesCompat;

public class GoogleScheduleSelect extends Activity {
    /**
     * ScheduleController is an inner class, so it reads the outer activity's commonData,
     * searchTask, detailTask, isGwMode and iconResource directly. Its mActivity is the same
     * activity that onCreate passes in.
     */
    public class ScheduleController {

        /** Activity クラスオブジェクト */
        private Activity mActivity = null;

        /** 通信先 URL */
        private String mUrl = null;

        /** エラーメッセージ（パース時のエラー用） */
        private String mErrorMessage = "";

        /** 表示週 */
        private int mWeekOffset = 0;

        /** 検索ワード */
        private String mSearchWord = "";

        /** スケジュールリスト */
        private ScheduleList mSchedule = new ScheduleList();

        /** スケジュール詳細 */
        private GoogleScheduleResponse mEventDetail = new GoogleScheduleResponse();

        /**
         * コンストラクタです。結果コードを初期値に設定します。
         *
         * @param activity
         *            GoogleScheduleSelect クラスオブジェクト
         */
        private ScheduleController(Activity activity) {
            // メンバ変数の初期化
            mActivity = activity;

            // 初期の結果コードを設定
            Intent result = new Intent();
            // The constructor presets a cancelled result with no logout and an empty message.
            // Leaving by the cancel or back button before a detail is loaded therefore reports
            // RESULT_CANCELED. returnResult later replaces this result with RESULT_OK.
            result.putExtra("LogoutFlag", false);
            result.putExtra("ErrorMsg", "");
            result.putExtra("LibCommon", commonData);
            activity.setResult(RESULT_CANCELED, result);

        }

        /**
         * リストを取得します。
         *
         */
        private void loadList() {
            // ログアウトされていないか確認
            if (commonData.isLoggedOut(mActivity) != 0) {
                // Any non-zero value from isLoggedOut is treated as logged out. No request is
                // sent, and showError ends the session with an empty message.
                showError("");
            } else {
                // 今までの通信をキャンセル
                if (searchTask != null) {
                    // Both tasks are cancelled and nulled before the new one starts, so an older
                    // list or detail response cannot redraw the screen or set the result later. A
                    // cancelled AsyncTask gets onCancelled instead of onPostExecute.
                    searchTask.cancel(true);
                }
                searchTask = null;
                if (detailTask != null) {
                    detailTask.cancel(true);
                }
                detailTask = null;

                // 通信先URLを指定
                mUrl = commonData
                        .buildUrl(mActivity
                                .getText(R.string.url_google_schedule_getlist)
                                .toString());

                // データを取得
                searchTask = new SearchTask(mActivity, mUrl);
                // The week offset is sent as a decimal string and the current search word as the
                // second parameter. For example, after two presses of the previous-week button and
                // a search for "abc", doInBackground receives "-2" and "abc".
                searchTask.execute(Integer.toString(mWeekOffset), mSearchWord);

            }
        }

        /**
         * 詳細を取得します。
         *
         * @param eventId
         *            イベントID
         */
        private void loadDetail(String eventId) {
            // ログアウトされていないか確認
            if (commonData.isLoggedOut(mActivity) != 0) {
                showError("");
            } else {
                // 今までの通信をキャンセル
                if (searchTask != null) {
                    // Cancelling here also drops a list load that is still running, so tapping a
                    // row during a refresh leaves only the detail request alive.
                    searchTask.cancel(true);
                }
                searchTask = null;
                if (detailTask != null) {
                    detailTask.cancel(true);
                }
                detailTask = null;

                // 通信先URLを指定
                mUrl = commonData.buildUrl(mActivity
                        .getText(R.string.url_google_schedule_getDetail)
                        .toString());

                // データを取得
                detailTask = new DetailTask(mActivity, mUrl);
                // The response is parsed into mEventDetail. If checkResponse lets the status
                // through, returnResult finishes the activity with it.
                detailTask.execute(eventId);

            }
        }

        /**
         * ログアウトエラー画面へ遷移します。
         *
         * @param errMsg
         *            エラーメッセージ
         */
        private void showError(String errMsg) {
            // With no shared session object there is nothing to clear, so the static
            // setLogoutResult is called with a null session. Otherwise the session data is cleared
            // first, and the result is then set through the instance.
            if (commonData == null) {
                LoginSession.setLogoutResult(mActivity, null, errMsg);
                return;
            }
            // ログアウト
            commonData.clearAllSessionData(mActivity);

            // ログアウト結果を設定
            commonData.setLogoutResult(mActivity, commonData, errMsg);

        }

        /**
         * セットアップします。
         *
         */
        private void showView() {
            // mSchedule is null after parseSchedule saw status 9, 2, 10 or 7, or got no stream.
            // checkResponse already stops -1 and 7, so this branch is reached for 9, 2 and 10 and
            // shows the server's parsed message. Otherwise the google_schedule layout replaces the
            // noview placeholder set in onCreate, and every findViewById call below depends on
            // that layout being set first.
            if(mSchedule == null) {
                // データがnullの場合はエラーを表示し、後続処理を行わない
                commonData.showErrorPage(
                        mActivity,
                        commonData.getResultCode(),
                        mActivity
                                .getString(R.string.sfa_report_google_detail),
                        mErrorMessage);
                // Passes code 4 with the emsg_0004 text and the same parsed message that the error
                // page above just received.
                commonData.onLoginResult(
                        4,
                        GoogleScheduleSelect.this
                                .getString(R.string.emsg_0004),
                        mErrorMessage);
            } else {
                // 画面を切り替え
                mActivity.setContentView(R.layout.google_schedule);

                // ナビゲーションのテキストとアイコンをセット
                commonData.setNaviContents(mActivity, BitmapFactory
                        .decodeResource(mActivity.getResources(),
                                iconResource), mSchedule.getDisplayTitle(),
                        4);

                // ナビゲーションのリスナーをセット
                commonData.setNaviListeners(mActivity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The home button targets GwHome or SfaHome depending on the isGw
                                // extra read in onCreate. FLAG_ACTIVITY_CLEAR_TOP makes Android
                                // close the activities above an existing home instance in the
                                // task, this one included.
                                Intent intent = new Intent(
                                        GoogleScheduleSelect.this,
                                        isGwMode ? GwHome.class
                                                : SfaHome.class);

                                // フラグを設定
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // ホーム画面に遷移
                                commonData
                                        .startActivityForResultChecked(
                                                mActivity,
                                                intent,
                                                0,
                                                true);
                                }
                        }, null);

                // 戻るボタンのリスナーの設定
                bindCancelButton();

                // 検索ワード欄を再現
                fillSearchField();

                // 検索ボタン
                bindSearchButton();

                // 前の週
                bindWeekButton(
                        R.id.google_schedule_previousweek,
                        -1);

                // 今週
                bindWeekButton(R.id.google_schedule_thisweek, 0);

                // 次の週
                bindWeekButton(R.id.google_schedule_nextweek, 1);

                // 一覧の表生成
                populateList();

            }

        }

        /**
         * 処理を完遂し、結果コードを完了コードに変更します。
         */
        private void returnResult() {
            // mEventDetail is null when parseEventDetail saw status 9, 2 or 10. checkResponse
            // passes those, so this check keeps returnResult from reading a null detail; in that
            // case the parsed message is shown on the error page instead.
            if(mEventDetail != null) {
                // A fresh result intent is built rather than editing the constructor's one. Its
                // extras carry the fields parseEventDetail read, and finish delivers them to the
                // caller's onActivityResult.
                Intent result = new Intent();
                result.putExtra("LogoutFlag", false);
                result.putExtra("ErrorMsg", "");
                result.putExtra("LibCommon", commonData);
                result.putExtra(
                        "event_id",
                        mEventDetail.getEventId());
                result.putExtra(
                        "start_time",
                        mEventDetail.getStartTime());
                result.putExtra(
                        "end_time",
                        mEventDetail.getEndTime());
                result.putExtra(
                        "allday_flag",
                        mEventDetail.getAllDayFlag());
                result.putExtra(
                        "title",
                        mEventDetail.getTitle());
                result.putExtra(
                        "google_detail",
                        mEventDetail.getGoogleDetail());
                mActivity.setResult(RESULT_OK, result);
                mActivity.finish();
            } else {
                commonData.showErrorPage(
                        mActivity,
                        commonData.getResultCode(),
                        mActivity
                                .getString(R.string.sfa_report_google_detail),
                        mErrorMessage);
            }
        }

        /**
         * 戻るボタンのリスナーを設定します。
         *
         */
        private void bindCancelButton() {
            // The cancel button finishes without setting a new result, so the caller receives the
            // cancelled result preset by the constructor.
            Button cancel = (Button) mActivity
                    .findViewById(R.id.google_schedule_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.finish();
                }
            });
        }

        /**
         * 検索ワード欄を再現します。
         *
         */
        private void fillSearchField() {
            ((EditText) mActivity
                    .findViewById(R.id.google_schedule_edit))
                    .setText(mSearchWord);
        }

        /**
         * 検索ボタンのリスナーを設定します。
         *
         */
        private void bindSearchButton() {
            // Search keeps the current week offset and only replaces the search word. The current
            // rows are cleared before the new request is sent.
            Button search = (Button) mActivity
                    .findViewById(R.id.google_schedule_search);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 検索ワードを取得
                    EditText searchWord = (EditText) mActivity
                            .findViewById(
                                    R.id.google_schedule_edit);
                    // An empty field is sent as an empty search_word, not left out.
                    mSearchWord = searchWord.getText().toString();
                    // リストをクリア
                    mSchedule.clearSchedules();

                    // リストを取得
                    loadList();
                }
            });
        }

        /**
         * 週ボタンのリスナーを設定します。
         *
         */
        private void bindWeekButton(
                int buttonId,
                final int direction) {
            // direction is -1, 0 or 1, as bound by the three calls in showView.
            Button week = (Button) mActivity.findViewById(buttonId);
            week.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // これから表示する週を選択
                    if (direction == 0) {
                        // Zero resets the offset instead of adding to it. For example, offset 3
                        // becomes 0 after pressing this week, and then 1 after pressing next week.
                        mWeekOffset = 0;

                    } else {
                        // Previous and next move relative to the offset already shown, and no
                        // lower or upper bound is checked: from 0, three previous presses give -3.
                        // Changing the week also drops the search word, so fillSearchField shows
                        // an empty field after the reload.
                        mWeekOffset += direction;
                    }

                    // 検索をクリア
                    mSearchWord = "";
                    // リストをクリア
                    mSchedule.clearSchedules();

                    // リストを取得
                    loadList();
                }
            });
        }

        /**
         * 表を生成します。
         *
         */
        private void populateList() {
            // 期間
            TextView duration = (TextView) mActivity
                    .findViewById(R.id.google_schedule_duration);
            // The period text comes from the parsed list, not from mWeekOffset.
            duration.setText(mSchedule.getFixedWeek());

            // 一覧表
            ListView entryList = (ListView) mActivity
                    .findViewById(R.id.google_schedule_entrylist);

            // 一覧0件表示
            TextView entryEmpty = (TextView) mActivity
                    .findViewById(R.id.google_schedule_empty);

            // 一覧表の行作成
            int scheduleCount = mSchedule.getScheduleCount();
            // A zero or negative count hides the list and shows the empty-message view. The two
            // views are always set opposite to each other.
            if (scheduleCount <= 0) {
                // 一覧表を非表示
                entryList.setVisibility(View.GONE);

                // 一覧0件表示を表示
                entryEmpty.setVisibility(View.VISIBLE);
            } else {
                // 一覧表を表示
                entryList.setVisibility(View.VISIBLE);

                // 一覧0件表示を非表示
                entryEmpty.setVisibility(View.GONE);

                // 一覧表を描画
                List<TextRowItem> rowItems;
                rowItems = new ArrayList<TextRowItem>();
                // Each schedule entry becomes one row holding its datetime, title and event id.
                // These are bound in that order to the three view ids passed to
                // ThreeTextListAdapter below.
                for (int scheduleIndex = 0; scheduleIndex < scheduleCount; scheduleIndex++) {
                    TextRowItem rowItem;

                    rowItem = new TextRowItem();
                    rowItem.setFirstText(mSchedule.getSchedule(scheduleIndex)
                            .getDatetime());
                    rowItem.setSecondText(mSchedule.getSchedule(scheduleIndex)
                            .getTitle());
                    rowItem.setThirdText(mSchedule.getSchedule(scheduleIndex)
                            .getEventId());

                    rowItems.add(rowItem);
                }
                ListAdapter adapter = new ThreeTextListAdapter(mActivity,
                        R.layout.google_schedule_item,
                        R.id.google_schedule_item_starttime,
                        R.id.google_schedule_item_title,
                        R.id.google_schedule_item_eventid,
                        rowItems);

                // Setting a new adapter replaces the previous rows, so a reload shows only the new
                // list.
                entryList.setAdapter(adapter);

                // セルを選択したときの背景色
                Drawable d = new PaintDrawable(ResourcesCompat.getColor(
                        mActivity.getResources(), R.color.darkgray, null));
                // The dark gray drawable is the highlight shown on the pressed row.
                entryList.setSelector(d);

                // 一覧表の行をクリックしたとき
                entryList.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        ListView listview = (ListView) parent;
                        TextRowItem currentDate = (TextRowItem) listview
                                .getItemAtPosition(position);
                        // The row's third text, filled from getEventId in populateList, is what
                        // gets sent as the event_id of the detail request.
                        loadDetail(currentDate.getThirdText());
                    }
                });
            }
        }

        /**
         * スケジュールを解析します。
         *
         * @param inputStream
         *            通信で取得したデータ
         * @return ステータスコード
         */
        private int parseSchedule(InputStream inputStream) {
            // parseSchedule is called from SearchTask.doInBackground, so it runs on the worker
            // thread. It only sets mSchedule and mErrorMessage, which showView reads later on the
            // UI thread.
            int status;

            // ステータスコードを解析
            status = commonData.mapResultCode(mActivity, commonData.getResultCode());

            // スケジュール一覧を解析
            mSchedule = null;

            // mSchedule is nulled before parsing, so a failed response leaves null rather than the
            // previous week's list. A missing stream overrides whatever status mapResultCode gave
            // with -1, which checkResponse treats as a communication error.
            if (inputStream == null) {
                // 通信エラー
                status = -1;

            } else {

                // For 9, 2, 10 and 7, the body is read as an error document. The text parseText
                // returns for the "result" and "message" names is URL-decoded into mErrorMessage.
                // Every other status, including 4 and 8, parses the body as a schedule list.
                switch (status) {
                case 9:
                case 2:
                case 10:
                case 7:
                    // エラー
                    XmlParser parser = new XmlParser();
                    mErrorMessage = commonData.urlDecode(parser.parseText(
                            inputStream, "UTF-8", "result",
                            "message"));
                    break;

                default:
                    // 正常
                    mSchedule = new ScheduleList();
                    mSchedule.parse(commonData, inputStream);
                    break;
                }
            }

            // inputstreamを閉じる
            if (inputStream != null) {
                // The stream is closed here after parsing on every path that received one, so
                // callers must not reuse it. A failed close is only printed, and the status is
                // still returned.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        /**
         * スケジュール詳細を解析します。
         *
         * @param inputStream
         *            通信で取得したデータ
         * @return ステータスコード
         */
        private int parseEventDetail(InputStream inputStream) {
            // Follows the same flow as parseSchedule, also on a worker thread, but fills
            // mEventDetail. mErrorMessage is shared by both parsers, so it holds whichever error
            // was parsed last.
            int status;

            // ステータスコードを解析
            status = commonData.mapResultCode(mActivity, commonData.getResultCode());

            // Google カレンダー情報を解析
            mEventDetail = null;

            if (inputStream == null) {
                // 通信エラー
                status = -1;

            } else {

                switch (status) {
                case 9:
                case 2:
                case 10:
                case 7:
                    // エラー
                    XmlParser parser = new XmlParser();
                    mErrorMessage = commonData.urlDecode(parser.parseText(
                            inputStream, "UTF-8", "result",
                            "message"));
                    break;

                default:
                    // 正常
                    mEventDetail = new GoogleScheduleResponse();
                    mEventDetail.parse(commonData, inputStream);
                    break;
                }
            }

            // inputstreamを閉じる
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        /**
         * レスポンス結果に応じた処理を行います。
         *
         * @param status
         *            ステータスコード
         * @return true：次処理 / false：なし
         */
        private boolean checkResponse(int status) {
            // Statuses not listed here, including 9, 2 and 10, return true and let the caller
            // continue. For those statuses the parsed object is null, so showView or returnResult
            // shows the error page itself.
            boolean result = true;

            switch (status) {
            // -1 comes from a null response stream, or from a task that found no controller. It
            // shows the emsg_0000 and emsg_1001 error page.
            case -1:
                // 通信エラー
                commonData
                        .showErrorPage(
                                mActivity,
                                commonData.getResultCode(),
                                mActivity
                                        .getText(
                                                R.string.emsg_0000)
                                        .toString(),
                                mActivity
                                        .getText(
                                                R.string.emsg_1001)
                                        .toString());

                result = false;
                break;

            // 4 logs out with the emsg_0002 text, while 7 below logs out with the message read
            // from the response body.
            case 4:
                showError(mActivity.getText(R.string.emsg_0002).toString());
                result = false;
                break;

            case 7:
                // エラー
                showError(mErrorMessage);
                result = false;
                break;

            // 8 shows an error page with emsg_1000 but does not end the session.
            case 8:
                commonData
                        .showErrorPage(
                                mActivity,
                                commonData.getResultCode(),
                                mActivity
                                        .getText(
                                                R.string.emsg_0000)
                                        .toString(),
                                mActivity
                                        .getText(R.string.emsg_1000)
                                        .toString());

                result = false;
                break;

            default:
                break;

            }

            // false tells onPostExecute that the error was already handled, so neither showView
            // nor returnResult may run.
            return result;
        }

    }

    /**
     * リストを取得する非同期処理クラス
     */
    @SuppressLint("StaticFieldLeak")
    public class SearchTask extends AsyncTask<String, Integer, Integer> {
        /** Activity クラスオブジェクト */
        private Activity mActivity;

        /** 通信先 URL */
        private String mUrl = null;

        /** プログレスダイアログ */
        private ProgressDialog mProgressDialog = null;

        /** アクティブ状態フラグ */
        private boolean isActive = true;

        /**
         * コンストラクタです。
         *
         * @param activity
         *            GoogleScheduleSelect クラスオブジェクト
         * @param url
         *            通信先 URL
         */
        public SearchTask(Activity activity, String url) {
            // mUrl is the string built in loadList when this task was created.
            mActivity = activity;
            mUrl = url;
        }

        /* (非 Javadoc)
         * 処理を開始します。
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        public void onPreExecute() {
            // 通信ダイアログを表示
            mProgressDialog = new ProgressDialog(mActivity);
            // The loading dialog stays up until onPostExecute or onCancelled dismisses it.
            mProgressDialog
                    .setMessage(GoogleScheduleSelect.this.getText(
                            R.string.msg_nowloading).toString());
            mProgressDialog.show();
        }

        /* (非 Javadoc)
         * 処理を完了します。
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        public void onPostExecute(Integer result) {
            // 追加処理
            if (isActive) {
                // The dialog is dismissed only after showView, so it covers the screen while the
                // new layout is built.
                if (mController != null &&
                        mController.checkResponse(result)) {
                    mController.showView();

                }

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        }

        /* (非 Javadoc)
         * 処理をキャンセルします。
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        public void onCancelled() {
            // キャンセル状態
            isActive = false;

            // Cancelling from loadList, loadDetail or the back key ends here. The cleared flag
            // keeps a later onPostExecute from touching the screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public Integer doInBackground(String... params) {
            int result = -1;

            // LinkedHashMap keeps the parameters in insertion order, search_week and then
            // search_word.
            LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
            requestParams.put("search_week", params[0]);
            requestParams.put("search_word", params[1]);

            // 共通通信処理を呼び出し
            InputStream responseStream = commonData.fetchStreamWithRetry(mActivity,
                    mSession,
                    mUrl,
                    requestParams,
                    3);

            // With no controller the result stays -1. Parsing happens here on the worker thread,
            // so the stream is fully read and closed before disconnect runs.
            if (mController != null) {
                // 解析メソッドを呼び出し
                result = mController.parseSchedule(responseStream);
            }

            // The shared static mSession is disconnected after every request, whether or not
            // parsing succeeded.
            mSession.disconnect();

            return result;
        }

    }

    /**
     * スケジュール詳細を取得する非同期処理クラス
     */
    @SuppressLint("StaticFieldLeak")
    public class DetailTask extends AsyncTask<String, Integer, Integer> {
        /** Activity クラスオブジェクト */
        private Activity mActivity;

        /** 通信先 URL */
        private String mUrl = null;

        /** プログレスダイアログ */
        private ProgressDialog mProgressDialog = null;

        /** アクティブ状態フラグ */
        private boolean isActive = true;

        /**
         * コンストラクタです。
         *
         * @param activity
         *            GoogleScheduleSelect クラスオブジェクト
         * @param url
         *            通信先 URL
         */
        public DetailTask(Activity activity, String url) {
            // Mirrors SearchTask, except that a passing status leads to returnResult, which ends
            // the activity, instead of redrawing the list.
            mActivity = activity;
            mUrl = url;
        }

        /* (非 Javadoc)
         * 処理を開始します。
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        public void onPreExecute() {
            // 通信ダイアログを表示
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog
                    .setMessage(GoogleScheduleSelect.this.getText(
                            R.string.msg_nowloading).toString());
            mProgressDialog.show();
        }

        /* (非 Javadoc)
         * 処理を完了します。
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        public void onPostExecute(Integer result) {
            // 追加処理
            if (isActive) {
                if (mController != null &&
                        mController.checkResponse(result)) {
                    // On success the activity is finished inside returnResult before the dialog is
                    // dismissed below.
                    mController.returnResult();
                }

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        }

        /* (非 Javadoc)
         * 処理をキャンセルします。
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        public void onCancelled() {
            // キャンセル状態
            isActive = false;

            // Dismisses the dialog on cancel, and the cleared flag stops any later result
            // handling.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public Integer doInBackground(String... params) {
            int result = -1;

            LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
            // Only the event id is sent; the week offset and search word are not part of the
            // detail request.
            requestParams.put("event_id", params[0]);

            // 共通通信処理を呼び出し
            InputStream responseStream = commonData.fetchStreamWithRetry(mActivity,
                    mSession,
                    mUrl,
                    requestParams,
                    3);

            if (mController != null) {
                // 解析メソッドを呼び出し
                result = mController.parseEventDetail(responseStream);
            }

            // The session is disconnected after the detail request as well, whatever the status.
            mSession.disconnect();

            return result;
        }

    }

    /** Google カレンダー（一覧）取得用非同期処理クラス */
    private SearchTask searchTask = null;

    /** Google カレンダー（詳細）取得用非同期処理クラス */
    private DetailTask detailTask = null;

    /** Google カレンダー用コントローラ */
    private ScheduleController mController = null;

    /** セッション情報 */
    private static PageInfo mSession;

    /** 共通ライブラリデータ */
    private static LoginSession commonData;

    /** GW モード */
    private boolean isGwMode = false;

    /** アイコンID */
    private int iconResource = R.drawable.icon_sfa_report;

    /* （非 Javadoc）
     * 別の画面から遷移した時の処理を行います。
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the home screen started in showView arrive here. A null intent counts as no
        // logout, no completion and an empty message.
        String errMsg = "";
        boolean logoutFlag = false;
        boolean completeFlag = false;
        if (data != null) {
            // 共通ライブラリクラスの設定を情報のみ保存
            LoginSession commonTemp = (LoginSession) data
                    .getSerializableExtra("LibCommon");
            // The stored commonData is replaced only when the returned intent carries one, so the
            // session from onCreate survives a result without it.
            if (commonTemp != null) {
                commonData = commonTemp;
            }

            // エラーメッセージを取得
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errMsg = data.getCharSequenceExtra("ErrorMsg")
                        .toString();
            }

            // 完了フラグ
            completeFlag = data.getBooleanExtra(
                    "CompleteFlag",
                    false);

            // ログアウトフラグを取得
            logoutFlag = data.getBooleanExtra("LogoutFlag",
                    false);
        }

        // コントローラが生成済みの場合
        if (mController != null) {
            // ログアウトをチェック
            if (logoutFlag) {
                // ログアウトの場合、エラー処理
                mController.showError(errMsg);

            } else {
                // その他の場合、一覧を再表示する
                mController.populateList();
                // A completion reported by the child finishes this screen too. It returns
                // RESULT_OK without any event extras, so the caller sees success with no event_id.
                if (completeFlag) {
                    Intent result = new Intent();
                    result.putExtra("LogoutFlag", false);
                    result.putExtra("ErrorMsg", "");
                    result.putExtra("LibCommon", commonData);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        }
    }

    /* (非 Javadoc)
     * 処理を開始します。
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView. The noview layout is a placeholder
        // until showView switches to the list layout.
        super.onCreate(savedInstanceState);

        // タイトル表示なし
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウトを設定
        setContentView(R.layout.noview);

        // commonData may be null if the caller sent no LibCommon extra; that case ends in logout
        // at the bottom of this method.
        Intent intent = getIntent();

        // 共通クラスを生成
        commonData = (LoginSession) intent
                .getSerializableExtra("LibCommon");

        // コントローラを生成
        if (mController == null) {
            // The controller is built after commonData is read from the intent. Its constructor
            // stores commonData as it is at that moment.
            mController = new ScheduleController(GoogleScheduleSelect.this);
        }

        // セッション情報を生成
        if (mSession == null) {
            // mSession is static, so it is created once and reused by later instances of this
            // activity and by both tasks.
            mSession = new PageInfo(0, 0, 0);
        }

        // GWモードを取得
        isGwMode = intent.getBooleanExtra("isGw", false);

        // アイコンIDを取得
        iconResource = intent.getIntExtra(
                "IconResource",
                -1);

        // 共有データがnull：ログアウト
        if (commonData == null) {
            // Without session data there is nothing to load, so the screen goes straight to logout
            // with emsg_0002 and no list request is sent.
            String errMsg = getText(R.string.emsg_0002).toString();
            mController.showError(errMsg);
        } else {
            // Google リストを取得
            mController.loadList();
        }
    }

    /* (非 Javadoc)
     * オプションメニューを生成します。
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates basis_noreload; of its items only menu_logout is handled in
        // onOptionsItemSelected.
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis_noreload, menu);

        return true;
    }

    /* (非 Javadoc)
     * バックボタンを処理します
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックボタン
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 今までの通信をキャンセル
            if (searchTask != null) {
                // Cancels any running request before the default back handling runs, so no task
                // updates this screen afterwards and the last result set stays in place.
                searchTask.cancel(true);
            }
            searchTask = null;
            if (detailTask != null) {
                detailTask.cancel(true);
            }
            detailTask = null;
        }

        // Every key, back included, is still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * メニューボタンを処理します
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mController is null only before onCreate has run, so logout is ignored in that window.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_logout) {
            // ログアウトが押されたとき

            // NULLチェック
            if (mController != null) {
                // 保持しているログイン取得情報をクリア
                commonData.saveSsoCookie(mController.mActivity, "");
                // Logout stores empty strings as the saved SSO cookie and domain, then ends the
                // session through showError with an empty message.
                commonData.saveSsoDomain(mController.mActivity, "");
                mController.showError("");
            }
        }

        // true is returned for every item, whether or not it was handled.
        return true;
    }

    /**
     * ウィンドウフォーカス変更時の処理を処理します
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change. The edit field exists only after showView has set the list
        // layout, so nothing happens under the noview layout.
        super.onWindowFocusChanged(hasFocus);

        // ソフトキーボード抑制
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        EditText editText = (EditText) findViewById(R.id.google_schedule_edit);
        if (editText != null) {
            // Clearing focus and hiding the soft keyboard keep it from opening by itself whenever
            // the window gains focus.
            editText.clearFocus();
            input.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

    }
}
