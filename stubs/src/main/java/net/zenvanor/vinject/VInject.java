// Stand-in for the maker's vinject runtime (net.zenvanor.vinject): static access to the YAML folders.
package net.zenvanor.vinject;

import net.zenvanor.vinject.di.ConfigurationContainer;

/** Looked up by reflection (GlyphSymbolManager): {@code getDirectory(target).save(entry)}. */
public final class VInject {

    private VInject() {
    }

    /** A handle on the loaded {@code @YamlDirectory} whose target is {@code target}; null if there is none. */
    public static Directory getDirectory(Class<?> target) {
        ConfigurationContainer container = ConfigurationContainer.getInstance();
        if (container == null || container.getDirectoryHolder(target) == null) {
            return null;
        }
        return new Directory(container, target);
    }

    public static final class Directory {
        private final ConfigurationContainer container;
        private final Class<?> target;

        private Directory(ConfigurationContainer container, Class<?> target) {
            this.container = container;
            this.target = target;
        }

        /**
         * Writes the entry back into its file, as {@link ConfigurationContainer#saveItemObject}. Throws
         * IllegalStateException when the entry is not a loaded entry of this folder, so the caller can
         * fall back to its own way of saving.
         */
        public void save(Object entry) {
            if (!target.isInstance(entry) || !container.trySaveItemObject(entry)) {
                throw new IllegalStateException("not a loaded entry of the " + target.getSimpleName() + " folder: " + entry);
            }
        }
    }
}
