package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Where a plan takes its parameter values from.
 */
public final class ParameterFactory {
    private ParameterFactory() {
    }

    /**
     * The execution whose bindings a plan reads.
     */
    public static final class ParameterFactoryContext {
        public ParameterFactoryContext(final ExecutionContext context) {
        }
    }
}
