package com.dallelor.janoslib.utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtils {

    /**
     * Splits at any of the delimiter characters, leaving out empty tokens: "a,,b" gives a and b.
     */
    public static String[] split(String string, String delimiters) {
        ArrayList<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(string, delimiters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * Joins the items with the separator between them; a null array gives an empty string.
     */
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (null != items) {
            for (int i = 0; i < items.length; i++) {
                if (0 < i) {
                    sb.append(separator);
                }
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
