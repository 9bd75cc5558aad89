/*
 * Runs one SQL statement as a BigQuery job over HTTP. execute posts a job-creation request built
 * by buildRequestJson and retries with backoff as shouldRetry decides; with a null context it
 * sends a dry run and keeps the parameter types and schema from the reply. With a context it then
 * GETs the job's query results and streams them into JsonResultParser, which calls this object's
 * setters to record the schema, dialect, row limit and update count. The statement field is held
 * only while execute runs and is cleared before it returns, so those callbacks only work during
 * execute.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpPost;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.entity.ContentType;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.entity.StringEntity;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.SqlDialect;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.StatementType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.CatalogNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ResultKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnDescriptor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ExecutionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Session;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlWarningCode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlKeys.StatementKey;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ColumnType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.StringValue;
import com.ibm.fluidquery.googlebigqueryutil.Base64Codec;
import com.ibm.fluidquery.jdbc.googlebigquery.syntax.TypeKeyword;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Handles the request/response for BigQuery job execution requests
 * outside of the paged query API.
 */
public class BigQueryJob implements PagedQueryControl {
	
	/**
	 * Supplies connection properties, the tracer, HTTP execution, the type system and the warning
	 * list.
	 */
	private final GoogleBigQuerySession session; 
	/**
	 * Set at the start of execute and nulled before it returns; setPageToken dereferences it.
	 */
	private BigQueryStatement statement = null;
	/**
	 * JSON text of the schema's fields array, read by buildResultSet; filled from the dry-run
	 * reply or by the parser through setSchemaJson.
	 */
	private String schemaJson = null;
	/**
	 * Reader over the streamed results response; on success it is handed to the statement, and
	 * when non-null shouldRetry reads an error body from it.
	 */
	private BufferedReader		responseReader = null;
	/**
	 * Both are filled by parser callbacks: updateCount feeds the DML result and maxRows goes to
	 * attachResponse.
	 */
	private long updateCount, maxRows;
	private Tracer logger;
 
	BigQueryJob( GoogleBigQuerySession session ){
		this.session = session;
		logger = session.getTracer();
	}
	
	// Paged interface methods
	@Override
	public boolean isPaged() { return false; }
	/**
	 * These paged-interface setters are how this job takes values back from the result parser,
	 * which receives this object: setPageToken sets the statement dialect, and setTotalRows sets
	 * the row limit handed to the statement.
	 */
	@Override
	public void setSchemaJson( String schemaJson ) {
		this.schemaJson = schemaJson;
	}
	/**
	 * The job is never paged, so there is no page number, and the job id callback is ignored
	 * because execute reads the id from the creation reply.
	 */
	@Override
	public int getPageNumber() { return -1; }
	@Override
	public void setJobId( String jobId ) {}
	@Override
	public void setPageToken( String pageToken ) {
		statement.setDialect( pageToken );
	}
	@Override
	public void setTotalRows( long totalRows ) {
		maxRows = totalRows;
	}
	@Override
	public void setUpdateCount( long updateCount ) {
		this.updateCount = updateCount;
	}
	
	
	/**
	 * Runs the statement as a BigQuery job and builds its result.
	 */
	public ResultSet execute( Request request, ExecutionContext context ) {
		// The request must be a BigQueryStatement; any other Request type fails this cast.
		this.statement = ( BigQueryStatement )request;

        final ConnectionProperties props = session.getProperties();
        final Integer            jsonFmt = props.getInt( "jsonFormat" );
		// A missing jsonFormat becomes 0, which selects the raw formatter for composite columns in
		// buildResultSet.
		final int                format  = jsonFmt == null ? 0 : jsonFmt.intValue();
		final String			projectId = props.getString( "project" );
		
		// Send the job creation request
		final HttpPost post = new HttpPost( "https://www.googleapis.com/bigquery/v2/projects/" + projectId + "/jobs" );
		post.setHeader( "User-Agent", "Example Corp GoogleBigQuery Driver (gzip)" );
		
		// The same project is passed as both the job project and the default project for table
		// references.
		final ObjectNode json = buildRequestJson(statement,  projectId, projectId, context);
		post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
		
		JsonNode response = null;
		
		int retryCount = session.getProperties().getInt( "wsretrycount" ).intValue();
		
		// At least five attempts are made: wsretrycount 3 gives 5, while 8 gives 8.
		int maxRetryCount = Math.max( 5, retryCount); 
		
		// The backoff doubles before each sleep, so the waits are 2000, 4000, 8000 ms and so on,
		// each plus up to 999 ms of jitter.
		int maxBackoffMillis = 1000;
		SecureRandom random = new SecureRandom();
		
		for(int retries = 0; retries < maxRetryCount; retries++ ) {
			// Each attempt re-sends the same HttpPost with the same request body.
			ApiResponse apiResponse = session.execute( post, request.getContext(), null, ResponseFormat.JSON, "native");
			
			response            = apiResponse.getJson();
			
			List<String> paramValues = new ArrayList<>();
			// Runs on every attempt, so the parameter types and schema from the last reply are the
			// ones kept.
			if( context == null ) {
				// if no values are provided, this is a statement prep
	            Iterator<JsonNode> iter = response.path( "statistics" ).path( "query" ).path("undeclaredQueryParameters").elements();
	            while( iter.hasNext() ) {
	            	paramValues.add(iter.next().path("parameterType").path("type").asText());
	            }

	            // The types come back in the order the dry run lists them, and buildRequestJson
	            // later pairs them with the bindings in that order.
	            statement.bindParameters(paramValues);
	            
	            if (logger.isEnabled()) {
					logger.begin().add("Prepare Call")
							.add("Parameterized columns count", paramValues.size()).log(Level.FINE,
									"GoogleBigQueryJob.executeNativeQuery");
				}
				
                schemaJson = response.path( "statistics" ).path( "query" ).path("schema").path("fields").toString();
			}

			 
			
			try {
				// canRetry is false on the final attempt: with 5 attempts, retries 4 turns a
				// rate-limit reply into an error instead of another wait.
				boolean needRetry = shouldRetry(apiResponse.getStatusCode(), response, retries!= maxRetryCount - 1);
				if(!needRetry) {
					break;
				} else {
					maxBackoffMillis = Math.max(maxBackoffMillis << 1, 64);//formula for exponential backoff
					//jitter adds some randomness to the wait between attempts
					int sleepTime = maxBackoffMillis + random.nextInt(1000);
					
					if (logger.isEnabled()) {
						logger.begin();
						logger.add("Exponential backoff for attempt ", retries+1);
						logger.add("sleep ", sleepTime);
						logger.log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");
					}
					Thread.sleep(sleepTime);
					
				}
			} catch (IOException e) {
				throw ErrorFactory.wrap(e);
			}catch(InterruptedException e) {
				 // The interrupt flag is restored and the loop moves on to the next attempt.
				 Thread.currentThread().interrupt();
			}
		}
		
        // The id comes from the server's reply to the last attempt, including when
        // buildRequestJson generated one client-side.
        final String               jobId = response.path( "jobReference" ).path( "jobId" ).asText();
		
		// On execution (not prepare), fetch the job results
		if( context != null ) {
			
			Integer wsfetchSize = session.getProperties().getInt( "wsfetchsize" );
			// wstimeout is given in seconds and converted to milliseconds: 30 becomes 30000.
			Integer timeout = session.getProperties().getInt( "wstimeout" ) * 1000;
			// A missing or non-positive fetch size falls back to 1000000 rows per response.
			wsfetchSize = (wsfetchSize == null || wsfetchSize.intValue() <= 0) ? 1000000 : wsfetchSize;
			
			if (timeout == null || timeout.intValue() <= 0) { //default timeout set 2 minutes
				timeout = 120000;
			}
			
			if (logger.isEnabled()) {
				logger.begin().add("JOBS QUERY request").add("WSFETCHSIZE", wsfetchSize)
						.add("WSTIMEOUT", timeout).add("PROJECTID", projectId).add("JOBID", jobId)
						.log(Level.FINE, "GoogleBigQueryJob.executeNativeQuery");
			}
			final String internalUrl =
				"https://www.googleapis.com/bigquery/v2/projects/" + projectId + "/queries/" + jobId;
			
			// maxResults and timeoutMs bound each results response by row count and by server wait
			// time.
			final String url = internalUrl + "?pp=0" + "&maxResults=" + wsfetchSize + "&timeoutMs=" + timeout; 

			try {
				int[] jsonResultStatus = null;
				// The results fetch allows the same number of tries as the job-creation loop.
				int retry = maxRetryCount;
				// Each attempt issues a fresh GET and replaces responseReader, stopping at the
				// first parse that returns a status or after maxRetryCount tries. A response that
				// gives no status is closed, and so is one whose error status throws.
				while(retry-- > 0 && jsonResultStatus == null) {
					HttpGet get = new HttpGet( url );
					get.setHeader( "User-Agent", "Example Corp GoogleBigQuery Driver (gzip)" );
					ApiResponse apiResponse = session.execute( get, request.getContext(), null, ResponseFormat.STREAM_JSON, "job");

					responseReader = new BufferedReader( new InputStreamReader( apiResponse.getContent(), CoreUtil.CHARSET ) );
					
					// Non-DQL statements have their HTTP status checked before parsing, with no
					// retry allowed; for 400, 404 or 409 this reads the error body from
					// responseReader.
					if( statement.getType() != StatementType.DQL ) {
						shouldRetry(apiResponse.getStatusCode(), null, false);
					}
					
					JsonResultParser parser = new JsonResultParser();
					// The parser receives this object so it can call the setters, plus a flag that
					// is true for non-DQL statements.
					jsonResultStatus = parser.parseResponse(this, responseReader, statement.getType() != StatementType.DQL);
					// A null status means the reply gave no result yet, so its reader is closed
					// and the loop issues a fresh GET.
					if(jsonResultStatus == null) {
						CoreUtil.closeQuietly( responseReader );
					}
				}
				
				if(jsonResultStatus == null) {
					// Error 10604 reports the number of tries together with the two property names
					// that control retries and waiting.
					ErrorFactory.raise(10604, new Object[]{ Integer.valueOf(maxRetryCount), "wsretrycount", "wstimeout" });
				}
				
			} catch (IOException e) {
				CoreUtil.closeQuietly( responseReader );
				ErrorFactory.raiseWithCause(null, e, 10602);
			} catch (RuntimeException e) {
				// The open reader is closed before any runtime error propagates.
				CoreUtil.closeQuietly( responseReader );
				throw e;
			}
			
			// The statement takes ownership of the open reader and reads rows from it, limited by
			// maxRows; the SQL text is replaced with the job id.
			statement.attachResponse( responseReader, maxRows );
			statement.setSqlText( jobId );
		} else {
			// In prepare mode no results request is made, so only whatever the field still holds
			// is closed.
			CoreUtil.closeQuietly( responseReader );
		}

        final ResultSet rs;
        
        // DQL gets a row result built from the schema, DML gets the parser's update count, and any
        // other type (for example DDL) gets a count of 0, which yields the empty result with a
        // NO_DATA warning.
        switch( statement.getType() ){
        case DQL: rs = buildResultSet( schemaJson, response, statement, format ); break;
        case  DML: rs = buildUpdateCountResult( updateCount); break;
        default: rs = buildUpdateCountResult( 0L);
        }
        
        // Cleared so the callbacks and this object do not keep the statement past this call.
        statement = null;

        return rs;
	}
	
	/**
	 * This method throws an exception and determines if a retry should occur based on the status code and response
	 * @param statusCode the response status code
	 * @param response the response Json received by server
	 * @param canRetry whether retry should be performed
	 * @return true if retry should be performed
	 * @throws IOException
	 */
	private final boolean shouldRetry(int statusCode, JsonNode response, boolean canRetry) throws IOException {
		String reason = null;

		// On 200, a rateLimitExceeded reason is retried when allowed; any other reason, or a rate
		// limit on the last attempt, raises 10605 with the job's error message.
		if (statusCode == 200) {
			reason = CoreUtil.getText(CoreUtil.path(response, "status/errorResult/reason"), null);

			// check for rate limit
			if(reason != null) {
				if(canRetry && reason.equals("rateLimitExceeded")) {
					return true;
				} else {
					String message = response.path("status").path("errorResult").path("message").asText();
					throw ErrorFactory.raise(10605, new Object[]{ message });						
				}
			}
		} else if(statusCode == 400 || statusCode == 404 || statusCode == 409) {
			
			// When responseReader is set, the error body is parsed from that stream in place of
			// the response argument, which consumes it.
			if( responseReader != null  ) {
				try {
					response = CoreUtil.MAPPER.readValue( responseReader, JsonNode.class );
				} catch (IOException e) {
					throw ErrorFactory.wrap(e);
				}
			}
			
			String message = CoreUtil.getText(CoreUtil.path(response, "error/message"), null);
				
			if(message != null) {
				throw ErrorFactory.raise(10605, new Object[]{ message });					
			}
		}
		
		// Other statuses, or an error status with no message, neither retry nor throw.
		return false;
	}
	
	
	/**
	 * Tool for building the JSON request for Job initialization
	 */
	final ObjectNode buildRequestJson( BigQueryStatement statement, String projectId,
			String tableProjectId, ExecutionContext context ) {

		final ConnectionProperties props   = session.getProperties();
		final String               dataset = props.getString( "dataset" );

		// The body has the shape configuration.query.query, with all further settings added under
		// configuration or query.
		final ObjectNode job       = CoreUtil.MAPPER.createObjectNode();
		final ObjectNode config    = CoreUtil.MAPPER.createObjectNode();
		final ObjectNode queryCfg  = CoreUtil.MAPPER.createObjectNode();

		job                     .set( "configuration", config   );
		config                  .set( "query"        , queryCfg );
		queryCfg            .put( "query", statement.getSqlText() );
			
		// A dry run validates the query and returns statistics and schema without running it;
		// execute relies on this in prepare mode.
		if( context == null ) {
			// when no params are set, run with dry-run
			config.put( "dryRun", true );
		}
		
		final long jobTimeout = props.getLong( "jobtimeout" );
		
		// Zero or negative leaves the job timeout to the server.
		if(jobTimeout > 0) {
			config.put("jobTimeoutMs", jobTimeout );
		}

		// The dataset may be written as "project:dataset"; buildTableReference splits it.
		if( !CoreUtil.isEmpty( dataset ) ) {
			queryCfg.set( "defaultDataset", buildTableReference( tableProjectId, dataset, null ) );
		}
		
		String location = props.getString( "location" );
		if(!CoreUtil.isEmpty(location)) {
			// With a location set, the job id is generated here from a random UUID with its
			// hyphens removed and is sent with the location and project.
			String jobId = "exco_" + CoreUtil.removeChar( UUID.randomUUID().toString(), '-' );
			ObjectNode jobReference = CoreUtil.MAPPER.createObjectNode();
			jobReference.put("jobId", jobId);
			jobReference.put("location", location);
			jobReference.put("projectId", projectId);
			job.set("jobReference", jobReference);
		}

		final boolean legacy = statement.getDialect() == SqlDialect.GoogleBigQueryLegacy;
		
		queryCfg.put( "useLegacySql", legacy );
		
		// allowLargeResults applies only to legacy SQL; the destination dataset falls back from
		// legacyDataset to dataset to "_queries_", and a destination table is set only when
		// legacyTable is given.
		if( legacy ){
			final boolean allowLargeResults = props.getBoolean( "allowLargeResults" );
			queryCfg.put( "allowLargeResults", allowLargeResults );
			if( allowLargeResults ){
				String legacyDataset = props.getString( "legacyDataset" );
				if( CoreUtil.isEmpty( legacyDataset ) ) legacyDataset = dataset;
				if( CoreUtil.isEmpty( legacyDataset ) ) legacyDataset = "_queries_";

				final String legacyTable = props.getString( "legacyTable" );
				if( !CoreUtil.isEmpty( legacyTable ) )
					queryCfg.set( "destinationTable", buildTableReference( tableProjectId, legacyDataset, legacyTable ) );
			}
		}

		int mbtier = props.getInt( "maximumBillingTier" );
		
		// maximumBillingTier and maximumBytesBilled are sent only when positive, leaving the
		// server defaults otherwise.
		if( mbtier > 0 )
			queryCfg.put( "maximumBillingTier", mbtier );

		long mbBytes = props.getLong( "maximumBytesBilled" );
		
		if( mbBytes > 0 )
			queryCfg.put( "maximumBytesBilled", mbBytes );

		final String kmsKeyName = props.getString("kmskeyname");
		
		// The customer-managed key is not applied to DDL statements.
		if( !CoreUtil.isEmpty( kmsKeyName ) && statement.getType() != StatementType.DDL) {
			final ObjectNode encryptionConfig = CoreUtil.MAPPER.createObjectNode();
			queryCfg.set("destinationEncryptionConfiguration", encryptionConfig);
			encryptionConfig.put("kmsKeyName", kmsKeyName);

			if (logger.isEnabled()) {
				logger.begin().add("Setting the customer managed encryption key in the job configuration")
						.log(Level.FINE, "GoogleBigQueryJob.buildRequestJSON");
			}
		}
		final Boolean useQueryCache = props.getOptionalBoolean( "useQueryCache" );
		// An unset option leaves query caching at the server's default.
		if( useQueryCache != null )
			queryCfg.put( "useQueryCache", useQueryCache.booleanValue() );

		// Use Anonymous Parameters
		final ArrayNode queryParams = CoreUtil.MAPPER.createArrayNode();
		// The parameter array is always sent, even when empty; positional mode is declared only
		// for standard SQL.
		queryCfg      .set( "queryParameters", queryParams );
		if( !legacy ) queryCfg.put("parameterMode", "POSITIONAL");

		List<String> paramTypes = statement.getParameterTypes();
		// Values are bound only on execution; the bindings array is indexed in the same order as
		// the parameter types.
		if (paramTypes.size() > 0 && context != null) {
			Object params[] = context.bindings.toArray();
			
			Iterator<String> parameterNames = statement.getParameterNames(); 
			
			for( int i = 0; i < statement.getParameterTypes().size(); i++ ){

				String paramName = null;
				// Names, when the statement has them, are assigned to parameters in order; a
				// parameter left without one has no name field.
				if (parameterNames != null && parameterNames.hasNext()) {
					paramName = parameterNames.next();
				}
				final ObjectNode queryParam  = CoreUtil.MAPPER.createObjectNode(); // List Parameter
				final ObjectNode paramType   = CoreUtil.MAPPER.createObjectNode(); // Type Object
				final ObjectNode paramValue  = CoreUtil.MAPPER.createObjectNode(); // Value Object

				
				String paramTypeString = paramTypes.get( i );
				queryParam.set( "parameterType" , paramType   );
				queryParam.set( "parameterValue", paramValue  );
				paramType .put( "type"          , paramTypeString );
				
				String parameterValue = formatParameterValue(params[i], paramTypeString);
				
				paramValue.put( "value",  parameterValue);
				
				if (logger.isEnabled()) {
					logger.begin().add("Assigning parameter values and parameter types")
							.add("Parameter Value", parameterValue).add("Parameter Type", paramTypeString)
							.log(Level.FINE, "GoogleBigQueryJob.buildRequestJSON");
				}

				if (paramName != null) {
					queryParam.put("name", paramName);
				}
				
				queryParams.add( queryParam );
			}
			
		}

		// run the query with interactive priority
		queryCfg.put("priority", "INTERACTIVE");
		
		return job;
	}
	
	private static String formatParameterValue(Object paramObj, String paramType) {
		String value = null;
		
		if (paramObj instanceof TimestampValue) {
			TimestampValue tsValue = ((TimestampValue)paramObj);

			// Seconds are converted to epoch milliseconds.
			long timestamp = tsValue.getSeconds() * 1000;
			
			if(paramType.equals(TypeKeyword.DATE.text()) ) {
				// The default zone's offset is subtracted before formatting in that zone, giving
				// the UTC calendar date: 86400 seconds in UTC+2 becomes 22:00 UTC on day one,
				// which formats as "1970-01-02".
				int offset = TimeZone.getDefault().getOffset(timestamp);
				Date date = new Date(timestamp - offset);
				value = new SimpleDateFormat("yyyy-MM-dd").format(date);
			} else {
				final int nanos = tsValue.getNanos();
				
				// Timestamp.toString formats in the default zone as "yyyy-mm-dd hh:mm:ss.f…", so
				// 500000000 nanos prints ".5" and zero nanos prints ".0".
				Timestamp paramDate = new Timestamp(timestamp);
				if( nanos != 0 )
				    paramDate.setNanos(nanos);
				
				value = paramDate.toString();
			}

		} else if(paramObj instanceof StringValue) {
			value = ( (StringValue)paramObj).getValue();
		} else if(paramObj instanceof BinaryValue) {
			byte b[] = ( (BinaryValue)paramObj).getBytes();
			// Bytes are sent as Base64 text of the whole array.
			value = Base64Codec.encode(b, b.length);
		} else if(paramObj == null) {
			// A null binding is stored as a JSON null value.
			value = null;
		} else {
			// other values are sent in their string form
			value = paramObj.toString();
		} 
		
		return value;
	}

	/**
	 * Build a result from a response to the initial job request, in the case that it is a statement which returns data
	 */
	private final ResultSet buildResultSet( String schemaJson, JsonNode response, BigQueryStatement statement, int jsonFmt) {
		
		ArrayNode columns = null;

		try {
			// The schema is an array of field objects, each carrying name, type and mode.
			columns = CoreUtil.MAPPER.readValue( schemaJson, ArrayNode.class );
		} catch (IOException e) {
			ErrorFactory.raiseWithCause(null, e, 10602);
		}
		
		final Session sqlSession = session.getContext().getSession();
		
		// Destination names come from configuration.query.destinationTable in the job-creation
		// reply.
		final String projectId = CoreUtil.getText( response, "configuration/query/destinationTable/projectId" );
		final String datasetId = CoreUtil.getText( response, "configuration/query/destinationTable/datasetId" );
		final String    tableId = CoreUtil.getText( response, "configuration/query/destinationTable/tableId" );
		
		//Set the dataset or project:dataset
		final boolean isLegacy = statement.getDialect() == SqlDialect.GoogleBigQueryLegacy;
		
		BigQueryCatalog catalog =(BigQueryCatalog) sqlSession.metadata.getCatalogRef().get();
		
		final SchemaNode tempSchemaNode =  catalog.newTableNode();
		// Legacy SQL joins project and dataset with ':' and standard SQL with '.': project p and
		// dataset d give "p:d" or "p.d".
		tempSchemaNode.setName( projectId + ( isLegacy ? ':' : '.' ) + datasetId );
		
		final CatalogNode tempCatalogNode = new CatalogNode( sqlSession.metadata.getCatalogRef(), tempSchemaNode, true );
		tempCatalogNode.setName( tempSchemaNode.getName() );
		
		final Table tempTableNode = tempSchemaNode.getTable();
		tempTableNode.setName( tableId );
		
		final TableDefinition tableDef = new TableDefinition(  tempTableNode.getName(), tempCatalogNode, tempTableNode, ResultKind.NATIVE );
		
	
		// Keys are created at level 2 for the schema and level 3 for the table beneath it.
		final StatementKey schemaKey = sqlSession.keys.getOrCreate( ( projectId + ( isLegacy ? ':' : '.' ) + datasetId ), true, 2 );
		final StatementKey tableKey  = sqlSession.keys.getOrCreateChild( schemaKey, tableId, true, 3 );
		
		final SqlTable table = new SqlTable( sqlSession, tableKey, tableDef );
		
		TypeFactory factory = session.getTypeSystem().getTypeFactory();
		
		//Find the similar column type
		DataType integralType = factory.getType("INT64");
		DataType floatType = factory.getType("FLOAT64");
		DataType booleanType = factory.getType("BOOL");
		DataType structType = factory.getType("RECORD");	
		
		if (structType.getId() != catalog.varcharLength) {
			structType = factory.createType(structType.getSqlType(), structType.getSqlType(), catalog.varcharLength, null, "");
		}

		DataType varcharType = factory.getType("STRING");
		if (varcharType.getId() != catalog.varcharLength) {
			varcharType = factory.createType(varcharType.getSqlType(), varcharType.getSqlType(), catalog.varcharLength, null, "");
		}
		
		DataType geostringType = factory.getType("GEOGRAPHY");
		if (geostringType.getId() != catalog.varcharLength) {
			geostringType = factory.createType(geostringType.getSqlType(), geostringType.getSqlType(), catalog.varcharLength, null, "");
		}
		
		// These arrays are parallel, with one slot per schema column at its position.
		final ColumnType[] columnTypes = new ColumnType[columns.size()];
		final String[] columnNames = new String[columns.size()];
		final int[] ordinalPosition = new int[columns.size()];
		final int[] columnIds = new int[columns.size()];
		ColumnDescriptor[]    extraTypes = new ColumnDescriptor[columns.size()];
		final List<MetaColumn> columnList = new ArrayList<>( columns.size() );
		
		table.setRowCount(columns.size());
		
		for( int i = 0; i < columns.size(); i++ ) {
			
			columnNames[i] = columns.get( i ).get("name").asText();
			
			String type = columns.get( i ).get("type").asText();
			String mode = columns.get(i).get("mode").asText();
			
			DataType colType = null;
			
			// Legacy names INTEGER, FLOAT and BOOLEAN map to the standard types; any other name,
			// for example TIMESTAMP, is looked up directly.
			if( type.equals("INTEGER")) {
				colType = integralType;
			} else if( type.equals("STRING")) {
				colType = varcharType;
			} else if( type.equals("FLOAT")) {
				colType = floatType;
			} else if( type.equals("BOOLEAN")) {
				colType = booleanType;
			} else if( type.equals("RECORD")) {
				colType = structType;
			} else if( type.equals("GEOGRAPHY")) {
				colType = geostringType;
			} else {
				colType = factory.getType(type);
			}
			
			FieldNode field =  BigQueryCatalog.addField( tempTableNode, columns.get(i), i, null, catalog.varcharLength );
			
			// A composite field is typed as a struct whatever type name the schema reports.
			if( field.isComposite() ) {
				colType = structType;
			}

			columnTypes[i] = colType.getColumnType();
			ordinalPosition[i] = i;
			columnIds[i] = colType.getSqlType();
			
			extraTypes[i] = new ColumnDescriptor( null, null, null, columnNames[i] );
			extraTypes[i].setColumnType( colType.getColumnType() );
			// Only NULLABLE mode marks the column nullable; REQUIRED and REPEATED do not.
			extraTypes[i].setNullable(mode.equals("NULLABLE"));
			
			MetaColumn meta;
			
			if( field.isComposite() ) {
				final SqlType childStruct = field.getFactory().createStruct(field, "RECORD" );
				
				// Composite values are rendered by the formatter that jsonFmt picks: 1 JSON, 2
				// array, 3 stringified, anything else raw.
				field.configure( ResultKind.JSONIFY, 0 );
				
				childStruct.setName(field.getName());
				childStruct.setNullable(false);
				childStruct.setRepeatable(false);
				childStruct.setSortable(true);
				childStruct.setSearchable(false);
				childStruct.setSelectable(true);
								
				meta = new MetaColumn( field.getName(), tableDef, childStruct, field, childStruct.getId(), null );

				switch( jsonFmt ) {
					case 1: meta.setFormatter( JsonValueFormatter.INSTANCE); break;
					case 2: meta.setFormatter( ArrayValueFormatter.INSTANCE); break;
					case 3: meta.setFormatter( DataValueStringifier.INSTANCE); break;
					default: meta.setFormatter( RawValueFormatter.INSTANCE );
				}
			} else {
				// A plain field is used directly as the column's SQL type and is addressed by its
				// position i.
				final SqlType metaStruct = (SqlType)field;

				meta = new MetaColumn( metaStruct.getName(), tableDef, metaStruct, i, null );
			}
			
			columnList.add(meta);
			table.addColumn( sqlSession, tableKey, meta );
		}
		
		tableDef.setColumns( columnList );
		
		final ResultMetaData meta = ResultMetaData.create( columnTypes, ordinalPosition, columnTypes.length, columnTypes.length );
		// The metadata is created from column types, then its type ids, names and descriptors are
		// replaced with the values collected above.
		meta.columnTypes = columnIds;
		meta.columnNames = columnNames;
		meta.columnDescriptors = extraTypes;
		
		// The result itself holds no rows; they are read later through the reader given to the
		// statement.
		statement.setTable( table );
		
        ResultSet rs = new ResultSet( ResultSet.ROWS );
        rs.metaData = meta;
        rs.extra = statement.getExtra();
 
        return rs;
	}
	
	/**
	 * Return an update count result. A count of zero or less gives the "Empty" ResultSet
	 * together with a no-data warning.
	 */
	private final ResultSet buildUpdateCountResult(long updateCount) {
		final ResultSet rs;

		// Zero or less gives the empty result plus a NO_DATA warning, 1 the shared one-row result,
		// and larger counts are capped at Integer.MAX_VALUE, so 3000000000 reports 2147483647.
		if( updateCount <= 0 ) {
			
            session.addWarning( SqlWarningCode.NO_DATA );
            rs = ResultSet.EMPTY;
		} else if( updateCount == 1 ) {
			rs = ResultSet.ONE_ROW;
		} else {
			rs = new ResultSet( ResultSet.UPDATE_COUNT, (int)Math.min( updateCount, Integer.MAX_VALUE ) );
		}
		
		rs.metaData = ResultMetaData.create( 0 );
		
		return rs;
	}
	
	/**
	 * Build a JSON Table reference using project/dataset/table
	 */
	public static ObjectNode buildTableReference( String projectId, String datasetRef, String tableRef ) {
		
		// "other:ds" gives project other and dataset ds; a dataset with no ':' uses the given
		// project.
		final int p = datasetRef.indexOf( ':' );
		final ObjectNode table   = CoreUtil.MAPPER.createObjectNode();
		
		if( p == -1) {
			table.put( "datasetId" , datasetRef );
			table.put( "projectId" , projectId  );
		} else {
			table.put( "datasetId" , datasetRef.substring( p + 1 ) );
			table.put( "projectId" , datasetRef.substring( 0, p) );
		}
		if( !CoreUtil.isEmpty( tableRef ) ) {
			// Only the first '*' is replaced, by an 18-character stamp in the default zone; '#' is
			// checked only when no '*' is present, and its first occurrence becomes the epoch
			// milliseconds, so "t#" becomes "t" followed by those digits.
			final int dp = tableRef.indexOf( '*' );

			// Apply dynamic naming to replace * with the timestamp or replace # with current milliseconds
			if( dp > -1 )
				tableRef = tableRef.substring( 0, dp )
					       + new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS").format( System.currentTimeMillis() )
					       + tableRef.substring( dp + 1 )
					       ;
			else {
				final int tp = tableRef.indexOf( '#' );
				if( tp > -1 ) { 
					String val = Long.toString( System.currentTimeMillis() );
					tableRef = tableRef.substring( 0, tp ) + val + tableRef.substring( tp + 1 );
				}
			}
			// No tableId is written when the table name is null or empty.
			table.put( "tableId"   , tableRef );
		}
		return table;
	}
	

}
