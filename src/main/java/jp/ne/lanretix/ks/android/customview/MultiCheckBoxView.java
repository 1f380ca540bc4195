/*
 * Shows a list of choice items as rows, each with a toggle button and description text inside an
 * inflated container, and keeps the toggles and the items' selected values in step. populate must
 * run first, because it stores the item list that applyCheckStates, reset and isSelected rely on.
 * Editable toggles write 1 or 0 back into their item. applyCheckStates copies these values into a
 * FormItem by index, reset zeroes the form and rebuilds the rows, and toJson turns a list into a
 * label-to-value object string.
 */
package jp.ne.lanretix.ks.android.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import app.form.FormViewBuilder;
import app.form.LoginSession;
import jp.ne.lanretix.ks.android.R;

public class MultiCheckBoxView extends LinearLayout {

    public Context context;
    /**
     * Set by populate to the very list passed in, so toggle changes land in the caller's
     * ChoiceItem objects; it stays null until then.
     */
    public List<FormViewBuilder.ChoiceItem> items;

    public MultiCheckBoxView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.custom_multicheckbox_view, this);
    }

    public MultiCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.custom_multicheckbox_view, this);
    }

    /**
     * For labels A and B selected 1 and 0, this builds {"A" : "1", "B" : "0"}. Backslashes and
     * quotes in labels are escaped, each value is quoted, and the last item closes the brace.
     */
    public static String toJson(List<FormViewBuilder.ChoiceItem> items) {
        StringBuilder sb = new StringBuilder("{");

        for (int i = 0; i < items.size(); i++) {
            FormViewBuilder.ChoiceItem item = items.get(i);
            sb.append("\"")
                    .append(String.valueOf(item.getLabel()).replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\" : \"")
                    .append(item.getSelected())
                    .append("\"");

            Log.d("MultiCheckBox", "item.getId(): " + item.getLabel() + ", checked: " + item.getSelected());
            Log.d("MultiCheckBox", "contents: " + item.getDescription());

            sb.append(i < items.size() - 1
                            ? ", "
                            : "}"
            );
        }

        // An empty list never enters the loop, so the closing brace is never appended and "{}" is
        // returned instead.
        return items.isEmpty() ? "{}" : sb.toString();

    }

    /**
     * Writes each item's selected value into the form at the same index, so items and the form's
     * choices must share the same order.
     */
    public FormViewBuilder.FormItem applyCheckStates(FormViewBuilder.FormItem form) {
        for (int i = 0; i < items.size(); i++) {
            FormViewBuilder.ChoiceItem item = items.get(i);
            form.setChoiceSelected(i, item.getSelected());
        }
        return form;
    }

    /**
     * ボタン選択状態制御
     */
    public void populate(final List<FormViewBuilder.ChoiceItem> ary, boolean editable) {
        // The cast throws ClassCastException unless the view was created with an Activity context.
        Activity parentActivity = (Activity) context;
        final LoginSession data = (LoginSession) parentActivity.getIntent().getSerializableExtra("LibCommon");
        // 選択肢リスト設定
        items = ary;
        // Rows are appended to this container without clearing it first, so calling populate twice
        // repeats the rows; reset clears the container before calling it.
        LinearLayout l1 = (LinearLayout) findViewById(R.id.custom_layout);

        for (int i = 0; i < items.size(); i++) {
            final FormViewBuilder.ChoiceItem choice = items.get(i);
            // Only a value of exactly 1 counts as checked; any other value starts unchecked.
            boolean btn_chk = choice.getSelected() == 1;

            LinearLayout l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            );

            ToggleButton btn = new ToggleButton(context);
            if (editable) {
                btn.setBackgroundResource(R.drawable.toggle_enable);
                // The listener is attached before the setChecked call below, so an initially
                // checked item fires it once and writes 1 back, leaving the value unchanged.
                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        choice.setSelected(isChecked
                                ? 1
                                : 0
                        );
                    }
                });
            } else {
                btn.setBackgroundResource(R.drawable.toggle_disable);
            }
            // Read-only rows get a disabled button and no listener, so their values never change
            // through the view.
            btn.setEnabled(editable);
            // These margins and the 92 by 32 button size are raw pixels, whereas setTextSize(13)
            // is in scaled pixels.
            layoutParams.setMargins(0, 20, 15, 5);
            btn.setLayoutParams(layoutParams);

            // ボタン文言
            btn.setTextOff("");
            btn.setTextOn("");
            btn.setChecked(btn_chk);

            // ボタン幅
            btn.setWidth(92);
            btn.setHeight(32);

            l2.addView(btn);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            );
            TextView btnc = new TextView(context);

            btnc.setTextColor(Color.BLACK);
            btnc.setTextSize(13);

            btnc.setText(choice.getDescription());

            layoutParams2.setMargins(5, 5,10, 10);

            btnc.setLayoutParams(layoutParams2);

            l2.addView(btnc);

            ViewGroup.LayoutParams layoutParams_l =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            l1.addView(l2, layoutParams_l);
        }
    }

    /**
     * Zeroes every selection by index, then rebuilds the rows from the form's own choices as
     * editable. Afterwards, items refers to the form's list rather than the list given to the
     * earlier populate.
     */
    public FormViewBuilder.FormItem reset(FormViewBuilder.FormItem form) {
        for (int i = 0; i < items.size(); i++) {
            form.setChoiceSelected(i, 0);
        }

        LinearLayout l1 = (LinearLayout) findViewById(R.id.custom_layout);

        // Clearing first keeps populate from appending a second set of rows.
        l1.removeAllViews();

        populate(form.getChoices(), true);

        return form;
    }

    /**
     * Overrides View.isSelected to mean that at least one item has the value 1, ignoring the
     * view's own selected state; the loop stops at the first match.
     */
    @Override
    public boolean isSelected() {
        boolean result = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSelected() == 1) {
                result = true;
                break;
            }
        }
        return result;
    }
}
