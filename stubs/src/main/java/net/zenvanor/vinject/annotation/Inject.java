// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Field filled from the container's bindings (by declared type); static fields are filled too. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {}
