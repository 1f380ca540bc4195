/*
 * Lets the user pick a single report status filter in a dialog: unspecified, unconfirmed or
 * confirmed, held as 0, 1 or 2. The listener is looked up on the parent fragment first, then on
 * the activity. onCreateDialog checks the button matching the "status" argument and sets
 * statusFilter through restoreState. Taps change statusFilter, and the positive button sends it to
 * the listener. Cancelling restores it from the status saved at creation.
 */
package jp.ne.lanretix.ks.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

public class ReportFilterDialog extends DialogFragment {

  public interface OnStatusListener {
    void onStatus(int status, Intent data);
  }

  public OnStatusListener listener;

  public String savedStatus;

  /**
   * 0 unspecified, 1 unconfirmed, 2 confirmed, matching the three button handlers.
   */
  public int statusFilter;

  public ReportFilterDialog() {
  }

  private void selectUnspecified(View v) {
    this.statusFilter = 0;
  }

  private void selectUnconfirmed(View v) {
    this.statusFilter = 1;
  }

  private void selectConfirmed(View v) {
    this.statusFilter = 2;
  }

  /**
   * "0" becomes 1 (unconfirmed) and "1" becomes 2 (confirmed); the empty string and any other
   * value become 0.
   */
  public final void restoreState(String status) {
    switch (status) {
      case "0":
        this.statusFilter = 1;
        break;
      case "1":
        this.statusFilter = 2;
        break;
      case "":
      default:
        this.statusFilter = 0;
    }
  }

  public final void setListener(Object obj) {
    if (obj instanceof OnStatusListener) {
      this.listener = (OnStatusListener) obj;
    }
  }

  /**
   * Sends the current filter with an Intent flagged buttonTapped, then closes the dialog.
   */
  private void submitFilter(View v) {
    Intent data = new Intent();
    data.putExtra("buttonTapped", true);
    this.listener.onStatus(this.statusFilter, data);
    dismiss();
  }

  /**
   * Runs on cancel only, so taps made before cancelling are undone without calling the listener.
   */
  public void onCancel(DialogInterface dialog) {
    restoreState(this.savedStatus);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    Object caller = null;
    // Unlike a target fragment, the parent fragment is the one that hosts this dialog as a child.
    if (getParentFragment() != null) {
      caller = getParentFragment();
      setListener(caller);
    } else if (getActivity() != null){
      caller = getActivity();
      setListener(caller);
    }

    dlg.setTitle("GwReportDialog");
    dlg.setContentView(R.layout.gw_report_list_dialog);

    boolean mIsStatus = this.getArguments().getBoolean("mIsStatus", false);
    String status = this.getArguments().getString("status", "");
    RadioGroup buttonGroup = (RadioGroup) dlg.findViewById(R.id.button_group);
    // The status flag forces "0", so the unconfirmed button is checked, statusFilter becomes 1,
    // and cancelling also returns to it.
    if (mIsStatus) {
      status = "0";
      this.statusFilter = 1;
    }
    int checkid;
    switch (status) {
      case "":
        checkid = R.id.unspecified_button;
        break;
      case "0":
        checkid = R.id.unconfirmed_button;
        break;
      case "1":
        checkid = R.id.confirmed_button;
        break;
      default:
        checkid = R.id.unspecified_button;
    }
    // check() does not call the click listeners, so statusFilter is set from status here and
    // afterwards changes only when a button is tapped.
    buttonGroup.check(checkid);
    restoreState(status);

    // Taken after any override, so the snapshot matches what the dialog first showed.
    this.savedStatus = status;

    ((RadioButton) dlg.findViewById(R.id.unspecified_button)).setOnClickListener(
      (v) -> this.selectUnspecified(v)
    );
    ((RadioButton) dlg.findViewById(R.id.unconfirmed_button)).setOnClickListener(
      (v) -> this.selectUnconfirmed(v)
    );
    ((RadioButton) dlg.findViewById(R.id.confirmed_button)).setOnClickListener(
      (v) -> this.selectConfirmed(v)
    );
    ((Button) dlg.findViewById(R.id.positive_button)).setOnClickListener(
      (v) -> this.submitFilter(v)
    );
    return dlg;
  }
}
