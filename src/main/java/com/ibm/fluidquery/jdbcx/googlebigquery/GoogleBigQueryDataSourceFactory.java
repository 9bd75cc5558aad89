/*
 * Rebuilds a GoogleBigQueryDataSource's settings from a JNDI Reference after the parent factory
 * has loaded the inherited ones. Each key written by GoogleBigQueryDataSource.implAddProperties is
 * looked up in turn. When a key is present, its String content is stored in the matching field,
 * parsed to Boolean, Integer or Long where the field needs it. When a key is absent, the field
 * keeps its declared default.
 */
package com.ibm.fluidquery.jdbcx.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.jdbcx.CloudDataSourceFactory;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class GoogleBigQueryDataSourceFactory extends CloudDataSourceFactory
{
	protected void implLoadProperties( Reference ref, BaseDataSource bds )
	{
		// Inherited settings are loaded first, before the keys specific to this class.
		super.implLoadProperties( ref, bds );
		
		// The cast requires that bds was created as a GoogleBigQueryDataSource; any other type
		// throws ClassCastException here.
		GoogleBigQueryDataSource ds = (GoogleBigQueryDataSource) bds;
		RefAddr refAddr;
		
		// A NullPointerException anywhere in this block is swallowed, and any fields after the
		// failing key keep their defaults; NumberFormatException and ClassCastException are not
		// caught and propagate.
		try {
			// Fields are assigned directly rather than through setters, which works because they
			// are package-private.
			if ((refAddr = ref.get( "accesstoken" )) != null )
			  ds.accessToken = (String) refAddr.getContent();
			  
      // parseBoolean yields true only for "true" in any letter case; any other text, for example
      // "yes", yields false.
      if ((refAddr = ref.get( "allowLargeResults" )) != null )
        ds.allowLargeResults = Boolean.parseBoolean( (String) refAddr.getContent() );

      if ((refAddr = ref.get( "clientid" )) != null )
        ds.clientId = (String) refAddr.getContent();

      if ((refAddr = ref.get( "clientsecret" )) != null )
        ds.clientSecret = (String) refAddr.getContent();

      if ((refAddr = ref.get( "dataset" )) != null )
        ds.datasetId = (String) refAddr.getContent();

      if ((refAddr = ref.get( "syntax" )) != null )
        ds.defaultSqlSyntax = (String) refAddr.getContent();

      // Non-numeric text such as "30s" makes parseLong throw NumberFormatException, and the keys
      // after it are not read.
      if ((refAddr = ref.get( "jobtimeout" )) != null )
        ds.jobTimeout = Long.parseLong( (String) refAddr.getContent() );

      if ((refAddr = ref.get( "jsonFormat" )) != null )
        ds.jsonFormat = (String) refAddr.getContent();

      if ((refAddr = ref.get( "kmskeyname" )) != null )
        ds.kmsKeyName = (String) refAddr.getContent();

      if ((refAddr = ref.get( "legacyDataset" )) != null )
        ds.legacyDatasetId = (String) refAddr.getContent();

      if ((refAddr = ref.get( "legacyTable" )) != null )
        ds.legacyTableId = (String) refAddr.getContent();

      if ((refAddr = ref.get( "location" )) != null )
        ds.location = (String) refAddr.getContent();

      // Parsed as int, so text beyond the int range fails rather than wrapping.
      if ((refAddr = ref.get( "maximumBillingTier" )) != null )
        ds.maximumBillingTier = Integer.parseInt( (String) refAddr.getContent() );
        
      if ((refAddr = ref.get( "maximumBytesBilled" )) != null )
        ds.maximumBytesBilled = Long.parseLong( (String) refAddr.getContent() );
        
      if ((refAddr = ref.get( "oauthcode" )) != null )
        ds.oauthCode = (String) refAddr.getContent();

      if ((refAddr = ref.get( "scope" )) != null )
        ds.oauthScope = (String) refAddr.getContent();

      if ((refAddr = ref.get( "project" )) != null )
        ds.projectId = (String) refAddr.getContent();

      if ((refAddr = ref.get( "refreshschema" )) != null )
        ds.refreshSchema = Boolean.parseBoolean( (String)refAddr.getContent() );

      if ((refAddr = ref.get( "refreshSchemaForDDL" )) != null )
        ds.refreshSchemaForDdl = Boolean.parseBoolean( (String)refAddr.getContent() );

      if ((refAddr = ref.get( "refreshtoken" )) != null )
        ds.refreshToken = (String) refAddr.getContent();

      if ((refAddr = ref.get( "serviceAccountEmail" )) != null )
        ds.serviceAccountEmail = (String) refAddr.getContent();

      if ((refAddr = ref.get( "serviceAccountPrivateKey" )) != null )
        ds.serviceAccountPrivateKey = (String) refAddr.getContent();

      if ((refAddr = ref.get( "useQueryCache" )) != null )
        ds.useQueryCache = Boolean.parseBoolean( (String)refAddr.getContent() );

      // Absent in the Reference whenever the saved value was the default 1000000, so the field
      // default applies.
      if ((refAddr = ref.get( "wsfetchsize" )) != null )
        ds.wsFetchSize = Integer.parseInt( (String) refAddr.getContent() );

      if ((refAddr = ref.get( "wsretrycount" )) != null )
				ds.wsRetryCount = Integer.parseInt( (String) refAddr.getContent() );
	
      // For example, a stored "300" sets wsTimeout to 300; with no key it stays 120.
      if ((refAddr = ref.get( "wstimeout" )) != null )
				ds.wsTimeout = Integer.parseInt( (String) refAddr.getContent() );
	
		}
		catch ( NullPointerException nse ) { /* ignored */ }
	}
	
}
