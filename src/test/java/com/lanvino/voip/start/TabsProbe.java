package com.lanvino.voip.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsProbe {
    static void dump(View v, String ind) {
        int[] l = new int[2]; v.getLocationInWindow(l);
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + l[0] + "," + l[1] + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount() && ind.length() < 30; k++) dump(((ViewGroup) v).getChildAt(k), ind + "  ");
    }
    @Test
    public void probe() throws Exception {
        Activity shown = AppStart.launch();
        ViewGroup tabs = shown.findViewById(R.id.navigation_control_view);
        for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).findViewById(R.id.navigation_tab_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("TAB " + i + " -> " + ((MainActivity) shown).getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
                View w = shown.getWindow().getDecorView();
                if (i == 0) dump(w, "");
                Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
                w.draw(new Canvas(b));
                try (FileOutputStream o = new FileOutputStream("/tmp/scratch/tab" + i + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        }
    }
}
