package mb.bartra.multimedia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.netty.buffer.Unpooled;
import mb.bartra.multimedia.server.datapack.AudioDatapackLoader;
import mb.bartra.multimedia.server.datapack.VideoDatapackLoader;
import mb.bartra.multimedia.server.entity.AudioSpeakerEntity;
import mb.bartra.multimedia.server.entity.ModEntities;
import mb.bartra.multimedia.server.entity.VideoPolygonEntity;
import mb.bartra.multimedia.server.http.EmbeddedHttpServer;
import mb.bartra.multimedia.server.playvideo.network.PacketHandler;
import mb.bartra.multimedia.server.playvideo.network.message.MediaEndedMessage;
import mb.bartra.multimedia.server.playvideo.network.message.PlayAudioMessage;
import mb.bartra.multimedia.server.playvideo.network.message.PlayVideoMessage;
import mb.bartra.multimedia.server.playvideo.network.message.StopAudioMessage;
import mb.bartra.multimedia.server.playvideo.network.message.StopVideoMessage;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registration, the HTTP file server, datapack loading at start, and saving and loading of
 * entities.
 */
class LifecycleTest extends ServerTest {

    @Test
    void loadRegistersEntityTypesMessagesAndCommands() throws IOException {
        assertEquals(new ResourceLocation(ServerMultimediaManager.MOD_ID, "video_polygon"), ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.VIDEO_POLYGON.get()));
        assertEquals(new ResourceLocation(ServerMultimediaManager.MOD_ID, "audio_speaker"), ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.AUDIO_SPEAKER.get()));

        // Each message is read back under its own id, with every field it was written with.
        List<Object> messages = List.of(new PlayVideoMessage(5, "rtsp://a/b", 70, true, 25581), new StopVideoMessage(),
                new PlayAudioMessage(6, "server://play/audio/s.ogg", 30, 25582), new StopAudioMessage(), new MediaEndedMessage(9, false, "u"));
        // The list index is the id written before each payload, so list order must match the
        // channel's ids: 0 reads as PlayVideoMessage and 4 as MediaEndedMessage.
        for (int id = 0; id < messages.size(); id++) {
            FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
            bytes.writeInt(id);
            if (messages.get(id) instanceof PlayVideoMessage m) {
                PlayVideoMessage.encode(m, bytes);
            } else if (messages.get(id) instanceof PlayAudioMessage m) {
                PlayAudioMessage.encode(m, bytes);
            } else if (messages.get(id) instanceof MediaEndedMessage m) {
                MediaEndedMessage.encode(m, bytes);
            }
            Object read = PacketHandler.CHANNEL.read(bytes);
            assertInstanceOf(messages.get(id).getClass(), read);
            // Records are compared field by field; a message that is not a record is checked by
            // type only.
            if (read instanceof Record) {
                assertEquals(messages.get(id), read);
            }
        }

        // Tab on an empty line lists the mod's four root commands in sorted order.
        assertTrue(console("join Steve 0 0 0 0 0", "tab Steve ").contains("[Steve] suggestions: playaudio, playvideo, stopaudio, stopvideo"));
    }

    @Test
    void serverStartLoadsDatapacksMakesFoldersAndTakesTheFirstFreePort() throws Exception {
        // Both layouts load: datapacks/data/<ns> directly and datapacks/<pack>/data/<ns>. The JSON
        // path is kept exactly as written.
        write("datapacks/data/startns/videos.json", "{\"clip\": {\"path\": \"data/startns/videos/clip.mp4\"}}");
        write("datapacks/data/startns/videos/clip.mp4", "v");
        write("datapacks/data/startns/audios.json", "{\"tune\": {\"path\": \"data/startns/audios/tune.ogg\"}}");
        write("datapacks/data/startns/audios/tune.ogg", "a");
        write("datapacks/startpack/data/packns/videos.json", "{\"clip\": {\"path\": \"startpack/data/packns/videos/clip.mp4\"}}");
        // An empty media folder is enough, because the loader wants the folder and the JSON
        // together.
        Files.createDirectories(world.resolve("datapacks/startpack/data/packns/videos"));
        write("datapacks/startpack/data/packns/audios.json", "{\"tune\": {\"path\": \"startpack/data/packns/audios/tune.ogg\"}}");
        Files.createDirectories(world.resolve("datapacks/startpack/data/packns/audios"));
        server.stop();
        // After stop, getActivePort still gives the port just released.
        int firstFree = EmbeddedHttpServer.getActivePort();
        try (ServerSocket taken = new ServerSocket(firstFree)) {
            // Holding that port open makes the new start pass over it and take the next one.
            startServer();
            assertEquals(firstFree + 1, EmbeddedHttpServer.getActivePort());
        }
        assertEquals("data/startns/videos/clip.mp4", VideoDatapackLoader.getVideo("startns:clip").filePath());
        assertEquals("data/startns/audios/tune.ogg", AudioDatapackLoader.getAudio("startns:tune").filePath());
        // No files are written for packns, so entries load even when their media file is missing.
        assertEquals("startpack/data/packns/videos/clip.mp4", VideoDatapackLoader.getVideo("packns:clip").filePath());
        assertEquals("startpack/data/packns/audios/tune.ogg", AudioDatapackLoader.getAudio("packns:tune").filePath());
        // Server start creates both play folders.
        assertTrue(Files.isDirectory(world.resolve("play/video")));
        assertTrue(Files.isDirectory(world.resolve("play/audio")));
    }

    private HttpResponse<String> get(String path, String... range) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + EmbeddedHttpServer.getActivePort() + path));
        for (String value : range) {
            // Each range value becomes its own Range header; with none given, the whole file is
            // requested.
            request.header("Range", value);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void httpServesWorldAndDatapackFilesAndRefusesTraversal() throws Exception {
        write("play/video/intro.mp4", "video bytes");
        write("play/audio/song.ogg", "audio bytes");
        write("datapacks/data/demo/videos/trailer.mp4", "trailer bytes");
        write("secret.txt", "secret");

        HttpResponse<String> video = get("/play/video/intro.mp4");
        assertEquals(200, video.statusCode());
        assertEquals("video bytes", video.body());
        assertEquals("audio bytes", get("/play/audio/song.ogg").body());
        assertEquals("trailer bytes", get("/datapacks/data/demo/videos/trailer.mp4").body());

        HttpResponse<String> part = get("/play/video/intro.mp4", "bytes=6-");
        // "video bytes" is 11 bytes long, so "bytes=6-" returns bytes 6 to 10, which is "bytes",
        // with status 206 and "bytes 6-10/11".
        assertEquals(206, part.statusCode());
        assertEquals("bytes", part.body());
        assertEquals("bytes 6-10/11", part.headers().firstValue("Content-Range").orElse(""));
        assertEquals("vid", get("/play/video/intro.mp4", "bytes=0-2").body());
        // A start equal to the file length lies past the last byte, giving 416.
        assertEquals(416, get("/play/video/intro.mp4", "bytes=11-").statusCode());

        assertEquals(404, get("/play/video/missing.mp4").statusCode());
        // A folder is not served as a file.
        assertEquals(404, get("/play/video/").statusCode());
        // Names under play/ are flattened, so "../../secret.txt" is looked up as play/audio/secret.txt.
        assertEquals(404, get("/play/audio/%2E%2E/%2E%2E/secret.txt").statusCode());
        // Under datapacks/ the path is kept whole, so climbing out of that folder is refused with
        // 403 instead of 404.
        assertEquals(403, get("/datapacks/%2E%2E/secret.txt").statusCode());
    }

    @Test
    void serverStopStopsTheHttpServer() throws Exception {
        write("play/video/intro.mp4", "v");
        assertEquals(200, get("/play/video/intro.mp4").statusCode());
        server.stop();
        // Once stopped, the port accepts no connections.
        assertThrows(ConnectException.class, () -> get("/play/video/intro.mp4"));
    }

    @Test
    void canvasesAndSpeakersAreSavedAndLoadedBack() throws Exception {
        write("play/video/intro.mp4", "v");
        write("play/audio/song.ogg", "a");
        // For the speaker: min radius 2, max radius 9, volume 60, and "true" in the repetitions
        // slot leaves repetitions at 0.
        console("join Steve 2 0 12 180 0",
                "as Steve playvideo canvas spawn 0 0 5 4 2 5 intro 40 3 false",
                "as Steve playvideo canvas queue intro",
                "as Steve playaudio speaker spawn 2 1.5 0 song 2 9 60 true",
                "as Steve playaudio speaker queue song");
        restart();

        VideoPolygonEntity canvas = entities(VideoPolygonEntity.class).get(0);
        assertEquals("server://play/video/intro.mp4", canvas.getUrlFront());
        assertTrue(canvas.isPlayingFront());
        assertEquals(40, canvas.getVolumeFront());
        assertEquals(3, canvas.getRepetitionsFront());
        assertFalse(canvas.isDual());
        assertEquals(List.of("server://play/video/intro.mp4"), canvas.queueFront);
        // The second corner and the queue both survive saving and loading.
        assertEquals(4F, canvas.getP2X());
        assertEquals(2F, canvas.getP2Y());
        AudioSpeakerEntity speaker = entities(AudioSpeakerEntity.class).get(0);
        assertEquals("server://play/audio/song.ogg", speaker.getUrl());
        assertEquals(0, speaker.getRepetitions());
        assertEquals(60, speaker.getVolume());
        assertEquals(2F, speaker.getMinRadius());
        assertEquals(9F, speaker.getMaxRadius());
        assertEquals(List.of("server://play/audio/song.ogg"), speaker.queue);
    }

    @Test
    void olderSavesWithUrlAndLoopingLoad() throws Exception {
        // Stop first, because each stop saves the world and would overwrite the hand-written
        // entities.json.
        server.stop();
        // Older saves use "url" and "looping" with no per-face or radius keys. They load onto the
        // front face, as a dual canvas, and speakers take volume 100 and radii 5 and 15.
        write("entities.json", "[{\"type\": \"servermultimediamanager:video_polygon\", \"x\": 2, \"y\": 1, \"z\": 5, \"data\":"
                + " {\"url\": \"rtsp://old/v\", \"playing\": true, \"repetitions\": 0, \"volume\": 30, \"p2x\": 4, \"p2y\": 2}},"
                + " {\"type\": \"servermultimediamanager:audio_speaker\", \"x\": 0, \"y\": 0, \"z\": 0, \"data\":"
                + " {\"url\": \"rtsp://old/a\", \"playing\": true, \"looping\": true}}]");
        startServer();

        VideoPolygonEntity canvas = entities(VideoPolygonEntity.class).get(0);
        assertEquals("rtsp://old/v", canvas.getUrlFront());
        assertTrue(canvas.isPlayingFront());
        assertEquals(0, canvas.getRepetitionsFront());
        assertEquals(30, canvas.getVolumeFront());
        assertTrue(canvas.isDual());
        AudioSpeakerEntity speaker = entities(AudioSpeakerEntity.class).get(0);
        assertEquals("rtsp://old/a", speaker.getUrl());
        assertEquals(0, speaker.getRepetitions());
        assertEquals(100, speaker.getVolume());
        assertEquals(5F, speaker.getMinRadius());
        assertEquals(15F, speaker.getMaxRadius());
        // The loaded p2x of 4 shows up in m_20191_().maxX, so the corner is applied on load and
        // not only stored.
        assertEquals(4, canvas.m_20191_().maxX);
    }
}
