package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;

/**
 * What an authentication provider signs in for: the connection and its properties.
 */
public interface AuthContext
{
  ConnectionProperties getProperties();
}
