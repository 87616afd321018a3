/*
 * The README's start: runs the app under Robolectric as a device would (P2PlayApplication, then
 * MainActivity from the launcher), prints the screen as text, saves target/screen.png, then reads
 * commands from standard input, one a line: key NAME, click TEXT, type TEXT, wait MS, screen,
 * restart, start CLASS, notification TEXT. After each command it prints what the system told (the
 * Device's lines) and the screen again; it ends at the end of its input.
 */
package com.zennoza.player;

import android.content.Intent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartRunner.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = Device.launch();
        show(device);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String command = line.split(" ", 2)[0];
            String argument = line.length() > command.length() ? line.substring(command.length() + 1) : "";
            System.out.println("$ " + line);
            switch (command) {
                case "key": device.key(argument); break;
                case "click": if (!device.click(argument)) System.out.println("(nada mostra \"" + argument + "\")"); break;
                case "type": device.type(argument); break;
                case "wait": device.waitMs(Long.parseLong(argument)); break;
                case "screen": break;
                case "restart": device.restart(); break;
                case "start": if (!device.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), argument))) System.out.println("(nenhuma atividade " + argument + ")"); break;
                case "notification": if (!device.notification(argument)) System.out.println("(nenhuma notificacao mostra \"" + argument + "\")"); break;
                default: System.out.println("(comando desconhecido: " + command + ")");
            }
            device.system();
            show(device);
        }
    }

    private static void show(Device device) throws Exception {
        device.told.forEach(System.out::println);
        device.told.clear();
        System.out.println("----- tela -----");
        System.out.print(device.screen());
        device.savePng("target/screen.png");
        System.out.println("----- (target/screen.png) -----");
    }
}
