/*
 * Turns branding XML elements into calls on a Branding, or into AccTemplate objects when an output
 * list is given. mTemplate holds the template currently open, so setting and visibility elements
 * inside a template apply to it, while those outside it apply to the global branding. A setting
 * element without a value attribute starts collecting item elements, and its closing tag stores
 * them as one value. A template is finished at its closing tag and goes to the output list if one
 * was given, else to the branding. Invalid templates, unknown names and bad values are logged and
 * skipped, and parsing continues.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a branding file into a Branding. The format:
 * <pre>
 * &lt;branding&gt;
 *   &lt;settings&gt;
 *     &lt;setting name="ESettingName" value="..." [forced="true"]/&gt;
 *     &lt;setting name="ListOrMapSetting"&gt;&lt;item [key="..."] value="..."/&gt;...&lt;/setting&gt;
 *   &lt;/settings&gt;
 *   &lt;guiVisibilities&gt;
 *     &lt;gui key="GuiKeyName" visibility="Enabled|Readonly|Hidden"/&gt;
 *   &lt;/guiVisibilities&gt;
 *   &lt;accountTemplates&gt;
 *     &lt;template name="..." accountType="Sip|Xmpp" templateType="Generic|Branded|Provisioned|Itsp"
 *               [iconUrl="..."] [autoEnable="true"]&gt;
 *       &lt;setting name="EAccSettingName" value="..." [forced="true"]/&gt;
 *       &lt;visibility key="GuiKeyName" [add="..."] [edit="..."]/&gt;
 *     &lt;/template&gt;
 *   &lt;/accountTemplates&gt;
 * &lt;/branding&gt;
 * </pre>
 * Values are given in clear (also for encrypted settings). Unknown names are logged and skipped.
 * The same handler also reads an ITSP list, which holds only templates.
 */
public class BrandingXmlHandler extends DefaultHandler {

    private static final String LOG_TAG = "BrandingXmlHandler";

    private final Branding mBranding;
    private final boolean mParseSettings;
    private final boolean mParseVisibilities;
    private final List<AccTemplate> mTemplatesOut;

    /**
     * Non-null only between the start and end of a valid template element.
     */
    private AccTemplate mTemplate;
    // the list or map setting whose items are being read
    private Enum<?> mCompoundSetting;
    private boolean mCompoundForced;
    /**
     * Non-null only between the start and end of a setting element that has no value attribute.
     */
    private List<Object> mItems;

    /**
     * @param branding         receives settings, visibilities and templates (may be null when
     *                         templatesOut is given)
     * @param parseSettings    whether global settings are read
     * @param parseVisibilities whether global and template GUI visibilities are read
     * @param templatesOut     when not null, templates are added here instead of to the branding
     */
    public BrandingXmlHandler(Branding branding, boolean parseSettings, boolean parseVisibilities, List<AccTemplate> templatesOut) {
        mBranding = branding;
        mParseSettings = parseSettings;
        mParseVisibilities = parseVisibilities;
        mTemplatesOut = templatesOut;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // A parser that is not namespace-aware may leave localName empty, so the qualified name is
        // used then.
        String tag = localName == null || localName.length() == 0 ? qName : localName;
        if ("template".equals(tag)) {
            startTemplate(attrs);
        } else if ("setting".equals(tag)) {
            startSetting(attrs);
        } else if ("item".equals(tag)) {
            if (mItems != null) {
                String key = attrs.getValue("key");
                String value = attrs.getValue("value");
                // An item with a key becomes a key-value entry, and one without a key becomes a
                // plain string. For example, key="a" value="1" adds the entry a=1, while value="1"
                // alone adds "1".
                mItems.add(key == null ? value : new AbstractMap.SimpleEntry<String, String>(key, value));
            }
        } else if ("gui".equals(tag)) {
            // gui elements inside a template are ignored.
            if (mParseVisibilities && mBranding != null && mTemplate == null) {
                EGuiVisibility vis = visibility(attrs.getValue("visibility"));
                if (vis != null)
                    mBranding.setGuiVisibility(attrs.getValue("key"), vis);
            }
        } else if ("visibility".equals(tag)) {
            // The add and edit attributes apply independently; a missing or invalid one leaves
            // that visibility unset.
            if (mParseVisibilities && mTemplate != null) {
                String key = attrs.getValue("key");
                EGuiVisibility add = visibility(attrs.getValue("add"));
                EGuiVisibility edit = visibility(attrs.getValue("edit"));
                if (add != null)
                    mTemplate.setVisibilityForAdd(key, add);
                if (edit != null)
                    mTemplate.setVisibilityForEdit(key, edit);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = localName == null || localName.length() == 0 ? qName : localName;
        if ("template".equals(tag)) {
            if (mTemplate != null) {
                // The output list takes precedence over the branding.
                if (mTemplatesOut != null)
                    mTemplatesOut.add(mTemplate);
                else if (mBranding != null)
                    mBranding.addAccountTemplate(mTemplate);
            }
            mTemplate = null;
        } else if ("setting".equals(tag) && mItems != null) {
            store(mCompoundSetting, mItems, mCompoundForced);
            mItems = null;
            mCompoundSetting = null;
        }
    }

    private void startTemplate(Attributes attrs) {
        try {
            // A missing or unknown accountType throws IllegalArgumentException, which is caught
            // below and skips the whole template. A missing templateType defaults to Branded.
            EAccountType accType = EAccountType.valueOfIgnoreCase(attrs.getValue("accountType"));
            String tt = attrs.getValue("templateType");
            EAccTemplateType templateType = tt == null ? EAccTemplateType.Branded : EAccTemplateType.valueOfIgnoreCase(tt);
            mTemplate = new AccTemplate(accType, templateType, attrs.getValue("name"));
            mTemplate.setIconUrl(attrs.getValue("iconUrl"));
            String autoEnable = attrs.getValue("autoEnable");
            if (autoEnable != null)
                mTemplate.setAutoEnable(Boolean.parseBoolean(autoEnable));
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Skipping template with invalid type: " + attrs.getValue("name"));
            mTemplate = null;
        }
    }

    private void startSetting(Attributes attrs) {
        String name = attrs.getValue("name");
        // The setting is forced only when the attribute is "true", ignoring case; an absent
        // attribute means not forced.
        boolean forced = Boolean.parseBoolean(attrs.getValue("forced"));
        Enum<?> setting;
        try {
            if (mTemplate != null) {
                // Inside a template, names are looked up as account settings, and these are read
                // even when mParseSettings is false.
                setting = EAccSetting.valueOf(name);
            } else {
                if (!mParseSettings || mBranding == null)
                    return;
                setting = ESetting.valueOf(name);
            }
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Unknown setting in branding: " + name);
            return;
        }
        String value = attrs.getValue("value");
        // A missing value attribute marks a list or map setting whose items follow.
        if (value == null) {
            mCompoundSetting = setting;
            mCompoundForced = forced;
            mItems = new ArrayList<Object>();
        } else {
            store(setting, value, forced);
        }
    }

    private void store(Enum<?> setting, Object raw, boolean forced) {
        // A fresh value instance of the setting's declared type receives the parsed data.
        SettingValue value = setting instanceof ESetting ? ((ESetting) setting).getType().getInstance()
                : ((EAccSetting) setting).getType().getInstance();
        try {
            // A single string for an array setting is parsed with deserializeSimple. Item lists
            // and all other values go through assign.
            if (raw instanceof String && value instanceof SettingArray)
                ((SimpleSettingValue) value).deserializeSimple((String) raw);
            else
                value.assign(raw);
        } catch (RuntimeException e) {
            // A conversion failure drops only this setting; the rest of the file is still read.
            Log.w(LOG_TAG, "Invalid branding value for " + setting.name() + ": " + raw);
            return;
        }
        if (setting instanceof ESetting) {
            mBranding.setSettingValue((ESetting) setting, value, forced);
        } else if (mTemplate != null) {
            mTemplate.set((EAccSetting) setting, value);
            // The forced flag is recorded per account setting on the open template.
            if (forced)
                mTemplate.setForced((EAccSetting) setting);
        }
    }

    /**
     * Returns null both for an absent attribute and for an invalid name, so the caller ignores
     * that entry.
     */
    private static EGuiVisibility visibility(String name) {
        if (name == null)
            return null;
        try {
            return EGuiVisibility.valueOfIgnoreCase(name);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Invalid visibility: " + name);
            return null;
        }
    }
}
