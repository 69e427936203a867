// Stand-in for a Spigot server (none can be had here): loads the jars in plugins/, then a console on standard input
// joins players, fires their events and runs the clock; the README lists its commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    private static final int OFF_HAND = 40;

    private record Handler(Listener listener, Method method) {
    }

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> lastVisit = new HashMap<>();
    private long ticks;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.command(line.trim());
            } catch (Exception e) {
                server.log("Cannot run '" + line + "': " + e.getMessage());
            }
        }
        for (JavaPlugin plugin : server.plugins) {
            plugin.onDisable();
        }
    }

    private void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(new File("plugins", (String) description.get("name")));
        plugins.add(plugin);
        plugin.onEnable();
        log("Enabled " + description.get("name") + " " + description.get("version"));
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "give" -> player(words[1]).items[Integer.parseInt(words[2])] =
                    words[3].equalsIgnoreCase("AIR") ? null : new ItemStack(Material.valueOf(words[3].toUpperCase()));
            case "slot" -> {
                StandInPlayer player = player(words[1]);
                int slot = Integer.parseInt(words[2]);
                if (slot < 0 || slot > 8) {
                    throw new IllegalArgumentException("the hot bar has slots 0 to 8");
                }
                callEvent(new PlayerItemHeldEvent(player, player.held, slot));
                // The slot changes whatever the handlers do; Bukkit's PlayerItemHeldEvent can be
                // cancelled to keep the old slot, but this stub's cannot.
                player.held = slot;
            }
            case "level" -> player(words[1]).setLevel(Integer.parseInt(words[2]));
            case "fish" -> callEvent(new PlayerFishEvent(player(words[1])));
            case "chat" -> {
                StandInPlayer player = player(words[1]);
                String text = line.split("\\s+", 3)[2];
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
                // Handlers run on a new thread and the console waits for them. This callEvent
                // never checks the thread, whereas Bukkit's throws when an asynchronous event is
                // fired from the main thread.
                Thread chatThread = new Thread(() -> callEvent(event));
                chatThread.start();
                chatThread.join();
                if (!event.isCancelled()) {
                    broadcastMessage("<" + player.getDisplayName() + "> " + text);
                }
            }
            case "quit" -> quit(player(words[1]));
            case "wait" -> {
                for (long end = ticks + 20L * Integer.parseInt(words[1]); ticks < end; ) {
                    ticks++;
                    BukkitRunnable.tick();
                }
            }
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String name) {
        if (online.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(name);
        StandInPlayer last = lastVisit.put(name, player);
        if (last != null) {
            player.items = last.items;
            player.level = last.level;
        }
        online.put(name, player);
        log(name + " joined, level " + player.level + ", items " + IntStream.range(0, player.items.length)
                .filter(slot -> player.items[slot] != null)
                .mapToObj(slot -> slot + "=" + player.items[slot].getType()).toList());
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        online.remove(player.name);
        log(player.name + " left");
        callEvent(new PlayerQuitEvent(player));
    }

    private void log(String text) {
        System.out.println("[" + ticks / 20 + "s] " + text);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public int broadcastMessage(String message) {
        log("broadcast: " + ChatColor.stripColor(message));
        for (StandInPlayer player : new ArrayList<>(online.values())) {
            player.sendMessage(message);
        }
        return online.size();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers private handler methods that
        // the listener class declares.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // Handlers run in registration order with no priorities, and a cancelled chat event
            // still reaches later handlers. Bukkit sorts handlers by priority and skips cancelled
            // events for handlers marked ignoreCancelled.
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    log("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    // A player with its inventory: hot-bar slots 0-8, the held one, and the off hand.
    private class StandInPlayer implements Player, PlayerInventory {
        private final String name;
        private ItemStack[] items = new ItemStack[OFF_HAND + 1];
        private int held;
        private int level;

        StandInPlayer(String name) {
            this.name = name;
        }

        // What a player who is no longer online is sent goes nowhere.
        private void receive(String text) {
            if (online.get(name) == this) {
                log("to " + name + ": " + text);
            }
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public PlayerInventory getInventory() {
            return this;
        }

        @Override
        public Location getLocation() {
            return new Location();
        }

        @Override
        public void sendMessage(String message) {
            receive(ChatColor.stripColor(message));
        }

        @Override
        public void playSound(Location location, Sound sound, float volume, float pitch) {
            receive("sound " + sound);
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public void kickPlayer(String message) {
            // No PlayerKickEvent is fired before the quit event, unlike Spigot.
            receive("kicked: " + ChatColor.stripColor(message));
            quit(this);
        }

        @Override
        public ItemStack getItemInMainHand() {
            return items[held] == null ? new ItemStack(Material.AIR) : items[held];
        }

        @Override
        public ItemStack getItemInOffHand() {
            return items[OFF_HAND] == null ? new ItemStack(Material.AIR) : items[OFF_HAND];
        }

        @Override
        public ItemStack getItem(int slot) {
            return items[slot];
        }

        @Override
        public void clear() {
            Arrays.fill(items, null);
        }
    }
}
