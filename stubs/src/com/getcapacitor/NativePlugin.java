// Stand-in for Capacitor's @NativePlugin annotation (Capacitor's Android runtime is not served here).
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class; the bridge routes activity and permission results whose request code is
 * listed here to the plugin.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
    /**
     * Capacitor's annotation also has name and permissions elements.
     */
    int[] requestCodes() default {};
}
