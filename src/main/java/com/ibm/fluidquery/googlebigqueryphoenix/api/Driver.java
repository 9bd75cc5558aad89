package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Transport;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.QueryFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeInfo;

/**
 * A driver registered under a name; it creates the connections, metadata and query factories of
 * its data source.
 */
public abstract class Driver implements UrlInfo
{
  protected Driver(final String name)
  {
  }

  public abstract Connection createConnection(Transport c, ConnectionProperties props,
      ConnectionProperties localProps, MetadataContext context) throws DriverException;

  public abstract MetadataProvider createMetadata(MetadataContext c, ConnectionProperties props)
      throws DriverException;

  public abstract QueryFactory createQueryFactory();

  public abstract TypeInfo<?> getTypeInfo();
}
