/*
 * Flips an ExpandableItem's expanded flag on each click, or sets it to a given value through
 * setChecked. After a change it redraws the ListView's visible rows so they reflect the new state.
 */
package app.event;

import android.view.View;
import android.widget.ListView;

import app.list.ExpandableItem;

public class ToggleClickListener implements View.OnClickListener{

    public ExpandableItem toggleState;

    public ListView listView;

    public ToggleClickListener(ExpandableItem toggleState, ListView listView) {
        this.toggleState = toggleState;
        this.listView = listView;
    }

    public void setChecked(boolean isChecked) {
        // Both the update and the redraw are skipped when the flag already matches, so repeated
        // calls with the same value do nothing.
        if (toggleState.isExpanded() != isChecked) {
            toggleState.setExpanded(isChecked);
            listView.invalidateViews();
        }
    }

    @Override
    public void onClick(View view) {
        // Unlike setChecked, a click always changes the flag and always redraws.
        toggleState.setExpanded(!toggleState.isExpanded());
        listView.invalidateViews();
    }
}
