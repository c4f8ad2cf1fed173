import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of an ItemForm. Types: 0 selectable item, 1 text line or image, 2 wrapped text (split
 * by ItemForm.addAligned), 3 soft-key command, 4 image command, 8 selectable, 9 group of items
 * drawn side by side.
 */
public final class ScreenItem {
    public int type;
    /**
     * Text ids into GameCanvas.texts: the label, or the choices when there are more than one.
     */
    public int[] textIds;
    /**
     * A String, an Image, the form a command opens, the choices (Object[]) or a group's items.
     */
    public Object data;
    public ItemForm form;
    public int value;
    /**
     * Text id shown before the chosen value as "label: value", or -1.
     */
    public int labelId = -1;
    public int linkIndex = -1;
    public short choice;
    public byte font;
    public byte normalFont = 2;
    public byte selectedFont = 1;
    public int style;
    public boolean selectable = true;
    public boolean noBack;
    public int paddingX, paddingY;
    public int offsetX;
    public int leftMargin, topMargin;
    public short boundX, boundY, boundWidth, boundHeight;

    public ScreenItem(int type, int textId) {
        this(type, textId, null);
    }

    public ScreenItem(int type, int textId, Object data) {
        this(type, textId < 0 ? null : new int[]{textId}, data);
    }

    public ScreenItem(int type, int[] textIds, Object data) {
        this.type = type;
        this.textIds = textIds;
        this.data = data;
    }

    public final void setSelectedIndex(int index) {
        choice = (short) index;
    }

    public final boolean isSelectable() {
        return selectable && (type == 0 || type == 8 || type == 9);
    }

    /**
     * The text shown: the chosen value, prefixed by the label when labelId is set.
     */
    private String text() {
        String s = null;
        if (data instanceof String) {
            s = (String) data;
        } else if (data instanceof Object[]) {
            s = (String) ((Object[]) data)[choice];
        } else if (textIds != null) {
            s = GameCanvas.texts[textIds[textIds.length > 1 ? choice : 0]];
        }
        if (labelId >= 0) {
            s = new StringBuffer().append(GameCanvas.texts[labelId]).append(": ").append(s == null ? "" : s).toString();
        }
        return s;
    }

    public final int getWidth() {
        if (data instanceof Image) {
            return ((Image) data).getWidth();
        }
        if (data instanceof ScreenItem[]) {
            ScreenItem[] group = (ScreenItem[]) data;
            int w = 0;
            for (int i = 0; i < group.length; i++) {
                w += group[i].getWidth() + 2;
            }
            return w;
        }
        String s = text();
        return (s == null ? 0 : GMIDlet.stringWidth(font, s)) + (paddingX << 1);
    }

    public final int getHeight() {
        if (data instanceof Image) {
            return ((Image) data).getHeight();
        }
        if (data instanceof ScreenItem[]) {
            ScreenItem[] group = (ScreenItem[]) data;
            int h = 0;
            for (int i = 0; i < group.length; i++) {
                h = Math.max(h, group[i].getHeight());
            }
            return h;
        }
        return GMIDlet.fontHeight(font) + (paddingY << 1);
    }

    /**
     * Draws at the translated origin with the form's anchor; a group lays its items out left to
     * right from there.
     */
    public final void paint(Graphics g, int anchor) {
        int x = offsetX + leftMargin;
        if (data instanceof Image) {
            GMIDlet.drawImage((Image) data, x, 0, anchor);
        } else if (data instanceof ScreenItem[]) {
            ScreenItem[] group = (ScreenItem[]) data;
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= getWidth() >> 1;
            }
            for (int i = 0; i < group.length; i++) {
                group[i].font = font;
                g.translate(x, 0);
                group[i].paint(g, Graphics.TOP | Graphics.LEFT);
                g.translate(-x, 0);
                x += group[i].getWidth() + 2;
            }
        } else {
            String s = text();
            if (s != null) {
                GMIDlet.drawString(font, s, x + ((anchor & Graphics.RIGHT) != 0 ? -paddingX : paddingX), paddingY, anchor);
            }
        }
    }
}
