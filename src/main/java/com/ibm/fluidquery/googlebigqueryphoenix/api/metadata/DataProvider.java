package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * The data source a catalog describes, known by its name.
 */
public interface DataProvider
{
  String getName();
}
