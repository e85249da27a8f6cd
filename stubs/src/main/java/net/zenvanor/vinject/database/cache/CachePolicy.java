// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.database.cache;

/** Cache policies of repositories (compile only). */
public enum CachePolicy {
    STATIC
}
