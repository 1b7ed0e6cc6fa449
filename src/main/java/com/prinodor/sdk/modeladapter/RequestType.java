/*
 * Kept at run time and allowed only on types, so the code can be read from a request or reply
 * class by reflection.
 */
package com.prinodor.sdk.modeladapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The message code of a model check request or reply class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestType {
    int value();
}
