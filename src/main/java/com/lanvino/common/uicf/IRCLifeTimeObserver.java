package com.lanvino.common.uicf;

/**
 * Observer of the real controllers' lifetime; each UI controller attaches one (see
 * UIControllerBase.attachRToCobserver).
 */
public interface IRCLifeTimeObserver
{
}
