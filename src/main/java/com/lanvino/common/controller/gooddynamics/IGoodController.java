/*
 * Read-only view of the state that GoodController exposes to callers.
 */
package com.lanvino.common.controller.gooddynamics;

public interface IGoodController {
    public GoodStateHandler.EGoodAppState getCurrentAppState();
    public boolean isIdleLocked();
}
