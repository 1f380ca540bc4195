/*
 * Shows a paged list of bulletins loaded from the server, with a filter dialog and links to the
 * detail and home screens. onCreate takes the session from the launching intent and has the inner
 * controller load page 1. load starts a task for the bulletin list; the onErrorCode callback chain
 * then runs a second task for the folder list and finally setupViews, which builds the layout,
 * rows and paging buttons. Filter state lives in activity fields shared with the controller:
 * onSearch writes them, onFilterClick hands them to the dialog, and load turns them into request
 * parameters.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.ThumbnailItem;
import app.list.ThumbnailListAdapter;

import app.event.ActivityListener;

import app.form.LoginSession;

import page.PageInfo;

import app.xml.BulletinListParser;
import app.xml.FolderListParser;

/**
 * [アプリ名] GW連携版 お知らせ一覧画面。
 * <br>
 * [機能] GW連携版のお知らせ一覧を表示する。
 */

public class GwBulletinList extends AppCompatActivity
	implements BulletinSearchDialog.OnSearchListener, ActivityListener
{
	/**
	 * Value sent as the "unread" request parameter; when the screen was not filtered from the
	 * dialog, load sets it to "1" if bulletinStatus is true and to "" otherwise.
	 */
	public String unread;
	/**
	 * Read from the "isBulletinStatus" extra; onFilterClick passes it to the dialog only once and
	 * then sets it to false.
	 */
	public boolean bulletinStatus;
	
	// フィルターの変数
	public BulletinSearchDialog dialog = null;			//ダイアログフラグメント
	/**
	 * Replaced by an empty parser on every load and filled by the second task; onFilterClick and
	 * onSearch index into it.
	 */
	public FolderListParser folders = new FolderListParser();
	public String keyword;								//検索キーワード
	public String searchType;							//検索タイプ
	public String searchTypeCode;						//検索タイプ（コード）
	/**
	 * When false, load discards the keyword, search type, folder and unread filters and falls back
	 * to defaults.
	 */
	public boolean fromDialog = false;					//フィルターからの遷移か
	/**
	 * Id of the selected folder, with "" meaning no folder filter.
	 */
	public String currentFolder;
	/**
	 * The same bundle is reused and overwritten on each dialog opening.
	 */
	public Bundle stateBundle = new Bundle();			//画面遷移時のデータ保持用
	public BulletinListController controller = null;		//コントローラー
	
	/**
	 * Static, so every instance shares it; it is replaced in onCreate and whenever a child screen
	 * returns a "LibCommon" extra.
	 */
	public static LoginSession commonSession;	// ログイン関連処理統括
	/**
	 * Created once if absent and then handed to every ContentLoadTask.
	 */
	public static PageInfo appConfig;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Placeholder layout until setupViews installs the list layout after both requests finish.
		setContentView(R.layout.noview);
		
		Intent intent = getIntent();
		commonSession =  (LoginSession) intent.getSerializableExtra("LibCommon");
		if(null == appConfig)
	    {
	    	appConfig = new PageInfo(0, 0, 0);
	    }
		bulletinStatus = intent.getBooleanExtra("isBulletinStatus", false);

		// The controller constructor also stores a default RESULT_OK result carrying the session,
		// so a result exists even if the screen closes early.
		if(null == controller)
		{
			controller = new BulletinListController(this);
		}
		
		// With no session, finishWithError takes its branch that returns LogoutFlag true and
		// finishes at once.
		if(null == commonSession)
		{
			controller.finishWithError(getText(R.string.emsg_0002).toString());
			return;
		}
		else
		{
			controller.setPage("1");
			controller.load();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// These defaults apply when a child screen returns no data, so the screen stays open.
		boolean closeFlag = false;
		String emsg = "";
		
		if(null != data)
		{
			LoginSession common = (LoginSession) data.getSerializableExtra("LibCommon");
			if(null != common)
				commonSession = common;
			if(null != data.getCharSequenceExtra("ErrorMsg"))
				emsg = data.getCharSequenceExtra("ErrorMsg").toString();
			closeFlag = data.getBooleanExtra("LogoutFlag", false);
		}
		
		if(null == controller)
		{
			return;
		}
			
		// There is no return here, so the reload check below still runs after a logout request.
		if(closeFlag)
		{
			controller.finishWithError(emsg);
		}
		// onItemClick uses request code 1 for unread bulletins, so coming back from one reloads
		// page 1 whatever the result code, which refreshes its unread mark.
		if(Activity.RESULT_OK == resultCode || 1 == requestCode)
		{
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
		// Stops any running request before the default back handling runs.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			controller.cancelLoad();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// ログアウト
			case R.id.menu_logout:
			// Clears the stored SSO cookie and domain, then, because the session is present,
			// finishWithError clears the session data and sets the logout result.
			if(null != controller)
			{
				commonSession.saveSsoCookie(this, "");
				commonSession.saveSsoDomain(this, "");
				controller.finishWithError("");
			}
			break;
			
			// 再読み込み
			case R.id.menu_reload:
			if(null != controller)
			{
				controller.setPage("1");
				controller.load();
			}
			break;
		}
		// Reports every item as handled, including ids not matched above.
		return true;
	}
	
	/** onErrorCode から呼び出されるコールバック */
	public static class PageCallback {
		public void onPageRequested(int page) {
			throw null;
		}
	}

	/**
	 * Current target of onErrorCode; load replaces it before each request so that each completion
	 * moves the chain one step.
	 */
	public PageCallback pageCallback;

	public void setPageCallback(PageCallback callback) {
		pageCallback = callback;
	}
	
	@Override
	public void onErrorCode(int page) {
		// Forwards to whichever callback load installed last: first the one that starts the folder
		// request, then the one that builds the views.
		pageCallback.onPageRequested(page);
	}
	
	/**
	 * コントローラークラス
	 */
	public class BulletinListController {
		/**
		 * All activity access in the controller goes through activityRef.get().
		 */
		public WeakReference<Activity> activityRef;
		public String page;
		/**
		 * Bulletin ids in display order, passed to the detail screen; setupViews resets the list
		 * and buildItems appends to it.
		 */
		public ArrayList<String> bulletinIds;
		public ContentLoadTask loadTask;
		public BulletinListParser bulletinPage;
		public List<ThumbnailItem> items;
		public ThumbnailListAdapter adapter;
		public boolean loading;
		public String unreadValue;

		public BulletinListController(Activity activity) {
			this.page = "1";
			this.bulletinIds = new ArrayList<>();
			this.bulletinPage = new BulletinListParser();
			this.items = null;
			this.adapter = null;
			// Starts true so the first load call is allowed; load clears it and setupViews sets it
			// again.
			this.loading = true;
			// Marker stored as the item info of unread rows; onItemClick compares against it to
			// choose the request code.
			this.unreadValue = "unread";
			this.activityRef = new WeakReference<>(activity);
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", commonSession);
			activityRef.get().setResult(RESULT_OK, intent);
		}

		public void setPage(String page) {
			this.page = page;
		}

		public String getPage() {
			return this.page;
		}

		public final void setupViews() {
			// Reset here because buildItems only appends, so ids from an earlier page would
			// otherwise remain.
			bulletinIds = new ArrayList<>();

			Activity activity = activityRef.get();
			activity.setContentView(R.layout.gw_bulletin_list);

			commonSession.setNaviContents(
					activity,
					BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_gw_bulletin),
					bulletinPage.getDisplayTitle(), 0);

			commonSession.setNaviListeners(
					activity,
					v -> onHomeClick(v),
					v -> onRetryClick(v));

			bindBackButton();
			bindFilterButton();
			bindList();

			// Allows load to run again now that both requests have finished and the views are
			// built.
			loading = true;
		}

		private void onHomeClick(View view) {
			Activity activity = activityRef.get();
			Intent intent = new Intent(activity, GwHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			commonSession.startActivityForResultChecked(activity, intent, 0, true);
		}

		private void onRetryClick(View view) {
			setPage("1");
			load();
		}

		private void onBackClick(View view) {
			activityRef.get().finish();
		}

		private void onItemClick(AdapterView parent, View view, int position, long id) {
			Activity activity = activityRef.get();
			ListView listView = (ListView) parent;
			ThumbnailItem clicked = (ThumbnailItem) listView.getItemAtPosition(position);

			Intent intent = new Intent(activity, GwBulletinView.class);
			intent.putExtra("BulletinId", clicked.getId());
			intent.putStringArrayListExtra("BulletinIds", bulletinIds);

			// Example: a row whose info is "unread" opens with code 1, and a read row with code 0;
			// code 1 makes onActivityResult reload.
			int requestCode = clicked.getInfo().equals(unreadValue) ? 1 : 0;
			commonSession.startActivityForResultChecked(activity, intent, requestCode, true);
		}

		private void onFilterClick(View view) {
			int position = 0;
			boolean hasFolder = false;

			ArrayList<String> folderNames = new ArrayList<>();
			int count = folders.getFolderCount();
			// Collects the folder names and finds the selected folder; position is offset by one
			// because 0 stands for no folder, as onSearch reverses it.
			for (int i = 0; i < count; i++) {
				if (folders.getFolder(i).getId().equals(GwBulletinList.this.currentFolder)) {
					// Example: if currentFolder matches folder index 2, position becomes 3, and
					// onSearch later maps option 3 back to getFolder(2).
					position = i + 1;
					hasFolder = true;
				}
				folderNames.add(folders.getFolder(i).getName());
			}

			// A folder id that is no longer in the list is dropped, so the dialog opens with no
			// folder selected.
			if (!hasFolder) {
				GwBulletinList.this.currentFolder = "";
			}

			stateBundle.putString("searchType", GwBulletinList.this.searchTypeCode);
			stateBundle.putString("keyword", GwBulletinList.this.keyword);
			stateBundle.putString("unread", GwBulletinList.this.unread);
			stateBundle.putInt("position", position);
			stateBundle.putStringArrayList("folderList", folderNames);

			// The true status reaches the dialog only on its first opening; the flag is cleared
			// here, so later openings send false.
			if (GwBulletinList.this.bulletinStatus) {
				if (null == GwBulletinList.this.dialog)
					GwBulletinList.this.dialog = new BulletinSearchDialog();
				stateBundle.putBoolean("mIsBulletinStatus", GwBulletinList.this.bulletinStatus);
				GwBulletinList.this.dialog.setArguments(stateBundle);
				GwBulletinList.this.bulletinStatus = false;
			} else {
				if (null == GwBulletinList.this.dialog)
					GwBulletinList.this.dialog = new BulletinSearchDialog();
				stateBundle.putBoolean("mIsBulletinStatus", false);
				GwBulletinList.this.dialog.setArguments(stateBundle);
			}

			GwBulletinList.this.dialog.show(getSupportFragmentManager(), "GwBulletinDialog");
		}
			
		public final void load() {
			// Ignores calls made while a load is in flight, that is, after this flag is cleared
			// and before setupViews sets it again.
			if (!loading) {
				return;
			}
			loading = false;

			Activity activity = activityRef.get();
			// A nonzero logged-out state ends the screen instead of sending requests.
			if (commonSession.isLoggedOut(activity) != 0) {
				finishWithError("");
				return;
			}

			// Cancels the previous task before loadTask is replaced.
			cancelLoad();

			if (GwBulletinList.this.fromDialog) {
				// Maps dialog code "0" to "title_only" and "1" to "title_comment"; null clears
				// both fields, and any other code keeps the previous searchType.
				if (GwBulletinList.this.searchTypeCode == null) {
					GwBulletinList.this.searchType = "";
					GwBulletinList.this.searchTypeCode = "";
				} else if (GwBulletinList.this.searchTypeCode.equals("0")) {
					GwBulletinList.this.searchType = "title_only";
				} else if (GwBulletinList.this.searchTypeCode.equals("1")) {
					GwBulletinList.this.searchType = "title_comment";
				}

				// Null filters become "" so every request parameter has a value.
				if (GwBulletinList.this.keyword == null) {
					GwBulletinList.this.keyword = "";
				}
				if (GwBulletinList.this.currentFolder == null) {
					GwBulletinList.this.currentFolder = "";
				}
				if (GwBulletinList.this.unread == null) {
					GwBulletinList.this.unread = "";
				}
			} else {
				if (GwBulletinList.this.bulletinStatus) {
					GwBulletinList.this.searchType = "";
					GwBulletinList.this.keyword = "";
					GwBulletinList.this.currentFolder = "";
					GwBulletinList.this.unread = "1";
				} else {
					GwBulletinList.this.searchType = "";
					GwBulletinList.this.keyword = "";
					GwBulletinList.this.currentFolder = "";
					GwBulletinList.this.unread = "";
				}
			}

			// Fresh parsers so that results from the previous page or filter are not mixed into
			// the new ones.
			bulletinPage = new BulletinListParser();
			folders = new FolderListParser();

			String url = commonSession.buildUrl(activity.getText(R.string.url_gw_bulletin_list).toString());
			LinkedHashMap<String, String> param = new LinkedHashMap<>();
			param.put("search_type", GwBulletinList.this.searchType);
			param.put("search_string", GwBulletinList.this.keyword);
			param.put("folder", GwBulletinList.this.currentFolder);
			param.put("unread", GwBulletinList.this.unread);
			param.put("page", getPage());

			String loadingMessage = activity.getText(R.string.msg_nowloading).toString();
			// Kept in loadTask so that cancelLoad can stop it; the callback below later puts the
			// folder task there instead.
			loadTask = new ContentLoadTask(
					commonSession, appConfig, activity, bulletinPage, url, param,
					ContentLoadTask.LoadMode.REFERENCE, loadingMessage, 0);

			// Two-step chain run through onErrorCode: the first call starts the folder request,
			// and the second call builds the views. So the bulletin list, the folder list and the
			// layout always come in that order.
			GwBulletinList.this.setPageCallback(new PageCallback() {
				@Override
				public void onPageRequested(int page) {
					String filterUrl = commonSession.buildUrl(activityRef.get().getText(R.string.url_gw_bulletin_filter).toString());
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					// The folder request sends no parameters.
					loadTask = new ContentLoadTask(
							commonSession, appConfig, activityRef.get(), folders, filterUrl, params,
							ContentLoadTask.LoadMode.REFERENCE, loadingMessage, 0);
					// Installed before execute, so that the completion of the folder task goes to
					// setupViews rather than back to this step.
					GwBulletinList.this.setPageCallback(new PageCallback(){
						@Override
						public void onPageRequested(int page) {
							if(null != controller)
							{
								controller.setupViews();
							}
						}
					});
					loadTask.execute();
				}
			});

			loadTask.execute();
		}

		public final void finishWithError(String errorMessage) {
			// Without a session, the result is built here with LogoutFlag true and the screen
			// finishes directly.
			if (null == commonSession) {
				Intent intent = new Intent();
				intent.putExtra("LogoutFlag", true);
				intent.putExtra("ErrorMsg", errorMessage);
				activityRef.get().setResult(RESULT_OK, intent);
				activityRef.get().finish();
				return;
			}
			// With a session, the session object clears the stored data and sets the logout
			// result.
			commonSession.clearAllSessionData(activityRef.get());
			commonSession.setLogoutResult(activityRef.get(), commonSession, errorMessage);
		}

		public final void cancelLoad() {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			// Cleared after cancelling, so repeated calls do nothing.
			loadTask = null;
		}

		public final void bindBackButton() {
			Button backButton = (Button) activityRef.get().findViewById(R.id.button_back);
			backButton.setOnClickListener(v -> onBackClick(v));
		}

		public final void bindFilterButton() {
			Button filterButton = (Button) activityRef.get().findViewById(R.id.button_bulletin_filter);
			filterButton.setOnClickListener(v -> onFilterClick(v));
		}

		public final void bindList() {
			ListView listView = (ListView) activityRef.get().findViewById(R.id.gw_bulletin_list);
			TextView emptyView = (TextView) activityRef.get().findViewById(R.id.gw_bulletin_list_empty);

			// With no bulletins only the empty view is shown, and no adapter, header or footer is
			// set up.
			if (bulletinPage.getBulletinCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				return;
			}

			items = buildItems();

			// The adapter is created once over the items list; later loads refill that same list
			// in buildItems and only notify.
			if (adapter == null) {
				adapter = new ThumbnailListAdapter(
						activityRef.get(), R.layout.gw_bulletin_list_line,
						R.id.gw_bulletin_list_image, R.id.gw_bulletin_list_title,
						R.id.gw_bulletin_list_comment_count, R.id.gw_bulletin_list_user_name,
						R.id.gw_bulletin_list_date, items);
			} else {
				adapter.notifyDataSetChanged();
			}

			listView.setAdapter(adapter);
			listView.setSelector(new PaintDrawable(ResourcesCompat.getColor(activityRef.get().getResources(), R.color.darkgray, null)));
			listView.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id));

			// A header with a previous-page button is added only after page 1, and a footer with a
			// next-page button only when the parser reports another page.
			if (bulletinPage.getPage() > 1) {
				listView.addHeaderView(createHeader(listView));
			}
			if (bulletinPage.isHasNextPage()) {
				listView.addFooterView(createFooter(listView));
			}
		}

		public final List<ThumbnailItem> buildItems() {
			// The same list instance is kept because the adapter holds it.
			if (items == null) {
				items = new ArrayList<>();
			} else {
				items.clear();
			}

			for (BulletinListParser.Bulletin bulletin : bulletinPage.getBulletins()) {
				// Rows that are null or have an empty id are skipped and get neither an item nor
				// an id entry.
				if (bulletin == null || bulletin.getBulletinId().equals("")) {
					continue;
				}

				// Formats the update time by inserting the given separators.
				String datetime = commonSession.insertSeparators(
						bulletin.getUpdatedAt(), "/", "/", " ", ":", ":", "");

				int thumb;
				String unreadState;
				// Read bulletins get the off icon and empty info, and unread ones get the on icon
				// and the unreadValue marker.
				if (bulletin.isRead()) {
					thumb = R.drawable.report_list_off_hdpi;
					unreadState = "";
				} else {
					thumb = R.drawable.report_list_on_hdpi;
					unreadState = unreadValue;
				}

				ThumbnailItem item = new ThumbnailItem();
				item.setImage(BitmapFactory.decodeResource(activityRef.get().getResources(), thumb));
				item.setTitle(bulletin.getTitle());
				item.setSubtitle(bulletin.getCommentNumber());
				item.setDetail(bulletin.getUpdatedBy());
				item.setFooter(datetime);
				item.setId(bulletin.getBulletinId());
				item.setInfo(unreadState);

				items.add(item);
				// Kept in step with items, so the ids follow the display order.
				bulletinIds.add(bulletin.getBulletinId());
			}

			return items;
		}

		public final View createHeader(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.common_header, parent, false);
			Button button = (Button) headerView.findViewById(R.id.btn_header);
			button.setText("\u524d\u306e\u63b2\u793a\u677f");
			button.setTextColor(Color.BLACK);
			// The header button moves one page back through PageNavListener.
			button.setOnClickListener(new PageNavListener(true));
			return headerView;
		}

		public final View createFooter(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.common_footer, parent, false);
			Button button = (Button) footerView.findViewById(R.id.btn_footer);
			button.setText("\u6b21\u306e\u63b2\u793a\u677f");
			button.setTextColor(Color.BLACK);
			// The footer button moves one page forward.
			button.setOnClickListener(new PageNavListener(false));
			return footerView;
		}

		public class PageNavListener implements View.OnClickListener {
			public boolean previous;

			public PageNavListener(boolean previous) {
				this.previous = previous;
			}

			@Override
			public void onClick(View v) {
				// Example: with page "3", previous gives 2 and next gives 4; with "1", previous
				// stays 1; text that does not parse gives 0, which stays 0 in both directions.
				int current = commonSession.parseIntOrDefault(page, 0);
				int next = previous
						? (current > 1 ? current - 1 : current)
						: (current > 0 ? current + 1 : current);
				// The page is set and reloaded even when it did not change.
				BulletinListController.this.setPage(String.valueOf(next));
				BulletinListController.this.load();
			}
		}
	}

	@Override
	public void finishWithOk(int count) {
	}

	@Override
	public void finishWithError(int count) {
	}

	@Override
	public void onSearch(Intent intent, int selectedOption, String searchType, String keyword, String unread) {
		this.fromDialog = intent.getBooleanExtra("fromDialog", false);
		this.currentFolder = "";
		if (selectedOption > 0) {
			this.currentFolder = folders.getFolder(selectedOption - 1).getId();
		}
		this.searchTypeCode = searchType;
		this.keyword = keyword;
		this.unread = unread;
		controller.setPage("1");
		controller.load();
	}
}
