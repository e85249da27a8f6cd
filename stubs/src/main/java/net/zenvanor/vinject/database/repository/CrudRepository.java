// Stand-in for the maker's vinject runtime (net.zenvanor.vinject), written from the plug-in's call sites.
package net.zenvanor.vinject.database.repository;

/** Repository marker; no database exists in this runtime (compile only). */
public interface CrudRepository<T, ID> {
}
