package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Kinds of catalog table.
 */
public enum TableType
{
  TABLE, VIEW
}
