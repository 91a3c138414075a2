package com.selsavel.ess;

import java.util.Comparator;
import java.util.Map;

/** Orders the lists' rows by the value under one key, as text. */
public class MapComparator implements Comparator<Map<String, String>> {
    private final String key;

    public MapComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, String> first, Map<String, String> second) {
        return first.get(key).compareTo(second.get(key));
    }
}
