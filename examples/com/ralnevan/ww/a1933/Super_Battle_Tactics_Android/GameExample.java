/*
 * The start: the game's part, as Unity's scripts do it, on Robolectric's Android. It starts the
 * content-service stand-in, makes a game activity, calls the plug-in's public calls in the order
 * a game does, and prints what comes back and what the service received.
 */
package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pribelix.android.library.OLSettings;
import com.pribelix.android.library.OlAndroidLibrary;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentService;
import stubs.MainLoop;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    static final String APP_KEY = "sbt-app-key";

    ContentService service;
    int printed;

    @Test
    public void play() throws Exception {
        service = ContentService.start();
        System.out.println("content service stand-in at " + System.getProperty("pribelix.url_base"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OlAndroidLibrary library = OlAndroidLibrary.getInstance();
        OLSettings settings = OLSettings.getInstance(game);

        System.out.println("== J5: the game resumes, a session starts");
        library.registerResume(APP_KEY, game);
        MainLoop.until(() -> settings.getPortfolioTrackingId().length() > 0);
        printPosts(2);
        System.out.println("settings from the reply: portfolio app key " + settings.getPortfolioAppKey()
                + ", portfolio tracking id " + settings.getPortfolioTrackingId());
        System.out.println("== J5: an app event, then the game pauses and the session ends");
        library.registerAppEvent(APP_KEY, "LevelComplete", "level=3", game, null);
        library.registerPause(APP_KEY, game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        printPosts(2);
        System.out.println("== an empty app key is refused");
        library.registerResume("", game);
        printPosts(0);
    }

    /** Waits for n more posts at the service and prints every new one. */
    void printPosts(int n) {
        int expected = printed + n;
        MainLoop.until(() -> service.received().size() >= expected);
        List<ContentService.Request> received = service.received();
        for (ContentService.Request request : received.subList(printed, received.size())) {
            System.out.println("  service got " + request);
        }
        if (received.size() == printed) {
            System.out.println("  service got nothing");
        }
        printed = received.size();
    }
}
