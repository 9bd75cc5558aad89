package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;
import com.ibm.fluidquery.googlebigqueryutil.Base64Codec;

/**
 * Converts a record or repeated value to plain text: a record as {name=value, ...}, a list as
 * [value, ...], each scalar as the text of its value converted by its type, without quotes (BYTES
 * as base64).
 */
class DataValueStringifier extends ArrayValueFormatter
{
   static final DataValueStringifier INSTANCE = new DataValueStringifier();

   @Override char open() { return '{'; }

   @Override char close() { return '}'; }

   @Override String separator() { return ", "; }

   @Override
   void name(StringBuilder buf, FieldNode member)
   {
      buf.append(member.getName()).append('=');
   }

   @Override
   void scalar(Connection c, StringBuilder buf, FieldNode field, DataValue val)
   {
      Object value = field.getFactory().getType(((SqlType) field).getTypeName()).getConverter()
            .convert(c, null, val, 0, -1);
      buf.append(value instanceof byte[] ? Base64Codec.encode((byte[]) value, ((byte[]) value).length) : value);
   }
}
