/*
 * Stand-in for Capacitor's @PluginMethod (Capacitor is not served in a form that builds here):
 * marks a plugin method that the bridge lets the web layer call by its name.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks Capacitor's returnType element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
