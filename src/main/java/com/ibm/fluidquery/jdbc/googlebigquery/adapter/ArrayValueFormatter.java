package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RecordData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

/**
 * Converts a record or repeated value to a JSON array: a record gives the array of its members'
 * values in the order of its fields, without their names, so {"a":1,"b":"x"} is [1,"x"]. Scalars
 * are written as JsonValueFormatter writes them.
 */
class ArrayValueFormatter implements Converter<String>
{
   static final ArrayValueFormatter INSTANCE = new ArrayValueFormatter();

   @Override
   public String convert(Connection c, Column col, DataValue val,
         long maxLength, int decimalPlaces)
   {
      StringBuilder buf = new StringBuilder();
      write(c, buf, col.getField(), val);
      return buf.toString();
   }

   /**
    * A list's values are records whose first value is the element; a record's first value is the
    * list of its members, each a record whose first value is the member's value.
    */
   void write(Connection c, StringBuilder buf, FieldNode field, DataValue val)
   {
      if(val == null || val.getType() == DataType.Null)
      {
         buf.append("null");
         return;
      }

      if(!field.isComposite())
      {
         scalar(c, buf, field, val);
         return;
      }

      ComplexField group = (ComplexField) field;
      boolean list = group.kind == ComplexKind.LIST;
      ListData items = list ? (ListData) val : (ListData) ((RecordData) val).getValue(0);

      buf.append(list ? '[' : open());
      for(int i=0; i<items.size(); i++)
      {
         FieldNode member = group.getChild(list ? 0 : i);
         buf.append(i > 0 ? separator() : "");
         if(!list)
            name(buf, member);
         write(c, buf, member, ((RecordData) items.get(i)).getValue(0));
      }
      buf.append(list ? ']' : close());
   }

   char open() { return '['; }

   char close() { return ']'; }

   String separator() { return ","; }

   void name(StringBuilder buf, FieldNode member) { }

   void scalar(Connection c, StringBuilder buf, FieldNode field, DataValue val)
   {
      buf.append(JsonValueFormatter.INSTANCE.convert(c, new Column()
      {
         @Override public String getName() { return field.getName(); }
         @Override public FieldNode getField() { return field; }
      }, val, 0, 0));
   }
}
