/*
 * Tests the per-app list screen: which installed apps it lists, how its search filters them, how a
 * tapped row is stored in the line cache, and how the system-app setting changes the list. Apps
 * are added through the package manager shadow. restartSelection drops the cached selection
 * singleton, so the next screen has to read the stored choice back, as a new process would.
 */
package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AppListActivity;
import com.belmemex.mobile.activity.AppListSettingActivity;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;
import com.brivotra.shadowsocks.line.CacheManager;
import com.tordevio.core.entity.AppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The per-app list and its system-app setting, as the line picker opens them.
 */
public class AppListTest extends AppTest {

    /**
     * Reads every item the adapter holds, not just the rows laid out on screen, so the result
     * covers the whole filtered list.
     */
    private static List<String> listed(AppListActivity screen) {
        ListView list = screen.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppInfo) list.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    @Test
    public void theListShowsSearchesTogglesAndKeepsTheChoiceAcrossARestart() throws Exception {
        // Drops the cached selection so this screen starts from the stored choice.
        restartSelection();
        installApp("com.example.chat", "Chat", false);
        installApp("com.example.maps", "Maps", false);
        installApp("com.example.settings", "Settings", true);
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        AppListActivity screen = controller.get();
        idleUntil(() -> listed(screen).containsAll(Arrays.asList("Chat", "Maps")));
        // Settings is installed with the system flag, and system apps are left out by default.
        assertFalse(listed(screen).contains("Settings"));

        EditText search = screen.findViewById(R.id.et);
        search.setText("ma");
        // With the search at "ma", Maps is the only row, so the click at position 0 below toggles
        // Maps.
        assertEquals(Arrays.asList("Maps"), listed(screen));
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 0, 0);
        search.setText("");
        assertTrue(listed(screen).contains("Chat"));
        // Going back returns RESULT_OK to the opener.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        controller.pause().stop().destroy();

        // Drops the singleton again, so the new screen must read Maps back from storage.
        restartSelection();
        AppListActivity again = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // Two rows are expected, Chat and Maps, because Settings stays hidden.
        idleUntil(() -> listed(again).size() == 2);
        // the chosen apps come first
        assertEquals("Maps", listed(again).get(0));
        assertTrue(CacheManager.getInstance().getProxyAppInfo().getApps().contains("com.example.maps"));
    }

    @Test
    public void leavingTheListBeforeItHasLoadedKeepsTheStoredChoice() throws Exception {
        ProxyAppInfo stored = CacheManager.getInstance().getProxyAppInfo();
        stored.setApps(Collections.singleton("com.example.maps"));
        CacheManager.getInstance().setProxyApp(stored);
        // paused before the main looper runs, so before the background load is applied
        Robolectric.buildActivity(AppListActivity.class).create().start().resume().pause();
        // After the early pause, the choice is read back from storage, unchanged.
        restartSelection();
        assertEquals(Collections.singleton("com.example.maps"), CacheManager.getInstance().getProxyAppInfo().getApps());
    }

    @Test
    public void theSettingShowsOrHidesSystemApps() throws Exception {
        installApp("com.example.chat", "Chat", false);
        installApp("com.example.settings", "Settings", true);
        AppListActivity screen = Robolectric.buildActivity(AppListActivity.class).setup().get();
        idleUntil(() -> listed(screen).contains("Chat"));
        // The same click on the setting's row runs twice: the first pass shows system apps and the
        // second hides them again.
        for (boolean show : new boolean[]{true, false}) {
            screen.findViewById(R.id.llt_right).performClick();
            Intent intent = nextStarted(screen);
            assertEquals(AppListSettingActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<AppListSettingActivity> setting = Robolectric.buildActivity(AppListSettingActivity.class, intent).setup();
            setting.get().findViewById(R.id.llt).performClick();
            setting.pause().stop().destroy();
            // The list is read again after the setting screen closes. The wait allows the screen
            // time to reload, and Chat must be listed in both passes.
            idleUntil(() -> listed(screen).contains("Settings") == show && listed(screen).contains("Chat"));
        }
    }
}
