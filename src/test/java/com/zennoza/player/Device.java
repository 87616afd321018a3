/*
 * The device's part for the start runner and the tests: it installs the keystore stand-in, starts
 * the stand-in server and the device's decoders, launches MainActivity as the launcher does, starts
 * the services the app asks for (the P2P engine's TVService), and plays the screen and the
 * remote (keys through the view root, clicks on the view showing a text, typing into the focused
 * field, waiting while the main looper and the background work run).
 */
package com.zennoza.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import com.tvbus.engine.TVService;
import com.zennoza.player.painel.MainActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import standin.StandInServer;
import standin.keystore.AndroidKeyStoreProvider;

public final class Device {
    public ActivityController<? extends Activity> controller;

    /** Starts the stand-ins and MainActivity from the launcher's intent. */
    public static Device launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static Device launch(Intent intent) {
        return launch(MainActivity.class, intent);
    }

    /** Starts the stand-ins and the given activity, as a device starts one by its name. */
    public static Device launch(Class<? extends Activity> type, Intent intent) {
        AndroidKeyStoreProvider.install();
        installDecoders();
        StandInServer.ensureStarted();
        Device device = new Device();
        device.controller = Robolectric.buildActivity(type, intent).setup();
        device.controller.windowFocusChanged(true);
        device.idle();
        return device;
    }

    /** Starts the app and signs in through the login screen; the caller waits for what comes next. */
    public static Device signIn(String user, String password) {
        Device device = launch();
        device.type(user);
        device.key("DPAD_DOWN");
        device.type(password);
        device.click("Entrar");
        return device;
    }

    /** Gives the account one profile, "Sala", on the stand-in's profile service, signs in and opens it: the home shows. */
    public static Device openHome(String user, String password) {
        StandInServer.ensureStarted();
        Map<String, Object> profile = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString();
        profile.put("id", id);
        profile.put("name", "Sala");
        profile.put("color", "#1E88E5");
        profile.put("favoriteTeams", new ArrayList<>());
        profile.put("generation", 1L);
        profile.put("revision", 1L);
        profile.put("progress", new ArrayList<>());
        Map<String, Object> profiles = new LinkedHashMap<>();
        profiles.put(id, profile);
        StandInServer.state(user).put("profiles", profiles);
        Device device = signIn(user, password);
        assertTrue(device.screen(), device.waitFor("Sala", 10_000));
        assertTrue(device.click("Abrir perfil Sala"));
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 10_000));
        return device;
    }

    /** How many requests the stand-in server answered whose line contains the text. */
    public static long received(String line) {
        return StandInServer.received().stream().filter(l -> l.contains(line)).count();
    }

    public Activity activity() {
        return controller.get();
    }

    /** The shown windows, bottom first: the activity's, then any dialog's. */
    @SuppressWarnings("unchecked")
    private List<View> windows() {
        try {
            Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>();
            for (View view : (List<View>) views.get(WindowManagerGlobal.getInstance())) if (view.isShown()) shown.add(view);
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top window, which takes the keys. */
    private View decor() {
        List<View> windows = windows();
        return windows.isEmpty() ? activity().getWindow().getDecorView() : windows.get(windows.size() - 1);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work post its results: real time passes and the main looper's clock follows. */
    public void waitMs(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10); // SystemClock.sleep only moves Robolectric's clock
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startServices();
        }
    }

    /** Runs the services the app asked to start, as the system does: the vendor P2P engine's TVService. */
    private static void startServices() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (TVService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(TVService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /**
     * The device's H.264 and AAC decoders, which the stand-in's media needs. The emulated video codec
     * passes the samples through; the audio one gives 16-bit PCM, 2048 silent bytes a frame, as the
     * audio output reads whole PCM frames (an AAC frame passed through broke it after a seek).
     */
    private static void installDecoders() {
        ShadowMediaCodecList.reset();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        addDecoder("device.avc.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build(), (in, out) -> out.put(in));
        addDecoder("device.aac.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build(), (in, out) -> out.put(new byte[2048]));
    }

    private static void addDecoder(String name, MediaCodecInfo.CodecCapabilities capabilities, ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(true).setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec));
    }

    /** Waits until the screen shows the text, at most ms; tells whether it did. */
    public boolean waitFor(String text, long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (shows(text)) return true;
            waitMs(50);
        }
        return shows(text);
    }

    /** Whether any shown window shows the text. */
    public boolean shows(String text) {
        for (View window : windows()) if (find(window, text) != null) return true;
        return false;
    }

    public void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        try {
            Object root = decor().getParent();
            // A shown dialog takes the window focus on a device; without it its keys are dropped.
            if (!decor().hasWindowFocus()) root.getClass().getMethod("windowFocusChanged", boolean.class).invoke(root, true);
            idle();
            Method dispatch = root.getClass().getMethod("dispatchInputEvent", android.view.InputEvent.class);
            long now = SystemClock.uptimeMillis();
            dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** Clicks the visible view that shows the text; false when none does. */
    public boolean click(String text) {
        View view = find(decor(), text);
        if (view == null) return false;
        view.requestFocus();
        view.performClick();
        idle();
        return true;
    }

    /** Types into the focused field. */
    public void type(String text) {
        View focus = decor().findFocus();
        if (!(focus instanceof EditText)) throw new IllegalStateException("nenhum campo com foco");
        EditText field = (EditText) focus;
        field.getText().insert(Math.max(field.getSelectionStart(), 0), text);
        idle();
    }

    /** Each visible view's text, hint or content description, one a line, the focused one marked. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        View focus = decor().findFocus();
        for (View window : windows()) {
            if (out.length() > 0) out.append("  ---\n");
            describe(window, focus, 0, out);
        }
        return out.toString();
    }

    public void savePng(String path) throws IOException {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        for (View window : windows()) {
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    private static String label(View view) {
        CharSequence text = null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText();
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) text = "•".repeat(text.length());
            if ((text == null || text.length() == 0) && textView.getHint() != null) text = "[" + textView.getHint() + "]";
        }
        if ((text == null || text.length() == 0) && view.getContentDescription() != null) text = "(" + view.getContentDescription() + ")";
        return text == null || text.length() == 0 ? null : text.toString();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void describe(View view, View focus, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String label = label(view);
        if (label != null || view == focus) {
            out.append(view == focus ? "> " : "  ").append("  ".repeat(depth)).append(label == null ? "<" + view.getClass().getSimpleName() + ">" : label.replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), focus, label == null ? depth : depth + 1, out);
        }
    }
}
