package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

/**
 * What a statement is told when its execution begins and ends.
 */
public class LifecycleContext {
}
