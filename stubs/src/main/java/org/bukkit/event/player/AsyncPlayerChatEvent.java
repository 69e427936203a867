// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;
    private boolean cancel;

    /**
     * Unlike Bukkit's, this constructor takes no set of recipients.
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message) {
        super(who, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
