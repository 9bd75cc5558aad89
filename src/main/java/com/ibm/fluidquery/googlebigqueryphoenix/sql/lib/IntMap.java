/*
 * Maps int keys to objects in a HashMap with boxed keys; get gives null for a key that is absent.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.HashMap;

/**
 * Objects by int key.
 */
public class IntMap {
    private final HashMap<Integer,Object> map = new HashMap<>();

    public Object get(final int key) { return map.get(key); }
    public void put(final int key, final Object value) { map.put(key, value); }
    public void clear() { map.clear(); }
}
