/*
 * Maps long keys to objects in a HashMap with boxed keys; get gives null for an absent key, and
 * remove returns the value it drops.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.HashMap;

/**
 * Objects by long key.
 */
public class LongMap {
    private final HashMap<Long,Object> map = new HashMap<>();

    public Object get(final long key) { return map.get(key); }
    public void put(final long key, final Object value) { map.put(key, value); }
    public Object remove(final long key) { return map.remove(key); }
    public void clear() { map.clear(); }
}
