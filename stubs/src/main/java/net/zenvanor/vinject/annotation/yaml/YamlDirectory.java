// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.yaml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Holder of all entries found in a folder of YAML files. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YamlDirectory {
    /** Folder under the plug-in data folder, read recursively (.yml/.yaml). */
    String dir();

    /** Class built from each top-level mapping. */
    Class<?> target();
}
