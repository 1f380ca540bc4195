/*
 * Handles a tap in the action dialog that ItemLongClickListener builds for a scheduled child row.
 * It finds that row again from the item id stored on the controller and reads its "ID". It then
 * maps the tapped position to detail, edit or delete using the slot indexes the owner recorded.
 * Those positions shift with the row's permissions, so the owner must set groupIndex, childIndex
 * and childAction before this dialog is shown.
 */
package jp.ne.lanretix.ks.android;

import android.content.DialogInterface;

import java.util.HashMap;

/*
 * スケジュール操作項目クリック時動作
 */
public class ChildActionDialogListener implements DialogInterface.OnClickListener {
	// 本体
	private final ItemLongClickListener owner;

	/*
	 * コンストラクタ
	 *
	 * @param owner	本体のクリック位置情報
	 */
	public ChildActionDialogListener(ItemLongClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// スケジュールIDを取得
		int gPosition = owner.controller.getListAdapter().getGroupIndex(owner.controller.getListItemId());
		int cPosition = owner.controller.getListAdapter().getChildIndex(owner.controller.getListItemId());
		HashMap<String, String> child = (HashMap<String, String>) owner.controller.getOuterInstance().getListView().getExpandableListAdapter().getChild(gPosition, cPosition);
		String scheduleId = child.get("ID");

		// which is the tapped entry's position. For example, with only edit and delete allowed,
		// childIndex is 0 and childAction is 1, so position 0 edits and position 1 asks for
		// delete.
		switch (which) {
		case 0:
			// 先頭の(詳細 or 編集 or 削除)
			dialog.dismiss();

			if (owner.groupIndex == 0) {
				// 詳細
				String xml = owner.controller.getDetailXml(scheduleId);
				if (xml != null && !xml.equals("")) {
					owner.controller.openScheduleView(scheduleId, xml);
				}
				return;
			}

			if (owner.childIndex == 0) {
				// 編集
				owner.controller.getOuterInstance().getDailyController().openEditSchedule(scheduleId);
				return;
			}

			if (owner.childAction == 0) {
				// 削除
				owner.controller.getOuterInstance().getDailyController().showDeleteConfirm(scheduleId);
				return;
			}

			break;
		case 1:
			// 編集 or 削除
			dialog.dismiss();
			if (owner.childIndex == 1) {
				// 編集
				owner.controller.getOuterInstance().getDailyController().openEditSchedule(scheduleId);
				return;
			}

			if (owner.childAction == 1) {
				// 削除
				owner.controller.getOuterInstance().getDailyController().showDeleteConfirm(scheduleId);
				return;
			}

			break;
		case 2:
			// 削除
			dialog.dismiss();
			if (owner.childAction == 2) {
				// 削除
				owner.controller.getOuterInstance().getDailyController().showDeleteConfirm(scheduleId);
				return;
			}

			break;
		default:
			dialog.dismiss();
			break;
		}
	}
}
