package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.SqlDialect;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.StatementType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.SelectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.BaseStatement;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ExecutionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;

import java.io.BufferedReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A SQL statement sent to BigQuery as it is written, or a scan of a catalog table. Making a SQL
 * statement prepares it with a dry run (its parameter types and result schema); executing it runs
 * it as a job and, for a query, reads every row through a PagedQueryReader. While it runs, its SQL
 * text holds the job id and its dialect the next page token, as BigQueryJob and PagedQueryReader
 * pass them. A scan has neither until its reader asks for the first page.
 */
public class BigQueryStatement extends BaseStatement implements Request
{
  /** What BaseStatement numbers a SQL statement. */
  static final int SQL_STATEMENT = 1;

  private final GoogleBigQuerySession session;
  private final BigQueryJob job;
  private final StatementType type;
  private final String baseDialect;
  private String sqlText;
  private String dialect;
  private List<String> parameterTypes = new ArrayList<>();
  private BufferedReader responseReader;
  private long rowCount = -1L;
  private SqlTable table;

  BigQueryStatement(final GoogleBigQuerySession session, final ExecutionContext context, final String sql)
  {
    super(SQL_STATEMENT, Types.OTHER, context.getStatementKey());
    setSql(sql);
    this.session = session;
    this.type = StatementType.of(sql);
    this.baseDialect = session.getProperties().getInt("syntax") == 1 ? SqlDialect.GoogleBigQueryLegacy
                                                                      : SqlDialect.GoogleBigQueryStandard;
    this.sqlText = sql;
    this.dialect = baseDialect;
    this.job = new BigQueryJob(session);
    this.metaData = job.execute(this, null).metaData;
  }

  /**
   * A scan of all rows of a catalog table.
   */
  BigQueryStatement(final GoogleBigQuerySession session, final ExecutionContext context, final SqlTable table)
  {
    super(SQL_STATEMENT, Types.OTHER, context.getStatementKey());
    this.session = session;
    this.type = StatementType.DQL;
    this.baseDialect = null;
    this.job = null;
    this.table = table;
    this.metaData = session.queryMetadata(context, this, null).metaData;
  }

  /**
   * Runs the statement with the context's bindings. A query's rows are read whole; a DDL
   * statement marks the session's schema changed.
   */
  @Override
  public ResultSet execute(final ExecutionContext context)
  {
    sqlText = getSql();
    dialect = baseDialect;
    responseReader = null;
    session.clearWarnings();

    final ResultSet rs = job == null ? new ResultSet(ResultSet.ROWS) : job.execute(this, context);

    if (job == null)
      rs.metaData = metaData;

    if (type == StatementType.DDL)
      context.getSession().schemaChanged();

    if (type != StatementType.DQL)
      return rs;

    // no page token came back: there is no next page
    if (dialect == baseDialect)
      dialect = null;

    final TableDefinition definition = table.getDefinition();
    final List<MetaColumn> columns = definition.getColumns();
    final SelectNode root = new SelectNode(new Source(definition.getTable(), null), columns, null, null);
    final StreamingResultReader reader = session.openReader(root, this);
    final RowBuffer rows = new RowBuffer(context, rs.metaData);

    try
    {
      while (reader.next())
      {
        final Object[] row = new Object[columns.size()];

        for (int i = 0; i < row.length; i++)
          row[i] = columns.get(i).getValue(session, reader.getValue(columns.get(i)));

        rows.add(row);
      }
    }
    finally
    {
      reader.close();
    }

    rows.finish();
    rs.rows = rows;
    return rs;
  }

  @Override public RequestKind getContext() { return RequestKind.API; }
  @Override public long getRowCount() { return rowCount; }
  @Override public BufferedReader getResponseReader() { return responseReader; }

  @Override
  public TableDefinition getTableDefinition()
  {
    return table == null ? null : table.getDefinition();
  }

  String getSqlText() { return sqlText; }
  void setSqlText(final String sqlText) { this.sqlText = sqlText; }
  String getDialect() { return dialect; }
  void setDialect(final String dialect) { this.dialect = dialect; }
  StatementType getType() { return type; }
  List<String> getParameterTypes() { return parameterTypes; }
  void bindParameters(final List<String> types) { parameterTypes = types; }
  void setTable(final SqlTable table) { this.table = table; }

  /**
   * Parameters are positional: they have no names.
   */
  Iterator<String> getParameterNames() { return null; }

  /**
   * The job response whose first page of rows is open, and the row count.
   */
  void attachResponse(final BufferedReader reader, final long rows)
  {
    responseReader = reader;
    rowCount = rows;
  }

  /**
   * The service's job id once executed.
   */
  Object getExtra() { return sqlText; }
}
