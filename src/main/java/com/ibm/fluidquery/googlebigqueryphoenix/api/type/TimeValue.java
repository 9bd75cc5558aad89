package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;

import java.time.LocalTime;

/**
 * A TIME value; its text is HH:mm:ss with six fraction digits when it has a fraction.
 */
public class TimeValue extends DataValue
{
  private final LocalTime time;

  public TimeValue(final LocalTime time)
  {
    this.time = time;
  }

  @Override
  public DataType getType()
  {
    return DataType.Time;
  }

  @Override
  public StringBuilder appendTo(final StringBuilder buf, final boolean bare)
  {
    return bare ? buf.append(TimestampValue.clock(time)) : quote(buf, TimestampValue.clock(time));
  }
}
