/*
 * Wraps text as a VarChar data value.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

/**
 * A text value, as the service sends every scalar.
 */
public class StringValue extends DataValue {
    private final String value;

    public StringValue(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.VarChar;
    }

    @Override
    public StringBuilder appendTo(final StringBuilder buf, final boolean bare) {
        // Bare output writes the text as it stands, so abc stays abc; otherwise the base class's
        // quote writes it, as BinaryValue does with its base64.
        return bare ? buf.append(value) : quote(buf, value);
    }
}
