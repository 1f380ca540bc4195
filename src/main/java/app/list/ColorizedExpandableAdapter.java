/*
 * Feeds a two-level expandable list from parallel lists of string maps: groupData holds one map
 * per group and childData one list of maps per group, both indexed by group position. bindViews
 * copies each map's values to views, pairing the key at each index of a from array with the view
 * id at the same index of a to array. Keys G_COLOR and C_COLOR instead paint background colors
 * from six-digit hex strings. Every rendered row records its combined id in three maps, so later
 * lookups can turn an id back into group and child positions.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorizedExpandableAdapter extends BaseExpandableListAdapter
{
	public List<Map<String, String>> groupData           = null;
	public int						  expandedGroupLayoutId   = 0;
	public int						  collapsedGroupLayoutId  = 0;
	public String[]				  groupFromKeys           = null;
	public int[]					  groupToIds              = null;

	public List<List<Map<String,String>>> childData        = null;
	public	int							   childLayoutId        = 0;
	public	int							   lastChildLayoutId    = 0;
	public String[]					   childFromKeys        = null;
	public int[]						   childToIds           = null;

	/**
	 * Keyed by combined id and filled as rows are rendered: true for group rows, false for child
	 * rows.
	 */
	public Map<Long, Boolean>			  groupFlags           = new HashMap<Long, Boolean>();
	/**
	 * Holds the child position for child rows and the group position again for group rows.
	 */
	public Map<Long, Integer>			  childIndexes         = new HashMap<Long, Integer>();
	/**
	 * Group position of each rendered row; while it is empty, G_COLOR cells use the default color.
	 */
	public Map<Long, Integer>			  groupIndexes         = new HashMap<Long, Integer>();
	
	/**
	 * When a G_COLOR cell's current text equals this, the default color is used.
	 */
	public String						  emptyText            = null;
	/**
	 * Default RGB, white until setDefaultColor parses a hex string.
	 */
	public int							  defaultRed           = 255;
	public int							  defaultGreen         = 255;
	public int							  defaultBlue          = 255;

	public LayoutInflater				  inflater             = null;

	// --------------------------------------------------------------------------
	// Initialize contructor
	// --------------------------------------------------------------------------
	public ColorizedExpandableAdapter
	(
	    Context						context,
		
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

		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// --------------------------------------------------------------------------
	// Initialize constructor
	// --------------------------------------------------------------------------
	public ColorizedExpandableAdapter
	(
	    Context						context,
	    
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
		// Uses one layout for both group states and one for every child, which lets getGroupView
		// and getChildView reuse convertView.
		this
		(
			context,
			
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
	// addGroup
	//   Add group and subgroup(s)
	// --------------------------------------------------------------------------
	public void addGroup
	(
		final Map<String, String>		group,
		      int                       position,
		final List<Map<String, String>> child
	)
	{
		// Inserts into both lists at the same index so a group and its children stay paired.
		// Position may range from 0 to the current size, and because ids are positions, the ids of
		// later groups shift by one.
		groupData.add(position, group);
		childData.add(position, child);
	}
	
	// --------------------------------------------------------------------------
	// Bind view
	// --------------------------------------------------------------------------
	public final void bindViews
	(
		final View			view,
		final Map<String, ?>map,
		final String[]		from,
		final int[]			to
	)
	{
		// Loops over to.length, so from must be at least as long and hold no null key, which the
		// string switch would reject.
		final int length = to.length;
		for (int i = 0; i < length; ++ i)
		{
			int red;
			int green;
			int blue;
			
			final String colorString;
			switch (from[i])
			{
				case "G_COLOR":
					final TextView text = (TextView)view.findViewById(to[i]);

					// The cell's existing text is compared before the color is chosen, so a text
					// key bound to the same view must come earlier in from to take effect in this
					// pass.
					colorString = ((String)map.get(from[i]));
					// Example: in getGroupView the first group binds before any entry is recorded,
					// so groupIndexes is empty and that group gets the default color. After that,
					// a value of "FF8000" gives red 255, green 128 and blue 0.
					if (text.getText().toString().equals(emptyText) || groupIndexes.size() == 0)
					{
						red   = defaultRed;
						green = defaultGreen;
						blue  = defaultBlue;
					}
					else if (colorString == null || colorString.equals(""))
					{
						// Background 0 is fully transparent; break leaves the switch, skipping the
						// rgb call below.
						text.setBackgroundColor(0);
						break;
					}
					else
					{
						// Only the first six characters are read; fewer than six throw
						// StringIndexOutOfBoundsException, and non-hex digits throw
						// NumberFormatException.
						red   = Integer.parseInt(colorString.substring(0, 2), 16);
						green = Integer.parseInt(colorString.substring(2, 4), 16);
						blue  = Integer.parseInt(colorString.substring(4, 6), 16);
					}
					text.setBackgroundColor(Color.rgb(red, green, blue));
					break;
				case "C_COLOR":
					final View colorView = view.findViewById(to[i]);
					if (colorView != null)
					{
						colorString = ((String)map.get(from[i]));

						// Here "NoColor", not the empty string, means transparent; an empty string
						// reaches substring and throws.
						if (colorString == null || colorString.equals("NoColor"))
						{
							colorView.setBackgroundColor(0);
						}
						else
						{
							red   = Integer.parseInt(colorString.substring(0, 2), 16);
							green = Integer.parseInt(colorString.substring(2, 4), 16);
							blue  = Integer.parseInt(colorString.substring(4, 6), 16);

							colorView.setBackgroundColor(Color.rgb(red, green, blue));
						}
					}
					break;
				// Any other key sets text on a TextView and is skipped when the id is not found;
				// values must be strings, or the cast fails.
				default:
					final TextView v = (TextView)view.findViewById(to[i]);
					if (v != null)
					{
						v.setText(((String)map.get(from[i])));
					}
			}
		}
	}
	
	// --------------------------------------------------------------------------
	// Get index of child
	// --------------------------------------------------------------------------
	public int getChildIndex(long combinedId)
	{
		// Unboxes the stored value, so an id never recorded by a rendered row throws
		// NullPointerException.
		return childIndexes.get(combinedId);
	}

	// --------------------------------------------------------------------------
	// Get map of group parameters
	// --------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getGroupMap(long combinedId)
	{
		int index = groupIndexes.get(combinedId);
		
		// The cast holds only if the group map passed in is a HashMap.
		return ((HashMap<String, String>)getGroup(index));
	}
	
	// --------------------------------------------------------------------------
	// Get index of group
	// --------------------------------------------------------------------------
	public int getGroupIndex(long combinedId)
	{
		return groupIndexes.get(combinedId);
	}

	// --------------------------------------------------------------------------
	// Check if combinedId is group
	// --------------------------------------------------------------------------
	public boolean isGroup(long combinedId)
	{
		return groupFlags.get(combinedId);
	}

	// --------------------------------------------------------------------------
	// Inflate view of child
	// --------------------------------------------------------------------------
	public final View inflateChildView(boolean isLastChild, ViewGroup parent)
	{
		// 最下位と子のレイアウトを使い分け
		return inflater.inflate(isLastChild ? lastChildLayoutId : childLayoutId, parent, false);
	}

	// --------------------------------------------------------------------------
	// Inflate view of group
	// --------------------------------------------------------------------------
	public final View inflateGroupView(boolean isExpanded, ViewGroup parent)
	{
		// Passes parent with attach false, so the root's layout parameters are resolved for the
		// list without adding the view to it.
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
		// With different last-child and child layouts, a recycled view may have the wrong layout,
		// so a fresh one is inflated every time.
		if (convertView == null || childLayoutId != lastChildLayoutId)
		{
			v = inflateChildView(isLastChild, parent);
		}
		else
		{
			v = convertView;
		}
		bindViews
		(
			v,
			childData.get(groupPosition).get(childPosition),
			childFromKeys,
			childToIds
		);

		// Recorded after binding; combined child ids never equal combined group ids, so one map
		// can hold both kinds.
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
		// Same rule as for children: convertView is reused only when both group layouts are the
		// same.
		if (convertView == null || expandedGroupLayoutId != collapsedGroupLayoutId)
		{
			v = inflateGroupView(isExpanded, parent);
		}
		else
		{
			v = convertView;
		}
		bindViews
		(
			v,
			groupData.get(groupPosition),
			groupFromKeys,
			groupToIds
		);

		long	k = getCombinedGroupId(groupPosition);
		groupFlags.put(k, true);
		// Group rows store their group position as the child index too.
		childIndexes.put(k, groupPosition);
		groupIndexes.put(k, groupPosition);

		return v;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	// --------------------------------------------------------------------------
	// removeGroup
	// --------------------------------------------------------------------------
	public void removeGroup(int groupPosition)
	{
		// Leaves childData alone; calling removeGroupChildren for the same position keeps both
		// lists aligned.
		long combinedId = getCombinedGroupId(groupPosition);
		groupFlags.remove(combinedId);
		groupIndexes.remove(combinedId);
		groupData.remove(groupPosition);
	}

	// --------------------------------------------------------------------------
	// removeGroupChildren
	// --------------------------------------------------------------------------
	public void removeGroupChildren(int groupPosition)
	{
		long combinedId;
		// Walks the children from last to first, removing each child's flag and child index; group
		// index entries recorded for those children stay.
		for (int i = getChildrenCount(groupPosition) - 1; i >= 0; -- i)
		{
			combinedId = getCombinedChildId(groupPosition, i);
			groupFlags.remove(combinedId);
			childIndexes.remove(combinedId);
		}
		childData.remove(groupPosition);
	}
	
	// --------------------------------------------------------------------------
	// setDefaultColor
	// --------------------------------------------------------------------------
	public void setDefaultColor(String c)
	{
		// Example: "336699" gives 51, 102 and 153; input shorter than six characters or with
		// non-hex digits throws.
		defaultRed   = Integer.parseInt(c.substring(0, 2), 16);
		defaultGreen = Integer.parseInt(c.substring(2, 4), 16);
		defaultBlue  = Integer.parseInt(c.substring(4, 6), 16);
	}
	
	// --------------------------------------------------------------------------
	// setEmptyText
	// --------------------------------------------------------------------------
	public void setEmptyText(final String text)
	{
		emptyText = text;
	}
}
