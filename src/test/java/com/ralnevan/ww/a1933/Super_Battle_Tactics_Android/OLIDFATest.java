package com.ralnevan.ww.a1933.Super_Battle_Tactics_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribelix.android.PluginSandbox;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.MainLoop;

public class OLIDFATest extends PluginSandbox {

    static List<ShadowLog.LogItem> unity() {
        return ShadowLog.getLogsForTag("Unity");
    }

    @Test
    public void theAdvertisingIdIsFetchedAndSentToUnity() {
        OLIDFA.fetchAAID(game, "GameManager", "OnAdvertisingId");
        assertTrue(MainLoop.until(() -> unity().size() == 1));
        assertEquals("GameManager.OnAdvertisingId(" + OLIDFA.IDFA() + ")", unity().get(0).msg);
    }

    @Test
    public void aKnownIdIsSentAtOnce() {
        OLIDFA.fetchIDFA(game);
        assertTrue(MainLoop.until(() -> OLIDFA.IDFA() != null));
        assertEquals(0, unity().size());
        OLIDFA.fetchAAID(game, "Hud", "OnId");
        assertEquals("Hud.OnId(" + OLIDFA.IDFA() + ")", unity().get(0).msg);
    }
}
