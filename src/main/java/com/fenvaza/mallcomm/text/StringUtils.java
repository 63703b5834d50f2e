/*
 * String helpers for case-insensitive search, comma joining and splitting, padding and natural
 * ordering. naturalOrder splits each string with tokenPattern into runs of digits and non-digits
 * and compares them token by token, so numbers sort by value rather than character by character.
 */
package com.fenvaza.mallcomm.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Each match is a run of digits or a run of non-digits, so "file10b" yields "file", "10", "b".
     */
    private static final Pattern tokenPattern = Pattern.compile("[\\d]+|\\D+");

    public static boolean containsIgnoreCase(String str, String searchStr) {
        if(str == null) return false;
        // A null or empty search string counts as found in any non-null string.
        if(searchStr == null) return true;

        final int len = searchStr.length();
        if(len == 0) return true;

        char ch1 = searchStr.charAt(0); ch1 = Character.toLowerCase(ch1);
        char ch2 = searchStr.charAt(0); ch2 = Character.toUpperCase(ch2);

        // Scans from the last start position that leaves room for the whole search string down to
        // 0. Each position checks the first character in lower and upper case before the full
        // case-insensitive regionMatches. A str shorter than searchStr skips the loop and returns
        // false.
        for (int i = str.length() - len; i >= 0; i--)
        {
            // First check if char matches
            char ch3 = str.charAt(i);
            if((ch3 == ch1) || (ch3 == ch2)) {
                if (str.regionMatches(true, i, searchStr, 0, len)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String join(List<String> items) {
        int cnt = items == null ? 0 : items.size();

        if(cnt == 0) return "";
        // A single item is returned as it is, even if it is null.
        if(cnt == 1) return items.get(0);

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < items.size() - 1; i++) {
            sb.append(items.get(i));
            sb.append(",");
        }

        // Example: ["a","b","c"] gives "a,b,c", with no trailing comma.
        sb.append(items.get(cnt - 1));

        return sb.toString();
    }

    private static Integer parseIntOrNull(String v) {
        Integer i = null;

        try {
            // A digit run too long for an int also gives null here, so the comparator treats it
            // like text.
            i = Integer.parseInt(v);
        } catch (Exception e) {
            // not a number
        }

        return i;
    }

    /**
     * Example: "item2" and "item10" tokenise to ["item","2"] and ["item","10"]. The first tokens
     * are equal and 2 < 10, so "item2" sorts first, where plain string order would put it last.
     */
    public static final Comparator<String> naturalOrder = (s1, s2) -> {
        if(s1.equals(s2)) return 0;

        String[] p1 = tokenize(s1);
        String[] p2 = tokenize(s2);
        int cnt = p1.length < p2.length ? p1.length : p2.length;

        for (int i = 0; i < cnt; i++) {
            if(!p1[i].equals(p2[i])) {
                Integer num1 = parseIntOrNull(p1[i]);
                Integer num2 = parseIntOrNull(p2[i]);

                if(num1 != null && num2 != null) {
                    // Equal numbers written differently ("01" and "1") go on to the next token.
                    if(num1.intValue() != num2.intValue()) {
                        return Integer.compare(num1, num2);
                    }
                }
                else if(num1 != null) {
                    // Where only one of the two tokens is a number, the number sorts first.
                    return -1;
                }
                else if(num2 != null) {
                    return 1;
                }
                else {
                    // Two text tokens are compared ignoring case.
                    return String.CASE_INSENSITIVE_ORDER.compare(p1[i], p2[i]);
                }
            }
        }

        // When all shared tokens tie, the string with fewer tokens comes first. "a01" and "a1"
        // both have two tokens, so they return 0 even though the strings differ.
        return Integer.compare(p1.length, p2.length);
    };

    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static String padRight(String input, int width) {
        // Pads with spaces on the right up to width. Longer input is returned whole, and null
        // prints as "null".
        return String.format("%-" + width + "s", input);
    }

    private static String[] tokenize(String input) {
        Matcher matcher = tokenPattern.matcher(input);
        ArrayList<String> parts = new ArrayList<>();

        while (matcher.find()) {
            parts.add(matcher.group());
        }

        return parts.toArray(new String[0]);
    }

    public static List<String> splitToList(String input) {
        ArrayList<String> parts = new ArrayList<>();

        if(input != null) {
            // split drops trailing empty strings, so "a,b," gives ["a","b"], while ",a" keeps a
            // leading "". An empty input gives a list holding one empty string.
            Collections.addAll(parts, input.split(","));
        }

        return parts;
    }

    public static String orDefault(String input, String fallback) {
        // Only null triggers the fallback; an empty string is returned unchanged.
        return (input == null         ? fallback : input);
    }
}
