/*
 * Holds a BYTES value and writes it as standard padded base64 text, either bare or through the
 * base class's quote.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryutil.Base64Codec;

/**
 * A BYTES value; its text is standard base64.
 */
public class BinaryValue extends DataValue {
    private final byte[] bytes;

    public BinaryValue(final byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public DataType getType() {
        return DataType.Binary;
    }

    @Override
    public StringBuilder appendTo(final StringBuilder buf, final boolean bare) {
        // The length passed is the whole array, so the codec encodes it without copying. For
        // example, the bytes 0x01 0x02 give "AQI=".
        final String text = Base64Codec.encode(bytes, bytes.length);

        return bare ? buf.append(text) : quote(buf, text);
    }
}
