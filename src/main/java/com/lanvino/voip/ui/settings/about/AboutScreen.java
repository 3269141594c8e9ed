package com.lanvino.voip.ui.settings.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;

import java.util.LinkedList;
import java.util.List;

public class AboutScreen extends BaseScreen implements ISimpleDataProvider<AboutText>, OnRecyclerItemClickListener, View.OnClickListener{

	@Inject(id=R.id.about_screen_list, col=false)
	private RecyclerView mRecyclerView;
	
	/**
	 * Filled only by initData in the constructor. It always holds at least the three identity
	 * rows, so it is never empty once the screen is built.
	 */
	private List<AboutText> mData = new LinkedList<AboutText>();
	
	private ScrollLinearLayoutManager mLayoutManager;

	/**
	 * Decoded once from the ColorAboutText setting, then used for the list adapter and to tint
	 * both logos.
	 */
	private int mAboutTextColor;
	/**
	 * Kept after initData so onItemClick can open the URL that belongs to a tapped link row.
	 */
	private String mAboutUrl1;
	private String mAboutUrl2;
	
	@Inject(id=R.id.about_screen_company_logo, fore=ESetting.ColorAboutText, tag = 0)
	private ImageView mLogoImage;
	/**
	 * Counts logo taps for the life of this screen and is never reset.
	 */
	private int mDevModeCounter = 0;

	/**
	 * Set by the first scroll run, so later refreshes do not start the scroll again.
	 */
	private boolean mAutoScrollStarted;
	
	public AboutScreen(MainActivity act) {
		super(act);
		// mRecyclerView is used right after super(act) returns, so it must already be set by then.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new ScrollLinearLayoutManager(getMainActivity(), ScrollLinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(mLayoutManager);
	
		String colorHex = Controllers.get().settings.getStr(ESetting.ColorAboutText);
		mAboutTextColor = Coloring.get().decodeColor(colorHex);
		
		// Rows are built before the adapter is attached, so the first layout already has every
		// row.
		initData();
		updateViews();
		
		AboutListAdapter aboutListAdapter = new AboutListAdapter(mRecyclerView, R.layout.about_text_item, mAboutTextColor);
		aboutListAdapter.setOnItemClickListener(this);
		aboutListAdapter.setDataProvider(this);
		mRecyclerView.setAdapter(aboutListAdapter);
		
		mLayoutManager.setSpeed(3000);
		
		mToolbarLeft.setTitle(R.string.tAbout);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Loads the branded About logo, falling back to the bundled company logo drawable.
		RemoteBitmapUtils.insertRuntimeBranded(mLogoImage, ESetting.RuntimeBrandingAboutLogo, R.drawable.company_logo);
        // With raw logo images turned off, the logo is tinted in the about text color. Otherwise
        // it keeps its own colors.
        if(!Controllers.get().settings.getBool(ESetting.UseRawLogoImages))
            mLogoImage.setColorFilter(mAboutTextColor);
		
		// Set on every start. A later call replaces the listener rather than adding a second one.
		mLogoImage.setOnClickListener(this);
	}

	// Tapping the logo seven times enables developer mode
	@Override
	public void onClick(View v) {
		// Only the seventh tap fires. Taps after that raise the count but show no further toast.
		mDevModeCounter++;
		if(mDevModeCounter == 7){
			ClientConfig.get().allowDevMode(true);
			Toast.makeText(getMainActivity(), "Dev mode ENABLED!", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Posted on each refresh, but mAutoScrollStarted makes only the first run scroll.
		mHandler.postDelayed(mScroller, 200);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a scroll that is still pending so it cannot run after the screen is destroyed.
		mHandler.removeCallbacks(mScroller);
	}

	private Runnable mScroller = new Runnable(){

		@Override
		public void run() {
			if(!mAutoScrollStarted){
				// Scrolls to the last row. Since mData holds at least three rows, the index is at
				// least 2.
				mLayoutManager.smoothScrollToPosition(mRecyclerView, null,  mData.size()-1);
				mAutoScrollStarted = true;
			}
		}
		
	};
	/**
	 * Created while the screen's fields are set up, so it posts to the looper of the thread that
	 * builds the screen.
	 */
	private Handler mHandler = new Handler();
	
	private void updateViews() {
		IGuiKey coBrandingGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
		
		// The view is changed only when the key is Enabled. Otherwise it keeps the visibility the
		// layout gives it.
		if(shouldShow(coBrandingGuiKey)) {
			ImageView coBrandLogo = (ImageView) getScreenLayout().findViewById(R.id.about_screen_co_brand_logo);
			coBrandLogo.setImageResource(R.drawable.cobrand_logo2);
			coBrandLogo.setColorFilter(mAboutTextColor);
			coBrandLogo.setVisibility(View.VISIBLE);
		}
	}

	private void initData() {
		IGuiKey aboutCopyrightLicensorsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		IGuiKey aboutCounterpathCopyrightsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		IGuiKey coBrandingGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
		
		String appFullName = Utils.getLongApplicationName();
		// Adds " (license type)" after the app name unless the hide-license-type setting is on.
		appFullName += Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType) ? "" :
				" (" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")";
		String versionStr = LocalString.getStr(R.string.tAboutVersion) + " " + Utils.getFullVersion();
		// Stays empty when simple version info is on, yet it is still added as the second row.
		String builtOn = "";

		if(!Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo)){
			// Adding a char to a String joins them as text, giving for example "Version 1.2
			// Release".
			versionStr += (' ' + (Utils.isDebug() ? LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease)));

			builtOn = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
		}
		
		mData.add(new AboutText(appFullName));
		mData.add(new AboutText(builtOn));
		mData.add(new AboutText(versionStr));

		mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);
		// A null or blank URL adds no link row.
		if(mAboutUrl1 != null && !mAboutUrl1.trim().isEmpty()){
			String aboutLabel1 = getMainActivity().getString(R.string.tAboutUrl1Label);
			// A blank label falls back to the URL itself. onItemClick makes the same fallback when
			// it matches a tapped row.
			if(aboutLabel1.trim().isEmpty()){
				aboutLabel1 = mAboutUrl1;
			}
			// Html.fromHtml turns this into text that shows only the label, so the row's visible
			// text is the label or the URL.
			String aboutLink1 = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, aboutLabel1);
			mData.add(new AboutText(Html.fromHtml(aboutLink1)));
		}

		mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);
		if(mAboutUrl2 != null && !mAboutUrl2.trim().isEmpty()){
			String aboutLabel2 = getMainActivity().getString(R.string.tAboutUrl2Label);
			if(aboutLabel2.trim().isEmpty()){
				aboutLabel2 = mAboutUrl2;
			}
			String aboutLink2 = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, aboutLabel2);
			mData.add(new AboutText(Html.fromHtml(aboutLink2)));
		}
		
		String copyright = LocalString.getStr(R.string.tCopyright) + " " + Utils.getLongVendorName() + " " + LocalString.getStr(R.string.tAllRights);
	
		// When this key is Enabled the default line is dropped. The matching notice is added as
		// the final row instead.
		if(shouldShow(aboutCounterpathCopyrightsGuiKey)) {
			copyright = "";
		}	
		if(Controllers.get().settings.getBool(ESetting.FeatureGenband)){
			copyright = LocalString.getStr(R.string.tGenbandAboutCopyrightContent);		
		}
		// When this key is Enabled its branded text replaces whatever the earlier checks set. For
		// example, with both keys Enabled, this text is used and the notice from the other key
		// still ends the list.
		if(shouldShow(aboutCopyrightLicensorsGuiKey)) {
			copyright = LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent));
		}
		
		// A codec row counts as present when its preference is not Hidden or its setting is on. If
		// the visibility lookup yields null, that also differs from Hidden.
		boolean opusWiFiExists = ClientConfig.get().getGuiVisibilities().get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.OPUSFB_Wifi_PrefKey)) != EGuiVisibility.Hidden
				|| Controllers.get().settings.getBool(ESetting.OPUSFBWifi);
			
		boolean opusExists = ClientConfig.get().getGuiVisibilities().get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.OPUSFB_PrefKey)) != EGuiVisibility.Hidden
				|| Controllers.get().settings.getBool(ESetting.OPUSFBCell);
		
		boolean vp8Exists = ClientConfig.get().getGuiVisibilities().get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.VP8_PrefKey)) != EGuiVisibility.Hidden
				|| Controllers.get().settings.getBool(ESetting.VP8);
		
		if(!TextUtils.isEmpty(copyright))
			mData.add(new AboutText(copyright));
		
		if(Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel)){
			mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libTsc)));
		}

		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libyuv)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libSrtp)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_openSsl)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_gsmCodec)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_silkCodec)));
		
		// One notice covers both cellular and Wi-Fi use of the codec.
		if(opusExists || opusWiFiExists){
			mData.add(new AboutText(LocalString.getStr(R.string.tAbout_opusCodec)));
		}
		if(vp8Exists){
			mData.add(new AboutText(LocalString.getStr(R.string.tAbout_vp8content)));
		}
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebSocket)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebRtc)));
		mData.add(new AboutText(getMainActivity().getString(R.string.tAbout_MultiStateView)));

		// This last row is added when either key is Enabled.
		if(shouldShow(aboutCounterpathCopyrightsGuiKey) || shouldShow(coBrandingGuiKey)) {
			mData.add(new AboutText(LocalString.getStr(R.string.tAboutCounterPathCopyRights)));
		}
	}
	
	/**
	 * Only Enabled counts. A null visibility or any other value gives false, so the result is
	 * never null.
	 */
	public Boolean shouldShow(IGuiKey guiKey) {
		EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(guiKey);
		
		return guiVis != null && (guiVis == EGuiVisibility.Enabled);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.about_screen_layout;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AboutScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	public int getItemsCount() {
		// Read by the adapter to size the list.
		return mData != null ? mData.size() : 0;
	}
	@Override
	public AboutText getItemAt(int position) {
		// The adapter supplies the position. On a LinkedList, get walks the list from one end.
		return mData.get(position);
	}

	@Override
	public void clean() {
		
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
		
	}
	
	// Link items are recognised by their text matching the configured link label
	@Override
	public void onItemClick(View item, int index) {
		// The index matches mData, since the adapter reads its rows from this list.
		AboutText currentItem = mData.get(index);
		if(currentItem.spanned != null){
			// A link row is opened only when its whole visible text equals the label string, or the
			// URL when the label is blank. The same text on both links would open both.
			if(String.valueOf(currentItem.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl1Label))
					|| (LocalString.getStr(R.string.tAboutUrl1Label).trim().isEmpty() && String.valueOf(currentItem.getSpanned()).equals(mAboutUrl1))){
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl1));
				getMainActivity().startActivity(intent);
			}	
			if(String.valueOf(currentItem.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl2Label))
					|| (LocalString.getStr(R.string.tAboutUrl2Label).trim().isEmpty() && String.valueOf(currentItem.getSpanned()).equals(mAboutUrl2))){
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl2));
				getMainActivity().startActivity(intent);
			}	
		}
	}
	
}
