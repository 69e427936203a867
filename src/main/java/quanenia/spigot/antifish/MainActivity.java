/*
 * Runs a Spigot plugin that checks whether players who fish with a rod are at the keyboard. Each
 * fishing session has a per-player countdown that ticks once a second. Near its end the countdown
 * asks a sum in chat. A correct chat answer ends the session. If time runs out while a rod is
 * held, the player gets a warning in a SQLite table and is kicked, and going over the configured
 * maximum applies the configured punishments and resets the count. Session state sits in maps
 * keyed by Player that the event handlers and the timer task share under the plugin's monitor.
 */
package quanenia.spigot.antifish;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class MainActivity extends JavaPlugin implements Listener {

    // Seconds left in a player's session; a key here means a session is running. It starts at
    // delay_time plus delay_answerr and drops by one each tick.
    private HashMap<Player, Integer> cooldownTime;
    // The repeating task of each session, kept so that chat and quit handlers can cancel it.
    private HashMap<Player, BukkitRunnable> cooldownTask;
    // A key here means the sum has been shown and chat messages are checked as answers; the stored
    // value is always 1.
    private HashMap<Player, Integer> stats;
    // The expected answer, num1 plus num2.
    private HashMap<Player, Integer> value;
    // First addend, from 1 to random_number inclusive.
    private HashMap<Player, Integer> num1;
    private HashMap<Player, Integer> num2;
    // Grace countdown in seconds, started when a player in a session holds no rod; when it reaches
    // zero the session ends without a warning.
    private HashMap<Player, Integer> delayTime;
    // Relative path, so the file lands under the server's working directory.
    static String url = "jdbc:sqlite:plugins/antiafkfishing/playerData.db";

    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    @Override

    public void onEnable() {
        // SQLite creates the database file but not its folder.
        getDataFolder().mkdirs();
        // The file and table exist before listeners are registered, so the join handler's insert
        // finds the table.
        createNewDatabase();
        createNewTable();
        Bukkit.getServer().getPluginManager().registerEvents(this, this);
        // copyDefaults followed by saveDefaultConfig writes the bundled config.yml only when none
        // exists yet.
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
        // These maps are shared by the handlers and the timer task below.
        cooldownTime = new HashMap<>();
        cooldownTask = new HashMap<>();
        stats = new HashMap<>();
        value = new HashMap<>();
        num1 = new HashMap<>();
        num2 = new HashMap<>();
        delayTime = new HashMap<>();

    }

    // Opening a connection is enough for SQLite to create the file; errors are printed and not
    // thrown.
    public static void createNewDatabase() {

        try (Connection conn = DriverManager.getConnection(url)) {
            if (conn != null) {
                DatabaseMetaData meta = conn.getMetaData();
                System.out.println("The driver name is " + meta.getDriverName());
            }

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    public static void createNewTable() {
        // One row per player; pun holds that player's warning count, and the integer primary key
        // id is assigned by SQLite.
        String sql = "CREATE TABLE IF NOT EXISTS punishment (\n"
                + "	id integer PRIMARY KEY,\n"
                + "	nickname text NOT NULL,\n"
                + "	userid text NOT NULL,\n"
                + "	pun integer\n"
                + ");";

        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {

            // Create Table
            stmt.execute(sql);

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    @Override

    public void onDisable() {


    }


    // Inserts a row with zero warnings only when none exists for the UUID, so rejoining keeps
    // earlier warnings; isBeforeFirst is false exactly when the query returned no rows.
    public void regPlayer(Player player) {


        UUID pId = player.getUniqueId();

        String sql = "SELECT `pun` FROM `punishment` WHERE `userid` LIKE '"
                + pId + "'";

        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (!rs.isBeforeFirst()) {
                    try (PreparedStatement insert = conn.prepareStatement(
                            "INSERT INTO punishment (nickname,userid,pun) VALUES (?,?,'0') ")) {
                        insert.setString(1, player.getDisplayName());
                        insert.setString(2, pId.toString());
                        insert.execute();
                    }

                }
            }


        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    // Reads the current count and writes it back plus one, e.g. 2 becomes 3.
    public void addWarn(Player p) {
        UUID pId = p.getUniqueId();

        String sql = "SELECT `pun` FROM `punishment` WHERE `userid` LIKE '"
                + pId + "'";

        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(sql)) {


                // The value is read before the update because running another statement on the
                // same Statement closes this result set.
                Integer warn = rs.getInt("pun") + 1;

                stmt.execute("UPDATE punishment set pun = '" +
                        warn + "' WHERE userid = '" +
                        pId + "'");
            }

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }


    }

    // Returns the stored count; on any SQLException the message is printed and 0 is returned.
    public Integer getWarn(Player p) {
        UUID pId = p.getUniqueId();
        Integer warn = 0;

        String sql = "SELECT `pun` FROM `punishment` WHERE `userid` LIKE '"
                + pId + "'";

        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(sql)) {

                warn = rs.getInt("pun");
            }


        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        return warn;
    }

    // Fishing
    @SuppressWarnings("deprecation")
    @EventHandler
    public synchronized void onFish(PlayerFishEvent e) {
        Player player = e.getPlayer();
        // A session starts only when a rod is in either hand.
        if (player.getInventory().getItemInMainHand().getType() == Material.FISHING_ROD || player.getInventory().getItemInOffHand().getType() == Material.FISHING_ROD) {
            // While a session runs, further fishing events neither restart nor extend it.
            if (!cooldownTime.containsKey(player)) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Activated"));
                // The warning texts are only shown when punishment is enabled.
                if (getConfig().getInt("punishment") == 1) {
                    if (getConfig().getInt("clearInventory") == 1) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Don't AFK Fishing, or your Inventory will be cleared"));
                    }
                    if (getConfig().getInt("expSet") == 1) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Don't AFK Fishing, or your Level will decreased " + getConfig().getInt("exp_set") + "% of your level"));
                    }
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Warning Status : " + getWarn(player) + "/" + getConfig().getInt("max_warn")));

                }
                // New numbers are drawn unless a question is still marked open.
                if (!stats.containsKey(player)) {
                    Random rnd = new Random();
                    // nextInt(n) + 1 gives 1 to n, so with random_number 10 the sum lies between 2
                    // and 20; the setting must be positive or nextInt throws.
                    num1.put(player, rnd.nextInt(getConfig().getInt("random_number")) + 1);
                    num2.put(player, rnd.nextInt(getConfig().getInt("random_number")) + 1);
                    value.put(player, num1.get(player) + num2.get(player));
                }

                // E.g. delay_time 30 and delay_answerr 15 give 45: the reminder comes at 20, the
                // question at 15 and the timeout at 0.
                cooldownTime.put(player, getConfig().getInt("delay_time") + getConfig().getInt("delay_answerr"));
                cooldownTask.put(player, new BukkitRunnable() {

                    public void run() {
                        // Chat comes on its own thread; this lock and the synchronized handlers keep the maps whole.
                        synchronized (MainActivity.this) {
                            // A right answer may have ended the session while this run waited.
                            if (!cooldownTime.containsKey(player)) {
                                return;
                            }

                            // The first tick already lowers the value, so from a start of 45 the
                            // values seen are 44 down to 0.
                            cooldownTime.put(player, cooldownTime.get(player) - 1);

                            //Answer Reminder
                            if (cooldownTime.get(player) == (5 + getConfig().getInt("delay_answerr"))) {
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- 5 Seconds Before Verification"));
                            }

                            //Verification Started
                            if (cooldownTime.get(player) == getConfig().getInt("delay_answerr")) {
                                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 10.0f, 10.0f);
                                player.sendMessage("");
                                player.sendMessage("");
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Verification - Answerr within " + getConfig().getInt("delay_answerr") + " seconds"));
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Count : " + num1.get(player) + " + " + num2.get(player) + " = ?"));
                                player.sendMessage("");
                                player.sendMessage("");
                                // From here on, chat from this player is judged as an answer.
                                stats.put(player, 1);
                            }

                            //Limit Reached
                            if (cooldownTime.get(player) == 0) {
                                stats.remove(player);
                                cooldownTime.remove(player);
                                cooldownTask.remove(player);
                                delayTime.remove(player);
                                // Players who no longer hold a rod at timeout get no warning and
                                // no kick; the session just ends.
                                if (player.getInventory().getItemInMainHand().getType() == Material.FISHING_ROD || player.getInventory().getItemInOffHand().getType() == Material.FISHING_ROD) {
                                    addWarn(player);

                                    // With max_warn 3, the fourth warning triggers this branch.
                                    if (getWarn(player) > getConfig().getInt("max_warn")) {
                                        if (getConfig().getInt("punishment") == 1) {
                                            if (getConfig().getInt("clearInventory") == 1) {
                                                player.getInventory().clear();
                                            }
                                            if (getConfig().getInt("expSet") == 1) {
                                                // Keeps exp_set percent of the level with integer
                                                // division, e.g. level 30 with exp_set 50 becomes
                                                // 15, and level 5 with 50 becomes 2.
                                                player.setLevel((player.getLevel() * getConfig().getInt("exp_set")) / 100);
                                            }
                                        }
                                        // The count is reset to zero after going over the maximum,
                                        // whether or not punishment is enabled.
                                        String sql = "SELECT `pun` FROM `punishment` WHERE `userid` LIKE '"
                                                + player.getUniqueId() + "'";

                                        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {

                                            try (ResultSet rs = stmt.executeQuery(sql)) {

                                                stmt.execute("UPDATE punishment set pun = '0' WHERE userid = '" +
                                                        player.getUniqueId() + "'");
                                            }

                                        } catch (SQLException e) {
                                            System.out.println(e.getMessage());
                                        }
                                    }

                                    // The broadcast and kick follow every timeout with a rod held,
                                    // not only those over the maximum.
                                    Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- &4" + player.getDisplayName() + " Kicked by Anti AFK-Fishing"));
                                    player.kickPlayer(ChatColor.translateAlternateColorCodes('&', "&4[&bJawaban Salah&f&4]\n&aDo not AFK Fishing"));

                                }
                                // Cancelling stops later runs; the grace block below then finds no
                                // entry, because it was removed above.
                                this.cancel();
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Disabled"));

                            }


                            // The grace countdown shares this one-second tick; when it reaches
                            // zero it ends the session quietly, with no warning.
                            if (delayTime.containsKey(player)) {
                                delayTime.put(player, delayTime.get(player) - 1);

                                if (delayTime.get(player) == 0) {
                                    stats.remove(player);
                                    cooldownTime.remove(player);
                                    cooldownTask.remove(player);
                                    delayTime.remove(player);
                                    this.cancel();

                                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Disabled"));
                                }


                            }


                        }
                    }
                });
                // A delay and period of 20 ticks give one run per second at the normal 20 ticks
                // per second, on the main thread.
                cooldownTask.get(player).runTaskTimer(this, 20, 20);
            }

        }
    }

    @EventHandler
    public synchronized void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        // With no stored sum this becomes "null", but it is only compared while a question is
        // open.
        String answer = String.valueOf(value.get(player));
        String message = e.getMessage();
        // Only chat typed by the player is checked; chat sent from the main thread is not judged.
        if (e.isAsynchronous() && stats.containsKey(player)) {

            // Only the sum itself passes; with a sum of 7 the reply "17" is wrong.
            if (message.equals(answer)) {
                // A right answer clears the session and cancels its task, and cancelling the event
                // keeps the answer out of public chat.
                stats.remove(player);
                e.setCancelled(true);
                cooldownTime.remove(player);
                delayTime.remove(player);
                cooldownTask.get(player).cancel();
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 10.0f, 5.0f);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- Correct, Happy Fishing"));
            } else {
                // Wrong answers are hidden as well, and the countdown keeps running.
                e.setCancelled(true);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- &4WRONG ANSWERR, " + cooldownTime.get(player)) + " seconds before kicked");

            }

        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {

        Player player = e.getPlayer();
        // Makes sure the player has a warning row before any fishing session needs one.
        regPlayer(player);
    }

    @EventHandler
    public synchronized void onLeave(PlayerQuitEvent e) {

        Player player = e.getPlayer();
        // Leaving mid-session cancels the task, so quitting brings no warning or kick.
        if (cooldownTime.containsKey(player)) {
            stats.remove(player);
            cooldownTime.remove(player);
            delayTime.remove(player);
            cooldownTask.get(player).cancel();

        }

    }

    @EventHandler
    public synchronized void onHandSlot(PlayerItemHeldEvent e) {

        Random rnd = new Random();
        // Grace period of 5 to 9 seconds.
        int delay = rnd.nextInt(5) + 5;
        Player player = e.getPlayer();
        // The event comes before the held slot changes, so the main hand is judged by the new slot.
        ItemStack newItem = player.getInventory().getItem(e.getNewSlot());
        Material mainHand = newItem == null ? Material.AIR : newItem.getType();
        // Grace only starts when none is running, a session is active and neither hand holds a
        // rod.
        if (!delayTime.containsKey(player)) {
            if (cooldownTime.containsKey(player)) {
                if (!player.getInventory().getItemInOffHand().getType().equals(Material.FISHING_ROD) &&
                        !mainHand.equals(Material.FISHING_ROD)) {

                    delayTime.put(player, delay);
                    player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 5.0f, 5.0f);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4[&6AntiAFK-Fishing&4] &b- You are not holding a fishing rod"));

                }

            }
        } else {

            // Switching back to a rod in either hand ends the grace countdown, and the session
            // goes on.
            if (player.getInventory().getItemInOffHand().getType().equals(Material.FISHING_ROD) ||
                    mainHand.equals(Material.FISHING_ROD)) {
                delayTime.remove(player);
            }
        }


    }

}
