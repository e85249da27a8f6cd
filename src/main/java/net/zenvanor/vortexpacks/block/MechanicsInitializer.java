package net.zenvanor.vortexpacks.block;

import com.jeff_media.customblockdata.CustomBlockData;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;
import net.zenvanor.vinject.annotation.yaml.YamlConditional;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;

import org.bukkit.plugin.Plugin;

/**
 * Component that initializes external mechanics libraries on startup.
 * Ensures CustomBlockData is properly registered as a Bukkit listener.
 */
@Component
@YamlConditional(configuration = VortexPacksConfig.class, path = "Settings.Enable Mechanics")
public class MechanicsInitializer {

    @Inject
    private Plugin plugin;

    /**
     * Runs after injection, so plugin is set. It runs only when Settings.Enable Mechanics is on,
     * the same condition as the listeners that write CustomBlockData.
     */
    @PostConstruct
    public void initialize() {
        // Register CustomBlockData listener
        CustomBlockData.registerListener(plugin);
        
        plugin.getLogger().info("Initialized external mechanics libraries (CustomBlockData)");
    }
    
    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }
}
