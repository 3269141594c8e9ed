/*
 * Keeps class-wide state for timing named code blocks: a stack of open Block records and two maps
 * from Block to an integer, whose entry type the average comparators sort. The public entry points
 * are synchronized on the class, which guards this shared static state.
 */
package com.lanvino.common.util.internal;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class Tracer {

    private static final boolean WORK = false;

    private static final String TAG = Tracer.class.getSimpleName();

    /**
     * Lowercasing with Locale.US keeps the name fixed whatever the device locale, so "Tracer"
     * becomes "tracer.txt".
     */
    private static final String FILE_NAME = TAG.toLowerCase(Locale.US) + ".txt";

    private static Stack<Block> mBlockStack = new Stack<Block>();

    private static Map<Block, Integer> mFlushMapTotal = new HashMap<Block, Integer>();

    private static Map<Block, Integer> mFlushMapRecur = new HashMap<Block, Integer>();

    public synchronized static void start(String name) {
    }

    public synchronized static void stop() {
    }

    public synchronized static void flush(Context c) {
    }

    public static class Block {
        public String name;
        public int count;
        public int time;
        public long start;

        /**
         * A new block counts as one occurrence, has no accumulated time yet, and stamps its
         * wall-clock start in milliseconds.
         */
        public Block(String name) {
            this.name = name;
            this.count = 1;
            this.time = 0;
            start = System.currentTimeMillis();
        }

        @Override
        public int hashCode() {
            // Hashing and equality use only the name, so map keys merge every block that shares a
            // name.
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Block && ((Block) obj).name.equals(this.name);
        }
    }
}
