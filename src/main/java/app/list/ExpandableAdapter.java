/*
 * Feeds a two-level expandable list from parallel group and child lists of string maps, binding
 * each map through pairs of keys and view ids. Text values go to TextViews, and keys G_IMG and
 * C_IMG load images into ImageViews; empty or missing values hide the view. Group icons come from
 * the app's drawable resources, and child images come from the LoginSession passed in. Each
 * rendered row's combined id is recorded in three public maps giving its kind, child index and
 * group position.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.form.LoginSession;

public class ExpandableAdapter extends BaseExpandableListAdapter
{
	// 親（グループ）表示データ
	public List<Map<String, String>> groupData           = null;
	public int						  expandedGroupLayoutId   = 0;
	public int						  collapsedGroupLayoutId  = 0;
	public String[]				  groupFromKeys           = null;
	public int[]					  groupToIds              = null;
	// 子（子ラベル）表示データ
	public List<List<Map<String,String>>> childData        = null;
	public	int							   childLayoutId        = 0;
	// 最下位の子のレイアウト
	public	int							   lastChildLayoutId    = 0;
	public String[]					  childFromKeys        = null;
	public int[]						  childToIds           = null;

	/**
	 * Filled only as rows render: true for groups, false for children; for group rows childIndexes
	 * holds the group position.
	 */
	public Map<Long, Boolean>			  groupFlags           = new HashMap<Long, Boolean>();
	public Map<Long, Integer>			  childIndexes         = new HashMap<Long, Integer>();
	public Map<Long, Integer>			  groupIndexes         = new HashMap<Long, Integer>();
    public Context						  context              = null;
	public	LoginSession				  imageLoader          = null;
    public LayoutInflater				  inflater			   = null;

	// --------------------------------------------------------------------------
	// 初期化コンストラクタ
	// --------------------------------------------------------------------------
	public ExpandableAdapter
	(
	    Context						context,
		LoginSession				imageLoader,
		
		List<Map<String, String>>	groupData,
		int							expandedGroupLayoutId,
		int							collapsedGroupLayoutId,
		String[]					groupFromKeys,
		int[]						groupToIds,
		
		List<List<Map<String, String>>> childData,
		int								childLayoutId,
		int								lastChildLayoutId,

		String[]						childFromKeys,
		int[]							childToIds
	)
	{
		// Initialize
		this.groupData          = groupData;
		this.expandedGroupLayoutId  = expandedGroupLayoutId;
    	this.collapsedGroupLayoutId = collapsedGroupLayoutId;
		this.groupFromKeys      = groupFromKeys;
		this.groupToIds         = groupToIds;
		
		this.childData			= childData;
		this.childLayoutId		= childLayoutId;
		this.lastChildLayoutId	= lastChildLayoutId;
		this.childFromKeys 		= childFromKeys;
		this.childToIds 		= childToIds;

		this.context			= context;
		this.imageLoader		= imageLoader;
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	// --------------------------------------------------------------------------
	// 初期化コンストラクタ
	// --------------------------------------------------------------------------
	public ExpandableAdapter
	(
	    Context						context,
	    LoginSession				imageLoader,
	    
		List<Map<String, String>>	groupData,
		int							groupLayoutId,
		String[]					groupFromKeys,
		int[]						groupToIds,
		
		List<List<Map<String, String>>> childData,
		int								childLayoutId,
		String[]						childFromKeys,
		int[]							childToIds
	)
	{
		// A single layout for both group states and one for all children let the view getters
		// reuse convertView.
		this
		(
			context,
			imageLoader,

			groupData,
			groupLayoutId,
			groupLayoutId,
			groupFromKeys,
			groupToIds,
			
			childData,
			childLayoutId,
			childLayoutId,
			childFromKeys,
			childToIds
		);
	}
	
	// --------------------------------------------------------------------------
	// ビューにデータ設定
	// --------------------------------------------------------------------------
	public final void bindViews
	(
		final View			view,
		final Map<String, ?>map,
		final String[]		from,
		final int[]			to
	)
	{
		// from must be at least as long as to, with no null entries.
		int length = to.length;
		for (int i = 0; i < length; ++ i)
		{
			if (from[i].equals("G_IMG") || from[i].equals("C_IMG"))
			{
				ImageView	v = (ImageView)view.findViewById(to[i]);
				if (v != null)
				{
					String	text = (String)map.get(from[i]);
					if (text == null || text.equals(""))
					{
						// Hidden when the value is missing or empty and made visible again below,
						// so a recycled row never keeps an earlier row's visibility.
						v.setVisibility(View.GONE);
					}
					else
					{
						Bitmap bitmap;
						if (from[i].equals("G_IMG"))
						{
							// Group icons are looked up by resource name; child images come from
							// imageLoader.
							bitmap = loadIconBitmap(text);
						}
						else
						{
							bitmap = loadBitmap(text);
						}
						// A null bitmap, such as from an icon name with no matching drawable,
						// clears the image while the view stays visible.
						v.setImageBitmap(bitmap);
						v.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				// Every other key is shown as text; the value must be a String, or the cast fails.
				TextView	v = (TextView)view.findViewById(to[i]);
				if (v != null)
				{
					String	text = (String)map.get(from[i]);
					if (text == null || text.equals(""))
					{
						v.setVisibility(View.GONE);
					}
					else
					{
						v.setText(text);
						v.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * 画像を読み込んでBitmapオブジェクトを戻す
	 * @param path 画像パス
	 * @return 読み込んだBitmapオブジェクト
	 */
	public final Bitmap loadBitmap(String path)
	{
		// Delegates to the LoginSession passed to the constructor, which must be non-null once a
		// C_IMG value is bound.
		return (imageLoader.loadEvaluationIcon(path));
	}
	
	/**
	 * アイコンの画像を読み込んでBitmapオブジェクトを戻す
	 * @param path 画像パス
	 * @return 読み込んだBitmapオブジェクト
	 */
	public final Bitmap loadIconBitmap(String path)
	{	
		// Example: path "mail" looks up drawable "icon_mail" in the app's package; getIdentifier
		// returns 0 when no such resource exists, which yields null.
		final int	id = context.getResources().getIdentifier("icon_" + path, "drawable", context.getPackageName());
		if (id > 0)
		{
			return (BitmapFactory.decodeResource(context.getResources(), id));
		}
		return (null);
	}

	public final View inflateChildView(boolean isLastChild, ViewGroup parent)
	{
		// 最下位と子のレイアウトを使い分け
		return inflater.inflate(isLastChild ? lastChildLayoutId : childLayoutId, parent, false);
	}

	public final View inflateGroupView(boolean isExpanded, ViewGroup parent)
	{
		// Passes parent without attaching, so the list's layout parameters are applied to the root
		// view.
		return inflater.inflate(isExpanded ? expandedGroupLayoutId : collapsedGroupLayoutId, parent, false);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView
	(
		int groupPosition,
		int childPosition,
		boolean isLastChild,
		View convertView,
		ViewGroup parent
	)
	{
		View v;
		// A recycled view is reused only when the child and last-child layouts match; otherwise
		// the right layout is inflated each time.
		if (convertView == null || lastChildLayoutId != childLayoutId)
		{
			v = inflateChildView(isLastChild, parent);
		}
		else
		{
			v = convertView;
		}
		bindViews(v, childData.get(groupPosition).get(childPosition), childFromKeys, childToIds);

		// Ids are positions, so the combined id changes when groups or children move.
		long	k = getCombinedChildId(getGroupId(groupPosition), getChildId(groupPosition, childPosition));
		groupFlags.put(k, false);
		childIndexes.put(k, childPosition);
		groupIndexes.put(k, groupPosition);

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView
	(
		int groupPosition,
		boolean isExpanded,
		View convertView,
		ViewGroup parent
	)
	{
		View v;
		// The same reuse rule applies to groups with their expanded and collapsed layouts.
		if (convertView == null || expandedGroupLayoutId != collapsedGroupLayoutId)
		{
			v = inflateGroupView(isExpanded, parent);
		}
		else
		{
			v = convertView;
		}
		bindViews(v, groupData.get(groupPosition), groupFromKeys, groupToIds);

		long	k = getCombinedGroupId(groupPosition);
		groupFlags.put(k, true);
		// Group rows store the group position in both index maps.
		childIndexes.put(k, groupPosition);
		groupIndexes.put(k, groupPosition);

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
