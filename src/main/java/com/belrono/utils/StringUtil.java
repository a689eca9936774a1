/*
 * Regex helpers that share one cache of compiled patterns, keyed by pattern text. replace rewrites
 * every match, compiling a pattern once with DOTALL and CASE_INSENSITIVE and reusing it later.
 * matches is the full-string test used by SQLCheck.filter.
 */
package com.belrono.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static Map<String, Pattern> patternMap = new ConcurrentHashMap<String, Pattern>();

    public static void setPatternMap(Map<String, Pattern> patternMap) {
        StringUtil.patternMap = patternMap;
    }

    public static Map<String, Pattern> getPatternMap() {
        return patternMap;
    }

    public static String replace(String s, String regexp) {
        return replace(s, regexp, null, true);
    }

    public static String replace(String s, String regexp, String newChar) {
        return replace(s, regexp, newChar, true);
    }


    public static String replace(String s, String regexp, String newChar, boolean isRegexp) {

        if (regexp == null || "".equals(regexp) || s == null || "".equals(s)) {
            return s;
        } else if (isRegexp) {
            // A lone "*" is not a valid pattern, so it becomes an escaped literal asterisk.
            if (regexp.equals("*")) {
                regexp = "\\*";
            }
            Pattern p = patternMap.get(regexp);
            // The check and the put are not atomic; two threads may both compile one pattern and
            // store equal results.
            if (p == null) {
                p = Pattern.compile(regexp, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                patternMap.put(regexp, p);
            }


            Matcher m = p.matcher(s);// 操作的字符串
            StringBuffer sb = new StringBuffer();
            String str = "";
            while (m.find()) {
                str = m.group();// 查找符合正规式的字符串.
                if (newChar == null) {
                    // With no newChar, each match is put back quoted, so "$" or "\" in it is
                    // copied literally.
                    m.appendReplacement(sb, Matcher.quoteReplacement(str));
                } else {
                    m.appendReplacement(sb, newChar);
                }
            }
            // 完成替换到这里
            m.appendTail(sb);
            return sb.toString();
        } else {
            return newChar == null ? s.replace(regexp, regexp) : s.replace(regexp, newChar);
        }
    }

    public static boolean matches(String sql, String regex) {
        // String.matches needs the whole string to match; a null sql throws.
        return sql.matches(regex);
    }
}
