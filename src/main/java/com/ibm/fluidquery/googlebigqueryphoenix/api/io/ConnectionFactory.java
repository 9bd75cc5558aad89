/*
 * Serves the JDBC metadata calls and scan descriptions from the session reached through the stored
 * execution context, so setContext must come before any of them. Each metadata call builds a Rows,
 * adds one row per matching catalog entry in JDBC column order, then calls result to turn it into
 * a ResultSet. The schema, table and column calls walk the session's SQL view through schemas,
 * filter names with matches and map engine type codes with jdbcType. getTypeInfo also needs the
 * catalog to be loaded, since it reads literal prefixes and suffixes from it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractCatalog;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.CachedResult;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ExecutionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ColumnType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The engine's side of a connection: it compiles statements in the connection's context,
 * describes the tables it scans, and answers the metadata calls from the loaded catalog's SQL
 * view, where a SqlTable is a schema, a SqlColumn a table and a SqlField a column. The calls that
 * the service has nothing for give empty results with their columns. Name patterns take % and _;
 * a null pattern matches all.
 */
public abstract class ConnectionFactory implements Connection
{
  /**
   * metadata() reaches the session through this field and every Rows hands it to its RowBuffer, so
   * both stay unusable until setContext has been called.
   */
  private ExecutionContext context;

  public ExecutionContext getContext()
  {
    return context;
  }

  public void setContext(final ExecutionContext context)
  {
    this.context = context;
  }

  /**
   * A prepared statement for SQL text.
   */
  public abstract CachedResult compile(ExecutionContext context, String sql);

  /**
   * A reader of the rows of a query tree for a request, started on its first page.
   */
  public abstract StreamingResultReader openReader(QueryNode root, Request request);

  /**
   * The result of a scan of the request's table, with its metadata and no rows yet.
   */
  public ResultSet queryMetadata(final ExecutionContext c, final Request request, final String name)
  {
    final List<MetaColumn> columns = request.getTableDefinition().getColumns();
    final ColumnType[] types = new ColumnType[columns.size()];
    final int[] positions = new int[types.length];
    final ResultMetaData meta = ResultMetaData.create(types, positions, types.length, types.length);

    for (int i = 0; i < types.length; i++)
    {
      final MetaColumn col = columns.get(i);
      // The engine type is looked up by the column's SQL type name and then supplies both the
      // column's storage type and its SQL type code.
      final DataType type = TypeFactory.INSTANCE.getType(col.getType().getTypeName());

      types[i] = type.getColumnType();
      // Positions map each result column to the same index, so column i reads value i of the scan.
      positions[i] = i;
      meta.columnNames[i] = col.getName();
      meta.columnTypes[i] = type.getSqlType();
    }

    // ROWS marks a row-returning result; no rows are added here, so only metaData carries
    // information.
    final ResultSet rs = new ResultSet(ResultSet.ROWS);
    rs.metaData = meta;
    return rs;
  }

  /**
   * The metadata of a scan without running it.
   */
  public ResultSet describeMetadata(final ExecutionContext c, final Request request, final String name)
  {
    // Describing runs nothing either, so it gives the same empty result with metadata as
    // queryMetadata.
    return queryMetadata(c, request, name);
  }

  public ResultSet getCatalogs() throws SQLException
  {
    // A single row: the metadata context's name is the only catalog.
    final Rows rows = new Rows("TABLE_CAT");
    rows.add(catalogName());
    return rows.result();
  }

  public ResultSet getSchemas(final String catalog, final String schemaPattern) throws SQLException
  {
    final Rows rows = new Rows("TABLE_SCHEM", "TABLE_CATALOG");

    // Schemas come in view order, each paired with the one catalog name; the catalog argument
    // isn't consulted.
    for (final SqlTable schema : schemas(schemaPattern))
      rows.add(schema.getName(), catalogName());

    return rows.result();
  }

  public ResultSet getTableTypes() throws SQLException
  {
    final Rows rows = new Rows("TABLE_TYPE");
    rows.add("TABLE");
    rows.add("VIEW");
    return rows.result();
  }

  public ResultSet getTables(final String catalog, final String schemaPattern, final String tablePattern,
      final String[] types) throws SQLException
  {
    final Rows rows = new Rows("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
        "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION");

    for (final SqlTable schema : schemas(schemaPattern))
      for (final SqlColumn table : schema.getColumns())
      {
        // The table's type is the enum constant name of its node's type, compared as is against
        // the requested types.
        final String type = table.getNode().getType().name();

        // A null types array keeps every table; otherwise the type must appear exactly, case
        // included, since List.contains uses equals.
        if (matches(tablePattern, table.getName()) && (types == null || List.of(types).contains(type)))
          rows.add(catalogName(), schema.getName(), table.getName(), type, table.getNode().getRemarks(),
              null, null, null, null, null);
      }

    return rows.result();
  }

  public ResultSet getColumns(final String catalog, final String schemaPattern, final String tablePattern,
      final String columnPattern) throws SQLException
  {
    final Rows rows = new Rows("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
        "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
        "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
        "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
        "IS_GENERATEDCOLUMN");

    // Filters nest as schema pattern, table pattern, then each field of the table against the
    // column pattern.
    for (final SqlTable schema : schemas(schemaPattern))
      for (final SqlColumn table : schema.getColumns())
        if (matches(tablePattern, table.getName()))
          for (final SqlField column : table.getFields())
            if (matches(columnPattern, column.getName()))
            {
              final SqlType type = column.getType();
              // Derived once and reused for DATA_TYPE, SQL_DATA_TYPE and the VARCHAR test that
              // decides CHAR_OCTET_LENGTH.
              final int sqlType = jdbcType(type.getSqlType());

              // NULLABLE 1 or 0 are the DatabaseMetaData columnNullable and columnNoNulls codes,
              // with IS_NULLABLE the matching YES or NO; REMARKS comes from the table node's child
              // at the field's position; ORDINAL_POSITION adds 1 because JDBC counts from 1, so
              // position 0 is reported as 1.
              rows.add(catalogName(), schema.getName(), table.getName(), column.getName(), sqlType,
                  type.getTypeName(), type.getLength(), null, type.getScale(), 10, type.isNullable() ? 1 : 0,
                  table.getNode().getChild(column.getPosition()).getDescription(), null, sqlType, null,
                  sqlType == Types.VARCHAR ? type.getLength() : null, column.getPosition() + 1,
                  type.isNullable() ? "YES" : "NO", null, null, null, null, "NO", "NO");
            }

    return rows.result();
  }

  /**
   * The driver's types, with the catalog's literal prefixes and suffixes.
   */
  public ResultSet getTypeInfo() throws SQLException
  {
    final Rows rows = new Rows("TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
        "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
        "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
        "NUM_PREC_RADIX");
    // The catalog comes from the loaded reference, which stays null until MetadataContext.load has
    // run.
    final AbstractCatalog catalog = (AbstractCatalog)metadata().getCatalogRef().get();

    // Type ids are walked from 0 up to Record's id inclusive, so every id in that range must be
    // known to TypeFactory.
    for (int id = 0; id <= DataType.Record.getId(); id++)
    {
      final DataType t = TypeFactory.INSTANCE.getType(id);
      final int sqlType = jdbcType(t.getSqlType());

      // NULLABLE 1 is typeNullable and SEARCHABLE 3 is typeSearchable in DatabaseMetaData; only
      // VARCHAR counts as case sensitive, and the scale range runs from 0 to the type's own scale.
      rows.add(t.getName(), sqlType, t.getLength(), catalog.getLiteralPrefix(id), catalog.getLiteralSuffix(id),
          null, 1, sqlType == Types.VARCHAR, 3, false, false, false, t.getName(), 0, t.getScale(), sqlType, null,
          10);
    }

    return rows.result();
  }

  public ResultSet getVersionColumns(final String c, final String s, final String t) throws SQLException
  {
    // No version columns are tracked, so the result carries only the JDBC column names and no
    // rows.
    return new Rows("SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
        "DECIMAL_DIGITS", "PSEUDO_COLUMN").result();
  }

  public ResultSet getBestRowIdentifier(final String c, final String s, final String t, final int scope,
      final boolean nullable) throws SQLException
  {
    // The best-row-identifier result has the same column names as the version-column result, so
    // one empty result serves both.
    return getVersionColumns(c, s, t);
  }

  public ResultSet getImportedKeys(final String c, final String s, final String t) throws SQLException
  {
    // Imported keys, exported keys and cross references share one JDBC column layout, built by
    // keys().
    return keys();
  }

  public ResultSet getExportedKeys(final String c, final String s, final String t) throws SQLException
  {
    return keys();
  }

  public ResultSet getCrossReference(final String pc, final String ps, final String pt, final String fc,
      final String fs, final String ft) throws SQLException
  {
    return keys();
  }

  public ResultSet getPrimaryKeys(final String c, final String s, final String t) throws SQLException
  {
    // No primary keys are reported; this call and each one below through getIndexInfo return
    // column names and no rows.
    return new Rows("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME").result();
  }

  public ResultSet getFunctions(final String c, final String s, final String f) throws SQLException
  {
    return new Rows("FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE",
        "SPECIFIC_NAME").result();
  }

  public ResultSet getProcedures(final String c, final String s, final String p) throws SQLException
  {
    return new Rows("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3",
        "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME").result();
  }

  public ResultSet getFunctionColumns(final String c, final String s, final String f, final String col)
      throws SQLException
  {
    // The kind supplies the first three column names, here FUNCTION_CAT, FUNCTION_SCHEM and
    // FUNCTION_NAME.
    return routineColumns("FUNCTION");
  }

  public ResultSet getProcedureColumns(final String c, final String s, final String p, final String col)
      throws SQLException
  {
    return routineColumns("PROCEDURE");
  }

  public ResultSet getTablePrivileges(final String c, final String s, final String t) throws SQLException
  {
    return new Rows("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
        "IS_GRANTABLE").result();
  }

  public ResultSet getColumnPrivileges(final String c, final String s, final String t, final String col)
      throws SQLException
  {
    return new Rows("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
        "IS_GRANTABLE").result();
  }

  public ResultSet getIndexInfo(final String c, final String s, final String t, final boolean unique,
      final boolean approximate) throws SQLException
  {
    return new Rows("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME",
        "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION")
        .result();
  }

  private ResultSet keys()
  {
    return new Rows("PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
        "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME",
        "DEFERRABILITY").result();
  }

  private ResultSet routineColumns(final String kind)
  {
    // Only the three leading names take the kind prefix; the rest are shared by functions and
    // procedures.
    return new Rows(kind + "_CAT", kind + "_SCHEM", kind + "_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
        "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH",
        "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME").result();
  }

  private MetadataContext metadata()
  {
    // The session's metadata is looked up on each call rather than kept, so a context set later is
    // picked up at once.
    return context.getSession().metadata;
  }

  private String catalogName()
  {
    return metadata().getName();
  }

  private List<SqlTable> schemas(final String pattern)
  {
    // Keeps the view's order and drops schemas whose name doesn't match.
    final List<SqlTable> schemas = new ArrayList<>();

    for (final SqlTable schema : metadata().getView())
      if (matches(pattern, schema.getName()))
        schemas.add(schema);

    return schemas;
  }

  /**
   * A SQL LIKE match: % any text, _ any one character.
   */
  private static boolean matches(final String pattern, final String name)
  {
    if (pattern == null)
      return true;

    final StringBuilder regex = new StringBuilder();

    // Every character other than % and _ is quoted, so regex characters such as '.' match only
    // themselves; 'ord_r%' becomes quoted o, r, d, then '.', quoted r and '.*', matching 'order'
    // and 'orders' but not 'ordr'.
    for (final char ch : pattern.toCharArray())
      regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));

    // String.matches must cover the whole name and is case sensitive, so 'ORD%' does not match
    // 'orders'.
    return name.matches(regex.toString());
  }

  /**
   * The JDBC type of an engine type code: the big integer (INT64) is BIGINT and the point in time
   * (TIMESTAMP) is TIMESTAMP_WITH_TIMEZONE.
   */
  private static int jdbcType(final int sqlType)
  {
    return sqlType == DataType.BIG_INTEGER ? Types.BIGINT
         : sqlType == DataType.ZONED_TIMESTAMP ? Types.TIMESTAMP_WITH_TIMEZONE : sqlType;
  }

  /**
   * The rows of a metadata result, with its column names.
   */
  private final class Rows
  {
    private final ResultMetaData meta;
    private final RowBuffer buffer;

    /**
     * Column names are copied in order into metadata sized for them; each row added later must
     * give one value per name, in the same order.
     */
    Rows(final String... names)
    {
      meta = ResultMetaData.create(names.length);
      System.arraycopy(names, 0, meta.columnNames, 0, names.length);
      // The buffer takes the outer connection's context, so a Rows can only be built after
      // setContext.
      buffer = new RowBuffer(context, meta);
    }

    void add(final Object... values)
    {
      buffer.add(values);
    }

    /**
     * Finishes the buffer and wraps it, so every add must come before this call.
     */
    ResultSet result()
    {
      buffer.finish();
      return ResultSet.create(buffer);
    }
  }
}
