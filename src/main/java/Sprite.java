import javax.microedition.lcdui.Graphics;

/**
 * Animated sprites drawn from plain rectangles. The data, as loadData reads it from a resource of
 * big-endian shorts: the number of animations, then for each animation its number of frames and a
 * record of six shorts a frame: duration in ms, palette colour, x, y, width, height.
 */
public final class Sprite {
    private final short[] data;
    private final boolean repeat;
    private int animation;
    private int frame;
    private int time;
    public int loopCount;

    public Sprite(final short[] data, final boolean repeat) {
        this.data = data;
        this.repeat = repeat;
        this.setAnimation(0);
    }

    public static short[] loadData(final int id) {
        final byte[] bytes = Platform.loadResource(id);
        final short[] data = new short[bytes.length / 2];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (short)(bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xFF);
        }
        return data;
    }

    /** picks animation n, from its first frame */
    public void setAnimation(final int n) {
        int offset = 1;
        for (int i = 0; i < n; ++i) {
            offset += 1 + 6 * this.data[offset];
        }
        this.animation = offset;
        this.frame = 0;
        this.time = 0;
        this.loopCount = 0;
    }

    /** advances the frames by their durations; a sprite that does not repeat holds its last frame */
    public void update(final int ms) {
        if (!this.repeat && this.loopCount > 0) {
            return;
        }
        this.time += ms;
        int offset;
        while (this.time >= this.data[offset = this.getFrameOffset()]) {
            this.time -= this.data[offset];
            if (++this.frame == this.data[this.animation]) {
                ++this.loopCount;
                if (!this.repeat) {
                    this.frame = this.data[this.animation] - 1;
                    return;
                }
                this.frame = 0;
            }
        }
    }

    /** the index in getFrameData() of the current frame's record */
    public int getFrameOffset() {
        return this.animation + 1 + 6 * this.frame;
    }

    public short[] getFrameData() {
        return this.data;
    }

    public void draw(final Graphics graphics, final int x, final int y) {
        final int offset = this.getFrameOffset();
        graphics.setColor(RacingGame.paletteColors[this.data[offset + 1]] >>> 8);
        graphics.fillRect(x + this.data[offset + 2], y + this.data[offset + 3], this.data[offset + 4], this.data[offset + 5]);
    }

    public static void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int n) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
