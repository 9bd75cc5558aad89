// A stand-in for the BigQuery REST service and its OAuth token endpoint, for tests and the example.
package com.ibm.fluidquery.bigquerystub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_TIME;

/**
 * Maps H2 types and values to BigQuery's: schema fields from H2 type names such as
 * {@code ROW("a" BIGINT, "b" CHARACTER VARYING) ARRAY}, row values as BigQuery's REST answer
 * writes them, and query parameters bound by their BigQuery type.
 */
final class BigQueryTypes {
	private static final Pattern LABEL = Pattern.compile("([A-Za-z_]\\w*)|\\(.*\\)\\.\"?([A-Za-z_]\\w*)\"?");
	private static final Pattern ARRAY = Pattern.compile("(.*\\S)\\s+ARRAY(\\s*\\[\\d+])?");

	private BigQueryTypes() {}

	/** A table-schema field {"name","type","mode","fields"?} for a column of the given H2 type name. */
	static ObjectNode field(String name, String h2Type, boolean required) {
		ObjectNode f = BigQueryStub.JSON.createObjectNode().put("name", name);
		Matcher array = ARRAY.matcher(h2Type.trim());
		String t = array.matches() ? array.group(1) : h2Type.trim();
		String mode = array.matches() ? "REPEATED" : required ? "REQUIRED" : "NULLABLE";
		if (!t.startsWith("ROW(")) return f.put("type", scalar(t)).put("mode", mode);
		ArrayNode fields = f.put("type", "RECORD").put("mode", mode).putArray("fields");
		for (String part : splitFields(t.substring(4, t.length() - 1))) { // "name" TYPE, the name quoted by H2
			StringBuilder n = new StringBuilder();
			int j = 1;
			for (; j < part.length() && (part.charAt(j) != '"' || part.startsWith("\"\"", j)); j++)
				n.append(part.charAt(part.charAt(j) == '"' ? j++ : j));
			fields.add(field(n.toString(), part.substring(j + 1), false));
		}
		return f;
	}

	/** Splits "a" T, "b" ROW(..) at its top-level commas, each part trimmed. */
	private static List<String> splitFields(String s) {
		List<String> parts = new ArrayList<>();
		int depth = 0, from = 0;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (!quoted && c == '(') depth++;
			else if (!quoted && c == ')') depth--;
			else if (!quoted && c == ',' && depth == 0) {
				parts.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		parts.add(s.substring(from).trim());
		return parts;
	}

	/** BigQuery's table-schema name of a scalar H2 type. */
	static String scalar(String h2Type) {
		return switch (h2Type.replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim().toUpperCase()) {
			case "BIGINT", "INTEGER", "SMALLINT", "TINYINT" -> "INTEGER";
			case "DOUBLE PRECISION", "REAL", "FLOAT", "DECFLOAT" -> "FLOAT";
			case "NUMERIC", "DECIMAL" -> "NUMERIC";
			case "BOOLEAN" -> "BOOLEAN";
			case "BINARY VARYING", "BINARY", "BINARY LARGE OBJECT" -> "BYTES";
			case "DATE" -> "DATE";
			case "TIME", "TIME WITH TIME ZONE" -> "TIME";
			case "TIMESTAMP" -> "DATETIME";
			case "TIMESTAMP WITH TIME ZONE" -> "TIMESTAMP";
			case "GEOMETRY" -> "GEOGRAPHY"; // as WKT text
			default -> h2Type.startsWith("ROW") ? "RECORD" : "STRING";
		};
	}

	/** BigQuery's standard-SQL name of a parameter of an H2 type (H2 reports VARCHAR when it cannot tell). */
	static String parameterType(String h2Type) {
		String t = ARRAY.matcher(h2Type.trim()).matches() ? "ARRAY" : scalar(h2Type);
		return switch (t) {
			case "INTEGER" -> "INT64";
			case "FLOAT" -> "FLOAT64";
			case "BOOLEAN" -> "BOOL";
			case "RECORD" -> "STRUCT";
			default -> t;
		};
	}

	/** Result fields named like BigQuery's: a record field access by its field, other expressions f0_, f1_, ... */
	static ArrayNode fields(ResultSetMetaData md) throws SQLException {
		ArrayNode fields = BigQueryStub.JSON.createArrayNode();
		for (int i = 1, anonymous = 0; i <= md.getColumnCount(); i++) {
			Matcher label = LABEL.matcher(md.getColumnLabel(i));
			String name = !label.matches() ? "f" + anonymous++ + "_" : label.group(1) != null ? label.group(1) : label.group(2);
			fields.add(field(name, md.getColumnTypeName(i), md.isNullable(i) == ResultSetMetaData.columnNoNulls));
		}
		return fields;
	}

	/** The current row as {"f":[{"v":...},...]}. */
	static ObjectNode row(ResultSet rs, JsonNode fields) throws SQLException {
		ObjectNode row = BigQueryStub.JSON.createObjectNode();
		ArrayNode f = row.putArray("f");
		for (int i = 0; i < fields.size(); i++) f.addObject().set("v", value(rs, i + 1, fields.get(i), true));
		return row;
	}

	/** A value as a JSON string, null, {"f":[..]} for a record or [{"v":..},..] for a repeated field. */
	private static JsonNode value(ResultSet rs, int i, JsonNode field, boolean whole) throws SQLException {
		if (whole && "REPEATED".equals(field.path("mode").asText())) {
			ArrayNode list = BigQueryStub.JSON.createArrayNode();
			Array a = rs.getArray(i);
			if (a != null) {
				try (ResultSet elements = a.getResultSet()) {
					while (elements.next()) list.addObject().set("v", value(elements, 2, field, false));
				}
			}
			return list;
		}
		Object v = switch (field.path("type").asText()) {
			case "TIMESTAMP" -> rs.getObject(i, OffsetDateTime.class);
			case "DATETIME" -> rs.getObject(i, LocalDateTime.class);
			case "TIME" -> rs.getObject(i, LocalTime.class);
			case "DATE" -> rs.getObject(i, LocalDate.class);
			case "NUMERIC" -> rs.getBigDecimal(i);
			case "INTEGER", "STRING", "GEOGRAPHY" -> rs.getString(i);
			default -> rs.getObject(i); // FLOAT as Double, BOOLEAN, BYTES as byte[], RECORD as ResultSet
		};
		if (v instanceof ResultSet record && record.next()) return row(record, field.path("fields"));
		if (v instanceof OffsetDateTime t) {
			v = BigDecimal.valueOf(t.toEpochSecond()).add(BigDecimal.valueOf(t.getNano(), 9)); // epoch seconds
		}
		return v == null ? NullNode.instance : TextNode.valueOf(v instanceof LocalDateTime t ? ISO_LOCAL_DATE_TIME.format(t)
				: v instanceof LocalTime t ? ISO_LOCAL_TIME.format(t) : v instanceof byte[] b ? Base64.getEncoder().encodeToString(b)
				: v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : v.toString());
	}

	/** Binds positional {"parameterType":{"type":T},"parameterValue":{"value":V}} parameters; no value binds NULL. */
	static void bind(PreparedStatement ps, JsonNode parameters) throws SQLException {
		int i = 0;
		for (JsonNode p : parameters) {
			JsonNode value = p.path("parameterValue").path("value");
			String s = value.asText().trim();
			ps.setObject(++i, !value.isValueNode() || value.isNull() ? null : switch (p.path("parameterType").path("type").asText()) {
				case "INT64", "INTEGER" -> Long.parseLong(s);
				case "FLOAT64", "FLOAT" -> Double.parseDouble(s);
				case "NUMERIC", "BIGNUMERIC" -> new BigDecimal(s);
				case "BOOL", "BOOLEAN" -> Boolean.parseBoolean(s);
				case "BYTES" -> Base64.getMimeDecoder().decode(s.replace('-', '+').replace('_', '/'));
				case "DATE" -> LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
				case "TIME" -> LocalTime.parse(s.substring(s.lastIndexOf(s.contains("T") ? 'T' : ' ') + 1));
				case "DATETIME" -> LocalDateTime.parse(s.replace(' ', 'T'));
				case "TIMESTAMP" -> instant(s).atOffset(ZoneOffset.UTC);
				default -> value.asText();
			});
		}
	}

	/** A TIMESTAMP parameter: java.sql.Timestamp text (local time of this JVM), or ISO text with an offset. */
	private static Instant instant(String s) {
		try {
			return Timestamp.valueOf(s.replace('T', ' ')).toInstant();
		} catch (IllegalArgumentException e) {
			return OffsetDateTime.parse(s.replace(' ', 'T')).toInstant();
		}
	}
}
