package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * A point in time as seconds since 1970-01-01 00:00 UTC and nanoseconds; a DATETIME is held as
 * the same wall time in UTC.
 */
public class TimestampValue extends DataValue
{
  private final long seconds;
  private final int nanos;

  public TimestampValue(final long seconds, final int nanos)
  {
    this.seconds = seconds;
    this.nanos = nanos;
  }

  public long getSeconds()
  {
    return seconds;
  }

  public int getNanos()
  {
    return nanos;
  }

  /**
   * "yyyy-MM-dd HH:mm:ss", with six fraction digits when there is a fraction, in UTC.
   */
  public String format()
  {
    final LocalDateTime t = LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);

    return t.toLocalDate() + " " + clock(t.toLocalTime());
  }

  static String clock(final LocalTime t)
  {
    final String hms = String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());

    return t.getNano() == 0 ? hms : hms + String.format(".%06d", t.getNano() / 1000);
  }

  @Override
  public DataType getType()
  {
    return DataType.Timestamp;
  }

  @Override
  public StringBuilder appendTo(final StringBuilder buf, final boolean bare)
  {
    return bare ? buf.append(format()) : quote(buf, format());
  }
}
