/*
 * Stand-in for the Hiido statistics SDK's event content: the key-value pairs of one event.
 */
package com.yy.hiidostatis.api;

import java.util.LinkedHashMap;

public class dkf extends LinkedHashMap<String, String> {

    public dkf put(String key, int value) {
        put(key, String.valueOf(value));
        return this;
    }
}
