/*
 * Acts as the BigQuery back end's factory within the driver framework. Each call to
 * createConnection, createMetadata or createQueryFactory builds a new session, catalog or query
 * factory. The session and catalog are bound to this driver and to the properties and context
 * passed in. DRIVER_ID is a single shared type built from the context type name, and getTypeInfo
 * reports it as the driver's identity.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Transport;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.QueryFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrType;

public class GoogleBigQueryDriver extends Driver
{
  final static String DRIVER_NAME = "Example Vendor GoogleBigQuery Driver (gzip)";

  public final static ZephyrType DRIVER_ID = new ZephyrType(MetadataContext.typeName("GoogleBigQuery"));

  public GoogleBigQueryDriver()
  {
    super("GoogleBigQuery");
  }

  @Override
  public Connection createConnection(final Transport c, final ConnectionProperties props,
        final ConnectionProperties localProps, final MetadataContext context)
  throws DriverException
  {
    // A new session is built on every call, with nothing cached; this driver, the transport, both
    // property sets and the context are handed straight to it.
    return new GoogleBigQuerySession(this, c, props, localProps, context);
  }

  @Override
  public MetadataProvider createMetadata(final MetadataContext c, final ConnectionProperties props)
  throws DriverException
  {
    return new BigQueryCatalog(c, this, props);
  }

  @Override
  public QueryFactory createQueryFactory()
  {
    return new NativeSchemaBuilder();
  }

  @Override public String getVersion() { return "1"; }

  @Override public TypeInfo<?> getTypeInfo() { return DRIVER_ID; }
}
