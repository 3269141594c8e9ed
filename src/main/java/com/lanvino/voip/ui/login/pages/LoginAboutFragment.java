package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Layout(R.layout.about_screen_layout)
public class LoginAboutFragment extends PageFragmentFeatureX implements
		ISimpleDataProvider<AboutText>,
		OnRecyclerItemClickListener,
		View.OnClickListener {
	private final static String TAG = LoginAboutFragment.class.getSimpleName();

	private RecyclerView mRecyclerView;
	private ImageView mLogoImage;

	private AboutListAdapter mAdapter;
	private ScrollLinearLayoutManager mLayoutManager;
	private Handler mHandler;

	/**
	 * Rows served to the adapter through getItemsCount and getItemAt; the order initData adds them
	 * in is the display order.
	 */
	private List<AboutText> mData = new LinkedList<AboutText>();
	/**
	 * Raw setting values are kept here so onItemClick can match a tapped row's text against them
	 * and build the intent URI.
	 */
	private String mAboutUrl1;
	private String mAboutUrl2;
	
	/**
	 * Tint decoded from the ColorAboutText setting and reused for the list text, the main logo and
	 * the co-brand logo.
	 */
	private int mAboutTextColor;
	
	/**
	 * Counts logo taps for the life of the instance and is never reset, so dev mode is requested
	 * only at the seventh tap.
	 */
	private int mDevModeCounter = 0;

	public LoginAboutFragment() {}

	@SuppressLint("ValidFragment")
	public LoginAboutFragment(@NonNull Context context, @NonNull ILoginFlow flow) {
		super(context, flow);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.about_screen_layout, container, false);

		View back = v.findViewById(R.id.screen_toolbar_left);
		back.setVisibility(View.GONE);
		
		// Created in onCreateView, so mScroller runs on the looper of the thread that builds the
		// view.
		mHandler = new Handler();
		mRecyclerView = (RecyclerView) v.findViewById(R.id.about_screen_list);
		mLogoImage = (ImageView) v.findViewById(R.id.about_screen_company_logo);

		// Setup mRecyclerView layout manager and adapter
		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(mLayoutManager);

		ISettingsCtrlActions settings = BriaVoipService.get().GetController().getSettingsCtrl().getEvents();
		mAboutTextColor = Coloring.get().decodeColor( settings.getStr(ESetting.ColorAboutText) );

		mAdapter = new AboutListAdapter(mRecyclerView, R.layout.about_text_item, mAboutTextColor);
		mAdapter.setOnItemClickListener(this);
		
		// Unless raw logo images are required, the layout's logo drawable is recolored with the
		// text tint; otherwise it is left as the layout gives it.
		if (!settings.getBool(ESetting.UseRawLogoImages)) {
			Drawable image = mLogoImage.getDrawable();
			image = Coloring.get().colorDrawable(image, mAboutTextColor);
			mLogoImage.setImageDrawable(image);
		}

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The list is filled before the adapter gets its provider and is attached, so the first
		// bind already sees every row.
		initData();
		updateViews();

		mAdapter.setDataProvider(this);
		mRecyclerView.setAdapter(mAdapter);

		// The speed is set on the custom layout manager that mScroller later uses for its smooth
		// scroll.
		mLayoutManager.setSpeed(3000f);

		mLogoImage.setOnClickListener(this);
	}

	/**
	 * Computes visibility of UI items
	 */
	private void updateViews() {
		IGuiKey coBrandingGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

		// The co-brand logo becomes visible only when its key is Enabled and the view exists;
		// otherwise it keeps the visibility set in the layout.
		if(shouldShow(coBrandingGuiKey) && getView() != null) {
			ImageView coBrandLogo = (ImageView) getView().findViewById(R.id.about_screen_co_brand_logo);
			coBrandLogo.setImageResource(R.drawable.cobrand_logo2);
			coBrandLogo.setColorFilter(mAboutTextColor);
			coBrandLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Computes about text values and fills internal list with items
	 */
	private void initData() {
		// onStart may run more than once; rebuild the list from scratch
		mData.clear();

		IGuiKey aboutCopyrightLicensorsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		IGuiKey aboutCounterpathCopyrightsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		IGuiKey coBrandingGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

		//======================================================================

		String appFullName = Utils.getLongApplicationName()
				+ (Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType) ? "" : (" (" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ')'));

		// With FeatureSimpleVersionInfo off, the version gets a Debug or Release suffix and
		// builtOn holds the build date and SDK; with it on, builtOn stays empty but is still added
		// as the second row.
		String versionStr = LocalString.getStr(R.string.tVersion) + " " + Utils.getFullVersion();
		String builtOn = "";

		if (!Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo)) {
			versionStr += " " + (Utils.isDebug() ? getActivity().getString(R.string.tDebug) : getActivity().getString(R.string.tRelease));
			builtOn = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
		}

		// The first three rows are fixed: the full name, which carries the license type in
		// parentheses unless FeatureHideLicenseType is set, then the build line, then the version.
		mData.add(new AboutText(appFullName));
		mData.add(new AboutText(builtOn));
		mData.add(new AboutText(versionStr));

		//======================================================================

		String copyright =
				LocalString.getStr(R.string.tCopyright) + " "
				+ LocalString.getStr(R.string.tAboutCopyrightDate) + " "
				+ Utils.getLongVendorName() + " "
				+ getActivity().getString(R.string.tAboutAllRights);

		if(shouldShow(aboutCounterpathCopyrightsGuiKey)) {
			copyright = "";
		}

		if (Controllers.get().settings.getBool(ESetting.FeatureGenband)) {
			copyright = LocalString.getStr(R.string.tGenbandAboutCopyrightContent);
		}

		if(shouldShow(aboutCopyrightLicensorsGuiKey)) {
			copyright = LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent));
		}

		if(!TextUtils.isEmpty(copyright)) {
			mData.add(new AboutText(copyright));
		}

		//======================================================================

		mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);

		// A link row is added only when the setting is non-null and not blank. A blank localized
		// label falls back to the URL itself, which onItemClick also matches against.
		if (mAboutUrl1 != null && !mAboutUrl1.trim().isEmpty()) {
			String aboutLabel1 = getString(R.string.tAboutUrl1Label);

			if (aboutLabel1.trim().isEmpty()) {
				aboutLabel1 = mAboutUrl1;
			}

			// Parsing the anchor into a Spanned makes the row's text the label rather than the
			// markup.
			String aboutLink1 = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, aboutLabel1);
			mData.add(new AboutText(Html.fromHtml(aboutLink1)));
		}

		mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);

		// Uses the same steps as the first link, with the second URL and label.
		if (mAboutUrl2 != null && !mAboutUrl2.trim().isEmpty()) {
			String aboutLabel2 = getString(R.string.tAboutUrl2Label);

			if (aboutLabel2.trim().isEmpty()) {
				aboutLabel2 = mAboutUrl2;
			}

			String aboutLink2 = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, aboutLabel2);
			mData.add(new AboutText(Html.fromHtml(aboutLink2)));
		}

		//======================================================================

		if (Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel)) {
			mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libTsc)));
		}

		Map<IGuiKey, EGuiVisibility> visibilities = ClientConfig.get().getGuiVisibilities();
		IGuiKeyMap guiKeyMap = ClientConfig.get().getGuiKeyMap();

		// A notice is dropped only when both preference keys are Hidden and both related settings
		// are off. A missing visibility entry counts as not Hidden. For example, if the Wi-Fi key
		// is Hidden with OPUSFBWifi false but the cellular key has no entry, opusExists is true
		// and the row is shown.
		boolean opusWiFiExists = !(visibilities.get(guiKeyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey)) == EGuiVisibility.Hidden && !Controllers.get().settings.getBool(ESetting.OPUSFBWifi));
		boolean opusExists = !(visibilities.get(guiKeyMap.getGuiKey(R.string.OPUSFB_PrefKey)) == EGuiVisibility.Hidden && !Controllers.get().settings.getBool(ESetting.OPUSFBCell));

		if (opusExists || opusWiFiExists) {
			mData.add(new AboutText(LocalString.getStr(R.string.tAbout_opusCodec)));
		}

		// These rows are always added, in this order.
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_libSrtp)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_openSsl)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_gsmCodec)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_silkCodec)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebRtc)));
		mData.add(new AboutText(LocalString.getStr(R.string.tAbout_WebSocket)));

		//========================================================================

		if(shouldShow(aboutCounterpathCopyrightsGuiKey) || shouldShow(coBrandingGuiKey)) {
			mData.add(new AboutText(LocalString.getStr(R.string.tAboutCounterPathCopyRights)));
		}
	}

	/**
	 * A null visibility, or any value other than Enabled, counts as not shown.
	 */
	public Boolean shouldShow(IGuiKey guiKey) {
		EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(guiKey);

		if(guiVis != null && guiVis == EGuiVisibility.Enabled) {
			return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		mDevModeCounter++;

		if (mDevModeCounter == 7) {
			ClientConfig.get().allowDevMode(true);
			Toast.makeText(getActivity(), "Dev mode ENABLED!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The runnable is posted on every resume, but the mAutoScrollStarted flag lets only its
		// first run scroll.
		mHandler.postDelayed(mScroller, 200);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing pending callbacks keeps a posted scroll from running after destruction.
		mHandler.removeCallbacks(mScroller);
	}

	//==========================================================================

	@Override
	public int getItemsCount() {
		return (mData != null) ? mData.size() : 0;
	}

	@Override
	public AboutText getItemAt(int position) {
		// The position must be in 0..size-1, or the list throws.
		return mData.get(position);
	}

	/**
	 * There is nothing to release here, because initData clears and rebuilds mData on each start.
	 */
	@Override
	public void clean() {}

	@Override
	public void onItemClick(View item, int index) {
		//navigate to web url
		AboutText currentItem = mData.get(index);

		// Only link rows carry a Spanned. The row's plain text is compared with each localized
		// label and with each raw URL, which covers rows whose label fell back to the URL; a match
		// opens that URL.
		if (currentItem.spanned != null) {
			if(String.valueOf(currentItem.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl1Label))
					|| String.valueOf(currentItem.getSpanned()).equals(mAboutUrl1)) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl1));
				startActivity(intent);
			}

			if(String.valueOf(currentItem.getSpanned()).equals(LocalString.getStr(R.string.tAboutUrl2Label))
					|| String.valueOf(currentItem.getSpanned()).equals(mAboutUrl2)) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mAboutUrl2));
				startActivity(intent);
			}
		}
	}

	private Runnable mScroller = new Runnable() {
		@Override
		public void run() {
			// Targets index size-1, so with 12 rows it scrolls to position 11.
			if (!mAutoScrollStarted) {
				// scroll to the last item
				mLayoutManager.smoothScrollToPosition(mRecyclerView, null, mData.size()-1);
				mAutoScrollStarted = true;
			}
		}
	};

	/**
	 * Starts false and is set after the first scroll; nothing clears it, so the auto scroll
	 * happens once per instance.
	 */
	private boolean mAutoScrollStarted;
}
