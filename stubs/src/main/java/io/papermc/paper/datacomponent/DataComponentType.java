// Stand-in for the Paper API (io.papermc.paper.datacomponent.DataComponentType): item data component type tokens.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

public interface DataComponentType extends Keyed {
    /** A component that carries a value of type T. */
    interface Valued<T> extends DataComponentType {
    }

    /** A component that is only present or absent. */
    interface NonValued extends DataComponentType {
    }
}
