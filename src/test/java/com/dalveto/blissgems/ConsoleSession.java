package com.dalveto.blissgems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import standin.Console;

/**
 * Drives the stand-in host's console as a player would: one Console per test class (the mod keeps
 * static state, and Surefire gives each test class its own JVM), lines in, printed text out.
 */
public final class ConsoleSession {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final Console console;
    public final Path dir;

    public ConsoleSession(Path dir) {
        this.dir = dir;
        this.console = new Console(dir, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        buffer.reset();
        for (String line : lines) console.run(line);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * A fresh op with the kit (tier 1 and 2 of every gem, kit slot = type ordinal * 2 + tier - 1)
     * alone at x 64 0, looking along +Z, then the extra lines.
     */
    public ServerPlayer kitAt(String name, int x, String... then) {
        run("join " + name + " op", "tp " + x + " 64 0", "/bliss kit", "look 0 0");
        run(then);
        return player(name);
    }

    public LivingEntity living(String name) {
        return console.living(name);
    }

    public ServerPlayer player(String name) {
        return (ServerPlayer) console.living(name);
    }

    /** Runs the console in a fresh JVM on the same game folder, as a restart does. */
    public static String runProcess(Path dir, String... lines) {
        try {
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "standin.Console", dir.toString())
                    .redirectErrorStream(true).start();
            try (PrintStream in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8)) {
                for (String line : lines) in.println(line);
            }
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
