package mb.bartra.multimedia.server.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells a direct full URL apart from a datapack id or a local file name.
 */
public class ResourceValidator {

    /**
     * True for an absolute URL with a scheme and a host, such as "rtsp://cam.example/live";
     * false for an id such as "demo:trailer", a plain name such as "intro.mp4", or unparsable text.
     */
    public static boolean isValidVideoURL(String url) {
        try {
            URI uri = new URI(url);
            // A missing scheme or host gives null: "demo:trailer" has a scheme but no host, and
            // "intro.mp4" has neither.
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (URISyntaxException e) {
            // Text that cannot be parsed, such as a space inside the host, gives false here
            // instead of an exception.
            return false;
        }
    }
}
