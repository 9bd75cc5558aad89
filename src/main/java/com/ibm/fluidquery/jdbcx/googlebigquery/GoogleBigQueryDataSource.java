/*
 * Holds the connection settings for a Google BigQuery data source as bean properties layered on
 * CloudDataSource. implAddProperties stores the settings in a JNDI Reference under short key
 * names, and GoogleBigQueryDataSourceFactory reads those same keys back into the fields, so the
 * two key lists must stay in step. implGetPropertyNameValuePairs renders every setting, defaults
 * included, after the parent's pairs. Fields are package-private so the factory in this package
 * can assign them directly. The ws-prefixed options each have two accessor spellings that share
 * one field.
 */
package com.ibm.fluidquery.jdbcx.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.jdbcx.CloudDataSource;

import java.sql.SQLException;

import javax.naming.Reference;

public class GoogleBigQueryDataSource extends CloudDataSource
{
  private static final long serialVersionUID = 1L;

  // Fields

  String accessToken;
  /**
   * Default false; implAddProperties writes the key only when this is true, so a reload without
   * the key restores false.
   */
  Boolean allowLargeResults = false;
  String clientId;
  String clientSecret;
  String datasetId;
  String defaultSqlSyntax = "standard";
  /**
   * Zero is the default and is not written to the Reference; any other value is stored as its
   * decimal text.
   */
  Long jobTimeout = 0L;
  String jsonFormat = "raw";
  String kmsKeyName;
  String legacyDatasetId = "_queries_";
  String legacyTableId = "_sql_*";
  String location;
  Integer maximumBillingTier = 0;
  Long maximumBytesBilled = 0L;
  String oauthCode;
  String oauthScope;
  String projectId;
  Boolean refreshSchema = false;
  Boolean refreshSchemaForDdl = true;
  String refreshToken;
  String serviceAccountEmail;
  String serviceAccountPrivateKey;
  /**
   * Default true; like refreshSchemaForDdl, it is written only when false.
   */
  Boolean useQueryCache = true;
  /**
   * Default 1000000; at this value no wsfetchsize key is written, and the factory then leaves the
   * default in place.
   */
  Integer wsFetchSize = 1000000;
  Integer wsRetryCount = 0;
  Integer wsTimeout = 120;

  // Methods

  protected void implAddProperties(Reference ref)
  {
    // Inherited properties are added before this class's keys.
    super.implAddProperties( ref );
    
    // Each key used here must match the one read in
    // GoogleBigQueryDataSourceFactory.implLoadProperties; a key renamed on one side only is
    // written but never read back.
    upsertReference( ref, "accesstoken", accessToken );
    
    if (allowLargeResults)
      upsertReference( ref, "allowLargeResults", Boolean.toString(allowLargeResults));
    
    upsertReference( ref, "clientid", clientId );
    upsertReference( ref, "clientsecret", clientSecret );
    upsertReference( ref, "dataset", datasetId );
    
    if ( defaultSqlSyntax != "standard")
      upsertReference( ref, "syntax", defaultSqlSyntax );
    
    // For example, jobTimeout 30 stores "30" under jobtimeout, while 0 stores nothing and a reload
    // keeps 0L.
    if ( jobTimeout != 0L)
      upsertReference( ref, "jobtimeout", Long.toString(jobTimeout));

    // Compared by content, so only a jsonFormat other than "raw" is stored.
    if (!"raw".equals( jsonFormat ))
      upsertReference( ref, "jsonFormat", jsonFormat );

    upsertReference( ref, "kmskeyname", kmsKeyName );

    if (legacyDatasetId != "_queries_")
      upsertReference( ref, "legacyDataset", legacyDatasetId );

    if (legacyTableId != "_sql_*")
      upsertReference( ref, "legacyTable", legacyTableId );

    upsertReference( ref, "location", location );

    // Unboxed numeric comparison; only a non-zero tier is stored, as decimal text.
    if ( maximumBillingTier != 0 )
      upsertReference( ref, "maximumBillingTier", Integer.toString( maximumBillingTier ) );

    if ( maximumBytesBilled != 0L )
      upsertReference( ref, "maximumBytesBilled", Long.toString( maximumBytesBilled ) );

    upsertReference( ref, "oauthcode", oauthCode );
    upsertReference( ref, "scope", oauthScope );
    upsertReference( ref, "project", projectId );

    // Stored only when true, since false is the default.
    if ( refreshSchema )
      upsertReference( ref, "refreshschema", Boolean.toString( refreshSchema ) );
    
    if (!refreshSchemaForDdl )
      upsertReference( ref, "refreshSchemaForDDL", Boolean.toString( refreshSchemaForDdl ) );
    
    upsertReference( ref, "refreshtoken", refreshToken );
    upsertReference( ref, "serviceAccountEmail", serviceAccountEmail );
    upsertReference( ref, "serviceAccountPrivateKey", serviceAccountPrivateKey );
    
    if (!useQueryCache )
      upsertReference( ref, "useQueryCache", Boolean.toString( useQueryCache ) );

    if (wsFetchSize != 1000000)
      upsertReference( ref, "wsfetchsize", Integer.toString( wsFetchSize ) );

    if ( wsRetryCount != 0)
      upsertReference( ref, "wsretrycount", Integer.toString( wsRetryCount ) );

    // For example, wsTimeout 300 stores "300"; 120 leaves the key out.
    if ( wsTimeout != 120)
      upsertReference( ref, "wstimeout", Integer.toString( wsTimeout ) );
	}

	protected String implGetPropertyNameValuePairs() throws SQLException {
		// Unlike implAddProperties, this appends every setting whether or not it holds its
		// default, after the parent's pairs.
		StringBuilder		buffer = new StringBuilder( super.implGetPropertyNameValuePairs());
		
		append( buffer, "accesstoken", accessToken );
		// Boxed option values are unboxed before appending.
		append( buffer, "allowLargeResults", allowLargeResults.booleanValue() );
		append( buffer, "clientid", clientId );
		append( buffer, "clientsecret", clientSecret );
		append( buffer, "dataset", datasetId );
		append( buffer, "syntax", defaultSqlSyntax );
		append( buffer, "jobtimeout", jobTimeout.longValue() );
		append( buffer, "jsonFormat", jsonFormat );
		append( buffer, "kmskeyname", kmsKeyName );
		append( buffer, "legacyDataset", legacyDatasetId );
		append( buffer, "legacyTable", legacyTableId );
		append( buffer, "location", location );
		append( buffer, "maximumBillingTier", maximumBillingTier.intValue() );
		append( buffer, "maximumBytesBilled", maximumBytesBilled.longValue() );
		append( buffer, "oauthcode", oauthCode );
    append( buffer, "scope", oauthScope );
    append( buffer, "project", projectId );
    append( buffer, "refreshschema", refreshSchema.booleanValue() );
    append( buffer, "refreshSchemaForDDL", refreshSchemaForDdl.booleanValue() );
    append( buffer, "refreshtoken", refreshToken );
    append( buffer, "serviceAccountEmail", serviceAccountEmail );
    append( buffer, "serviceAccountPrivateKey", serviceAccountPrivateKey );
    append( buffer, "useQueryCache", useQueryCache.booleanValue() );
    append( buffer, "wsfetchsize", wsFetchSize.intValue() );
    append( buffer, "wsretrycount", wsRetryCount.intValue() );
    append( buffer, "wstimeout", wsTimeout.intValue() );
    
    // The result is the parent's text followed by the pairs for this class, in the order appended
    // above.
    return buffer.toString();
  }
  
  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }

  public String getAccessToken()
  {
    return this.accessToken;
  }

  public void setAllowLargeResults(Boolean allowLargeResults)
  {
    this.allowLargeResults = allowLargeResults;
  }

  public Boolean getAllowLargeResults()
  {
    return this.allowLargeResults;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public String getClientId()
  {
    return this.clientId;
  }

  public void setClientSecret(String clientSecret)
  {
    this.clientSecret = clientSecret;
  }

  public String getClientSecret()
  {
    return this.clientSecret;
  }

  public void setDatasetId(String datasetId)
  {
    this.datasetId = datasetId;
  }

  public String getDatasetId()
  {
    return this.datasetId;
  }

  public void setDefaultSqlSyntax(String defaultSqlSyntax)
  {
    this.defaultSqlSyntax = defaultSqlSyntax;
  }

  public String getDefaultSqlSyntax()
  {
    return this.defaultSqlSyntax;
  }

  public void setJobTimeout(Long jobTimeout)
  {
    this.jobTimeout = jobTimeout;
  }

  public Long getJobTimeout()
  {
    return this.jobTimeout;
  }

  public void setKmsKeyName( String kmsKeyName )
  {
    this.kmsKeyName = kmsKeyName;
  }

  public String getKmsKeyName()
  {
    return this.kmsKeyName;
  }

  public void setLegacyDatasetId( String legacyDatasetId )
  {
    this.legacyDatasetId = legacyDatasetId;
  }

  public String getLegacyDatasetId()
  {
    return this.legacyDatasetId;
  }

  public void setLegacyTableId( String legacyTableId )
  {
    this.legacyTableId = legacyTableId;
  }

  public String getLegacyTableId()
  {
    return this.legacyTableId;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public String getLocation()
  {
    return this.location;
  }

  public void setMaximumBillingTier(Integer maximumBillingTier)
  {
    this.maximumBillingTier = maximumBillingTier;
  }

  public Integer getMaximumBillingTier()
  {
    return this.maximumBillingTier;
  }

  public void setMaximumBytesBilled(Long maximumBytesBilled)
  {
    this.maximumBytesBilled = maximumBytesBilled;
  }

  public Long getMaximumBytesBilled()
  {
    return this.maximumBytesBilled;
  }

  public void setOauthCode(String oauthCode)
  {
    this.oauthCode = oauthCode;
  }

  public String getOauthCode()
  {
    return this.oauthCode;
  }

  public void setOauthScope( String oauthScope )
  {
    this.oauthScope = oauthScope;
  }

  public String getOauthScope()
  {
    return this.oauthScope;
  }

  public void setProjectId(String projectId)
  {
    this.projectId = projectId;
  }

  public String getProjectId()
  {
    return this.projectId;
  }

  public void setRefreshSchema(Boolean refreshSchema)
  {
    this.refreshSchema = refreshSchema;
  }

  public Boolean getRefreshSchema()
  {
    return this.refreshSchema;
  }

  public void setRefreshSchemaForDdl(Boolean refreshSchemaForDdl)
  {
    this.refreshSchemaForDdl = refreshSchemaForDdl;
  }

  public Boolean getRefreshSchemaForDdl()
  {
    return this.refreshSchemaForDdl;
  }

  public void setRefreshToken( String refreshToken )
  {
    this.refreshToken = refreshToken;
  }

  public String getRefreshToken()
  {
    return this.refreshToken;
  }

  public void setServiceAccountEmail( String serviceAccountEmail )
  {
    this.serviceAccountEmail = serviceAccountEmail;
  }

  public String getServiceAccountEmail()
  {
    return this.serviceAccountEmail;
  }

  public void setServiceAccountPrivateKey( String serviceAccountPrivateKey )
  {
    this.serviceAccountPrivateKey = serviceAccountPrivateKey;
  }

  public String getServiceAccountPrivateKey()
  {
    return this.serviceAccountPrivateKey;
  }

  public void setUseQueryCache( Boolean useQueryCache )
  {
    this.useQueryCache = useQueryCache;
  }

  public Boolean getUseQueryCache()
  {
    return this.useQueryCache;
  }
  
  public void setJsonFormat( String jsonFormat )
  {
    this.jsonFormat = jsonFormat;
  }

  public String getJsonFormat()
  {
    return this.jsonFormat;
  }

  /**
   * setWsFetchSize and setWSFetchSize both write wsFetchSize, so either bean property spelling
   * configures the same option.
   */
  public void setWsFetchSize( Integer wsFetchSize ) {
		this.wsFetchSize = wsFetchSize;
	}

	public Integer getWsFetchSize() {
		return wsFetchSize;
	}
	
	/**
	 * Alternate capitalisation of setWsFetchSize; the last setter called wins.
	 */
	public void setWSFetchSize( Integer wsFetchSize ) {
		this.wsFetchSize = wsFetchSize;
	}

	public Integer getWSFetchSize() {
		return wsFetchSize;
	}
	
	/**
	 * setWsRetryCount and the deprecated setWSRetryCount share the wsRetryCount field.
	 */
	public void setWsRetryCount( Integer wsRetryCount ) {
		this.wsRetryCount = wsRetryCount;
	}
	
	public Integer getWsRetryCount() {
		return wsRetryCount;
	}

	@Deprecated
	public void setWSRetryCount( Integer wsRetryCount ) {
		this.wsRetryCount = wsRetryCount;
	}

	/**
	 * Returns the same field as getWsRetryCount.
	 */
	public Integer getWSRetryCount() {
		return wsRetryCount;
	}
	
	public void setWsTimeout( Integer wsTimeout ) {
		this.wsTimeout = wsTimeout;
	}

	/**
	 * Deprecated alias of setWsTimeout writing the same field.
	 */
	@Deprecated
	public void setWSTimeout( Integer wsTimeout ) {
		this.wsTimeout = wsTimeout;
	}

	public Integer getWsTimeout() {
		return wsTimeout;
	}

	/**
	 * Returns the same field as getWsTimeout.
	 */
	public Integer getWSTimeout() {
		return wsTimeout;
	}

}
