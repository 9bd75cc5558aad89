package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DataProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog of schemas, tables and fields that a driver fills from its service.
 */
public abstract class AbstractCatalog implements MetadataProvider
{
  private final DataProvider provider;
  private List<SchemaNode> schemas = new ArrayList<>();

  protected AbstractCatalog(final DataProvider provider, final UrlInfo urlInfo,
      final ConnectionProperties props)
  {
    this.provider = provider;
  }

  public abstract int getVersion();

  protected abstract void fillMetadata(Connection conn) throws DriverException;

  /**
   * A new schema node of this catalog.
   */
  protected abstract SchemaNode newTableNode();

  public abstract String getLiteralPrefix(int dataType);

  public abstract String getLiteralSuffix(int dataType);

  public abstract String getCatalogTerm();

  public abstract String getSchemaTerm();

  public abstract String getProcedureTerm();

  @Override
  public void load(final Connection conn)
  {
    fillMetadata(conn);
  }

  @Override
  public List<SchemaNode> getSchemas()
  {
    return schemas;
  }

  protected void setSchemas(final List<SchemaNode> schemas)
  {
    this.schemas = schemas;
  }

  public DataProvider getProvider()
  {
    return provider;
  }

  /**
   * The SQL type code of a type of the driver's type system, by its id.
   */
  protected int getSqlType(final int dataType)
  {
    return TypeFactory.INSTANCE.getType(dataType).getSqlType();
  }
}
