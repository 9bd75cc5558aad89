package com.ibm.fluidquery.googlebigqueryphoenix.jdbcx;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

/**
 * Data source of a cloud service; its own settings are those of its subclasses.
 */
public abstract class CloudDataSource extends BaseDataSource
{
  private static final long serialVersionUID = 1L;
}
