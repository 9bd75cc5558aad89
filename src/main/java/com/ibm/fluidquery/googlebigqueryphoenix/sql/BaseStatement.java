package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.LifecycleContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;

/**
 * A statement of the engine.
 */
public abstract class BaseStatement extends CachedResult {
    /** The kind of result it gives, as ResultSet numbers them. */
    protected int resultKind;

    /**
     * @param statementKind what the statement is, for example 85 for a metadata statement
     * @param resultType    the java.sql.Types code of what it returns
     */
    protected BaseStatement(final int statementKind, final int resultType, final SqlKeys.StatementKey key) {
        super(key);
    }

    /**
     * Builds the result of an execution; a statement that reads its rows in steps overrides it.
     */
    ResultSet buildResult(final ExecutionContext context) {
        return execute(context);
    }

    void onBegin(final LifecycleContext lic) {
    }

    void onEnd(final LifecycleContext lic) {
    }
}
