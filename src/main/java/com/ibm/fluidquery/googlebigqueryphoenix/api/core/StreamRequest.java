package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;

/**
 * A page whose request a subclass sends itself, and may send again while the result is not ready.
 */
public class StreamRequest extends PageRequest
{
  protected StreamRequest(final Connection conn, final StreamingResultReader owner)
  {
    super(conn, owner);
  }
}
