package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * コメント削除ボタンにイベントハンドラを登録する。
 * 伝言（GwMessageView）とトピック（GwTopicView）のコメント削除で使う。
 * A new instance is made for each deletable row. The clicked row's tag is kept (selectedCommentId
 * for a message, selectedTag for a topic) so ConfirmDeleteListener deletes that comment, and only
 * after OK.
 */
public class CommentRemoveListener implements View.OnClickListener {

	/** コメントID（伝言） */
	public String selectedCommentId = "";

	/** コメントのタグ（トピック） */
	public GwTopicView.TopicController.CommentTag selectedTag;

	/** コントローラ（伝言） */
	public final GwMessageView.MessageController controller;

	/** コントローラ（トピック） */
	public final GwTopicView.TopicController topicController;

	/**
	 * 削除ボタンにイベントハンドラを登録する。
	 * CommentRemoveListenerのコンストラクタ。
	 * 
	 * @param controller 伝言コントローラ
	 */
	public CommentRemoveListener(GwMessageView.MessageController controller) {
		this.controller = controller;
		this.topicController = null;
	}

	public CommentRemoveListener(GwTopicView.TopicController target) {

		controller = null;
		topicController = target;
		selectedTag = null;
	}

	/**
	 * コメント削除ボタンが押下された場合、削除確認ダイアログを表示する。
	 * 
	 * @param v 削除ボタンView
	 */
	@Override
	public void onClick(View v) {
		Activity activity;
		if (this.topicController != null) {
			selectedTag = (GwTopicView.TopicController.CommentTag)v.getTag();
			activity = topicController.getActivity();
		} else {
			// The comment ID is read from the button's tag at click time and kept for
			// ConfirmDeleteListener.
			this.selectedCommentId = (String)v.getTag();
			activity = this.controller.activity;
		}

		/* コメント削除確認メッセージ表示 */
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(activity.getText(R.string.common_confirm).toString());
		alertDialog.setMessage(activity.getText(R.string.msg_confirm_delete).toString());

		// Confirming passes this listener along, so the delete uses the comment stored at click
		// time.
		alertDialog.setPositiveButton(R.string.common_ok, new ConfirmDeleteListener(this));
		// Cancel only closes the dialog; nothing is deleted.
		alertDialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int witch) {
			}
		});
		alertDialog.create().show();
	}

}
