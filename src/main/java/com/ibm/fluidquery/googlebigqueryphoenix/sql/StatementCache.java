/*
 * Caches compiled statements (CachedResult) under numeric ids and shares them by reference count.
 * keyIndex maps an int hash to a KeyIndexEntry of SQL text to id, entries maps id to the compiled
 * result, and refCounts holds the number of users. acquire finds or compiles an entry and adds a
 * reference, and release drops one and removes the entry with the last. getCached and refresh
 * recompile entries compiled before the session's last schema change through rebuild, and discard
 * them when the new shape differs. Every method that changes or reads the maps is synchronized on
 * the cache, or is private and called only from one that is.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.IntMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.KeyIndexEntry;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.LongMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.RefCountMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;

// Compiled statements, looked up by statement key and SQL text and shared by reference count.
public final class StatementCache {
    private Session session;
    private IntMap keyIndex;
    private LongMap entries;
    private RefCountMap refCounts;
    /**
     * nextId pre-increments, so ids start at 1 and -1 can mean none; clear resets it, so ids start
     * over.
     */
    private long idCounter;

    StatementCache(Session session) {
        this.session = session;
        keyIndex = new IntMap();
        entries = new LongMap();
        refCounts = new RefCountMap();
        idCounter = 0L;
    }

    final synchronized void clear() {
        keyIndex.clear();
        entries.clear();
        refCounts.clear();
        idCounter = 0L;
    }

    private final long nextId() {
        return ++idCounter;
    }

    private final long findId(SqlKeys.StatementKey statementKey, String sql) {
        // Different keys with the same hash share one KeyIndexEntry, where the SQL text separates
        // them.
        KeyIndexEntry kie = (KeyIndexEntry) keyIndex.get(statementKey.hashCode());
        if (kie == null) {
            return -1L;
        }
        return kie.get(sql, -1);
    }

    public synchronized CachedResult getCached(ExecutionContext c, long id) {
        CachedResult cr = (CachedResult) entries.get(id);
        if (cr == null) {
            return null;
        }

        // Stale means compiled before the session's last schema change.
        if (cr.getCompileTimestamp() < session.schemaChange.getTimestamp()) {
            cr = rebuild(c, cr);
            if (cr == null) {
                // release only drops one reference; the entry is removed only if this was the last
                // one.
                release(id);
                return null;
            }
            entries.put(id, cr);
        }
        return cr;
    }

    /**
     * A still-cached entry goes through getCached. Otherwise the caller's copy is rebuilt when
     * stale, but the result is not stored back into entries; a current copy is returned as it is.
     */
    public synchronized CachedResult refresh(ExecutionContext c, CachedResult before) {
        long id = before.getId();
        CachedResult after = (CachedResult) entries.get(id);
        if (after != null) {
            return getCached(c, id);
        }
        // The entry is no longer cached, so only the caller's copy is checked and rebuilt.
        if (before.getCompileTimestamp() < session.schemaChange.getTimestamp()) {
            after = rebuild(c, before);
            if (after == null) {
                release(id);
                return null;
            }
        }
        return after != null ? after : before;
    }

    // Recompiles a stale statement; null when its metadata no longer matches or compiling fails.
    private final CachedResult rebuild(ExecutionContext c, CachedResult before) {
        CachedResult after = null;
        // Saved so the finally block restores the context's statement key, whatever compile does
        // or throws.
        SqlKeys.StatementKey savedKey = c.getStatementKey();

        try {
            SqlKeys.QueryText queryText = before.getQueryText();
            int generation = before.getGeneration();
            if (queryText != null) {
                c.setKeyValue(queryText.value);
            }
            // The range is read before compiling so it can be copied onto the new result; the cast
            // below assumes a ranged entry is a CachedResultRange.
            boolean ranged = before.getRange() != null;
            after = c.compile(before.getSql(), generation);
            after.setGeneration(generation);
            // Column or parameter shapes that differ make the old handle unusable, so null tells
            // the caller to drop it.
            if (!before.getMetaData().matches(after.getMetaData())) {
                return null;
            }
            if (!before.getParameterMetaData().matches(after.getParameterMetaData())) {
                return null;
            }
            after.setCompileTimestamp(session.clock.now());
            if (ranged) {
                CachedResultRange range = (CachedResultRange) before;
                after.setRange(range.rangeStart, range.rangeEnd);
            }
        } catch (Throwable t) {
            // Any Throwable, errors included, turns into null rather than propagating.
            after = null;
        } finally {
            c.setStatementKey(savedKey);
        }
        return after;
    }

    private final long register(long id, CachedResult cr) {
        // A negative id means a new entry: allocate an id and index it by SQL text. A reused id
        // keeps its index entry.
        if (id < 0L) {
            id = nextId();
            int ikey = cr.getQueryText().hashCode();
            KeyIndexEntry kie = (KeyIndexEntry) keyIndex.get(ikey);
            if (kie == null) {
                kie = new KeyIndexEntry();
                keyIndex.put(ikey, kie);
            }
            kie.put(cr.getSql(), id);
        }
        cr.setId(id);
        // Stamped now, so the entry counts as current against the schema-change timestamp.
        cr.setCompileTimestamp(session.clock.now());
        entries.put(id, cr);
        return id;
    }

    final synchronized void release(long id) {
        if (id == -1L) {
            return;
        }
        // A missing count is read as 1, so an id with no recorded count is removed at once. A
        // count of 3 becomes 2, and a count of 1 removes the entry and its index mapping.
        int cnt = refCounts.get(id, 1);
        if (cnt > 1) {
            refCounts.put(id, cnt - 1);
        } else {
            CachedResult cr = (CachedResult) entries.remove(id);
            if (cr != null) {
                int ikey = cr.getQueryText().hashCode();
                KeyIndexEntry kie = (KeyIndexEntry) keyIndex.get(ikey);
                kie.remove(cr.getSql());
            }
            refCounts.remove(id);
        }
    }

    final synchronized CachedResult acquire(ExecutionContext c, ResultSet rs) throws Throwable {
        int gen = rs.getGeneration();
        CachedResult cr = null;
        String key = rs.getSql();
        long id = findId(c.statementKey, key);
        if (id >= 0L) {
            cr = (CachedResult) entries.get(id);
            // On a generation mismatch the id is reset, so register allocates a new id and the SQL
            // text's index mapping moves to it.
            if ((cr != null) && (cr.getGeneration() != gen)) {
                id = -1L;
                cr = null;
            }
        }
        // Recompile when the entry is missing, invalid or stale; a stale entry keeps its id
        // through register.
        if ((cr == null) || (!cr.isValid()) || (cr.getCompileTimestamp() < session.schemaChange.getTimestamp())) {
            cr = c.compile(key, gen);
            cr.setGeneration(gen);
            id = register(id, cr);
        }
        // Counts start from 0, and register does not reset them, so a reused id keeps its earlier
        // references.
        int cnt = refCounts.get(id, 0) + 1;
        refCounts.put(id, cnt);

        // The range comes from this result set and replaces any range already on the shared entry.
        cr.setRange(rs.getRangeStart(), rs.getRangeEnd());
        return cr;
    }
}
