package jp.ne.lanretix.ks.android;

import android.content.DialogInterface;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener{

	private final CommentRemoveListener removeListener;
	
	public ConfirmDeleteListener(CommentRemoveListener target) {

		removeListener = target;
	}

	@Override
	public void onClick(DialogInterface di, int button) {

		// Same reload gate as navigation: a second OK, or OK during a load, is ignored. Clearing
		// the flag blocks gated actions until a topic renders again.
		if (GwTopicView.isReloadPending(removeListener.controller.getTopicView())) {
			GwTopicView.setReloadPending(removeListener.controller.getTopicView(), false);
			String topicId = removeListener.controller.getTopic().getTopicId();
			String commentId = removeListener.selectedTag.getCommentId();
			removeListener.controller.deleteComment(topicId, commentId);

		}
	}
}
