/*
 * Turns a data value into text by letting the value append its own representation to a new
 * StringBuilder. A missing or SQL null value becomes the text null.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

/**
 * A wrapper for raw data value to be converted to string.
 */
class RawValueFormatter implements Converter<String>
{
   static final RawValueFormatter INSTANCE = new RawValueFormatter();

   @Override
   public String convert(Connection c, Column col, DataValue val,
         long maxLength, int decimalPlaces)
   {
      if(val == null || val.getType() == DataType.Null)
         return "null";

      return val.appendTo(new StringBuilder(), false).toString();
   }

}
