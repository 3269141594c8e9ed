/*
 * Binds the quick-settings presence tile service to a fake panel binder and clicks it as the
 * system would. That click opens the presence chooser dialog, which the test drives. A status and
 * a note are picked there, and the result is checked through di's buddy entry for cy. Setup order
 * matters: the accounts and the buddy must exist before the tile is bound. Every read after Done
 * happens without idling, so the publish must complete within the tap.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.service.quicksettings.TileService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.quicksettings.QuickSettingsTilePresenceService;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import static com.lanvino.voip.ui.im.OldUiIm.*;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.shapesApart;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.*;

/**
 * The presence tile of the quick settings: its chooser (each status and Done drawn as a shape of its own) → a status and
 * a note → Done publishes them and closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiPresenceTileTest {

    /**
     * The tile has no activity of its own, so the chooser is found as the latest dialog.
     */
    @Test
    public void chooseStatusAndNoteFromTheTile() throws Exception {
        // Only the app state set up by start is needed, so the returned activity is not kept.
        start(ESetting.ImPresence);
        ImpsHarness.login(EAccountType.Xmpp, "cy");
        ImpsHarness.login(EAccountType.Xmpp, "di");
        // Making cy a buddy of di gives the entry whose presence is read at the end.
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("di", "cy", -1, "Cy", "", EAccountType.Xmpp));
        idle();

        // onClick on the bound service stands in for the user tapping the tile.
        bindTile().onClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());

        // the statuses and Done each draw a shape of their own
        RecyclerView list = chooser.findViewById(R.id.presence_chooser_list);
        // The array is one longer than the attached rows, and the last slot holds Done. For
        // example, 5 laid-out rows give 6 slots: indices 0 to 4 hold the status icons and index 5
        // holds Done. getChildCount counts attached views, not adapter items.
        View[] marks = new View[list.getChildCount() + 1];
        for (int i = 0; i < list.getChildCount(); i++) {
            marks[i] = list.getChildAt(i).findViewById(R.id.presence_status_item_status);
        }
        marks[marks.length - 1] = chooser.findViewById(R.id.presence_choser_done);
        shapesApart(marks);

        // Busy is marked once tapped; the note is typed and can be cleared
        touch(row(list, EPresenceStatus.eBusy.getString()));
        // The row is looked up again after the tap, so the check reads it as it stands now.
        assertTrue(onWindow(row(list, EPresenceStatus.eBusy.getString()).findViewById(R.id.presence_status_item_selected)));
        EditText note = chooser.findViewById(R.id.presence_choser_presence_note_message);
        note.setText("typo");
        // The clear button must empty the typed note.
        touch(chooser.findViewById(R.id.presence_choser_presence_note_clear));
        assertEquals("", note.getText().toString());
        note.setText("on the road");
        assertTrue(onWindow(note));

        touch(chooser.findViewById(R.id.presence_choser_done));
        // There is no idle between the tap and this check, so Done has to dismiss the chooser
        // synchronously.
        assertFalse(chooser.isShowing());
        // The note and status must already be visible through di's buddy entry for cy, with
        // nothing run in between.
        Presence seen = Controllers.get().buddy.getBuddy("cy@example.test", "di").getPresence();
        assertEquals(EPresenceStatus.eBusy, seen.getStatus());
        assertEquals("on the road", seen.getPresenceNote());
    }

    /** Binds the tile's service as the system's quick settings panel does; the panel's side answers nothing. */
    private static QuickSettingsTilePresenceService bindTile() throws Exception {
        // IQSService is a hidden platform interface, so it is loaded by name.
        Class<?> panelType = Class.forName("android.service.quicksettings.IQSService");
        Binder panel = new Binder();
        // The proxy answers asBinder with the panel binder and returns null to every other call.
        // Attaching it under the interface's name lets the service get the proxy back locally
        // instead of through IPC.
        panel.attachInterface((IInterface) Proxy.newProxyInstance(panelType.getClassLoader(), new Class<?>[]{panelType},
                (proxy, method, args) -> method.getName().equals("asBinder") ? panel : null), panelType.getName());
        Bundle extras = new Bundle();
        // TileService reads the panel binder and a token from these extras when it is bound.
        extras.putBinder(TileService.EXTRA_SERVICE, panel);
        extras.putBinder(TileService.EXTRA_TOKEN, new Binder());
        // The service is created and then bound with the intent, so its bind step sees the extras
        // above.
        return Robolectric.buildService(QuickSettingsTilePresenceService.class, new Intent().putExtras(extras)).create().bind().get();
    }
}
