/*
 * An AlertDialog with a custom layout of a spinner and a text line, whose message can be set
 * before or after the dialog is created.
 */
package app.event;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.lanretix.ks.android.R;

public class ProgressDialog extends AlertDialog {

  public TextView messageView;
  public ProgressBar spinner;
  public Context dialogContext;
  public View contentView;
  public CharSequence pendingMessage;


  public ProgressDialog(Context mContext) {
    super(mContext);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The views are built here rather than in the constructor, so until this point setMessage only
    // stores the text.
    dialogContext = super.getContext();
    contentView = LayoutInflater.from(dialogContext).inflate(R.layout.dialog_progress, null);
    spinner = (ProgressBar)contentView.findViewById(R.id.pw_spinner);
    messageView = (TextView)contentView.findViewById(R.id.progress_message);

    // The custom view is installed before super.onCreate so that the alert dialog builds around
    // it.
    setView(contentView);

    if (pendingMessage != null) {
      setMessage(pendingMessage);
    }
    super.onCreate(savedInstanceState);
  }

  // Before onCreate the views do not exist yet, so the message is kept until then
  @Override
  public void setMessage( CharSequence message) {
    // A non-null spinner reference serves as the sign that onCreate has run and messageView
    // exists.
    if (spinner != null) {
      messageView.setText(message);
    } else {
      pendingMessage = message;
    }

  }
}
