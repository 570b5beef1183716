// Stand-in for the laser framework's string helpers.
package com.yqbsoft.laser.service.tool.util;

public class StringUtils {
    public static boolean isBlank(Object object) {
        return null == object || object.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object object) {
        return !isBlank(object);
    }

    public static boolean isEmpty(String string) {
        return null == string || string.isEmpty();
    }
}
