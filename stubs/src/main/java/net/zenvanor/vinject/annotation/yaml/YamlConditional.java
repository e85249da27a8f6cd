// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.yaml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Creates the component only when a boolean in a YAML holder is true. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YamlConditional {
    /** A loaded YAML holder class. */
    Class<?> configuration();

    /** Dot-separated @Key path to a boolean in it; the component is created only if it is true. */
    String path();
}
