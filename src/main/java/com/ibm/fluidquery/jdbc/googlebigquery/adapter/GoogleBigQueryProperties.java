/*
 * Builds the one shared set of connection properties that a session applies when it opens. Each
 * name is registered with its default, and some get a handler that checks or converts the value.
 * The two choice handlers store syntax and jsonFormat as their place in a list of names, and
 * BigQueryStatement and the session read that place back with getInt.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertySet;

/**
 * The driver's connection properties, with the defaults that GoogleBigQueryDataSource states.
 */
public class GoogleBigQueryProperties extends PropertySet
{
  /**
   * Created once when the class loads, and the private constructor allows no other instance.
   */
  public final static GoogleBigQueryProperties INSTANCE = new GoogleBigQueryProperties();

  private GoogleBigQueryProperties()
  {
    super("com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQuery");

    final PropertyRegistry r = getRegistry();

    r.register("project", true, true, false, null, new ProjectPropertyHandler());
    r.register("serviceAccountPrivateKey", true, true, false, null, ConnectionPropertyHandler.INSTANCE);

    // Stored as 0 for standard and 1 for legacy, and BigQueryStatement chooses the legacy dialect
    // only when this reads 1.
    r.register("syntax", true, true, false, "standard", new ChoicePropertyHandler("standard", "legacy"));
    // Stored as raw 0, json 1, array 2 or string 3, and the session maps each number to a
    // formatter for record and repeated columns.
    r.register("jsonFormat", true, true, false, "raw",
        new ChoicePropertyHandler("raw", "json", "array", "string"));
    r.register("allowLargeResults", true, true, false, Boolean.FALSE, null);
    r.register("jobtimeout", true, true, false, Long.valueOf(0L), null);
    r.register("legacyDataset", true, true, false, "_queries_", null);
    r.register("legacyTable", true, true, false, "_sql_*", null);
    r.register("maximumBillingTier", true, true, false, Integer.valueOf(0), null);
    r.register("maximumBytesBilled", true, true, false, Long.valueOf(0L), null);
    r.register("useQueryCache", true, true, false, Boolean.TRUE, null);
    r.register("wsfetchsize", true, true, false, Integer.valueOf(1000000), null);
    r.register("wsretrycount", true, true, false, Integer.valueOf(0), null);
    r.register("wstimeout", true, true, false, Integer.valueOf(120), null);
    r.register("schemaview", true, true, false, Integer.valueOf(0), null);
    r.register("readahead", true, true, false, Integer.valueOf(0), null);
  }
}
