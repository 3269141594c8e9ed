/*
 * Shows the presenter's statistics as rows of monospaced title/value views, or a message view when
 * there are no rows. On start the screen subscribes to the presenter and starts it, which turns
 * auto refresh on. On stop it cancels pending updates and then unsubscribes. AUTO_REFRESH_CHANGED
 * rebuilds the menu so the auto-refresh check mirrors the presenter, and CALL_STATS_REFRESH
 * rebuilds the row views. Menu taps call back into the presenter, which fires these events in
 * turn.
 */
package com.lanvino.voip.ui.v2.callstats;

import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.List;

@Layout(R.layout.call_stats)
@Menu(R.menu.call_stats_screen_menu)
public class CallStatsScreen extends AbstractScreen<CallStatsPresenter> {
    private static final String TAG = CallStatsScreen.class.getSimpleName();

    @Inject(R.id.call_stats_container)
    private ScrollView mContainer;
    @Inject(R.id.call_stats_message)
    private TextView mMessage;
    @Inject(R.id.call_stats_data)
    private LinearLayout mStatsList;

    @Override
    @NonNull
    public Class<? extends CallStatsPresenter> getPresenterClass() {
        return CallStatsPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tCallStatistics);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        if (CallStatsPresenter.Events.AUTO_REFRESH_CHANGED.equals(event.getType())) {
            invalidateMenu();
        } else if (CallStatsPresenter.Events.CALL_STATS_REFRESH.equals(event.getType())) {
            refreshCallStats();
        }
    }

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        // Subscribing first means the AUTO_REFRESH_CHANGED event fired inside start() can reach
        // this screen.
        getPresenter().subscribe(this);
        getPresenter().start();
        invalidateMenu();
    }

    @Override
    public void onStop(boolean finishing) {
        // Pending updates are cancelled before unsubscribing, so no queued run fires events once
        // this screen is detached.
        getPresenter().stop();
        getPresenter().unsubscribe();
        super.onStop(finishing);
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, String updateKey) {
        super.updateMenuItems(menu, updateKey);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if (mi.getItemId() == R.id.miCallStatsAutoRefresh) {
                // The check state is always taken from the presenter, not from the item's own
                // toggle.
                mi.setChecked(getPresenter().getAutoRefresh());
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean flag;

        if (menuItem.getItemId() == R.id.miCallStatsAutoRefresh) {
            // Tapping a checked item turns auto refresh off through refresh(), which also runs one
            // last update. Tapping an unchecked item turns it back on.
            if (getPresenter().getAutoRefresh()) {
                getPresenter().refresh();
            } else {
                getPresenter().autoRefresh();
            }
            flag = true;
        } else if (menuItem.getItemId() == R.id.miCallStatsRefresh) {
            // A manual refresh also switches auto refresh off, and the menu check clears through
            // AUTO_REFRESH_CHANGED.
            getPresenter().refresh();
            flag = true;
        } else {
            flag = super.onMenuItemClick(menuItem);
        }

        return flag;
    }

    private void refreshCallStats() {
        List<CallStatsPresenter.CallStatsItem> items = getPresenter().getItems();

        // The list is empty when no call was found, or when no statistics text has been fetched
        // yet.
        if (items.isEmpty()) {
            mMessage.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
            mStatsList.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
            mStatsList.setVisibility(View.VISIBLE);

            // Rows are rebuilt from scratch on every refresh event, so old views are removed
            // first.
            mStatsList.removeAllViews();
            for (CallStatsPresenter.CallStatsItem item : items) {
                // Inflating with a null parent means the item root's layout_* attributes are not
                // applied, and addView gives the row default LinearLayout parameters.
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.call_stats_item, null);
                TextView titleView = (TextView)itemView.findViewById(R.id.item_title);
                TextView valueView = (TextView)itemView.findViewById(R.id.item_value);
                Utils.applyMonoFontToTextView(titleView);
                Utils.applyMonoFontToTextView(valueView);
                titleView.setText(item.title);

                // Rows whose source had no tab show only the title.
                if (item.value != null) {
                    valueView.setVisibility(View.VISIBLE);
                    valueView.setText(item.value);
                } else {
                    valueView.setVisibility(View.GONE);
                }

                mStatsList.addView(itemView);
            }
        }
    }
}
