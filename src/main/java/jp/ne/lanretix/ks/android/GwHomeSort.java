/*
 * Lets the user reorder the home-screen icons by dragging them, and stores the chosen order as a
 * comma-separated ID string. onCreate reads the session, the IDs, the titles and the invoker from
 * the launching Intent. If the session is missing it returns a logout result and finishes;
 * otherwise the inner SortHelper builds the screen. SortHelper restores a saved order on first
 * launch, matches it against the passed IDs, and feeds icon items to a drag-and-drop list. Set
 * saves the adapter's current order under a key chosen by the invoker, and Reset rebuilds the list
 * from the passed order.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.co.pionet.android.DragDropListView;

import app.form.LoginSession;
import listener.DragSortListener;
import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;
import app.xml.IconItem;

public class GwHomeSort extends Activity {
	/**
	 * Static, so all instances share it; onCreate replaces it, and so does any child result that
	 * carries a session.
	 */
	private static LoginSession libCommon = null;
	private static PageInfo viewSettings = null;
	private SortHelper sortHelper = null;
	private ArrayList<String> homeIds = null;
	private ArrayList<String> homeTitles = null;
	/**
	 * The value "sfa" selects the SFAIDS preference key and SfaHome navigation; any other value,
	 * or a missing extra, behaves as "gw".
	 */
	private String invoker = "";
	
	/**
	 * The inner helper reads the outer instance's fields through these static accessors.
	 */
	private static ArrayList<String> getHomeIds(GwHomeSort obj){
		return obj.homeIds;
	}
	
	private static ArrayList<String> getHomeTitles(GwHomeSort obj){
		return obj.homeTitles;
	}
	
	private static String getInvoker(GwHomeSort obj){
		return obj.invoker;
	}
	
    private static LoginSession getLibCommon(){
    	return GwHomeSort.libCommon;
    }

    /**
     * Takes up any session returned by the child activity. When the child reports LogoutFlag, its
     * message is passed to the helper's logout path; an error message without the flag is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	boolean errorFlag = false;
    	String errorMessage = "";
    	if (intent != null) {
    		LoginSession reloadLibCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
    		if (reloadLibCommon != null) {
    			GwHomeSort.libCommon = reloadLibCommon;
    		}
    		if (intent.getCharSequenceExtra("ErrorMsg") != null) {
    			errorMessage = intent.getCharSequenceExtra("ErrorMsg").toString();
    		}
    		errorFlag = intent.getBooleanExtra("LogoutFlag", false);
    	}
    	
    	if (sortHelper != null && errorFlag) {
    		sortHelper.showErrorDialog(errorMessage);
    	}
    }
    
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	// requestWindowFeature must run before any content is set. The noview layout only stays
    	// until buildSortScreen replaces it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.noview);

    	Intent libIntent = this.getIntent();
    	GwHomeSort.libCommon = (LoginSession)libIntent.getSerializableExtra("LibCommon");

    	if (viewSettings == null){
    		viewSettings = new PageInfo(0,0,0);
    	}

    	homeIds = libIntent.getStringArrayListExtra("HomeIds");
    	homeTitles = libIntent.getStringArrayListExtra("HomeTitles");
    	invoker = libIntent.getStringExtra("Invoker");
    	if (invoker == null) invoker = "gw";
    	
    	// The invoker must already be set here, because the SortHelper constructor reads it to
    	// choose idKey. The constructor also sets a default non-logout result, which the branch
    	// below overwrites when there is no session.
    	if (sortHelper == null) {
    		sortHelper = new SortHelper(this);
    	}
    	if (libCommon == null) {
    		Intent resultIntent = new Intent();
    		resultIntent.putExtra("LogoutFlag", true);
    		resultIntent.putExtra("ErrorMsg", getText(R.string.emsg_0002).toString());
    		setResult(RESULT_OK, resultIntent);
    		finish();
    		return;
    	}
    	// If either list extra is missing, the error page is shown and the sort screen is never
    	// built.
    	if (homeIds == null || homeTitles == null){
    		libCommon.showErrorPage(this,"",getText(R.string.emsg_0000).toString(),
    				getText(R.string.emsg_0003).toString() );
    		return;
    	}
    	sortHelper.buildSortScreen(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.basis_noreload, menu);
    	
    	return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		// Logout empties the saved SSO cookie and domain, then takes the same logout path as a
		// child-reported logout.
		case R.id.menu_logout:
			if (sortHelper != null) {
				libCommon.saveSsoCookie(sortHelper.activity, "");
				libCommon.saveSsoDomain(sortHelper.activity, "");
				sortHelper.showErrorDialog("");
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Builds and rebinds the sort screen, and holds the list, its adapter and the preference key
	 * for the saved order.
	 */
	private class SortHelper {
		private Activity activity = null;
		private DragDropListView listView = null;
		private SortAdapter adapter = null;
		private IconItem selectedItem = null;
		/**
		 * Both colours are read when the helper is constructed, which happens in onCreate after
		 * resources are available.
		 */
		private final int selectColor = ResourcesCompat.getColor(getResources(),R.color.home_sort_select , null);
		private final int hoverColor = ResourcesCompat.getColor(getResources() ,R.color.home_sort_hover , null);
		private String idKey = "";

		/**
		 * Sets RESULT_OK with LogoutFlag false and the current session up front, so leaving by
		 * Back, Set or finish returns a non-logout result.
		 */
		public SortHelper(Activity activity) {
			this.activity = activity;

			//ログアウトしない結果を設定しておく
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", getLibCommon());
			activity.setResult(RESULT_OK, intent);

			//SFAの場合はIDにSFAをつける
			idKey = "IDS";
			if (getInvoker(GwHomeSort.this).equals("sfa")) {
				idKey = "SFAIDS";
			}
		}

		/**
		 * エラーダイアログ表示処理
		 */
		private void showErrorDialog(String message){
			getLibCommon().clearAllSessionData(activity);
			getLibCommon().setLogoutResult(activity, getLibCommon(), message);
		}

		/**
		 * 前の画面に戻るボタンの設定
		 */
		private void bindBackButton() {
			Button button = (Button)this.activity.findViewById(R.id.button_back);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		/**
		 * チェックボックスの設定
		 */
		private void bindCheckBox() {
			CheckBox checkBox = (CheckBox)GwHomeSort.this.findViewById(R.id.check_dd);

			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox state is passed straight to the list's sort mode.
					listView.setSortMode(isChecked);
				}
			});

		}

		/**
		 * リストアイテムの作成
		 */
		private ArrayList<IconItem> buildItems(boolean firstLaunched) {
			// Returns null if either passed list is empty; buildSortScreen handles null and an
			// empty list the same way.
			if (getHomeIds(GwHomeSort.this).size() < 1 || getHomeTitles(GwHomeSort.this).size() < 1){
				return(null);
			}
			// 前回利用していた並び順の取得
			String ids="";
			// Only the first build reads the saved order. Reset passes false, so ids stays empty
			// and the passed order is used without deleting the saved one.
			if (firstLaunched) {
				ids = getLibCommon().getPreference(activity,"home_item", idKey);
			}

			// ids をもとに、homeIds から並び順の順にイテムを選択
			ArrayList<String> sortedIDs = new ArrayList<String>();
			ArrayList<String> sortedTitles = new ArrayList<String>();
			if (ids.equals("")){
				// まだ設定されていない場合、渡されたホームボタンのリストから作成する
				sortedIDs = getHomeIds(GwHomeSort.this);
				sortedTitles = getHomeTitles(GwHomeSort.this);
			} else {
				// 保存済みの並び順がある場合
				// sortedIDs に並び順にIDを格納
				StringTokenizer st = new StringTokenizer(ids,",");
				// まず、ホームIDスタックを作成
				while (st.hasMoreTokens()) {
					String target = st.nextToken();
					// 次に、タイトルスタックを作成
					for(int tl= 0; tl<getHomeIds(GwHomeSort.this).size(); tl++){
						if (getHomeIds(GwHomeSort.this).get(tl).equals(target)){
							sortedIDs.add(target);
							sortedTitles.add(getHomeTitles(GwHomeSort.this).get(tl));
							break;
						}
					}
				}
			}

			ArrayList<IconItem> items = new ArrayList<IconItem>();
			for(int moji=0; moji<sortedIDs.size(); moji++){
				String buttonID = sortedIDs.get(moji);
				// The icon is looked up by the name "icon_" plus the ID. getIdentifier returns 0
				// when no such drawable exists, so that entry is skipped.
				int res = getResources().getIdentifier("icon_"+ buttonID, "drawable", getPackageName());
				if (res>0) {
					IconItem item = new IconItem();
					item.setLabel(buttonID);
					item.setIcon(BitmapFactory.decodeResource(getResources(), res));
					item.setDescription(sortedTitles.get(moji));
					items.add(item);
				}
			}
			return items;
		}

		private void setupList(ArrayList<IconItem> items)
		{
			// The adapter is backed directly by the items list, so adapter.clear() empties that
			// list too.
			adapter = new SortAdapter(activity, R.layout.gw_home_sort_row, items);
			listView = (DragDropListView)activity.findViewById(R.id.menuitem_list);
		    listView.setAdapter(adapter);
		}

		/**
		 * Caches a row's image and text views in the row's tag, so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder
		{
			ImageView iconView = null;
			TextView titleView = null;
		}

		/**
		 * 並び替え画面アダプター
		 */
		private class SortAdapter extends ArrayAdapter<IconItem> implements DragSortListener {
			private int layoutId;
			private ArrayList<IconItem> items;
			private int selectedPosition = -1;
			private int hoverPosition = -1;

			private LayoutInflater inflater;

			public SortAdapter(Context context, int layoutId, ArrayList<IconItem> items) {
				super(context, layoutId, items);
				this.layoutId = layoutId;
				this.items = items;
				this.inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			}

			/**
			 * 選択位置の更新
			 */
			@Override
			public void setSelectedPosition(int from)
			{
				// The list is redrawn only when the position actually changes.
				if(selectedPosition != from)
				{
					selectedPosition = from;
					notifyDataSetChanged();
				}
			}

			/**
			 * ホバー位置の更新
			 */
			@Override
			public void setHoverPosition(int to)
			{
				if(hoverPosition != to)
				{
					hoverPosition = to;
					notifyDataSetChanged();
				}
			}

			/**
			 * リストの各行を準備するメソッド
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ViewHolder holder = null;
				View v = convertView;

				if (v == null) {
					// Inflated with no parent; the holder is attached as a tag so a recycled row
					// can reuse its views.
					v = inflater.inflate(layoutId, null);
					holder = new ViewHolder();
					holder.iconView = (ImageView)v.findViewById(R.id.sort_image);
					holder.titleView = (TextView)v.findViewById(R.id.sort_title);
					v.setTag(holder);
				}
				else {
					holder = (ViewHolder)v.getTag();
				}

				// 選択位置とホバー位置に応じて背景を設定
				if (selectedPosition == hoverPosition ) {
					if (position != selectedPosition) {
						v.setBackgroundResource(android.R.drawable.list_selector_background);
					} else {
						v.setBackgroundColor(hoverColor);
					}
				}else	if(position == selectedPosition)
				{
					v.setBackgroundColor(selectColor);
				}else if(position == hoverPosition)
				{
					v.setBackgroundColor(hoverColor);
				}else
				{
					v.setBackgroundResource(android.R.drawable.list_selector_background);
				}


				holder.iconView.setImageBitmap(items.get(position).getIcon());
				holder.titleView.setText(items.get(position).getDescription());

				return v;
			}
		}

		/**
		 * 設定ボタンの設定
		 */
		private void bindSetButton() {
			Button button = (Button)this.activity.findViewById(R.id.button_set);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 現状のリストからIDのスタックを作成保存して画面を閉じる

					StringBuilder sb = new StringBuilder();
					// Joins the labels (the IDs) in adapter order, for example "b,a,c". They are
					// saved under the same "home_item" group and idKey that buildItems reads.
					for(int moji=0; moji<adapter.getCount(); moji++){
						if (!sb.toString().equals("")) {
							sb.append(",");
						}
						selectedItem = (IconItem)adapter.getItem(moji);
						if (selectedItem != null) {
							sb.append(selectedItem.getLabel());
						}
					}
					//保存
					getLibCommon().saveUserInfoValue(activity, "home_item", idKey, sb.toString());

					// Finishing returns the RESULT_OK that was set in the constructor.
					GwHomeSort.this.finish();
				}
			});
		}

		/**
		 * リセットボタンの設定
		 */
		private void bindResetButton() {
			Button button = (Button)this.activity.findViewById(R.id.button_reset);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empties the adapter and its backing list, then rebuilds the whole screen
					// from the passed order.
					adapter.clear();
					buildSortScreen(false);
				}
			});
		}
		
		/**
		 * 削除領域の設定
		 */
		private void setupRemoveArea()
		{
			LinearLayout releaseArea = (LinearLayout)activity.findViewById(R.id.release_area);
			listView.setRemoveArea(releaseArea);
		}

		/**
		 * 並び替え画面の設定
		 */
		private void buildSortScreen(boolean firstLaunched)
		{
			// Each call replaces the content view, so every view lookup and listener binding below
			// must be repeated. setupRemoveArea must come after setupList, because it uses
			// listView.
			setContentView(R.layout.gw_home_sort);

			//固定 [設定]
			getLibCommon().setNaviContents(activity, null, "設定",4);
			((TextView) activity.findViewById(R.id.navi_space)).setVisibility(View.VISIBLE);

			//固定
			getLibCommon().setNaviListeners(this.activity, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// The home button goes to SfaHome or GwHome depending on the invoker;
					// CLEAR_TOP makes the target come back to the top of the stack.
					if (getInvoker(GwHomeSort.this).equals("sfa")) {
						intent = new Intent(GwHomeSort.this, SfaHome.class);
					} else {
						intent = new Intent(GwHomeSort.this, GwHome.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
				}
			}, null);

			//チェックボックス設定
			bindCheckBox();

			ArrayList<IconItem> items = buildItems(firstLaunched);
			// On an empty result the error page is shown, and the list, buttons and remove area
			// are left unbound.
			if (items == null || items.size()==0){
					getLibCommon().showErrorPage(activity,"",getText(R.string.emsg_0000).toString(),getText(R.string.emsg_0004).toString());
					return;
			}
			// 改めて表示の更新(ListView)
			setupList(items);

			bindBackButton();
			bindSetButton();
			bindResetButton();
			
			// 削除領域の選択
			setupRemoveArea();
		}
	}
}
