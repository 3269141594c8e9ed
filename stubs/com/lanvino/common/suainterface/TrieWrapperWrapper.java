// Stand-in for the app's native helper library (its search index): a prefix tree of strings, each
// entry carrying an id and a flag. Queries take a flag mask and see only the entries whose flag
// has a bit in common with it.
package com.lanvino.common.suainterface;

import com.lanvino.common.suainterface.jni.c_pair_long_string;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_string;
import com.lanvino.common.suainterface.jni.c_vector_std_string;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TrieWrapperWrapper {

    private static final class Entry {
        final long id;
        final String value;
        final int flag;

        Entry(long id, String value, int flag) {
            this.id = id;
            this.value = value;
            this.flag = flag;
        }
    }

    private static final class Node {
        final TreeMap<Character, Node> children = new TreeMap<Character, Node>();
        final List<Entry> entries = new ArrayList<Entry>();
    }

    private Node mRoot = new Node();
    private final Map<Long, List<Entry>> mById = new HashMap<Long, List<Entry>>();

    public TrieWrapperWrapper() {
    }

    /** Replaces the index with the entries: the i-th id, string and flag make one entry. */
    public synchronized void set(c_vector_long ids, c_vector_std_string values, c_vector_int flags) {
        mRoot = new Node();
        mById.clear();
        final long n = Math.min(ids.size(), Math.min(values.size(), flags.size()));
        for (int i = 0; i < n; i++) {
            final String value = values.get(i);
            if (value == null) {
                continue;
            }
            final Entry e = new Entry(ids.get(i), value, flags.get(i));
            Node node = mRoot;
            for (int c = 0; c < value.length(); c++) {
                Node next = node.children.get(value.charAt(c));
                if (next == null) {
                    next = new Node();
                    node.children.put(value.charAt(c), next);
                }
                node = next;
            }
            node.entries.add(e);
            List<Entry> list = mById.get(e.id);
            if (list == null) {
                list = new ArrayList<Entry>();
                mById.put(e.id, list);
            }
            list.add(e);
        }
    }

    private Node find(String key) {
        Node node = mRoot;
        for (int c = 0; node != null && key != null && c < key.length(); c++) {
            node = node.children.get(key.charAt(c));
        }
        return key == null ? null : node;
    }

    /** The ids of the entries equal to the key. */
    public synchronized c_vector_long lookup(String key, int flagMask) {
        final c_vector_long result = new c_vector_long();
        final Node node = find(key);
        if (node != null) {
            for (Entry e : node.entries) {
                if ((e.flag & flagMask) != 0) {
                    result.add(e.id);
                }
            }
        }
        return result;
    }

    /** The strings stored for an id. */
    public synchronized c_vector_std_string get(long id, int flagMask) {
        final c_vector_std_string result = new c_vector_std_string();
        final List<Entry> list = mById.get(id);
        if (list != null) {
            for (Entry e : list) {
                if ((e.flag & flagMask) != 0) {
                    result.add(e.value);
                }
            }
        }
        return result;
    }

    /** Entries that start with the prefix, in string order, each id once; maxResults < 0 means no limit. */
    private List<Entry> startingWith(String prefix, int flagMask, int maxResults) {
        final List<Entry> result = new ArrayList<Entry>();
        final Set<Long> seen = new LinkedHashSet<Long>();
        final Node start = find(prefix);
        if (start == null) {
            return result;
        }
        final Deque<Node> stack = new ArrayDeque<Node>();
        stack.push(start);
        while (!stack.isEmpty() && (maxResults < 0 || result.size() < maxResults)) {
            final Node node = stack.pop();
            for (Entry e : node.entries) {
                if ((e.flag & flagMask) != 0 && seen.add(e.id) && (maxResults < 0 || result.size() < maxResults)) {
                    result.add(e);
                }
            }
            for (Node child : node.children.descendingMap().values()) {
                stack.push(child);
            }
        }
        return result;
    }

    public synchronized c_vector_long prefix(String prefix, int flagMask, int maxResults) {
        final c_vector_long result = new c_vector_long();
        for (Entry e : startingWith(prefix, flagMask, maxResults)) {
            result.add(e.id);
        }
        return result;
    }

    public synchronized c_vector_pair_long_string prefixWithValue(String prefix, int flagMask, int maxResults) {
        final c_vector_pair_long_string result = new c_vector_pair_long_string();
        for (Entry e : startingWith(prefix, flagMask, maxResults)) {
            result.add(new c_pair_long_string(e.id, e.value));
        }
        return result;
    }
}
