/*
 * Stand-in for Capacitor's @CapacitorPlugin (Capacitor is not served in a form that builds here):
 * the name under which the bridge registers a plugin and the web layer calls it.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Capacitor's also declares permissions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
