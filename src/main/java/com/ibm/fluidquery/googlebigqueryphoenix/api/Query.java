package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;

/**
 * A query tree made into the service's request by a subclass, when it is constructed.
 */
public abstract class Query
{
  protected final QueryNode root;

  protected Query(final QueryNode root, final Connection session)
  {
    this.root = root;
    buildQuery(session);
  }

  protected abstract void buildQuery(Connection session);
}
