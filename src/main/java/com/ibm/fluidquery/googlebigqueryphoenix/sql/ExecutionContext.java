package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * One execution's context: the session, the naming context statements are compiled in, the
 * parameter values, and what the execution counts and hands on.
 */
public class ExecutionContext {
    /**
     * What an execution hands its rows to and how many it read.
     */
    public static final class Execution {
        public RowConsumer rowConsumer;
        public long rowCount;
    }

    /** The positional parameter values. */
    public final List<Object> bindings = new ArrayList<>();
    public final Execution execution = new Execution();
    /** Who runs the execution, handed to the row consumer. */
    public Object owner;
    public final Logger logger = Logger.getLogger(ExecutionContext.class.getName());
    public final Tracer logEntry = new Tracer(logger);

    SqlKeys.StatementKey statementKey;
    private final Session session;
    private final ConnectionFactory factory;

    ExecutionContext(final Session session, final ConnectionFactory factory, final SqlKeys.StatementKey key) {
        this.session = session;
        this.factory = factory;
        this.statementKey = key;
    }

    public Session getSession() {
        return session;
    }

    public SqlKeys.StatementKey getStatementKey() {
        return statementKey;
    }

    void setStatementKey(final SqlKeys.StatementKey key) {
        statementKey = key;
    }

    /**
     * Names the context by a statement key's full name.
     */
    void setKeyValue(final String value) {
        statementKey = session.keys.getOrCreate(value, true, statementKey.level);
    }

    /**
     * A statement compiled and prepared for SQL text.
     *
     * @param generation the version of the SQL text's meaning, kept by the cache
     */
    CachedResult compile(final String sql, final int generation) {
        return factory.compile(this, sql);
    }
}
