/*
 * Collects topic search criteria (a department, a topic type and a keyword) in a dialog and passes
 * them to a listener. onCreateDialog fills the widgets from the arguments, records the starting
 * values as the saved snapshot, and calls restoreState, so the working fields match the arguments
 * from the start. Picker, radio and text callbacks update the working fields. The positive button
 * sends them to the listener taken from the target fragment or the activity, and cancelling copies
 * the snapshot back.
 */
package jp.ne.lanretix.ks.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import androidx.core.content.res.ResourcesCompat;

public class TopicSearchDialog extends DialogFragment {

  public interface OnTopicSearchListener {
    void onTopicSearch(Intent data, int departmentIndex, String typeFilter, String keyword);
  }

  /**
   * Assigned only when the candidate implements OnTopicSearchListener.
   */
  public OnTopicSearchListener listener;

  public int departmentIndex;

  /**
   * Type codes: "" all, "0" report, "1" contact, "2" consult, set by the matching radio handlers.
   */
  public String typeFilter = "";

  public String keyword;

  /**
   * Holds the picker most recently opened, so its item and Cancel callbacks can dismiss it.
   */
  public AlertDialog departmentDialog;

  public int savedDepartmentIndex;

  public String savedType;

  public String savedKeyword;

  public TopicSearchDialog() {
  }

  /**
   * The picker is preselected at the "position" argument, not the current departmentIndex, so
   * reopening it highlights the starting department.
   */
  private void showDepartmentDialog(
    Dialog dlg,
    final ArrayAdapter<String> departmentAdapter,
    int position,
    final Button departmentSelectSample,
    View v
  ) {
    Context ctx = dlg.getContext();
    AlertDialog.Builder departmentBuilder = new AlertDialog.Builder(ctx);
    departmentBuilder.setSingleChoiceItems(
      departmentAdapter,
      position,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // No prompt entry is added to this adapter, so which is a direct index into
          // departmentList.
          departmentIndex = which;
          departmentSelectSample.setText(departmentAdapter.getItem(which));
          departmentSelectSample.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgray2, null));
          departmentDialog.dismiss();
        }
      });
    departmentBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          departmentDialog.dismiss();
        }
      });
    departmentDialog = departmentBuilder.create();
    departmentDialog.show();
  }

  private void setTypeAll(View v) {
    this.typeFilter = "";
  }

  private void setTypeReport(View v) {
    this.typeFilter = "0";
  }

  private void setTypeContact(View v) {
    this.typeFilter = "1";
  }

  private void setTypeConsult(View v) {
    this.typeFilter = "2";
  }

  /**
   * Sends a fresh Intent flagged with fromDialog and the current working fields, then closes the
   * dialog.
   */
  private void submitSearch(View v) {
    Intent data = new Intent();
    data.putExtra("fromDialog", true);
    this.listener.onTopicSearch(data, this.departmentIndex, this.typeFilter, this.keyword);
    dismiss();
  }

  public final void restoreState(int departmentIndex, String typeFilter, String keyword) {
    this.departmentIndex = departmentIndex;
    this.typeFilter = typeFilter;
    this.keyword = keyword;
  }

  public final void setListener(Object obj) {
    if (obj instanceof OnTopicSearchListener) {
      this.listener = (OnTopicSearchListener) obj;
    }
  }

  /**
   * Runs on cancel only, undoing picker, radio and text changes without calling the listener.
   */
  public void onCancel(DialogInterface dialog) {
    restoreState(this.savedDepartmentIndex, this.savedType, this.savedKeyword);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Object caller = null;
    if (getTargetFragment() != null) {
      caller = getTargetFragment();
      setListener(caller);
    } else if (getActivity() != null){
      caller = getActivity();
      setListener(caller);
    }

    Dialog dlg = super.onCreateDialog(savedInstanceState);
    dlg.setContentView(R.layout.gw_topic_list_dialog);

    final Button departmentSelectSample = (Button) dlg.findViewById(R.id.gw_topic_fc_department);
    final ArrayAdapter<String> departmentAdapter =
      new ArrayAdapter<String>(dlg.getContext(), R.layout.custom_spinner_item);
    departmentSelectSample.setTextSize(15);

    ArrayList<String> departmentList = this.getArguments().getStringArrayList("departmentList");
    // The list is shown as given; for example, position 1 shows departmentList.get(1).
    for (int i = 0, n = departmentList.size(); i < n; ++i) {
      departmentAdapter.add(departmentList.get(i));
    }
    int position = getArguments().getInt("position");
    departmentSelectSample.setText(departmentAdapter.getItem(position));
    departmentSelectSample.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgray2, null));

    String type = this.getArguments().getString("typePos");
    // A missing type is treated as the empty string, so the switch gets a value and "all" is
    // checked.
    if (type == null) {
      type = "";
    }
    int checkid;
    // Unknown codes also check "all", but the unknown string itself is still saved and restored.
    switch (type) {
      case "":
        checkid = R.id.gw_topic_fc_all;
        break;
      case "0":
        checkid = R.id.gw_topic_fc_report;
        break;
      case "1":
        checkid = R.id.gw_topic_fc_contact;
        break;
      case "2":
        checkid = R.id.gw_topic_fc_consult;
        break;
      default:
        checkid = R.id.gw_topic_fc_all;
        break;
    }
    ((RadioGroup) dlg.findViewById(R.id.gw_topic_radio_group)).check(checkid);
    String keyword = this.getArguments().getString("keyword");
    final EditText editText = (EditText) dlg.findViewById(R.id.gw_topic_fc_edittext);
    // Set before the text watcher is attached; restoreState below copies the keyword into the
    // working field instead.
    editText.setText(keyword);

    this.savedDepartmentIndex = position;
    this.savedType = type;
    this.savedKeyword = keyword;
    // Without this call, submitting unchanged criteria would send the field defaults instead of
    // the argument values.
    restoreState(position, type, keyword);

    // Radio changes are wired as click listeners, which check() above does not trigger, so
    // typeFilter changes only when a button is tapped.
    departmentSelectSample.setOnClickListener(
      (v) -> this.showDepartmentDialog(
        dlg,
        departmentAdapter,
        position,
        departmentSelectSample,
        v
      )
    );
    ((RadioButton) dlg.findViewById(R.id.gw_topic_fc_all)).setOnClickListener(
      (v) -> this.setTypeAll(v)
    );
    ((RadioButton) dlg.findViewById(R.id.gw_topic_fc_report)).setOnClickListener(
      (v) -> this.setTypeReport(v)
    );
    ((RadioButton) dlg.findViewById(R.id.gw_topic_fc_contact)).setOnClickListener(
      (v) -> this.setTypeContact(v)
    );
    ((RadioButton) dlg.findViewById(R.id.gw_topic_fc_consult)).setOnClickListener(
      (v) -> this.setTypeConsult(v)
    );

    editText.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // Copies the whole text on each change, so keyword mirrors the box after every edit.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          TopicSearchDialog.this.keyword = editText.getText().toString();
        }
      });
    ((Button) dlg.findViewById(R.id.gw_topic_fc_positive_button)).setOnClickListener(
      (v) -> this.submitSearch(v)
    );
    return dlg;
  }

}
