/*
 * Models every menu widget as one MenuItem whose type code decides how its values and params
 * arrays are laid out, measured, painted and keyed. A LIST item owns a Vector of child items,
 * stacks them vertically as addChild is called, and keeps its selection, 16.16 scroll targets,
 * scroll offset and clip bounds in its values array. paint reads those bounds, so setBounds must
 * run before it. Key presses go to the list, which lets the selected child consume them before it
 * moves the selection. Static state holds a ring of shown menus for showMenu and goBack, plus one
 * modal dialog that paintDialog draws and handleDialogKey drives.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
	
	/**
	 * Type codes index objectSlots and intSlots. Code 5 has no constant here but is handled as a
	 * number in measureWidth, repaintIfAnimating and handleInput.
	 */
	private final static byte LIST = 1;
	private final static byte LABEL = 2;
	private final static byte CHOICE = 3;
	private final static byte SLIDER = 4;
	private final static byte BUTTON = 6;
	private final static byte CHECKBOX = 7;
	private final static byte HELP_ITEM = 8;
	private final static byte ICON_LABEL = 9;
	
	/**
	 * handleInput compares KEY_SOFT_LEFT with its key argument and the others with keyCode, while
	 * handleDialogKey compares all of them with key.
	 */
	private final static int KEY_UP = -1;
	private final static int KEY_DOWN = -2;
	private final static int KEY_LEFT = -3;
	private final static int KEY_RIGHT = -4;
	private final static int KEY_FIRE = -5;
	private final static int KEY_SOFT_LEFT = -6;
	
	/**
	 * addChild divides the icon's width by this to indent the children of lists whose flag row
	 * enables it.
	 */
	public static int iconScale = 5 + 1;
	
	/**
	 * Clip rectangle shared by every item during one paint. paint loads it from the list's values,
	 * paintList narrows cx and cw, and children read it to place themselves, so it has meaning
	 * only while painting.
	 */
	public static int cx, cy, cw, ch;
	
	byte type;
	short width = 0;
	short height = 0;
	/**
	 * Sized in the constructor from intSlots and objectSlots by type, and left null for a type
	 * with zero slots. For a list, values holds the flag row, selection, 16.16 scroll targets,
	 * scroll and bounds, and params holds the disabled message, the child Vector and the back
	 * item.
	 */
	public int[] values;
	public Object[] params;
	/**
	 * Offsets inside the parent list's content area. addChild sets them, and painting adds the
	 * static cx and cy.
	 */
	short x, y;
	MenuItem parent;
	short textId;
	/**
	 * Graphics anchor flags. alignedX turns them into an x position, and the draw calls pass them
	 * on as the text anchor.
	 */
	int alignment;
	boolean focused = false;
	boolean disabled = false;
	
	/**
	 * Both are passed to listener.menuAction on activation, except that sliders send their old
	 * level in place of value.
	 */
	int index;
	int value;
	Game listener;
	
	/**
	 * Factories call this only after filling params, because measureWidth and measureHeight read
	 * the text, image or lines from them.
	 */
	private void updateSize() {
		width = (short) measureWidth();
		height = (short) measureHeight();
	}
	
	/**
	 * menuHistoryIndex is the ring slot of the current menu, and menuHistoryTop is how many steps
	 * back are possible. Both are -1 when the history is empty.
	 */
	public static int menuHistoryIndex = -1;
	public static int menuHistoryTop = -1;
	static final int MENU_HISTORY_LENGTH = 10;
	public static MenuItem[] menus = new MenuItem[MENU_HISTORY_LENGTH];
	public static MenuItem activeMenu = null;
	public static Image icon = null;
	
	/**
	 * Records the menu in the history ring and makes it activeMenu, which goBack later replaces.
	 */
	public static void showMenu(MenuItem menu) {
		pushMenu(menu);
		activeMenu = menu;
	}
	
	
	/**
	 * Pushes onto a ring of MENU_HISTORY_LENGTH slots. Re-showing the menu already at the current
	 * slot is ignored, so repeated showMenu calls do not stack duplicates. Once more than 10 menus
	 * are pushed the oldest entries are overwritten, and menuHistoryTop is capped at
	 * MENU_HISTORY_LENGTH - 1, so back navigation reaches the 9 menus before the newest.
	 */
	private static void pushMenu(MenuItem menu) {			
		
		if (menuHistoryIndex > -1 && menus[menuHistoryIndex] == menu) return;
		// Example: with index 9 the next push goes to (9 + 1) % 10 = 0, overwriting the oldest
		// entry.
		menuHistoryIndex = (menuHistoryIndex + 1) % MENU_HISTORY_LENGTH;
		menuHistoryTop++;
	
		menus[menuHistoryIndex] = menu;
		if (menuHistoryTop >= MENU_HISTORY_LENGTH) menuHistoryTop = MENU_HISTORY_LENGTH - 1;
	}
	
	public static void clearHistory() {
		menuHistoryIndex = menuHistoryTop = -1;
	}
	
	/**
	 * With no earlier entry (top 0 or -1), the caller's default becomes active and the history is
	 * emptied, so the next showMenu starts again at slot 0.
	 */
	public static void goBack(MenuItem def) {
		if (menuHistoryTop <= 0) {
			activeMenu = def;
			clearHistory();
		} else {
			menuHistoryTop--;
			// Adding MENU_HISTORY_LENGTH before subtracting keeps the modulo non-negative, so
			// index 0 steps back to (0 + 10 - 1) % 10 = 9. The vacated slot is not cleared, and
			// the next push overwrites it.
			menuHistoryIndex = (menuHistoryIndex + MENU_HISTORY_LENGTH - 1) % MENU_HISTORY_LENGTH;
			activeMenu = menus[menuHistoryIndex];
		}
		
		Main.gameScreen.repaint();
	}
	
	

	/**
	 * Dialog state is static, so only one dialog exists at a time. textId1 and textId2 are string
	 * indexes for the two buttons, and -1 means no button.
	 */
	static boolean showingDialog = false;
	static boolean showingAlert = false;
	static String dialogTitle;
	static int textId1, textId2;
	static int dialogScroll;
	
	/**
	 * Resets the selection and scroll and marks the dialog unpainted before requesting a repaint.
	 */
	public static void showDialog(String title, int textId1, int textId2, boolean showAlert, int dialogId, Game listener) { 
		showingDialog = true;
		
		MenuItem.textId1 = textId1;
		MenuItem.textId2 = textId2;
		showingAlert = showAlert;
		MenuItem.dialogId = dialogId;
		menuListener = listener;
		dialogSelection = 0;
		dialogScroll = 0;
		
		
		// The title is compared by reference, so only a different String object is re-wrapped. It
		// is wrapped in bold because paintDialog draws it in bold, and setFontStyle returns the
		// previous style so it can be restored.
		if (dialogTitle != title) {
			dialogTitle = title;
			int lastFont = Game.setFontStyle(Font.STYLE_BOLD);
			wrappedDialogTitle = Game.wrapText(Game.screenWidth - 32 - 3, title);
			Game.setFontStyle(lastFont);
		}
		
		dialogPainted = false;
		Main.gameScreen.repaint();
	}
	
	static int dialogSelection = 0;
	static int dialogId;
	static Game menuListener;
	/**
	 * Holds two shorts per wrapped line, so every use takes its length / 2 as the line count.
	 */
	static short[] wrappedDialogTitle;
	
	static boolean drawingButtons = false;
	static boolean dialogPainted = false;
	
	/**
	 * The dialog is screenWidth - 24 wide and centred, starts 16 px from the top, and is as tall
	 * as the title lines plus 4 px, plus two more lines when any button exists.
	 */
	public static void paintDialog(Graphics g) {
		dialogPainted = true;
		int lastFont = Game.setFontStyle(Font.STYLE_BOLD);
		int dw = Game.screenWidth - 16;
		int dialogHeight = Game.lineHeight * wrappedDialogTitle.length / 2 + 4;
		dw -= 8;
		int dx = (Game.screenWidth - dw) / 2;
		int dy = 16;
		
		if (textId1 != -1 || textId2 != -1) dialogHeight += Game.lineHeight * 2;
		// Caps the box so it ends 12 px above the screen bottom. Example: screenHeight 320,
		// lineHeight 20, 20 title lines and buttons give 444 px, which is capped to 292.
		if (dy + dialogHeight + 16 > Game.screenHeight) {
			dialogHeight = Game.screenHeight - 16 - 16 + 4;
		}
		
		// The text box excludes the 4 px padding and the two button lines. For the clamp below: 10
		// lines of 20 px in a 100 px box at scroll 8 leave 40 px, so scroll becomes (11 * 20 - 100
		// - 1) / 20 = 5.
		int textBoxHeight = dialogHeight - 4;
		if (textId1 != -1 || textId2 != -1) textBoxHeight -= Game.lineHeight * 2;
		
		
		/* clamp scrolling... */
		if ((wrappedDialogTitle.length / 2 - dialogScroll) * Game.lineHeight < textBoxHeight) {
			// Stops scrolling past the end. When the remaining lines would not fill the text box,
			// the scroll is pinned to the smallest line offset that shows the last line whole.
			dialogScroll = ((wrappedDialogTitle.length / 2 + 1) * Game.lineHeight - textBoxHeight - 1) / Game.lineHeight;
		}
		
		Game.drawPanel(g, dx, dy, dw, dialogHeight);
		g.setClip(dx, dy, dw, textBoxHeight);
		Game.drawTextLines(g, dialogTitle, wrappedDialogTitle, dialogScroll, dx + 5, dy, dw - 10, false);
	
		// restore clip
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		
		// Buttons sit 1.5 lines above the dialog bottom. drawingButtons is raised while they are
		// drawn, and focusedDraw marks the selected one.
		int dy2 = dy + dialogHeight - Game.lineHeight * 3 / 2;
		g.setColor(0xBF690D);
		drawingButtons = true;
		
		// Two buttons are centred at a quarter and three quarters of the width, with focus
		// following dialogSelection. A lone first button is centred and always focused, and a lone
		// second button is not drawn.
		if (textId1 != -1 && textId2 != -1) {
			
			Game.focusedDraw = dialogSelection == 0;
			Game.drawText(g, Game.strings[textId1], dx + dw / 4, dy2, Graphics.HCENTER | Graphics.TOP);
			
			Game.focusedDraw = dialogSelection == 1;
			Game.drawText(g, Game.strings[textId2], dx + dw * 3 / 4, dy2, Graphics.HCENTER | Graphics.TOP);
					
			Game.focusedDraw = false;
		} else if (textId1 != -1) {
			Game.focusedDraw = true;
			Game.drawText(g, Game.strings[textId1], dx + dw / 2, dy2, Graphics.HCENTER | Graphics.TOP);
			Game.focusedDraw = false;
		}
				
		drawingButtons = false;
		
		// The scroll bar appears only when the title is taller than the box. The thumb offset is
		// the scroll in pixels scaled by box over total, and its length is box squared over total.
		// Example: 400 px of text in a 200 px box at scroll 5 with 20 px lines gives offset 50 and
		// length 100.
		if (textBoxHeight < wrappedDialogTitle.length / 2 * Game.lineHeight) {
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			int scrollBarHeight = wrappedDialogTitle.length / 2 * Game.lineHeight;
			int scrollBarY = dialogScroll * Game.lineHeight * textBoxHeight / scrollBarHeight;
			
			g.setColor(0x909090);
			g.fillRect(dx + dw - 4, dy + 2, 2, textBoxHeight);
			g.setColor(0);
			g.fillRect(dx + dw - 4, dy + 2 + scrollBarY, 2, textBoxHeight * textBoxHeight / scrollBarHeight);
		}
		
		if (showingAlert) {
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			int boxWidth = dw / 6;
			int boxHeight = Game.lineHeight / 3;
			
			Game.drawGradientBox(g, dx, dy + dialogHeight + 4, dw, boxHeight + 4,
					0xFFD859, 0xFFF9DB,
					0xFFD859, 0xFF991D);
			
			// a block sliding along the bar over time
			g.setColor(0);
			g.setClip(dx + 2, 0, dw - 4, Game.screenHeight);
			// Masking animTime * screenWidth to 24 bits, dividing by 2000 and taking the remainder
			// by dw + boxWidth moves the block from dx - boxWidth to the right edge and then
			// wraps. The clip set just before hides the part outside the bar.
			g.fillRect(dx - boxWidth + (int) (Game.animTime * Game.screenWidth & 0xffffffL) / 2000 % (dw + boxWidth),
					dy + dialogHeight + 6, boxWidth, boxHeight);
		}
		
		Game.setFontStyle(lastFont);
	}
	

	
	/**
	 * Left and right toggle between the buttons only when a second one exists. Fire with a first
	 * button reports dialogId and the selection to the listener and leaves showingDialog set; with
	 * no listener, the dialog is closed here. Up stops at scroll 0. Down has no upper bound,
	 * because paintDialog clamps the scroll on the next paint.
	 */
	public static void handleDialogKey(int key) {
		if (textId2 != -1) {
			if (key == KEY_LEFT || key == KEY_RIGHT) {
				dialogSelection ^= 0x1;
			}
		}
		if (textId1 != -1 && key == KEY_FIRE) {
			if (menuListener != null) 
				menuListener.dialogResult(dialogId, dialogSelection);
			else
				showingDialog = false;
			return;
		}
		
		if (key == KEY_UP) {
			if (dialogScroll > 0) {
				dialogScroll--;
				return;
			}
		} else if (key == KEY_DOWN) {
			dialogScroll++;
			return;
		}
	}
	
	/**
	 * Indexed by type code (index 0 unused), these give the lengths of params and values that the
	 * constructor allocates; for example, a list gets 3 objects and 11 ints.
	 */
	private final static int[] objectSlots = new int[] {
		0, 3, 1, 2, 1, 2, 2, 1, 2, 2 };
	private final static int[] intSlots = new int[] {
		0, 11, 0, 0, 0, 5, 0, 0, 1, 0 };
	
	
	/**
	 * Private, so items come only from the factories, which fill params and then measure.
	 */
	private MenuItem(byte type, short textId, int index, int value, Game listener) {
		if (objectSlots[type] > 0) {
			params = new Object[objectSlots[type]];
		}
		if (intSlots[type] > 0) {
			values = new int[intSlots[type]];
		}
		this.type = type;
		this.textId = textId;
		this.index = index;
		this.value = value;
		this.listener = listener;
	}
	
	/**
	 * flags selects a row of mlFlagTable, which addChild reads, so it must be 0 while the table
	 * has one row. The list starts 4 px tall and 12 px plus the disabled message wide, and both
	 * grow as children are added. values[1] starts at 0, the first child's slot.
	 */
	public static MenuItem newList(int flags, short titleId, short disabledMessageId, MenuItem backItem, int index, int value, Game listener) {
		MenuItem item = new MenuItem(LIST, titleId, index, value, listener);
		item.values[0] = flags;
		if (disabledMessageId != -1) {
			item.params[0] = Game.strings[disabledMessageId];
		}
		item.params[2] = backItem;
		if (backItem != null) {
			backItem.parent = item;
		}
		item.params[1] = new Vector();
		item.focused = true;
		item.updateSize();
		return item;
	}
	
	/**
	 * params[1] is the menu shown when the button fires, and params[0] is the label that
	 * paintLabel draws.
	 */
	public static MenuItem newButton(short textId, MenuItem item, int index, int value, Game listener) {
		MenuItem button = new MenuItem(BUTTON, textId, index, value, listener);
		button.params[1] = item;
		button.params[0] = Game.strings[textId];
		button.updateSize();
		return button;
	}
	
	public static MenuItem newLabel(short textId, int index, int value, Game listener) {
		MenuItem item = new MenuItem(LABEL, textId, index, value, listener);
		item.params[0] = Game.strings[textId];
		item.updateSize();
		return item;
	}
	
	/**
	 * textId is 0 here because a label measures and paints only params[0], so the text need not be
	 * in Game.strings.
	 */
	public static MenuItem newLabel(String text, int index, int value, Game listener) {
		MenuItem item = new MenuItem(LABEL, (short) 0, index, value, listener);
		item.params[0] = text;
		item.updateSize();
		return item;
	}
	
	/**
	 * The caller's array itself is stored. handleInput flips element 0 between 0 and 1 in place,
	 * and paintCheckBox draws a tick when it is 1, so the caller reads the state directly.
	 */
	public static MenuItem newCheckBox(short textId, int[] setting, int index, int value, Game listener) {
		MenuItem checkBox  = new MenuItem(CHECKBOX, textId, index, value, listener);
		checkBox.params[0] = setting;
		checkBox.updateSize();
		return checkBox;
	}
	
	/**
	 * setting[0] holds the level, which handleInput moves in steps of 10 between 0 and 100 and
	 * paintSlider shows as ten segments.
	 */
	public static MenuItem newSlider(short textId, int[] setting, int index, int value, Game listener) {
		MenuItem slider  = new MenuItem(SLIDER, textId, index, value, listener);
		slider.params[0] = setting;
		slider.updateSize();
		return slider;
	}


	/**
	 * Adds a new menu item to this list.
	 * @param newItem the new item to add
	 * @param disabled - true if the item cannot be selected.
	 * @param dx - The x position offset of this item.
	 * @param py - The paddingY amount for this item (measured in pixels).
	 * @param halign - The alignment flags of this item.
	 */
	public final void addChild(MenuItem newItem, boolean disabled, int dx, int py, int halign) {
		// Must be called on a LIST, because the flag row, child Vector and 16.16 targets all live
		// in this item's arrays.
		final int[] flags =  mlFlagTable[values[0]];
		Vector items = (Vector) params[1];
		newItem.parent = this;
		newItem.disabled = disabled;
		newItem.alignment = halign;
		boolean skipDisabled = false;
		
		if (items.isEmpty()) {
			newItem.focused = true;
			newItem.y = 0;
			// The scroll target is kept as 16.16 fixed point: values[4] and SELECTED_HEIGHT_INDEX
			// both hold the first item's height << 16.
			values[4] = values[SELECTED_HEIGHT_INDEX] = newItem.height << 16;
		} else {
			MenuItem lastItem = (MenuItem) items.lastElement();
			// Children stack with no gap except py. Example: a previous child at y 20 with height
			// 16, followed by py 4, places the new one at 40.
			newItem.y = (short) (lastItem.y + lastItem.height);
			// A disabled child can be focused only when it was the first one added. If such a
			// child is the last, selection moves on to the newly added item.
			if (lastItem.disabled && lastItem.focused) {
				skipDisabled = true;
			}
		}
		
		newItem.y += py;
		newItem.x = (short) dx;
		
		// In the only row of mlFlagTable, flags[1] is 0, so no indent applies.
		if (flags[1] == 1 && icon != null) newItem.x += icon.getWidth() / iconScale;
		
		items.addElement(newItem);
		// The list's height grows by each child's height plus padding, and its width becomes the
		// widest child plus its offset.
		height += newItem.height + py;
		final int nw = newItem.width + dx;
		if (width < nw) width = (short) nw;
		
		if (skipDisabled) {
			setSelectedIndex(values[1] + 1);
		}
	}
	
	private void selectNext() {		
		moveSelection(1);
	}
	
	private void selectPrevious() {		
		moveSelection(-1);
	}
	
	/**
	 * Steps from the current selection with wrap-around: with 4 items, index 0 and step -1 give (0
	 * + 4 - 1) % 4 = 3. Disabled items are skipped. If every item is disabled, the loop still ends
	 * after itemCount + 2 steps and selects the disabled item it reached.
	 */
	private void moveSelection(int step) {
		
		int newSelectedIndex = values[1];
		
		Vector items = (Vector) params[1];
		int itemCount = items.size();
		
		if (itemCount == 0) return;
		do {
			newSelectedIndex = (newSelectedIndex + items.size() + step) % items.size();
			
			if (!((MenuItem) items.elementAt(newSelectedIndex)).disabled) break;
		} while (itemCount-- >= 0);
		setSelectedIndex(newSelectedIndex);
	}
	
	/**
	 * Unfocuses the old child before changing values[1]. It then writes the new child's y and
	 * height as 16.16 into the list through the parent link that addChild set, and paint uses
	 * these to scroll the child into view.
	 */
	private void setSelectedIndex(int newSelectedIndex) {
		Vector items = (Vector) params[1];
		((MenuItem) items.elementAt(values[1])).focused = false;
		values[1] = newSelectedIndex;
		MenuItem selectedItem = (MenuItem) items.elementAt(newSelectedIndex);
		selectedItem.focused = true;
		selectedItem.parent.values[SELECTED_Y_INDEX] = selectedItem.y << 16;
		selectedItem.parent.values[SELECTED_HEIGHT_INDEX] = selectedItem.height << 16;
	}
	
	
	/**
	 * Starts from 12 px of padding. Lists, labels and buttons add their text width, a choice adds
	 * its label and widest option, and an icon label adds its text and image widths. A slider adds
	 * 10 segments of (lineHeight - 1) / 2 px, so an 11 px line gives 12 + 50 = 62. Checkboxes and
	 * type 5 add 1.5 lines for the box but not their text, and a help item returns the width
	 * preset in values[0].
	 */
	private int measureWidth() {
		int stringWidth = 12;

		String selectedItemText = null;
		switch (type) {
			case LIST:
				selectedItemText = ((String) params[0]);
				break;
			case LABEL:
				selectedItemText = ((String) params[0]);
				break;
			case CHOICE:
				stringWidth += Game.stringWidth(Game.strings[textId]);
				int choiceWidth = 0;
				short[] choices = (short[]) params[0];
				for (int i = 0; i < choices.length; i++) {
					int itemWidth = Game.stringWidth(Game.strings[choices[i]]);
					if (itemWidth > choiceWidth) choiceWidth = itemWidth;
				}
				return stringWidth + choiceWidth;
			case SLIDER:
				return stringWidth + (Game.lineHeight - 1) / 2 * 10;
			case 5:
			case CHECKBOX:	
				stringWidth += Game.lineHeight * 3 / 2;
				break;
			case BUTTON:
				selectedItemText = ((String) params[0]);
				break;
			case HELP_ITEM:
				return values[0];
			case ICON_LABEL:
				selectedItemText = (String) params[1];
				Image iconImage = (Image) params[0];
				if (iconImage != null) {
					stringWidth += iconImage.getWidth();
				}
				break;
			default:
				if (this.textId != -1) {
					stringWidth += Game.stringWidth(Game.strings[this.textId]);
				}
				return stringWidth;
		}
		if (selectedItemText != null) stringWidth += Game.stringWidth(selectedItemText);
		
		return stringWidth;
	}
	
	/**
	 * A list starts at 4 px and grows in addChild, and a slider needs 4/3 lines for its label and
	 * bar. A help item takes one line per pair of shorts, or one line with none, and an icon label
	 * is as tall as its image but at least one line.
	 */
	private int measureHeight() {
		switch (type) {
		case LIST:
			return 4;
		case SLIDER:
			return Game.lineHeight * 4 / 3;
		case HELP_ITEM:
			final short[] lines = (short[]) params[1];
			return lines == null ? Game.lineHeight : Game.lineHeight * (lines.length / 2);
		case ICON_LABEL:
			Image iconImage = (Image) params[0];
			int iconH = 0;
			if (iconImage != null) iconH += iconImage.getHeight();
			if (iconH < Game.lineHeight) iconH = Game.lineHeight;
			return iconH;
		default:
			return Game.lineHeight;
		}
	}
	
	/**
	 * Only for lists with at least one child, because elementAt throws for an empty Vector. It
	 * asks for a repaint while the selected child has type 5 and a nonzero values[4].
	 */
	public final void repaintIfAnimating() {
		Vector items = (Vector) params[1];
		MenuItem selectedItem = (MenuItem) items.elementAt(values[1]);
		if (selectedItem != null && selectedItem.type == 5 && selectedItem.values[4] != 0) {
			Main.gameScreen.repaint();
		}
	}

	
	/**
	 * Slots in a list's values array. Slot 0 is the flag row, 1 is the selection, and 4 is set to
	 * the first child's height by addChild.
	 */
	private final static int SELECTED_Y_INDEX = 3;
	private final static int SELECTED_HEIGHT_INDEX = 5;
	private final static int SCROLL_INDEX = 6;
	private final static int CX_INDEX = 7;
	private final static int CY_INDEX = 8;
	private final static int CWIDTH_INDEX = 9;
	private final static int CHEIGHT_INDEX = 10;
	
	/**
	 * Must run before the first paint, since paint takes the clip from these slots and they start
	 * at 0.
	 */
	public final void setBounds(int cx, int cy, int cw, int ch) {
		values[CX_INDEX] = cx;
		values[CY_INDEX] = cy;
		values[CWIDTH_INDEX] = cw;
		values[CHEIGHT_INDEX] = ch;
	}
	
	public final int paint(Graphics g) {
		cx = values[CX_INDEX];
		cy = values[CY_INDEX];
		cw = values[CWIDTH_INDEX];
		ch = values[CHEIGHT_INDEX];
		
		int selectedY = values[SELECTED_Y_INDEX];
		// The selected item's y and height are 16.16 fixed point. The shift yields the pixel bottom
		// of the selected item, and the scroll is adjusted so that this bottom stays 4 px above the
		// clip height.
		int selectedBottom = (selectedY + values[SELECTED_HEIGHT_INDEX]) >> 16;
		// Example: clip height 100 and a selected child at y 90 with height 20 give bottom 110, so
		// the scroll becomes 96 - 110 = -14.
		if (selectedBottom > ch - 4) {
			int lowestY = ch - 4 - selectedBottom;
			if (lowestY < values[SCROLL_INDEX]) values[SCROLL_INDEX] = lowestY;
					
		}
		
		// If the child's top is above the view, the scroll is raised to -y. This check runs
		// second, so it wins for a child taller than the view.
		if (selectedY >> 16 < -values[SCROLL_INDEX]) {
			int topY = -(selectedY >> 16);
			if (topY > values[SCROLL_INDEX]) values[SCROLL_INDEX] = topY;
		}
	
		// The scroll is zero or negative. Content is translated by it, and the translation is
		// undone before the hints are drawn in screen coordinates.
		if (values[SCROLL_INDEX] != 0) g.translate(0, values[SCROLL_INDEX]);
		
		int bottomY = paintContent(g);
				
		if (values[SCROLL_INDEX] != 0) g.translate(0, -values[SCROLL_INDEX]);
	
		// soft key hints at the bottom of the screen
		if (!Game.hideHints) {
			Game.drawingHints = true;
			int lastFont = Game.setFontStyle(Font.STYLE_BOLD);
			int hintY = Game.screenHeight - 1 - Game.lineHeight;
			Game.drawText(g, Game.strings[49], Game.lineHeight / 3, hintY, Graphics.LEFT | Graphics.TOP);
			// The right hint is string 1 when goBack can return to an earlier menu and string 5
			// otherwise. It is left out while paused.
			if (Game.state != Game.STATE_PAUSED) Game.drawText(g, Game.strings[menuHistoryTop > 0 ? 1 : 5], 
					Game.screenWidth - Game.lineHeight / 3, hintY, Graphics.RIGHT | Graphics.TOP);
			Game.setFontStyle(lastFont);
			Game.drawingHints = false;
		}
		
		// This is cy, the clip top, as returned by paintContent.
		return bottomY;
	}
	
	/**
	 * Sets the global focus and disabled draw flags from this item so that Game's text drawing
	 * styles it, then clears them. Types without a case here draw nothing.
	 */
	private int paintContent(Graphics g) {
		Game.focusedDraw = focused;
		Game.disabledDraw = disabled;
		
		switch (type) {
			case LIST:
				paintList(g);
				break;
			case LABEL:
			case BUTTON:
				paintLabel(g);
				break;
			case SLIDER:
				paintSlider(g);
				break;
			case CHECKBOX:
				paintCheckBox(g);
				break;
		}
		
		Game.disabledDraw = false;
		Game.focusedDraw = false;
		
		return cy;
	}
	
	private void paintCheckBox(Graphics g) {
		int boxSize = Game.lineHeight * 9 / 10;
		int dx = alignedX();
		int tw = Game.drawText(g, Game.strings[textId], dx, cy + y, this.alignment);
		// The box goes left of the label by half the text width plus 1.5 boxes, which places it
		// beside text centred on dx. Example: 20 px lines give an 18 px box, and 60 px of text
		// puts it 57 px left of dx.
		dx -= tw / 2 + boxSize * 3 / 2;
		int dy = cy + y + (Game.lineHeight - boxSize) / 2;
		Game.drawGradientBox(g, dx, dy, boxSize, boxSize, -1, 0xB0B0B0, 0x606060, 0);
		if (((int[]) params[0])[0] == 1) {
			g.setColor(0x00FF00);
			// The tick is drawn as two fans of boxSize / 2 lines, from the left edge and from the
			// top-right corner down toward the box centre.
			for (int i = 0; i < boxSize/2; i++) {
				g.drawLine(dx, dy + boxSize/3, dx + boxSize/2, dy + boxSize/2 + i);
				g.drawLine(dx+boxSize, dy, dx + boxSize/2, dy + boxSize/2 + i);
			}
		}
	}

	/**
	 * Narrows the clip by 2 px on each side. paint has already translated by the scroll, so the
	 * clip top is cy - scroll to keep it fixed on screen.
	 */
	private void paintList(Graphics g) {
		final int scroll = values[SCROLL_INDEX];
		g.translate(0, -scroll);
		
		cx += 2;
		cw -= 4;
		
		g.setClip(cx, cy, cw, ch);
		g.translate(0, scroll);		

		Vector items = (Vector) params[1];
		int itemCount = items.size();
		
		MenuItem lastMI = null;
		
		g.setClip(cx, cy - scroll, cw, ch);
		
		for (int i = 0; i < itemCount; i++) {
			final MenuItem item = (MenuItem) items.elementAt(i);
			lastMI = item;
			
			final int itemHeight = lastMI.height;
			// Children entirely above the view, or starting below it, are skipped. The rest draw
			// at cy + y.
			if (lastMI.y + itemHeight < -scroll)
				continue;
			
			if (lastMI.y >= ch - scroll) {
				continue;
			}

			item.paintContent(g);
		}

		if (lastMI != null) {
			int thumbY = -scroll;
			// With content taller than the clip, the thumb length is ch * ch / height and its
			// offset follows the scroll: ch 100, height 200 and scroll -50 give a 50 px thumb 25
			// px below cy. The extra translate draws it in screen coordinates and is undone
			// afterwards.
			if (this.height > ch) {
				
				g.translate(0, -scroll);
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				
				int thumbHeight = ch * ch / this.height;
				thumbY = cy + (ch - thumbHeight) * thumbY / (this.height - ch);
				
				int scrollBarInsetX = 4;
				
				g.setColor(0x677463);
				g.fillRect(cx + cw - scrollBarInsetX, cy, scrollBarInsetX, ch);
				g.setColor(0xBF690D);
				g.fillRect(cx + cw - scrollBarInsetX, thumbY, scrollBarInsetX, thumbHeight);
				
				g.translate(0, scroll);
			}
		}
	}
	
	/**
	 * Returns the text anchor x. It is 4 px in from the right edge for right alignment, the middle
	 * when centred, and otherwise 4 px in from the left, each offset by the item's own x.
	 */
	private int alignedX() {
		int dx;
		dx = this.x + cx;
		if ((this.alignment & Graphics.RIGHT) != 0) {
			dx += (cw - 4);
		} else if ((alignment & Graphics.HCENTER) != 0) {
			dx += cw / 2;
		} else {
			dx += 4;
		}
		return dx;
	}
	
	private void paintLabel(Graphics g) {
		final int dx = alignedX();
		Game.drawText(g, (String) params[0], dx,
				cy + y, alignment);
	}
	
	private void paintSlider(Graphics g) {
		final int dx = alignedX();
		final int dy = cy + y;
	
		Game.drawText(g, Game.strings[textId], dx, dy, alignment);
		
		// The bar sits one line plus 1 px under the label as ten 5 px segments. When centred, it
		// starts 25 px left of the anchor so it sits under the text.
		int bh = Game.lineHeight / 3;
		int bx = dx;
		int by = dy + (1 + Game.lineHeight);
		int level = ((int[]) params[0])[0];
		int boxWidth = 10 / 2;
		if ((Graphics.HCENTER & alignment) != 0) bx -= 10 * boxWidth / 2;
		// i steps by 10 across 0..90, giving 10 segments. A segment is lit while level exceeds i, so
		// level 30 lights three.
		for (int i = 0; i < 10 * 10; i += 10) {
			// Each segment draws a grey shadow 1 px to the right, then the coloured box 1 px up.
			g.setColor(0x505050);
			g.fillRect(bx + i/10*boxWidth+1, by, boxWidth-1, bh);
			g.setColor(level > i ? 0x00ff00 : 0x00aa00);
			g.fillRect(bx + i/10*boxWidth, by-1, boxWidth-1, bh);
		}
	}
	
	/**
	 * Rows are chosen by a list's values[0]. addChild reads element 1, and a 1 there indents
	 * children by the icon width.
	 */
	public static final int[][] mlFlagTable = new int[][] {
		new int[] { 1, 0, 1, 0 },
	};

	
	/**
	 * Returns true when the key was used. A list passes the key to its selected child first and
	 * moves the selection on up or down only if the child declined.
	 */
	public final boolean handleInput(int key, int keyCode) {
		
		switch (type) {
		case LIST:
			Vector items = (Vector) params[1];
			boolean listEmpty = items.isEmpty();
			if (!listEmpty && ((MenuItem) items.elementAt(values[1])).handleInput(key, keyCode)) return true;
			else if (keyCode == KEY_UP) {
				selectPrevious();
				return true;
			} else if (keyCode == KEY_DOWN) {
				selectNext();
				return true;
			}
			return false;
		case LABEL:
		case HELP_ITEM:
		case ICON_LABEL:
			// Fire (keyCode) or the left soft key (key) activates the item, which reports true
			// even with no listener.
			if (keyCode != KEY_FIRE && key != KEY_SOFT_LEFT) return false;
			if (listener != null) {
				listener.menuAction(index, value);
			}
			return true;
		case CHOICE:
		case SLIDER:
		case 5:
			// Sliders and type 5 change element 0 by 10 while it stays inside 0..100, and they
			// report the value from before the change: a right press at 30 stores 40 and sends 30.
			// At either limit the key is declined.
			int val = ((int[]) params[0])[0];
			if (keyCode == KEY_LEFT && val > 0) {
				((int[]) params[0])[0] -= 10;
				if (listener != null) {
					listener.menuAction(index, val);
				}
				return true;
			}
			if (keyCode == KEY_RIGHT && val < 100) {
				((int[]) params[0])[0] += 10;
				if (listener != null) {
					listener.menuAction(index, val);
				}
				return true;
			}
			return false;
		case BUTTON:
			if (keyCode != KEY_FIRE && key != KEY_SOFT_LEFT) return false;
			// The target menu is made active before the listener is told, so the listener runs
			// with it already shown.
			showMenu((MenuItem) params[1]);
			if (listener != null) {
				listener.menuAction(index, value);
			}
			return true;
		case CHECKBOX:
			if (keyCode != KEY_FIRE && key != KEY_SOFT_LEFT) return false;
			((int[]) params[0])[0] ^= 1;
			if (listener != null) {
				listener.menuAction(index, value);
			}
			return true;
		default:
			return false;
		}
	}
}
