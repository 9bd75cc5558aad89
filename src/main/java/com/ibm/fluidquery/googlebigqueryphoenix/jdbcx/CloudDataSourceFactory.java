package com.ibm.fluidquery.googlebigqueryphoenix.jdbcx;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI factory that rebuilds a data source from its Reference: it creates the class the
 * Reference names and loads the stored properties into it.
 */
public class CloudDataSourceFactory implements ObjectFactory
{
  @Override
  public Object getObjectInstance(final Object obj, final Name name, final Context nameCtx,
      final Hashtable<?,?> environment) throws Exception
  {
    if (!(obj instanceof Reference))
      return null;

    final Reference ref = (Reference)obj;
    final Object ds = Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();

    if (!(ds instanceof BaseDataSource))
      return null;

    implLoadProperties(ref, (BaseDataSource)ds);
    return ds;
  }

  protected void implLoadProperties(final Reference ref, final BaseDataSource bds)
  {
  }
}
