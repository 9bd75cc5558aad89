package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;

import java.io.BufferedReader;

/**
 * What a reader reads: a statement's result or a catalog table.
 */
public interface Request
{
  /**
   * The kind of the service requests made for it.
   */
  RequestKind getContext();

  /**
   * The number of rows, when known; -1 when not.
   */
  long getRowCount();

  /**
   * The table whose rows are read.
   */
  TableDefinition getTableDefinition();

  /**
   * The response whose first page is already open, positioned inside its rows; null when the
   * reader is to request its first page itself.
   */
  BufferedReader getResponseReader();
}
