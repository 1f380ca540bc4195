/*
 * Handles the single new-schedule entry of the dialog shown for a group (member) row: position 0
 * closes the dialog and opens a new schedule through the controller.
 */
package jp.ne.lanretix.ks.android;

import android.content.DialogInterface;

/*
 * スケジュールグループの項目クリック時動作
 */
public class GroupNewDialogListener implements DialogInterface.OnClickListener {
	// 本体
	private final ItemLongClickListener owner;

	/*
	 * コンストラクタ
	 *
	 * @param owner	本体のクリック位置情報
	 */
	public GroupNewDialogListener(ItemLongClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			dialog.dismiss();
			this.owner.controller.openNewSchedule();
		}
	}
}
