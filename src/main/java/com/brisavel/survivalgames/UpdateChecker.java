/*
 * Fetches a list of released versions over HTTP on an async task and keeps the newest one above
 * the running version, with the count of newer versions. It then tells the console once on the
 * server thread, and tells each player with sg.admin who joins later. start registers the join
 * listener before the check finishes, so onJoin sees a null update until then. Versions compare
 * only by their runs of digits.
 */
package com.brisavel.survivalgames;

import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the released versions (one a line at update-check.url) for ones newer than
 * the running version and tells the console and joining admins.
 */
public class UpdateChecker implements Listener {

    /**
     * Only runs of digits count, so separators and letters are ignored: "1.2-beta" and "1.2" both
     * give [1, 2] and compare equal.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /** A newer release and how many releases are newer than the running version. */
    public record Update(String version, int behind) {
    }

    private final SurvivalGames plugin;
    /**
     * Written by the check on an async thread and read on the server thread, hence volatile; it
     * stays null when offline, when the check fails, or when nothing newer is listed.
     */
    @Nullable
    private volatile Update update;

    public UpdateChecker(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /** Whether the plugin stays off the network: no update check, bStats or Sentry. */
    public static boolean isOffline() {
        // Without a plugin instance, offline counts as false.
        SurvivalGames plugin = SurvivalGames.getInstance();
        return plugin != null && plugin.getFileManager().getConfigFile().getBoolean("offline");
    }

    /** Checks for updates off the server thread. */
    public void start() {
        String url = this.plugin.getFileManager().getConfigFile().getString("update-check.url");
        // An empty or missing URL turns the check off just as offline mode does, and the join
        // listener is then never registered.
        if (isOffline() || url == null || url.isBlank()) return;
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
        // The request blocks until it answers or times out, so it runs off the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> check(url));
    }

    private void check(String url) {
        List<String> versions;
        try {
            // Ten seconds limit the connection, and the request below has its own ten-second limit
            // on the whole exchange.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                Debug.warn("Couldn't check for updates: the server answered " + response.statusCode());
                return;
            }
            // Lines are trimmed and blank lines are dropped; their order does not matter, because
            // the newest is chosen by compare below.
            versions = response.body().lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        } catch (Exception ex) {
            Debug.warn("Couldn't check for updates: " + ex);
            return;
        }
        String current = this.plugin.getPluginMeta().getVersion();
        List<String> newer = versions.stream().filter(version -> compare(version, current) > 0).toList();
        if (newer.isEmpty()) return;
        // On a tie reduce keeps the earlier line; orElseThrow cannot fire, because newer is not
        // empty here.
        String latest = newer.stream().reduce((a, b) -> compare(a, b) >= 0 ? a : b).orElseThrow();
        this.update = new Update(latest, newer.size());
        // The console is told on the server thread; players are told only through onJoin.
        Bukkit.getScheduler().runTask(this.plugin, () -> tell(Bukkit.getConsoleSender()));
    }

    @Nullable
    public Update getUpdate() {
        return this.update;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        // Only admins who join after the check has finished are told; those already online at that
        // moment are not.
        if (this.update != null && player.hasPermission("sg.admin")) tell(player);
    }

    private void tell(Audience audience) {
        // Read once into a local; tell only runs once update is set, so it is not null here.
        Update update = this.update;
        Component message = I.prefixed(LangText.UPDATE_AVAILABLE, update.version(), this.plugin.getPluginMeta().getVersion());
        // The download button is added only when download-url is set, and that value is read again
        // on each call.
        String download = this.plugin.getFileManager().getConfigFile().getString("update-check.download-url");
        if (download != null && !download.isBlank()) {
            message = message.append(Component.space()).append(I.button(LangText.UPDATE_DOWNLOAD, ClickEvent.openUrl(download))
                    .hoverEvent(HoverEvent.showText(I.i18n(LangText.UPDATE_DOWNLOAD_HOVER))));
        }
        audience.sendMessage(message);
        audience.sendMessage(I.prefixed(LangText.UPDATE_OUTDATED, update.behind()));
    }

    /** Compares two versions by their numbers, so 1.10 is newer than 1.9. */
    private static int compare(String a, String b) {
        // Example: "1.10" gives [1, 10] and "1.9" gives [1, 9], so 10 > 9 at the second position
        // decides; a missing position counts as 0, so "1.2" equals "1.2.0".
        long[] x = NUMBER.matcher(a).results().mapToLong(match -> Long.parseLong(match.group())).toArray();
        long[] y = NUMBER.matcher(b).results().mapToLong(match -> Long.parseLong(match.group())).toArray();
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int result = Long.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (result != 0) return result;
        }
        return 0;
    }
}
