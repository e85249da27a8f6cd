// Stand-in for the Bukkit API (org.bukkit.event.world.WorldEvent): an event about one world.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
}
