/* Stand-in for the Bukkit API's JavaPlugin, not the real one: what the stand-in server hands a plug-in. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private Map<String, PluginCommand> commands;
    private File configFile;
    private FileConfiguration config;
    private final Logger logger = Logger.getAnonymousLogger();

    /**
     * Called by the stand-in server once it has read plugin.yml: the plug-in's name, its declared
     * commands, and a logger that writes "[name] message" lines to the console.
     */
    public void init(Server server, String name, Map<String, PluginCommand> commands) {
        this.server = server;
        this.commands = commands;
        this.configFile = new File(server.getWorldContainer(), "plugins/" + name + "/config.yml");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + " ";
                server.getConsoleSender().sendMessage(level + "[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }

    public void reloadConfig() {
        try {
            config = new FileConfiguration(configFile);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + configFile, e);
        }
    }

    public Server getServer() {
        return server;
    }

    /**
     * Null for a command that plugin.yml doesn't declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        return logger;
    }
}
