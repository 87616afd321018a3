/*
 * The device's part for the start runner and the tests: it installs the keystore stand-in, starts
 * the stand-in server and the device's decoders, makes the device the television the app is for,
 * launches MainActivity as the launcher does, and plays the system's part while the app runs: the
 * services and activities the app starts (another app's intent told, not followed), the activities
 * in a process of their own, the app's processes ending and starting again, its alarms when due,
 * its notifications, and the video views' surfaces as the compositor gives them. It plays the
 * screen and the remote (keys through the view root, clicks on the view showing a text, typing into
 * the focused field, waiting while the main looper and the background work run).
 */
package com.zennoza.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import com.tvbus.engine.TVService;
import com.zennoza.player.painel.P2Runtime;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import standin.StandInServer;
import standin.keystore.AndroidKeyStoreProvider;

public final class Device {
    /** The activity in front. */
    public ActivityController<? extends Activity> controller;
    /** The app's activities, the one in front last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The app's running processes by name, with their pids. */
    private final Map<String, Integer> processes = new HashMap<>();
    private static int lastPid = 1000;
    private final Set<Notification> notified = new HashSet<>();
    /** What the system shows besides the app's windows, a line each: another app's intent, a notification, the app closing. */
    public final List<String> told = new ArrayList<>();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and MainActivity from the launcher's intent. */
    public static Device launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Starts the stand-ins and the activity the intent names, as a device starts one by its name. */
    public static Device launch(Intent intent) {
        AndroidKeyStoreProvider.install();
        installDecoders();
        StandInServer.ensureStarted();
        television();
        Device device = new Device();
        device.start(intent);
        return device;
    }

    /** The device the app is for: a television with memory to spare on Wi-Fi. */
    private static void television() {
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        memory.threshold = 256L << 20;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts the app's activity the intent names as the system does, in front, in its process (a new
     * one when it runs none), after clearing the task when the intent asks it or bringing the running
     * one forward unless it is of the standard launch mode; false when no activity of the app matches.
     */
    public boolean start(Intent intent) {
        ResolveInfo resolved = app().getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !app().getPackageName().equals(resolved.activityInfo.packageName)) return false;
        ActivityInfo info = resolved.activityInfo;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!activities.isEmpty()) end(activities.get(0));
        ActivityController<? extends Activity> running = activities.stream().filter(a -> a.get().getClass().getName().equals(info.name)).findFirst().orElse(null);
        if (running != null && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            while (controller != running) end(activities.get(activities.indexOf(running) + 1));
            controller.pause().newIntent(intent).resume();
        } else {
            if (!activities.isEmpty()) controller.pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
            enter(info.processName, intent);
            try {
                controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            activities.add(controller);
        }
        controller.windowFocusChanged(true);
        idle();
        return true;
    }

    /** Runs the process an activity goes to: a new one (another pid) unless it runs; binders handed from another process reach it as that process's. */
    private void enter(String process, Intent intent) {
        int from = Process.myPid();
        int pid = processes.computeIfAbsent(process, name -> ++lastPid);
        ShadowProcess.setPid(pid);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // the user let the app notify; Robolectric keeps it by pid
        Bundle extras = intent.getExtras();
        if (pid == from || extras == null) return;
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof IBinder) intent.putExtra(key, new RemoteBinder((IBinder) extras.get(key), from));
        }
    }

    /** Another process's binder: its calls run in that process (under its pid), and it is dead once that process is killed. */
    private static final class RemoteBinder extends Binder {
        private final IBinder binder;
        private final int pid;

        RemoteBinder(IBinder binder, int pid) {
            this.binder = binder;
            this.pid = pid;
        }

        @Override public boolean isBinderAlive() {
            return !ShadowProcess.wasKilled(pid);
        }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int here = Process.myPid();
            ShadowProcess.setPid(pid);
            try {
                return binder.transact(code, data, reply, flags);
            } finally {
                // A process may end itself from its own thread just after answering.
                for (int i = 0; i < 50 && !ShadowProcess.wasKilled(pid); i++) LockSupport.parkNanos(10_000_000);
                ShadowProcess.setPid(here);
            }
        }
    }

    /** Destroys an activity as the system does once it finished or its process ended, with its windows; the one below comes to the front. */
    private void end(ActivityController<? extends Activity> activity) {
        if (activity == controller) activity.pause();
        activity.stop().destroy();
        WindowManagerGlobal.getInstance().closeAll(activity.get().getActivityToken(), null, null);
        activities.remove(activity);
        if (activity != controller || activities.isEmpty()) return;
        controller = activities.get(activities.size() - 1);
        controller.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
        controller.restart().resume().windowFocusChanged(true);
    }

    /** The process's activities end with it and its memory goes; the app's stored data stays. */
    private void kill(String process) {
        processes.remove(process);
        for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
            if (processOf(activity).equals(process)) end(activity);
        }
        if (process.equals(app().getPackageName())) P2Runtime.INSTANCE.setCurrent(null);
    }

    private static String processOf(ActivityController<? extends Activity> activity) {
        return app().getPackageManager().resolveActivity(new Intent().setComponent(activity.get().getComponentName()), 0).activityInfo.processName;
    }

    /** The user opens the app again after its process ended: nothing stays in memory, its stored data does, and the launcher starts it. */
    public void restart() {
        kill(app().getPackageName());
        start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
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
            system();
        }
    }

    /**
     * The system's part between the app's steps: it runs the services and starts the activities the
     * app asked for (telling another app's intent), ends the activities that finished or whose
     * process was killed (telling when the app closed), delivers the alarms that are due, tells the
     * notifications posted and gives each attached video view its surface.
     */
    public void system() {
        startServices();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (!start(next)) told.add("(outro app: " + next.getAction() + " " + next.getDataString() + ")");
        }
        // A killed process ends unless it is the one running: its code goes on after killProcess here,
        // and a crash's kill from a thread that an earlier test left in this JVM names it.
        new HashMap<>(processes).forEach((process, pid) -> { if (pid != Process.myPid() && ShadowProcess.wasKilled(pid)) kill(process); });
        boolean open = !activities.isEmpty();
        for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) if (activity.get().isFinishing()) end(activity);
        if (open && activities.isEmpty()) told.add("(o app fechou)");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= (alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(alarm);
        }
        for (StatusBarNotification shown : notifications()) {
            Notification notification = shown.getNotification();
            if (notified.add(notification)) told.add("(notificacao: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
        }
        for (View window : windows()) giveSurfaces(window);
        idle();
    }

    private static StatusBarNotification[] notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** Taps the notification whose title or text is the text: its content intent is sent, and it goes when it asks to; false when none shows it. */
    public boolean notification(String text) {
        for (StatusBarNotification shown : notifications()) {
            Notification notification = shown.getNotification();
            if (!text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && !text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) continue;
            try {
                notification.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
            idle();
            return true;
        }
        return false;
    }

    /** The compositor's part: a texture view attached without a surface gets one, and its listener is told. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView && view.isAttachedToWindow() && ((TextureView) view).getSurfaceTexture() == null) {
            TextureView video = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(false);
            video.setSurfaceTexture(surface);
            if (video.getSurfaceTextureListener() != null) video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, Math.max(video.getWidth(), 1), Math.max(video.getHeight(), 1));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) giveSurfaces(((ViewGroup) view).getChildAt(i));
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
            if (root == null) return; // the app closed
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
