/*
 * Scans a BigQuery JSON response character by character without building a tree. It keeps the
 * current key path in a buffer such as "{jobReference{jobId", made of '{' and '[' markers and key
 * text. At each key's closing quote the path is compared with the known paths, and a matching
 * value is read straight from the reader and stored on the PagedQueryControl. For an unpaged
 * non-DML response the schema fields array is also copied out as compact JSON. parseResponse stops
 * at the start of the rows array, after the DML row count, or at end of input.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import java.io.BufferedReader;
import java.io.IOException;

public class JsonResultParser
{
  private final static String TOTAL_ROWS_PATH = "{totalRows";
  private final static String JOB_ID_PATH     = "{jobReference{jobId";
  private final static String ROWS_PATH       = "{rows";
  private final static String JOB_COMPLETE_PATH = "{jobComplete";
  private final static String DML_AFFECTED_ROWS_PATH = "{numDmlAffectedRows";
  private final static String PAGE_TOKEN_PATH = "{pageToken";
  private final static String SCHEMA_FIELDS_PATH = "{schema{fields";

  private BufferedReader reader;

  private int currentChar;

  private int lineNumber;
  private int columnNumber;
  private int charOffset;

  /**
   * Returns {line, column, offset, last char}, where the char is '[' at the rows array, -1 at end
   * of input, or whatever followed the DML count; null means a job id was seen with jobComplete
   * false.
   */
  final int[] parseResponse(final PagedQueryControl res, final BufferedReader reader,
      final boolean dml)
  throws IOException
  {
    int ch;

    lineNumber = 0;
    columnNumber = 0;
    charOffset = 0;

    this.reader = reader;

    final StringBuilder buffer = new StringBuilder();

    boolean isJob = false;
    boolean jobComplete = false;
    boolean checkJob = false;

    StringBuilder schema = null;

    int depth = 0;

    // Job id, total rows and job completion are read only on page 1 or on an unpaged result.
    boolean scan = res.getPageNumber() == 1;
    boolean quote = false;
    boolean key = true;

    while (true)
    {
      ch = readChar();

      // Outside strings, whitespace is not copied into the schema capture, so the stored JSON is
      // compact; an escaped character bypasses this step and is copied in the backslash case
      // instead.
      if ( (schema != null) && (ch != -1) &&
           ((quote == true) || ((ch != ' ') && (ch != '\t') &&
                                (ch != '\n') && (ch != '\r'))) )
        schema.append((char)ch);

      switch (ch)
      {
        case -1:
          return new int[] {lineNumber, columnNumber, charOffset, -1};
        case '{':
          if (quote)
            buffer.append((char)ch);
          else
          {
            buffer.append('{');
            key = true;
          }

          break;
        case '}':
          if (quote)
          {
            if (key)
              buffer.append((char)ch);
          }
          else
          {
            // Closing an object removes its '{' and what follows, e.g. "{jobReference{jobId"
            // becomes "{jobReference".
            buffer.setLength(lastIndexOfChar(buffer, '{'));

            key = true;

            // the schema field list is complete once its enclosing object closes
            if ( (schema != null) && (depth == 0) )
            {
              // The closing '}' was already copied, so the text is cut back to the last ']' before
              // it is stored.
              int i = schema.length() - 1;

              for (;schema.charAt(i)!=']';i--);

              schema.setLength(i + 1);

              res.setSchemaJson(schema.toString());
              schema = null;
            }
          }
          break;
        case '[':
          if (quote)
            buffer.append((char)ch);
          else
          {
            // depth counts open arrays; the schema capture ends only when an object closes at
            // depth 0.
            depth++;
            key = true;

            // Checked before '[' is appended, while the buffer still equals "{schema{fields"; this
            // '[' was not copied above because schema was still null, so the capture starts with
            // it here.
            if (!dml && !res.isPaged() && bufferEquals(buffer, SCHEMA_FIELDS_PATH))
              schema = new StringBuilder().append('[');

            buffer.append('[');
          }

          break;
        case ']':
          if (quote)
          {
            if (key)
              buffer.append((char)ch);
          }
          else
          {
            depth--;
            buffer.setLength(buffer.length() - 1);
            key = true;
          }

          break;
        // Outside a string a colon ends the key, so value text is kept out of the path until the
        // next comma or bracket.
        case ':':
          if (quote)
          {
            if (key && (lastChar(buffer) != '['))
              buffer.append((char)ch);
          }
          else
            key = false;

          break;
        case '"':
          if (quote)
          {
            if (key)
            {
              if ((scan || ! res.isPaged()) &&
                   bufferEquals(buffer, JOB_ID_PATH))
              {
                res.setJobId(readStringValue());
                isJob = true;
              }
              else if ((scan || ! res.isPaged()) &&
                        bufferEquals(buffer, TOTAL_ROWS_PATH))
              {
                res.setTotalRows(readLongValue());
              }
              else if (bufferEquals(buffer, PAGE_TOKEN_PATH))
                res.setPageToken(readStringValue());
              else if ((scan || ! res.isPaged()) &&
                        bufferEquals(buffer, JOB_COMPLETE_PATH))
              {
                jobComplete = readBooleanValue();
                checkJob = true;
              }
              else if (bufferEquals(buffer, ROWS_PATH))
              {
                ch = readChar();

                while ((ch != '[') && (ch != -1))
                  ch = readChar();

                return new int[] {lineNumber, columnNumber, charOffset, ch};
              }

              // Tested after every key once both the job id and jobComplete have been seen, so an
              // incomplete job ends the scan early.
              if (isJob && checkJob && ! jobComplete)
                return null;

              if (dml && ! res.isPaged() &&
                  bufferEquals(buffer, DML_AFFECTED_ROWS_PATH))
              {
                res.setUpdateCount(readLongValue());
                return new int[] {lineNumber, columnNumber, charOffset,
                                  currentChar};
              }
            }

            key = true;
          }

          quote = ! quote;
          break;
        case '\\':
          // The escaped character is read here, so an escaped quote never toggles the string
          // state; both characters join the path only while a key is being read outside an array.
          if (key && (lastChar(buffer) != '['))
            buffer.append('\\');

          if ((ch = readChar()) != -1)
          {
            if (key && (lastChar(buffer) != '['))
              buffer.append((char)ch);

            if (schema != null)
              schema.append((char)ch);
          }

          break;
        case ',':
          if (quote)
          {
            if (key && (lastChar(buffer) != '['))
              buffer.append((char)ch);
          }
          else
          {
            // A comma ends a member, so the path keeps only up to its last '{', e.g. "{totalRows"
            // becomes "{"; in an array of scalars the path ending in '[' is left as is.
            if (lastChar(buffer) != '[')
              buffer.setLength(lastIndexOfChar(buffer, '{') + 1);

            key = true;
          }

          break;
        case ' ':
        case '\n':
        default:
          if (quote)
          {
            if (key && (lastChar(buffer) != '['))
              buffer.append((char)ch);
          }
      }
    }
  }

  private final boolean bufferEquals(final StringBuilder buffer, final String s)
  {
    final int l = s.length();

    if (buffer.length() != l)
      return false;

    for (int i=l-1; i>=0; i--)
      if (buffer.charAt(i) != s.charAt(i))
        return false;

    return true;
  }

  private final int lastIndexOfChar(final StringBuilder buffer, final char c)
  {
    for (int i=buffer.length()-1; i>=0; i--)
      if (buffer.charAt(i) == c)
        return i;

    return -1;
  }

  private final int lastChar(final StringBuilder buffer)
  {
    final int l = buffer.length();

    return l==0 ? -1 : buffer.charAt(l - 1);
  }
  
  /**
   * Skips past the colon to the opening quote and collects up to the next quote; both quotes are
   * consumed, so the main loop resumes after the value.
   */
  private final String readStringValue()
  throws IOException
  {
    int ch;
    
    ch = readChar();
    
    while ((ch != ':') && (ch != -1))
      ch = readChar();

    while ((ch != '"') && (ch != -1))
      ch = readChar();
    
    final StringBuilder value = new StringBuilder();
    ch = readChar();
    
    while ((ch != '"') && (ch != -1))
    {
      value.append((char)ch);
      
      ch = readChar();
    }
    
    return value.toString();
  }

  /**
   * For ': "1234"' it skips to the quote, passes it and accumulates 1, 12, 123, 1234; the
   * character that ends the digits, here the closing quote, is consumed too.
   */
  private final long readLongValue()
  throws IOException
  {
    int ch;

    ch = readChar();

    while ((ch != ':') && (ch != -1))
      ch = readChar();

    while (((ch < '0') || (ch > '9')) && (ch != '"') && (ch != -1))
      ch = readChar();

    if (ch == '"')
      ch = readChar();

    long value = 0L;

    while ((ch >= '0') && (ch <= '9'))
    {
      value *= 10L;
      value += (ch - '0');

      ch = readChar();
    }

    return value;
  }

  /**
   * After the colon, a leading 't' gives true; 'f', 'n' and end of input give false.
   */
  private final boolean readBooleanValue()
  throws IOException
  {
    int ch;

    ch = readChar();

    while ((ch != ':') && (ch != -1))
      ch = readChar();

    while ((ch != 't') && (ch != 'f') && (ch != 'n') && (ch != -1))
      ch = readChar();

    // skip the rest of the literal (true, false or null)
    switch (ch)
    {
      case 't':
        ch = readChar();
        ch = readChar();
        ch = readChar();
        return true;
      case 'f':
        ch = readChar();
        ch = readChar();
        ch = readChar();
        ch = readChar();
        return false;
      default:
        ch = readChar();
        ch = readChar();
        ch = readChar();
        return false;
    }
  }

  /**
   * The offset counts every read, even the final -1; '\r' and -1 leave the column unchanged, and
   * '\n' starts a new line at column 0.
   */
  private final int readChar()
  throws IOException
  {
    currentChar = reader.read();

    charOffset++;

    switch (currentChar)
    {
      case -1:
      case '\r':
        break;
      case '\n':
        lineNumber++;
        columnNumber = 0;
        break;
      default:
        columnNumber++;
    }

    return currentChar;
  }
}
