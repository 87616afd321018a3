/*
 * The update job: at start AppUpdater asks the stand-in's update service for the latest release and
 * shows its offer; a required release blocks the app; a download whose digest differs from the
 * published one, or whose signer is not the pinned one, is refused and not installed.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zennoza.player.painel.MainActivity;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Dialog texts are matched by whole-text equality in find, so this must equal the refusal
     * message exactly, accents and punctuation included.
     */
    private static final String REFUSED = "Atualizacao nao instalada. Falha no download ou na verificacao de seguranca.";

    /**
     * Runs after every test, failed ones too, so the next launch no longer sees the release
     * published by the previous test.
     */
    @After
    public void publishDefault() {
        StandInServer.state("updates").remove("latest");
    }

    @Test
    public void offeredUpdateShowsItsDialogAndAForeignSignerIsRefused() {
        // Set before Device.launch because the app asks for the latest release at start; setting
        // it later would miss that request.
        StandInServer.state("updates").put("latest", 70);
        Device device = Device.launch();
        Dialog offer = waitForDialog(device, "Atualização disponível");
        assertNotNull("no offer dialog", offer);
        assertNotNull(find(offer, "Versão 0.4.64"));
        assertNotNull(find(offer, "Abertura dos canais mais rapida."));
        // The request log records method, URL and status, so this also checks the version code the
        // app sent.
        assertTrue(StandInServer.received().contains("GET https://updates.example/v1/releases/latest?currentVersionCode=69 200"));
        find(offer, "BAIXAR E INSTALAR").performClick();
        assertNotNull(waitForDialog(device, REFUSED));
        assertTrue(StandInServer.received().contains("GET https://updates.example/downloads/App-0.4.64.apk 200"));
        // Size and digest passed (the APK was kept, and it carries the package and version the
        // app checks); the signer check refused it: no installer.
        File apk = new File(device.activity().getFilesDir(), "updates").listFiles()[0];
        // Takes the first kept file, so it expects the download folder to hold exactly that one
        // APK; the archive's version code must be 70.
        assertEquals(70L, device.activity().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).getLongVersionCode());
        // An empty told means no installer was started; the message prints what was told if the
        // check fails.
        assertTrue(device.told.toString(), device.told.isEmpty());
    }

    @Test
    public void requiredUpdateBlocks() {
        StandInServer.state("updates").put("latest", 71);
        Device device = Device.launch();
        Dialog offer = waitForDialog(device, "Atualização necessária");
        assertNotNull("no required offer", offer);
        // A required offer ignores the back key, and asking for updates again reuses the dialog
        // already shown instead of opening another.
        offer.onBackPressed();
        assertTrue(offer.isShowing());
        ((MainActivity) device.activity()).openUpdates();
        assertEquals(offer, ShadowDialog.getLatestDialog());
        assertTrue(offer.isShowing());
    }

    @Test
    public void digestMismatchRefusesTheInstall() {
        StandInServer.state("updates").put("latest", 72);
        Device device = Device.launch();
        Dialog offer = waitForDialog(device, "Atualização disponível");
        find(offer, "BAIXAR E INSTALAR").performClick();
        assertNotNull(waitForDialog(device, REFUSED));
        assertTrue(StandInServer.received().contains("GET https://updates.example/downloads/App-0.5.1.apk 200"));
        String[] kept = new File(device.activity().getFilesDir(), "updates").list();
        // Passes whether the folder was never made (list returns null) or the refused file was
        // removed.
        assertFalse(kept != null && kept.length > 0);
        assertTrue(device.told.toString(), device.told.isEmpty());
    }

    private static Dialog waitForDialog(Device device, String text) {
        // Polls the latest dialog every 50 ms up to a 15000 ms budget, 300 tries, and returns null
        // on timeout so the caller's assertNotNull fails with its message.
        for (int t = 0; t < 15_000; t += 50) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is inspected; one hidden beneath a newer dialog is never
            // found.
            if (dialog != null && dialog.isShowing() && find(dialog, text) != null) return dialog;
            device.waitMs(50);
        }
        return null;
    }

    private static View find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // String.valueOf turns a null text into "null", so a TextView without text cannot throw
        // here.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first matching view wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
