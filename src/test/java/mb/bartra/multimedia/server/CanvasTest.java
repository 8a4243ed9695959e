/*
 * Drives the playvideo canvas subcommands through console lines and checks the video polygon
 * entities they leave in the level. Each test spawns a canvas and then acts on it through where a
 * player looks. The player facing the front edits the front face, and the one behind edits the
 * back. Queue, skip, clear and playlist each work on one face. A media-ended report moves a face
 * on only when it names the URL that face is playing.
 */
package mb.bartra.multimedia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mb.bartra.multimedia.server.entity.VideoPolygonEntity;

/** Steve stands before the canvas from (0 0 5) to (4 2 5) and sees its front; Alex stands behind it. */
class CanvasTest extends ServerTest {
    private static final String INTRO = "server://play/video/intro.mp4";
    private static final String CLIP = "server://play/video/clip.mp4";
    private static final String TRAILER = "server://play/video/trailer.mp4";

    @BeforeEach
    void mediaAndPlayers() throws IOException {
        // Writes the three files that the names intro, clip and trailer resolve to.
        write("play/video/intro.mp4", "v");
        write("play/video/clip.mp4", "v");
        write("play/video/trailer.mp4", "v");
        // The join arguments are x y z yaw pitch. Steve at (2 0 12) with yaw 180 looks toward -z,
        // and Alex at (2 0 -2) with yaw 0 looks toward +z, so they face the plane z = 5 from
        // opposite sides.
        console("join Steve 2 0 12 180 0", "join Alex 2 0 -2 0 0");
    }

    /**
     * Returns the first video polygon in the level's entity list, which is the only one in tests
     * that spawn a single canvas.
     */
    private VideoPolygonEntity canvas() {
        return entities(VideoPolygonEntity.class).get(0);
    }

    @Test
    void spawnPlacesACanvasBetweenTwoCornersOrWhereThePlayerLooks() throws IOException {
        // The two corners come first, then the media, the volume and a flag; with no repetitions
        // given, the front face records 0.
        String out = console("as Steve playvideo canvas spawn 0 0 5 4 2 5 intro 70 true");
        // The entity sits midway between the corners: ((0+4)/2, (0+2)/2, (5+5)/2) = (2, 1, 5).
        assertTrue(out.contains("[Steve] <- SpawnEntity[id=" + canvas().getId() + ", type=servermultimediamanager:video_polygon, position=(2.0, 1.0, 5.0)]"), out);
        assertTrue(out.contains("[Steve] Lienzo creado correctamente."), out);
        assertEquals(INTRO, canvas().getUrlFront());
        assertTrue(canvas().isPlayingFront());
        assertEquals(70, canvas().getVolumeFront());
        assertEquals(0, canvas().getRepetitionsFront());
        // A back face that was never given media holds the empty string, not null.
        assertEquals("", canvas().getUrlBack());

        // Looking 30 degrees down from 1.62 above the ground, the ground is hit 2.806 ahead.
        console("join Rex 10 0 0 0 30", "as Rex playvideo canvas spawn 10 2 0 clip 50 4 false");
        // Only the first corner was typed, so the second is where Rex's gaze meets the ground. Yaw
        // 0 keeps x at 10 and moves along +z, so the hit is (10, 0, 1.62·√3).
        VideoPolygonEntity looked = entities(VideoPolygonEntity.class).get(1);
        assertEquals(10F, looked.getP2X(), 1e-4);
        assertEquals(0F, looked.getP2Y(), 1e-4);
        assertEquals(1.62 * Math.sqrt(3), looked.getP2Z(), 1e-4);
        // Here 4 follows the volume 50 as the repetition count, and false makes the canvas
        // single-sided.
        assertEquals(4, looked.getRepetitionsFront());
        assertFalse(looked.isDual());

        // Pitch -30 tilts Sky's view upward, so the ray meets nothing and there is no second
        // corner.
        assertTrue(console("join Sky 0 0 0 0 -30", "as Sky playvideo canvas spawn 0 2 0")
                .contains("[Sky] ERROR No estás mirando a ningún bloque o entidad para el segundo punto."));
        // A bare console line has no player to cast a ray from, so the one-corner form is refused.
        assertTrue(console("playvideo canvas spawn 0 2 0").contains("[Server] ERROR Solo los jugadores pueden usar este comando con raycast."));
        assertTrue(console("as Steve playvideo canvas spawn 0 0 5 4 2 5 nothing").contains("[Steve] ERROR Media not found."));
        // Neither the raycast failures nor the unknown-media spawn added an entity, so only the
        // two successful canvases remain.
        assertEquals(2, entities(VideoPolygonEntity.class).size());
    }

    @Test
    void setPlaysMediaOnTheLookedAtFace() throws IOException {
        console("as Steve playvideo canvas spawn 0 0 5 4 2 5");
        // Steve faces the front, so set writes the front face with volume 40 and 2 repetitions.
        assertTrue(console("as Steve playvideo canvas set intro 40 2").contains("[Steve] Medio del lienzo (Cara Frontal) actualizado."));
        // Alex stands behind, so the same command lands on the back face, with repetitions again
        // recorded as 0.
        assertTrue(console("as Alex playvideo canvas set clip 30 true").contains("[Alex] Medio del lienzo (Cara Trasera) actualizado."));
        assertEquals(INTRO, canvas().getUrlFront());
        assertEquals(40, canvas().getVolumeFront());
        assertEquals(2, canvas().getRepetitionsFront());
        assertEquals(CLIP, canvas().getUrlBack());
        assertTrue(canvas().isPlayingBack());
        assertEquals(0, canvas().getRepetitionsBack());

        // Away stands far off the canvas, so there is nothing in view to set.
        assertTrue(console("join Away 50 0 50 0 0", "as Away playvideo canvas set intro").contains("[Away] ERROR No estás mirando a ningún lienzo de video."));
        assertTrue(console("as Steve playvideo canvas set nothing").contains("[Steve] ERROR Media not found."));
    }

    @Test
    void queueSkipPlaylistAndClearWorkOnTheLookedAtFace() throws IOException {
        // The front starts on intro, so both queued names wait behind it in the order given.
        console("as Steve playvideo canvas spawn 0 0 5 4 2 5 intro", "as Steve playvideo canvas queue clip", "as Steve playvideo canvas queue trailer");
        // Playlist prints a header naming the face, then the current URL, then the queued items
        // numbered from 1.
        assertTrue(console("as Steve playvideo canvas playlist").contains("[Steve] --- Cola del Lienzo (Cara Frontal) ---\n"
                + "[Steve] Actual: " + INTRO + "\n[Steve] [1] " + CLIP + "\n[Steve] [2] " + TRAILER + "\n"));

        // An idle back face plays a queued item at once.
        console("as Alex playvideo canvas queue clip");
        // Playing clip at once on the back leaves the back queue empty rather than also holding
        // clip.
        assertEquals(CLIP, canvas().getUrlBack());
        assertTrue(canvas().queueBack.isEmpty());

        // Skip moves the head of the front queue into play: clip replaces intro and only trailer
        // stays queued.
        assertTrue(console("as Steve playvideo canvas skip").contains("[Steve] Siguiente video reproducido (Cara Frontal)."));
        assertEquals(CLIP, canvas().getUrlFront());
        assertEquals(List.of(TRAILER), canvas().queueFront);

        // Clear empties the current URL, stops playback and drops the queue, but only on the
        // looked-at face, so the back keeps clip.
        assertTrue(console("as Steve playvideo canvas clear").contains("[Steve] Cola del lienzo (Cara Frontal) limpiada."));
        assertEquals("", canvas().getUrlFront());
        assertFalse(canvas().isPlayingFront());
        assertTrue(canvas().queueFront.isEmpty());
        assertEquals(CLIP, canvas().getUrlBack());
        // With nothing current, playlist prints (Ninguno) in place of a URL.
        assertTrue(console("as Steve playvideo canvas playlist").contains("[Steve] Actual: (Ninguno)\n"));
    }

    @Test
    void aSingleSidedCanvasIgnoresQueueAndSkipOnItsBack() throws IOException {
        // The trailing false makes this canvas single-sided, and Alex's queue on its back leaves
        // the back empty.
        console("as Steve playvideo canvas spawn 0 0 5 4 2 5 intro 100 1 false", "as Alex playvideo canvas queue clip");
        assertEquals("", canvas().getUrlBack());
        // Set still works on the back of a single-sided canvas, but the queue and skip after it
        // change nothing there.
        console("as Alex playvideo canvas set trailer", "as Alex playvideo canvas queue clip", "as Alex playvideo canvas skip");
        assertEquals(TRAILER, canvas().getUrlBack());
        assertTrue(canvas().queueBack.isEmpty());
        // Clear still reaches the back face and leaves the front's intro as it was.
        console("as Alex playvideo canvas clear");
        assertEquals("", canvas().getUrlBack());
        assertEquals(INTRO, canvas().getUrlFront());
    }

    @Test
    void removeDiscardsTheLookedAtCanvas() throws IOException {
        console("as Steve playvideo canvas spawn 0 0 5 4 2 5");
        // Remove deletes the canvas Steve looks at; with it gone, a second remove finds nothing in
        // view.
        assertTrue(console("as Steve playvideo canvas remove").contains("[Steve] Lienzo eliminado."));
        assertTrue(entities(VideoPolygonEntity.class).isEmpty());
        assertTrue(console("as Steve playvideo canvas remove").contains("[Steve] ERROR No estás mirando a ningún lienzo de video."));
    }

    @Test
    void mediaEndedMovesAFaceOnOnlyWhileItPlaysTheEndedUrl() throws IOException {
        // The front plays intro with clip queued, and the back plays trailer with an empty queue.
        console("as Steve playvideo canvas spawn 0 0 5 4 2 5 intro", "as Steve playvideo canvas queue clip", "as Alex playvideo canvas set trailer");
        int id = canvas().getId();
        // The ended line gives player, entity id, face (true for front, false for back) and the
        // finished URL. Clip is only queued, so this report is ignored and intro stays.
        console("ended Steve " + id + " true " + CLIP);
        assertEquals(INTRO, canvas().getUrlFront());
        // Naming the current URLs moves each face on: the front takes clip from its queue, and the
        // back has nothing queued, so it is cleared and stopped.
        console("ended Steve " + id + " true " + INTRO, "ended Alex " + id + " false " + TRAILER);
        assertEquals(CLIP, canvas().getUrlFront());
        assertEquals("", canvas().getUrlBack());
        assertFalse(canvas().isPlayingBack());
    }
}
