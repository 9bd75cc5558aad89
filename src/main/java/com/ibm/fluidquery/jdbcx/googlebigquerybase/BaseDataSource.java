package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Base of the driver's data sources: its properties are written to a JNDI Reference, rebuilt by
 * the factory named after the class (its name plus "Factory"), and listed as name=value pairs.
 */
public abstract class BaseDataSource implements Referenceable, Serializable
{
  private static final long serialVersionUID = 1L;

  @Override
  public Reference getReference() throws NamingException
  {
    final Reference ref = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
    implAddProperties(ref);
    return ref;
  }

  /**
   * Every property as "name=value;", defaults included.
   */
  public String getPropertyNameValuePairs() throws SQLException
  {
    return implGetPropertyNameValuePairs();
  }

  protected void implAddProperties(final Reference ref)
  {
  }

  protected String implGetPropertyNameValuePairs() throws SQLException
  {
    return "";
  }

  /**
   * Stores a value under its key, replacing an earlier one; a null value is not stored.
   */
  protected void upsertReference(final Reference ref, final String key, final String value)
  {
    for (int i = ref.size() - 1; i >= 0; i--)
      if (ref.get(i).getType().equals(key))
        ref.remove(i);

    if (value != null)
      ref.add(new StringRefAddr(key, value));
  }

  protected void append(final StringBuilder buffer, final String name, final Object value)
  {
    buffer.append(name).append('=').append(value).append(';');
  }
}
