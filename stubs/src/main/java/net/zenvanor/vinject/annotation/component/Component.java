// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Eagerly created singleton, bound under its own class and {@link #registerSubclasses()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
    /** Extra types (usually the implemented API interface) the singleton is also bound under. */
    Class<?>[] registerSubclasses() default {};
}
