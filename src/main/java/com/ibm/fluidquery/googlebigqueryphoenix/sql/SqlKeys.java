package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * The statement keys of a session: the naming contexts (a schema, a table of a schema) that SQL
 * is compiled in, by their full names such as "p.ds/t".
 */
public final class SqlKeys {
    /**
     * A naming context; it hashes as its full name, like the query text made from it.
     */
    public static final class StatementKey {
        final String value;
        final int level;

        StatementKey(final String value, final int level) {
            this.value = value;
            this.level = level;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /**
     * The key of a compiled statement's naming context, by value.
     */
    public static final class QueryText {
        public final String value;

        QueryText(final String value) {
            this.value = value;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof QueryText && ((QueryText)o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    private final Map<String,StatementKey> keys = new HashMap<>();

    /**
     * The key of a name; with create, one is made when there is none, otherwise null.
     */
    public synchronized StatementKey getOrCreate(final String name, final boolean create, final int level) {
        final StatementKey key = keys.get(name);

        if (key != null || !create)
            return key;

        final StatementKey made = new StatementKey(name, level);
        keys.put(name, made);
        return made;
    }

    public StatementKey getOrCreateChild(final StatementKey parent, final String name, final boolean create,
            final int level) {
        return getOrCreate(parent.value + '/' + name, create, level);
    }

    /**
     * @param trim whether surrounding blanks are dropped from the value
     */
    public static QueryText create(final String value, final boolean trim) {
        return new QueryText(trim ? value.trim() : value);
    }
}
