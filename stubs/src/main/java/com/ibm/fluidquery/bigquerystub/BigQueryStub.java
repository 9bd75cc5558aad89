// A stand-in for the BigQuery REST service and its OAuth token endpoint, for tests and the example.
package com.ibm.fluidquery.bigquerystub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP server on 127.0.0.1 whose datasets are the schemas of an in-memory H2 database of one project;
 * every answer is computed from H2 and the request. In-process: {@link #start(int, String)}; or
 * {@code java -jar googlebigquery-stubs-1.0-SNAPSHOT.jar --port 9050 --project demo [--init FILE.sql] [--pending-polls N]}.
 */
public final class BigQueryStub {
	static final ObjectMapper JSON = new ObjectMapper();
	private static final AtomicInteger DATABASES = new AtomicInteger();
	private static final Pattern KIND = Pattern.compile("(?i)\\s*(\\w+)(?:\\s+OR\\s+REPLACE)?(?:\\s+TEMP\\w*)?(?:\\s+(\\w+))?");

	private record Reply(int status, JsonNode body) {}

	/** A job's outcome, kept for result paging. */
	private static final class Job {
		final String id, location;
		final List<JsonNode> rows = new ArrayList<>();
		ArrayNode fields; // null unless the statement returned rows
		String error;
		long dml = -1;
		int pending;

		Job(String id, String location) {
			this.id = id;
			this.location = location;
		}
	}

	private final String project;
	private final Connection db;
	private final SqlTranslator translator;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Job> jobs = new ConcurrentHashMap<>();
	private final AtomicInteger rateLimited = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private volatile int pendingPolls;

	private BigQueryStub(int port, String project) throws IOException, SQLException {
		this.project = project;
		db = DriverManager.getConnection("jdbc:h2:mem:bigquerystub" + DATABASES.incrementAndGet()
				+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY");
		try (Statement s = db.createStatement()) {
			s.execute("SET TIME ZONE 'UTC'"); // for TIMESTAMP literals without an offset
		}
		translator = new SqlTranslator(project, db);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts a stand-in for one project on 127.0.0.1:port (0 picks a free port). */
	public static BigQueryStub start(int port, String project) throws IOException {
		try {
			return new BigQueryStub(port, project);
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Runs ';'-separated BigQuery statements through the same translation as jobs, e.g. to seed data. */
	public void execute(String bigQuerySql) throws SQLException {
		synchronized (db) {
			try (Statement s = db.createStatement()) {
				for (String sql : translator.translate(bigQuerySql, false)) s.execute(sql);
			}
		}
	}

	/** Each new job answers jobComplete:false to its first n result requests. */
	public void setPendingPolls(int n) {
		pendingPolls = n;
	}

	/** The next n job inserts answer status.errorResult.reason "rateLimitExceeded" without running. */
	public void setRateLimited(int n) {
		rateLimited.set(n);
	}

	/** Forgets the issued access tokens, so that the next API request gets 401. */
	public void revokeTokens() {
		tokens.clear();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		synchronized (db) {
			try {
				db.close();
			} catch (SQLException ignored) {
				// the in-memory database goes with its connection anyway
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<>(Map.of("--port", "9050", "--project", "demo", "--pending-polls", "0"));
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 == args.length || !args[i].matches("--(port|project|init|pending-polls)"))
				throw new IllegalArgumentException("Usage: --port N --project ID [--init FILE.sql] [--pending-polls N]");
			o.put(args[i], args[i + 1]);
		}
		BigQueryStub stub = start(Integer.parseInt(o.get("--port")), o.get("--project"));
		try {
			if (o.containsKey("--init")) stub.execute(Files.readString(Path.of(o.get("--init"))));
		} catch (SQLException | IOException e) {
			stub.stop();
			throw e;
		}
		stub.setPendingPolls(Integer.parseInt(o.get("--pending-polls")));
		System.out.println("BigQuery stand-in for project " + stub.project + " on http://127.0.0.1:" + stub.port());
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			Reply r;
			try {
				r = route(ex);
			} catch (IllegalArgumentException | JsonProcessingException e) { // a bad number, a bad JSON body
				r = error(400, "Invalid request: " + e.getMessage());
			} catch (Exception e) {
				r = error(500, String.valueOf(e));
			}
			byte[] body = JSON.writeValueAsBytes(r.body());
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(r.status(), body.length);
			ex.getResponseBody().write(body);
		} catch (IOException e) {
			// the client went away
		}
	}

	private Reply route(HttpExchange ex) throws IOException, SQLException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		boolean get = method.equals("GET"), post = method.equals("POST");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/oauth2/v4/token") && post) return token(form(body));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim()))
			return error(401, "Request is missing a valid OAuth 2 access token");
		String[] s = path.split("/");
		if (s.length < (get ? 4 : 5) || !path.startsWith("/bigquery/v2/projects") || !s[3].equals("projects"))
			return error(404, "Not found: " + path);
		// The project list here always holds just this one project, whatever the token; BigQuery
		// lists every project the caller can access.
		if (s.length == 4 && get) {
			ObjectNode p = JSON.createObjectNode().put("id", project);
			p.putObject("projectReference").put("projectId", project);
			return page(query, "projects", List.of(p));
		}
		if (!s[4].equals(project)) return error(404, "Not found: Project " + s[4]);
		String what = (s.length > 5 ? s[5] : "") + "/" + s.length + (s.length > 7 ? s[7] : "");
		JsonNode request = post ? JSON.readTree(body) : null;
		if (post && request == null) request = JSON.missingNode();
		synchronized (db) {
			if (get && what.equals("datasets/6")) return datasets(query);
			if (get && what.equals("datasets/8tables")) return tables(s[6], query);
			if (get && what.equals("datasets/9tables")) return table(s[6], s[8]);
			if (post && what.equals("jobs/6")) return insertJob(request);
			if (post && what.equals("queries/6")) return query(request);
			if (get && what.equals("queries/7")) return results(s[6], query);
		}
		return error(404, "Not found: " + method + " " + path);
	}

	/** A jwt-bearer grant with a well-formed assertion (the signature is not checked) gets a fresh token. */
	private Reply token(Map<String, String> form) {
		String[] jwt = form.getOrDefault("assertion", "").split("\\.", -1);
		try {
			if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")))
				throw new IllegalArgumentException("Invalid grant_type");
			if (jwt.length != 3 || jwt[2].isEmpty()) throw new IllegalArgumentException("Invalid JWT: three parts expected");
			if (!"RS256".equals(JSON.readTree(base64(jwt[0])).path("alg").asText()))
				throw new IllegalArgumentException("Invalid JWT: alg RS256 expected");
			JsonNode claims = JSON.readTree(base64(jwt[1]));
			// Only the presence of iss, aud, iat and exp is checked, not their values, so an
			// expired or wrongly addressed assertion still gets a token here; Google's endpoint
			// rejects such assertions.
			for (String claim : List.of("iss", "aud", "iat", "exp"))
				if (!claims.has(claim)) throw new IllegalArgumentException("Invalid JWT: claim " + claim + " missing");
		} catch (IllegalArgumentException | IOException e) {
			return new Reply(400, JSON.createObjectNode().put("error", "invalid_grant").put("error_description", e.getMessage()));
		}
		String token = randomId(24);
		tokens.add(token);
		// A token issued here stays valid until revokeTokens or stop, even though the answer says
		// expires_in 3600; Google's access tokens expire after that time.
		return ok(JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
	}

	private Reply datasets(Map<String, String> query) throws SQLException {
		List<JsonNode> items = new ArrayList<>();
		for (String[] r : rows(db, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"
				+ " WHERE SCHEMA_NAME <> ? AND SCHEMA_NAME <> ? ORDER BY SCHEMA_NAME", "INFORMATION_SCHEMA", "PUBLIC")) {
			ObjectNode d = JSON.createObjectNode();
			d.putObject("datasetReference").put("projectId", project).put("datasetId", r[0]);
			items.add(d);
		}
		return page(query, "datasets", items);
	}

	private Reply tables(String dataset, Map<String, String> query) throws SQLException {
		if (rows(db, "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", dataset).isEmpty())
			return error(404, "Not found: Dataset " + project + ":" + dataset);
		List<JsonNode> items = new ArrayList<>();
		for (String[] r : rows(db, "SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?"
				+ " ORDER BY TABLE_NAME", dataset)) {
			ObjectNode t = JSON.createObjectNode();
			t.putObject("tableReference").put("projectId", project).put("datasetId", dataset).put("tableId", r[0]);
			items.add(t.put("type", "VIEW".equals(r[1]) ? "VIEW" : "TABLE"));
		}
		return page(query, "tables", items);
	}

	private Reply table(String dataset, String table) throws SQLException {
		List<String[]> found = rows(db, "SELECT TABLE_TYPE, REMARKS FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", dataset, table);
		if (found.isEmpty()) return error(404, "Not found: Table " + project + ":" + dataset + "." + table);
		ObjectNode t = JSON.createObjectNode();
		t.putObject("tableReference").put("projectId", project).put("datasetId", dataset).put("tableId", table);
		t.put("type", "VIEW".equals(found.get(0)[0]) ? "VIEW" : "TABLE");
		if (found.get(0)[1] != null && !found.get(0)[1].isEmpty()) t.put("description", found.get(0)[1]);
		ArrayNode fields = t.putObject("schema").putArray("fields");
		try (ResultSet rs = db.getMetaData().getColumns(null, dataset, table, null)) {
			while (rs.next()) {
				if (!dataset.equalsIgnoreCase(rs.getString("TABLE_SCHEM")) || !table.equalsIgnoreCase(rs.getString("TABLE_NAME")))
					continue; // the names were LIKE patterns
				String name = rs.getString("COLUMN_NAME"), remarks = rs.getString("REMARKS");
				ObjectNode f = BigQueryTypes.field(name, rs.getString("TYPE_NAME"), "NO".equals(rs.getString("IS_NULLABLE")));
				if (remarks != null && !remarks.isEmpty()) f.put("description", remarks);
				fields.add(f);
			}
		}
		return ok(t);
	}

	/** POST .../jobs: runs (or dry-runs) a query job at once; its results wait for GET .../queries/{jobId}. */
	private Reply insertJob(JsonNode request) {
		JsonNode config = request.path("configuration"), queryConfig = config.path("query");
		if (!queryConfig.path("query").isTextual()) return error(400, "Required parameter is missing: configuration.query.query");
		boolean dryRun = config.path("dryRun").asBoolean(false);
		JsonNode ref = request.path("jobReference");
		Job job = new Job(ref.path("jobId").asText("job_" + randomId(12)), ref.path("location").textValue());
		if (!dryRun && jobs.containsKey(job.id)) return error(409, "Already Exists: Job " + project + ":" + job.id);
		ObjectNode r = JSON.createObjectNode().put("kind", "bigquery#job");
		reference(r, job);
		ObjectNode configuration = r.putObject("configuration");
		if (dryRun) configuration.put("dryRun", true);
		ObjectNode query = configuration.putObject("query").setAll((ObjectNode) queryConfig.deepCopy());
		// The job has already run within this request, so state is DONE in every answer here;
		// BigQuery may answer PENDING or RUNNING and finish later, and setPendingPolls mimics that
		// only on the results side.
		ObjectNode status = r.putObject("status").put("state", "DONE");
		ObjectNode statistics = r.putObject("statistics").putObject("query");
		if (rateLimited.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
			status.putObject("errorResult").put("reason", "rateLimitExceeded").put("message", "Exceeded rate limits");
			return ok(r);
		}
		try {
			run(job, queryConfig, dryRun, statistics);
		} catch (SQLException | RuntimeException e) {
			job.error = String.valueOf(e.getMessage());
			status.putObject("errorResult").put("reason", "invalidQuery").put("message", job.error);
		}
		if (job.fields != null && !query.path("destinationTable").has("tableId")) {
			query.putObject("destinationTable").put("projectId", project)
					.put("datasetId", queryConfig.path("defaultDataset").path("datasetId").asText("_queries_"))
					.put("tableId", "anon_" + job.id);
		}
		if (!dryRun) {
			job.pending = pendingPolls;
			jobs.put(job.id, job);
		}
		return ok(r);
	}

	/** POST .../queries: runs the query as a new job and answers its first page. */
	private Reply query(JsonNode request) {
		if (!request.path("query").isTextual()) return error(400, "Required parameter is missing: query");
		Job job = new Job("job_" + randomId(12), request.path("location").textValue());
		try {
			run(job, request, false, JSON.createObjectNode());
		} catch (SQLException | RuntimeException e) {
			return error(400, String.valueOf(e.getMessage()));
		}
		job.pending = pendingPolls;
		jobs.put(job.id, job);
		int max = request.path("maxResults").asInt(0);
		return answer(job, 0, max > 0 ? max : Integer.MAX_VALUE, "bigquery#queryResponse");
	}

	/** GET .../queries/{jobId}: maxResults rows from the position in pageToken, else from startIndex. */
	private Reply results(String jobId, Map<String, String> query) {
		Job job = jobs.get(jobId);
		if (job == null) return error(404, "Not found: Job " + project + ":" + jobId);
		long start = Long.parseLong(query.getOrDefault("pageToken", query.getOrDefault("startIndex", "0")));
		int max = Integer.parseInt(query.getOrDefault("maxResults", "0"));
		if (start < 0 || max < 0) throw new IllegalArgumentException("startIndex or maxResults below 0");
		return answer(job, start, max > 0 ? max : Integer.MAX_VALUE, "bigquery#getQueryResultsResponse");
	}

	/** The members in the order the driver's streaming parser needs, rows last. */
	private Reply answer(Job job, long start, int max, String kind) {
		if (job.error != null) return error(400, job.error);
		ObjectNode r = JSON.createObjectNode().put("kind", kind);
		reference(r, job);
		if (job.pending > 0) {
			job.pending--;
			return ok(r.put("jobComplete", false));
		}
		int total = job.rows.size(), from = (int) Math.min(start, total), end = (int) Math.min(total, from + (long) max);
		r.put("jobComplete", true).put("totalRows", String.valueOf(total));
		if (end < total) r.put("pageToken", String.valueOf(end));
		if (job.fields != null) r.putObject("schema").set("fields", job.fields);
		if (job.dml >= 0) r.put("numDmlAffectedRows", String.valueOf(job.dml));
		if (job.fields != null) r.putArray("rows").addAll(job.rows.subList(from, end));
		return ok(r);
	}

	private void reference(ObjectNode r, Job job) {
		ObjectNode ref = r.putObject("jobReference").put("projectId", project).put("jobId", job.id);
		if (job.location != null) ref.put("location", job.location);
	}

	/** Runs, or for a dry run prepares, {"query","useLegacySql","defaultDataset","queryParameters"}. */
	private void run(Job job, JsonNode config, boolean dryRun, ObjectNode statistics) throws SQLException {
		List<String> sql = translator.translate(config.path("query").asText(), config.path("useLegacySql").asBoolean(false));
		// Exactly one statement per job is accepted here, whereas BigQuery also runs
		// multi-statement scripts.
		if (sql.size() != 1) throw new SQLException("Syntax error: one statement expected");
		String last = sql.get(0);
		Matcher kind = KIND.matcher(last);
		String type = !kind.lookingAt() ? "SELECT" : kind.group(1).toUpperCase();
		if (type.matches("CREATE|DROP|ALTER|TRUNCATE") && kind.group(2) != null) type += "_" + kind.group(2).toUpperCase();
		db.setSchema(config.path("defaultDataset").path("datasetId").asText("PUBLIC"));
		try (PreparedStatement ps = db.prepareStatement(last)) {
			if (dryRun) {
				ResultSetMetaData md = ps.getMetaData();
				if (md != null) job.fields = BigQueryTypes.fields(md);
				ArrayNode parameters = statistics.putArray("undeclaredQueryParameters");
				ParameterMetaData pm = ps.getParameterMetaData();
				for (int i = 1; i <= pm.getParameterCount(); i++)
					parameters.addObject().putObject("parameterType").put("type", BigQueryTypes.parameterType(pm.getParameterTypeName(i)));
			} else {
				BigQueryTypes.bind(ps, config.path("queryParameters"));
				if (ps.execute()) {
					try (ResultSet rs = ps.getResultSet()) {
						job.fields = BigQueryTypes.fields(rs.getMetaData());
						while (rs.next()) job.rows.add(BigQueryTypes.row(rs, job.fields));
					}
				} else if (type.matches("INSERT|UPDATE|DELETE|MERGE")) {
					job.dml = ps.getUpdateCount();
				}
			}
		} finally {
			db.setSchema("PUBLIC");
		}
		statistics.put("statementType", job.fields != null ? "SELECT" : type);
		if (job.fields != null) statistics.putObject("schema").set("fields", job.fields);
		if (job.dml >= 0) statistics.put("numDmlAffectedRows", String.valueOf(job.dml));
	}

	/** A list page: maxResults items from the position in pageToken, and nextPageToken while items remain. */
	private Reply page(Map<String, String> query, String key, List<JsonNode> items) {
		// Page tokens here are plain item offsets: with the default maxResults of 1000, the first
		// page of 1500 items ends with nextPageToken "1000". BigQuery's page tokens are opaque
		// strings.
		int max = Integer.parseInt(query.getOrDefault("maxResults", "1000")), from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		if (max <= 0 || from < 0) throw new IllegalArgumentException("maxResults or pageToken");
		int end = (int) Math.min(items.size(), (long) from + max);
		ObjectNode r = JSON.createObjectNode();
		r.putArray(key).addAll(items.subList(Math.min(from, end), end));
		if (end < items.size()) r.put("nextPageToken", String.valueOf(end));
		return ok(r);
	}

	/** Rows of the stand-in's own SQL, the values given as parameters. */
	static List<String[]> rows(Connection db, String sql, String... parameters) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) ps.setString(i + 1, parameters[i]);
			List<String[]> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String[] row = new String[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
					rows.add(row);
				}
			}
			return rows;
		}
	}

	private String randomId(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static byte[] base64(String s) {
		return Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').replace("=", ""));
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static Reply ok(JsonNode body) {
		return new Reply(200, body);
	}

	private static Reply error(int code, String message) {
		ObjectNode r = JSON.createObjectNode();
		r.putObject("error").put("code", code).put("message", message);
		return new Reply(code, r);
	}
}
