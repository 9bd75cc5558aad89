package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.HashMap;

/**
 * Statement ids by SQL text, for one statement key.
 */
public class KeyIndexEntry {
    private final HashMap<String,Long> ids = new HashMap<>();

    public long get(final String sql, final long missing) { return ids.getOrDefault(sql, missing); }
    public void put(final String sql, final long id) { ids.put(sql, id); }
    public void remove(final String sql) { ids.remove(sql); }
}
