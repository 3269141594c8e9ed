/*
 * Shows the About page: a logo, a list of text items from the presenter and an optional share menu
 * item. onCreate sets up the list's scrolling layout manager. onStart subscribes to the presenter
 * and builds the logo styling and the adapter. onResume schedules a one-time slow auto-scroll to
 * the last item, and onStop unsubscribes and cancels that scroll. Tapping an item opens the URL
 * the presenter returns for its position.
 */
package com.lanvino.voip.ui.v2.screens;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.AboutScreenPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.v2_about_screen_layout)
@Menu(R.menu.share_menu)
public class AboutScreen extends AbstractScreen<AboutScreenPresenter> implements OnRecyclerItemClickListener {

    private static final String TAG = AboutScreen.class.getSimpleName();
    /**
     * Set by the first run of mScroller and never cleared, so the auto-scroll happens at most once
     * per screen instance, even though onResume posts it on every resume.
     */
    private boolean mAutoScrollStarted;

    private final static float SLOW_SCROLL_SPEED = 3000f;

    @Inject(col = false, id = R.id.v2_about_screen_list)
    private RecyclerView mRecyclerView;

    @Inject(fore = ESetting.ColorAboutText, id = R.id.v2_about_screen_company_logo, tag = 0)
    private ImageView mLogoImage;

    /**
     * Bundle key: when the saved state holds true under it, onCreate hides the toolbar.
     */
    public static final String HIDE_TOOLBAR_KEY = "hideToolbar";
    private ScrollLinearLayoutManager mLayoutManager;


    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent presenterEvent) {
    }

    @NonNull
    @Override
    public Class<? extends AboutScreenPresenter> getPresenterClass() {
        return AboutScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tAbout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(HIDE_TOOLBAR_KEY)) {
                getToolbar().setVisibility(View.GONE);
            }
        }
         
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Applies SLOW_SCROLL_SPEED to the custom layout manager, which mScroller later drives
        // through smoothScrollToPosition.
        mLayoutManager.setSpeed(SLOW_SCROLL_SPEED);
    }


    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        Log.i(TAG, "onStart");
        getPresenter().subscribe(this);

        // Colors
        int textColor = Coloring.get().decodeColor(getPresenter().getAboutTextColor());

        // Config
        RemoteBitmapUtils.insertRuntimeBranded(mLogoImage, ESetting.RuntimeBrandingAboutLogo, R.drawable.company_logo);

        // Apply styles
        if (getPresenter().isUseRawLogoImages()) {
            // Tints the logo with the decoded About text color only when the presenter reports raw
            // logo images; otherwise the branded image keeps its own colors.
            mLogoImage.setColorFilter(textColor);
        }

        // A new adapter is built on every start, so it picks up the current text color and data
        // provider.
        AboutListAdapter adapter = new AboutListAdapter(mRecyclerView, R.layout.about_text_item, textColor);
        adapter.setOnItemClickListener(this);
        adapter.setDataProvider(getPresenter().getAboutDataProvider());
        mRecyclerView.setAdapter(adapter);

        // Rebuilds the menu so updateMenuItems can drop the share item according to the
        // presenter's social media setting.
        invalidateMenu();
    }

    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        getPresenter().unsubscribe();
        // Cancels a scroll posted in onResume that has not run yet, so it cannot fire after the
        // presenter is unsubscribed.
        removeCallbacks(mScroller);
    }

    @Override
    public void onItemClick(View view, int position) {
        Uri uri = getPresenter().getUrl(position);
        // Positions without a URL get null from the presenter and are ignored.
        if (uri != null) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        }
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, @Nullable String inflationKey) {
        if (!getPresenter().getSocialMediaVisibility()) {
            menu.removeItem(R.id.menu_share);
        }

        super.updateMenuItems(menu, inflationKey);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Whichever item is clicked, a plain-text ACTION_SEND intent carrying the share text is
        // started before the click goes to the base class.
        Log.i(TAG, "Share intent fire");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareTwitterText));

        shareIntent.setType("text/plain");
        getActivity().startActivity(shareIntent);

        return super.onMenuItemClick(item);
    }

    private Runnable mScroller = new Runnable() {
        @Override
        public void run() {
            if (!mAutoScrollStarted) {
                // Targets the last list position, taken from the data provider's item count; e.g.
                // 12 items scrolls to position 11.
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, getPresenter().getAboutDataProvider().getItemsCount() - 1);
                mAutoScrollStarted = true;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Delays the auto-scroll by 200 ms after resume; mAutoScrollStarted limits it to the first
        // run.
        post(mScroller, 200);
    }

    @Override
    public void onDestroy(boolean isFinishing) {
        Log.i(TAG, "onDestroy");
        super.onDestroy(isFinishing);
    }
}
