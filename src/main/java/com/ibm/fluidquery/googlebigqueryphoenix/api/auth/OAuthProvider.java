package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.HttpRequest;

/**
 * Signs a connection in with OAuth 2.0 and adds the access token it got to each request. The
 * first constructor argument is the token URL; the others describe proxies and headers that this
 * driver's service-account sign-in does not use.
 */
public abstract class OAuthProvider
{
  /** Default scope: the BigQuery API. */
  public static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/bigquery";

  private final String tokenUrl;
  private boolean authenticated;

  /** The token of the last sign-in, set by the subclass. */
  protected char[] accessToken;

  protected OAuthProvider(String uri, String user, String password, boolean applyDestinationHeaders,
                          boolean useTls, String keyStoreName, String keyStorePassword,
                          String destinationHeaders, String destinationHeadersValues, String apiVersion,
                          String testUrl, String[] paramsHeaderRetrieval, AuthOption[] sf, String[] property)
  {
    this.tokenUrl = uri;
  }

  public abstract void authenticate(AuthContext c);

  public abstract void reauthenticate(AuthContext c);

  public String getScope(AuthContext c)
  {
    return DEFAULT_SCOPE;
  }

  public String getTokenUrl()
  {
    return tokenUrl;
  }

  public boolean isAuthenticated()
  {
    return authenticated;
  }

  protected void setAuthenticated(boolean authenticated)
  {
    this.authenticated = authenticated;
  }

  /**
   * Adds "Authorization: Bearer token" to a request.
   */
  public void authorize(HttpRequest request)
  {
    request.setHeader("Authorization", "Bearer " + new String(accessToken));
  }
}
