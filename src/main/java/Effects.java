import javax.microedition.lcdui.Graphics;

/**
 * The sky, the road's colours and the short-lived pieces drawn over a ride: dust, debris, bursts,
 * boost streaks, the flip trail, the flash and the focus ring. Positions are RacingGame's world
 * coordinates (8 bits of fraction); speeds are world units a 40 ms physics step, as RacingGame's.
 */
public final class Effects {
    private static final int DUST = 1;
    private static final int DEBRIS = 2;
    private static final int BURST = 3;
    private static final int BOOST = 4;
    private static final int TRAIL = 5;
    // by type: pull downwards a step, growth of the radius over the life, drawn as a streak
    private static final int[] GRAVITY = { 0, -10, 87, 40, 0, 0 };
    private static final int[] GROWTH = { 0, 2, 0, 0, 0, 0 };
    private static final boolean[] STREAK = { false, false, false, true, true, false };
    private static final int[] DEBRIS_COLORS = { 9127187, 0, 5597999 };
    private static final int[] BURST_COLORS = { 16777215, 16729088 };
    private static final int[] BACKGROUND_COLORS = { 16777215, 15267071, 13162735, 11583712 };
    private static final int SKY = 8434400;
    private static final int HILLS = 6324896;
    private static final int MAX = 256;
    private static final int[] type = new int[MAX];
    private static final int[] x = new int[MAX];
    private static final int[] y = new int[MAX];
    private static final int[] vx = new int[MAX];
    private static final int[] vy = new int[MAX];
    private static final int[] age = new int[MAX];
    private static final int[] life = new int[MAX];
    private static final int[] size = new int[MAX];
    private static final int[] color = new int[MAX];
    private static int next;
    private static int seed = 1;
    private static int focusX;
    private static int focusY;
    private static int focusStrength;
    private static int focusMode;

    public static int getBackgroundColor(final int i) {
        return Effects.BACKGROUND_COLORS[i];
    }

    public static int getLineColor(final int i) {
        return 7032618;
    }

    /** clears the screen to the sky and draws a band of far hills that scrolls slower than the road */
    public static void drawBackground(final Graphics graphics, final int scrollX, final int scrollY, final int horizonOffset) {
        final int width = RacingGame.screenWidth;
        final int height = RacingGame.screenHeight;
        graphics.setColor(Effects.SKY);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Effects.HILLS);
        final int top = Math.max(height / 8, height * 3 / 8 + horizonOffset - scrollY / 4);
        for (int i = 0; i < width; i += 4) {
            final int n = i + scrollX / 4;
            final int hill = top - (2 * RacingGame.getSin(n * 2) + RacingGame.getSin(n * 5 + 300)) * height / 24576;
            graphics.fillRect(i, hill, 4, height - hill);
        }
    }

    public static void drawFlash(final Graphics graphics) {
        graphics.setColor(16777168);
        graphics.fillRect(0, 0, RacingGame.screenWidth, RacingGame.screenHeight);
    }

    public static void spawnDust(final int x, final int y, final int count) {
        for (int i = 0; i < count; ++i) {
            spawn(Effects.DUST, x + random(2560) - 1280, y + random(1280) - 1280, random(400) - 200, random(200), 600, 2560, 13158576);
        }
    }

    public static void updateDust(final int ms) {
        update(Effects.DUST, ms);
    }

    public static void drawDust(final Graphics graphics) {
        draw(graphics, Effects.DUST);
    }

    /** debris thrown up at a ground contact; kind picks its colour */
    public static void spawnParticles(final int x, final int y, final int count, final int kind) {
        for (int i = 0; i < count; ++i) {
            spawn(Effects.DEBRIS, x, y, random(1200) - 600, 600 + random(900), 700, 1536, Effects.DEBRIS_COLORS[kind]);
        }
    }

    public static void updateParticles(final int ms) {
        update(Effects.DEBRIS, ms);
    }

    public static void drawParticles(final Graphics graphics) {
        draw(graphics, Effects.DEBRIS);
    }

    /** twelve pieces flying out over spread (1024 a full turn) from angle */
    public static void spawnBurst(final int x, final int y, final int spread, final int angle, final int kind) {
        for (int i = 0; i < 12; ++i) {
            final int direction = angle + spread * i / 12;
            final int speed = 1000 + random(1000);
            spawn(Effects.BURST, x, y, RacingGame.getCos(direction) * speed >> 10, RacingGame.getSin(direction) * speed >> 10, 1000, 0, Effects.BURST_COLORS[kind]);
        }
    }

    public static void updateBursts(final int ms) {
        update(Effects.BURST, ms);
    }

    public static void drawBursts(final Graphics graphics) {
        draw(graphics, Effects.BURST);
    }

    /** streaks running ahead of a landing that boosts, faster and so longer for a larger strength */
    public static void spawnBoost(final int x, final int y, final int strength) {
        for (int i = 0; i < 4; ++i) {
            spawn(Effects.BOOST, x, y + (i - 2) * 1536, strength / 2 + random(500), 0, 500, 0, 16769024);
        }
    }

    public static void updateBoosts(final int ms) {
        update(Effects.BOOST, ms);
    }

    public static void drawBoosts(final Graphics graphics) {
        draw(graphics, Effects.BOOST);
    }

    /** one point of the flip trail, larger for more turns; it lasts eight frames of ms */
    public static void spawnTrail(final int x, final int y, final int turns, final int ms) {
        spawn(Effects.TRAIL, x, y, 0, 0, 8 * ms, turns * 2048, 16750848);
    }

    public static void updateTrails(final int ms) {
        update(Effects.TRAIL, ms);
    }

    /** (0, 0, 0, 0) clears the focus; strength -1 moves its point and keeps its strength */
    public static void setFocus(final int x, final int y, final int strength, final int mode) {
        Effects.focusX = x;
        Effects.focusY = y;
        if (strength != -1) {
            Effects.focusStrength = strength;
            Effects.focusMode = mode;
        }
    }

    public static void updateFocus(final int ms) {
        Effects.focusStrength = Math.max(0, Effects.focusStrength - 4 * ms);
    }

    /** the focus ring, its size from the strength and its colour from the mode, then the flip trail */
    public static void drawOverlay(final Graphics graphics) {
        if (Effects.focusStrength > 0) {
            final int radius = RacingGame.scaleWidth(Effects.focusStrength * 8);
            graphics.setColor(Effects.focusMode == 1 ? 16711680 : 16776960);
            graphics.drawArc(RacingGame.toScreenX(Effects.focusX) - radius, RacingGame.toScreenY(Effects.focusY) - radius, 2 * radius, 2 * radius, 0, 360);
        }
        draw(graphics, Effects.TRAIL);
    }

    private static int random(final int n) {
        Effects.seed = Effects.seed * -1644122275 + 1;
        return (Effects.seed >>> 8) % n;
    }

    private static void spawn(final int type, final int x, final int y, final int vx, final int vy, final int life, final int size, final int color) {
        final int i = Effects.next;
        Effects.next = (i + 1) % Effects.MAX;
        Effects.type[i] = type;
        Effects.x[i] = x;
        Effects.y[i] = y;
        Effects.vx[i] = vx;
        Effects.vy[i] = vy;
        Effects.age[i] = 0;
        Effects.life[i] = life;
        Effects.size[i] = size;
        Effects.color[i] = color;
    }

    /** moves and ages the live items of a type; an item is gone at the end of its life */
    private static void update(final int type, final int ms) {
        for (int i = 0; i < Effects.MAX; ++i) {
            if (Effects.type[i] == type && Effects.life[i] > 0) {
                Effects.x[i] += Effects.vx[i] * ms / 40;
                Effects.y[i] += Effects.vy[i] * ms / 40;
                Effects.vy[i] -= Effects.GRAVITY[type] * ms / 40;
                if ((Effects.age[i] += ms) >= Effects.life[i]) {
                    Effects.life[i] = 0;
                }
            }
        }
    }

    /** draws the live items of a type, fading into the sky with age */
    private static void draw(final Graphics graphics, final int type) {
        for (int i = 0; i < Effects.MAX; ++i) {
            if (Effects.type[i] == type && Effects.life[i] > 0) {
                int faded = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    final int from = Effects.color[i] >> shift & 0xFF;
                    faded |= from + ((Effects.SKY >> shift & 0xFF) - from) * Effects.age[i] / Effects.life[i] << shift;
                }
                graphics.setColor(faded);
                final int screenX = RacingGame.toScreenX(Effects.x[i]);
                final int screenY = RacingGame.toScreenY(Effects.y[i]);
                if (Effects.STREAK[type]) {
                    graphics.drawLine(screenX, screenY, RacingGame.toScreenX(Effects.x[i] - 3 * Effects.vx[i]), RacingGame.toScreenY(Effects.y[i] - 3 * Effects.vy[i]));
                }
                else {
                    final int radius = Math.max(1, RacingGame.scaleWidth(Effects.size[i] + Effects.size[i] * Effects.GROWTH[type] * Effects.age[i] / Effects.life[i]));
                    graphics.fillArc(screenX - radius, screenY - radius, 2 * radius, 2 * radius, 0, 360);
                }
            }
        }
    }
}
