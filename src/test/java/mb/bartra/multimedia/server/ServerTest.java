package mb.bartra.multimedia.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.Main;

/**
 * Boots the stand-in server on a fresh world for each test, as Main does: the mod itself is loaded
 * once per JVM, and each stop saves the world and stops the HTTP server.
 */
abstract class ServerTest {
    /**
     * Each test gets a fresh, empty world folder.
     */
    @TempDir
    Path world;
    Main server;

    @BeforeEach
    void startServer() throws Exception {
        server = Main.start(world, ServerMultimediaManager.class.getName());
    }

    @AfterEach
    void stopServer() throws IOException {
        server.stop();
    }

    /**
     * A stop saves the world and the next start loads it again, which lets tests check
     * persistence.
     */
    void restart() throws Exception {
        server.stop();
        startServer();
    }

    interface Action {
        void run() throws IOException;
    }

    /** What the action printed. */
    String printed(Action action) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure the captured bytes decode back to exactly what was
        // printed.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restoring in finally keeps a failing action from leaving System.out redirected.
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Feeds console lines and returns what they printed. */
    String console(String... lines) throws IOException {
        return printed(() -> {
            for (String line : lines) {
                server.console(line);
            }
        });
    }

    Path write(String path, String content) throws IOException {
        Path file = world.resolve(path);
        // Parent folders are created so that nested paths can be written in one call.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    <T> List<T> entities(Class<T> type) {
        // Tests index this list in spawn order, so get(0) is the first entity spawned.
        return server.getServer().getLevel().entities.stream().filter(type::isInstance).map(type::cast).toList();
    }
}
