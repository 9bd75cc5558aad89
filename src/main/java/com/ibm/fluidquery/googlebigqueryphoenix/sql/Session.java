package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.LifecycleContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.StringValue;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's entry: a session on a connection. Opening it loads the catalog and its SQL view;
 * execute runs SQL with positional values through the statement cache, and prepare holds a
 * statement for many runs.
 */
public class Session {
    /** Numbers that only grow: when statements were compiled and the schema last changed. */
    static final class Clock {
        private final AtomicLong time = new AtomicLong();

        long now() {
            return time.incrementAndGet();
        }
    }

    /** When the schema last changed. */
    static final class SchemaChange {
        private volatile long timestamp;

        long getTimestamp() {
            return timestamp;
        }
    }

    public final MetadataContext metadata;
    public final SqlKeys keys = new SqlKeys();
    final Clock clock = new Clock();
    final SchemaChange schemaChange = new SchemaChange();
    final StatementCache cache = new StatementCache(this);

    private final Driver driver;
    private final Connection connection;
    private final ConnectionFactory factory;

    public Session(final Driver driver, final Connection connection, final MetadataContext metadata) {
        this.driver = driver;
        this.connection = connection;
        this.factory = (ConnectionFactory)connection;
        this.metadata = metadata;

        metadata.load(driver, connection);
        factory.setContext(newContext());
    }

    /**
     * A context named after the connection's default dataset.
     */
    public ExecutionContext newContext() {
        final String dataset = connection.getProperties().getString("dataset");

        return new ExecutionContext(this, factory, keys.getOrCreate(dataset == null ? "" : dataset, true, 1));
    }

    /**
     * Runs SQL with positional values: text as STRING, byte[] as BYTES, java.sql.Timestamp as
     * TIMESTAMP, LocalDate and java.sql.Date as DATE, numbers as they are.
     */
    public ResultSet execute(final String sql, final Object... values) {
        try (Prepared statement = prepare(sql)) {
            return statement.execute(values);
        }
    }

    /**
     * Holds the statement compiled for SQL, compiling it only when no open handle holds it yet.
     */
    public Prepared prepare(final String sql) {
        return new Prepared(sql, acquire(newContext(), sql));
    }

    private CachedResult acquire(final ExecutionContext c, final String sql) {
        try {
            return cache.acquire(c, ResultSet.request(sql, 0));
        } catch (Throwable t) {
            throw ErrorFactory.wrap(t);
        }
    }

    /**
     * A statement held for runs with other values; each run takes it back from the cache, compiled
     * again when the schema changed since. Closing releases it.
     */
    public final class Prepared implements AutoCloseable {
        private final String sql;
        /** The statement as acquired: its id names the cache entry. */
        private CachedResult held;

        Prepared(final String sql, final CachedResult held) {
            this.sql = sql;
            this.held = held;
        }

        /**
         * Runs the statement with positional values, converted as Session.execute converts them.
         */
        public ResultSet execute(final Object... values) {
            final ExecutionContext c = newContext();

            for (final Object v : values)
                c.bindings.add(toValue(v));

            CachedResult statement = cache.refresh(c, held);

            if (statement == null)
                statement = held = acquire(c, sql);

            final LifecycleContext lic = new LifecycleContext();
            final BaseStatement base = statement instanceof BaseStatement ? (BaseStatement)statement : null;

            try {
                if (base != null)
                    base.onBegin(lic);

                return statement.execute(c);
            } finally {
                if (base != null)
                    base.onEnd(lic);
            }
        }

        @Override
        public void close() {
            cache.release(held.getId());
        }
    }

    /**
     * Marks the schema changed, so cached statements compile again, and loads the catalog anew.
     */
    public void schemaChanged() {
        schemaChange.timestamp = clock.now();
        metadata.load(driver, connection);
    }

    private static Object toValue(final Object v) {
        if (v instanceof String)
            return new StringValue((String)v);

        if (v instanceof byte[])
            return new BinaryValue((byte[])v);

        if (v instanceof java.sql.Timestamp) {
            final java.sql.Timestamp t = (java.sql.Timestamp)v;
            return new TimestampValue(Math.floorDiv(t.getTime(), 1000L), t.getNanos());
        }

        if (v instanceof java.sql.Date)
            return toValue(((java.sql.Date)v).toLocalDate());

        if (v instanceof LocalDate)
            return new TimestampValue(((LocalDate)v).toEpochDay() * 86400L, 0);

        return v;
    }
}
