package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** What a screen shows, as text: its visible TextViews, and the rows of its lists' adapters. */
public final class ScreenText {

    private ScreenText() {
    }

    public static String of(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public static void collect(View view, StringBuilder sb) {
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

    /** The text of the TextView (or EditText) with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The rows of the list's adapter that are of the item type (headers, footers and others
     * left out), each as the text the function takes from it; none while there is no adapter.
     */
    public static <T> List<String> rows(ListView list, Class<T> type, Function<? super T, String> text) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (type.isInstance(item)) {
                out.add(text.apply(type.cast(item)));
            }
        }
        return out;
    }

    /** The adapter position (headers included) of the first row of the item type whose text is this one; -1 if none. */
    public static <T> int position(ListView list, Class<T> type, Function<? super T, String> text, String wanted) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (type.isInstance(item) && text.apply(type.cast(item)).equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    /** The comment bodies ({@code common_others_comment_body}) of a comment table's rows, its footer left out. */
    public static List<String> comments(Activity activity, int tableId) {
        TableLayout table = activity.findViewById(tableId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView body = table.getChildAt(i).findViewById(R.id.common_others_comment_body);
            if (body != null) {
                out.add(body.getText().toString());
            }
        }
        return out;
    }

    /** The TextView showing exactly this text, a linked one (with a click listener) first. */
    public static TextView textView(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        TextView plain = null;
        for (View v : views) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                if (v.hasOnClickListeners()) {
                    return (TextView) v;
                }
                plain = (TextView) v;
            }
        }
        if (plain == null) {
            throw new AssertionError("no text " + text);
        }
        return plain;
    }

    /** The first view under the group whose text contains the given text. */
    public static View viewWithText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the latest alert dialog (an error page's, a confirm's). */
    public static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The colour (RGB) at the centre of the bitmap the image view shows. */
    public static int centreColour(ImageView view) {
        Drawable drawable = view.getDrawable();
        assertTrue(String.valueOf(drawable), drawable instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    /** The texts of the visible TextViews under the view (hidden groups too), each after a space. */
    public static String spaced(View view) {
        StringBuilder sb = new StringBuilder();
        spaced(view, sb);
        return sb.toString();
    }

    public static void spaced(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(' ').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                spaced(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
