/*
 * Handles long presses on the daily list. It stores the pressed item's packed id on the controller
 * and then builds an AlertDialog whose entries depend on what was pressed. Group rows and
 * placeholder child rows (empty TIME) get a single new-schedule entry. Scheduled rows get detail,
 * edit and delete entries according to their permissions, and the position of each entry is
 * recorded in groupIndex, childIndex and childAction. ChildActionDialogListener reads those
 * positions back when an entry is tapped.
 */
package jp.ne.lanretix.ks.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.HashMap;

import app.list.ColorizedExpandableAdapter;

/*
 * スケジュールダイアログを表示
 */
public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	// 本体
	final GwScheduleDaily.DailyController controller;
	// 詳細の項目位置
	int groupIndex = -1;
	// 編集の項目位置
	int childIndex = -1;
	// 削除の項目位置
	int childAction = -1;

	/*
	 * @param controller	画面制御クラスのインスタンス
	 */
	public ItemLongClickListener(GwScheduleDaily.DailyController controller) {
		this.controller = controller;
		this.groupIndex = -1;
		this.childIndex = -1;
		this.childAction = -1;
	}

	/*
	 * 本体のクリック位置情報を取得，ダイアログ生成
	 *
	 * @param parent		対象のリストの親
	 * @param view			クリックされた対象
	 * @param position		選択アイテムの位置
	 * @param itemId		選択アイテムのID
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long itemId) {
		// AlertDialog
		AlertDialog.Builder builder;
		// Assumes the list is an ExpandableListView backed by ColorizedExpandableAdapter, as set
		// up by bindScheduleList.
		final ColorizedExpandableAdapter adapter = (ColorizedExpandableAdapter) ((ExpandableListView) parent).getExpandableListAdapter();

		// 前後動作共通の項目
		controller.setListItemId(itemId);

		// isGroup tells from the packed id whether a member header or a schedule row was pressed.
		if (adapter.isGroup(itemId)) {
			// グループ選択
			builder = new AlertDialog.Builder(controller.getActivity());
			builder.setTitle(controller.getScheduleData().getTitle());

			final String[] actionList = {controller.getOuterInstance().getString(R.string.common_new)};
			builder.setNegativeButton(controller.getOuterInstance().getString(R.string.common_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			builder.setItems(actionList, new GroupNewDialogListener(this));
		} else {
			// 子選択
			builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle(controller.getScheduleData().getTitle());

			// 表示予定のポジションを取得
			int gPosition = controller.getListAdapter().getGroupIndex(controller.getListItemId());
			int cPosition = controller.getListAdapter().getChildIndex(controller.getListItemId());
			HashMap<String, String> child = (HashMap<String, String>) controller.getOuterInstance().getListView().getExpandableListAdapter().getChild(gPosition, cPosition);

			// An empty TIME is the placeholder row of a member with no schedules.
			if (child.get("TIME").equals("")) {
				// 空欄を選んだ場合は新規のダイアログのみ
				final String[] actionList = {controller.getOuterInstance().getString(R.string.common_new)};
				builder.setNegativeButton(controller.getOuterInstance().getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
				// 項目の指定を追加
				builder.setItems(actionList, new ChildNewDialogListener(this));
			} else {
				String view_ = child.get("VIEW");		// 閲覧権
				String edit_ = child.get("EDIT");		// 編集権
				String delete_ = child.get("DELETE");	// 削除権

				// 前回の項目位置をリセット
				groupIndex = -1;
				childIndex = -1;
				childAction = -1;

				StringBuilder actions = new StringBuilder();	// アクション一覧
				if (view_.equals("true")) {
					// 詳細
					actions.append(controller.getOuterInstance().getString(R.string.gw_schedule_detail));
					groupIndex = 0;
				}
				if (edit_.equals("true")) {
					// 編集
					if (!actions.toString().equals("")) {
						actions.append(",");
					}
					actions.append(controller.getOuterInstance().getString(R.string.common_edit));
					// Edit comes right after detail when detail is shown, so its position is 1;
					// otherwise it is 0.
					childIndex = groupIndex == 0 ? 1 : 0;
				}
				if (delete_.equals("true")) {
					// 削除
					if (!actions.toString().equals("")) {
						actions.append(",");
					}
					actions.append(controller.getOuterInstance().getString(R.string.common_delete));
					// Delete's position is the number of entries before it. View, edit and delete
					// all true gives 0, 1 and 2. With only edit and delete, childIndex is 0 and
					// childAction is 1.
					childAction = (groupIndex == 0 ? 1 : 0) + (childIndex >= 0 ? 1 : 0);
				}

				// アクション一覧を作成
				String[] actionList = actions.toString().split(",");
				builder.setNegativeButton(controller.getOuterInstance().getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
				builder.setItems(actionList, new ChildActionDialogListener(this));

				// A row with no permissions gets a toast instead of a dialog.
				if (actions.length() <= 0) {
					// 権限がない場合はそれを通知
					Toast.makeText(controller.getActivity(), "操作する権限がありません", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}

		builder.create().show();
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
}
