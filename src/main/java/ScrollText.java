/*
 * Shows up to five pages of text one at a time in a black box whose top and bottom edges carry
 * moving white stripes. Callers add pages with addLine and then call start, which counts the pages
 * and rewinds to the first. paint draws the current page's visible lines, and handleKey scrolls
 * them or moves to the next page. After the last page, or when refreshPending is set before a
 * paint, finish clears active and asks GameProgress to resume and redraw.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    public int animOffset;
    public int initialWidth, initialHeight;
	public int width;
	public int height;
    public boolean active = false;
	/**
	 * One wrapped page per slot; lineLengths, visibleCounts and lineTypes hold that page's line
	 * count, the lines shown at once, and the action that dismisses it.
	 */
	public String[][] lines = null;
	public int scrollOffset;
	private int pageIndex;
	private int pageCount;
	private int[] lineLengths;
	private int[] visibleCounts;
	private int[] lineTypes;
    public boolean visible;
	private int originX;
	private int originY;
	private boolean explicitPosition;
    
    public static boolean showHint = false;
    public static boolean refreshPending = false;

	public ScrollText(int w, int h)
	{
		this.animOffset = 0;
		this.width = w;
		this.initialWidth = w;
		this.height = h;
		this.initialHeight = h;
		this.lineLengths = new int[5];
		this.visibleCounts = new int[5];
		this.lineTypes = new int[5];
		this.originX = 0;
		// Without an explicit position the box sits a quarter of the way down the free space:
		// screen height 320 and h 80 give originY 60.
		this.originY = (GameCanvas.screenHeight - h) >> 2;
		this.explicitPosition = false;
		this.reset();
		this.visible = true;
		ScrollText.showHint = false;
    }

	public ScrollText(int x, int y, int w, int h)
	{
		this.animOffset = 0;
		this.width = w;
		this.initialWidth = w;
		this.height = h;
		this.initialHeight = h;
		this.lineLengths = new int[5];
		this.visibleCounts = new int[5];
		this.lineTypes = new int[5];
		this.originX = x;
		this.originY = y;
		this.explicitPosition = true;
		this.reset();
		this.visible = true;
		ScrollText.showHint = false;
    }

    /**
     * Restores the constructor size, because updateLayout shrinks height to each page, and drops
     * all pages.
     */
    public final void reset() {
        this.lines = new String[5][];
        this.scrollOffset = 0;
        this.pageIndex = 0;
        this.pageCount = 0;
        this.active = false;
        this.width = this.initialWidth;
        this.height = this.initialHeight;
    }

    /**
     * Sizes the box to the current page's visible lines and scrolls back to the top: three lines
     * of a 16-pixel font give height 48.
     */
    private void updateLayout() {
        final int font_height = GMIDlet.fontHeight(0);
        this.height = this.visibleCounts[this.pageIndex] * font_height;
        this.scrollOffset = 0;
        if (!this.explicitPosition) {
            this.originX = 0;
            this.originY = (GameCanvas.screenHeight - this.height) >> 2;
        }
        refreshPending = false;
    }

    public final void start() {
        this.active = true;
        // Until start runs, pageIndex counts the pages added, so here it becomes pageCount.
        this.pageCount = this.pageIndex;
        this.pageIndex = 0;
        this.updateLayout();
    }

    public final void addLine(String s, int type) {
        // Wraps s to the box width as the next page; the arrays hold at most five pages. The lines
        // shown are the lines that fit in height, capped at the page's line count: height 50 with
        // a 16-pixel font shows 3.
        this.lines[this.pageIndex] = ItemForm.wrapText(s, this.width, 0);
        this.lineLengths[this.pageIndex] = this.lines[this.pageIndex].length;
        this.visibleCounts[this.pageIndex] = this.height / GMIDlet.fontHeight(0);

        if (this.visibleCounts[this.pageIndex] > this.lineLengths[this.pageIndex]) {
            this.visibleCounts[this.pageIndex] = this.lineLengths[this.pageIndex];
        }
        this.lineTypes[this.pageIndex] = type;
        ++this.pageIndex;
    }

    // Black box with animated fading stripes along its top and bottom edges
    private void drawHighlight(Graphics g) {
        if (!this.visible) {
            return;
        }
        g.setColor(0);
        final int y = this.originY - 1 - 4;
        final int h = this.height + 8 + 1;
        g.fillRect(this.originX, y, this.width, h);

        // m moves 8 pixels per paint and wraps at twice the width. Each edge row gets segments
        // that halve from a quarter of the width and darken by 48, clamped at 0: width 200 gives
        // six segments of 50, 25, 12, 6, 3 and 1 pixels, in grey 255 down to 15. The bottom rows
        // mirror the top ones from width - m.
        final int m = (this.animOffset % this.width) * 2;
        int shadow = this.width >> 2;
        int c = 255;
        for (int i = 0; i < this.width; ++i) {
            g.setColor(c, c, c);
            g.drawLine(m - i, y, m - i - shadow, y);
            g.drawLine(m - i - 4, y + 1, m - i - shadow - 4, y + 1);
            g.drawLine(this.width - m + i, y + h - 1, this.width - m + i + shadow,
                y + h - 1);
            g.drawLine(this.width - m + i + 4, y + h - 2, this.width - m + i +
                shadow + 4, y + h - 2);
            i += shadow;
            shadow >>= 1;
            if (shadow <= 0) {
                break;
            }
            c -= 48;
            if (c >= 0) {
                continue;
            }
            c = 0;
        }
        this.animOffset += 4;
    }

    public final void paint(Graphics g) {
        if (ScrollText.refreshPending) {
            ScrollText.refreshPending = false;
            this.finish();
            return;
        }
        this.drawHighlight(g);
        int y = this.originY + 3;
        final int lineHeight = GMIDlet.fontHeight(0);
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCounts[this.pageIndex]; ++i) {
            // Each line is centred on the whole screen and then shifted by originX.
            final int x = (GameCanvas.screenWidth - GMIDlet.stringWidth(0, this.lines[this.pageIndex][i])) >> 1;
            GMIDlet.drawString(0, this.lines[this.pageIndex][i], this.originX + x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        // Arrows go under the last line: the up arrow once scrolled, the down arrow while hidden
        // lines remain below.
        if (this.scrollOffset > 0) {
            GameCanvas.drawArrow(GameCanvas.centerX - 3, y, 2);
        }
        if (this.scrollOffset < this.lineLengths[this.pageIndex] - this.visibleCounts[this.pageIndex]) {
            GameCanvas.drawArrow(GameCanvas.centerX + 3, y, 3);
        }
        if (ScrollText.showHint) {
            GMIDlet.drawString(0, GameCanvas.texts[32], GameCanvas.screenWidth - 1, GameProgress.softKeyY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void handleKey(int key, int action) {
        if (action == 3) {
            action = 2;
        }
        // The page advances when the action matches the page's type (action 3 counts as 2). It
        // also advances when the hint is shown and keys[12] is pressed, or when a game exists and
        // GameProgress.currentEvent is -1. Otherwise only actions 4 and 5 act, and they scroll.
        if (action != this.lineTypes[this.pageIndex] &&
            (!ScrollText.showHint ||
            key != GMIDlet.keys[12])
            &&
            (GameCanvas.game == null ||
            GameProgress.currentEvent != -1)
            ) {
            // scrollOffset stays between 0 and the number of hidden lines, so 8 lines with 3
            // visible allow 0 to 5; focusDirection records 2 for up and 3 for down.
            switch (action) {
                case 4:
                    if (--this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    GameCanvas.focusDirection = 2;
                    return;
                case 5:
                    if (++this.scrollOffset >= this.lineLengths[this.pageIndex] - this.visibleCounts[this.pageIndex]) {
                        this.scrollOffset = this.lineLengths[this.pageIndex] - this.visibleCounts[this.pageIndex];
                    }
                    GameCanvas.focusDirection = 3;
                    return;
                default:
                    return;
            }
        }
        // Moving past the last page ends the text; otherwise the box is resized for the new page.
        if (++this.pageIndex >= this.pageCount) {
            this.finish();
            return;
        }
        this.updateLayout();
    }

    /**
     * showHint is cleared so the next text starts without the hint.
     */
    public final void finish() {
        this.active = false;
        GameProgress.resumeGame = true;
        GameProgress.redrawAll = true;
        ScrollText.showHint = false;
    }
}
