/*
 * Turns a query tree into one standard-SQL BigQuery request body, plus maps that locate each
 * selected column, and each source reached through a relation, inside the returned rows.
 * buildQuery collects sources and columns from the whole tree and gives each distinct select
 * expression a 1-based position. It then appends FROM, ORDER BY, LIMIT and OFFSET, and stores the
 * JSON body and page size that the getters return. A field nested in a LIST is selected through
 * its list, and its place inside the list is encoded in its result path.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Range;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ResultPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Order;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.SelectNode;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class QueryRequestBuilder extends Query
{
  private int fetchSize;

  private String        requestBody;

  private Map<Column,ResultPath> columnPaths;
  
  private Map<Source,ResultPath> tablePaths;

  public QueryRequestBuilder(QueryNode root, final Connection session)
  {
    super(root, session);
  }

  @Override
  protected void buildQuery(final Connection session)
  {
    final Tracer trace = session.getTracer();
    final Table table = root.getSource().getTable();

    // A non-positive wsfetchsize falls back to 1,000,000 rows per page.
    fetchSize = session.getProperties().getInt("wsfetchsize");

    if (fetchSize <= 0)
      fetchSize = 1000000;

    final Range range = root.getRange();

    // A finite limit also caps the page size, so LIMIT 10 asks for 10 rows per response. A limit
    // of zero, like Integer.MAX_VALUE, is no limit.
    if (range != null && range.getLimit() > 0 && range.getLimit() < Integer.MAX_VALUE)
      fetchSize = range.getLimit();

    // The schema name holds project and dataset split at the first ':' or '.', so "proj:sales"
    // gives the table reference `proj.sales`.`name`.
    final String tableName = table.getSchema().getName();
    final int    separator = findDatasetSeparator(tableName);
    final String projectId = tableName.substring(0, separator);
    final String datasetId = tableName.substring(separator + 1);

    final StringBuilder query = new StringBuilder(1000);
    query.append("SELECT ");

    columnPaths = new HashMap<Column,ResultPath>();

    final Order order = root.getOrder();

    int orderSequence = -1;

    boolean first = true;

    final Map<String,Integer> selects = new HashMap<String,Integer>();

    tablePaths = new HashMap<Source,ResultPath>();
    
    final Set<Column> columns = new LinkedHashSet<Column>();
    
    collectSources(tablePaths, columns, root);

    // Sources sharing a complex field share one select position; the null placeholders from
    // collectSources are overwritten, which only updates existing keys while iterating.
    for (Source source : tablePaths.keySet())
    {
      final ComplexField p = (ComplexField)source.getRelation().resolve(source.getTable(), false);
      final String path = buildFieldName(p);

      Integer sequence = selects.get(path);

      if (!selects.containsKey(path) && sequence == null)
      {
        if (first)
          first = false;
        else
          query.append(',');

        sequence = selects.size() + 1;

        selects.put(path, sequence);

        query.append(path);
      }

      tablePaths.put(source, buildColumnPath(sequence, p, "/Uv/L"));
    }
    
    for (Column c : columns)
    {
      final FieldNode f = c.getField();
      final String s;

      // Repeated columns get a different trailing suffix from single ones.
      if (c.isRepeated())
        s = "/Uv/L/P";
      else
        s = "/Uv/*";

      final String sql = buildFieldName(f);

      // Equal SQL reuses one position, so selecting `a`, `b`, `a` gives positions 1, 2, 1 and
      // SELECT `a`,`b`; fields inside one list also share their list's position.
      Integer sequence = selects.get(sql);

      if (sequence == null)
      {
        if (first)
          first = false;
        else
          query.append(',');

        sequence = selects.size() + 1;

        selects.put(sql, sequence);

        query.append(sql);
      }

      final ResultPath path = buildColumnPath(sequence, f, s);

      columnPaths.put(c, path);

      if (order != null)
        if (order.getColumn() == c)
          orderSequence = sequence;

      if (trace.isEnabled())
      {
        trace.begin();
        trace.add("name"    , c.getName());
        trace.add("sequence", sequence);
        trace.add("sql"     , sql);
        trace.add("path"    , path.getText());
        trace.log(Level.FINE, "buildQuery");
      }
    }

    query.append(" FROM `").append(projectId).append('.').append(datasetId)
         .append("`.`").append(table.getName()).append('`');

    if (order != null)
    {
      final FieldNode f = order.getColumn().getField();

      // Sorting goes into SQL only when no LIST lies at or above the column; it uses the select
      // position when the column was selected, and otherwise its name.
      if (findListAncestor(f, false) == null)
      {
        query.append(" ORDER BY ");

        if (orderSequence == -1)
          query.append(buildFieldName(f));
        else
          query.append(orderSequence);

        if (order.isDescending())
          query.append(" DESC");
      }
    }

    if (range != null)
    {
      if ((range.getLimit() > 0) && (range.getLimit() != Integer.MAX_VALUE))
        query.append(" LIMIT ").append(range.getLimit());

      if (range.getOffset() > 0)
        query.append(" OFFSET ").append(range.getOffset());
    }

    // useLegacySql false selects standard SQL, which the backquoted names need; maxResults sets
    // the rows per page.
    final ObjectNode req = CoreUtil.MAPPER.createObjectNode();
    req.put("query"      , query.toString());
    req.put("maxResults" , fetchSize);
    req.put("useLegacySql", false);

    if (trace.isEnabled())
    {
      final ResultPath path = getTablePath(root.getSource());
      
      trace.begin();
      
      if (path != null)
        trace.add("tablePath", path.getText());

      trace.add("query"      , query.toString());
      trace.add("maxResults" , fetchSize);
      trace.log(Level.FINE, "buildQuery");
    }

    requestBody = req.toString();
  }
  
  private final int findDatasetSeparator(final String tableName)
  {
    int i;
    int l = tableName.length();
    char c;

    for (i=0; i<l; i++)
      if ( ((c = tableName.charAt(i)) == ':') || (c == '.') )
        return i;

    return -1;
  }

  /**
   * Walks the tree depth first, registering every source with a relation under a null path and
   * gathering each column once in first-seen order; each node is cast to SelectNode.
   */
  private final void collectSources(final Map<Source,ResultPath> tables,
                                    final Set<Column> columns,
                                    final QueryNode parent)
  {
    final Source table = parent.getSource();
    
    if (table.getRelation() != null)
      tables.put(table, null);
    
    for (final Column f : ((SelectNode)parent).columns)
      if (!columns.contains(f))
        columns.add(f);

    for (int i=0; i<parent.getChildCount(); i++)
      collectSources(tables, columns, parent.getChild(i));
  }

  private final ResultPath buildColumnPath(final int sequence, final FieldNode field,
                                              final String suffix)
  {
    if (findListAncestor(field, true) == null)
      return ResultPath.of("f/L" + sequence + suffix);

    final StringBuilder path = new StringBuilder(suffix);

    FieldNode child = field;
    ComplexField parent = field.getParent();
    ComplexField r;

    while (parent != null)
    {
      r = parent;

      if (r.kind != ComplexKind.LIST)
        for (int j=0; j<r.getChildCount(); j++)
          if (r.getChild(j) == child)
          {
            path.insert(0, j + 1);
            path.insert(0, "/Uv/Uf/L");
            break;
          }

      if (r.kind == ComplexKind.LIST)
        path.insert(0, "/Uv/L");

      parent = r.getParent();
      child = r;
    }

    path.insert(0, sequence).insert(0, "f/L");

    return ResultPath.of(path);
  }

  /**
   * Starts with f itself if it is a LIST, then walks up: with ignoreSingle false it stops at the
   * nearest LIST ancestor, with true it keeps the outermost; the result is null when there is
   * none.
   */
  static FieldNode findListAncestor(final FieldNode f, final boolean ignoreSingle)
  {
    FieldNode r = (f.isComposite() && (((ComplexField)f).kind == ComplexKind.LIST)) ? f : null;
    ComplexField p;

    p = f.getParent();

    while (p != null)
    {
      if (p.kind == ComplexKind.LIST)
      {
        r = p;

        if (!ignoreSingle)
          break;
      }

      p = p.getParent();
    }

    return(r);
  }

  /**
   * Joins named ancestors with '.', skipping anonymous ones; a LIST ancestor drops the names below
   * it, so `rec`.`items`.`price` with items a LIST gives `rec`.`items`.
   */
  private final String buildFieldName(final FieldNode field)
  {
    String str = '`' + field.getName() + '`';
    FieldNode r;

    r = field.getParent();

    while (r != null)
    {
      if (r.isComposite() && (((ComplexField)r).kind == ComplexKind.LIST))
        str = null;

      if (!r.isAnonymous())
      {
        final String s = '`' + r.getName() + '`';

        str = (str == null) ? s : (s + '.' + str);
      }

      r = r.getParent();
    }

    return(str);
  }

  /**
   * Set by buildQuery; null until it has run.
   */
  final String getRequestBody()
  {
    return requestBody;
  }
  
  /**
   * Null for sources without a relation.
   */
  final ResultPath getTablePath(final Source table)
  {
    return tablePaths.get(table);
  }

  final ResultPath getColumnPath(final Column field)
  {
    return columnPaths.get(field);
  }

  final int getFetchSize()
  {
    return fetchSize;
  }
}
