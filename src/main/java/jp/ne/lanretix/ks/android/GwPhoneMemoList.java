/*
 * Shows a paged list of phone memos fetched over HTTP and opens a memo's detail screen when a row
 * is tapped. onCreate takes the shared LoginSession from the intent, builds one MemoListController
 * and asks it to load page 1. loadMemos starts a MemoListLoader: its doInBackground fetches the
 * XML and hands the stream to readResponse, and onPostExecute, on the UI thread, passes the code
 * to handleResult and then calls render. The static libCommon and session, the memoTask and
 * memoHelper fields, and the controller's loading flag are shared by all these steps. The loading
 * flag lets only one load run at a time.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.ThumbnailListAdapter;
import app.list.ThumbnailItem;

import app.event.ProgressDialog;

import app.xml.MemoPage;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

/**
 * 電話メモボックス 画面クラスです。
 */
public class GwPhoneMemoList extends Activity {

	/** ユーザ共通セッション情報です。 */
	public static LoginSession libCommon;

	/** URL接続用セッション情報です。 */
	public static PageInfo session;

	/** 通信処理タスクです。 */
	public MemoListLoader memoTask = null;

	/** 通信処理タスクから共有される画面処理クラスです。 */
	public MemoListController memoHelper = null;

	/**
	 * 呼び出した画面から戻った際のコールバックメソッドです。
	 * 
	 * @see {@link android.app.Activity#onActivityResult(int, int, Intent)}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {

		// 返却データ
		String error = "";
		// ログアウトフラグ
		boolean logoutFlag = false;

		// The data is null when the called screen set no result intent. Then only resultCode
		// drives the steps below, with an empty error and the logout flag off.
		if (resultData != null) {
			// ユーザー共通データをセットします。
			LoginSession common = (LoginSession) resultData
					.getSerializableExtra("LibCommon");
			// Only a non-null session replaces the static one, so a screen that sends back no
			// LibCommon keeps the current session in place.
			if (common != null) {
				libCommon = common;
			}

			// ログインエラーメッセージ:ログアウトフラグを取得します。
			if (resultData.getCharSequenceExtra("ErrorMsg") != null) {
				error = resultData.getCharSequenceExtra("ErrorMsg").toString();
			}
			// A missing flag reads as false, so a screen that never sends LogoutFlag is treated as
			// not logged out.
			logoutFlag = resultData.getBooleanExtra("LogoutFlag", false);

			// 表示メッセージの設定
			if (resultData.getCharSequenceExtra("resultMessage") != null) {
				String resultMessage = resultData
						.getCharSequenceExtra("resultMessage").toString();

				// An empty message shows no toast.
				if (!resultMessage.equals("")) {
					Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
		// 電話メモ画面処理クラスがヌル以外の場合
		if (memoHelper != null) {
			// Logout wins over the result code. When not logged out and the code is not RESULT_OK,
			// nothing is reloaded and the list stays as it was.
			if (logoutFlag) { // ログアウトされている場合
								// 電話メモ画面処理クラスにエラーメッセージを設定します。
				memoHelper.showError(error);
			} else { // ログアウトされていない場合
						// 操作結果が成功の場合
				if (resultCode == Activity.RESULT_OK) {
					// 電話メモ画面処理クラスにページ番号を設定します。
					memoHelper.setPage("1");
					// 電話メモ画面処理クラスに一覧情報の取得と表示を依頼します。
					memoHelper.loadMemos();
				}
			}
		}
	}

	/**
	 * アクティビティが生成された際に呼び出されるコールバックメソッドです。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A blank layout is shown until render replaces it with the memo list layout.
		setContentView(R.layout.noview);

		// libCommon is assigned without a check and may become null; the branch below then leads
		// to the error path.
		Intent reIntent = getIntent();
		// ユーザー共通データをセットします。
		libCommon = (LoginSession) reIntent
				.getSerializableExtra("LibCommon");

		// Contentsのセッション情報を新規作成します。
		if (session == null) {
			// The PageInfo is static, so it is created once and shared by later instances; each
			// fetch ends with session.disconnect() in doInBackground.
			session = new PageInfo(0, 0, 0);
		}

		// 電話メモ一覧画面処理クラスを作成します。
		if (memoHelper == null) {
			// The controller must exist before any load. Its constructor also sets the default
			// result this screen returns.
			memoHelper = new MemoListController(this);
		}

		// ユーザー共通データがヌルの場合
		if (libCommon == null) {
			// エラー画面に遷移します。
			memoHelper
					.showError(getText(R.string.emsg_0002).toString());
		} else {
			// 電話メモ一覧画面にページ番号を設定します。
			memoHelper.setPage("1");
			// 一覧情報の取得と表示を依頼します。
			memoHelper.loadMemos();
		}

	}

	/**
	 * オプションメニューを生成する際に呼び出されるコールバックメソッドです。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// メニューを設定します。
		inflater.inflate(R.menu.basis, menu);

		// Returning true makes the inflated menu appear.
		return true;
	}

	/**
	 * 物理キーが押下された際に呼び出されるコールバックメソッドです。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 押下されたキーが【←】の場合
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 通信処理タスクがヌル以外の場合
			if (memoTask != null) {
				// 通信処理タスクの実行を停止を要求します。
				memoTask.cancel(true);
			}
			// 通信処理タスクにヌルを設定します。
			memoTask = null;
		}
		// After the task is cancelled, the key still goes to the default handling, so Back closes
		// the screen as usual.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * メニューボタンが押下された際に呼び出されるコールバックメソッドです。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Reload always restarts from page 1, whatever page is showing.
		switch (item.getItemId()) {

		// 再読み込みボタンが押下された場合
		case R.id.menu_reload:
			// 電話メモ一覧画面処理クラスがヌル以外の場合
			if (memoHelper != null) {
				// 電話メモ一覧画面処理クラスにページ番号を設定します。
				memoHelper.setPage("1");
				// 一覧情報の取得表示を依頼します。
				memoHelper.loadMemos();
			}
			break;
		// ログアウトボタンが押下された場合
		case R.id.menu_logout:
			// 電話メモ一覧画面処理クラスがヌル以外の場合
			if (memoHelper != null) {
				// ユーザー共通データのSSOクッキーとSSOドメインに空文字を保存します。
				libCommon.saveSsoCookie(memoHelper.activity, "");
				// The stored cookie and domain are blanked before showError clears the session and
				// sets the logout result.
				libCommon.saveSsoDomain(memoHelper.activity, "");
				// エラーを表示します。
				memoHelper.showError("");
			}
			break;
		default:
			break;
		}

		// true is returned for every item, including ids not handled above.
		return true;
	}

	/**
	 * 電話メモ一覧画面処理クラスです。
	 */
	public class MemoListController {

		/** 電話メモ一覧の取得情報です。 */
		// 電話メモ一覧のページ番号
		public String page = "";
		// 電話メモ一覧のＵＲＬ
		public String url = "";
		// エラーメッセージ
		public String message = "";

		// 電話メモのＩＤ
		public StringBuilder memoIds;
		// 電話メモ取得結果
		public MemoPage response;

		/** 電話メモ一覧の表示情報です。 */
		// 一覧のアダプタ
		public ThumbnailListAdapter adapter = null;
		// 一覧のアイテム
		public List<ThumbnailItem> items = null;
		// ローディングフラグ
		public boolean loading;
		// 親アクティビティです。
		public Activity activity = null;

		/**
		 * 電話メモ一覧処理クラスのコンストラクタメソッドです。
		 * 
		 * @param activity
		 *            親アクティビティ
		 */
		public MemoListController(final Activity activity) {
			super();

			// フィールドを初期化します。
			memoIds = new StringBuilder();
			response = new MemoPage();
			// Here true means a load may start. loadMemos turns it off, and render or the failure
			// path in onPostExecute turn it back on.
			loading = true;

			// 親アクティビティをセットします。
			this.activity = activity;

			// This is the result returned to the caller if nothing calls setResult later: not
			// logged out, no error, and the current session. libCommon is already set by onCreate
			// at this point.
			final Intent retIntent = new Intent();
			// ログアウトフラグ
			retIntent.putExtra("LogoutFlag", false);
			// ログインエラーメッセージ
			retIntent.putExtra("ErrorMsg", "");
			// ユーザー共通データ
			retIntent.putExtra("LibCommon", libCommon);

			// 返却データをのせて、呼び出し元の画面に遷移します。
			activity.setResult(Activity.RESULT_OK, retIntent);
		}

		/**
		 * 一覧情報の取得と表示を実施します。
		 */
		public final void loadMemos() {
			// ローディング中の場合、何処理も実施しません。
			if (!loading) {
				// This guard stops a second tap on reload or a paging button from starting an
				// overlapping load.
				return;
			}
			// ローディングフラグをOFFにします。
			loading = false;
			// ユーザーがログインしているかをチェックします。
			if (libCommon.isLoggedOut(activity) != 0) {
				// 未ログインの場合、ログアウトのエラー画面に遷移して、エラーメッセージを表示します。
				showError("");
				// Any non-zero value from isLoggedOut counts as not logged in, and no request is
				// sent.
				return;
			}
			// 通信処理中の場合、処理を中断します。
			if (memoTask != null) {
				// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so a stale
				// result never reaches render.
				memoTask.cancel(true);
			}
			// 通信処理タスクをヌルにします。
			GwPhoneMemoList.this.memoTask = null;
			// URLをセットします。
			this.url = libCommon.buildUrl(activity.getText(
					R.string.url_gw_phonememo_list).toString());

			// 通信処理タスクを作成します。
			GwPhoneMemoList.this.memoTask = new MemoListLoader(activity,this.url);
			// 通信処理タスクを実行します。
			GwPhoneMemoList.this.memoTask.execute(getPage());
		}

		/**
		 * 電話メモ一覧のXMLを構築します。電話メモ詳細に遷移するために使用されます。
		 * 
		 * @param memoId
		 *            電話メモＩＤ
		 * @return XML文字列
		 */
		public final String buildXml(final String memoId) {
			// 取得した電話メモ一覧のXMLより、指定した電話メモＩＤの行を抽出します。
			final String xml = response.getMemoXml(memoId);
			// 取得したデータがヌルでない場合
			if (xml != null) {
				// The memo's XML fragment is wrapped in a <result> root with today's value and a
				// fixed detail title. For example, a fragment <memo>…</memo> becomes
				// <result><today>…</today><display_title>電話メモ詳細</display_title><memo>…</memo></result>.
				return "<result>" + "<today>" + response.today + "</today>"
						+ "<display_title>電話メモ詳細</display_title>" + xml
						+ "</result>";
			} else {
				// An empty string means the ID was not found, and onItemClick then skips
				// navigation.
				return "";
			}
		}

		/**
		 * 電話メモ一覧の表示処理を実施します。
		 */
		public final void render() {
			// 電話メモ一覧の取得結果が無い場合
			if (response == null) {
				// エラー画面に遷移します。
				libCommon.showErrorPage(
						activity,
						libCommon.getResultCode(),
						"電話メモ",
						message);
				// Re-enabling loading lets the user retry after the error page.
				loading = true;
				return;
			}
			// buildItems appends to memoIds, so it is emptied first to keep IDs from earlier pages
			// or reloads out of the list.
			memoIds.setLength(0);

			// 電話メモ一覧ページに遷移します。
			activity.setContentView(R.layout.gw_phonememo_list);

			// ヘッダ部を表示：トップページへボタン・更新ボタン
			libCommon.setNaviContents(
					activity,
					BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_phonememo),
					response.displayTitle,
					0);
			// The first listener goes to the home screen, and the second reloads page 1.
			libCommon.setNaviListeners(
					activity,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							final Intent intent = new Intent(GwPhoneMemoList.this, GwHome.class);
							// CLEAR_TOP brings an existing GwHome to the front and closes the
							// screens above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							libCommon.startActivityForResultChecked(activity, intent, 0, true);
						}	
						
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							setPage("1");
							loadMemos();
						}
					});
			
			// 戻るボタンを設定します。
			((Button) activity.findViewById(R.id.button_back))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// 電話メモ一覧画面を閉じます。
							GwPhoneMemoList.this.finish();
						}
					});
			// 電話メモ一覧
			final ListView listview = (ListView) activity
					.findViewById(R.id.gw_phonememo_list);

			// 電話メモ一覧のアイテム件数が無い場合
			if (response.getMemoCount() == 0) {
				// 電話メモ一覧の表示をオフにします。
				listview.setVisibility(ListView.GONE);
				// データ無しの場合に表示するテキストをオンにします。
				((TextView) activity.findViewById(R.id.gw_phonememo_list_empty))
						.setVisibility(TextView.VISIBLE);
			} else {
				// 一覧のアイテムを作成します。
				items = new ArrayList<ThumbnailItem>();

				// 一覧の情報を生成します。
				buildItems();

				// カレントページに応じて、ヘッダーも追加します。ヘッダーは常に一番うえになります。
				int page = libCommon
						.parseIntOrDefault(this.getPage(), 0);
				// setContentView above inflates a fresh ListView on every render, so headers and
				// footers do not pile up. The previous-page header appears only from page 2 on:
				// "3" gives a header, while "1" or an unparseable page, read as 0, gives none.
				if (page > 1) {
					listview.addHeaderView(createHeaderView());
				}

				// The next-page footer is added only when the server's nextPage text is exactly
				// "true".
				if (response.nextPage.equals("true")) {
					listview.addFooterView(createFooterView());
				}

				// 一覧のアダプタを作成します。
				adapter = new ThumbnailListAdapter(activity,
						R.layout.gw_phonememo_list_line,
						R.id.gw_phonememo_list_image,
						R.id.gw_phonememo_list_text,
						R.id.gw_phonememo_list_type,
						R.id.gw_phonememo_list_user_name,
						R.id.gw_phonememo_list_date,
						items);

				// 一覧の情報を画面表示します。
				listview.setAdapter(adapter);
				// 一覧を選択した場合の表示
				listview.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
				// 一覧をタッチした場合のコールバックを設定します。
				listview.setOnItemClickListener(
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(
									final AdapterView<?> parent,
									final View child,
									final int position,
									final long id) {
								// 電話メモＩＤ
								String memoId;
								// 電話メモのＸＭＬ情報
								String xml;

								// The position counts the header view when one exists, so the row
								// is read through the ListView rather than from items directly.
								ListView list = (ListView) parent;
								// タップされた行のアイテムを取得します。
								ThumbnailItem item = (ThumbnailItem) list.getItemAtPosition(position);
								// タップされた行の電話メモＩＤを取得します。
								memoId = item.getId();
								// 電話メモ一覧のXMLより、指定した電話メモＩＤの行を抽出します。
								xml = buildXml(memoId);
								// 抽出データがヌルでない場合
								if (xml != null && !xml.equals("")) {
									// 電話メモ詳細のインテント
									final Intent nextIntent = new Intent(
											GwPhoneMemoList.this,
											GwPhoneMemoView.class);
									// 詳細ページに必要なデータをセットします。
									nextIntent.putExtra("MemoId", memoId);
									// The full comma-joined ID list that buildItems built for this
									// page goes along with the tapped ID.
									nextIntent.putExtra("MemoIds",
											memoIds.toString());
									nextIntent.putExtra("Xml", xml);

									// ユーザー共通データ・抽出データをのせて、電話メモ詳細画面に遷移します。
									libCommon.startActivityForResultChecked(
											activity, nextIntent, 0,
											false);
								}
							}
						});
			}
			// Ready for the next load once the list is shown.
			loading = true;
		}
		/**
		 * XMLのパース処理を実施します。
		 * 
		 * @param stream
		 *            ＸＭＬファイルのＩｎｐｕｔＳｔｒｅａｍ
		 * @return ファイルの処理結果
		 */
		public final int readResponse(final InputStream stream) {
			// ＸＭＬファイルの処理結果を取得します。
			int resultCode = libCommon.mapResultCode(
					activity,
					libCommon.getResultCode());
			// A null stream gives -1, which handleResult turns into the emsg_1001 error page. The
			// resultCode above comes from the session's stored result, not from the stream.
			if (stream == null) {
				return -1;
			} else {
				// 処理結果が2または10の場合、ＸＭＬファイルからエラーメッセージを抽出します。
				if (resultCode == 2
						|| resultCode == 10) {
					// For codes 2 and 10, only the message is read. response is left as it was,
					// and since handleResult accepts these codes, render shows whatever response
					// already held.
					XmlParser parser = new XmlParser();
					// ＸＭＬファイルから、エラーメッセージを抽出します。
					message = libCommon.urlDecode(parser.parseText(
							stream,
							"UTF-8",
							"result",
							"message"));
				} else if (resultCode == 7) {
					// For code 7, the decoded message is kept for handleResult, which passes it to
					// showError.
					XmlParser parser = new XmlParser();
					// ＸＭＬファイルから、エラーメッセージを抽出します。
					message = libCommon.urlDecode(parser.parseText(
							stream,
							"UTF-8",
							"result",
							"message"));
				} else {
					// Every other code is parsed as a memo list. Old memos are cleared first so
					// two pages never mix.
					if (this.response == null) {
						this.response = new MemoPage();
					} else {
						this.response.clearMemos();
					}
					// ＸＭＬのパース処理を実施します。
					if (!response.parse(libCommon, stream)) {
						// A parse failure turns into -1, so it shows the same error page as a
						// missing stream.
						resultCode = -1;
					}
				}
			}
			// The stream is closed here on the background thread in every non-null case. A close
			// failure is only logged and does not change the result.
			if (stream != null) {
				try {
					// ＩｎｐｕｔＳｔｒｅａｍをクローズします。
					stream.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return resultCode;
		}

		/**
		 * ＸＭＬパース後の処理を実施します。
		 * 
		 * @param resultCode
		 *            ＸＭＬパースの処理結果
		 * @return true:一覧を表示する false:エラー
		 */
		public final boolean handleResult(final int resultCode) {
			// 処理結果の初期値は成功とします。
			boolean result = true;
			// Codes not listed here, such as 0, leave result true and lead to render. Codes 4 and
			// 7 take the logout error path, and 8 and -1 show an error page while the session is
			// kept.
			switch (resultCode) {
			case 4:
				result = false;
				showError(getText(R.string.emsg_0002).toString());
				break;
			case 7:
				result = false;
				showError(message);
				break;
			case 8:
				libCommon.showErrorPage(activity,
						libCommon.getResultCode(), getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1000).toString());
				result = false;
				break;
			case 2:
				break;
			case 10:
				break;
			// ストリームが取得できなかった場合
			case -1:
				libCommon.showErrorPage(activity,
						libCommon.getResultCode(), getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1001).toString());
				result = false;
				break;
			}
			return result;
		}

		/**
		 * ＸＭＬ情報から画面表示用の情報を生成します。
		 */
		public final void buildItems() {
			// インデックスの初期化
			int index = 0;
			// Rows are laid out by each memo's own index, not by list order. For positions 0 to
			// size-1, the inner loop scans every memo for a matching index, and the last match
			// wins. Example: two memos with indexes 1 and 0 show the second memo first. With
			// indexes 0 and 2, the memo at 2 never shows, because the loop stops at 1.
			final List<MemoPage.Memo> memos = response.getMemos();
			// 取得したＸＭＬ情報からインデックス順に情報を抽出します。
			for (index = 0; index < memos.size(); ++index) {
				// 抽出情報用の変数
				MemoPage.Memo memo = null;
				// インデックス
				for (int count = 0; count < memos.size(); ++count) {
					final MemoPage.Memo _memo = memos.get(count);
					// あるアイテムのインデックス値が0以上、且つ、現在のインデックスと同じ場合
					if (_memo.getIndex() >= 0 && _memo.getIndex() == index) {
						// 抽出情報用の変数にセットします。
						memo = _memo;
					}
				}
				// 抽出情報用の変数が取得できた場合
				if (memo != null) {
					// 電話メモＩＤが無い場合は一覧には表示しません。続行します。
					if (memo.getMemoId().equals("")) {
						// A memo with an empty ID is left out of both items and memoIds.
						continue;
					}
					// タイトル用のイメージ
					int imageId = R.drawable.report_list_on_hdpi;
					// 未読の場合、未読時の画像
					// 既読の場合、既読時の画像
					if (memo.getConfirm().equals("1")) {
						// Only the value "1" switches the image. Any other value, including an
						// empty one, keeps the first image.
						imageId = R.drawable.report_list_off_hdpi;
					}

					// 受信日時
					String detailTime = libCommon.insertSeparators(memo.getCallerTime(), "/", "/", " ", ":", ":", "");

					// 一覧に画面表示する行の情報
					final ThumbnailItem item = new ThumbnailItem();
					// 画像
					item.setImage(BitmapFactory.decodeResource(getResources(), imageId));
					// タイトル
					item.setTitle(memo.getTitle());
					// 内容
					item.setSubtitle(memo.getReason());
					// 送信者
					item.setDetail(memo.getSenderName());
					// 受信日時
					item.setFooter(detailTime);
					// 電話メモＩＤ
					item.setId(memo.getMemoId());
					// アイテムを設定します。
					items.add(item);

					// 電話メモボックス画面の電話メモ一覧の電話メモＩＤをセットします。
					if (memoIds.length() > 0) {
						// A comma goes only between IDs. For example, IDs 5 and 9 give "5,9".
						memoIds.append(",");
					}
					// The order of memoIds matches the order of the displayed rows.
					memoIds.append(memo.getMemoId());
				}
			}
		}

		/**
		 * エラー画面に遷移します。
		 * 
		 * @param error
		 *            エラー
		 */
		public final void showError(final String error) {
			// Without a session, the static form is called with null, and there is no session data
			// to clear.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, error);
				return;
			}
			// ユーザー共通データのセッション情報をクリアします。
			libCommon.clearAllSessionData(activity);
			// ログアウトリザルトを生成します。
			libCommon.setLogoutResult(activity, libCommon, error);
		}
		
		/**
		 * フッター表示を生成します。
		 */
		@SuppressLint("InflateParams") 
		public final View createFooterView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// A null root is used because the view is added as a list header or footer, not
			// attached to a parent here. The SuppressLint annotation covers the lint warning for
			// this.
			View layout = inflater.inflate(R.layout.common_footer, null);
			// 次の電話メモボタン
			Button button = (Button) layout.findViewById(R.id.btn_footer);
			button.setText("次の電話メモ");
			// false marks this as the forward button for PageNavigator.
			button.setOnClickListener(new PageNavigator(false));
			return layout;
		}
		
		/**
		 * ヘッダー表示を生成します。
		 */
		@SuppressLint("InflateParams") 
		public final View createHeaderView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.common_header, null);
			
			// 前の電話メモボタン
			Button button = (Button) layout.findViewById(R.id.btn_header);
			button.setText("前の電話メモ");
			// true marks this as the backward button.
			button.setOnClickListener(new PageNavigator(true));
			return layout;
		}
		
		/**
		 * ページ遷移ボタンによる次ページ、前ページへの遷移を処理します。
		 */
		public class PageNavigator implements View.OnClickListener {
			public boolean isPrevious;
			public PageNavigator(boolean isPrevious) {
				this.isPrevious = isPrevious;
			}
			
			@Override
			public void onClick(View v) {
				// An unparseable page reads as 0 and stays 0 both ways.
				int nextPage = libCommon.parseIntOrDefault(MemoListController.this.getPage(), 0);
				if (isPrevious) {
					// Going back stops at 1. Example: "2" becomes 1, and "1" stays 1.
					if (nextPage > 1) {
						--nextPage;
					}
				} else {
					// Going forward works from page 1 up. Example: "3" becomes 4.
					if (nextPage > 0) {
						++nextPage;
					}
				}
				MemoListController.this.setPage(String.valueOf(nextPage));
				// The new page number, as a string, becomes the "page" request parameter of the
				// next fetch.
				loadMemos();
			}
		}

		

		/**
		 * 取得ページを返します。
		 * 
		 * @return the page
		 */
		public String getPage() {
			return page;
		}

		/**
		 * 取得ページを設定します。
		 * 
		 * @param page
		 *            the page to set
		 */
		public void setPage(final String page) {
			this.page = page;
		}
		
	}
	
	/** 通信処理タスククラスです。 */
	@SuppressLint("StaticFieldLeak")
	public class MemoListLoader extends AsyncTask<String, Integer, Integer> {

		/** 親アクティビティ */
		public Activity activity;
		/** プログレスダイアログ */
		public ProgressDialog progressDialog = null;
		/** タスク実行中フラグ */
		public boolean flagActive = true;
		/** アクセス先URL */
		public String url;

		/**
		 * The loader keeps the activity for its progress dialog and the fetch. It also reads the
		 * outer activity's static libCommon and session and its memoHelper.
		 */
		public MemoListLoader(final Activity activity,final String url) {
			super();
			// 親アクティビティをセットします。
			this.activity = activity;
			// URLをセットします
			this.url = url;
		}

		/**
		 * バックグラウンドで通信処理を実施します。
		 * 
		 * @param param
		 *            抽出対象のページ番号
		 * @return ＨＴＴＰアクセス結果
		 */
		@Override
		public Integer doInBackground(final String... param) {
			// HTTPアクセスパラメータ
			final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
			// ページ番号
			parameters.put("page", param[0]);
			
			InputStream stream = null;

			// HTTPアクセス
			stream = libCommon.fetchStreamWithRetry(this.activity, session, url, parameters, 3);

			// Without a controller the result stays -1, and handleResult shows the stream error
			// page.
			int result = -1;
			if (memoHelper != null) {

				// XMLのパース処理を実施します。
				result = memoHelper.readResponse(stream);
			}
			// Httpアクセス情報のクリア処理
			session.disconnect();

			// This value reaches onPostExecute unchanged.
			return result;
		}

		/**
		 * 通信処理が完了後に実行されます。
		 * 
		 * @param result
		 *            処理結果
		 */
		@Override
		public void onPostExecute(final Integer result) {
			// タスクがキャンセルされていない場合
			if (flagActive) {
				// flagActive is false once onCancelled has run, and in that case nothing is
				// rendered.
				if (memoHelper != null) {
					// 処理結果に成功の場合、
					if (memoHelper.handleResult(result)) {
						// 一覧を表示します。
						memoHelper.render();
					} else {
						// 表示しない場合も、次の読み込みを受け付けます。
						memoHelper.loading = true;
					}
				}
				// プログレスダイアログがヌル以外の場合
				if (progressDialog != null) {
					// プログレスダイアログを非表示にします。
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * 通信処理タスク停止時に実行されます。
		 */
		@Override
		public void onCancelled() {
			// タスク実行中をOFFにします。
			flagActive = false;
			// プログレスダイアログがヌル以外の場合
			if (progressDialog != null) {
				// プログレスダイアログを非表示にします。
				progressDialog.dismiss();
			}
		}

		/**
		 * 通信処理実行前に実行されます。
		 */
		@Override
		public void onPreExecute() {
			// プログレスダイアログのオブジェクトをnewします。
			progressDialog = new ProgressDialog(activity);
			// プログレスダイアログに表示するメッセージを指定します。
			progressDialog.setMessage(getText(R.string.msg_nowloading)
					.toString());
			// プログレスダイアログを表示します。
			progressDialog.show();
		}
	}
}
