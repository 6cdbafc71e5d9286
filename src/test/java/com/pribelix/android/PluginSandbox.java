/*
 * Base for the plug-in's Robolectric tests. Each test starts the ContentService, marks how many
 * requests it already held, clears three singletons by reflection and builds a fresh activity. The
 * helpers read the service's requests from that mark on and count the library's log lines.
 * drainPosts keeps the test open until every sent post has been received and answered.
 */
package com.pribelix.android;

import android.app.Activity;

import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlAndroidLibrary;
import com.ralnevan.ww.a1933.Super_Battle_Tactics_Android.OLIDFA;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ContentService;
import stubs.MainLoop;

/**
 * Each test gets a new Android application: the plug-in's singletons are dropped, and the
 * content-service stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginSandbox {

    protected static final String APP_KEY = "sbt-app-key";
    protected ContentService service;
    /** The game's activity. */
    protected Activity game;
    int seen;

    @Before
    public void newApplication() throws Exception {
        service = ContentService.start();
        // Requests before this index belong to earlier tests; posts() reads only from here on.
        seen = service.received().size();
        // Nulling these static fields means the singletons are built again against this test's
        // application the next time they are asked for.
        drop(OLSettings.class, "settings");
        drop(OlAndroidLibrary.class, "library");
        drop(OLIDFA.class, "_instance");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each test ends once the service has got every request that it sent, and the library has
     * logged the reply to each of its posts (split tests and geofeeds log failures only).
     */
    @After
    public void drainPosts() {
        // An empty suffix matches every " Payload" line, so this is the total number of posts
        // logged.
        long sent = posted("");
        MainLoop.until(() -> service.received().size() - seen >= sent);
        // For example, three posts, one of them to /splittest, means waiting for two reply log
        // lines.
        MainLoop.until(() -> count("OlAndroidLibrary: Async Http Post Call")
                >= count("OlAndroidLibrary: Post ") - posted("/splittest") - posted("/geofeed"));
    }

    /** How many requests to paths ending in suffix the plug-in has sent (it logs each one). */
    protected static long posted(String suffix) {
        return count(suffix + " Payload");
    }

    static long count(String text) {
        // Counts the log entries whose message contains text, whatever their tag.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Sets a static field to null; this throws if no field of that name exists.
     */
    static void drop(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The posts that the service got at paths ending in suffix, since the test began. */
    protected List<ContentService.Request> posts(String suffix) {
        List<ContentService.Request> found = new ArrayList<>();
        List<ContentService.Request> received = service.received();
        for (ContentService.Request request : received.subList(seen, received.size())) {
            if (request.path.endsWith(suffix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Waits, running the main loop, until the service has got n posts at paths ending in suffix. */
    protected List<ContentService.Request> awaitPosts(String suffix, int n) {
        MainLoop.until(() -> posts(suffix).size() >= n);
        return posts(suffix);
    }

    /** Waits, running the main loop, until a log message holds text. */
    protected static boolean logged(String text) {
        return MainLoop.until(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text)));
    }
}
