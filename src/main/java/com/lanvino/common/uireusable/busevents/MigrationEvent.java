package com.lanvino.common.uireusable.busevents;

/**
 * Empty bus event used to signal migration.
 */
public class MigrationEvent
{
}
