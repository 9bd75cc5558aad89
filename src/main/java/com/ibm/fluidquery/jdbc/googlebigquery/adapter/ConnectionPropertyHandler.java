/*
 * Prepares and checks a connection property that must name a key file. normalize trims the value
 * and turns a missing one into an empty string. validate accepts only values ending in .json or
 * .p12 and raises error 10610 with the value for anything else.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyHandler;

/**
 * An implementation of a property handler.
 */
public class ConnectionPropertyHandler implements PropertyHandler
{

   public static final ConnectionPropertyHandler INSTANCE = new ConnectionPropertyHandler();


   @Override
   public void normalize(Driver dbc, PropertyDefinition prop, ConnectionProperties properties)
   {
      String value = properties.getString(prop.getName());
      if(value == null)
         value = "";
      else
         value = value.trim();

      properties.set(prop.getName(), value);
   }


   @Override
   public void validate(Driver dbc, PropertyDefinition prop, ConnectionProperties properties)
   {
      String value = properties.getString(prop.getName());
      // The suffix test is case-sensitive. An empty value, which normalize produces for a missing
      // one, fails it.
      if(value.endsWith(".json") || value.endsWith(".p12"))
      {
         // good value
         return;
      }

      throw ErrorFactory.create(10610, value);
   }

}
