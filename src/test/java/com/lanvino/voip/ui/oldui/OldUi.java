package com.lanvino.voip.ui.oldui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.R;
import com.lanvino.voip.start.AppStart;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.lanvino.voip.ui.settings.core.SettingsListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the old UI's screen tests do as the user: start the app, go back, open a settings row, answer a dialog, find views. */
public final class OldUi {

    private OldUi() {
    }

    /** Starts the app as AppStart does and returns its main screen. */
    public static MainActivity launch() {
        return (MainActivity) AppStart.launch();
    }

    /** Starts the app on the phone's contacts provider, with the contacts permissions granted. */
    public static MainActivity launchWithContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        MainActivity main = launch();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        return main;
    }

    /** Stores a contact in the phone's contacts (as another app would, through the provider): "First Last", with work numbers. */
    public static void contact(MainActivity main, String name, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, name.split(" ")[0])
                .withValue(StructuredName.FAMILY_NAME, name.split(" ")[1]).withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_WORK).build());
        }
        main.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /** Records the IM &amp; presence purchase (the test's own call) and switches the messaging feature off and on. */
    public static void buyIm(ESetting feature) {
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
        for (boolean on : new boolean[]{false, true}) {
            SettingsCtrl.SettingsUpdateTransaction transaction = Controllers.get().settings.startUpdateTransaction();
            transaction.set(feature, on);
            transaction.commitUpdates();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Taps the settings list's row of the given type. */
    public static void open(MainActivity main, ESettingsListItemType row) {
        ListView rows = main.findViewById(R.id.settings_screen_list);
        int position = ((SettingsListAdapter) rows.getAdapter()).getPositionOfItemType(row);
        rows.performItemClick(null, position, position);
        idle();
    }

    /** Answers the latest dialog with its positive button. */
    public static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The items of a dialog's list (a context menu). */
    public static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    public static void choose(AlertDialog menu, int item) {
        menu.getListView().performItemClick(menu.getListView().getChildAt(item), item, item);
        idle();
    }

    public static void choose(AlertDialog menu, String item) {
        choose(menu, items(menu).indexOf(item));
    }

    /** The screen shown in the details area. */
    public static EScreen screen(MainActivity main) {
        return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
    }

    public static View layout(MainActivity main) {
        return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
    }

    /** Lays the list out on a phone-sized area, so that it makes its rows. */
    public static <T extends View> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static String text(View layout, int id) {
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    public static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Whether some of the view shows in its window: shown, not 0 px, not off the window. */
    public static boolean onWindow(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Touches the middle of the view where it shows in its window, as a finger would: a view of 0 px or off the window is missed. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The color that the view's background shows now. */
    public static int backgroundColor(View view) {
        return ((ColorDrawable) view.getBackground().getCurrent()).getColor();
    }

    /**
     * The filter tabs on their bar: both sit on it, the inactive tab's text stands out from the bar's color, and the
     * active tab's text differs from it.
     */
    public static void readableTabs(View layout, int bar, int active, int inactive) {
        TextView activeTab = layout.findViewById(active);
        TextView inactiveTab = layout.findViewById(inactive);
        assertTrue(activeTab.getParent() == layout.findViewById(bar) && inactiveTab.getParent() == activeTab.getParent());
        assertNotEquals(backgroundColor(layout.findViewById(bar)), inactiveTab.getCurrentTextColor());
        assertNotEquals(inactiveTab.getCurrentTextColor(), activeTab.getCurrentTextColor());
    }

    /** The views (placeholder images that the code tints one colour) each draw a picture of their own. */
    public static void drawApart(View... views) {
        Bitmap[] pictures = new Bitmap[views.length];
        for (int i = 0; i < views.length; i++) {
            pictures[i] = picture(views[i]);
            for (int j = 0; j < i; j++) {
                assertFalse(i + " draws as " + j, pictures[i].sameAs(pictures[j]));
            }
        }
    }

    /**
     * The views draw shapes of their own, whatever their colours, sizes and padding: the outlines of what each draws
     * (the pixels unlike its top left corner) differ.
     */
    public static void shapesApart(View... views) {
        apart(" draws as ", picture -> {
            int corner = picture.getPixel(0, 0);
            Rect marks = marks(picture, corner);
            StringBuilder shape = new StringBuilder();
            for (int y = marks.top; y <= marks.bottom; y++) {
                for (int x = marks.left; x <= marks.right; x++) {
                    shape.append(picture.getPixel(x, y) != corner ? '#' : ' ');
                }
                shape.append('\n');
            }
            return shape.toString();
        }, views);
    }

    /**
     * The views draw shapes that tell apart at a glance: the outline of what each draws (as in shapesApart), scaled to
     * 4x4 cells (a cell marked where half of it is), differs from the others'. Two ticks drawn a little apart look
     * alike.
     */
    public static void glanceApart(View... views) {
        apart(" looks like ", picture -> {
            int corner = picture.getPixel(0, 0);
            Rect marks = marks(picture, corner);
            int[] marked = new int[16], all = new int[16];
            for (int y = marks.top; y <= marks.bottom; y++) {
                for (int x = marks.left; x <= marks.right; x++) {
                    int cell = (y - marks.top) * 4 / (marks.height() + 1) * 4 + (x - marks.left) * 4 / (marks.width() + 1);
                    all[cell]++;
                    marked[cell] += picture.getPixel(x, y) != corner ? 1 : 0;
                }
            }
            StringBuilder shape = new StringBuilder();
            for (int cell = 0; cell < 16; cell++) {
                shape.append(2 * marked[cell] >= all[cell] ? '#' : ' ');
            }
            return shape.toString();
        }, views);
    }

    /** No two of the views' pictures give the same shape. */
    private static void apart(String alike, Function<Bitmap, String> shapeOf, View... views) {
        List<String> shapes = new ArrayList<>();
        for (View view : views) {
            String shape = shapeOf.apply(picture(view));
            assertFalse(shapes.size() + alike + shapes.indexOf(shape), shapes.contains(shape));
            shapes.add(shape);
        }
    }

    /** The bounds of the pixels unlike the corner's colour. */
    private static Rect marks(Bitmap picture, int corner) {
        Rect marks = new Rect(picture.getWidth(), picture.getHeight(), -1, -1);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (picture.getPixel(x, y) != corner) {
                    marks.set(Math.min(marks.left, x), Math.min(marks.top, y), Math.max(marks.right, x), Math.max(marks.bottom, y));
                }
            }
        }
        return marks;
    }

    /** The picture that the view draws now. */
    public static Bitmap picture(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** The first view under view that takes clicks (a row's selector). */
    public static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
