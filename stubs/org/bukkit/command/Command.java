/* Stand-in for the Bukkit API's Command, not the real one: what a typed name or alias stands for. */
package org.bukkit.command;

public abstract class Command {
}
