/*
 * Fills a static registry of audio entries from one datapack directory. Each data/<namespace>
 * folder counts only if it has both an audios folder and an audios.json file. Every top-level key
 * of that JSON becomes an AudioMetadata stored under "namespace:key". The registry is only ever
 * added to, so repeated loads add new keys or overwrite existing ones; callers read it through
 * getAudioRegistry or getAudio.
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
public class AudioDatapackLoader {

    /**
     * A plain HashMap with one entry per namespace:name key; a later put for the same key replaces
     * the earlier entry.
     */
    private static final Map<String, AudioMetadata> audioRegistry = new HashMap<>();

    // Método para cargar audios desde datapacks
    public static void loadAudiosFromDatapacks(Path datapackDirectory) {
        // A directory without a data folder, or a path that is a file, adds nothing and raises no
        // error.
        if (!Files.exists(datapackDirectory.resolve("data"))) {
            return;
        }

        try (Stream<Path> namespaces = Files.list(datapackDirectory.resolve("data"))) {
            namespaces.forEach(namespacePath -> {
                Path audiosDir = namespacePath.resolve("audios");
                Path audiosJson = namespacePath.resolve("audios.json");

                // The audios folder must exist although only audios.json is read; the paths inside
                // the JSON are not checked against it.
                if (Files.exists(audiosDir) && Files.exists(audiosJson)) {
                    try {
                        String namespace = namespacePath.getFileName().toString();
                        loadAudiosFromJson(namespace, audiosJson);
                    } catch (IOException e) {
                        // An I/O failure in one namespace is printed, and the remaining namespaces
                        // still load.
                        System.err.println("Error loading audios.json: " + e.getMessage());
                    }
                }
            });
        } catch (IOException e) {
            System.err.println("Error scanning datapack namespaces: " + e.getMessage());
        }
    }

    // Cargar audios desde un archivo JSON
    private static void loadAudiosFromJson(String namespace, Path audiosJson) throws IOException {
        // The top level must be a JSON object whose values are objects with a "path" string. A
        // missing "path" or a non-object value throws an unchecked exception that the IOException
        // handlers do not catch.
        JsonObject jsonObject = JsonParser.parseString(Files.readString(audiosJson)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String audioName = entry.getKey();
            JsonObject audioData = entry.getValue().getAsJsonObject();

            String path = audioData.get("path").getAsString();
            // For example, namespace "mypack" and key "intro" give "mypack:intro".
            String namespacePath = namespace + ":" + audioName;

            // Metadata is null when absent, and must be a JSON object when present.
            JsonObject metadata = audioData.has("metadata") ? audioData.getAsJsonObject("metadata") : null;
            audioRegistry.put(namespacePath, new AudioMetadata(path, namespacePath, metadata));
        }
    }

    // Obtener el registro completo de audios
    public static Map<String, AudioMetadata> getAudioRegistry() {
        // Returns the live map itself, so callers see later loads and can modify it.
        return audioRegistry;
    }

    public static AudioMetadata getAudio(String namespacePath) {
        return audioRegistry.get(namespacePath);
    }

    public record AudioMetadata(String filePath, String namespacePath, JsonObject metadata) {
    }
}
