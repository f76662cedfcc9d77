package priv.seventeen.artist.redact.blink.loader

import org.bukkit.plugin.java.JavaPlugin

object DependencyLoader {

    /** HikariCP is shaded into the plugin jar; the MySQL driver comes from the server. */
    private val libraries = mapOf(
        "HikariCP" to "com.zaxxer.hikari.HikariDataSource",
        "MySQL Connector/J" to "com.mysql.cj.jdbc.Driver"
    )

    /** Loads each library through the plugin's class loader; loading the driver registers it with JDBC. */
    fun loadAll(plugin: JavaPlugin) {
        libraries.forEach { (name, className) ->
            try {
                Class.forName(className, true, plugin.javaClass.classLoader)
            } catch (missing: Throwable) {
                throw IllegalStateException("缺少运行库 $name ($className)", missing)
            }
        }
    }
}
