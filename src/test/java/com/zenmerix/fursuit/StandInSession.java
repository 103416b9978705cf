package com.zenmerix.fursuit;

import com.zenmerix.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * The plugin on the stand-in server, started as the README starts it, keeping what each line
 * printed.
 */
public final class StandInSession {
    static final Path CLASSES = Path.of("target/classes");

    private final Path serverFolder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;
    private int read;

    StandInSession(Path plugin, Path serverFolder) throws Exception {
        this.serverFolder = serverFolder;
        server = new StandInServer(plugin, serverFolder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
    }

    /**
     * The built plugin in target/classes: the server loads it and the player joins.
     */
    static StandInSession start(Path serverFolder) throws Exception {
        return new StandInSession(CLASSES, serverFolder);
    }

    /**
     * Copies the built plugin beside the given extra asset files (empty), opens the editor on it
     * and answers the entries of a dropdown by its id.
     */
    public static UnaryOperator<String> editorEntries(Path temp, String... extraAssets) throws Exception {
        Path plugin = temp.resolve("plugin");
        try (Stream<Path> files = Files.walk(CLASSES)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = plugin.resolve(CLASSES.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        for (String asset : extraAssets) {
            Files.createDirectories(plugin.resolve(asset).getParent());
            Files.createFile(plugin.resolve(asset));
        }
        StandInSession session = new StandInSession(plugin, temp.resolve("server"));
        session.send("/fursuit");
        return id -> session.value("#" + id + ".Entries");
    }

    /**
     * What was printed since the last call: at first, the start and the join.
     */
    String output() {
        String all = printed.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /**
     * Types the lines and returns what they printed.
     */
    String send(String... lines) {
        output();
        for (String line : lines) {
            server.handle(line);
        }
        return output();
    }

    String value(String selector) {
        return server.getClient().getValue(selector);
    }

    boolean pageOpen() {
        return server.getClient().getPage() != null;
    }

    Path furdata() {
        return serverFolder.resolve("mods/CustomizableFursuitEditor/furdata.yml");
    }

    String readFurdata() throws IOException {
        return Files.readString(furdata());
    }
}
