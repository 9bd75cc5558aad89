package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

/**
 * What a request to the service is for. LOGIN requests are sent without a token.
 */
public enum RequestKind
{
  LOGIN, API, SELECT
}
