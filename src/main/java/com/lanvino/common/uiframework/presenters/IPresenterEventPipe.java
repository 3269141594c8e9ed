/*
 * Sends typed presenter events, with an optional data payload or without any, toward the
 * presenter's subscribed observer.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface IPresenterEventPipe {
    <EventType extends IPresenterEventTypeEnum, EventData>
    void firePresenterEvent(@NonNull EventType type, @Nullable EventData data);

    <EventType extends IPresenterEventTypeEnum>
    void firePresenterEvent(@NonNull EventType type);
}
