package priv.seventeen.artist.redact.blink.bootstrap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plain Java, so it runs before any Kotlin class is touched: checks that the Kotlin runtime shaded into
 * the plugin jar loads through the plugin's class loader.
 */
public final class KotlinBootstrap {

    private KotlinBootstrap() {
    }

    public static void bootstrap(JavaPlugin plugin) {
        try {
            Class.forName("kotlin.Unit", true, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(plugin.getName() + " 缺少 Kotlin 运行库 (kotlin-stdlib)", missing);
        }
    }
}
