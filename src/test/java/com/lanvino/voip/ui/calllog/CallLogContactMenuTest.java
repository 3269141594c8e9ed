package com.lanvino.voip.ui.calllog;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call log entry's long-press menu: for an unknown caller it offers to add the number to the contacts; the edit
 * screen opens with the number, and once saved under a name the row shows that name and the menu offers to view
 * the contact instead, which opens her details. The row's call button calls the entry back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogContactMenuTest {

    private static final int LOCAL_RINGING = 1030;

    @Test
    public void addEntryToContactsThenViewAndCallIt() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        MainActivity main = launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ScreenManager screens = main.getScreenManager();
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd carol = new BackEndHarness.FarEnd("carol");
        IPhoneCtrlEvents phone = Controllers.get().phone;
        assertTrue(phone.call("carol", "alice", "", CallData.ECallType.Generic));
        until(() -> carol.state == LOCAL_RINGING);
        carol.call.end();
        until(() -> phone.getCallCount() == 0);

        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView list = screens.getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.call_log_list);
        AlertDialog menu = longPress(list);
        assertEquals("carol@example.test", shadowOf(menu).getTitle().toString());
        assertEquals("[" + main.getString(R.string.callLog) + " carol@example.test, " + main.getString(R.string.deletLog) + ", "
                + main.getString(R.string.addLogToContacts) + "]", items(menu).toString());

        // Add to contacts: the edit screen holds the number; a first name, and Back saves her.
        choose(menu, main.getString(R.string.addLogToContacts));
        assertEquals(EScreen.ContactEditScreen, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());
        View edit = screens.getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
        assertEquals("carol@example.test", ((EditText) edit.findViewById(R.id.contacts_edit_item_etNumber)).getText().toString());
        ((EditText) edit.findViewById(R.id.contact_edit_first_name)).setText("Carol");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(EScreen.UnifiedContactsScreen, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());

        // Back in the call log the row takes her name (the names are looked up again ten seconds after the list opens).
        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView names = screens.getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.call_log_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        until(() -> "Carol".equals(((TextView) names.getAdapter().getView(0, null, names).findViewById(R.id.call_log_item_name)).getText().toString()));
        menu = longPress(names);
        assertEquals("[" + main.getString(R.string.callLog) + " carol@example.test, " + main.getString(R.string.deletLog) + ", "
                + main.getString(R.string.viewLogContactDetails) + "]", items(menu).toString());
        choose(menu, main.getString(R.string.viewLogContactDetails));
        assertEquals(EScreen.ViewContacts, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());
        View details = screens.getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
        assertEquals("Carol", ((TextView) details.findViewById(R.id.contacts_view_tvContactName)).getText().toString());

        // The row's call button calls her back.
        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView calls = screens.getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.call_log_list);
        carol.state = 0;
        layout(calls).getChildAt(0).findViewById(R.id.call_log_item_call).performClick();
        until(() -> carol.state == LOCAL_RINGING);
        assertEquals("sip:carol@example.test", phone.getCallListCopy().get(0).getRemoteUri());
    }

    private static ListView layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** A long press on the first row: the screen's context menu. */
    private static AlertDialog longPress(ListView list) {
        assertTrue(layout(list).showContextMenuForChild(list.getChildAt(0)));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    private static void choose(AlertDialog menu, String item) {
        int position = items(menu).indexOf(item);
        menu.getListView().performItemClick(menu.getListView().getChildAt(position), position, position);
        idle();
    }

    private static MainActivity launch() throws Exception {
        Method launch = Class.forName("com.lanvino.voip.start.AppStart").getDeclaredMethod("launch");
        launch.setAccessible(true);
        return (MainActivity) launch.invoke(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
