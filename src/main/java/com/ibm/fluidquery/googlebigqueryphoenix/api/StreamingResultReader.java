package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageRequest;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RecordData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RowData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ResultPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.StringValue;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads a result that comes in pages of JSON text, row by row, without building a tree of the
 * whole response. A subclass requests the pages and reads each row's values; a column's value is
 * found in the row by the column's path.
 */
public abstract class StreamingResultReader extends ResultReader
{
  protected final Connection connection;
  protected final Query requestBuilder;
  protected final Tracer log;
  /** Rows a page. */
  protected Integer pageSize;
  protected boolean isChild;
  protected StreamingResultReader[] children = new StreamingResultReader[0];
  /** The last page, from 0, once the row count is known. */
  protected int lastPage;
  /** Pages requested so far. */
  protected int pageNumber;
  /** The open page, positioned at the next row; null between pages. */
  protected BufferedReader reader;
  /** Where the open page's rows begin. */
  protected int line;
  protected int column;
  protected int offset;

  private final QueryNode query;
  private final RowData row = new RowData();
  private boolean closed;

  protected StreamingResultReader(final QueryNode query, final Connection c, final Query builder)
  {
    this.query = query;
    this.connection = c;
    this.requestBuilder = builder;
    this.log = c.getTracer();
  }

  protected abstract boolean isStreaming();

  /**
   * The request for the next page; null when there are no more.
   */
  protected abstract PageRequest createPage();

  protected abstract ResultPath getTablePath(Source ref);

  protected abstract ResultPath getColumnPath(Column col);

  public QueryNode getQuery()
  {
    return query;
  }

  public int getPageNumber()
  {
    return pageNumber;
  }

  /**
   * Starts reading a request: from its open first page when it has one, else from page 0.
   */
  public void initialize(final Request req)
  {
    reader = req.getResponseReader();
    pageNumber = reader == null ? 0 : 1;
  }

  protected PageRequest nextPage()
  {
    final PageRequest page = createPage();

    if (page != null)
      pageNumber++;

    return page;
  }

  /**
   * The row to read into, emptied.
   */
  protected RowData getRow()
  {
    row.clear();
    return row;
  }

  /**
   * A column's value in the row read last.
   */
  public DataValue getValue(final Column col)
  {
    return getColumnPath(col).evaluate(row);
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void close()
  {
    closed = true;
    CoreUtil.closeQuietly(reader);
    reader = null;

    for (final StreamingResultReader child : children)
      child.close();
  }

  /**
   * The next character that is not white space; error 9952 at the end of the input.
   */
  protected char readChar()
  {
    final int c = next(false);

    if (c == -1)
      reportError(9952);

    return (char)c;
  }

  protected void expect(final char expected)
  {
    final char c = readChar();

    if (c != expected)
      reportError(9949, Character.toString(expected), Character.toString(c));
  }

  /**
   * Reads the next character if it is the one given.
   */
  protected boolean accept(final char c)
  {
    if (next(true) != c)
      return false;

    next(false);
    return true;
  }

  /**
   * Reads a JSON value: an object as a record, an array as a list, a string or literal as text,
   * null as SQL NULL. A member ("name": value) read on its own is a record of that one member.
   */
  protected DataValue readValue()
  {
    switch (next(true))
    {
      case '{':
      {
        readChar();
        final RecordData record = new RecordData();

        if (!accept('}'))
        {
          do
          {
            final String name = readString();
            expect(':');
            record.add(name, readValue());
          }
          while (accept(','));

          expect('}');
        }

        return record;
      }
      case '[':
      {
        readChar();
        final ListData list = new ListData();

        if (!accept(']'))
        {
          do
            list.add(readValue());
          while (accept(','));

          expect(']');
        }

        return list;
      }
      case '"':
      {
        final String text = readString();

        if (!accept(':'))
          return new StringValue(text);

        final RecordData member = new RecordData();
        member.add(text, readValue());
        return member;
      }
      default:
      {
        final StringBuilder literal = new StringBuilder();

        for (int c = next(true); c != -1 && ",}]: \t\r\n".indexOf(c) < 0; c = next(true))
          literal.append((char)next(false));

        return "null".contentEquals(literal) ? DataValue.NULL : new StringValue(literal.toString());
      }
    }
  }

  private String readString()
  {
    expect('"');

    final StringBuilder text = new StringBuilder();

    try
    {
      for (int c = reader.read(); c != '"'; c = reader.read())
      {
        if (c == -1)
          reportError(9952);

        if (c == '\\')
        {
          c = reader.read();

          switch (c)
          {
            case 'n': c = '\n'; break;
            case 't': c = '\t'; break;
            case 'r': c = '\r'; break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'u':
              final char[] hex = new char[4];
              reader.read(hex);
              c = Integer.parseInt(new String(hex), 16);
              break;
            default:
              break;
          }
        }

        text.append((char)c);
      }
    }
    catch (IOException e)
    {
      throw ErrorFactory.wrap(e);
    }

    return text.toString();
  }

  /**
   * The next character that is not white space, read or only looked at; -1 at the end.
   */
  private int next(final boolean peek)
  {
    try
    {
      while (true)
      {
        reader.mark(1);
        final int c = reader.read();

        if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
        {
          if (peek)
            reader.reset();

          return c;
        }
      }
    }
    catch (IOException e)
    {
      throw ErrorFactory.wrap(e);
    }
  }
}
