/*
 * Drives the playaudio speaker subcommands through console lines and checks the audio speaker
 * entities they create. A speaker is placed at a typed position or where a player looks. After
 * that, set, queue, skip, clear, playlist and remove each act on the speaker the player looks at.
 * Media-ended reports move a speaker through its queue only when they name its current URL.
 */
package mb.bartra.multimedia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mb.bartra.multimedia.server.entity.AudioSpeakerEntity;

/** Steve's eyes, at (2 1.62 12) looking to -z, meet a speaker placed at (2 1.5 5). */
class SpeakerTest extends ServerTest {
    private static final String SONG = "server://play/audio/song.ogg";
    private static final String THEME = "server://play/audio/theme.ogg";
    private static final String INTRO = "server://play/audio/intro.ogg";

    @BeforeEach
    void mediaAndPlayer() throws IOException {
        write("play/audio/song.ogg", "a");
        write("play/audio/theme.ogg", "a");
        write("play/audio/intro.ogg", "a");
        console("join Steve 2 0 12 180 0");
    }

    /**
     * Returns the first audio speaker in the level's entity list.
     */
    private AudioSpeakerEntity speaker() {
        return entities(AudioSpeakerEntity.class).get(0);
    }

    @Test
    void spawnPlacesASpeakerAtAPositionOrWhereThePlayerLooks() throws IOException {
        // The position comes first, then the media, min radius 3, max radius 12 and volume 80;
        // with no repetitions given, the speaker records 0.
        String out = console("as Steve playaudio speaker spawn 2 1.5 5 song 3 12 80 true");
        // Unlike a canvas, which sits midway between two corners, the speaker stands exactly at
        // the typed point.
        assertTrue(out.contains("[Steve] <- SpawnEntity[id=" + speaker().getId() + ", type=servermultimediamanager:audio_speaker, position=(2.0, 1.5, 5.0)]"), out);
        assertTrue(out.contains("[Steve] Altavoz creado correctamente."), out);
        assertEquals(SONG, speaker().getUrl());
        assertTrue(speaker().isPlaying());
        assertEquals(3F, speaker().getMinRadius());
        assertEquals(12F, speaker().getMaxRadius());
        assertEquals(80, speaker().getVolume());
        assertEquals(0, speaker().getRepetitions());

        // With no position typed, the speaker goes where Rex's gaze meets the ground, 30 degrees
        // down from eye height 1.62 along +z: x 10, z 1.62·√3 ≈ 2.806.
        console("join Rex 10 0 0 0 30", "as Rex playaudio speaker spawn theme 4");
        AudioSpeakerEntity looked = entities(AudioSpeakerEntity.class).get(1);
        assertEquals(10, looked.position().f_82479_, 1e-4);
        assertEquals(1.62 * Math.sqrt(3), looked.position().f_82481_, 1e-4);
        assertEquals(THEME, looked.getUrl());
        assertEquals(4F, looked.getMinRadius());
        // Only a min radius of 4 was typed, and the max comes out as 15.
        assertEquals(15F, looked.getMaxRadius());

        // A spawn with no media leaves the speaker with an empty URL and not playing.
        console("as Rex playaudio speaker spawn");
        assertEquals("", entities(AudioSpeakerEntity.class).get(2).getUrl());
        assertFalse(entities(AudioSpeakerEntity.class).get(2).isPlaying());
        // Sky looks upward, so there is no spot to place the speaker.
        assertTrue(console("join Sky 0 0 0 0 -30", "as Sky playaudio speaker spawn")
                .contains("[Sky] ERROR No estás mirando a ningún bloque o entidad para colocar el altavoz."));
        assertTrue(console("as Steve playaudio speaker spawn 0 0 0 nothing").contains("[Steve] ERROR Media not found."));
        // The failed spawns added nothing, so three speakers remain.
        assertEquals(3, entities(AudioSpeakerEntity.class).size());
    }

    @Test
    void setPlaysMediaOnTheLookedAtSpeaker() throws IOException {
        console("as Steve playaudio speaker spawn 2 1.5 5");
        // The arguments are media, min radius, max radius, volume and repetitions.
        assertTrue(console("as Steve playaudio speaker set song 2 8 40 3").contains("[Steve] Medio del altavoz actualizado."));
        assertEquals(SONG, speaker().getUrl());
        assertTrue(speaker().isPlaying());
        assertEquals(2F, speaker().getMinRadius());
        assertEquals(8F, speaker().getMaxRadius());
        assertEquals(40, speaker().getVolume());
        assertEquals(3, speaker().getRepetitions());
        // The console cannot look at anything, so set finds no speaker and reports that.
        assertTrue(console("playaudio speaker set song").contains("[Server] ERROR No estás mirando a ningún altavoz de audio."));
    }

    @Test
    void queueSkipPlaylistAndClearWorkOnTheLookedAtSpeaker() throws IOException {
        // An idle speaker plays the first queued item at once, so song becomes current instead of
        // waiting.
        console("as Steve playaudio speaker spawn 2 1.5 5", "as Steve playaudio speaker queue song");
        assertEquals(SONG, speaker().getUrl());
        console("as Steve playaudio speaker queue theme", "as Steve playaudio speaker queue intro");
        // Playlist shows the current URL, then the queued items numbered from 1.
        assertTrue(console("as Steve playaudio speaker playlist").contains("[Steve] --- Cola del Altavoz ---\n"
                + "[Steve] Actual: " + SONG + "\n[Steve] [1] " + THEME + "\n[Steve] [2] " + INTRO + "\n"));
        assertTrue(console("as Steve playaudio speaker queue nothing").contains("[Steve] ERROR Media not found."));

        // Skip moves theme from the head of the queue into play and leaves intro queued.
        assertTrue(console("as Steve playaudio speaker skip").contains("[Steve] Siguiente audio reproducido."));
        assertEquals(THEME, speaker().getUrl());
        assertEquals(List.of(INTRO), speaker().queue);

        // Clear empties the URL, stops playback and drops the queue.
        assertTrue(console("as Steve playaudio speaker clear").contains("[Steve] Cola del altavoz limpiada."));
        assertEquals("", speaker().getUrl());
        assertFalse(speaker().isPlaying());
        assertTrue(speaker().queue.isEmpty());
    }

    @Test
    void removeDiscardsTheLookedAtSpeaker() throws IOException {
        console("as Steve playaudio speaker spawn 2 1.5 5");
        // Remove deletes the speaker in view; with it gone, a second remove finds nothing.
        assertTrue(console("as Steve playaudio speaker remove").contains("[Steve] Altavoz eliminado."));
        assertTrue(entities(AudioSpeakerEntity.class).isEmpty());
        assertTrue(console("as Steve playaudio speaker remove").contains("[Steve] ERROR No estás mirando a ningún altavoz de audio."));
    }

    @Test
    void mediaEndedMovesTheSpeakerOnOnlyWhileItPlaysTheEndedUrl() throws IOException {
        // song plays with theme queued behind it.
        console("as Steve playaudio speaker spawn 2 1.5 5 song", "as Steve playaudio speaker queue theme");
        int id = speaker().getId();
        // theme is only queued, so this report changes nothing.
        console("ended Steve " + id + " true " + THEME);
        assertEquals(SONG, speaker().getUrl());
        // song is current, so its end moves theme into play.
        console("ended Steve " + id + " true " + SONG);
        assertEquals(THEME, speaker().getUrl());
        // theme ends with the queue empty, so the speaker is cleared and stopped.
        console("ended Steve " + id + " true " + THEME);
        assertEquals("", speaker().getUrl());
        assertFalse(speaker().isPlaying());
    }
}
