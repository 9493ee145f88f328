/*
 * Sends selected game events as plain-text messages to a webhook. post reads the URL and the
 * enabled event list from the config on each call and builds a JSON body with a content field on
 * the calling thread. It then hands the HTTP request to one worker thread, which sends posts one
 * at a time in the order they were submitted. close stops that worker from taking new posts.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * Posts game events to a Discord webhook ({@code discord.webhook-url}), for the events listed in
 * {@code discord.events}, off the server thread.
 */
public class Discord {

    public enum Event {
        START, ELIMINATION, WIN, ACHIEVEMENT, SEASON, VARO_DAY, STRIKE
    }

    private final SurvivalGames plugin;
    /**
     * A single daemon thread keeps posts in order, and a pending request doesn't keep the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SurvivalGames Discord");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public Discord(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    public void post(Event event, @Nullable Game game, String text) {
        var config = plugin.getFileManager().getConfigFile();
        String url = config.getString("discord.webhook-url");
        // The event list holds lower-case names, so Event.VARO_DAY is enabled by the entry
        // varo_day. A missing or blank URL turns all posts off.
        if (url == null || url.isBlank() || !config.getList("discord.events").contains(event.name().toLowerCase(Locale.ROOT))) {
            return;
        }
        // With a game, the arena name goes first in bold Markdown; arena Forest and the text
        // "Round over" give "**Forest**: Round over".
        String content = game == null ? text : "**" + game.getArena().getName() + "**: " + text;
        String body = GsonComponentSerializer.gson().serializer().toJson(Map.of("content", content));
        executor.execute(() -> {
            try {
                HttpResponse<Void> response = client.send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
                // A status of 300 or above is only logged. The response body is discarded and the
                // post is not retried.
                if (response.statusCode() >= 300) Debug.warn("Discord answered " + response.statusCode() + " to a post");
            } catch (Exception ex) {
                Debug.warn("Couldn't post to Discord: " + ex);
            }
        });
    }

    /**
     * shutdown lets queued posts finish but accepts no new ones, so a post after close makes
     * execute throw RejectedExecutionException.
     */
    public void close() {
        executor.shutdown();
    }

}
