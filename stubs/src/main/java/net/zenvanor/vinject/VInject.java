// Stand-in for the maker's vinject runtime (net.zenvanor.vinject): static access to the YAML folders.
package net.zenvanor.vinject;

import net.zenvanor.vinject.di.ConfigurationContainer;

/** Looked up by reflection (GlyphSymbolManager): {@code getDirectory(target).save(entry)}. */
public final class VInject {

    private VInject() {
    }

    /** A handle on the YAML folder entries of type {@code target}; null before boot. */
    public static Directory getDirectory(Class<?> target) {
        return ConfigurationContainer.getInstance() == null ? null : new Directory(target);
    }

    public record Directory(Class<?> target) {
        /** As {@link ConfigurationContainer#saveItemObject}; throws for an entry not loaded, so the caller falls back. */
        public void save(Object entry) {
            ConfigurationContainer container = ConfigurationContainer.getInstance();
            if (container == null || !target.isInstance(entry) || !container.saveItemObject(entry)) {
                throw new IllegalStateException("not a loaded " + target.getSimpleName() + " entry");
            }
        }
    }
}
