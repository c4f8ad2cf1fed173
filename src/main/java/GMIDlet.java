import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet of the G suite. Holds what the screens share: the key table read from /l, the fonts, the
 * images and the settings byte.
 */
public final class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static Display display;

    /**
     * Key codes by index: 0 left soft, 1 right soft, 3 fire, 7 up, 8 down, 9 left, 10 right, 11
     * accept and pause, 12 back, 14 '0'. Filled from /l.
     */
    public static byte[] keyMap = new byte[15];
    public static byte[] keys = keyMap;

    public static Graphics graphics;

    private static final Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
    };
    private static final int[] fontColors = {0xFFFFFF, 0xFFFF00, 0xFFFFFF};

    public static Image[] images;
    /**
     * Number of images in the group that starts at each index.
     */
    public static int[] imageGroupSizes;

    public static byte optionByte;
    /**
     * Resource with default settings; none is shipped.
     */
    public static String settingsResource;

    public GMIDlet() {
        instance = this;
    }

    public final void startApp() {
        display = Display.getDisplay(this);
        if (GameCanvas.instance == null) {
            // full screen, so the soft keys reach the canvas
            new GameCanvas().setFullScreenMode(true);
            GameCanvas.instance.startThread();
        }
    }

    public final void pauseApp() {
    }

    /**
     * Ends the game loop, whose thread then reports the MIDlet destroyed.
     */
    public final void destroyApp(boolean unconditional) {
        GameCanvas.instance.stopGame();
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static final void drawString(int font, String s, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.setColor(fontColors[font]);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * System fonts need no glyphs made ready before drawing.
     */
    public static final void prepareString(int font, String s) {
    }

    public static final void allocateImages(int count) {
        images = new Image[count];
        imageGroupSizes = new int[count];
    }

    /**
     * A group is a byte count followed by that many images, stored from index on.
     */
    public static final void readImages(DataInputStream in, Image[] target, int[] groupSizes, int index, int palette)
            throws IOException {
        int count = in.readByte();
        groupSizes[index] = count;
        for (int i = 0; i < count; i++) {
            target[index + i] = readImage(in, palette);
        }
    }

    /**
     * An image is a short length followed by that many bytes of PNG, drawn in its own colours
     * (every caller passes palette -1).
     */
    public static final Image readImage(DataInputStream in, int palette) throws IOException {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    public static final void drawImage(int index, int x, int y, int anchor) {
        drawImage(images[index], x, y, anchor);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final int imageHeight(int index) {
        return images[index].getHeight();
    }

    public static final int glyphSize(int index) {
        return images[index].getWidth();
    }

    /**
     * Draws cell (col, row) of the image cut into cols x rows cells, its top left at x, y.
     */
    public static final void drawGlyph(int index, int x, int y, int cols, int rows, int col, int row) {
        Image image = images[index];
        int w = image.getWidth() / cols;
        int h = image.getHeight() / rows;
        graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final boolean hasSettings() {
        return settingsResource != null;
    }

    public static final void readSettings(DataInputStream in) throws IOException {
        optionByte = in.readByte();
    }

    /**
     * Sets bit n of the option byte when value is not 0, clears it otherwise.
     */
    public static final void setOption(int n, int value) {
        if (value != 0) {
            optionByte |= 1 << n;
        } else {
            optionByte &= ~(1 << n);
        }
    }
}
