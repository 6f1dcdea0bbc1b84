/* Stand-in for the Bukkit API's ChatColor, not the real one: only the codes the plug-in uses. */
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'), BOLD('l'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * The section sign and the code letter, as a client reads it.
     */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
