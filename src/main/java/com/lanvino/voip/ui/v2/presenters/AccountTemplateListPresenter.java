/*
 * Builds a sorted list of account templates for the view, grouped under section headers for
 * provider (ITSP) templates and for static generic/branded templates, and reports each list change
 * as a presenter event. onCreate reads feature flags, sets up an icon loader, schedules an ITSP
 * refresh, builds the list, and then registers as templates and ITSP observer. Template
 * add/remove/change callbacks edit the SortedList in place, while a successful ITSP result
 * rebuilds the whole list on the presenter's handler. The SortedList callback turns inserts,
 * removals, changes and moves into LIST_ITEMS_* events carrying two ints.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.util.SortedList;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Presenter that serves {@link com.lanvino.common.controller.settings.branding.AccTemplate} data as list items.
 */
public class AccountTemplateListPresenter extends AbstractPresenter
        implements IItspObserver, IAccountTemplatesObserver, ISimpleDataProvider<AccountTemplateListItemData> {
    private static final String TAG = AccountTemplateListPresenter.class.getSimpleName();

    public enum Events implements IPresenterEventTypeEnum {
        ITSP_LOADING_FAILED, LIST_RELOADED, LIST_ITEMS_ADDED, LIST_ITEMS_MOVED, LIST_ITEMS_REMOVED, LIST_ITEMS_UPDATED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    /**
     * Read once in onCreate; it gates both the provider section in reloadItems and the loading-bar
     * state.
     */
    private boolean mHasItspFeature;
    /**
     * Passed as the second argument to every item comparison in mSortCallback.
     */
    private boolean mStaticTemplatesLast;

    private AbstractImageLoader mImageLoader;
    /**
     * Kept ordered by mSortCallback, whose callbacks are what fire the LIST_ITEMS_* events.
     */
    private SortedList<AccountTemplateListItemData> mItems;

    @Override
    public void onCreate() {
        super.onCreate();

        mHasItspFeature = mControllers.settings.getBool(ESetting.FeatureItsp);
        mStaticTemplatesLast = mControllers.settings.getBool(ESetting.FeatureShowGenericAccLast);

        int iconWidth = getContext().getResources()
                .getDimensionPixelSize(R.dimen.account_template_icon_width);
        // Icons are decoded on a worker thread; once Controllers reports destroyed, no image is
        // loaded and null is returned.
        mImageLoader = new AbstractImageLoader(getContext(), iconWidth) {
            @WorkerThread
            @Override
            protected Bitmap processBitmap(Object data) {
                if (Controllers.isDestroyed()) {
                    return null;
                }
                // The loader's data is cast to String, so callers must hand it the icon URI as a
                // String.
                return Controllers.get().image.loadPhotoFromUri((String) data);
            }
        };
        mImageLoader.setImageFadeIn(false);
        mImageLoader.setLoadingImage(R.drawable.account_template_loading);

        // mSortCallback is a field initializer, so it is already set when onCreate builds the
        // list.
        mItems = new SortedList<>(AccountTemplateListItemData.class, mSortCallback);
        mControllers.settings.scheduleItspRefresh();
        reloadItems();

        // register itself as listener
        mControllers.settings.setAccountTemplatesListener(this);
        // Registration comes after the first reload, so later callbacks edit an already populated
        // list.
        mControllers.settings.setItspListener(this);
    }

    /**
     * Rebuilds from scratch inside one batch, so the view gets coalesced insert/remove events
     * followed by LIST_RELOADED. Example: ITSP feature on, refresh done, two ITSP templates,
     * generic not hidden, three static templates gives header(3) plus two type-4 rows and
     * header(1) plus three type-2 rows, seven items whose order the comparator decides.
     */
    private void reloadItems() {
        mItems.beginBatchedUpdates();
        mItems.clear();

        List<AccTemplate> staticTemplates = filterTemplates(mControllers.settings.getAccountTemplates(EAccTemplateType.Generic, EAccTemplateType.Branded));
        List<AccTemplate> dynamicTemplates = filterTemplates(mControllers.settings.getAccountTemplates(EAccTemplateType.Itsp));
        boolean isItspLoaded = mControllers.settings.isItspRefreshed();

        // The provider section appears only if the feature is on, the refresh has completed and
        // filtering kept at least one ITSP template; while a refresh is pending one is requested,
        // and the section appears when onItspResult Success reloads.
        if (mHasItspFeature && !dynamicTemplates.isEmpty() && isItspLoaded) {
            // Header rows carry an empty icon URI and type 3 (providers) or 1 (static); template
            // rows get 4 or 2 from convertTemplateToListItem.
            mItems.add(new AccountTemplateListItemData(
                    getString(R.string.tAccountTemplatesSectionHeaderProviders),
                    "",
                    3)
            );
            mItems.addAll(convertTemplatesToListItems(dynamicTemplates));
        } else if (mHasItspFeature && !isItspLoaded) {
            mControllers.settings.refreshItsp();
        }

        // True unless FeatureHideGenericAcc is set; it decides whether the static section is
        // shown.
        boolean noTemplate = mControllers.settings.getBool(ESetting.FeatureHideGenericAcc)
                ? false
                : true;
        if (noTemplate && !staticTemplates.isEmpty()) {
            mItems.add(new AccountTemplateListItemData(
                    getString(R.string.tAccountTemplatesSectionHeaderNoTemplate),
                    "",
                    1)
            );
            mItems.addAll(convertTemplatesToListItems(staticTemplates));
        }

        // Ending the batch dispatches the buffered callbacks before LIST_RELOADED is fired.
        mItems.endBatchedUpdates();
        firePresenterEvent(Events.LIST_RELOADED);
    }

    /**
     * Keeps XMPP templates only when IM is on and XMPP is not hidden, keeps generic SIP templates
     * always, and keeps non-generic SIP templates only without provisioning login options; other
     * account types are dropped. Example: a branded SIP template with
     * FeatureProvisioningLoginOptions set is dropped.
     */
    @NonNull
    private List<AccTemplate> filterTemplates(@NonNull List<AccTemplate> list) {
        List<AccTemplate> resultList = new ArrayList<>(list.size());

        boolean hasIm = mControllers.settings.getBool(ESetting.FeatureImps);
        boolean showXmpp = !mControllers.settings.getBool(ESetting.FeatureHideXmppAcc);
        boolean hasLoginOptions = mControllers.settings.getBool(ESetting.FeatureProvisioningLoginOptions);

        for (int i = 0; i < list.size(); i++) {
            AccTemplate iTemplate = list.get(i);

            // XMPP rules match in both branches; only SIP handling differs between generic and
            // other template types.
            if (iTemplate.getTemplateType() == EAccTemplateType.Generic) {

                if (iTemplate.getAccountType() == EAccountType.Xmpp) {

                    if (hasIm && showXmpp) {
                        resultList.add(iTemplate);
                    }
                } else if (iTemplate.getAccountType() == EAccountType.Sip) {
                    resultList.add(iTemplate);
                }

            } else {

                if (iTemplate.getAccountType() == EAccountType.Xmpp) {

                    if (hasIm && showXmpp) {
                        resultList.add(iTemplate);
                    }
                } else if (iTemplate.getAccountType() == EAccountType.Sip) {
                    /* Don't add SIP options if we have provisioning with login options! */
                    if (!hasLoginOptions) {
                        resultList.add(iTemplate);
                    }
                }
            }

        }

        return resultList;
    }

    @NonNull
    private List<AccountTemplateListItemData> convertTemplatesToListItems(@NonNull List<AccTemplate> list) {
        List<AccountTemplateListItemData> converted = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            converted.add(convertTemplateToListItem(list.get(i)));
        }
        return converted;
    }

    @NonNull
    private AccountTemplateListItemData convertTemplateToListItem(@NonNull AccTemplate template) {
        String name = template.getName();
        String iconUri = template.getIconUrl();

        int type;
        // ITSP maps to 4, Branded and Generic to 2, and every other type to 0.
        switch (template.getTemplateType()) {
            case Itsp:
                type = 4;
                break;
            case Branded:
            case Generic:
                type = 2;
                break;
            case SectionHeader:
            case Provisioned:
                type = 0;
                break;
            default:
                type = 0;
        }
        return new AccountTemplateListItemData(name, iconUri, type);
    }

    public AbstractImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * True while the ITSP feature is on and settings have not yet reported the refresh as
     * complete.
     */
    public boolean shouldShowLoadingBar() {
        return mHasItspFeature && !mControllers.settings.isItspRefreshed();
    }

    @Override
    public int getItemsCount() {
        return mItems.size();
    }

    @Override
    public AccountTemplateListItemData getItemAt(int position) {
        return mItems.get(position);
    }

    @Override
    public void clean() {
    }

    @Override
    public void onAccTemplateAdded(AccTemplate template) {
        // SortedList places the row by the comparator and fires onInserted, which becomes
        // LIST_ITEMS_ADDED.
        mItems.add(convertTemplateToListItem(template));
    }

    @Override
    public void onAccTemplateRemoved(AccTemplate template) {
        // Removal builds a fresh item and relies on SortedList finding one that compares equal and
        // passes areItemsTheSame (equals); if none matches, nothing is removed.
        mItems.remove(convertTemplateToListItem(template));
    }

    @Override
    public void onAccTemplateChanged(AccTemplate template) {
        // indexOf uses the same lookup; updateItemAt then fires onChanged when areContentsTheSame
        // is false, and onMoved if the new item sorts to another position.
        AccountTemplateListItemData item = convertTemplateToListItem(template);
        int index = mItems.indexOf(item);
        if (index > -1) {
            mItems.updateItemAt(index, item);
        }
    }

    @Override
    public void onItspResult(EItspResult result) {
        // The result name is upper-cased with the default locale for the log only.
        Log.i(TAG, "ITSP Result is " + result.name().toUpperCase(Locale.getDefault()));
        switch (result) {
            case Failure:
                firePresenterEvent(Events.ITSP_LOADING_FAILED);
                break;
            case Success:
                // The rebuild is posted to the presenter's handler, so it runs on that handler's
                // thread rather than the caller's; results other than Failure and Success are only
                // logged.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                });
                break;
        }
    }

    /**
     * This {@code Callback} implementation is used to sort items in {@code SortedList}.
     * Events firing aim to make this exposed <i>mItems</i> list observable for 'reusable' widgets in MVP pattern.
     */
    private final SortedList.Callback<AccountTemplateListItemData> mSortCallback = new SortedList.Callback<AccountTemplateListItemData>() {

        @Override
        public int compare(AccountTemplateListItemData o1, AccountTemplateListItemData o2) {
            // Ordering is delegated to the item itself, with mStaticTemplatesLast passed through.
            return o1.compareTo(o2, mStaticTemplatesLast);
        }

        @Override
        public boolean areContentsTheSame(AccountTemplateListItemData oldItem, AccountTemplateListItemData newItem) {
            // Contents match only for equal items with equal icon URIs; headers pass "" so their
            // iconUri is not null.
            return areItemsTheSame(oldItem, newItem)
                    && oldItem.iconUri.equals(newItem.iconUri);
        }

        @Override
        public boolean areItemsTheSame(AccountTemplateListItemData item1, AccountTemplateListItemData item2) {
            return item1.equals(item2);
        }

        @Override
        public void onInserted(int position, int count) {
            debug("Inserted " + count + " items at [" + position + "]");
            // The payload is {position, count}; removals and changes use the same shape, while
            // moves send {fromPosition, toPosition}.
            firePresenterEvent(Events.LIST_ITEMS_ADDED, new int[]{position, count});
        }

        @Override
        public void onRemoved(int position, int count) {
            debug("Removed " + count + " items from [" + position + "]");
            firePresenterEvent(Events.LIST_ITEMS_REMOVED, new int[]{position, count});
        }

        @Override
        public void onChanged(int position, int count) {
            debug("Changed " + count + " items at [" + position + "]");
            firePresenterEvent(Events.LIST_ITEMS_UPDATED, new int[]{position, count});
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            debug("Moved item [" + fromPosition + "] to [" + toPosition + "]");
            firePresenterEvent(Events.LIST_ITEMS_MOVED, new int[]{fromPosition, toPosition});
        }
    };
}
