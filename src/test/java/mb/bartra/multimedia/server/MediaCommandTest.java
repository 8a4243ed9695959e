/*
 * Checks the top-level media commands end to end through console lines. Playvideo and playaudio
 * resolve a name and send a play message to each target, stopvideo and stopaudio send stops, and
 * the reload subcommands rebuild the datapack registries. Name lookup is tested in its order of
 * precedence: registered datapack id, direct URL, exact file, base name, and finally the audio
 * folder. Other tests cover tab suggestions, the level-two permission gate, the URL validator,
 * datapack path derivation, and how message handling behaves with no client present.
 */
package mb.bartra.multimedia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import mb.bartra.multimedia.server.datapack.AudioDatapackLoader;
import mb.bartra.multimedia.server.datapack.VideoDatapackLoader;
import mb.bartra.multimedia.server.entity.AudioSpeakerEntity;
import mb.bartra.multimedia.server.playvideo.network.PacketHandler;
import mb.bartra.multimedia.server.playvideo.network.message.PlayAudioMessage;
import mb.bartra.multimedia.server.playvideo.network.message.PlayVideoMessage;
import mb.bartra.multimedia.server.utils.ResourceValidator;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

class MediaCommandTest extends ServerTest {

    /**
     * Plays the media to Steve alone, so the returned text holds either his PlayVideoMessage with
     * the resolved url or the error.
     */
    private String played(String media) throws IOException {
        return console("as Steve playvideo Steve " + media);
    }

    @Test
    void playVideoSendsTheResolvedMediaToEachTarget() throws IOException {
        write("play/video/intro.mp4", "v");
        // @a picks both joined players, and each gets a PlayVideoMessage; the check stops just
        // before the httpPort value.
        String out = console("join Steve 0 0 0 0 0", "join Alex 0 0 0 0 0", "as Steve playvideo @a intro 50 true");
        assertTrue(out.contains("[Steve] <- PlayVideoMessage[startMilliseconds=0, url=server://play/video/intro.mp4, volume=50, canLeave=true, httpPort="), out);
        assertTrue(out.contains("[Alex] <- PlayVideoMessage[startMilliseconds=0, url=server://play/video/intro.mp4, volume=50"), out);
        assertTrue(out.contains("Playing external video on server fallback: server://play/video/intro.mp4 with volume: 50"), out);
        // The summary counts the players reached, which is 2 here.
        assertTrue(out.contains("[Steve] Playing media: intro for 2 players."), out);

        // An unregistered id yields only the error; with no "<-" line in the output, no player was
        // sent a message.
        out = console("as Steve playvideo @a demo:missing");
        assertTrue(out.startsWith("[Steve] ERROR Media not found."), out);
        assertFalse(out.contains("<-"), out);
    }

    @Test
    void mediaIsLookedUpByIdThenUrlThenFileThenBaseNameThenAudio() throws IOException {
        // Registers three ids under the namespace order: one whose file is written, one whose path
        // is an https URL, and one whose file is never written.
        write("datapacks/data/order/videos.json", "{\"intro\": {\"path\": \"order/videos/intro.mp4\"}, \"web\": {\"path\": \"https://cdn.example/w.mp4\"},"
                + " \"gone\": {\"path\": \"order/videos/gone.mp4\"}}");
        write("datapacks/data/order/videos/intro.mp4", "v");
        write("play/video/clip", "exact");
        write("play/video/clip.webm", "base");
        write("play/video/Trailer.mp4", "v");
        write("play/video/both.mp4", "v");
        write("play/audio/both.ogg", "a");
        write("play/audio/song.ogg", "a");
        write("play/audio/my.song.ogg", "a");
        // Reload reads the videos.json files into the registry that the order ids are looked up
        // in.
        console("join Steve 0 0 0 0 0", "playvideo reload");

        assertTrue(played("order:intro").contains("url=server://datapacks/data/order/videos/intro.mp4,"));
        // A registered path that is already a URL is sent as it stands.
        assertTrue(played("order:web").contains("url=https://cdn.example/w.mp4,"));
        // An id that is registered but whose file is absent gets its own error naming the id, not
        // the generic one.
        assertTrue(played("order:gone").contains("[Steve] ERROR Video file does not exist in the datapack: order:gone"));
        // Text with a scheme and a host, matching no id, is passed on unchanged.
        assertTrue(played("rtsp://cam.example/live").contains("url=rtsp://cam.example/live,"));
        // The extensionless file clip matches exactly, so clip.webm, which would only be a
        // base-name match, is not chosen.
        assertTrue(played("clip").contains("url=server://play/video/clip,"));
        // No file is named trailer, but the base name of Trailer.mp4 matches regardless of case.
        assertTrue(played("trailer").contains("url=server://play/video/Trailer.mp4,"));
        // both.mp4 wins over both.ogg because the video folder is searched before the audio one.
        assertTrue(played("both").contains("url=server://play/video/both.mp4,"));
        // song exists only in play/audio, and playvideo still falls back to it.
        assertTrue(played("song").contains("url=server://play/audio/song.ogg,"));
        // An unknown name under a known namespace gets the generic not-found error.
        assertTrue(played("order:nothing").contains("[Steve] ERROR Media not found."));
        // Dropping .ogg from my.song.ogg leaves my.song, so a name that itself contains a dot
        // still matches by base name.
        assertTrue(console("as Steve playaudio speaker spawn 5 0 5 my.song").contains("[Steve] Altavoz creado correctamente."));
        assertEquals("server://play/audio/my.song.ogg", entities(AudioSpeakerEntity.class).get(0).getUrl());
    }

    @Test
    void validatorTakesOnlyAbsoluteUrlsWithAHost() {
        assertTrue(ResourceValidator.isValidVideoURL("rtsp://cam.example/live"));
        assertTrue(ResourceValidator.isValidVideoURL("server://play/video/a.mp4"));
        // demo:trailer parses as an opaque URI with the scheme demo and no host; intro.mp4 has no
        // scheme, and the empty string has neither.
        assertFalse(ResourceValidator.isValidVideoURL("demo:trailer"));
        assertFalse(ResourceValidator.isValidVideoURL("intro.mp4"));
        assertFalse(ResourceValidator.isValidVideoURL(""));
        // The space makes the URI constructor throw, and the validator turns that into false.
        assertFalse(ResourceValidator.isValidVideoURL("rtsp://cam example/live"));
    }

    @Test
    void stopVideoSendsAStop() throws IOException {
        String out = console("join Steve 0 0 0 0 0", "stopvideo Steve");
        // The stop reaches Steve, the handler reports that no client is present, and then the
        // console gets the player count.
        assertTrue(out.contains("[Steve] <- StopVideoMessage[]\nStop video signal received on server (no client present).\n[Server] Stopped video for 1 players."), out);
    }

    @Test
    void reloadVideoLoadsDatapacksOnlyWithFolderAndJsonAndMakesFolders() throws IOException {
        // Sets up four layouts: both has json and a videos folder, jsononly has json alone,
        // folderonly has a folder alone, and packed sits one level deeper inside a pack folder.
        write("datapacks/data/both/videos.json", "{\"clip\": {\"path\": \"both/videos/clip.mp4\"}}");
        Files.createDirectories(world.resolve("datapacks/data/both/videos"));
        write("datapacks/data/jsononly/videos.json", "{\"clip\": {\"path\": \"x.mp4\"}}");
        Files.createDirectories(world.resolve("datapacks/data/folderonly/videos"));
        write("datapacks/pack/data/packed/videos.json", "{\"clip\": {\"path\": \"pack/data/packed/videos/clip.mp4\"}}");
        Files.createDirectories(world.resolve("datapacks/pack/data/packed/videos"));
        // With play/video deleted, the last check shows that reload creates it again.
        Files.delete(world.resolve("play/video"));

        String out = console("playvideo reload");
        // The reported count equals the registry size after the reload.
        assertTrue(out.contains("[Server] Successfully reloaded! Found " + VideoDatapackLoader.getVideoRegistry().size() + " registered datapack video(s)."), out);
        assertEquals("both:clip", VideoDatapackLoader.getVideo("both:clip").namespacePath());
        // A videos.json without its videos folder registers nothing.
        assertNull(VideoDatapackLoader.getVideo("jsononly:clip"));
        // A namespace inside datapacks/pack/data is found as well.
        assertEquals("packed:clip", VideoDatapackLoader.getVideo("packed:clip").namespacePath());
        assertTrue(Files.isDirectory(world.resolve("play/video")));
    }

    @Test
    void playAudioSendsAudioFromPlayAudioOnly() throws IOException {
        // intro exists only as a video, so playaudio cannot find it, because audio is looked up in
        // play/audio alone.
        write("play/audio/song.ogg", "a");
        write("play/video/intro.mp4", "v");
        String out = console("join Steve 0 0 0 0 0", "as Steve playaudio Steve song 30");
        assertTrue(out.contains("[Steve] <- PlayAudioMessage[startMilliseconds=0, url=server://play/audio/song.ogg, volume=30, httpPort="), out);
        assertTrue(out.contains("Playing external audio on server fallback: server://play/audio/song.ogg with volume: 30"), out);
        assertTrue(out.contains("[Steve] Playing audio: song for 1 players."), out);
        assertTrue(console("as Steve playaudio Steve intro").contains("[Steve] ERROR Audio not found."));
        // A copy a player sends to the server is dropped, not played there.
        ServerPlayer steve = server.getServer().getLevel().players.get(0);
        // The context names Steve as sender, as for a packet arriving from a player, and handling
        // it prints nothing.
        assertEquals("", printed(() -> PacketHandler.CHANNEL.handle(new PlayAudioMessage(0, "https://x.example/a.ogg", 30, 1), new NetworkEvent.Context(steve))));
    }

    @Test
    void stopAudioSendsAStop() throws IOException {
        String out = console("join Steve 0 0 0 0 0", "stopaudio @a");
        // The whole exact text is matched, including StopAudioMessage printed with no brackets.
        assertTrue(out.contains("[Steve] <- StopAudioMessage\nStop audio message received on server (no client present).\n[Server] Stopped audio for 1 players."), out);
    }

    @Test
    void reloadAudioReportsTheCount() throws IOException {
        // Audio reload uses the same layout as video: audios.json beside an audios folder, both
        // directly under datapacks/data and inside a pack folder.
        write("datapacks/data/tunes/audios.json", "{\"theme\": {\"path\": \"tunes/audios/theme.ogg\"}}");
        Files.createDirectories(world.resolve("datapacks/data/tunes/audios"));
        write("datapacks/pack/data/packedtunes/audios.json", "{\"theme\": {\"path\": \"pack/data/packedtunes/audios/theme.ogg\"}}");
        Files.createDirectories(world.resolve("datapacks/pack/data/packedtunes/audios"));
        String out = console("playaudio reload");
        // filePath keeps the path exactly as the json wrote it.
        assertEquals("tunes/audios/theme.ogg", AudioDatapackLoader.getAudio("tunes:theme").filePath());
        assertEquals("pack/data/packedtunes/audios/theme.ogg", AudioDatapackLoader.getAudio("packedtunes:theme").filePath());
        assertTrue(out.contains("[Server] Successfully reloaded! Found " + AudioDatapackLoader.getAudioRegistry().size() + " registered datapack audio(s)."), out);
    }

    @Test
    void mediaArgumentsSuggestIdsAndFileNames() throws IOException {
        // The datapack id sugg:Trailer and two file names give the suggestions something to match.
        write("datapacks/data/sugg/videos.json", "{\"Trailer\": {\"path\": \"sugg/videos/t.mp4\"}}");
        Files.createDirectories(world.resolve("datapacks/data/sugg/videos"));
        write("play/video/teaser.mp4", "v");
        write("play/audio/theme.ogg", "a");
        console("join Steve 0 0 0 0 0", "playvideo reload");

        // T matches teaser and theme, ignoring case and dropping extensions, from both media
        // folders. sugg:Trailer does not start with T, so it is left out.
        assertTrue(console("tab Steve playvideo @a T").contains("[Steve] suggestions: teaser, theme\n"));
        // Typing sugg:t completes to the registered id with its own case kept.
        assertTrue(console("tab Steve playvideo canvas queue sugg:t").contains("[Steve] suggestions: sugg:Trailer\n"));
        // Speaker set suggests from play/audio only, so teaser is absent.
        assertTrue(console("tab Steve playaudio speaker set t").contains("[Steve] suggestions: theme\n"));
    }

    @Test
    void clientFallbackTellsExternalFromLocalUrls() throws IOException {
        console("join Steve 0 0 0 0 0");
        ServerPlayer steve = server.getServer().getLevel().players.get(0);
        // With no client, sending prints the fallback line, and demo:clip has no host, so it is
        // reported as local.
        String out = printed(() -> PacketHandler.sendTo(new PlayVideoMessage(0, "demo:clip", 10, false, 1), steve));
        assertTrue(out.endsWith("Playing local video on server fallback: demo:clip with volume: 10\n"), out);
        // The audio message prints no such fallback line; the output ends with the delivered
        // message itself.
        out = printed(() -> PacketHandler.sendTo(new PlayAudioMessage(0, "plain", 10, 1), steve));
        assertTrue(out.endsWith("httpPort=1]\n"), out);
    }

    @Test
    void playersBelowLevelTwoCannotUseTheCommands() throws IOException {
        // The last join argument gives Guest level 1. Each command's requirement then fails, so
        // the dispatcher treats the command as absent and tab finds nothing beginning with play.
        String out = console("join Guest 0 0 0 0 0 1", "as Guest playvideo reload", "as Guest stopaudio @a", "tab Guest play");
        assertTrue(out.contains("[Guest] ERROR Unknown or incomplete command\n[Guest] ERROR Unknown or incomplete command\n[Guest] suggestions: \n"), out);
    }

    @Test
    void deriveFilePathNeedsExactlyOneColon() {
        // demo:trailer splits at its one colon into data/demo/videos/trailer.mp4; a text with two
        // colons or none throws.
        assertEquals("data/demo/videos/trailer.mp4", VideoDatapackLoader.deriveFilePath("demo:trailer"));
        assertThrows(IllegalArgumentException.class, () -> VideoDatapackLoader.deriveFilePath("a:b:c"));
        assertThrows(IllegalArgumentException.class, () -> VideoDatapackLoader.deriveFilePath("trailer"));
    }
}
