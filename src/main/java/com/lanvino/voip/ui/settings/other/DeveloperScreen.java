/*
 * Runs a developer test screen that shows either a generated list of random icon rows or the
 * device contact list, chosen by mRunningMode. onCreate sets up the RecyclerView and builds one of
 * the two lists, and onStart and onStop load data, release the adapter, and hide or show the
 * navigation screen. For the contact list, provider callbacks switch the multi-state view between
 * loading, empty and content. A click on the first generated row starts a settings import, and the
 * screen observes its state changes in a progress dialog until a final state.
 */
package com.lanvino.voip.ui.settings.other;

import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.customelements.internal.views.indexer.DragListener;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.ContactImageLoader;
import com.lanvino.common.uireusable.MultiStateViewHelper;
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.ElevatedSearchHandler;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DeveloperScreen extends BaseScreen implements IMigrateCtrlObserver {

    /**
     * Source of the random leading letter for each generated row name, so the sorted list spreads
     * across letter groups.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final int ICONIZED_LIST_ADAPTER = 0;
    private static final int CONTACT_LIST_ADAPTER = 1;

    /**
     * Source-only marker for the two mode constants; it carries no members and is not kept at
     * runtime.
     */
    @Retention( RetentionPolicy.SOURCE )
    @interface RunningMode {
    }

    /**
     * Chooses which list is built. onCreate, onStart, onStop and onPrepareOptionsMenu all branch
     * on it, so it must not change after onCreate.
     */
    private int mRunningMode = CONTACT_LIST_ADAPTER;

    private MultiStateViewHelper mMultiStateHelper;
    private RecyclerView mRecyclerView;
    private IndexLettersView mScroller;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Backing list for the iconized adapter, read through mDataProvider. Click, long-click and
     * drag handlers change it by index.
     */
    private List<IconizedListItem> mData = new LinkedList<>();

    private IconizedListAdapter mAdapter;

    private ElevatedSearchHandler mElevatedSearchHandler;

    private ContactDataProvider mContactDataProvider;
    private AbstractRecyclerAdapter mContactsAdapter;

    public DeveloperScreen( MainActivity mainActivity ) {
        super( mainActivity );

        ( (TextView) mToolbar.findViewById( R.id.screen_toolbar_title )).setText( R.string.tDeveloperOptions );
    }

    /**
     * Progress dialog set by showProgressDialog and read by onImportStateChanged. It stays null
     * until the first import starts, and the null check there relies on that.
     */
    AppCompatDialog dialog;

    /**
     * Builds a non-cancelable dialog, neither by back nor by an outside touch, so it closes only
     * through dismissProgressDialog once the import ends.
     */
    private void showProgressDialog(){
        dialog = new AppCompatDialog(getMainActivity());
        dialog.setOwnerActivity(getMainActivity());
        dialog.setContentView( R.layout.dialog_shutting_down );
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void dismissProgressDialog(){
        dialog.dismiss();
    }

    /**
     * Fills mData with 200 to 1199 rows, since Math.random() lies in [0,1). Each row gets a random
     * letter prefix, an index and a random number, plus one of three icons.
     */
    private void initData() {
        int size = (int) ( 200 + ( Math.random() * 1000 ) );

        int[] icons = new int[] {
                R.drawable.ic_asterisk, R.drawable.ic_action_microphone, R.drawable.ic_company_logo };

        for( int i = 0; i < size; ++i ) {

            int pos = (int) Math.floor( Math.random() * ALPHABET.length() );
            char letter = ALPHABET.charAt( pos );
            String string = letter + ") Random [" + i + "] - " + Math.floor( Math.random() * 30000 );
            int icon = icons[(int) ( Math.random() * icons.length )];
            mData.add( new IconizedListItem( string, icon ) );
        }

        Collections.sort( mData, new Comparator<IconizedListItem>() {
            @Override
            public int compare( IconizedListItem lhs, IconizedListItem rhs ) {
                return lhs.name.compareTo( rhs.name );
            }
        } );

        // Renamed after sorting so that position 0, which the click handler treats as the import
        // trigger, is labelled for it.
        mData.get( 0 ).name = "Import Settings";

    }

    @Override
    protected void onCreate() {
        super.onCreate();

        mMultiStateHelper = new MultiStateViewHelper( getScreenLayout() );
        mRecyclerView = mMultiStateHelper.getRecyclerView();
        mScroller = mMultiStateHelper.getIndexLettersView();

        mRecyclerView.setHasFixedSize( true );

        // The layout manager is kept in a field because the click, drag and menu handlers drive
        // scrolling through it directly.
        mLayoutManager = new ScrollLinearLayoutManager( getMainActivity(), LinearLayoutManager.VERTICAL, false );

        mRecyclerView.setLayoutManager( mLayoutManager );

        mElevatedSearchHandler = new ElevatedSearchHandler( this );

        // Only one of mAdapter and mContactsAdapter is created here, and later code reaches the
        // right one through the same mode check.
        switch( mRunningMode ) {
            case ICONIZED_LIST_ADAPTER:
                initIconizedList();
                break;
            case CONTACT_LIST_ADAPTER:
                initContactList();
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if( mRunningMode == CONTACT_LIST_ADAPTER ) {
            // Starts the contact load; the listener attached in initContactList then moves the
            // view to the loading and then the loaded state.
            mContactDataProvider.initialize();
        }

        ( (NavigationScreen) getMainActivity()
                .getScreenManager()
                .getScreen( EScreenContainer.NavigationScreen ) ).hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases whichever adapter onCreate built for the current mode.
        if( mRunningMode == ICONIZED_LIST_ADAPTER ) {
            mAdapter.cleanup();
        }
        else if( mRunningMode == CONTACT_LIST_ADAPTER ) {
            mContactsAdapter.cleanup();
        }

        // Hides a pending undo bar so it does not outlive the screen.
        if( !getUndoAction().isHidden() ) {
            getUndoAction().hide( true );
        }

        ( (NavigationScreen) getMainActivity()
                .getScreenManager()
                .getScreen( EScreenContainer.NavigationScreen ) ).showNavigationScreen();

    }

    private void initIconizedList() {

        initData();

        mAdapter = new IconizedListAdapter( mRecyclerView );

        mAdapter.setOnItemClickListener( new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick( View item, final int index ) {

                // Selects one of three behaviours. With 2, only a click on row 0 does anything: it
                // starts the import.
                int keepSelection = 2;

                switch( keepSelection ) {
                    case 0:
                        mLayoutManager.smoothScrollToPosition( mRecyclerView, null, index + 2 );
                        break;
                    case 1:
                        // The removed item and its index are captured so the undo listener can put
                        // it back at the same position.
                        final IconizedListItem dataItem = mData.get( index );

                        mData.remove( index );

                        mAdapter.notifyItemRemoved( index );

                        // Any undo bar already showing is hidden first so only the latest removal
                        // can be reverted.
                        if( !getUndoAction().isHidden() ) {
                            getUndoAction().hide( true );
                        }

                        getUndoAction().setMessageText( R.string.tPlaceholderUndoAction )
                                .setListener( new UndoActionView.UndoActionListener() {
                                    @Override
                                    public void onUndoClicked() {
                                        Toast.makeText( getMainActivity(), "Reverting.. index: " + index, Toast.LENGTH_SHORT )
                                                .show();
                                        mData.add( index, dataItem );
                                        mAdapter.notifyItemInserted( index );
                                        mRecyclerView.invalidate();
                                    }

                                    @Override
                                    public void onUndoHidden() {
                                        Toast.makeText( getMainActivity(), "Item permanently deleted, index: " + index,
                                                Toast.LENGTH_SHORT ).show();
                                    }
                                } )
                                .show( 1 );
                        break;
                    case 2:
                        if(index == 0){
                            showProgressDialog();
                            // The observer is attached before the import is requested, so state
                            // changes raised during the import reach onImportStateChanged.
                            getMainActivity().getController().getMigrateCtrl().getObservable().attachObserver(DeveloperScreen.this);
                            getMainActivity().getController().getMigrateCtrl().getEvents().migrateImport(IMigrateCtrlActions.EMigrateApp.Bria);
                        }
                }
            }
        } );

        mAdapter.setOnItemLongClickListener( new OnRecyclerItemLongClickListener() {
            @Override
            public void onItemLongClick( View item, int index ) {
                IconizedListItem movedItem = mData.get( index );
                // Moves the item two places down only when at least three rows follow it. With 10
                // rows, index 6 passes (9 <= 9) and moves to 8, while index 7 fails (10 > 9) and
                // nothing changes.
                if( index + 3 <= mData.size() - 1 ) {
                    mData.remove( index );
                    mData.add( index + 2, movedItem );
                    mAdapter.notifyItemMoved( index, index + 2 );
                }
            }
        } );

        mAdapter.setIconColor( 0xFF323232 );

        mAdapter.setUseColoredIcons( Math.random() > 0.5 );

        // The adapter reads rows through mDataProvider, which wraps mData, so changes to mData
        // become visible through notify calls.
        mAdapter.setDataProvider( mDataProvider );

        mAdapter.setShowIcons( Math.random() > 0.5 );

        mRecyclerView.setAdapter( mAdapter );

        mScroller.setDragListener( new DragListener() {
            @Override
            public void onFingerDrag( float position ) {
                // Maps the drag fraction to a row by scaling with the list size. For example, 0.5
                // with 500 rows scrolls to row 250.
                mLayoutManager.scrollToPosition( (int) Math.floor( mData.size() * position ) );
            }
        } );

        // 0: content state
        mMultiStateHelper.getMultiStateView().setViewState( 0 );
    }

    /**
     * Adapter-facing view of mData: the count, item lookup by position, and clean, which empties
     * the shared list.
     */
    private ISimpleDataProvider<IconizedListItem> mDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            // Returns 0 while mData is null.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public IconizedListItem getItemAt( int position ) {
            return mData.get( position );
        }

        @Override
        public void clean() {
            mData.clear();
        }
    };

    private void initContactList() {

        // The list item size in pixels is passed to the image loader so contact pictures are
        // loaded at row size.
        final int itemSize = getMainActivity().getResources().getDimensionPixelSize( R.dimen.list_item_size );
        final ContactImageLoader contactImageLoader = new ContactImageLoader( getMainActivity(), itemSize );

        mContactsAdapter = new ContactSearchListAdapter( mRecyclerView, contactImageLoader );

        mContactDataProvider = new ContactDataProvider( getMainActivity().getApplicationContext().getContentResolver() );
        mContactDataProvider.attachListener( new IFilterableDataProvider.DataProviderListener() {
            @Override
            public void onDataLoaded( boolean rDataEmpty ) {
                // The adapter is refreshed before the state switch so the empty check in
                // switchToLoadedState sees the new count.
                mContactsAdapter.notifyDataChanged();
                switchToLoadedState();
            }

            @Override
            public void onDataLoading() {
                switchToLoadingState();
            }
        } );

        mContactsAdapter.setDataProvider( mContactDataProvider );

        mRecyclerView.setAdapter( mContactsAdapter );

        mElevatedSearchHandler.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // Each edit in the search field re-filters the contact provider with the full
                // current text.
                mContactDataProvider.filterData( s );
            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        } );

    }

    @Override
    protected boolean onOptionsItemSelected( MenuItem item ) {
        // Item ids 0 to 3 match the ids added in onPrepareOptionsMenu.
        switch( item.getItemId() ) {
            case 0: // Move Down
            case 1: // Move up
                moveLayoutManager( item.getItemId() );
                break;
            case 2: // Keep selection
                mAdapter.setKeepSelection( !mAdapter.getKeepSelection() );
                // Rebuilding the menu makes onPrepareOptionsMenu relabel item 2 to match the new
                // keep-selection flag.
                getMainActivity().invalidateOptionsMenu();
                break;
            case 3: // Open Search
                if( !mElevatedSearchHandler.isOpen() ) {
                    mElevatedSearchHandler.open( "", true );
                }
                break;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Scrolls three rows down (operation 0) or up (operation 1) from the first visible row,
     * clamped to the range of mData. For example, with the first visible row at 1, up gives -2,
     * which becomes 0.
     */
    private void moveLayoutManager( int operation ) {

        View firstChild = mRecyclerView.getChildAt( 0 );
        int firstPosition = mRecyclerView.getChildAdapterPosition( firstChild );

        int pos = -1;
        if( operation == 0 ) {
            pos = firstPosition + 3;
        }
        else if( operation == 1 ) {
            pos = firstPosition - 3;
        }

        if( pos < 0 ) {
            pos = 0;
        }
        else if( pos >= mData.size() ) {
            pos = mData.size() - 1;
        }

        // When mData is empty, the clamp yields -1, so this check skips the scroll.
        if( pos >= 0 && pos < mData.size() ) {
            mLayoutManager.smoothScrollToPosition( mRecyclerView, null, pos );
        }
    }

    @Override
    protected boolean onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu( menu );

        menu.add( 0, 0, 0, "Down" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        menu.add( 0, 1, 1, "Up" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        if( mRunningMode == ICONIZED_LIST_ADAPTER ) {
            if( mAdapter.getKeepSelection() ) {
                // Any existing id-2 item is removed before adding so the menu holds one item whose
                // label reflects the current flag.
                menu.removeItem( 2 );
                menu.add( 0, 2, 2, "Remove Selection" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
            }
            else {
                menu.removeItem( 2 );
                menu.add( 0, 2, 2, "Keep Selection" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
            }
        }

        menu.add( 0, 3, 3, "Search" ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );

        return true;
    }

    private void switchToLoadingState() {
        // 3: loading state
        mMultiStateHelper.getMultiStateView().setViewState( 3 );
    }

    private void switchToLoadedState() {
        // Without a provider there is no count to judge emptiness, so the view state is left as it
        // is.
        if( mContactsAdapter.getDataProvider() == null ) {
            return;
        }

        boolean empty = mContactsAdapter.getDataProvider().getItemsCount() == 0;
        // 2: empty state, 0: content state
        mMultiStateHelper.getMultiStateView().setViewState( empty ? 2 : 0 );
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.developer_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.DeveloperScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState( ScreenStateStorage.ScreenState rSavedState ) {

    }

    @Override
    protected void onRestoreScreenState( ScreenStateStorage.ScreenState rSavedState ) {

    }

    @Override
    public void onImportStateChanged( MigrateImport.EMigrateImportState newState ) {
        // Updates arrive only while the dialog exists. The label shows the state's enum name.
        if(dialog!=null) {
            final TextView tv = (TextView) dialog.findViewById(R.id.progressText);
            tv.setText(newState.name());
            if(newState.isFinalState()){
                // On a final state, the screen stops observing and closes the dialog after 3000 ms
                // on the main thread, leaving the final state visible meanwhile.
                getMainActivity().getController().getMigrateCtrl().getObservable().detachObserver(this);
                Threading.executeOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                }, 3000);
            }
        }
    }
}
