/*
 * Declares two local connection properties, the schema set and the VARCHAR length, in one shared
 * instance whose private constructor registers both.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertySet;

public class GoogleBigQueryLocalProperties extends PropertySet
{
  public final static String SCHEMA_SET     = "schemaset";

  public final static String VARCHAR_LENGTH = "varcharlength";

  /**
   * Short.MAX_VALUE * 2 + 1 is 32767 * 2 + 1 = 65535.
   */
  public final static int DEFAULT_VARCHAR_LENGTH = Short.MAX_VALUE * 2 + 1;
  public final static int MIN_VARCHAR_LENGTH = 1;
  public final static int MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;

  public final static GoogleBigQueryLocalProperties INSTANCE = new GoogleBigQueryLocalProperties();

  private GoogleBigQueryLocalProperties()
  {
    super("com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQueryLocal");

    getRegistry().register(SCHEMA_SET, true, true, true, null, null);
    
    
    // Passes the default, minimum and maximum constants above, where the schema set registration
    // passes nulls.
    getRegistry().register(VARCHAR_LENGTH, true, true, true,
           Integer.valueOf(DEFAULT_VARCHAR_LENGTH), MIN_VARCHAR_LENGTH,
           MAX_VARCHAR_LENGTH, null);
  }
}
