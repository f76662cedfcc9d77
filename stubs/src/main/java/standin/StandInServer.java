// Stand-in for a Bukkit server, which this project cannot have: it loads one plugin jar the way a Bukkit
// server does (plugin.yml, the jar's own class loader, onLoad, onEnable, a 50 ms tick, onDisable on stop)
// and runs nothing else of a game server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    static {
        // One line a record: [time level] [logger] message
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        }
    }

    private static final Logger LOG = Logger.getLogger("Server");

    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final File pluginFile;
    private final File workDir;
    private URLClassLoader classLoader;
    private ScheduledExecutorService ticker;
    private JavaPlugin plugin;
    private boolean enabled;

    /** pluginFile is the plugin's jar (or its classes folder); data goes to workDir/plugins/NAME. */
    public StandInServer(File pluginFile, File workDir) {
        this.pluginFile = pluginFile;
        this.workDir = workDir;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Loads and enables the plugin; tells whether it is enabled. A failure is logged, as Bukkit does. */
    public boolean start() throws Exception {
        classLoader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL descriptionFile = classLoader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException(pluginFile + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Bukkit.setServer(this);
        ticker = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "Server thread"));
        ticker.scheduleAtFixedRate(scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);

        LOG.info("Loading " + name + " " + description.get("version"));
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, classLoader)
                .getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(workDir, "plugins/" + name));
            plugin.onLoad();
        } catch (Throwable failure) {
            LOG.log(Level.SEVERE, "Could not load " + name, failure);
            plugin = null;
            return false;
        }
        LOG.info("Enabling " + name);
        try {
            enabled = true;
            plugin.onEnable();
        } catch (Throwable failure) {
            LOG.log(Level.SEVERE, "Error while enabling " + name + ", disabling it", failure);
            disable();
        }
        return enabled;
    }

    /** Disables the plugin, stops ticking and leaves Bukkit with no server. */
    public void stop() throws Exception {
        disable();
        if (ticker != null) {
            ticker.shutdownNow();
        }
        Bukkit.setServer(null);
        if (classLoader != null) {
            classLoader.close();
        }
    }

    private void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        LOG.info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            LOG.log(Level.SEVERE, "Error while disabling " + plugin.getName(), failure);
        }
        servicesManager.unregisterAll(plugin);
    }

    /** java -jar bukkit-stand-in-1.0.0.jar PLUGIN.jar; type stop (or end the input) to stop. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-stand-in-1.0.0.jar PLUGIN.jar");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), new File("."));
        server.start();
        LOG.info("Done; type stop to stop the server");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                LOG.info("Unknown command; type stop to stop the server");
            }
        }
        server.stop();
        System.exit(0);
    }
}
