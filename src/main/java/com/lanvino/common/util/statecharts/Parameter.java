package com.lanvino.common.util.statecharts;

/**
 * Data handed along with an event to guards and actions; subclasses carry the actual values.
 */
public class Parameter {
}
