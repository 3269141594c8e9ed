/*
 * Drives the old UI's custom-colour flow under Robolectric. A preference click opens the colour
 * picker screen, and a list item click opens its dialog. A typed code, OK and then the Save menu
 * item write the setting. A second dialog on the same item checks that non-hex input is refused
 * and that Cancel leaves the colour alone. The first list item is captured once and reused, so
 * both halves act on one colour setting.
 */
package com.lanvino.voip.ui.settings;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.oldui.OldUi;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom colours: preferences → custom colour → the first colour of the list → its dialog. A six-digit code typed
 * there, OK (drawn apart from Cancel), then Save: the setting holds that colour, opaque. The code field takes no letter that is not hex, and the
 * dialog's Cancel keeps the colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {

    @Test
    public void typedColourCodeIsSavedOpaque() throws Exception {
        MainActivity main = OldUi.launch();
        OldUi.open(main, ESettingsListItemType.PREFS);
        PreferenceFragment prefs = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
        Preference custom = prefs.findPreference(main.getString(R.string.CustomColor_PrefKey));
        // Calls the preference's click listener directly instead of tapping its row; idle then
        // lets the screen change run before the screen is checked.
        custom.getOnPreferenceClickListener().onPreferenceClick(custom);
        OldUi.idle();
        assertEquals(EScreen.ColorPickerScreen, OldUi.screen(main));

        ListView colours = OldUi.layout(main).findViewById(R.id.color_picker_screen_list);
        // This adapter item gives both the setting name read back after Save and the value checked
        // after Cancel.
        BriaColor colour = (BriaColor) colours.getAdapter().getItem(0);
        colours.performItemClick(null, 0, 0);
        OldUi.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        OldUi.drawApart(dialog.findViewById(R.id.color_picker_ok), dialog.findViewById(R.id.color_picker_cancel));
        ((EditText) dialog.findViewById(R.id.color_picker_title)).setText("3366CC");
        dialog.findViewById(R.id.color_picker_ok).performClick();
        OldUi.idle();
        assertTrue(shadowOf(main).clickMenuItem(R.id.miSaveColors));
        OldUi.idle();
        // The code had no alpha digits, yet it decodes to 0xff3366cc: alpha 0xff comes before 33,
        // 66 and CC, so the stored colour is opaque.
        assertEquals(0xff3366cc, Coloring.get().decodeColor(Controllers.get().settings.getStr(colour.getColorSetting())));

        // a code that is not hex can't be typed; Cancel keeps the colour
        colours.performItemClick(null, 0, 0);
        OldUi.idle();
        dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.color_picker_title);
        code.setText("");
        // The text is committed through an input connection, as a keyboard would send it. The
        // field staying empty shows that none of GGHHII was taken.
        code.onCreateInputConnection(new EditorInfo()).commitText("GGHHII", 1);
        assertEquals("", code.getText().toString());
        View cancel = dialog.findViewById(R.id.color_picker_cancel);
        // Cancel must lie on the dialog's window before it is touched, so the touch goes to a
        // control the user could reach.
        assertTrue(OldUi.onWindow(cancel));
        OldUi.touch(cancel);
        assertFalse(dialog.isShowing());
        // The colour object still holds the saved 0xff3366cc, so Cancel dropped the emptied code.
        assertEquals(0xff3366cc, colour.getValue());
    }
}
