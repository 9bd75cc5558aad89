/*
 * Keeps an int count for each long id in a HashMap; get returns the caller's missing value for an
 * id that has no entry.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.HashMap;

/**
 * Reference counts by long id.
 */
public class RefCountMap {
    private final HashMap<Long,Integer> map = new HashMap<>();

    public int get(final long id, final int missing) { return map.getOrDefault(id, missing); }
    public void put(final long id, final int count) { map.put(id, count); }
    public void remove(final long id) { map.remove(id); }
    public void clear() { map.clear(); }
}
