package jp.ne.lanretix.ks.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * コメント削除ボタンにイベントハンドラを登録する。
 * 
 */
class CommentRemoveListener implements View.OnClickListener {

	/** コメントID */
	public String selectedCommentId = "";

	/** コントローラ */
	public final GwMessageView.MessageController controller;

	/**
	 * 削除ボタンにイベントハンドラを登録する。
	 * CommentRemoveListenerのコンストラクタ。
	 * 
	 * @param controller 伝言コントローラ
	 */
	public CommentRemoveListener(GwMessageView.MessageController controller) {
		this.controller = controller;
	}

	/**
	 * コメント削除ボタンが押下された場合、削除確認ダイアログを表示する。
	 * 
	 * @param v 削除ボタンView
	 */
	@Override
	public void onClick(View v) {
		// The comment ID is read from the button's tag at click time and kept for
		// ConfirmDeleteListener.
		this.selectedCommentId = (String)v.getTag();

		/* コメント削除確認メッセージ表示 */
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.controller.activity);
		alertDialog.setTitle(this.controller.activity.getText(R.string.common_confirm).toString());
		alertDialog.setMessage(this.controller.activity.getText(R.string.msg_confirm_delete).toString());

		// Confirming passes this listener along, so the delete uses the comment ID stored at click
		// time.
		alertDialog.setPositiveButton(R.string.common_ok, new ConfirmDeleteListener(this));
		alertDialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int witch) {
			}
		});
		alertDialog.create().show();
	}

}
