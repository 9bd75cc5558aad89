package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;

/**
 * Converts a data value read from the service to the value a column gives.
 */
public interface Converter<T>
{
  /**
   * @param maxLength     the most characters a text may keep; 0 or less keeps all
   * @param decimalPlaces the fraction digits wanted; less than 0 keeps the value's own
   */
  T convert(Connection c, Column col, DataValue val, long maxLength, int decimalPlaces);
}
