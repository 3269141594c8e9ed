/*
 * Condition checked before a transition may fire; returning false blocks it.
 */
package com.lanvino.common.util.statecharts;

public interface IGuard {
    boolean check(Context context, Parameter parameter);
}
