/*
 * The program's start: the launcher's intent brings up P2PlayApplication and MainActivity, which
 * shows the login screen when no session is stored.
 */
package com.zennoza.player;

import static org.junit.Assert.assertTrue;

import com.zennoza.player.painel.P2PlayApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheLoginScreen() {
        Device device = Device.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof P2PlayApplication);
        String screen = device.screen();
        assertTrue(screen, screen.contains("[Usuario]") && screen.contains("[Senha]") && screen.contains("Entrar"));
    }
}
