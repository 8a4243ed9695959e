/*
 * Fills a static registry of video entries from one datapack directory. Each data/<namespace>
 * folder counts only if it has both a videos folder and a videos.json file. Every top-level key of
 * that JSON becomes a VideoMetadata stored under "namespace:key". The registry is only ever added
 * to or overwritten, never cleared. deriveFilePath maps a namespace:name key to a conventional
 * relative mp4 path without touching the registry.
 */
package mb.bartra.multimedia.server.datapack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class VideoDatapackLoader {

    /**
     * One entry per namespace:name key; loading the same key again from another pack replaces it.
     */
    private static final Map<String, VideoMetadata> videoRegistry = new HashMap<>();

    // Método para cargar videos desde datapacks
    // Uso en ServerMultimediaManager.onServerStarting
    public static void loadVideosFromDatapacks(Path datapackDirectory) {
        // A missing data folder, or a path that is a plain file, returns without error.
        if (!Files.exists(datapackDirectory.resolve("data"))) {
            return;
        }

        try (Stream<Path> namespaces = Files.list(datapackDirectory.resolve("data"))) {
            namespaces.forEach(namespacePath -> {
                Path videosDir = namespacePath.resolve("videos");
                Path videosJson = namespacePath.resolve("videos.json");

                // Both the videos folder and videos.json must exist; only the JSON is read.
                if (Files.exists(videosDir) && Files.exists(videosJson)) {
                    try {
                        String namespace = namespacePath.getFileName().toString();
                        loadVideosFromJson(namespace, videosJson);
                    } catch (IOException e) {
                        // The failure is printed and the other namespaces still load. Unchecked
                        // Gson or null errors from malformed entries are not caught here.
                        System.err.println("Error loading videos.json: " + e.getMessage());
                    }
                }
            });
        } catch (IOException e) {
            System.err.println("Error scanning datapack namespaces: " + e.getMessage());
        }
    }

    private static void loadVideosFromJson(String namespace, Path videosJson) throws IOException {
        // The top-level JSON value must be an object; each value must be an object holding a
        // "path" string.
        JsonObject jsonObject = JsonParser.parseString(Files.readString(videosJson)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String videoName = entry.getKey();
            JsonObject videoData = entry.getValue().getAsJsonObject();

            // Obtén datos obligatorios
            String path = videoData.get("path").getAsString();
            // For example, namespace "mypack" and key "intro" give "mypack:intro".
            String namespacePath = namespace + ":" + videoName;

            // Metadata es opcional
            JsonObject metadata = videoData.has("metadata") ? videoData.getAsJsonObject("metadata") : null;

            // Registra el video
            videoRegistry.put(namespacePath, new VideoMetadata(path, namespacePath, metadata));
        }
    }

    public static Map<String, VideoMetadata> getVideoRegistry() {
        // Returns the live map, not a snapshot, so changes by callers affect later lookups.
        return videoRegistry;
    }

    public static VideoMetadata getVideo(String namespacePath) {
        return videoRegistry.get(namespacePath);
    }

    /**
     * filePath is the raw "path" string from the JSON, stored without resolving or checking it.
     */
    public record VideoMetadata(String filePath, String namespacePath, JsonObject metadata) {
    }

    // Método opcional para calcular el filePath a partir del namespacePath
    public static String deriveFilePath(String namespacePath) {
        // Divide el namespacePath en namespace y nombre del video
        String[] parts = namespacePath.split(":");
        // Examples: "mypack:intro" gives data/mypack/videos/intro.mp4. "a:b:c" splits into three
        // parts and throws. "mypack:" loses its trailing empty part, yields one part and throws.
        // ":intro" gives two parts and returns data//videos/intro.mp4.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid namespace path: " + namespacePath);
        }
        // Genera la ruta basada en la estructura predefinida
        return "data/" + parts[0] + "/videos/" + parts[1] + ".mp4";
    }

}
