/*
 * Renders a column value as JSON text. convert writes null for a missing or SQL null value, and
 * otherwise passes the column's field tree to writeValue, which walks it recursively. List fields
 * go to writeArray, other composite fields to writeObject and leaf fields to writeScalar, all
 * appending to one StringBuilder. Scalars first pass through the matching DataType converter, and
 * strings are quoted and escaped by writeJsonString.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.NativeField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RecordData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.CharUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.HexUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Converts a data value to its JSON text.
 */
public class JsonValueFormatter implements Converter<String>
{
   static final JsonValueFormatter INSTANCE = new JsonValueFormatter();

   @Override
   public String convert(Connection c, Column col, DataValue val,
         long maxLength, int decimalPlaces)
   {
      if(val == null || val.getType() == DataType.Null)
         return "null";

      StringBuilder buf = new StringBuilder();
      writeValue(c, buf, col.getField(), val, col);
      return buf.toString();
   }

   private final void writeArray(Connection c, StringBuilder buf,
         ComplexField elementGroup, DataValue val, Column col)
   {
      buf.append('[');

      // An array value arrives as a ListData whose items are RecordData wrappers. Each item's
      // first value is the element itself, and every element is typed by the list group's single
      // child field.
      ListData listData = (ListData) val;
      FieldNode field = elementGroup.getChild(0);
      for(int i=0; i<listData.size(); i++)
      {
         if(i > 0)
            buf.append(',');

         writeValue(c, buf, field, ((RecordData) listData.get(i)).getValue(0), col);
      }

      buf.append(']');
   }

   private final void writeObject(Connection c, StringBuilder buf,
         ComplexField recordGroup, DataValue val, Column col)
   {
      buf.append('{');

      // An object value is a RecordData whose first value is a ListData of member records. Member
      // i takes its name and type from child i of the record group, so the two must be in the same
      // order.
      ListData recordData = (ListData)((RecordData) val).getValue(0);
      for(int i=0; i<recordData.size(); i++)
      {
         if(i > 0)
            buf.append(',');

         FieldNode field = recordGroup.getChild(i);
         buf.append('\"').append(field.getName()).append("\":");
         writeValue(c, buf, field, ((RecordData) recordData.get(i)).getValue(0), col);
      }

      buf.append('}');
   }

   
   private final void writeValue(Connection c, StringBuilder buf,
         FieldNode field, DataValue val, Column col)
   {
      // Null members and elements are written as the JSON literal null rather than skipped, so
      // arrays keep their length and objects keep each key.
      if(val == null || val.getType() == DataType.Null)
      {
         buf.append("null");
         return;
      }

      if(field.isComposite())
      {
         ComplexField group = (ComplexField) field;
         if(group.kind == ComplexKind.LIST)
            writeArray(c, buf, group, val, col);
         else
            writeObject(c, buf, group, val, col);
         return;
      }

      writeScalar(c, buf, (NativeField) field, val, col);
   }


   private final void writeScalar(Connection c, StringBuilder buf,
         NativeField scalarType, DataValue val, Column col)
   {
      switch(scalarType.getSqlType())
      {
         case DataType.BIG_INTEGER:
            buf.append((long) DataType.BigInt.getConverter().convert(
                  c, col, val, 0, 0));
            break;

         case Types.BOOLEAN:
            buf.append((boolean) DataType.Boolean.getConverter().convert(
                  c, col, val, 0, 0));
            break;

         case Types.DECIMAL:
            // Decimals are read with -1 limits and printed with no exponent or trailing zeros:
            // 12.500 becomes 12.5 and 1E+3 becomes 1000.
            buf.append(((BigDecimal) DataType.Decimal.getConverter().convert(
                  c, col, val, -1, -1)).stripTrailingZeros().toPlainString());
            break;

         case Types.DOUBLE:
            // Doubles go through BigDecimal.valueOf, which takes Double.toString's digits, then
            // are printed plainly: 1.0E10 prints as 10000000000 and 3.0 as 3.
            buf.append(BigDecimal.valueOf((double) DataType.Double.getConverter().convert(
                  c, col, val, 0, 0)).stripTrailingZeros().toPlainString());
            break;

         case Types.VARCHAR:
            writeJsonString(buf, (String) DataType.VarChar.getConverter().convert(
                  c, col, val, scalarType.getLength(), scalarType.getScale()));
            break;

         case DataType.ZONED_TIMESTAMP:
         case Types.DATE:
            // Dates and zoned timestamps are appended as the value renders itself, with no
            // converter step.
            val.appendTo(buf, false);
            break;

         case Types.TIME:
            // Times and timestamps are converted with decimal places set to 6, and their text is
            // wrapped in quotes.
            TimeValue t = (TimeValue) DataType.Time.getConverter().convert(
                  c, col, val, -1L, 6);
            buf.append('\"').append(t.toString()).append('\"');
            break;

         case Types.TIMESTAMP:
            TimestampValue ts = (TimestampValue) DataType.Timestamp.getConverter().convert(
                  c, col, val, -1L, 6);
            buf.append('\"').append(ts.format()).append('\"');
            break;

         default:
            // Any other SQL type raises error 10603 with the type code and type name.
            throw ErrorFactory.create(10603,
                  scalarType.getSqlType(), scalarType.getTypeName());
      }
   }


   private static void writeJsonString(StringBuilder buf,
         String text)
   {
      char chr;
      buf.append('\"');
      for(int i=0; i<text.length(); i++)
      {
         chr = text.charAt(i);
         switch(chr)
         {
            // Backslash and double quote get a backslash prefix. The named control characters
            // below use their short JSON escapes.
            case '\\':
            case '\"':
               buf.append('\\').append(chr);
               break;
               
            case '\b':
               buf.append("\\b");
               break;
               
            case '\t':
               buf.append("\\t");
               break;
               
            case '\n':
               buf.append("\\n");
               break;
               
            case '\f':
               buf.append("\\f");
               break;
               
            case '\r':
               buf.append("\\r");
               break;
               
            default:
               if(((chr < ' ') || (chr >= 127)) && !CharUtil.isDisplayable(chr))
               {
                  // The four hex digits come from the char's nibbles, highest first: char 0x001F
                  // gives nibbles 0, 0, 1 and 15, each looked up in HEX_DIGITS.
                  buf.append('\\').append('u').
                        append(HexUtil.HEX_DIGITS[((chr >> 12) & 0x0F)]).
                        append(HexUtil.HEX_DIGITS[((chr >> 8) & 0x0F)]).
                        append(HexUtil.HEX_DIGITS[((chr >> 4) & 0x0F)]).
                        append(HexUtil.HEX_DIGITS[(chr & 0x0F)]);
               }
               else
               {
                  buf.append(chr);
               }
         }
      }
      buf.append('\"');
   }

}
