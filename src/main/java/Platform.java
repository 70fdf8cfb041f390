import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/** The device as RacingGame sees it: the canvas it draws into and the bundled resources. */
public final class Platform {
    public static Canvas canvas;

    public static int getWidth() {
        return Platform.canvas.getWidth();
    }

    public static int getHeight() {
        return Platform.canvas.getHeight();
    }

    /** the bytes of the class-path resource /res/id, or null where there is none */
    public static byte[] loadResource(final int id) {
        final InputStream in = Platform.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        catch (Exception ex) {
            return null;
        }
        return out.toByteArray();
    }
}
