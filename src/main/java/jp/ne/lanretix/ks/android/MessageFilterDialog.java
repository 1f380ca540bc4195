/*
 * Lets the user filter messages by read state and by flag state, each held as an int from 0 to 2.
 * The arguments carry status strings. restoreState turns these into the ints, and onCreateDialog
 * checks the matching radio buttons. Button taps change the ints directly, and the positive button
 * sends both to the listener taken from the target fragment or the activity. Cancelling converts
 * the status strings saved at creation back into the ints.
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

public class MessageFilterDialog extends DialogFragment {
  public interface OnFilterListener {
    void onFilter(int readFilter, int flagFilter, Intent data);
  }

  public OnFilterListener listener;

  /**
   * Status strings as applied at creation, including the unread override, kept for onCancel.
   */
  public String savedReadStatus;

  public String savedFlagStatus;

  /**
   * Read filter: 0 all, 1 unread, 2 read; flag filter: 0 all, 1 flagged, 2 not flagged, matching
   * the button handlers below.
   */
  public int readFilter;

  public int flagFilter;

  public MessageFilterDialog() {
  }

  private void setReadFilter(int filter) {
    this.readFilter = filter;
  }

  private void setFlagFilter(int filter) {
    this.flagFilter = filter;
  }

  /**
   * Read status "0" becomes 1 (unread) and "1" becomes 2 (read); the empty string and any other
   * value become 0 (all).
   */
  public final void restoreState(String readFilter, String flagFilter) {
    switch (readFilter) {
      case "0":
        this.readFilter = 1;
        break;
      case "1":
        this.readFilter = 2;
        break;
      case "":
      default:
        this.readFilter = 0;
    }
    // "0" (not flagged) maps to filter 2, "1" (flagged) to filter 1
    switch (flagFilter) {
      case "0":
        this.flagFilter = 2;
        break;
      case "1":
        this.flagFilter = 1;
        break;
      case "":
      default:
        this.flagFilter = 0;
    }
  }

  public final void setListener(Object obj) {
    if (obj instanceof OnFilterListener) {
      this.listener = (OnFilterListener) obj;
    }
  }

  /**
   * Runs on cancel only, so taps made before cancelling are undone; the listener is not called.
   */
  public void onCancel(DialogInterface dialog) {
    restoreState(this.savedReadStatus, this.savedFlagStatus);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    Object caller = null;
    if (getTargetFragment() != null) {
      caller = getTargetFragment();
      setListener(caller);
    } else if (getActivity() != null){
      caller = getActivity();
      setListener(caller);
    }

    dlg.setTitle("GwMessageDialog");
    dlg.setContentView(R.layout.gw_message_list_dialog);

    // Missing status arguments default to the empty string, which selects the "all" buttons.
    boolean mIsStatus = this.getArguments().getBoolean("mIsStatus", false);
    String readStatus = this.getArguments().getString("mReadStatus", "");
    String flagStatus = this.getArguments().getString("mFlagStatus", "");

    RadioGroup readButtonGroup = dlg.findViewById(R.id.read_button_group);
    RadioGroup flagButtonGroup = dlg.findViewById(R.id.flag_button_group);
    // The status flag forces the unread filter. Setting readStatus to "0" here makes the button,
    // restoreState and the saved value agree.
    if (mIsStatus) {
      readStatus = "0";
      this.readFilter = 1;
    }
    int readButtonId;
    switch (readStatus) {
      case "0":
        readButtonId = R.id.unread_button;
        break;
      case "1":
        readButtonId = R.id.read_button;
        break;
      case "":
      default:
        readButtonId = R.id.all_read_button;
    }
    int flagButtonId;
    switch (flagStatus) {
      case "0":
        flagButtonId = R.id.not_flag_button;
        break;
      case "1":
        flagButtonId = R.id.flag_button;
        break;
      case "":
      default:
        flagButtonId = R.id.all_flag_button;
    }
    // check() does not call the buttons' click listeners, so the filter ints are set from the
    // statuses here and afterwards change only when a button is tapped.
    readButtonGroup.check(readButtonId);
    flagButtonGroup.check(flagButtonId);
    restoreState(readStatus, flagStatus);

    // Saved after any override, so cancelling returns to the forced unread state rather than to
    // the raw argument.
    this.savedReadStatus = readStatus;
    this.savedFlagStatus = flagStatus;

    RadioButton allReadButton = dlg.findViewById(R.id.all_read_button);
    allReadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setReadFilter(0);
      }
    });
    RadioButton unreadButton = dlg.findViewById(R.id.unread_button);
    unreadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setReadFilter(1);
      }
    });
    RadioButton readButton = dlg.findViewById(R.id.read_button);
    readButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setReadFilter(2);
      }
    });
    RadioButton allFlagButton = dlg.findViewById(R.id.all_flag_button);
    allFlagButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setFlagFilter(0);
      }
    });
    RadioButton flagButton = dlg.findViewById(R.id.flag_button);
    flagButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setFlagFilter(1);
      }
    });
    RadioButton notFlagButton = dlg.findViewById(R.id.not_flag_button);
    notFlagButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setFlagFilter(2);
      }
    });

    Button positiveButton = dlg.findViewById(R.id.positive_button);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra("buttonTapped", true);
        // Sends the current ints with an Intent flagged buttonTapped, then closes the dialog.
        MessageFilterDialog.this.listener.onFilter(readFilter, flagFilter, data);
        dismiss();
      }
    });
    return dlg;
  }
}
