package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

/**
 * What a statement is told when its execution begins and ends: when it began.
 */
public class LifecycleContext
{
  public final long started = System.nanoTime();
}
