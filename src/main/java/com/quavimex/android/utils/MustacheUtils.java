package com.quavimex.android.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the option tables in assets/*.mustache: one "key=value" pair a line, in display order.
 * Blank lines and lines starting with '#' are skipped.
 */
public class MustacheUtils {

    private static MustacheUtils instance;

    public static synchronized MustacheUtils getInstance() {
        if (instance == null) {
            instance = new MustacheUtils();
        }
        return instance;
    }

    /**
     * The pairs in file order. A missing or unreadable asset gives an empty list.
     */
    public List<Map.Entry<String, String>> getDataList(Context context, String assetName) {
        List<Map.Entry<String, String>> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
                list.add(new AbstractMap.SimpleEntry<>(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The same pairs as a map, keeping file order.
     */
    public Map<String, String> getData(Context context, String assetName) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : getDataList(context, assetName)) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
