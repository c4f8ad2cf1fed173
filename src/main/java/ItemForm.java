/*
 * Holds a vertical list of ScreenItem entries and lets the user move a selection through the part
 * of it that fits on screen. It can show a header image and header text above the list and two
 * soft-key labels below it. Items are added through append or addAligned, and then updateSelection
 * must run to work out the visible window and pick the first selectable item. handleKey moves the
 * selection, cycles choice values and turns keys into commands that it reports to changeListener,
 * while paint draws the header, labels, arrows and visible items. When animated is set, paint
 * starts a shared thread that repaints display every 100 ms until the static thread field changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemForm implements Runnable
{
	/**
	 * leftItem and rightItem are the soft-key commands: updateLabels takes label text from them,
	 * and handleKey falls back to them when the selection does not take a key.
	 */
	public ScreenItem leftItem, rightItem;
	private String leftLabel, rightLabel;
	private Image leftIcon, rightIcon;
	/**
	 * title, display, thread and running are static, so every form shares them; paint draws title
	 * just above the soft-key line of whichever form is painted.
	 */
	public static String title;
	/**
	 * Anchor passed to each item's paint; paint also uses it to move the selected item's recorded
	 * bounds from the anchor point to the top-left corner.
	 */
	public int alignment = Graphics.TOP | Graphics.RIGHT;
	public int width, height;
	public int contentX = 0, contentY = 0;
	/**
	 * Bit 0x20 lets moveSelection go past the window edge to any item, 0x100 turns off
	 * wrap-around, 0x80 turns off the striped highlight, and 2 forces font 0 on items of types 0,
	 * 8 and 9.
	 */
	public int flags;
	/**
	 * leftIconIndex names a header image and rightIconIndex a header line in GameCanvas.texts; -1
	 * means none, and the constructor and paint both count the same heights for them.
	 */
	public int leftIconIndex = -1, rightIconIndex = -1;
	/**
	 * When positive, it replaces height - contentY as the space that computeVisibleRange fills.
	 */
	public int viewHeight = -1;
	public int page;
	public boolean hasPrevPage, hasNextPage;
	public boolean locked, animated;
	public Vector items = new Vector();
	public Vector[] pages;
	public ScreenItem selectedItem;
	public int selectedIndex = -1;
	public static GameCanvas display;
	/**
	 * firstVisible is the first index shown and visibleCount the number that fit; visibleCount is
	 * -1 until computeVisibleRange first runs.
	 */
	private int firstVisible, visibleCount = -1;
	public GameCanvas changeListener;
	public static Thread thread;
	public static boolean running;

	/**
	 * The item area is h minus the header image height, minus the header text line, minus a
	 * 4-pixel gap when either is present; for example, h 300 with a 40-pixel image and no text
	 * leaves 256.
	 */
	public ItemForm(int w, int h, int leftLabelIndex, int rightLabelIndex)
	{
		width = w;
		height = h;
		if(leftLabelIndex >= 0) {
			leftIconIndex = leftLabelIndex;
			height -= GMIDlet.imageHeight(leftLabelIndex);
		}
		if(rightLabelIndex >= 0) {
			rightIconIndex = rightLabelIndex;
			height -= GMIDlet.fontHeight(1);
		}
		if(rightLabelIndex >= 0 || leftLabelIndex >= 0)
			height -= 4;
		contentX = w - 10;
	}

	/**
	 * The selection is not recomputed here; updateSelection must run after items change.
	 */
	public final void append(ScreenItem item)
	{
		items.addElement(item);
		item.form = this;
	}

	public final ScreenItem addItem(int type, Object data)
	{
		return addAligned(type, data, 0);
	}

	/**
	 * For type 2, a String is split at newlines, each piece is wrapped to width - 4 into type-1
	 * line items with topMargin 2, and a String[] is added one element at a time; these paths
	 * return null. The alignment value serves both as the font for measuring and as each item's
	 * font. An empty string adds one line holding a space, a trailing newline adds nothing, and
	 * two newlines in a row add an empty line.
	 */
	public final ScreenItem addAligned(int type, Object data, int alignment)
	{
		if(type == 2 && data != null)
		{
			if(data instanceof String) {
				String s = (String)data;
				int start = 0;
				if(s.length() == 0) {
					ScreenItem item = new ScreenItem(1, null, " ");
					item.font = (byte)alignment;
					item.topMargin = 2;
					items.addElement(item);
					return null;
				}
				int end = s.indexOf("\n");
				if(end < 0) end = s.length();
				while(start < s.length())
				{
					String[] lines = wrapText(s.substring(start, end), width - 4, alignment);
					for(int i = 0; i < lines.length; i++)
					{
						ScreenItem item = new ScreenItem(1, null, lines[i]);
						item.font = (byte)alignment;
						item.topMargin = 2;
						items.addElement(item);
					}
					start = end + 1;
					end = s.indexOf("\n", start);
					if(end < 0) end = s.length();
				}
			} else {
				int count = ((String[])data).length;
				for(int i = 0; i < count; i++)
					addAligned(2, ((String[])data)[i], alignment);
			}
			return null;
		}
		ScreenItem item = new ScreenItem(type, null, data);
		item.font = (byte)alignment;
		items.addElement(item);
		item.form = this;
		return item;
	}

	/**
	 * Rewinds the window to the top and selects the first selectable visible item, or the last
	 * visible item if none is selectable. With no visible items the index ends at -1 and
	 * selectedItem keeps its old value; the listener is only notified while selectedItem is not
	 * null.
	 */
	public final void updateSelection()
	{
		firstVisible = 0;
		selectedIndex = -1;
		computeVisibleRange();
		int count = Math.min(visibleCount, items.size());
		while(++selectedIndex < count)
			if(((ScreenItem)items.elementAt(selectedIndex)).isSelectable())
				break;
		if(selectedIndex == count)
			selectedIndex = count - 1;
		ScreenItem oldItem = selectedItem;
		if(selectedIndex >= 0)
			selectedItem = (ScreenItem)items.elementAt(selectedIndex);
		updateLabels();
		if(selectedItem != null && changeListener != null)
			changeListener.onFocusChanged(this, oldItem, selectedItem);
	}

	/**
	 * Adds item heights and top margins from firstVisible and stops at the first item whose bottom
	 * passes the space above the soft-key line (font 2 height plus 3). That item is not counted:
	 * with 100 pixels and items 30 high with margin 2, the bottoms fall at 32, 64, 96 and 128, so
	 * visibleCount is 3.
	 */
	private void computeVisibleRange()
	{
		int y = 0;
		int count = items.size();
		int maxHeight = height - contentY;
		if(viewHeight > 0) {
			maxHeight = viewHeight;
		}
		maxHeight -= GMIDlet.fontHeight(2) + 3;
		int i = firstVisible;
		if(!items.isEmpty())
			for(; i < count; i++)
			{
				ScreenItem item = (ScreenItem)items.elementAt(i);
				y += item.getHeight() + item.topMargin;
				if(y > maxHeight)
					break;
			}
		visibleCount = i - firstVisible;
	}

	/**
	 * Steps to the next selectable item up or down and scrolls when the selection leaves the
	 * window. Without flag 0x20 the search stops one item beyond the window edge, so the item
	 * there is selected even when it is not selectable.
	 */
	private void moveSelection(boolean up)
	{
		if(items.isEmpty())
			return;
		ScreenItem oldItem = selectedItem;
		if(up)
		{
			int min = Math.max(0, firstVisible - 1);
			if((flags & 0x20) != 0) {
				min = 0;
			}
			// wrap around to the last item
			if(selectedIndex == min && (flags & 0x100) == 0)
			{
				selectedIndex = items.size() - 1;
				selectedItem = (ScreenItem)items.elementAt(selectedIndex);
				// This uses the old visibleCount to put the last item at the bottom;
				// computeVisibleRange then recounts from there.
				firstVisible = items.size() - visibleCount;
				computeVisibleRange();
				updateLabels();
				if(changeListener != null)
					changeListener.onFocusChanged(this, oldItem, selectedItem);
				return;
			}
			while(selectedIndex > min) {
				selectedIndex--;
				if(((ScreenItem)items.elementAt(selectedIndex)).isSelectable())
					break;
			}
			if(selectedIndex < firstVisible)
			{
				firstVisible = selectedIndex;
				computeVisibleRange();
			}
		} else
		{
			int last = firstVisible + visibleCount - 1;
			int max = Math.min(items.size() - 1, last + 1);
			if((flags & 0x20) != 0) {
				max = items.size() - 1;
			}
			// wrap around to the first item
			if(selectedIndex == max && (flags & 0x100) == 0)
			{
				selectedIndex = 0;
				selectedItem = (ScreenItem)items.elementAt(selectedIndex);
				firstVisible = 0;
				computeVisibleRange();
				updateLabels();
				if(changeListener != null)
					changeListener.onFocusChanged(this, oldItem, selectedItem);
				return;
			}
			// n counts the steps taken; only with flag 0x20 does the window scroll by all of them
			// (three steps scroll three items), otherwise it scrolls by one.
			int n = 0;
			while(selectedIndex < max)
			{
				n++;
				selectedIndex++;
				if(((ScreenItem)items.elementAt(selectedIndex)).isSelectable())
					break;
			}
			if((flags & 0x20) == 0) {
				n = 1;
			}
			if(selectedIndex > last)
			{
				firstVisible += n;
				computeVisibleRange();
			}
		}
		selectedItem = (ScreenItem)items.elementAt(selectedIndex);
		updateLabels();
		if(changeListener != null)
			changeListener.onFocusChanged(this, oldItem, selectedItem);
	}

	/**
	 * The left label comes from the left command when it is type 4 (texts[20] with its image) or
	 * type 1 (its string). Otherwise a selected type-0 item gives texts[12] when it holds text, a
	 * ScreenItem or textIds with linkIndex -1, and texts[13] if not, and type 8 gives texts[12].
	 * Anything still unset falls back to labelText; the right label stays empty when the selected
	 * item sets noBack.
	 */
	public final void updateLabels()
	{
		leftLabel = null;
		rightLabel = null;
		leftIcon = null;
		if(selectedItem != null)
		{
			if(leftItem != null && (leftItem.type == 4))
			{
				leftLabel = GameCanvas.texts[20];
				leftIcon = (Image)leftItem.data;
			}
			else if(leftItem != null && (leftItem.type == 1))
			{
				leftLabel = (String)leftItem.data;
			}
			else if(selectedItem.type == 0)
			{
				if(((selectedItem.data instanceof String) ||
					(selectedItem.data instanceof ScreenItem) ||
					selectedItem.textIds != null) &&
					selectedItem.linkIndex == -1)
					leftLabel = GameCanvas.texts[12];
				else
					leftLabel = GameCanvas.texts[13];
			}
			else if(selectedItem.type == 8)
			{
				leftLabel = GameCanvas.texts[12];
			}
		}
		if(leftLabel == null)
			leftLabel = labelText(leftItem);
		if(rightLabel == null && (selectedItem == null || !selectedItem.noBack))
			rightLabel = labelText(rightItem);
	}

	/**
	 * Only type 0 and type 3 commands have text: their string data, or the text at textIds[0];
	 * other types and null give null.
	 */
	private static String labelText(ScreenItem item)
	{
		if(item != null) {
			if(item.type == 0) {
				if(item.data instanceof String) {
					return (String)item.data;
				} else {
					return GameCanvas.texts[item.textIds[0]];
				}
			} else if(item.type == 3) {
				return GameCanvas.texts[item.textIds[0]];
			}
		}
		return null;
	}

	public final void handleKey(int key)
	{
		ScreenItem cmd = null;
		// keys[8] or '8' moves down and keys[7] or '2' moves up; both are ignored while locked.
		if ((key == GMIDlet.keys[8] ||
			key == '8') && !locked)
		{
			moveSelection(false);
			display.repaint();
		}
		else if ((key == GMIDlet.keys[7] ||
			key == '2') && !locked)
		{
			moveSelection(true);
			display.repaint();
		}
		else
		{
			// Activation keys on a type 0 or 8 item make it the command. On a type 0 item with
			// several values they also cycle choice, keys[9] backwards and the others forwards,
			// wrapping at both ends: with three values, keys[9] at 0 gives 2. Cycling is not
			// blocked by locked.
			if(selectedItem != null && (selectedItem.type == 0 || selectedItem.type == 8))
			{
				if(key == GMIDlet.keys[9] || key == GMIDlet.keys[10] ||
					key == GMIDlet.keys[4] || key == GMIDlet.keys[11] ||
					key == GMIDlet.keys[3] || key == '5')
				{
					cmd = selectedItem;
					if((selectedItem.data instanceof Object[]) && (selectedItem.type == 0))
					{
						if(key == GMIDlet.keys[9])
						{
							if(--selectedItem.choice < 0)
								selectedItem.choice = (short)(((Object[])selectedItem.data).length - 1);
						}
						else if(++selectedItem.choice == ((Object[])selectedItem.data).length)
							selectedItem.choice = 0;
					}
					else if(selectedItem.textIds != null && selectedItem.textIds.length > 1 &&
							(selectedItem.type == 0))
					{
						if(key == GMIDlet.keys[9])
						{
							if(--selectedItem.choice < 0)
								selectedItem.choice = (short)(selectedItem.textIds.length - 1);
						}
						else if(++selectedItem.choice >= selectedItem.textIds.length)
							selectedItem.choice = 0;
					}
					else if (key == GMIDlet.keys[9] || key == GMIDlet.keys[10])
					{
						// keys[9] and keys[10] on an item without values give no command.
						cmd = null;
					}
				}
				display.repaint();
			}
		}
		// Activation keys left unclaimed fall back to the left soft-key command; '5' does so only
		// while not locked.
		if(cmd == null && (key == GMIDlet.keys[11] || key == GMIDlet.keys[3] ||
			key == GMIDlet.keys[4] || (!locked && key == '5')) &&
			leftItem != null)
			cmd = leftItem;
		if(cmd == null && key == GMIDlet.keys[12] && rightItem != null &&
			!locked && (selectedItem == null || !selectedItem.noBack))
			cmd = rightItem;
		// A type 3 command is reported first and then opens the form in its data; cmd is cleared
		// so it is not reported a second time.
		if(cmd != null && cmd.type == 3) {
			if(changeListener != null)
				changeListener.onItemSelected(cmd, this);
			if(cmd.data != null)
				display.setScreen((ItemForm)cmd.data);
			cmd = null;
		}
		if(cmd != null && changeListener != null)
			changeListener.onItemSelected(cmd, this);
	}

	public final void paint(Graphics g)
	{
		// A thread starts only when none is stored, so there is one repaint loop; clearing the
		// field makes run stop after its current sleep.
		if(animated) {
			if(thread == null) {
				(thread = new Thread(this)).start();
			}
		} else {
			thread = null;
		}
		ScreenItem item;
		// The origin moves down by the same heights the constructor took from height, so the item
		// area starts below the header.
		if(leftIconIndex >= 0)
		{
			GMIDlet.drawImage(leftIconIndex, width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
			g.translate(0, GMIDlet.imageHeight(leftIconIndex));
		}
		if(rightIconIndex >= 0)
		{
			g.setColor(16734464);
			GMIDlet.drawString(1,
					GameCanvas.texts[rightIconIndex],
					width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
			g.translate(0, GMIDlet.fontHeight(1));
		}
		if(leftIconIndex >= 0 || rightIconIndex >= 0)
			g.translate(0, 4);
		if(title != null) {
			GMIDlet.drawString(0,
					title, width >> 1,
					height + 3 - (GMIDlet.fontHeight(0) << 1),
					Graphics.HCENTER | Graphics.TOP);
		}
		if(leftLabel != null || rightLabel != null)
		{
			int leftX = -g.getTranslateX() + 1;
			int rightX = g.getTranslateX() + GameCanvas.screenWidth - 1;
			// When keys[11] equals keys[1], both the positions and the anchors are swapped.
			int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
			int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
			// soft keys swapped: mirror the labels
			if(GMIDlet.keys[11] == GMIDlet.keys[1])
			{
				int x = leftX;
				leftAnchor = Graphics.BOTTOM | Graphics.RIGHT;
				rightAnchor = Graphics.BOTTOM | Graphics.LEFT;
				leftX = rightX;
				rightX = x;
			}
			if(leftIcon != null) {
				g.drawImage(leftIcon, leftX,
					height + 3 - leftIcon.getHeight(), leftAnchor);
			} else {
				if(leftLabel != null) {
					GMIDlet.drawString(2,
						leftLabel,
						leftX, height + 3, leftAnchor);
				}
			}
			if(rightIcon != null) {
				g.drawImage(rightIcon, rightX,
					height + 3 - rightIcon.getHeight(), rightAnchor);
			} else {
				if(rightLabel != null) {
					GMIDlet.drawString(2,
						rightLabel,
						rightX, height + 3, rightAnchor);
				}
			}
		}
		GameCanvas.drawArrows(this, hasItemsBelow(), hasItemsAbove(), hasPrevPage, hasNextPage);
		// From here drawing is relative to the content origin, and each item moves the origin down
		// by its top margin plus height.
		g.translate(contentX, contentY);
		int count = visibleCount;
		for(int i = firstVisible; i < items.size(); i++)
		{
			item = (ScreenItem)items.elementAt(i);
			boolean selectTop = selectedItem != null &&
				(item == selectedItem) &&
				(selectedItem.type == 0 || selectedItem.type == 8 || selectedItem.type == 9);
			// The stripes are drawn in absolute coordinates: the translation is undone, every
			// second row across the screen width is drawn over the item's height plus one, and the
			// old translation is restored.
			if(selectTop && (flags & 0x80) == 0) {
				int tx0 = g.getTranslateX();
				int ty0 = g.getTranslateY();
				g.translate(-tx0, -ty0);
				int line_h = selectedItem.getHeight() + 1;
				g.setClip(0, ty0, GameCanvas.screenWidth, ty0 + line_h);
				g.setColor(0xaaaaff);
				for(int ly = ty0; ly < ty0 + line_h; ly += 2) {
					GMIDlet.graphics.drawLine(0, ly, GameCanvas.screenWidth, ly);
				}
				g.translate(tx0 - g.getTranslateX(), ty0 - g.getTranslateY());
			}
			if(item.type == 0 || item.type == 8 || item.type == 9)  {
				if(i == selectedIndex) {
					if ((flags & 2) != 0)
							item.font = 0;
					else item.font = item.selectedFont;
				} else {
					if ((flags & 2) != 0)
							item.font = 0;
					else item.font = item.normalFont;
				}
			}
			if(selectTop) {
				g.translate(4, 0);
			}
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), display.getWidth(), display.getHeight());
			// Stores the selected item's bounds in screen coordinates: with a RIGHT anchor, a
			// translation of 230, margin 0 and width 50 give boundX 180.
			if(item == selectedItem) {
				int w = item.getWidth();
				int h = item.getHeight();
				item.boundX = (short)(item.leftMargin + g.getTranslateX());
				item.boundY = (short)(item.topMargin + g.getTranslateY());
				item.boundWidth = (short)w;
				item.boundHeight = (short)h;
				switch(alignment & (Graphics.LEFT|Graphics.RIGHT|Graphics.HCENTER))
				{
				case Graphics.RIGHT:
					item.boundX -= item.boundWidth;
					break;
				case Graphics.HCENTER:
					item.boundX -= item.boundWidth / 2;
					break;
				}
				switch(alignment & (Graphics.TOP|Graphics.BOTTOM|Graphics.BASELINE))
				{
				case Graphics.BOTTOM:
					item.boundY -= item.boundHeight;
					break;
				}
			}
			item.paint(g, alignment);
			g.translate(0, item.topMargin + item.getHeight());
			if(selectTop) {
				g.translate(-4, 0);
			}
			// Stops after visibleCount items, or after the first when none fits or the range is not
			// computed yet.
			if(--count <= 0) break;
		}
	}

	/**
	 * Text that fits within width comes back as a single line; f is the font index given to
	 * GMIDlet.stringWidth.
	 */
	public static final String[] wrapText(String text, int width, int f)
	{
		if(GMIDlet.stringWidth(f, text) <= width) {
			return new String[] { text };
		}
		return wrapInto(new Vector(), text, width, f);
	}

	// Splits the text at spaces into lines narrower than the given width
	public static final String[] wrapInto(Vector list, String s, int width, int f)
	{
		// index walks from space to space, start marks where the current line begins, and last
		// marks the previous break point. When start..index grows too wide, the line is cut at
		// last, which first moves left one character at a time until start..last is narrower than
		// width.
		int index, start;
		index = 1; start = 0;
		int last = 1;
		while (start < index)
		{
			if (GMIDlet.stringWidth(f, s.substring(start, index)) >= width)
			{
				while (GMIDlet.stringWidth(f, s.substring(start, last)) >= width) {
					last--;
				}
				// When no space follows the cut, the line instead ends just after the last space
				// between start + 1 and last, if one exists, so that space stays on the line.
				int sp = s.indexOf(' ', last + 1);
				if (sp == -1)
				{
					sp = last;
					while(sp > start) {
						if(s.charAt(--sp) == ' ') {
							break;
						}
					}
					if (sp > start + 1) {
						last = sp + 1;
					}
					list.addElement(s.substring(start, last));
					start = last;
				} else
				{
					list.addElement(s.substring(start, last));
					// Skips the space that ended the line; a cut inside a word skips nothing.
					start = s.charAt(last) == ' ' ? last + 1 : last;
				}
			} else
			{
				if (index == s.length())
				{
					list.addElement(s.substring(start, index));
					break;
				}
			}
			last = index;
			if ((index = s.indexOf(' ', index + 1)) == -1) {
				last = index = s.length();
			}
		}
		String[] lines = new String[list.size()];
		list.copyInto(lines);
		return lines;
	}

	public final boolean hasItemsAbove()
	{
		if(firstVisible > 0) return true;
		else return false;
	}

	public final boolean hasItemsBelow()
	{
		if(firstVisible + visibleCount < items.size()) return true;
		else return false;
	}

	public final void run()
	{
		running = true;
		// The loop runs only while the static field holds this thread, so paint ends it by
		// clearing or replacing the field; running tells whether a loop is alive.
		while(thread == Thread.currentThread())
		{
				try {
					// Repaints about ten times per second while the thread field holds this thread.
					Thread.sleep(100L);
				} catch(InterruptedException ex) {
				}
				if(thread != Thread.currentThread()) break;
			display.repaint();
		}
		running = false;
	}

}
