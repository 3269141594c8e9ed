/*
 * Builds and serves the rows of the About screen. onCreate reads the two configured URLs and then
 * calls initDataList, which asks each getAbout* method for its row and appends the rows it keeps
 * to mData in display order. The data provider from getAboutDataProvider reads that same list, and
 * getUrl uses it to map a tapped link row back to its URL, so both see every change, including the
 * clears done by the provider's clean() and by onDestroy. Row text comes from string resources,
 * settings flags and GUI visibility keys in the client configuration.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Html;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class AboutScreenPresenter extends AbstractPresenter
{
	/**
	 * Rows in display order, filled by initDataList and emptied by the provider's clean() and by
	 * onDestroy; positions given to getItemAt and getUrl index into this list.
	 */
	private List<AboutText> mData = new LinkedList<AboutText>();
	/**
	 * Read once in onCreate; a null or blank value means the matching link row is left out and
	 * getUrl cannot return it.
	 */
	private String mAboutUrl1;
	private String mAboutUrl2;
	private String versionStr;


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Both URLs must be set before initDataList runs, because getAboutUrl1/2 and the row
		// filter depend on them.
		mAboutUrl1 = Controllers.get().settings.getStr(ESetting.AboutUrl1);
		mAboutUrl2 = Controllers.get().settings.getStr(ESetting.AboutUrl2);
		initDataList();
	}

	public boolean isUseRawLogoImages()
	{
		return !Controllers.get().settings.getBool(ESetting.UseRawLogoImages);
	}

	public String getAboutTextColor()
	{
		return Controllers.get().settings.getStr(ESetting.ColorAboutText);
	}

	public AboutText getAboutAppName()
	{
		// Example: with FeatureHideLicenseType off the row reads as the long name followed by the
		// license type in parentheses, as "Name (Type)"; with it on, the bare long name is used.
		final String appFullName = Utils.getLongApplicationName()
				+ (Controllers.get().settings.getBool(ESetting.FeatureHideLicenseType) ? "" : " (" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + ")");
		return new AboutText(appFullName);
	}

	public AboutText getAboutVersion()
	{
		// Stores the text in versionStr as well as returning it, and getAboutBuiltOn appends to
		// that same field.
		versionStr = getString(R.string.tAboutVersion) + " " + Utils.getFullVersion();
		return new AboutText(versionStr);
	}

	public AboutText getAboutBuiltOn()
	{
		String builtOn = "";
		// With FeatureSimpleVersionInfo on, this method returns an empty-text row rather than
		// null, so initDataList still adds it.
		if (!Controllers.get().settings.getBool(ESetting.FeatureSimpleVersionInfo))
		{
			versionStr += ' ' + (Utils.isDebug() ? getString(R.string.tDebug) : getString(R.string.tRelease));
			builtOn = Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
		}
		return new AboutText(builtOn);
	}

	public AboutText getAboutUrl1()
	{
		String aboutLink1 = "";
		// A null or whitespace-only URL yields a null row, which initDataList skips.
		if (mAboutUrl1 != null && !mAboutUrl1.trim().isEmpty())
		{
			String aboutLabel1 = getString(R.string.tAboutUrl1Label);
			// A blank label resource falls back to the URL itself as link text, and getUrl relies
			// on this same fallback to match the row.
			if(aboutLabel1.trim().isEmpty())
			{
				aboutLabel1 = mAboutUrl1;
			}
			aboutLink1  = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, aboutLabel1);
		}
		// Html.fromHtml turns the anchor into a Spanned whose visible text is the label, so this
		// row carries spanned text rather than plain text.
		return aboutLink1.trim().isEmpty() ? null : new AboutText(Html.fromHtml(aboutLink1));
	}

	public AboutText getAboutUrl2()
	{

		String aboutLink2 = "";
		// Same rules as getAboutUrl1, using the second URL and its own label resource.
		if (mAboutUrl2 != null && !mAboutUrl2.trim().isEmpty())
		{
			String aboutLabel2 = getString(R.string.tAboutUrl2Label);
			if(aboutLabel2.trim().isEmpty())
			{
				aboutLabel2 = mAboutUrl2;
			}
			aboutLink2  = String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, aboutLabel2);

		}
		return aboutLink2.trim().isEmpty() ? null : new AboutText(Html.fromHtml(aboutLink2));
	}

	public AboutText getAboutCopyright()
	{
		IGuiKey aboutCounterpathCopyrightsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		IGuiKey aboutCopyrightLicensorsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");

		String copyright = getString(R.string.tCopyright) + " " + Utils.getLongVendorName() + " " + getString(R.string.tAllRights);

		//Hide the default vendor copyright.
		if (shouldShow(aboutCounterpathCopyrightsGuiKey))
		{
			// If no later branch sets text, the blank result makes the method return null and the
			// row is dropped.
			copyright = "";
		}

		//Partner release: use its standard copyright text
		if(Controllers.get().settings.getBool(ESetting.FeatureGenband))
		{
			copyright = getString(R.string.tGenbandAboutCopyrightContent);
		}

		//Branded release: Use standard Branded Text
		if (shouldShow(aboutCopyrightLicensorsGuiKey))
		{
			// Checked last, so an Enabled licensors key overrides both the partner text and the
			// cleared vendor line.
			copyright = LocalString.getBrandedString(getString(R.string.tBrandedAboutCopyrightContent));
		}


		return copyright.trim().isEmpty() ? null : new AboutText(copyright);
	}

	public AboutText getAboutLibTsc()
	{
		String aboutLibTsc = "";
		if (Controllers.get().settings.getBool(ESetting.FeatureTsmTunnel))
		{
			aboutLibTsc = getString(R.string.tAbout_libTsc);
			
		}
		// Null unless FeatureTsmTunnel is on and the resource text is not blank.
		return aboutLibTsc.trim().isEmpty() ? null : new AboutText(aboutLibTsc);
	}
	
	public boolean getAboutOpusWifiVisibility()
	{
		// True when the Wi-Fi preference key is not Hidden in the GUI visibilities, or when the
		// OPUSFBWifi setting is on; either alone is enough.
		return  (ClientConfig.get().getGuiVisibilities().
				get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.OPUSFB_Wifi_PrefKey))
				!= EGuiVisibility.Hidden) || Controllers.get().settings.getBool(ESetting.OPUSFBWifi);
	}

	public boolean getAboutOpusVisibility()
	{
		// Counterpart of the Wi-Fi check, using the other preference key and the OPUSFBCell
		// setting.
		return  (ClientConfig.get().getGuiVisibilities().
				get(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.OPUSFB_PrefKey))
				!= EGuiVisibility.Hidden) || Controllers.get().settings.getBool(ESetting.OPUSFBCell);
	}
	
	public AboutText getAboutOpusText()
	{
		return  new AboutText(getString(R.string.tAbout_opusCodec));
	}

	public boolean getVisibilityAboutCounterPathCopyRights()
	{
		IGuiKey aboutCounterpathCopyrightsGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		IGuiKey coBrandingGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
		return shouldShow(aboutCounterpathCopyrightsGuiKey) || shouldShow(coBrandingGuiKey);
	}

    public AboutText getAboutCounterPathCopyRights()
    {
	    return new AboutText(getString(R.string.tAboutCounterPathCopyRights));
    }

	public List<AboutText> initDataList()
	{
		// Appends without clearing mData, so each call adds a full set of rows; each conditional
		// getter is called once to test and again to add, building a new AboutText each time.
		mData.add(getAboutAppName());
		// The built-on row comes before the version row and is added even when its text is empty.
		mData.add(getAboutBuiltOn());
		if(!getAboutVersion().text.trim().isEmpty())
		{
			mData.add(getAboutVersion());
		}
		if(getAboutUrl1() != null)
		{
			mData.add(getAboutUrl1());
		}
		if(getAboutUrl2() != null)
		{
			mData.add(getAboutUrl2());
		}
		if(getAboutCopyright() != null)
		{
			mData.add(getAboutCopyright());
		}
		if(getAboutLibTsc() != null)
		{
			mData.add(getAboutLibTsc());
		}
		// The Opus row appears if either the cellular check or the Wi-Fi check passes.
		if(getAboutOpusVisibility() || getAboutOpusWifiVisibility())
		{
			mData.add(getAboutOpusText());
		}

		// These library rows are always added, in this fixed order.
		mData.add(new AboutText(getString(R.string.tAbout_libSrtp)));
		mData.add(new AboutText(getString(R.string.tAbout_openSsl)));
		mData.add(new AboutText(getString(R.string.tAbout_gsmCodec)));
		mData.add(new AboutText(getString(R.string.tAbout_silkCodec)));
		mData.add(new AboutText(getString(R.string.tAbout_WebRtc)));
		mData.add(new AboutText(getString(R.string.tAbout_WebSocket)));

		if(getVisibilityAboutCounterPathCopyRights())
		{
			mData.add(getAboutCounterPathCopyRights());
		}

		return mData;
	}

	private boolean shouldShow(IGuiKey guiKey)
	{
		EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(guiKey);
		// Only Enabled counts; a null visibility or any other value hides the item.
		return guiVis != null && guiVis == EGuiVisibility.Enabled;
	}

	public ISimpleDataProvider<AboutText> getAboutDataProvider()
	{
		// The anonymous provider reads the presenter's mData directly rather than a copy, so
		// clean() empties the presenter's list too and provider positions match those used by
		// getUrl.
		return new ISimpleDataProvider<AboutText>()
		{
			@Override
			public int getItemsCount()
			{
				return mData != null ? mData.size() : 0;
			}


			@Override
			public AboutText getItemAt(int position)
			{
				// LinkedList.get walks the list and throws IndexOutOfBoundsException for a
				// position outside 0..size-1.
				return mData.get(position);
			}


			@Override
			public void clean()
			{
				mData.clear();
			}
		};
	}

	/**
	 * Only rows with spanned text can map to a URL. The match is on the displayed text equal to
	 * the label resource, or to the URL when the label is blank.
	 */
	public @Nullable Uri getUrl(int position)
	{
		AboutText currentItem = mData.get(position);
		if (currentItem.spanned != null)
		{
			// String.valueOf on the Spanned gives its visible text without markup; URL 1 is tested
			// first, so if both rows show the same text the first URL is returned.
			if (String.valueOf(currentItem.getSpanned()).equals(getString(R.string.tAboutUrl1Label))
					|| (getString(R.string.tAboutUrl1Label).trim().isEmpty() && String.valueOf(currentItem.getSpanned()).equals(mAboutUrl1)))
            {
                return Uri.parse(mAboutUrl1);
            }
			else if (String.valueOf(currentItem.getSpanned()).equals(getString(R.string.tAboutUrl2Label))
					|| (getString(R.string.tAboutUrl2Label).trim().isEmpty() && String.valueOf(currentItem.getSpanned()).equals(mAboutUrl2)))
            {
                return Uri.parse(mAboutUrl2);
            }
		}
		return null;
	}

	public boolean getSocialMediaVisibility()
	{
		return  Controllers.get().settings.getBool(ESetting.FeatureSocialMediaShare);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing after the base teardown also empties the list seen by any provider the view
        // still holds.
        mData.clear();
    }
}
