// A stand-in for the BigQuery REST service and its OAuth token endpoint, for tests and the example.
package com.ibm.fluidquery.bigquerystub;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites BigQuery SQL for H2, token by token: `p.ds`.`t`, p.ds.t and ds.t become "ds"."t" (the
 * stand-in's project dropped, also from legacy [p:ds.t]); rec.f on a ROW column becomes ("rec")."f";
 * types become H2's; "..." strings become '...'; STRUCT(..), a nested (a, b) and [..] become ROW(..)
 * and ARRAY[..] with their number literals typed BIGINT or DOUBLE PRECISION, since H2 converts the
 * fields of a ROW value rightly only up to the first field that needs a conversion.
 */
final class SqlTranslator {
	private record Tok(char kind, String text) {} // w word, i `name`, s string, b bytes, n number, p other

	private static final Pattern NUMBER = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	private static final Map<String, String> TYPES = new HashMap<>();
	private static final Set<String> SIZED = Set.of("NUMERIC", "DECIMAL", "BIGNUMERIC", "BIGDECIMAL", "STRING", "BYTES");
	private static final Set<String> BEFORE_ARRAY = Set.of("SELECT", "THEN", "ELSE", "WHEN", "AND", "OR", "NOT", "IN",
			"VALUES", "ARRAY");

	static {
		for (String m : ("INT64 INT INTEGER SMALLINT BIGINT TINYINT BYTEINT=BIGINT;FLOAT64 FLOAT=DOUBLE PRECISION;"
				+ "NUMERIC DECIMAL=NUMERIC(38, 9);BIGNUMERIC BIGDECIMAL=NUMERIC(76, 38);BOOL BOOLEAN=BOOLEAN;"
				+ "STRING=VARCHAR;BYTES=VARBINARY;DATETIME=TIMESTAMP;TIMESTAMP=TIMESTAMP WITH TIME ZONE;TIME=TIME(6);"
				+ "GEOGRAPHY=GEOMETRY;STRUCT=ROW;ARRAY=ARRAY").split(";"))
			for (String name : m.split("=")[0].split(" ")) TYPES.put(name, m.split("=")[1]);
	}

	private final String project;
	private final Connection db;
	private Set<String> rowColumns, schemas;

	SqlTranslator(String project, Connection db) {
		this.project = project;
		this.db = db;
	}

	/** Translates a ';'-separated script into H2 statements, leaving out empty ones. */
	List<String> translate(String script, boolean legacy) throws SQLException {
		rowColumns = null;
		List<Tok> all = lex(script, legacy);
		List<String> out = new ArrayList<>();
		for (int i = 0, from = 0; i <= all.size(); i++) {
			if (i == all.size() || is(all, i, ";")) {
				if (i > from) out.add(statement(all.subList(from, i)));
				from = i + 1;
			}
		}
		return out;
	}

	private static List<Tok> lex(String q, boolean legacy) throws SQLException {
		List<Tok> out = new ArrayList<>();
		Matcher number = NUMBER.matcher(q);
		for (int i = 0, j, n = q.length(); i < n;) {
			char c = q.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#' || q.startsWith("--", i)) {
				i = (j = q.indexOf('\n', i)) < 0 ? n : j;
			} else if (q.startsWith("/*", i)) {
				i = (j = q.indexOf("*/", i + 2)) < 0 ? n : j + 2;
			} else if (Character.isLetter(c) || c == '_') {
				for (j = i; j < n && (Character.isLetterOrDigit(q.charAt(j)) || q.charAt(j) == '_');) j++;
				String w = q.substring(i, j).toLowerCase();
				boolean bytes = j < n && (q.charAt(j) == '\'' || q.charAt(j) == '"') && w.equals("b");
				if (!bytes) out.add(new Tok('w', q.substring(i, j)));
				i = bytes ? string(q, j, 'b', out) : j;
			} else if (number.region(i, n).lookingAt()) {
				out.add(new Tok('n', number.group()));
				i = number.end();
			} else if (c == '\'' || c == '"') {
				i = string(q, i, 's', out);
			} else if (c == '`' || legacy && c == '[') {
				if ((j = q.indexOf(c == '`' ? '`' : ']', i + 1)) < 0) throw new SQLException("Unclosed name at " + i);
				out.add(new Tok('i', q.substring(i + 1, j)));
				i = j + 1;
			} else {
				String op = q.substring(i, Math.min(n, i + 2));
				op = op.matches("<=|>=|<>|!=|\\|\\||=>") ? op : String.valueOf(c);
				out.add(new Tok('p', op));
				i += op.length();
			}
		}
		return out;
	}

	/** Reads a quoted literal with backslash escapes at q[i]; returns the index after it. */
	private static int string(String q, int i, char kind, List<Tok> out) throws SQLException {
		char quote = q.charAt(i);
		StringBuilder s = new StringBuilder();
		for (int j = i + 1; j < q.length(); j++) {
			char c = q.charAt(j);
			if (c == quote && (quote != '\'' || !q.startsWith("''", j))) {
				out.add(new Tok(kind, s.toString()));
				return j + 1;
			}
			boolean escaped = c == '\\' && j + 1 < q.length();
			if (c == quote || escaped) c = q.charAt(++j);
			s.append(!escaped ? c : c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
		}
		throw new SQLException("Unclosed string at " + i);
	}

	private String statement(List<Tok> t) throws SQLException {
		StringBuilder out = new StringBuilder();
		Deque<Boolean> literal = new ArrayDeque<>(); // per open ( or [: whether inside ROW(..) or ARRAY[..]
		for (int i = 0; i < t.size(); i++) {
			Tok k = t.get(i), before = i > 0 ? t.get(i - 1) : new Tok('p', "");
			String u = k.text.toUpperCase(), prev = before.text.toUpperCase(), e = k.text;
			boolean call = is(t, i + 1, "("), constant = i + 1 < t.size() && t.get(i + 1).kind == 's';
			if (k.kind == 's') {
				e = string(k.text);
			} else if (k.kind == 'b') {
				e = "X'" + HexFormat.of().formatHex(k.text.getBytes(StandardCharsets.UTF_8)) + "'";
			} else if (k.kind == 'n' && Boolean.TRUE.equals(literal.peek())) {
				e = "CAST(" + e + (e.matches("\\d+") ? " AS BIGINT)" : " AS DOUBLE PRECISION)");
			} else if (is(t, i, "(")) {
				boolean row = !literal.isEmpty() && before.kind == 'p' && prev.matches("[(,\\[]") && tuple(t, i);
				literal.push(row);
				e = row ? "ROW(" : e;
			} else if (is(t, i, "[")) {
				boolean array = before.kind == 'p' && !prev.matches("[)\\]]") || before.kind == 'w' && BEFORE_ARRAY.contains(prev);
				literal.push(array);
				e = array && !prev.equals("ARRAY") ? "ARRAY[" : e; // else a subscript, 1-based in H2
			} else if (is(t, i, ")") || is(t, i, "]")) {
				literal.poll();
			} else if (k.kind == 'w' && TYPES.containsKey(u) && !is(t, i + 1, ".") && (!call || SIZED.contains(u) || u.equals("STRUCT"))) {
				boolean generic = is(t, i + 1, "<");
				int[] p = {i + 1};
				if (generic || !u.matches("STRUCT|ARRAY")) e = type(t, p = new int[] {i});
				if (u.equals("STRUCT") && call) { // a constructor: ROW(..) takes its types from the values
					e = "ROW(";
					literal.push(true);
					i = p[0];
				} else if (constant) { // a typed literal, e.g. NUMERIC '1.5' or TIMESTAMP '2024-01-02 03:04:05+00'
					String value = string(t.get(p[0]).text);
					e = e.startsWith("NUMERIC") ? "CAST(" + value + " AS " + e + ")" : TYPES.get(u).replace("(6)", "") + " " + value;
					i = p[0];
				} else {
					i = p[0] - 1;
				}
			} else if (k.kind == 'w' || k.kind == 'i') {
				int[] p = {i};
				e = name(t, p);
				i = p[0] - 1;
			}
			out.append(e).append(' ');
		}
		return out.toString().trim();
	}

	/** Whether the parenthesis at t[i] holds a list (a top-level comma), not a subquery. */
	private static boolean tuple(List<Tok> t, int i) {
		if (i + 1 < t.size() && t.get(i + 1).text.toUpperCase().matches("SELECT|WITH")) return false;
		for (int depth = 0; i < t.size(); i++) {
			depth += is(t, i, "(") || is(t, i, "[") ? 1 : is(t, i, ")") || is(t, i, "]") ? -1 : 0;
			if (depth == 0 || depth == 1 && is(t, i, ",")) return depth == 1;
		}
		return false;
	}

	/** The BigQuery type at t[p[0]] as H2's, p[0] moved past it. */
	private String type(List<Tok> t, int[] p) throws SQLException {
		String u = t.get(p[0]++).text.toUpperCase(), h2 = TYPES.getOrDefault(u, u);
		if (u.matches("STRUCT|ARRAY") && is(t, p[0], "<")) {
			p[0]++;
			StringBuilder s = new StringBuilder(u.equals("ARRAY") ? type(t, p) + " ARRAY" : "ROW(");
			for (int n = 1; u.equals("STRUCT") && !is(t, p[0], ">"); n++) {
				if (n > 1) s.append(expect(t, p, ",")).append(' ');
				String field = p[0] + 1 < t.size() && "wi".indexOf(t.get(p[0] + 1).kind) >= 0 ? t.get(p[0]++).text : "_field_" + n;
				s.append(quote(field)).append(' ').append(type(t, p));
			}
			expect(t, p, ">");
			return u.equals("STRUCT") ? s.append(')').toString() : s.toString();
		}
		if (!is(t, p[0], "(") || !SIZED.contains(u)) return h2;
		StringBuilder s = new StringBuilder(h2.replaceAll("\\(.*", ""));
		do s.append(t.get(p[0]).text); while (!t.get(p[0]++).text.equals(")") && p[0] < t.size());
		return s.toString();
	}

	/** The dotted name at t[p[0]] as H2's, p[0] moved past it. */
	private String name(List<Tok> t, int[] p) throws SQLException {
		int i = p[0];
		List<String> parts = new ArrayList<>();
		for (;; i += 2) {
			Tok k = t.get(i);
			parts.addAll(k.kind == 'w' ? List.of(k.text) : Arrays.asList(k.text.split("[.:]")));
			if (!is(t, i + 1, ".") || i + 2 >= t.size() || "wi".indexOf(t.get(i + 2).kind) < 0) break;
		}
		p[0] = i + 1;
		if (parts.size() == 1) return t.get(i).kind == 'w' ? parts.get(0) : quote(parts.get(0));
		boolean schema = t.size() > 1 && t.get(1).text.equalsIgnoreCase("SCHEMA"); // CREATE/DROP SCHEMA p.ds
		if (parts.get(0).equals(project) && (parts.size() > 2 || schema)) parts.remove(0);
		boolean field = parts.size() > 1 && rowColumn(parts.get(0));
		String s = quote(parts.get(0));
		for (String part : parts.subList(1, parts.size())) s = field ? "(" + s + ")." + quote(part) : s + "." + quote(part);
		return s;
	}

	/** Whether a name is a ROW column somewhere (and no dataset), so that name.x is a field access. */
	private boolean rowColumn(String name) throws SQLException {
		if (rowColumns == null) {
			rowColumns = new HashSet<>();
			schemas = new HashSet<>();
			for (String[] r : BigQueryStub.rows(db, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE DATA_TYPE = ?", "ROW"))
				rowColumns.add(r[0].toLowerCase());
			for (String[] r : BigQueryStub.rows(db, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"))
				schemas.add(r[0].toLowerCase());
		}
		return rowColumns.contains(name.toLowerCase()) && !schemas.contains(name.toLowerCase());
	}

	private static boolean is(List<Tok> t, int i, String text) {
		return i < t.size() && t.get(i).kind == 'p' && t.get(i).text.equals(text);
	}

	private static String expect(List<Tok> t, int[] p, String text) throws SQLException {
		if (!is(t, p[0]++, text)) throw new SQLException("Syntax error: '" + text + "' expected in a type");
		return text;
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	private static String string(String s) {
		return '\'' + s.replace("'", "''") + '\'';
	}
}
