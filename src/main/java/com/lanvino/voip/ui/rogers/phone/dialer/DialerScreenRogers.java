package com.lanvino.voip.ui.rogers.phone.dialer;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;

/**
 * Dialer of the Rogers builds (EScreen.DialerScreen when Utils.isRogersAny()). It shows and
 * behaves as the common dialer; the Rogers features (call management, SMS sync) hang off the
 * settings and IM screens.
 */
public class DialerScreenRogers extends DialerScreen {

	public DialerScreenRogers(MainActivity activity) {
		super(activity);
	}
}
