// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.annotation.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zenvanor.vinject.database.cache.CachePolicy;

/** Repository caching metadata; no database exists in this runtime (compile only). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableCaching {
    boolean preload();

    CachePolicy policy();

    int maxSize();
}
