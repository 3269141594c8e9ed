package com.lanvino.common.controller.settings;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observer list in which an observer can be attached for some setting groups only. An observer
 * attached without groups hears about every change; one attached with groups only about changes
 * of settings in those groups (or their subgroups).
 */
public class SettingsObservableDelegate<T> implements IObservable<T> {

    private final CopyOnWriteArrayList<T> mObservers = new CopyOnWriteArrayList<T>();
    /**
     * Observers missing here listen to all groups.
     */
    private final Map<T, EnumSet<ESettingGroup>> mGroups = new ConcurrentHashMap<T, EnumSet<ESettingGroup>>();

    @Override
    public void attachObserver(T observer) {
        if (observer == null)
            return;
        mObservers.addIfAbsent(observer);
        mGroups.remove(observer);
    }

    /**
     * Attaching again replaces the groups.
     */
    public void attachObserver(T observer, ESettingGroup... groups) {
        if (observer == null)
            return;
        if (groups == null || groups.length == 0) {
            attachObserver(observer);
            return;
        }
        EnumSet<ESettingGroup> set = EnumSet.noneOf(ESettingGroup.class);
        for (ESettingGroup group : groups)
            set.add(group);
        mGroups.put(observer, set);
        mObservers.addIfAbsent(observer);
    }

    @Override
    public void detachObserver(T observer) {
        mObservers.remove(observer);
        if (observer != null)
            mGroups.remove(observer);
    }

    @Override
    public void notifyObserver(INotificationAction<T> action) {
        for (T observer : mObservers)
            action.execute(observer);
    }

    /**
     * Notifies the observers interested in at least one of the changed settings.
     */
    public void notifyObserver(INotificationAction<T> action, Set<ESetting> changedSettings) {
        for (T observer : mObservers) {
            EnumSet<ESettingGroup> groups = mGroups.get(observer);
            if (groups == null || isInterested(groups, changedSettings))
                action.execute(observer);
        }
    }

    private static boolean isInterested(EnumSet<ESettingGroup> groups, Set<ESetting> changedSettings) {
        for (ESetting setting : changedSettings) {
            for (ESettingGroup group : groups) {
                if (setting.isInGroup(group))
                    return true;
            }
        }
        return false;
    }
}
