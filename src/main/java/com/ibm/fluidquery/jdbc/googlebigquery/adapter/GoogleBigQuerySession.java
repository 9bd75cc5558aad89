/*
 * Links the driver's SQL layer to BigQuery over HTTP. The constructor applies both property sets,
 * so they are settled before compile or getTableRequest builds a BigQueryStatement, and that
 * statement then uses this session to prepare itself, run and open readers. openReader pairs a
 * PagedQueryReader with a QueryRequestBuilder for a query tree. Every service call goes through
 * execute: it signs in before the first request that is not a login, and send authorizes and
 * traces each request. Warnings collect in one list, which BigQueryStatement empties at the start
 * of each execute.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.CatalogNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ResultKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Transport;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.CachedResult;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ExecutionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Session;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlKeys.StatementKey;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlWarningCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection to BigQuery: it normalizes and validates its properties when it opens, signs in
 * with a service account before its first service request, sends the access token with every
 * request, and signs in again and resends once when the service answers 401.
 */
public class GoogleBigQuerySession extends ConnectionFactory
{
  private final Driver driver;
  /**
   * Filled by addWarning while a statement runs and cleared by BigQueryStatement.execute before
   * the next one runs, so it holds one statement's warnings at a time.
   */
  private final List<SqlWarningCode> warnings = new ArrayList<>();
  private final Transport transport;
  private final ConnectionProperties props;
  private final ConnectionProperties localProps;
  private final Tracer tracer = new Tracer(Logger.getLogger(GoogleBigQuerySession.class.getName()));
  /**
   * One sign-in state per session, shared by every request that execute sends.
   */
  private final ServiceAccountAuth auth = new ServiceAccountAuth(ServiceAccountKey.TOKEN_URL, null, null,
      false, true, null, null, null, null, null, null, null, null, null);

  GoogleBigQuerySession(final Driver driver, final Transport transport, final ConnectionProperties props,
      final ConnectionProperties localProps, final MetadataContext context)
  {
    this.driver = driver;
    this.transport = transport;
    this.props = props;
    this.localProps = localProps;

    // Applied in the constructor, before any statement can be compiled, so no statement reads a
    // property before its defaults and handlers have been applied.
    GoogleBigQueryProperties.INSTANCE.apply(driver, props);
    GoogleBigQueryLocalProperties.INSTANCE.apply(driver, localProps);
  }

  @Override
  public ConnectionProperties getProperties()
  {
    return props;
  }

  @Override
  public ConnectionProperties getUrlProperties()
  {
    return localProps;
  }

  @Override
  public CachedResult compile(final ExecutionContext context, final String sql)
  {
    return new BigQueryStatement(this, context, sql);
  }

  @Override
  public StreamingResultReader openReader(final QueryNode root, final Request request)
  {
    // Each call builds a fresh reader, and initialize must run on it before it is returned and
    // read.
    final PagedQueryReader reader = new PagedQueryReader(root, this, new QueryRequestBuilder(root, this), null);
    reader.initialize(request);
    return reader;
  }

  /**
   * A request to scan a catalog table, by its schema's name in the SQL view and its name; null
   * when there is no such table. A record or repeated column is given as text by the formatter
   * that jsonFormat picks.
   */
  public BigQueryStatement getTableRequest(final String schemaName, final String tableName)
  {
    final Session session = getContext().getSession();

    // Walks every schema of the SQL view and every entry under it, and returns on the first entry
    // whose schema name and own name both match.
    for (final SqlTable schema : session.metadata.getView())
      for (final SqlColumn table : schema.getColumns())
        if (schema.getName().equals(schemaName) && table.getName().equals(tableName))
        {
          final TableDefinition definition = definition(table.getNode());
          // The key name joins the schema and the table with a slash, for example
          // demo.sales/orders in the test's scan.
          final StatementKey key = session.keys.getOrCreate(schemaName + '/' + tableName, true, 3);

          return new BigQueryStatement(this, getContext(),
              new com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlTable(session, key, definition));
        }

    return null;
  }

  private TableDefinition definition(final Table table)
  {
    final CatalogNode node = new CatalogNode(getContext().getSession().metadata.getCatalogRef(), table.getSchema(), false);
    final TableDefinition definition = new TableDefinition(table.getName(), node, table, ResultKind.NATIVE);
    final List<MetaColumn> columns = new ArrayList<>();

    // A scalar field becomes a column numbered by how many columns come before it. A composite
    // field becomes a RECORD struct column that is given as text.
    for (final FieldNode field : table.getChildren())
    {
      if (!field.isComposite())
      {
        columns.add(new MetaColumn(field.getName(), definition, (SqlType)field, columns.size(), null));
        continue;
      }

      final SqlType struct = field.getFactory().createStruct(field, "RECORD");
      final MetaColumn column = new MetaColumn(field.getName(), definition, struct, field, struct.getId(), null);

      // The composite field is configured for JSONIFY, and its column gets the formatter for the
      // jsonFormat number: 1 JSON, 2 array, 3 plain text, and 0 or any other value raw. The test's
      // jsonFormat=json gives 1, so tags ['y', 'z'] reads as ["y","z"].
      field.configure(ResultKind.JSONIFY, 0);
      switch (props.getInt("jsonFormat"))
      {
        case 1: column.setFormatter(JsonValueFormatter.INSTANCE); break;
        case 2: column.setFormatter(ArrayValueFormatter.INSTANCE); break;
        case 3: column.setFormatter(DataValueStringifier.INSTANCE); break;
        default: column.setFormatter(RawValueFormatter.INSTANCE);
      }
      columns.add(column);
    }

    definition.setColumns(columns);
    return definition;
  }

  public TypeInfo<?> getTypeSystem()
  {
    return driver.getTypeInfo();
  }

  void addWarning(final SqlWarningCode warning)
  {
    warnings.add(warning);
  }

  /**
   * The warnings of the last statement executed.
   */
  public List<SqlWarningCode> getWarnings()
  {
    // Returns a copy, so a caller's list is not emptied when clearWarnings runs later.
    return new ArrayList<>(warnings);
  }

  void clearWarnings()
  {
    warnings.clear();
  }

  @Override
  public Tracer getTracer()
  {
    return tracer;
  }

  /**
   * Errors: a failed sign-in, or a 401 after signing in again, is 10605 with the service's
   * message; an I/O failure is 10602.
   */
  @Override
  public ApiResponse execute(final HttpRequestBase request, final RequestKind kind, final String[] headers,
      final ResponseFormat format, final String action)
  {
    final boolean login = kind == RequestKind.LOGIN;

    // Sign-in happens only before a request that is not a login and only while not yet signed in,
    // so a login request never starts another login.
    if (!login && !auth.isAuthenticated())
      auth.authenticate(this);

    ApiResponse response = send(request, login, action);

    // Only one retry is made. After a 401 the session signs in again and resends the same request
    // once, and a second 401 goes to the error below.
    if (!login && response.getStatusCode() == 401)
    {
      auth.reauthenticate(this);
      response = send(request, false, action);
    }

    // A 401 that is still there after the retry, or a login answer other than 200, such as 400, is
    // thrown. The message is error/message from the JSON body, or the raw content when that is
    // missing.
    if (response.getStatusCode() == 401 || (login && response.getStatusCode() != 200))
    {
      final String message = CoreUtil.getText(response.getJson(), "error/message");

      throw ErrorFactory.create(10605, message != null ? message : response.getContent().toString());
    }

    return response;
  }

  private ApiResponse send(final HttpRequestBase request, final boolean login, final String action)
  {
    // A login request is sent without authorize, and every other request is authorized first.
    if (!login)
      auth.authorize(request);

    // The FINER check comes first, so the trace entry holding the URI is built only when it will
    // be logged.
    if (tracer.isFinerEnabled())
      tracer.begin().add("uri", request.getURI()).log(Level.FINER, action);

    try
    {
      return transport.send(request);
    }
    catch (IOException e)
    {
      throw ErrorFactory.create(10602, e);
    }
  }
}
