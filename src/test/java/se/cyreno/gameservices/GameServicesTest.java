/*
 * Checks GameServices against the in-memory Play Games classes and a local HTTP server. It covers
 * sign-in state, achievements, leaderboard loading, avatar download and caching, and what reaches
 * the native engine. Each test builds MainActivity and a GameServices given 7, which comes back as
 * 7L in every engine call. GoogleApiClient.account names the player a sign-in yields. Results
 * posted to the main looper are only seen after the looper is idled, and downloads finish on other
 * threads, so download() polls for the engine's next call.
 */
package se.cyreno.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.cyreno.engine.NativeEngine;
import se.cyreno.nonoislands.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameServices games;
    private HttpServer server;
    /**
     * Requests per path, counted on the server's own threads, hence a concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    /**
     * The server holds every response until this latch reaches zero. The default count of zero
     * answers at once, and a test can replace it to keep downloads open.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void engineCreatesGameServices() {
        NativeEngine.calls.clear();
        GoogleApiClient.account = new Player("ann", "Ann", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Made after setup, so the activity's first onStart ran without it. Registration with the
        // activity is what lets later starts and stops reach it.
        games = new GameServices(activity, 7);
    }

    @After
    public void endTheGame() {
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    private List<Object> last() {
        // The most recent engine call as a list, so a whole call compares with assertEquals.
        return Arrays.asList(NativeEngine.calls.get(NativeEngine.calls.size() - 1));
    }

    private Intent nextScreen() {
        // Every games screen must be started for a result with request code 9002; the intent of
        // that start is returned.
        assertEquals(9002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInReportsToTheEngineAndFollowsTheActivity() {
        games.signIn();
        assertEquals(Arrays.asList("onAuthComplete", 7L, true), last());
        // Stopping the activity disconnects, and starting it again reconnects the same account.
        controller.pause().stop();
        assertFalse(games.isSignedIn());
        controller.start();
        assertTrue(games.isSignedIn());
        games.signOut();
        assertFalse(games.isSignedIn());
        // With no account, connecting fails and the engine hears false.
        GoogleApiClient.account = null;
        games.signIn();
        assertEquals(Arrays.asList("onAuthComplete", 7L, false), last());
    }

    @Test
    public void achievementsReachTheServiceAndTheirScreenOpens() {
        // Calls made before sign-in, or with an empty or null id, leave no record, so only hidden
        // and won are stored.
        games.unlockAchievement("early");
        games.signIn();
        games.revealAchievement("hidden");
        games.unlockAchievement("won");
        games.revealAchievement("");
        games.unlockAchievement(null);
        assertEquals("revealed", Games.Achievements.states.get("hidden"));
        assertEquals("unlocked", Games.Achievements.states.get("won"));
        assertEquals(2, Games.Achievements.states.size());
        games.showAchievements();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextScreen().getAction());
    }

    @Test
    public void leaderboardScoresReachTheEngineInRankOrder() {
        games.signIn();
        // Ann submits 1200 under her account. Bo then submits 3000 and 2000, and only his best,
        // 3000, is kept.
        games.submitScore("board", 1200);
        games.signOut();
        GoogleApiClient.account = new Player("bo", "Bo", "http://127.0.0.1/bo.png");
        games.signIn();
        games.submitScore("board", 3000);
        games.submitScore("board", 2000);
        // The scores arrive through a callback posted to the main looper, hence the idle. 55 and
        // the last argument, 3, are echoed back ahead of the entries.
        games.getScoresForLeaderboard(55, "board", 10, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onLeaderboardDownloaded", 55L, 3), last().subList(0, 3));
        GameServices.ScoreEntry[] scores = (GameServices.ScoreEntry[]) last().get(3);
        // Two players are on the board, so two entries come back. Bo is ranked 1 with 3000, shown
        // as 3,000, and has his icon URL. Ann is ranked 2 with 1200 and has no image.
        assertEquals(2, scores.length);
        assertEquals(Arrays.asList("bo", "Bo", "1", "3,000", 1L, 3000L, "http://127.0.0.1/bo.png"), Arrays.asList(
                scores[0].id, scores[0].name, scores[0].rank, scores[0].score, scores[0].rawRank, scores[0].rawScore, scores[0].image));
        assertEquals(Arrays.asList("ann", "2", 1200L, null),
                Arrays.asList(scores[1].id, scores[1].rank, scores[1].rawScore, scores[1].image));
        games.showLeaderboard("board");
        assertEquals("board", nextScreen().getStringExtra("leaderboardId"));
    }

    private String serveImages() throws Exception {
        // A 40 by 20 red PNG is the only image served. Any path ending in .png gets it, and every
        // other path gets 404.
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean found = path.endsWith(".png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private List<Object> download(String url) throws InterruptedException {
        int before = NativeEngine.calls.size();
        games.downloadImage(url);
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each round
        // so results posted from download threads are delivered. It stops as soon as a new engine
        // call appears.
        for (int i = 0; i < 500 && NativeEngine.calls.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last();
    }

    @Test
    public void avatarsAreDownloadedScaledAndCached() throws Exception {
        String url = serveImages();
        List<Object> call = download(url + "a.png");
        // A 40 by 20 source comes back as 128 by 128. The buffer's capacity is the height, 128,
        // times the last value, 512.
        assertEquals(Arrays.asList("onImageDownloaded", 7L, url + "a.png", 128, 128, 512),
                Arrays.asList(call.get(0), call.get(1), call.get(2), call.get(4), call.get(5), call.get(6)));
        assertEquals(128 * 512, ((ByteBuffer) call.get(3)).capacity());
        // A second request for the same URL is served from the cache: the call is identical, and
        // the server saw /a.png only once.
        assertEquals(call, download(url + "a.png"));
        assertEquals(1, (int) hits.get("/a.png"));
        // A path without .png gets 404, which reports onImageDownloadFailed with the handle and
        // the URL.
        assertEquals(Arrays.asList("onImageDownloadFailed", 7L, url + "gone"), download(url + "gone"));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedButNeverThePlayersAvatar() throws Exception {
        String url = serveImages();
        // The signed-in player's own icon is on the server and is downloaded like any other image.
        GoogleApiClient.account = new Player("ann", "Ann", url + "ann.png");
        games.signIn();
        download(url + "ann.png");
        // Thirty-two more images follow, each a second later on the looper's clock, so each is
        // more recently used than the one before. That evicts 0.png but never ann.png.
        for (int i = 0; i < 32; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            download(url + i + ".png");
        }
        download(url + "ann.png");
        download(url + "0.png");
        // ann.png was never fetched again, while 0.png, the oldest, had to be.
        assertEquals(1, (int) hits.get("/ann.png"));
        assertEquals(2, (int) hits.get("/0.png"));
    }

    @Test
    public void downloadEndingAfterShutdownReportsNothingAndDoesNotCrash() throws Exception {
        String url = serveImages();
        // Holds every response so that both downloads are still running when shutdown is called.
        answer = new CountDownLatch(1);
        games.downloadImage(url + "a.png");
        games.downloadImage(url + "b.png");
        games.shutdown();
        CountDownLatch crashed = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a download thread would land in this handler, which replaces the default
        // one until the check ends.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.countDown());
        NativeEngine.calls.clear();
        answer.countDown();
        CountDownLatch downloadsEnded = new CountDownLatch(1);
        // This task is queued behind the downloads on the serial executor, so its latch falls once
        // they have ended.
        AsyncTask.SERIAL_EXECUTOR.execute(downloadsEnded::countDown);
        assertTrue(downloadsEnded.await(5, TimeUnit.SECONDS));
        assertFalse(crashed.await(1, TimeUnit.SECONDS));
        Thread.setDefaultUncaughtExceptionHandler(handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeEngine.calls.isEmpty());
        // a.png was served once, yet its result, arriving after shutdown, reached neither the
        // engine nor the crash handler.
        assertEquals(1, (int) hits.get("/a.png"));
    }

    @Test
    public void signOutFromTheGamesScreensReachesTheEngine() {
        games.signIn();
        games.showAchievements();
        // Result code 10001 from a games screen makes GameServices report onUserSignedOut and stay
        // signed out, even across an activity restart.
        shadowOf(activity).receiveResult(nextScreen(), 10001, null);
        assertEquals(Arrays.asList("onUserSignedOut", 7L), last());
        assertFalse(games.isSignedIn());
        controller.pause().stop().start().resume();
        assertFalse(games.isSignedIn());
        games.showLeaderboard("board");
        Intent screen = nextScreen();
        // After shutdown the same result code no longer reaches the engine.
        games.shutdown();
        NativeEngine.calls.clear();
        shadowOf(activity).receiveResult(screen, 10001, null);
        assertTrue(NativeEngine.calls.isEmpty());
    }
}
