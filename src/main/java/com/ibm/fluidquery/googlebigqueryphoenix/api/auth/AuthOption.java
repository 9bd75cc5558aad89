package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

/**
 * Options of an authentication provider; the service-account sign-in takes none.
 */
public enum AuthOption
{
}
