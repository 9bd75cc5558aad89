package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ColumnType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Base64;

/**
 * A type of the driver's type system: its BigQuery name, SQL type code, length and scale, and the
 * converter from the text the service sends to the value a column gives. INT64 has the engine's
 * big-integer code 25 and TIMESTAMP (a point in time) the code 61; DATETIME is the SQL TIMESTAMP.
 */
public class DataType
{
  public static final int BIG_INTEGER = 25;
  public static final int ZONED_TIMESTAMP = 61;

  public static final DataType Null = new DataType(-1, "NULL", Types.NULL, 0, 0, (c, col, v, m, d) -> null);
  public static final DataType BigInt = new DataType(0, "INT64", BIG_INTEGER, 19, 0,
      (c, col, v, m, d) -> Long.valueOf(text(v)));
  public static final DataType Double = new DataType(1, "FLOAT64", Types.DOUBLE, 15, 0,
      (c, col, v, m, d) -> java.lang.Double.valueOf(text(v)));
  public static final DataType Decimal = new DataType(2, "NUMERIC", Types.DECIMAL, 38, 9,
      (c, col, v, m, d) -> d < 0 ? new BigDecimal(text(v)) : new BigDecimal(text(v)).setScale(d, RoundingMode.HALF_UP));
  public static final DataType Boolean = new DataType(3, "BOOL", Types.BOOLEAN, 1, 0,
      (c, col, v, m, d) -> java.lang.Boolean.valueOf(text(v)));
  public static final DataType VarChar = new DataType(4, "STRING", Types.VARCHAR, 65535, 0, DataType::string);
  public static final DataType Binary = new DataType(5, "BYTES", Types.BINARY, 65535, 0,
      (c, col, v, m, d) -> Base64.getDecoder().decode(text(v)));
  public static final DataType Date = new DataType(6, "DATE", Types.DATE, 10, 0,
      (c, col, v, m, d) -> LocalDate.parse(text(v)));
  public static final DataType Time = new DataType(7, "TIME", Types.TIME, 15, 6,
      (c, col, v, m, d) -> v instanceof TimeValue ? v : new TimeValue(LocalTime.parse(text(v))));
  /** DATETIME: a wall time, held as that time in UTC. */
  public static final DataType Timestamp = new DataType(8, "DATETIME", Types.TIMESTAMP, 26, 6,
      (c, col, v, m, d) -> v instanceof TimestampValue ? v : dateTime(text(v)));
  /** TIMESTAMP: seconds since the epoch, as the service writes them. */
  public static final DataType ZonedTimestamp = new DataType(9, "TIMESTAMP", ZONED_TIMESTAMP, 26, 6,
      (c, col, v, m, d) -> v instanceof TimestampValue ? v : epoch(text(v)));
  public static final DataType Geography = new DataType(10, "GEOGRAPHY", Types.VARCHAR, 65535, 0, DataType::string);
  /** A RECORD or REPEATED value, given as its JSON text. */
  public static final DataType Record = new DataType(11, "RECORD", Types.VARCHAR, 65535, 0,
      (c, col, v, m, d) -> v.appendTo(new StringBuilder(), false).toString());

  private final int id;
  private final String name;
  private final int sqlType;
  private final int length;
  private final int scale;
  private final Converter<?> converter;

  DataType(final int id, final String name, final int sqlType, final int length, final int scale,
      final Converter<?> converter)
  {
    this.id = id;
    this.name = name;
    this.sqlType = sqlType;
    this.length = length;
    this.scale = scale;
    this.converter = (c, col, v, m, d) -> (v == null || v.getType() == Null) ? null : converter.convert(c, col, v, m, d);
  }

  /**
   * The same type with another length; it has no id of its own (-1).
   */
  DataType withLength(final int newLength)
  {
    return new DataType(-1, name, sqlType, newLength, scale, converter);
  }

  public int getId() { return id; }
  public String getName() { return name; }
  public int getSqlType() { return sqlType; }
  public int getLength() { return length; }
  public int getScale() { return scale; }

  /**
   * Converts a value read from the service; a null or SQL NULL gives null.
   */
  public Converter<?> getConverter()
  {
    return converter;
  }

  public ColumnType getColumnType()
  {
    return new ColumnType(this, length);
  }

  private static String text(final DataValue v)
  {
    return v.appendTo(new StringBuilder(), true).toString();
  }

  private static String string(final Object c, final Object col, final DataValue v, final long maxLength, final int d)
  {
    final String s = text(v);

    return (maxLength > 0 && s.length() > maxLength) ? s.substring(0, (int)maxLength) : s;
  }

  private static TimestampValue dateTime(final String text)
  {
    final LocalDateTime t = LocalDateTime.parse(text.replace(' ', 'T'));

    return new TimestampValue(t.toEpochSecond(ZoneOffset.UTC), t.getNano());
  }

  private static TimestampValue epoch(final String text)
  {
    final BigDecimal s = new BigDecimal(text);
    final BigDecimal whole = s.setScale(0, RoundingMode.FLOOR);

    return new TimestampValue(whole.longValueExact(), s.subtract(whole).movePointRight(9).intValue());
  }
}
