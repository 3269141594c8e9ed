/*
 * Reuses the quick-start screen unchanged but reports eQuickStartInCall, which sends its back key
 * straight to the in-call state.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

public class QuickStartInCallPhoneScreen extends QuickStartPhoneScreen
{

    public QuickStartInCallPhoneScreen(MainActivity activity) {
        super(activity);
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eQuickStartInCall;
    }

}
