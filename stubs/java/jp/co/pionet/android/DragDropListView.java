// Stand-in for outside code (jp.co.pionet.android.DragDropListView), which cannot be had.
// A small working replacement with only the members GwHomeSort uses: in sort mode a row is
// dragged by touch and dropped on another row (moved there) or on the remove area (removed).
package jp.co.pionet.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import listener.DragSortListener;

/** A ListView whose rows can be reordered by dragging. */
public class DragDropListView extends ListView {

    private boolean sortMode = false;
    private LinearLayout removeArea = null;
    private int from = INVALID_POSITION;

    public DragDropListView(Context context) {
        super(context);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Turns dragging on or off. */
    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
    }

    /** A row dropped on this area is removed from the list. */
    public void setRemoveArea(LinearLayout removeArea) {
        this.removeArea = removeArea;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sortMode) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!sortMode) {
            return super.onTouchEvent(ev);
        }
        ListAdapter adapter = getAdapter();
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                from = position;
                notifyPositions(adapter, from, from);
                break;
            case MotionEvent.ACTION_MOVE:
                if (from != INVALID_POSITION) {
                    notifyPositions(adapter, from, position);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (from != INVALID_POSITION && adapter instanceof ArrayAdapter) {
                    ArrayAdapter list = (ArrayAdapter) adapter;
                    Object item = list.getItem(from);
                    if (isOverRemoveArea(ev)) {
                        list.remove(item);
                    } else if (position != INVALID_POSITION && position != from) {
                        list.setNotifyOnChange(false);
                        list.remove(item);
                        list.insert(item, position);
                        list.setNotifyOnChange(true);
                    }
                }
                from = INVALID_POSITION;
                notifyPositions(adapter, INVALID_POSITION, INVALID_POSITION);
                if (adapter instanceof ArrayAdapter) {
                    ((ArrayAdapter) adapter).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                from = INVALID_POSITION;
                notifyPositions(adapter, INVALID_POSITION, INVALID_POSITION);
                break;
            default:
                break;
        }
        return true;
    }

    private void notifyPositions(ListAdapter adapter, int selected, int hover) {
        if (adapter instanceof DragSortListener) {
            ((DragSortListener) adapter).setSelectedPosition(selected);
            ((DragSortListener) adapter).setHoverPosition(hover);
        }
    }

    private boolean isOverRemoveArea(MotionEvent ev) {
        if (removeArea == null || removeArea.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        removeArea.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1],
                location[0] + removeArea.getWidth(), location[1] + removeArea.getHeight());
        return bounds.contains((int) ev.getRawX(), (int) ev.getRawY());
    }
}
