package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;

/**
 * What the host hands in to take a table scan's rows in batches while they are read. Setting
 * canceled stops the reading after the batch.
 */
public abstract class RowConsumer {
    /** The owner of the execution, set when the scan opens. */
    public Object owner;
    /** Rows a batch. */
    public int batchSize = 100;
    public volatile boolean canceled;

    public abstract void open(ResultMetaData metaData);

    public abstract void accept(RowBuffer rows);
}
