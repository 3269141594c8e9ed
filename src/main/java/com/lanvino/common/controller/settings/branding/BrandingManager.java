/*
 * Builds one Branding by parsing up to three XML layers in a fixed order with SAX, all into the
 * same mBranding object, and then serves account templates from it. A layer is read from its
 * secure resource when that opens and decrypts, otherwise from its plain resource. After
 * construction, initGuiKeys must be called to attach the GUI key map; it fills in the global
 * visibilities and binds every template, and templates created or added later are bound only when
 * a key map is already present. Provisioned templates that the branding lacks are built lazily and
 * cached per account type. setItspTemplates swaps the ITSP templates and reports each removal,
 * change or addition to the observer passed to the constructor.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads the branding (raw resources "generic", "branding" and "subbranding", each layer
 * overriding the one before; a "_secure" variant of a layer is encrypted and preferred) and hands
 * out the account templates, including the ITSP templates the ItspManager fetches.
 */
public class BrandingManager {

    private static final String LOG_TAG = "BrandingManager";
    /**
     * This order is the parse sequence: every layer is parsed into the same mBranding, so each
     * entry is read after the ones before it.
     */
    private static final String[] LAYERS = { "generic", "branding", "subbranding" };

    private final Branding mBranding = new Branding();
    private final IAccountTemplatesObserver mTemplatesObserver;
    private IGuiKeyMap mGuiKeyMap;
    /**
     * Cache of provisioned templates copied from the generic ones, keyed by account type.
     * getProvisionedTemplate fills it only when the branding has no provisioned template of that
     * type.
     */
    private final HashMap<EAccountType, AccTemplate> mProvisionedTemplates = new HashMap<EAccountType, AccTemplate>();

    public BrandingManager(IAccountTemplatesObserver templatesObserver) {
        mTemplatesObserver = templatesObserver;
        // Loading runs inside the constructor, so a layer that fails to parse makes construction
        // throw.
        loadBranding();
    }

    private void loadBranding() {
        for (String layer : LAYERS) {
            InputStream is = openLayer(layer);
            // None of the layers is required; an absent one is skipped without logging.
            if (is == null)
                continue;
            try {
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                // Global settings and visibilities are both read. The null output list makes
                // templates go straight into mBranding.
                reader.setContentHandler(new BrandingXmlHandler(mBranding, true, true, null));
                reader.parse(new InputSource(is));
                Log.d(LOG_TAG, "Branding layer loaded: " + layer);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing branding layer " + layer, e);
                // Any parse failure is fatal and is rethrown unchecked, which aborts loading of
                // the remaining layers.
                throw new RuntimeException("Error parsing branding layer " + layer, e);
            } finally {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The decrypted "_secure" resource, else the plain one, else null when the layer is absent.
     */
    private InputStream openLayer(String layer) {
        try {
            // Any exception while opening, reading or decrypting the secure variant falls through
            // to the plain resource.
            InputStream secure = Utils.getResourceRaw(layer + "_secure");
            if (secure != null)
                return new ByteArrayInputStream(SettingsStringEncoder.decrypt(readAll(secure)));
        } catch (Exception e) {
            // no usable secure variant
        }
        try {
            return Utils.getResourceRaw(layer);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stream passed in is closed in every case, including on a read error, so the caller must
     * not use it afterwards.
     */
    private static byte[] readAll(InputStream is) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks. For example, a 20000-byte resource takes reads of 8192, 8192
            // and 3616 bytes, and then read returns -1.
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    public Branding getBranding() {
        return mBranding;
    }

    public IGuiKeyMap getGuiKeyMap() {
        return mGuiKeyMap;
    }

    /**
     * Binds the branding and its templates to the GUI keys: every key outside the account screen
     * gets a visibility (its own, else its group's, else Enabled), and template visibilities hide
     * the keys of settings the account type does not have.
     */
    public void initGuiKeys(IGuiKeyMap guiKeyMap, ISettingsCtrlActions settings, SettingsUpgradeManager upgradeManager) {
        // The key map must be stored before any template is bound, because bindTemplate returns
        // early while mGuiKeyMap is null.
        mGuiKeyMap = guiKeyMap;
        mBranding.setGuiKeyMap(guiKeyMap);

        Map<IGuiKey, EGuiVisibility> visibilities = VisibilitiesHelper.toKeyMap(guiKeyMap, mBranding.getGuiVisibilities());
        VisibilitiesHelper.fixMissingGlobalVisibilities(guiKeyMap, mBranding, visibilities);
        // Account screen keys are skipped here because bindTemplate gives them per-template
        // visibilities.
        for (IGuiKey key : guiKeyMap.getGuiKeysByType(EGuiKeyType.values())) {
            if (key.getType() != EGuiKeyType.AccountRelatedGroupKey && key.getType() != EGuiKeyType.AccountRelatedPrefKey
                    && !visibilities.containsKey(key))
                visibilities.put(key, EGuiVisibility.Enabled);
        }
        // The merged visibilities are converted back to names and put into the map that
        // mBranding.getGuiVisibilities() returns.
        mBranding.getGuiVisibilities().putAll(VisibilitiesHelper.toStringMap(visibilities));

        for (AccTemplate template : mBranding.getAccountTemplates())
            bindTemplate(template);
        // Provisioned templates created before this call were not bound then, because there was no
        // key map, so they are bound here.
        for (AccTemplate template : mProvisionedTemplates.values())
            bindTemplate(template);
    }

    private void bindTemplate(AccTemplate template) {
        template.initGuiKeyMap(mGuiKeyMap);
        // Before initGuiKeys there is no key map, so only initGuiKeyMap runs.
        if (mGuiKeyMap == null)
            return;
        VisibilitiesHelper.fixAccountTypeVisibilities(mGuiKeyMap, template);
        // Account screen keys the template does not name take the branding's visibility, else Enabled.
        for (IGuiKey key : mGuiKeyMap.getGuiKeysByType(EGuiKeyType.AccountRelatedGroupKey, EGuiKeyType.AccountRelatedPrefKey)) {
            // For example, a key the branding marks Readonly becomes Readonly for both add and
            // edit. A key the branding does not list becomes Enabled.
            EGuiVisibility vis = mBranding.getGuiVisibility(key) != null ? mBranding.getGuiVisibility(key) : EGuiVisibility.Enabled;
            // Entries the template already has are kept; this includes those from the XML and
            // those set by fixAccountTypeVisibilities.
            if (template.getVisibilityForAdd(key.getName()) == null)
                template.setVisibilityForAdd(key, vis);
            if (template.getVisibilityForEdit(key.getName()) == null)
                template.setVisibilityForEdit(key, vis);
        }
    }

    public AccTemplate getGenericTemplate(EAccountType accType) {
        return mBranding.getGenericTemplate(accType);
    }

    /**
     * The template provisioned accounts of the type are made from: the branding's, or else a copy
     * of the generic one. The same instance is returned each time, so changes to it stick.
     */
    public AccTemplate getProvisionedTemplate(EAccountType accType) {
        List<AccTemplate> templates = mBranding.getAccountTemplates(accType, EAccTemplateType.Provisioned);
        // A provisioned template in the branding wins; if there are several, the first one is
        // used.
        if (!templates.isEmpty())
            return templates.get(0);
        AccTemplate template = mProvisionedTemplates.get(accType);
        if (template == null) {
            template = new AccTemplate(mBranding.getGenericTemplate(accType));
            template.setTemplateType(EAccTemplateType.Provisioned);
            // Without a key map the copy stays unbound until initGuiKeys binds it from
            // mProvisionedTemplates.
            if (mGuiKeyMap != null)
                bindTemplate(template);
            mProvisionedTemplates.put(accType, template);
        }
        return template;
    }

    public List<AccTemplate> getAccountTemplates() {
        // The result is a new ArrayList, so adding to it or removing from it leaves the branding's
        // list untouched.
        return new ArrayList<AccTemplate>(mBranding.getAccountTemplates());
    }

    public List<AccTemplate> getAccountTemplates(EAccountType accType) {
        return mBranding.getAccountTemplates(accType, null);
    }

    public List<AccTemplate> getAccountTemplates(EAccTemplateType... templateTypes) {
        // Types match by equality. Calling with no types yields an empty list.
        List<EAccTemplateType> types = Arrays.asList(templateTypes);
        ArrayList<AccTemplate> result = new ArrayList<AccTemplate>();
        for (AccTemplate template : mBranding.getAccountTemplates()) {
            if (types.contains(template.getTemplateType()))
                result.add(template);
        }
        return result;
    }

    public List<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templateType) {
        return mBranding.getAccountTemplates(accType, templateType);
    }

    public AccTemplate getAccountTemplateByName(String name) {
        for (AccTemplate template : mBranding.getAccountTemplates()) {
            // Names compare exactly, including case. The first match wins, and null is returned
            // when nothing matches.
            if (template.getName().equals(name))
                return template;
        }
        return null;
    }

    /**
     * The template of the account's type and template type, else the generic one of its type.
     */
    public AccTemplate getAccountTemplate(Account account) {
        EAccountType accType = account.getType();
        EAccTemplateType templateType = account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class);
        // Provisioned accounts take the cached path, so they always share the single template
        // instance for their type.
        if (templateType == EAccTemplateType.Provisioned)
            return getProvisionedTemplate(accType);
        List<AccTemplate> templates = mBranding.getAccountTemplates(accType, templateType);
        // When no template of the stored type is found, for example after a branded template was
        // dropped, the generic template of the account type is used.
        return templates.isEmpty() ? getGenericTemplate(accType) : templates.get(0);
    }

    /**
     * Replaces the ITSP templates with the given ones and tells the observer what was removed,
     * changed or added.
     */
    public void setItspTemplates(List<AccTemplate> itspTemplates) {
        // The ITSP templates as they were before this call. They decide which names count as
        // removed and which as changed.
        List<AccTemplate> old = mBranding.getAccountTemplates(null, EAccTemplateType.Itsp);
        HashMap<String, AccTemplate> oldByName = new HashMap<String, AccTemplate>();
        for (AccTemplate template : old)
            oldByName.put(template.getName(), template);
        // All removals are done and reported before any template is added.
        for (AccTemplate template : old) {
            if (!containsName(itspTemplates, template.getName())) {
                mBranding.removeAccountTemplate(template);
                mTemplatesObserver.onAccTemplateRemoved(template);
            }
        }
        for (AccTemplate template : itspTemplates) {
            template.setTemplateType(EAccTemplateType.Itsp);
            // Each template is bound before it is added and reported, so observers receive it
            // already bound when a key map exists.
            bindTemplate(template);
            AccTemplate previous = oldByName.get(template.getName());
            mBranding.addAccountTemplate(template);
            // Example: old {A, B} and new {B, C} gives A removed, B changed and C added.
            if (previous != null)
                mTemplatesObserver.onAccTemplateChanged(template);
            else
                mTemplatesObserver.onAccTemplateAdded(template);
        }
    }

    /**
     * Exact, case-sensitive name comparison used for the removal check.
     */
    private static boolean containsName(List<AccTemplate> templates, String name) {
        for (AccTemplate template : templates) {
            if (template.getName().equals(name))
                return true;
        }
        return false;
    }
}
