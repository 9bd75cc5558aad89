package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * How a field's value is given: as its native type, or as JSON text (JSONIFY).
 */
public enum ResultKind
{
  NATIVE, JSONIFY
}
