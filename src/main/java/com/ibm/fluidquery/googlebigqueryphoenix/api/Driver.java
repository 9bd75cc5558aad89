package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * A driver registered under a name; it creates the connections, metadata and query factories of
 * its data source.
 */
public abstract class Driver
{
  private final String name;

  protected Driver(final String name)
  {
    this.name = name;
  }
}
