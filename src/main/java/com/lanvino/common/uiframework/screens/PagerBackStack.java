/*
 * Keeps a back stack of screen descriptors split by screen set. A main stack records the order of
 * screen-set ids, and each id maps to its own stack of descriptors. Every push adds one id to the
 * main stack and one descriptor to that id's stack, and every pop removes one of each, so the two
 * stay paired.
 */
package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PagerBackStack {
    private static final String TAG = PagerBackStack.class.getSimpleName();


    private Stack<Integer> mStack = new Stack<>();
    /**
     * Page stacks are created lazily by getStack and are only dropped by clearAll.
     */
    private Map<Integer, Stack<IScreenEnum>> mStackMap = new HashMap<>();

    public PagerBackStack() {
    }

    @NonNull
    private Stack<IScreenEnum> getStack(final int id) {
        Stack<IScreenEnum> currentStack = mStackMap.get(id);
        if (currentStack == null) {
            currentStack = new Stack<>();
            mStackMap.put(id, currentStack);
        }
        return currentStack;
    }

    @NonNull
    public IScreenEnum push(@NonNull IScreenEnum screenDescriptor) {

        // Only a descriptor equal to the current top is skipped, so the same screen may still
        // appear deeper in the stack.
        if (screenDescriptor.equals(peek())) {
            debug("Already on stack: " + screenDescriptor.name());

        } else {
            // Example: pushing A from set 0 and then B from set 1 gives main stack [0, 1]; pop
            // then returns B, then A.
            int id = screenDescriptor.getScreenSet().getOrdinal();
            mStack.push(id);
            debug("Pushing " + screenDescriptor.name() + " to stack " + id);
            screenDescriptor = getStack(id).push(screenDescriptor);
        }

        return screenDescriptor;
    }

    @Nullable
    public IScreenEnum pop() {

        IScreenEnum descriptor;

        if (mStack.empty()) {
            debug("Main stack is empty, popping null");
            descriptor = null;

        } else {
            // The main stack entry is removed even when the page stack yields null.
            int id = mStack.pop();
            Stack<IScreenEnum> currentStack = mStackMap.get(id);

            if(currentStack.empty()) {
                debug("Page stack is empty, popping null");
                descriptor = null;
            } else {
                descriptor = currentStack.pop();
                Log.d(TAG, "Popped " + descriptor.name() + " from stack " + id);
            }
        }

        return descriptor;
    }

    @Nullable
    public IScreenEnum peek() {

        IScreenEnum descriptor;

        if (mStack.empty()) {
            debug("Main stack is empty, peeking null");
            descriptor = null;

        } else {
            int id = mStack.peek();
            Stack<IScreenEnum> currentStack = mStackMap.get(id);
            // Because push and pop keep the stacks paired, this page stack holds an entry for
            // every occurrence of its id in the main stack, so it is not empty here.
            descriptor = currentStack.peek();
            debug("Peeking " + (descriptor == null ? "null" : descriptor.name()) + " from stack " + id);
        }

        return descriptor;
    }

    @Nullable
    public IScreenEnum top() {
        return peek();
    }

    public boolean isEmpty() {
        return mStack.isEmpty();
    }

    private void debug(@NonNull String text) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, text);
        }
    }

    public void clearAll() {
        mStack.clear();
        mStackMap.clear();
    }

}
