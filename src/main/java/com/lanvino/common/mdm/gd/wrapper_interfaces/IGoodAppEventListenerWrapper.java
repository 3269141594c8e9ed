package com.lanvino.common.mdm.gd.wrapper_interfaces;

/**
 * Marks a receiver of the Good Dynamics library's application events.
 */
public interface IGoodAppEventListenerWrapper
{
}
