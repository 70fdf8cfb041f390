/*
 * Sets up a MicroEmulator device with no window, so MIDP images, canvases and record stores work
 * in a plain JVM, and gives the tests helpers. count reads pixels of an image. ride and states
 * step a started RaceCanvas in 40 ms frames with no key held. body finds the player in
 * RacingGame's object data. setUp must run before any of them.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator's device up with no window, as its Headless launcher does, with record stores in memory. */
final class Host {
    /**
     * Set only after initialisation succeeds, so a later call returns at once, while a failed
     * setup is tried again.
     */
    private static boolean ready;

    static synchronized void setUp() {
        if (Host.ready) {
            return;
        }
        // The context supplies the display, input, fonts and resource lookup that the emulator
        // asks for.
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return this.displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return this.inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return this.fontManager;
            }

            // Resources the emulator asks for by name come from the test class path through Host's
            // class loader.
            public InputStream getResourceAsStream(final String name) {
                return Host.class.getResourceAsStream(name);
            }

            // Returns false, so no URL is ever opened.
            public boolean platformRequest(final String url) {
                return false;
            }
        };
        // "--rms memory" keeps record stores such as the ghost in memory for the JVM's lifetime,
        // which is why MenuTest deletes it before each test.
        new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        Host.ready = true;
    }

    /** the number of pixels of the colour rgb in the image */
    static int count(final Image image, final int rgb) {
        // getRGB fills ARGB ints.
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < pixels.length; ++i) {
            // The mask drops the alpha byte, so rgb is compared as 0xRRGGBB.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                ++n;
            }
        }
        return n;
    }

    /** rides a started run for frames of 40 ms or until it ends; its last state */
    static int ride(final RaceCanvas canvas, final int frames) {
        // Starts at 0, so the loop runs even with no step taken yet. It stops early once step
        // returns -1, the end of the run.
        int state = 0;
        for (int frame = 0; frame < frames && state != -1; ++frame) {
            state = canvas.step(40, 0);
        }
        return state;
    }

    /** the states a started run passes through from state from until it reaches until, within frames of 40 ms */
    static String states(final RaceCanvas canvas, final int from, final int until, final int frames) {
        // Each change is appended as a space and the new state, e.g. " 1 3 5 7 -1".
        final StringBuffer states = new StringBuffer();
        int state = from;
        // from stands for the state before the first step and is never listed. The loop ends once
        // until is reached or frames run out.
        for (int frame = 0; frame < frames && state != until; ++frame) {
            final int previous = state;
            state = canvas.step(40, 0);
            if (state != previous) {
                states.append(' ').append(state);
            }
        }
        return states.toString();
    }

    /** the player's body in RacingGame.objectData */
    static int body() {
        // The offset of the player's object in objectData. Tests read its fields at +3, +4, +5 and
        // +12.
        return RacingGame.objectOffsets[RacingGame.playerIndex];
    }
}
