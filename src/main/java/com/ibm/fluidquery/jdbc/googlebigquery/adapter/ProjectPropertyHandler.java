/*
 * Normalizes and checks a project-identifier property. normalize trims the value, turns null or
 * empty into "" and replaces each '.' with ':'. validate calls isEmpty on the value, so it expects
 * normalize to have run first, and it rejects a value with more than one ':'.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;

public class ProjectPropertyHandler implements PropertyHandler
{
  @Override
  public void normalize(final Driver d, final PropertyDefinition p, final ConnectionProperties props)
  {
    String value = props.getString(p.getName());

    if (value != null)
      value = value.trim();

    if (CoreUtil.isEmpty(value))
      value = "";
    else if (value.indexOf('.') != -1)
      value = value.replace('.', ':');

    props.set(p.getName(), value);
  }

  @Override
  public void validate(final Driver d, final PropertyDefinition p, final ConnectionProperties props)
  throws DriverException
  {
    final String value = props.getString(p.getName());

    if (! value.isEmpty())
    {
      final int i = value.indexOf(':');

      // For "a:b:c" the first colon is at 1 and the last at 3, so error 10601 is thrown; "a.b" is
      // normalized to "a:b" and passes.
      if ((i > -1) && (i != value.lastIndexOf(':')))
        throw ErrorFactory.create(10601);
    }
  }
}
