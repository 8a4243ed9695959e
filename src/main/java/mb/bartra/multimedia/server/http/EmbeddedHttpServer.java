/*
 * Serves media files from the world folder over HTTP so clients can fetch them by URL. start
 * stores the world directory that every handler reads, creates play/video and play/audio under it,
 * and binds the first free port counting up from 25580. It then registers three path prefixes.
 * Each handler turns the request path into a file and hands it to serveFile, which sends the whole
 * file or one byte range. getActivePort reports the bound port, and stop releases it.
 */
package mb.bartra.multimedia.server.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mb.bartra.multimedia.server.ServerMultimediaManager;

public class EmbeddedHttpServer {

    /**
     * Null until start binds a port, and null again after stop; stop checks it so that nothing
     * happens when no server is running.
     */
    private static HttpServer server;
    /**
     * Holds the default until a bind succeeds, then the port actually bound; stop does not reset
     * it.
     */
    private static int activePort = 25580;
    /**
     * The handlers read this on each request, so files resolve against the directory given to the
     * latest start call.
     */
    private static Path worldPath;
    /**
     * Matches one range with either end optional, such as bytes=0-499, bytes=500- or bytes=-200; a
     * list such as bytes=0-1,5-9 does not match, so it gets the whole file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public static void start(Path worldDir) {
        worldPath = worldDir;
        
        // A failure to create either folder is only logged; the server still starts, and requests
        // under that folder then get 404.
        Path worldVideosDir = worldPath.resolve("play").resolve("video");
        if (!Files.exists(worldVideosDir)) {
            try {
                Files.createDirectories(worldVideosDir);
                ServerMultimediaManager.LOGGER.info("Created play/video directory in world folder: " + worldVideosDir.toAbsolutePath());
            } catch (IOException e) {
                ServerMultimediaManager.LOGGER.error("Failed to create play/video directory: " + e.getMessage());
            }
        }

        Path worldAudioDir = worldPath.resolve("play").resolve("audio");
        if (!Files.exists(worldAudioDir)) {
            try {
                Files.createDirectories(worldAudioDir);
                ServerMultimediaManager.LOGGER.info("Created play/audio directory in world folder: " + worldAudioDir.toAbsolutePath());
            } catch (IOException e) {
                ServerMultimediaManager.LOGGER.error("Failed to create play/audio directory: " + e.getMessage());
            }
        }

        // Tries ports 25580 to 25599, moving on each time binding throws, so the port can differ
        // between runs and must be read from getActivePort.
        int port = 25580;
        int maxTries = 20;
        int attempt = 0;
        
        while (attempt < maxTries) {
            try {
                server = HttpServer.create(new InetSocketAddress(port), 0);
                activePort = port;
                break;
            } catch (IOException e) {
                ServerMultimediaManager.LOGGER.warn("Port " + port + " is busy, trying next one...");
                port++;
                attempt++;
            }
        }

        // With no port bound, no contexts are created and activePort keeps its previous value.
        if (server == null) {
            ServerMultimediaManager.LOGGER.error("Failed to start Embedded HTTP Server: no free ports found.");
            return;
        }

        server.createContext("/play/video/", exchange -> {
            try {
                String pathStr = exchange.getRequestURI().getPath();
                // Contexts match by prefix, so a bare /play/video/ leaves an empty name; that
                // resolves to the folder itself, which serveFile answers with 404.
                String filename = pathStr.substring("/play/video/".length());
                
                // Removes every '..', forward slash and backslash so the name stays one path
                // element; for example /play/video/clips/intro.mp4 looks up clipsintro.mp4.
                filename = filename.replace("..", "").replace("/", "").replace("\\", "");
                Path file = worldPath.resolve("play").resolve("video").resolve(filename);
                serveFile(exchange, file);
            } catch (Exception e) {
                ServerMultimediaManager.LOGGER.error("Error serving world-relative video: " + e.getMessage());
                // Failures before headers go out, such as an I/O error or a Range number too large
                // for a long, become a 500 with no body; if headers were already sent, this second
                // send throws and is ignored.
                try { exchange.sendResponseHeaders(500, -1); } catch (IOException ignored) {}
                exchange.close();
            }
        });

        server.createContext("/play/audio/", exchange -> {
            try {
                String pathStr = exchange.getRequestURI().getPath();
                String filename = pathStr.substring("/play/audio/".length());
                
                // Same stripping as the video handler, resolved under play/audio.
                filename = filename.replace("..", "").replace("/", "").replace("\\", "");
                Path file = worldPath.resolve("play").resolve("audio").resolve(filename);
                serveFile(exchange, file);
            } catch (Exception e) {
                ServerMultimediaManager.LOGGER.error("Error serving world-relative audio: " + e.getMessage());
                try { exchange.sendResponseHeaders(500, -1); } catch (IOException ignored) {}
                exchange.close();
            }
        });

        server.createContext("/datapacks/", exchange -> {
            try {
                String pathStr = exchange.getRequestURI().getPath();
                String subPath = pathStr.substring("/datapacks/".length());
                
                // Sub folders are allowed here, so /datapacks/pack/clip.mp4 is served from that
                // path. Any '..' is refused with 403 instead of being stripped.
                if (subPath.contains("..")) {
                    exchange.sendResponseHeaders(403, -1);
                    exchange.close();
                    return;
                }
                
                Path datapacksDir = worldPath.resolve("datapacks").normalize();
                Path file = datapacksDir.resolve(subPath).normalize();
                // An absolute sub path would otherwise escape the datapacks folder
                if (!file.startsWith(datapacksDir)) {
                    exchange.sendResponseHeaders(403, -1);
                    exchange.close();
                    return;
                }
                serveFile(exchange, file);
            } catch (Exception e) {
                ServerMultimediaManager.LOGGER.error("Error serving datapack video: " + e.getMessage());
                try { exchange.sendResponseHeaders(500, -1); } catch (IOException ignored) {}
                exchange.close();
            }
        });

        // A cached pool lets several downloads stream at once on separate threads; without an
        // executor, HttpServer runs every handler on the single thread that start() creates.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ServerMultimediaManager.LOGGER.info("Embedded HTTP Server started successfully on port " + activePort);
    }

    public static void stop() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for open exchanges; clearing the
            // field lets a later start create a fresh server.
            server.stop(0);
            server = null;
            ServerMultimediaManager.LOGGER.info("Embedded HTTP Server stopped.");
        }
    }

    public static int getActivePort() {
        return activePort;
    }

    /**
     * Sends the whole file with status 200 and an exact length, or with 206 only the bytes of a
     * single "bytes=first-last" range (either end may be left out), or 416 when that range lies
     * past the end; a missing path or a directory gets 404 with no body.
     */
    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        // A missing path or a directory falls to the 404 branch.
        if (Files.exists(file) && !Files.isDirectory(file)) {
            long length = Files.size(file);
            // The platform guesses the type; when it cannot tell, the generic binary type is sent.
            String contentType = Files.probeContentType(file);
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");

            long start = 0;
            long end = length - 1;
            // String.valueOf turns a missing header into the text "null", which fails the match,
            // so no header gives a full 200 response.
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            // The request bytes=- matches with both groups empty and is treated as having no
            // range.
            boolean partial = range.matches() && !(range.group(1).isEmpty() && range.group(2).isEmpty());
            if (partial) {
                // A suffix counts back from the end: with length 1000, bytes=-100 gives 900 to
                // 999, and a suffix longer than the file starts at 0.
                if (range.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(range.group(2)));
                } else {
                    // An end that is missing or too large is cut to the last byte: with length
                    // 1000, both bytes=500-2000 and bytes=500- give 500 to 999.
                    start = Long.parseLong(range.group(1));
                    if (!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
                }
                // True for bytes=1200- on a 1000 byte file, for a reversed range such as
                // bytes=9-3, for bytes=-0, and for any range on an empty file, where end is -1.
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            
            // The exact count is declared before any body is written; an empty file gives 0, which
            // HttpServer treats as a chunked body.
            exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
            
            try (InputStream is = Files.newInputStream(file);
                 OutputStream os = exchange.getResponseBody()) {
                
                is.skipNBytes(start);
                long remaining = end - start + 1;
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Each read is capped by what is left, so no bytes past end are sent; an early end
                // of file also stops the loop.
                while (remaining > 0 && (bytesRead = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                    os.write(buffer, 0, bytesRead);
                    remaining -= bytesRead;
                }
            }
            exchange.close();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }
}
