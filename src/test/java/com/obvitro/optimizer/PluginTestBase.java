package com.obvitro.optimizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder, loads and enables the plug-in the way the
 * server's start does, and types console lines as a sender of the test's own.
 */
abstract class PluginTestBase {

    @TempDir
    File folder;
    final ByteArrayOutputStream consoleOutput = new ByteArrayOutputStream();
    Server server;
    ObviTroOptimizer plugin;

    /**
     * Writes config.yml first when YAML lines are given, as an admin edits it before a start.
     */
    void start(String... configLines) throws Exception {
        if (configLines.length > 0) writeConfig(configLines);
        server = new Server(folder, new PrintStream(consoleOutput, true));
        plugin = (ObviTroOptimizer) server.loadPlugin();
    }

    File configFile() {
        return new File(folder, "plugins/ObviTroOptimizer/config.yml");
    }

    void writeConfig(String... lines) throws IOException {
        configFile().getParentFile().mkdirs();
        Files.writeString(configFile().toPath(), String.join("\n", lines) + "\n");
    }

    /**
     * Runs one console line as an admin and returns the replies, colour codes stripped.
     */
    String run(String line) {
        return runAs(true, line);
    }

    String runAs(boolean admin, String line) {
        List<String> replies = new ArrayList<>();
        server.dispatch(new CommandSender() {
            @Override
            public void sendMessage(String message) {
                replies.add(message.replaceAll("\u00a7.", ""));
            }

            @Override
            public boolean hasPermission(String permission) {
                return admin && permission.equals("obvitro.optimizer.admin");
            }
        }, line);
        return String.join("\n", replies);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    String console() {
        return consoleOutput.toString();
    }

    int count(String text) {
        return console().split(Pattern.quote(text), -1).length - 1;
    }

    World world(int index) {
        return Bukkit.getWorlds().get(index);
    }
}
