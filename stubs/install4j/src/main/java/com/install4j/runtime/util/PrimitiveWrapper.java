// Stand-in for the install4j runtime (no registry serves it): boxes a script's primitive result.
package com.install4j.runtime.util;

public class PrimitiveWrapper {

    public static Boolean wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
