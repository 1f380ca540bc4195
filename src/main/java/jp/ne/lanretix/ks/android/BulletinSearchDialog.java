/*
 * Collects bulletin search criteria (a folder, title or title-and-body search, all or unread, and
 * a keyword) in a dialog and hands them to a listener. onCreateDialog fills the widgets from the
 * fragment arguments and copies the starting values into the saved* fields. Widget callbacks then
 * update the working fields folderIndex, searchType, unread and keyword. The positive button
 * passes the working fields to the listener taken from the target fragment or the activity.
 * Cancelling copies the saved values back into the working fields. In onCreateDialog, the working
 * fields change only when the unread override applies; otherwise they change through the
 * callbacks, restoreState or onCancel.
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

public class BulletinSearchDialog extends DialogFragment {
  public interface OnSearchListener {
    void onSearch(Intent data, int folderIndex, String searchType, String keyword, String unread);
  }

  /**
   * Assigned only by setListener, and only when the candidate implements OnSearchListener;
   * otherwise it keeps its previous value.
   */
  public OnSearchListener listener;

  public int folderIndex;

  public String searchType;

  public String keyword;

  public String unread;

  /**
   * Holds the picker most recently opened by showFolderDialog, so its item and Cancel callbacks
   * can dismiss it.
   */
  public AlertDialog folderDialog;

  /**
   * The saved* fields are the snapshot taken at the end of onCreateDialog, and onCancel rolls back
   * to it.
   */
  public int savedFolderIndex;

  public String savedSearchType;

  public String savedKeyword;

  public String savedUnread;

  public BulletinSearchDialog() {
  }

  /**
   * Builds a single-choice list over the same adapter as the main dialog. It preselects the index
   * given by the "position" argument, not the current folderIndex, so reopening the picker always
   * highlights the starting folder. Tapping an item stores its adapter index, where 0 is the "not
   * specified" prompt, and shows its text on the button.
   */
  private void showFolderDialog(
    Dialog dlg,
    final ArrayAdapter<String> folderAdapter,
    int position,
    final Button folderSelectSample,
    View v
  ) {
    Context ctx = dlg.getContext();
    AlertDialog.Builder folderBuilder = new AlertDialog.Builder(ctx);
    folderBuilder.setSingleChoiceItems(
      folderAdapter,
      position,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          folderIndex = which;
          folderSelectSample.setText(folderAdapter.getItem(which));
          folderSelectSample.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgray2, null));
          folderDialog.dismiss();
        }
      });
    folderBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          folderDialog.dismiss();
        }
      });
    folderDialog = folderBuilder.create();
    folderDialog.show();
  }

  /**
   * Only the title radio button gives "0"; any other checked id, including the title-and-body
   * button, gives "1".
   */
  private void onSearchTypeChanged(RadioGroup radioGroup, int checkedId) {
    this.searchType = checkedId == R.id.gw_bulletin_fc_title
      ? "0"
      : "1";
  }

  /**
   * The all button gives the empty string; any other checked id gives "1", meaning unread only.
   */
  private void onUnreadChanged(RadioGroup radioGroup, int i) {
    this.unread = i == R.id.gw_bulletin_fc_all
      ? ""
      : "1";
  }

  /**
   * Sends a fresh Intent flagged with fromDialog together with the current working fields, then
   * closes the dialog.
   */
  private void submitSearch(View v) {
    Intent data = new Intent();
    data.putExtra("fromDialog", true);
    this.listener.onSearch(data, this.folderIndex, this.searchType, this.keyword, this.unread);
    dismiss();
  }

  /**
   * Overwrites all four working fields; the saved snapshot is left unchanged.
   */
  public final void restoreState(int folderIndex, String searchType, String keyword, String unread) {
    this.folderIndex = folderIndex;
    this.searchType = searchType;
    this.keyword = keyword;
    this.unread = unread;
  }

  public final void setListener(Object obj) {
    if (obj instanceof OnSearchListener) {
      this.listener = (OnSearchListener) obj;
    }
  }

  /**
   * Runs when the dialog is cancelled (for example with back), not when dismiss() is called after
   * a search, so edits made before cancelling are discarded.
   */
  public void onCancel(DialogInterface dialog) {
    restoreState(this.savedFolderIndex, this.savedSearchType, this.savedKeyword, this.savedUnread);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The first non-null of getTargetFragment() and getActivity() is offered to setListener.
    Object caller = null;
    if (getTargetFragment() != null) {
      caller = getTargetFragment();
      setListener(caller);
    } else if (getActivity() != null){
      caller = getActivity();
      setListener(caller);
    }

    Dialog dlg = super.onCreateDialog(savedInstanceState);
    dlg.setContentView(R.layout.gw_bulletin_list_dialog);

    // The button acts as a fake spinner: tapping it opens the folder picker, and its text shows
    // the current choice.
    final Button folderSelectSample = (Button) dlg.findViewById(R.id.gw_bulletin_fc_folder_select_sample);
    final ArrayAdapter<String> folderAdapter =
      new ArrayAdapter<String>(dlg.getContext(), R.layout.custom_spinner_item);
    Context ctx = dlg.getContext();
    String prompt = ctx.getResources().getText(R.string.gw_bulletin_fc_notspecify).toString();
    // The prompt sits at adapter index 0, so folderList item k lands at index k+1; for example,
    // position 2 shows folderList.get(1), and position 0 shows the prompt.
    folderAdapter.add(prompt);
    ArrayList<String> folderList = getArguments().getStringArrayList("folderList");
    int size = folderList.size();
    for (int i = 0; i < size; ++i) {
      folderAdapter.add(folderList.get(i));
    }
    final int position =  this.getArguments().getInt("position");
    folderSelectSample.setText(folderAdapter.getItem(position));
    folderSelectSample.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgray2, null));
    folderSelectSample.setTextSize(15);
    String searchType = this.getArguments().getString("searchType");
    RadioButton search1 = (RadioButton) dlg.findViewById(R.id.gw_bulletin_fc_title_and_body);
    RadioButton search2 = (RadioButton) dlg.findViewById(R.id.gw_bulletin_fc_title);
    // A null type checks the title-only button, and "1" checks title-and-body; any other value
    // leaves whatever the layout checks by default.
    if (searchType == null) {
      search2.setChecked(true);
    } else if (searchType.equals("1")) {
      search1.setChecked(true);
    }
    String unread = this.getArguments().getString("unread");
    RadioButton unread1 = (RadioButton) dlg.findViewById(R.id.gw_bulletin_fc_all);
    RadioButton unread2 = (RadioButton) dlg.findViewById(R.id.gw_bulletin_fc_unread);
    // The status flag forces unread-only in both the view and the working field. Because
    // savedUnread is taken afterwards, cancelling keeps the forced value.
    if (this.getArguments().getBoolean("mIsBulletinStatus", false)) {
      unread = "1";
      this.unread = unread;
    }
    if (unread.equals("")) {
      unread1.setChecked(true);
    } else if (unread.equals("1")) {
      unread2.setChecked(true);
    }
    String keyword = this.getArguments().getString("keyword");
    final EditText editText = (EditText) dlg.findViewById(R.id.gw_bulletin_fc_edittext);
    // The text watcher is attached later, so this initial text does not reach the keyword field.
    editText.setText(keyword);

    savedFolderIndex = position;
    savedSearchType = searchType;
    savedKeyword = keyword;
    savedUnread = unread;

    // The radio listeners are attached only after the initial setChecked calls, so those calls do
    // not change searchType or unread.
    folderSelectSample.setOnClickListener((v) -> this.showFolderDialog(
      dlg,
      folderAdapter,
      position,
      folderSelectSample,
      v
    ));
    ((RadioGroup) dlg.findViewById(R.id.gw_bulletin_radio_group)).setOnCheckedChangeListener((radioGroup, checkedId) -> this.onSearchTypeChanged(radioGroup, checkedId));
    ((RadioGroup) dlg.findViewById(R.id.gw_bulletin_radio_group_unread)).setOnCheckedChangeListener((radioGroup, i) -> this.onUnreadChanged(radioGroup, i));
    // Copies the whole text on every change, so keyword always mirrors the box after the first
    // edit.
    editText.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          BulletinSearchDialog.this.keyword = editText.getText().toString();
        }
      });
    ((Button) dlg.findViewById(R.id.gw_bulletin_fc_positive_button)).setOnClickListener((v) -> this.submitSearch(v));

    return dlg;
  }
}
