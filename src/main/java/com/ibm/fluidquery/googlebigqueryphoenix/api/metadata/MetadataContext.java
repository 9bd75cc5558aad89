package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's context for a data source's metadata: its name, its loaded catalog and the SQL view
 * of that catalog.
 */
public class MetadataContext implements DataProvider
{
  private final String name;
  private final AtomicReference<MetadataProvider> catalogRef = new AtomicReference<>();
  private volatile List<SqlTable> view = Collections.emptyList();

  public MetadataContext(final String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Loads the driver's catalog through a connection and builds its SQL view.
   */
  public void load(final Driver driver, final Connection conn)
  {
    final MetadataProvider catalog = driver.createMetadata(this, conn.getUrlProperties());
    catalog.load(conn);
    view = driver.createQueryFactory().build(conn, catalog);
    catalogRef.set(catalog);
  }

  public AtomicReference<MetadataProvider> getCatalogRef()
  {
    return catalogRef;
  }

  /**
   * The SQL view of the loaded catalog: a SqlTable per schema.
   */
  public List<SqlTable> getView()
  {
    return view;
  }

  /**
   * The qualified name of a driver's type family.
   */
  public static String typeName(final String driverName)
  {
    return "zephyr:" + driverName;
  }
}
