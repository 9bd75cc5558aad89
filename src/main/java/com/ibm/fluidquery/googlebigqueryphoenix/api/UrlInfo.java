package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * What a catalog knows of the driver behind its connection URL.
 */
public interface UrlInfo
{
  String getVersion();
}
