package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

/** What a screen shows, as text: its visible TextViews, and the rows of its lists' adapters. */
final class ScreenText {

    private ScreenText() {
    }

    static String of(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) view;
            ExpandableListAdapter a = list.getExpandableListAdapter();
            for (int g = 0; a != null && g < a.getGroupCount(); g++) {
                collect(a.getGroupView(g, true, null, list), sb);
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    collect(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list), sb);
                }
            }
            return;
        }
        if (view instanceof android.widget.AbsListView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            ListAdapter a = (ListAdapter) list.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                collect(a.getView(i, null, list), sb);
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
