package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertySet;

/**
 * A property whose value is one of a list of names, stored as the name's number in the list so
 * that the code reads it as a number: for syntax, "standard" is 0 and "legacy" is 1. A number
 * within the list is taken as it is.
 */
public class ChoicePropertyHandler implements PropertyHandler
{
  private final String[] names;

  public ChoicePropertyHandler(final String... names)
  {
    this.names = names;
  }

  @Override
  public void normalize(final Driver d, final PropertyDefinition p, final ConnectionProperties props)
  {
    final String value = props.getString(p.getName());

    for (int i = 0; i < names.length; i++)
      if (names[i].equalsIgnoreCase(value == null ? null : value.trim()))
        props.set(p.getName(), i);
  }

  @Override
  public void validate(final Driver d, final PropertyDefinition p, final ConnectionProperties props)
  {
    final String value = props.getString(p.getName());

    if (value == null || !value.matches("[0-9]+") || Integer.parseInt(value) >= names.length)
      throw ErrorFactory.create(PropertySet.OUT_OF_RANGE, p.getName(), value);
  }
}
