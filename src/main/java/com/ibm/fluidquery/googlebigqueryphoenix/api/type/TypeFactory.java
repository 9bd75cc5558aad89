package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.StructType;

import java.util.Arrays;
import java.util.List;

/**
 * The driver's type system: the BigQuery types by name and by id.
 */
public class TypeFactory
{
  public static final TypeFactory INSTANCE = new TypeFactory();

  private final List<DataType> types = Arrays.asList(DataType.BigInt, DataType.Double, DataType.Decimal,
      DataType.Boolean, DataType.VarChar, DataType.Binary, DataType.Date, DataType.Time, DataType.Timestamp,
      DataType.ZonedTimestamp, DataType.Geography, DataType.Record);

  private TypeFactory()
  {
  }

  /**
   * A type by its BigQuery name; an unknown name is error 10603.
   */
  public DataType getType(final String name)
  {
    for (final DataType t : types)
      if (t.getName().equals(name))
        return t;

    throw ErrorFactory.create(10603, -1, name);
  }

  public DataType getType(final int id)
  {
    return types.get(id);
  }

  /**
   * A type like the first one of sourceSqlType, with another length.
   *
   * @param sqlType       the SQL type code of the new type
   * @param sourceSqlType the SQL type code of the type it is made from
   * @param scale         unused by the types made here; null
   * @param typeName      unused by the types made here; ""
   */
  public DataType createType(final int sqlType, final int sourceSqlType, final int length, final Integer scale,
      final String typeName)
  {
    for (final DataType t : types)
      if (t.getSqlType() == sourceSqlType)
        return t.withLength(length);

    throw ErrorFactory.create(10603, sourceSqlType, typeName);
  }

  /**
   * The struct type of a record field, named typeName.
   */
  public SqlType createStruct(final FieldNode field, final String typeName)
  {
    return new StructType(field, typeName);
  }
}
