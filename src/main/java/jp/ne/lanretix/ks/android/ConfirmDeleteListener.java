/*
 * Runs a comment deletion once the user presses OK in the dialog that CommentRemoveListener opens,
 * using the controller and the comment ID or tag that listener kept from the click. A topic
 * controller takes the topic path; otherwise the message controller is used. Each path clears its
 * view's pending flag before deleting, so a repeated confirm does nothing.
 */
package jp.ne.lanretix.ks.android;

import android.content.DialogInterface;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	/** 削除ボタンリスナー */
	private final CommentRemoveListener listener;

	public ConfirmDeleteListener(CommentRemoveListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.listener.topicController != null) {
			if (GwTopicView.isReloadPending(listener.topicController.getTopicView())) {
				GwTopicView.setReloadPending(listener.topicController.getTopicView(), false);
				String topicId = listener.topicController.getTopic().getTopicId();
				String commentId = listener.selectedTag.getCommentId();
				listener.topicController.deleteComment(topicId, commentId);

			}
			return;
		}
		GwMessageView messageView = this.listener.controller.getMessageView();
		if (messageView.needReload) {
			messageView.needReload = false;
			String messageId = this.listener.controller.messageData.getMessageId();
			this.listener.controller.deleteComment(messageId, this.listener.selectedCommentId);
		}
	}
}
