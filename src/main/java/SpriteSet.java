import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites read from /spr, and an animated copy of one of them. /spr: a byte count of shared
 * sheets, the sheets (GMIDlet.readImage), a short count of sprites, then per sprite its sheet
 * index byte, frame width and height bytes, an animation count byte and per animation a frame
 * count byte and the frame numbers.
 */
public final class SpriteSet {
    public static SpriteSet[] sprites;
    private static Image[] sheets;

    private int sheetIndex;
    private Image sheet;
    public int width, height;
    private byte[][] animations;

    private int animation;
    private boolean loop;
    public int frame;

    public static final void setup(int sheetCount) {
        sheets = new Image[sheetCount];
    }

    public static final void readShared(DataInputStream in) throws IOException {
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = GMIDlet.readImage(in, -1);
        }
    }

    public static final void allocate(int count) {
        sprites = new SpriteSet[count];
    }

    public final void read(DataInputStream in) throws IOException {
        sheetIndex = in.readByte();
        width = in.readByte();
        height = in.readByte();
        animations = new byte[in.readByte()][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new byte[in.readByte()];
            in.readFully(animations[i]);
        }
    }

    /**
     * Gives sprite i its sheet.
     */
    public static final void prepare(int i) {
        sprites[i].sheet = sheets[sprites[i].sheetIndex];
    }

    /**
     * Every sprite holds its own sheet now, so the shared list is let go.
     */
    public static final void finishLoading() {
        sheets = null;
    }

    /**
     * An animated copy that shares the sheet and frames of sprite id.
     */
    public static final SpriteSet copyOf(int id) {
        SpriteSet source = sprites[id];
        SpriteSet copy = new SpriteSet();
        copy.sheet = source.sheet;
        copy.width = source.width;
        copy.height = source.height;
        copy.animations = source.animations;
        return copy;
    }

    public final void setAnimation(int animation, boolean loop) {
        this.animation = animation;
        this.loop = loop;
    }

    /**
     * Starts animation at the given frame.
     */
    public final void setFrame(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
    }

    /**
     * One frame on. A looping animation wraps; another stops on its length, one past its last
     * frame.
     */
    public final void update() {
        int length = animations[animation].length;
        if (++frame >= length) {
            frame = loop ? 0 : length;
        }
    }

    /**
     * Draws the current frame with its bottom centre at x, y.
     */
    public final void draw(int x, int y) {
        byte[] frames = animations[animation];
        int cell = frames[Math.min(frame, frames.length - 1)];
        int cols = sheet.getWidth() / width;
        GMIDlet.graphics.drawRegion(sheet, cell % cols * width, cell / cols * height, width, height, 0, x, y,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
