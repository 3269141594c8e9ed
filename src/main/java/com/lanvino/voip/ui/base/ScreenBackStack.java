package com.lanvino.voip.ui.base;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;

import java.util.ArrayDeque;

/**
 * Back stack of the screens shown before in one screen group. pop() gives null when empty.
 */
public class ScreenBackStack {
    private final ArrayDeque<ScreenKey> mStack = new ArrayDeque<ScreenKey>();

    public void push(ScreenKey screenKey) {
        if (screenKey != null) {
            mStack.push(screenKey);
        }
    }

    public ScreenKey pop() {
        return mStack.pollFirst();
    }

    public boolean isEmpty() {
        return mStack.isEmpty();
    }

    public void clear() {
        mStack.clear();
    }
}
