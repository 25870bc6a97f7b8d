/*
 * Stores and reads values in the inherited Cache under a prefixed key, so put("x", v) and get("x")
 * both use "apikey_x".
 */
package com.drarotix.fusion.migratecm7tocmx.cache;

import org.springframework.stereotype.Repository;

@Repository
public class ApikeyCache extends Cache<String, String> {

    private final static String APIKEY = "apikey_%s";

    @Override
    public void put(String key, String value) {
        super.put(APIKEY.formatted(key), value);
    }

    @Override
    public String get(String key) {
        return super.get(APIKEY.formatted(key));
    }

}
