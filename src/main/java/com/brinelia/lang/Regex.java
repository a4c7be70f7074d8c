package com.brinelia.lang;

import java.util.regex.Pattern;

/**
 * 正则工具
 */
public class Regex {

    /**
     * True where the pattern is found in the input.
     */
    public static boolean isMatch(String input, String pattern) {
        return input != null && Pattern.compile(pattern).matcher(input).find();
    }
}
