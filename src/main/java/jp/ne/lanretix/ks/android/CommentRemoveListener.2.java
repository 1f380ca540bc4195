package jp.ne.lanretix.ks.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A new instance is made for each deletable row. The clicked row's tag is kept in selectedTag so
 * ConfirmDeleteListener deletes that comment, and only after OK.
 */
public class CommentRemoveListener implements View.OnClickListener {

	public GwTopicView.TopicController.CommentTag selectedTag;
	public final GwTopicView.TopicController controller;

	public CommentRemoveListener(GwTopicView.TopicController target) {

		controller = target;
		selectedTag = null;
	}

	@Override
	public void onClick(View v) {

		selectedTag = (GwTopicView.TopicController.CommentTag)v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity());
		builder.setTitle(controller.getActivity().getText(R.string.common_confirm).toString());
		builder.setMessage(controller.getActivity().getText(R.string.msg_confirm_delete).toString());
		builder.setPositiveButton(R.string.common_ok, new ConfirmDeleteListener(this));
		// Cancel only closes the dialog; nothing is deleted.
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int button) {


			}
		});
		builder.create().show();
	}
}
