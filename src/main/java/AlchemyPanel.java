/*
 * Runs a stack of numbered UI screens on a 320x240 canvas, using frame and layout data loaded at
 * start-up. init reads the frame tables and indexes the layout rects that paint methods fetch with
 * createRects; loadPics or enterMain decodes the images that drawFrame draws. select pushes a
 * screen id and runs its initializer through runAction; redraw sends input to the top id through
 * handleInput; drawStack paints every id from bottom to top through drawScreen. Screens share
 * static state: byte paging buffers, int grid cursors, a text scroll offset and modal flags. Each
 * update checks those flags first and returns early, so an open dialog takes all input.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlchemyPanel
{
   /**
    * Two rows of three heading strings, assigned once in the static initializer.
    */
   private static String[][] TABLE_NAMES;
   /**
    * Three small-font character widths, fixed when the class is loaded, so it uses UiTheme's font
    * metrics as they are at that moment.
    */
   private static final int SCROLL_AMPLITUDE = 3 * UiTheme.smallFontCharWidth;
   /**
    * Rects in this class are five ints: [0] a tag (the layout marker value or -1), [1] x, [2] y,
    * [3] width and [4] height. drawFrameCentered, getAnchor and the list drawers all read them in
    * that layout.
    */
   private static int[] titleRect = new int[5];
   private static int[] contentRect = new int[5];
   private static final int[] WORK_RECT = new int[5];
   private static int BORDER_COLOR = 0x00ffffff;
   private static int selectedColor = 0x00ff0000;
   /**
    * Images decoded by readPicInfo, indexed by the image id held in the first value of an
    * itemTable part row. Slots the file does not fill stay null.
    */
   public static Image[] iconImages;
   /**
    * Frame data read by readDataInfo and addressed as [table][subAction][frame]. Each innermost
    * array is a flat run of triples (itemTable row, x offset, y offset) relative to the frame
    * centre. A packed ID of the form table<<16 | subAction<<8 | frame selects one entry.
    */
   public static short[][][][] frameTable;
   /**
    * Hero whose stats, slots and equipment are shown by the equipment, skill, refine, shop and
    * battle screens; set by setPlayer, setHandler and several screen initializers.
    */
   private static Hero player;
   private static int[] currentRect = new int[5];
   private static final String[] COMMON_INFO_LINES;
   private static byte[] commonInfoPaging;
   public static boolean fullscreen;
   private static int frameCounter;
   /**
    * Help text box in rect layout: x 20, y 20, width 280, height 200. Its height [4] also seeds
    * the help scroll offset, so the text starts one box height below the top of the box.
    */
   public static int[] counts;
   private static int listHeight;
   /**
    * Nine-byte paging buffer (see initBuffer) set up for sixteen rows per page, with [7] set to 4.
    */
   public static byte[] itemPaging;
   /**
    * Set when the sell action is chosen. While it is set, updateInput only waits for the confirm
    * or cancel answer to the sell dialog.
    */
   public static boolean tradeMode;
   private static int[][] gridRects;
   private static String detailTitle;
   private static String detailText;
   /**
    * Kept within 0..11, because unlockRecipe reduces it modulo 12.
    */
   public static int selectedSlot;
   /**
    * Twelve book titles; bookUnlocked and recipeLines are parallel to it, entry for entry.
    */
   public static String[] bookNames;

   /**
    * Variant of initBuffer that then overwrites the extra value [7] with initialSize. A later
    * advanceBuffer on the same buffer puts [7] back to 1, because it goes through initBuffer.
    */
   private static void initBufferWithCount(final byte[] buffer, final int total, final int perPage, final byte authLevel, final byte maxEquip,
                                            final int initialSize)
   {
      initBuffer(buffer, total, perPage, authLevel, maxEquip);
      buffer[7] = (byte)initialSize;
   }

   // Paging buffer layout: [0], [1], [8] cursor state, [2] page count, [3] items per page,
   // [4] items on the last page, [5] and [6] caller values, [7] extra value (1 by default)
   private static void initBuffer(final byte[] buffer, final int total, final int perPage, final byte authLevel, final byte maxEquipSlots)
   {
      int pageCount = 0;
      int remainder = 0;

      // The cursor always restarts at the first row of the first page with no scroll, so callers
      // that must keep the selection go through advanceBuffer.
      buffer[0] = 0;
      buffer[8] = 0;
      buffer[1] = 0;
      // Pages are rounded up: 10 items at 4 per page give 2 full pages plus a remainder of 2, so 3
      // pages with 2 rows on the last page.
      pageCount = total / perPage;
      remainder = total % perPage;
      if(remainder != 0)
      {
         ++pageCount;
      }
      buffer[2] = (byte)pageCount;
      buffer[3] = (byte)perPage;
      buffer[4] = (byte)(total % perPage);
      // When the items divide evenly, the last page is full rather than empty: 8 items at 4 per
      // page store 4 here. With 0 items the page count and [4] both stay 0, which countItems and
      // the drawers treat as an empty list.
      if(total != 0 && total % perPage == 0)
      {
         buffer[4] = buffer[3];
      }
      buffer[5] = authLevel;
      buffer[6] = maxEquipSlots;
      buffer[7] = 1;
   }

   /**
    * Reverses initBuffer's arithmetic: full pages times rows per page, plus the rows on the last
    * page. For example, 3 pages of 4 with 2 on the last page give 10.
    */
   private static int countItems(final byte[] buffer)
   {
      // An empty list has no last page, so the formula would give minus one page of rows; this
      // case returns 0 directly.
      if(buffer[2] == 0)
      {
         return 0;
      }
      return (buffer[2] - 1) * buffer[3] + buffer[4];
   }

   /**
    * Resizes a paging buffer to targetIndex items (the new total) and keeps the cursor on the same
    * absolute index, clamped to the last item. Rows per page and the values in [5] and [6] carry
    * over.
    */
   private static void advanceBuffer(final byte[] buffer, final int targetIndex)
   {
      int savedSelected = 0;
      int savedTarget = 0;
      int savedSkill = 0;
      savedSelected = buffer[0];
      savedTarget = buffer[8];
      savedSkill = buffer[1];
      // The absolute index has to be read before initBuffer runs, because initBuffer zeroes the
      // cursor fields it is computed from.
      final int absIndex = absoluteIndex(buffer);
      initBuffer(buffer, targetIndex, buffer[3], buffer[5], buffer[6]);
      // Replays single forward steps from the top, so the page and scroll fields end up as if the
      // user had scrolled there. The bound count-1 stops one step short of moveForward's wrap: an
      // old index of 7 with a new total of 5 takes 4 steps and lands on index 4, and an empty list
      // takes no steps.
      for(int i = 0; i < absIndex && i < countItems(buffer) - 1; ++i)
      {
         moveForward(buffer);
      }
   }

   // Returns -1 on confirm, -2 on cancel, 0 otherwise
   private static int processInput(final byte[] buffer)
   {
      // Up and down move through a nine-byte paging buffer. The else-if chain handles at most one
      // key per call, and a movement key wins over confirm or cancel. Keys are not cleared here,
      // so callers that must not see the same press twice call KeyState.resetKeys themselves.
      int result = 0;
      if(KeyState.isPressedCode(2))
      {
         moveForward(buffer);
      }
      else if(KeyState.isPressedCode(1))
      {
         moveBack(buffer);
      }
      else if(KeyState.isPressedCode(327680))
      {
         result = -1;
      }
      else if(KeyState.isPressedCode(655360))
      {
         result = -2;
      }
      return result;
   }

	/**
	 * Per hero and per equipment slot, a Vector of item-key strings from Hero.activeSkills, filled
	 * by buildSlotLists with the worn item first.
	 */
	public static Vector[][] equipLists;
	/**
	 * Index of the party member whose equipment screen is shown; it follows equipState[0].
	 */
	public static byte mode;
	public static boolean activeFlag;
	/**
	 * Paging buffer for the refine screen's material list, four rows per page.
	 */
	private static byte[] materialPaging;
	private static boolean pendingFlag;
	/**
	 * Paging buffer for the battle inventory list built by buildReviveLists.
	 */
	private static byte[] menuFlagBytes;

	// LAYOUT AND DYNAMIC RECTANGLES
	private static int[][] layoutRects;
	/**
	 * Rects built by buildLayout: one per label, then the surrounding frame as the last entry.
	 */
	private static int[][] menuRects;
	/**
	 * Offset (0 or 1) between the tab cursor and the visible row in paintMenuSelect, which shows 6
	 * of the 7 tabs. handleVerticalKeys updates it for every state it handles in up/down mode.
	 */
	private static int cursorSide = 0;

	// PAGING / SELECTION HELPERS
	// state: [0] row on page, [1] page, [2] page count, [3] rows per page, [4] rows on last page, [8] scroll offset
	private static final int moveBack(byte[] data) {
		// Moves the cursor up one item. Stepping above the first item wraps to the last item;
		// stepping above the first visible row slides the window back by one row.
		if (data[2] > 0) { // 2: количество страниц
			data[0]--; // 0: текущий индекс строки
			// Wrap to the end. With 10 items at 4 per page this sets page 2, row 3 and scroll 9 -
			// 8 - 3 = -2, so the absolute index is 8 + 3 - 2 = 9 and the window shows items 6 to
			// 9.
			if (absoluteIndex(data) < 0) {
				data[1] = (byte) (data[2] - 1);
				if (data[2] == 1) {
					data[0] = (byte) (itemsOnPage(data) - 1);
					data[8] = 0;
				} else {
					data[0] = (byte) (data[3] - 1);
					data[8] = (byte) (countItems(data) - 1 - data[3] * data[1] - data[0]);
				}
			} else if (data[0] < 0) {
				data[0]++;
				data[8]--;
				if (data[8] <= -data[3]) {
					data[1]--;
					data[8] = 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Moves the cursor down one item, wrapping from the last item to the first. Past the bottom
	 * visible row, the window slides forward by one row instead of jumping a whole page.
	 */
	private static final int moveForward(byte[] data) {
		if (data[2] > 0) { // 2: количество страниц
			data[0]++; // 0: текущий индекс строки
			// Past the last item, every position field goes back to zero, which returns the cursor
			// to the first item.
			if (absoluteIndex(data) > countItems(data) - 1) {
				data[0] = 0;
				data[1] = 0;
				data[8] = 0;
			} else if (data[0] > data[3] - 1) {
				data[0] = (byte) (data[3] - 1);
				data[8]++;
				if (data[8] > 0) {
					data[1]++;
					data[8] = (byte) (-data[3] + 1);
				}
			}
		}
		return 0;
	}

	/**
	 * Rows on the current page: the stored last-page count on the final page, otherwise the full
	 * page size.
	 */
	private static byte itemsOnPage(byte[] data) {
		return (data[1] == data[2] - 1) ? data[4] : data[3];
	}
	
	/**
	 * First visible item is page*perPage + scroll, plus the cursor's row within the window. For
	 * example, page 1, scroll -3 and row 3 at 4 per page give 4 - 3 + 3 = 4.
	 */
	private static int absoluteIndex(byte[] data) {
		return data[1] * data[3] + data[0] + data[8];
	}
	
	/**
	 * Moves the cursor to the first item without touching the page count, page size or last-page
	 * count.
	 */
	private static void resetPaging(byte[] data) {
		data[1] = 0;
		data[8] = 0;
		data[0] = 0;
	}


	/**
	 * Draws the visible window of a paging buffer, one row per rect. selectedColor and
	 * unselectedColor are frame IDs drawn over each row. The two text flags pick the highlight or
	 * normal text colour. The two Bg values are fill colours. Passing -1 skips any one of these.
	 * mode 0 draws text aligned by align (0 centre, 1 left, 2 right), mode 1 fits the text into
	 * the rect, and mode 2 treats the text as an animation id.
	 */
	private static void drawListRows(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused) {
		// Empty lists have a page count of 0 from initBuffer, so nothing is drawn.
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		int color = 0xA8F1F2;
		graphics.setFont(UiTheme.smallFont);

		for (int row = 0; row < state[3]; row++) {
			int[] rect = rects[row];
			// Same index formula as absoluteIndex without the cursor row. The loop stops at the
			// first index past the end, so a short last page leaves its lower rects blank.
			int visibleIndex = pageOffset * pageIndex + state[8] + row;
			if (visibleIndex >= countItems(state)) {
				break;
			}
			// With focused false, every row uses the unselected style. The value columns on the
			// battle screens use this so that only one column highlights the cursor.
			if (row == state[0] && focused) {
				if (selectedBg != -1) {
					drawFilledPanel(graphics, rects[row], selectedBg);
				}
				if (selectedColor != -1) {
					drawFrameCentered(graphics, selectedColor, rects[row]);
				}
				// The text colour persists across rows, because color changes only when one of the
				// text flags is set.
				if (selectedText != -1) {
					graphics.setColor(0xE4E708);
					color = 0xE4E708;
				}
			} else {
				if (unselectedBg != -1) {
					drawFilledPanel(graphics, rects[row], unselectedBg);
				}
				if (unselectedColor != -1) {
					drawFrameCentered(graphics, unselectedColor, rects[row]);
				}
				if (unselectedText != -1) {
					graphics.setColor(0xA8F1F2);
					color = 0xA8F1F2;
				}
			}
			// Text anchors 17, 20 and 24 are HCENTER, LEFT and RIGHT combined with TOP. The y
			// coordinate centres one small-font line in the row.
			if (mode == 0) {
				int textY = rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2;
				switch (align) {
					case 0:
						TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 17, color, 0);
						break;
					case 1:
						TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + 1, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 20, color, 0);
						break;
					case 2:
						TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + rect[3] - 1, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 24, color, 0);
						break;
				}
			} else if (mode == 1) {
				TextDraw.drawTextInRect(graphics, texts[visibleIndex], rect, true);
			} else if (mode == 2) {
				// In this mode each text must parse as an integer animation index, or
				// Integer.parseInt throws NumberFormatException.
				Game.drawAnimation(graphics, (byte) 2, Integer.parseInt(texts[visibleIndex]), rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, null);
			}
		}
	}

	/**
	 * Same as drawListRows, except that centred text in mode 0 is drawn 10 pixels left of the
	 * row's centre.
	 */
	private static void drawListRowsShifted(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		int color = 0xA8F1F2;
		graphics.setFont(UiTheme.smallFont);

		for (int row = 0; row < state[3]; row++) {
			int[] rect = rects[row];
			int visibleIndex = pageOffset * pageIndex + state[8] + row;
			if (visibleIndex >= countItems(state)) {
				break;
			}
			if (row == state[0] && focused) {
				if (selectedBg != -1) {
					drawFilledPanel(graphics, rects[row], selectedBg);
				}
				if (selectedColor != -1) {
					drawFrameCentered(graphics, selectedColor, rects[row]);
				}
				if (selectedText != -1) {
					graphics.setColor(0xE4E708);
					color = 0xE4E708;
				}
			} else {
				if (unselectedBg != -1) {
					drawFilledPanel(graphics, rects[row], unselectedBg);
				}
				if (unselectedColor != -1) {
					drawFrameCentered(graphics, unselectedColor, rects[row]);
				}
				if (unselectedText != -1) {
					graphics.setColor(0xA8F1F2);
					color = 0xA8F1F2;
				}
			}
			if (mode == 0) {
				int textY = rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2;
				switch (align) {
					case 0:
						TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + rect[3] / 2 - 10, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 17, color, 0);
						break;
					case 1:
						TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + 1, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 20, color, 0);
						break;
					case 2:
						TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + rect[3] - 1, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 24, color, 0);
						break;
				}
			} else if (mode == 1) {
				TextDraw.drawTextInRect(graphics, texts[visibleIndex], rect, true);
			} else if (mode == 2) {
				Game.drawAnimation(graphics, (byte) 2, Integer.parseInt(texts[visibleIndex]), rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, null);
			}
		}
	}

	/**
	 * Two-column variant for the quest list: texts at x+5 and details[index][2] at x+70, both
	 * left-aligned. align and mode are not consulted here. details must have at least as many rows
	 * as texts.
	 */
	private static void drawListRowsWithValues(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused, String[][] details) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		// The text colour starts at 0 and changes only through the text flags. When both flags are
		// -1, as in drawTaskList, the text stays in colour 0 over the filled row backgrounds.
		int color = 0;
		graphics.setFont(UiTheme.smallFont);

		for (int row = 0; row < state[3]; row++) {
			int[] rect = rects[row];
			int visibleIndex = pageOffset * pageIndex + state[8] + row;
			if (visibleIndex >= countItems(state)) {
				break;
			}
			if (row == state[0] && focused) {
				if (selectedBg != -1) {
					drawFilledPanel(graphics, rects[row], selectedBg);
				}
				if (selectedColor != -1) {
					drawFrameCentered(graphics, selectedColor, rects[row]);
				}
				if (selectedText != -1) {
					// When the selected-text flag is set, the selected row also gets frame 67073
					// drawn over it.
					drawFrameCentered(graphics, 67073, rect);
					color = 0xE4E708;
				}
			} else {
				if (unselectedBg != -1) {
					drawFilledPanel(graphics, rects[row], unselectedBg);
				}
				if (unselectedColor != -1) {
					drawFrameCentered(graphics, unselectedColor, rects[row]);
				}
				if (unselectedText != -1) {
					color = 0xA8F1F2;
				}
			}
			TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + 5, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 20, color, 0);
			TextDraw.drawText(graphics, details[visibleIndex][2], rect[1] + 70, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 20, color, 0);
		}
	}

	/**
	 * Centred single-column variant used by the recipe book list; the selected row gets frame
	 * 67586 when the selected-text flag is set.
	 */
	private static void drawListRowsCentered(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		int color = 0;
		graphics.setFont(UiTheme.smallFont);

		for (int row = 0; row < state[3]; row++) {
			int[] rect = rects[row];
			int visibleIndex = pageOffset * pageIndex + state[8] + row;
			if (visibleIndex >= countItems(state)) {
				break;
			}
			if (row == state[0] && focused) {
				if (selectedBg != -1) {
					drawFilledPanel(graphics, rects[row], selectedBg);
				}
				if (selectedColor != -1) {
					drawFrameCentered(graphics, selectedColor, rects[row]);
				}
				if (selectedText != -1) {
					drawFrameCentered(graphics, 67586, rect);
					color = 0xE4E708;
				}
			} else {
				if (unselectedBg != -1) {
					drawFilledPanel(graphics, rects[row], unselectedBg);
				}
				if (unselectedColor != -1) {
					drawFrameCentered(graphics, unselectedColor, rects[row]);
				}
				if (unselectedText != -1) {
					graphics.setColor(0xA8F1F2);
					color = 0xA8F1F2;
				}
			}
			TextDraw.drawText(graphics, texts[visibleIndex], rect[1] + rect[3] / 2, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 17, color, 0);
		}
	}

	/**
	 * Draws a vertical scroll track in rect and a knob for position positionIndex out of
	 * itemCount. The track is inset 1 pixel on each side, filled dark and outlined.
	 */
	private static void drawSelectionMarker(Graphics graphics, int itemCount, int positionIndex, int[] rect) {
		drawFilledPanel(graphics, new int[] { rect[0], rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2 }, 0x111111);
		drawRectOutline(graphics, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 0xA6DEFB);

		int x;
		int y;
		if (itemCount > 0) {
			x = rect[1] + rect[3] / 2;
			y = rect[2];
			if (itemCount == 1) {
				y += 0;
			} else {
				// The knob runs from the top of the track (first item) to its bottom edge (last
				// item). For example, 10 items, index 9 and height 90 give y = top + 90. A single
				// item stays at the top, and itemCount 0 draws no knob.
				y += positionIndex * rect[4] / (itemCount - 1);
			}
			graphics.setColor(0xA8F1F2);
			graphics.fillRect(x - 4, y - 4, 8, 8);
			graphics.setColor(0x3AF9FE);
			graphics.fillRect(x - 3, y - 3, 6, 6);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(x - 2, y - 2, 4, 4);
		}
	}

	/**
	 * Sets up a three-byte cursor state: [0] cursor, [1] item count, [2] key orientation.
	 * Orientation 0 moves with left/right (codes 4 and 8) and 1 with up/down (codes 1 and 2) in
	 * handleVerticalKeys.
	 */
	private static void initPaging(byte[] state, int param1, int param2) {
		state[0] = 0;
		state[1] = (byte) param1;
		state[2] = (byte) param2;
	}

	// INPUT HANDLERS
	private static int handleVerticalKeys(byte[] state) {
		// Moves a three-byte state's cursor with wrap-around in the orientation held in state[2].
		// The result codes are those of processInput. Confirm and cancel are checked even when the
		// list is empty.
		int result = 0;

		if (state[1] > 0) {
			// In up/down mode the cursor also sets cursorSide for the 7-tab menu, which shows 6
			// rows. Moving up from index 1 or 0 shows tabs 0..5, and wrapping from 0 to 6 shows
			// tabs 1..6.
			boolean canMoveUp = state[2] == 0 && KeyState.isPressedCode(4) || state[2] == 1 && KeyState.isPressedCode(1);
			if (canMoveUp) {
				if (state[0] <= state[1] - 6 && state[2] == 1 && KeyState.isPressedCode(1)) {
					cursorSide = 0;
				}
				if (state[0] == 0 && state[2] == 1 && KeyState.isPressedCode(1)) {
					cursorSide = 1;
				}
				// Pre-decrement, then wrap: from 0 the cursor goes to count-1.
				state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
			}

			boolean canMoveDown = state[2] == 0 && KeyState.isPressedCode(8) || state[2] == 1 && KeyState.isPressedCode(2);
			if (canMoveDown) {
				// These two checks run in order. From index 5 or 6 the window shifts to side 1,
				// but from 6 the second check resets it to 0, because the cursor wraps to index 0.
				if (state[0] >= state[1] - 2 && state[2] == 1 && KeyState.isPressedCode(2)) {
					cursorSide = 1;
				}
				if (state[0] == state[1] - 1 && state[2] == 1 && KeyState.isPressedCode(2)) {
					cursorSide = 0;
				}
				state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
			}
		}

		if (KeyState.isPressedCode(327680)) {
			result = -1;
		} else if (KeyState.isPressedCode(655360)) {
			result = -2;
		}

		return result;
	}

	/**
	 * Moves a cursor over a three-column grid of state[1] cells. Left/right step by one with
	 * wrap-around; up/down step by a row of three.
	 */
	private static int handleGridKeys(byte[] state) {
		int result = 0;

		if (state[1] > 0) {
			if (KeyState.isPressedCode(4)) {
				state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
			}
			if (KeyState.isPressedCode(8)) {
				state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
			}
			if (KeyState.isPressedCode(1)) {
				// Up from the top row jumps down a row instead of wrapping: with 6 cells, index 1
				// goes to 4.
				if (state[0] - 3 >= 0) {
					state[0] -= 3;
				} else if (state[0] + 3 < state[1]) {
					state[0] += 3;
				}
			}
			if (KeyState.isPressedCode(2)) {
				// Down from the bottom row jumps up a row: with 6 cells, index 4 cannot reach 7,
				// so it goes to 1.
				if (state[0] + 3 <= state[1] - 1) {
					state[0] += 3;
				} else if (state[0] - 3 >= 0) {
					state[0] -= 3;
				}
			}
		}

		if (KeyState.isPressedCode(327680)) {
			result = -1;
		} else if (KeyState.isPressedCode(655360)) {
			result = -2;
		}

		return result;
	}

	/**
	 * Moves among five equipment slots laid out as a graph: 0 and 4 are linked left-right, 1, 2
	 * and 3 form a row, and 0 sits above 1 while 4 sits above 3. Keys that lead nowhere leave the
	 * cursor where it is.
	 */
	private static int handleDirectionalKeys(byte[] state) {
		int result = 0;

		if (state[1] > 0) {
			if (KeyState.isPressedCode(4)) {
				// The reset from the last slot to 0 comes before the decrement test. Slot 4
				// therefore goes straight to 0 and is not moved again by the check for 3 or 2.
				if (state[0] == state[1] - 1) {
					state[0] = 0;
				}
				if (state[0] == 3 || state[0] == 2) {
					state[0]--;
				}
			}

			if (KeyState.isPressedCode(8)) {
				// Right from 0 jumps to 4. The following check then sees 4, not 1 or 2, so it does
				// not step again.
				if (state[0] == 0) {
					state[0] = 4;
				}
				if (state[0] == 1 || state[0] == 2) {
					state[0]++;
				}
			}

			if (KeyState.isPressedCode(1)) {
				if (state[0] == 3) {
					state[0] = 4;
				}
				if (state[0] == 1) {
					state[0] = 0;
				}
			}

			if (KeyState.isPressedCode(2)) {
				if (state[0] == 4) {
					state[0] = 3;
				}
				if (state[0] == 0) {
					state[0] = 1;
				}
			}
		}

		if (KeyState.isPressedCode(327680)) {
			result = -1;
		} else if (KeyState.isPressedCode(655360)) {
			result = -2;
		}

		return result;
	}

	
	// LAYOUT HELPERS
	public static void buildLayout(String[] labels) {
		// Stacks the labels vertically, centred on the screen centre (160, 120). Every row is as
		// wide as the widest label and one pixel taller than the font.
		menuRects = new int[labels.length + 1][5];
		int maxWidth = -1;
		int unused = -1;

		for (int i = 0; i < labels.length; i++) {
			int width = UiTheme.smallFont.stringWidth(labels[i]);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}

		// Example: 3 labels with a 12-pixel font give rows 13 high and a total of 39, so the first
		// row's top is 120 - 19 = 101.
		int totalHeight = labels.length * (UiTheme.smallFontHeight + 1);
		int centerX = 160 - maxWidth / 2;
		int centerY = 120 - totalHeight / 2;

		for (int i = 0; i < labels.length; i++) {
			menuRects[i][0] = -1;
			menuRects[i][1] = centerX;
			menuRects[i][2] = centerY + (UiTheme.smallFontHeight + 1) * i;
			menuRects[i][3] = maxWidth;
			menuRects[i][4] = UiTheme.smallFontHeight + 1;
		}

		// the last rect is the surrounding frame
		int frameX = centerX - UiTheme.smallFontCharWidth;
		// The frame adds one character width on the left and right and one font height above and
		// below the rows.
		int frameY = centerY - UiTheme.smallFontHeight;
		int frameWidth = maxWidth + UiTheme.smallFontCharWidth * 2;
		int frameHeight = totalHeight + UiTheme.smallFontHeight * 2;
		menuRects[menuRects.length - 1][0] = -1;
		menuRects[menuRects.length - 1][1] = frameX;
		menuRects[menuRects.length - 1][2] = frameY;
		menuRects[menuRects.length - 1][3] = frameWidth;
		menuRects[menuRects.length - 1][4] = frameHeight;
	}

	/**
	 * Draws a popup list in layout 66564. Rect 0 of that layout is not an item: item i uses rect
	 * i+1, so the layout must have one more rect than there are items.
	 */
	public static void drawMenu(Graphics graphics, byte[] state, String[] items) {
		layoutRects = createRects(66564);
		drawFrameFull(graphics, 66564);

		for (int i = 0; i < items.length; i++) {
			currentRect = layoutRects[i + 1];
			// The selected item gets frame 66565 and the highlight text colour.
			if (state[0] == i) {
				drawFrameCentered(graphics, 66565, currentRect);
				graphics.setColor(0xE4E708);
			} else {
				graphics.setColor(0xA8F1F2);
			}
			TextDraw.drawText(graphics, items[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, graphics.getColor(), 0);
		}
	}

	/**
	 * Rows read from the frame data file. An image part is {image id, source x, source y, width,
	 * height, optional transform}. A row whose first value is negative is a layout marker, with
	 * its width and height at [4] and [5].
	 */
	public static short[][] itemTable;

	/**
	 * Maps the decimal string of a packed frame ID to the rect array built from that frame's
	 * layout markers.
	 */
	private static Hashtable frameIndex;

	/**
	 * Whole-screen rect with centre (160, 120), the same point that buildFrameIndex adds to every
	 * marker position.
	 */
	public static final int[] fullScreenRect = { 0, 0, 0, 320, 240 };

	/**
	 * prevSel, curSel and selStack form the screen stack. selTop is the index of the top entry and
	 * -1 when the stack is empty; the array has room for 15 nested screens.
	 */
	private static int prevSel;
	private static int curSel;
	private static int focusId;
	private static int[] selStack = new int[15];
	private static int selTop = -1;

	/**
	 * Three-byte cursor state (see initPaging) over the party: [0] selected hero and [1] party
	 * size.
	 */
	public static byte[] equipState;
	public static Vector[][] vectorTable;
	public static byte[] byteTable;
	public static boolean flag;
	private static Vector[] vectors;
	public static String[] strings;
	private static byte[] byteBuffer;
	private static boolean switchOn;
	private static int counter;


	/**
	 * Draws the party chooser used by the item screen. The number of labels picks the layout: 1
	 * gives 66566, 2 gives 66567 and 3 gives 66568. Each hero gets a portrait with hp and mp
	 * values and bars; drawPos[0] highlights a label and equipState[0] highlights a portrait.
	 */
	public static void drawItems(Graphics g, byte[] drawPos, String[] drawText)
	{
		int[] frameShowAlign = new int[5];
		int[] frameShowBar0 = new int[5];
		int[] frameShowBar0Bottom = new int[5];
		int[] frameShowBar1 = new int[5];
		int[] frameShowName = new int[5];
		int[] frameShowName2 = new int[5];
		switch(drawText.length)
		{
			case 1:
			{
				Actor hero = null;
				layoutRects = createRects(66566);
				drawFrameFull( g, 66566 );
				// With a single label, only the first party member is shown.
				hero = (Hero) Game.getActor( Game.partyIds[0] );
				currentRect = layoutRects[0];
				drawFrameCentered( g, 2055, currentRect );
				drawFrameCentered( g, 0, currentRect );
				
				// draw hp value
				currentRect = layoutRects[1];
				TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(),currentRect, true );
				// draw hp bar
				currentRect = layoutRects[4];
				g.setColor( (251 << 16) + (0 << 8) + 0 );
				g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
				// draw hp bar cover
				currentRect = layoutRects[6];
				// The red bar is drawn full width, then black covers the part past the current
				// value. For example, hp 30 of 120 on a 40-pixel bar gives w = 10, and the last 30
				// pixels are blackened. The maximum in stats[2] must be non-zero.
				int w = hero.stats[1] * currentRect[3] / hero.stats[2];
				g.setColor( 0 );
				g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );

				// draw mp value
				currentRect = layoutRects[2];
				TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(),currentRect, true );
				// draw mp bar
				currentRect = layoutRects[5];
				g.setColor( (0 << 16) + (0 << 8) + 255 );
				g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
				// draw mp bar cover
				currentRect = layoutRects[7];
				w = hero.stats[3] * currentRect[3] / hero.stats[4];
				g.setColor( 0 );
				g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );

				currentRect = layoutRects[3];
				g.setColor( (228 << 16) + (231 << 8) + 8 );
				TextDraw.drawColored( g, drawText[0], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight)/2, Graphics.HCENTER | Graphics.TOP, g.getColor(), 0 );
				break;
			}
			case 2:
			{
				layoutRects = createRects(66567);
				drawFrameFull( g, 66567 );

				Actor hero = null;
				short portraitID = -1;
				// The loop runs over the party while the layout was chosen by label count. The two
				// agree because updateInput builds one label per party member.
				for ( int j = 0; j < Game.partySize; j++ )
				{
					hero = (Hero) Game.getActor( Game.partyIds[j] );
					portraitID = hero.attributes[1];
					currentRect = layoutRects[j];
					if(equipState[0]==j)
						drawFrameCentered( g, 2055, currentRect );
					else
						drawFrameCentered( g, 2056, currentRect );
					drawFrameCentered( g, 0+portraitID, currentRect );

					// draw hp and mp bar
					switch ( j )
					{
						case 0:
						{
							frameShowBar0 = layoutRects[8];
							frameShowAlign = layoutRects[2];
							frameShowBar0Bottom = layoutRects[9];
							frameShowBar1 = layoutRects[10];
							frameShowName = layoutRects[3];
							frameShowName2 = layoutRects[11];
							break;
						}
						case 1:
						{
							frameShowBar0 = layoutRects[12];
							frameShowAlign = layoutRects[4];
							frameShowBar0Bottom = layoutRects[13];
							frameShowBar1 = layoutRects[14];
							frameShowName = layoutRects[5];
							frameShowName2 = layoutRects[15];
							break;
						}
					}
					// draw hp value
					currentRect = frameShowBar0;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(),currentRect, true );
					// draw hp bar
					currentRect = frameShowAlign;
					g.setColor( (251 << 16) + (0 << 8) + 0 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw hp bar cover
					currentRect = frameShowBar0Bottom;
					int w = hero.stats[1] * currentRect[3] / hero.stats[2];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
					// draw mp value
					currentRect = frameShowBar1;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(),currentRect, true );
					// draw mp bar
					currentRect = frameShowName;
					g.setColor( (0 << 16) + (0 << 8) + 255 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw mp bar cover
					currentRect = frameShowName2;
					w = hero.stats[3] * currentRect[3] / hero.stats[4];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
				}

				// draw attr names
				for ( int j = 0; j < drawText.length; j++ )
				{
					// Label rects follow the six portrait and bar slots, so labels start at rect 6
					// in this layout.
					currentRect = layoutRects[j + 6];
					if ( drawPos[0] == j )
					{
						drawFrameCentered( g, 66565, currentRect );
						g.setColor( (228 << 16) + (231 << 8) + 8 );
					}
					else
					{
						g.setColor( (168 << 16) + (241 << 8) + 242 );
					}
					TextDraw.drawColored( g, drawText[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight)/2, Graphics.HCENTER | Graphics.TOP, g.getColor(), 0 );
				}
				break;
			}
			case 3:
			{
				layoutRects = createRects(66568);
				drawFrameFull( g, 66568 );

				Actor hero = null;
				short portraitID = -1;
				for ( int j = 0; j < Game.partySize; j++ )
				{
					hero = (Hero) Game.getActor( Game.partyIds[j] );
					portraitID = hero.attributes[1];
					currentRect = layoutRects[j];
					if(equipState[0]==j)
						drawFrameCentered( g, 2055, currentRect );
					else
						drawFrameCentered( g, 2056, currentRect );
					drawFrameCentered( g, 0+portraitID, currentRect );
					
					// Three-hero variant of the same rect selection, using the marker order of
					// frame 66568.
					switch ( j )
					{
						case 0:
						{
							frameShowBar0 = layoutRects[12];
							frameShowAlign = layoutRects[3];
							frameShowBar0Bottom = layoutRects[13];
							frameShowBar1 = layoutRects[16];
							frameShowName = layoutRects[4];
							frameShowName2 = layoutRects[14];
							break;
						}
						case 1:
						{
							frameShowBar0 = layoutRects[15];
							frameShowAlign = layoutRects[5];
							frameShowBar0Bottom = layoutRects[17];
							frameShowBar1 = layoutRects[18];
							frameShowName = layoutRects[6];
							frameShowName2 = layoutRects[19];
							break;
						}
						case 2:
						{
							frameShowBar0 = layoutRects[20];
							frameShowAlign = layoutRects[7];
							frameShowBar0Bottom = layoutRects[21];
							frameShowBar1 = layoutRects[22];
							frameShowName = layoutRects[8];
							frameShowName2 = layoutRects[23];
							break;
						}
					}
					// draw hp value
					currentRect = frameShowBar0;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(),currentRect, true );
					// draw hp bar
					currentRect = frameShowAlign;
					g.setColor( (251 << 16) + (0 << 8) + 0 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw hp bar cover
					currentRect = frameShowBar0Bottom;
					int w = hero.stats[1] * currentRect[3] / hero.stats[2];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
					// draw mp value
					currentRect = frameShowBar1;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(),currentRect, true );
					// draw mp bar
					currentRect = frameShowName;
					g.setColor( (0 << 16) + (0 << 8) + 255 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw mp bar cover
					currentRect = frameShowName2;
					w = hero.stats[3] * currentRect[3] / hero.stats[4];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
				}

				// draw attr names
				for ( int j = 0; j < drawText.length; j++ )
				{
					// In the three-hero layout the labels start at rect 9.
					currentRect = layoutRects[j + 9];
					if ( drawPos[0] == j )
					{
						drawFrameCentered( g, 66565, currentRect );
						g.setColor( (228 << 16) + (231 << 8) + 8 );
					}
					else
					{
						g.setColor( (168 << 16) + (241 << 8) + 242 );
					}
					TextDraw.drawColored( g, drawText[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight)/2, Graphics.HCENTER | Graphics.TOP, g.getColor(), 0 );
				}
				break;
			}
		}
	}

	/**
	 * Prepares an eight-int grid cursor for navigate. [0] is the cursor and [5] the first visible
	 * cell, both 0; [1] gets the second argument as the cell count; [3] and [4] get the next two;
	 * [2] is their product, the number of visible cells. For example, setRect(cursor, 120, 4, 4)
	 * gives 120 cells with 16 visible, 4 per row.
	 */
	private static final void setRect( int[] rect, int y, int h, int w )
	{
		rect[0] = 0;
		rect[1] = y;
		rect[3] = h;
		rect[4] = w;
		rect[2] = h * w;
		rect[5] = 0;
		rect[6] = 0;
		rect[7] = -1;
	}

	/**
	 * Draws the visible shop cells from window start lineInfo[5]. The cursor cell gets frame 67841
	 * and every other cell 67842. Where text has an entry, it is parsed as an animation index and
	 * drawn at the cell centre, with text2's price below it; cells past the end show only their
	 * frame.
	 */
	private static final void drawTextItems( Graphics g, int[] lineInfo, int[][] lines, String[] text, String[] text2 )
	{
		int total = lineInfo[5];
		int index = -1;
		int x = 0;
		int y = 0;
		for ( int i = 0; i < lines.length; i++ )
		{
			if ( i+total == lineInfo[0] )
			{
				drawFrameCentered( g, 67841, lines[i] ); // 画在光标上
			}
			else
			{
				drawFrameCentered( g, 67842, lines[i] );
			}

			index = (i+total) >= text.length?-1:Integer.parseInt(text[i+total]);
			if ( index > -1 )
			{
				x = (lines[i][1] + lines[i][3] / 2);
				y = (lines[i][2] + lines[i][4] / 2);
				Game.drawAnimation( g, (byte) 2, index, x, y, null );
					drawFrame( g, 67843, (lines[i][1] + lines[i][3] / 2), (lines[i][2] + lines[i][4] - 5) );
					// The price is placed right of centre by 3 + 4 * its length and 5 pixels above
					// the bottom of the cell. text2 must be at least as long as text.
					TextDraw.drawInRect( g, text2[i+total], new int[]{lines[i][0], (lines[i][1] + (lines[i][3]+6+text2[i+total].length()*8) / 2), (lines[i][2] + lines[i][4] - 5), 0, 0}, true );
			}
		}
	}

	/**
	 * Icon-grid version for the equipment and item screens. Only the cursor cell gets a frame
	 * (66563), icons past the end or equal to -1 are skipped, and optional text labels such as
	 * stack counts are fitted into the cell.
	 */
	private static final void drawIconItems( Graphics g, int[] lineInfo, int[][] lines, short[] icons, String[] text )
	{
		int total = lineInfo[5];
		int index = -1;
		int x = 0;
		int y = 0;
		for ( int i = 0; i < lines.length; i++ )
		{
			if ( i+total == lineInfo[0] )
			{
				drawFrameCentered( g, 66563, lines[i] ); // 画在光标上
			}
			
			index = (i+total)>=icons.length?-1:icons[i+total];
			if ( index > -1 )
			{
				x = (lines[i][1] + lines[i][3] / 2);
				y = (lines[i][2] + lines[i][4] / 2);
				Game.drawAnimation( g, (byte) 2, index, x, y, null );
			}

			if ( text != null && (i+total)<text.length && text[i+total]!=null )
			{
				TextDraw.drawInRect( g, text[i+total], lines[i], true );
			}
		}
	}

	/**
	 * Vertical text offset shared by every scrolling description box. Paint methods lower it each
	 * frame and reset it to the box height once the text has passed the top; navigate sets it to
	 * 60 after a move.
	 */
	private static int scrollOffset;

	/**
	 * Moves a grid cursor laid out by setRect: [0] cursor, [1] cell count, [2] visible cells, [4]
	 * cells per row, [5] first visible cell. Each key press is cleared with KeyState.resetKeys, so
	 * a single press moves only once.
	 */
	private static final int navigate( int[] lineInfo )
	{
		int result = 0;
		int oldlineInfo0 = lineInfo[0];
		if ( KeyState.isPressedCode( 1 ) ) // one row up
		{
			lineInfo[0] = lineInfo[0] - lineInfo[4];
			scrollOffset = 60;
			KeyState.resetKeys();
		}
		else if ( KeyState.isPressedCode( 2 ) ) // one row down
		{
			lineInfo[0] = lineInfo[0] + lineInfo[4];
			scrollOffset = 60;
			KeyState.resetKeys();
		}
		else if ( KeyState.isPressedCode( 4 ) ) // one item left
		{
			lineInfo[0] = lineInfo[0] - 1;
			scrollOffset = 60;
			KeyState.resetKeys();
		}
		else if ( KeyState.isPressedCode( 8 ) ) // one item right
		{
			lineInfo[0] = lineInfo[0] + 1;
			scrollOffset = 60;
			KeyState.resetKeys();
		}

		// Above the window: a move to a negative index is undone, otherwise the window scrolls up
		// one row. Example with 4 per row: start 4 and cursor 5, moving up gives 1, which is below
		// 4, so the start becomes 0.
		if ( lineInfo[0] < lineInfo[5] )//不在显示范围内
		{
			if ( lineInfo[0] < 0 )
			{
				lineInfo[0] = oldlineInfo0;
			}
			else
			{
				// 改变显示范围 lineInfo[0]a原来是第1行，现在变成是第0行了，显示范围要随即改动
				lineInfo[5] = lineInfo[5]-lineInfo[4];
			}
		}
		else
		{
			// The last visible index is lineInfo[5]+lineInfo[2]-1. Example: start 8 and 8 visible
			// gives 15, so moving to 16 scrolls the start to 8+lineInfo[4]. A move past the last
			// item is undone even inside the window, which may reach beyond the items.
			if ( lineInfo[0] > lineInfo[1] - 1 )
			{
				lineInfo[0] = oldlineInfo0;
			}
			else if ( lineInfo[0] > (lineInfo[5] + lineInfo[2]) - 1 )
			{
				lineInfo[5] = lineInfo[5]+lineInfo[4];
			}
		}

		// Confirm and cancel are reported after any move, with the same codes as processInput.
		if(KeyState.isPressedCode(327680))
		{
			result = -1;
			KeyState.resetKeys();
		}
		else if(KeyState.isPressedCode(655360))
		{
			result = -2;
			KeyState.resetKeys();
		}
		return result;
	}

	/**
	 * Must run before any createRects or drawFrame call, because it loads the tables and builds
	 * the rect index. loadPics supplies the images separately.
	 */
	public static void init()
	{
		readDataInfo( "uidata_n73.bin" );
		
		focusId = -1;
		curSel = -1;
		prevSel = -1;
		// Clears every stack slot to -1 and sets selTop back to -1 further down, so drawStack
		// draws nothing until the first select.
		for (int i=selStack.length-1;i>=0;--i)
		{
			selStack[i] = -1;
		}

		// Must follow readDataInfo, since the index is built from the tables it loads.
		buildFrameIndex();
	}
	
	public static void loadPics()
	{
		readPicInfo( "ui_Res.bin" );
	}

	/**
	 * File layout, big-endian as read by DataInputStream: a row count, then each row's length and
	 * shorts; then four nested count-prefixed levels for frameTable. Any exception is caught and
	 * only a console line is printed, which can leave the tables partly built.
	 */
	private static void readDataInfo( String str )
	{
		try 
		{
			DataInputStream in = Game.openStream( str );
			itemTable = new short[in.readShort()][];
			for (int i=0;i<itemTable.length;++i)
			{
				itemTable[i] = new short[in.readShort()];
				for (int j=0;j<itemTable[i].length;++j)
				{
					itemTable[i][j] = in.readShort();
				}
			}
			frameTable = new short[in.readShort()][][][];
			for (int i=0;i<frameTable.length;++i)
			{
				frameTable[i] = new short[in.readShort()][][];
				for (int j=0;j<frameTable[i].length;++j)
				{
					frameTable[i][j] = new short[in.readShort()][];
					for (int k=0;k<frameTable[i][j].length;++k)
					{
						frameTable[i][j][k] = new short[in.readShort()];
						for (int n=0;n<frameTable[i][j][k].length;++n)
						{
							frameTable[i][j][k][n] = in.readShort();
						}
					}
				}
			}
			in.close();
			in = null;
		} 
		catch (Exception e) 
		{
			System.out.println( "readDataInfo()" );
		}
	}

	/**
	 * Reads the size of the image array, then a number of records, each an image id (short), a
	 * byte length (int) and encoded image bytes decoded by Image.createImage. Ids not present stay
	 * null. Failures are caught and reported on the console only.
	 */
	public static void readPicInfo( String str )
	{
		try 
		{
			DataInputStream in = Game.openStream( str );
			iconImages = new Image[in.readShort()];
			short spriteimages = in.readShort();
			short imageID;
			for (int i=0;i<spriteimages;++i)
			{
				imageID = in.readShort();
				byte[] data = new byte[in.readInt()];
				in.readFully( data );
				iconImages[imageID] = Image.createImage( data, 0, data.length );
			}
			in.close();
			in = null;
		} 
		catch (Exception e) 
		{
			System.out.println( "readPicInfo()" );
		}
	}
	
	/**
	 * Returns the rects stored for a packed frame ID, or null if that frame holds no layout
	 * markers. The returned arrays are the stored ones, so changes made by callers show up in
	 * later lookups.
	 */
	public static int[][] createRects( int ID )
	{
		return (int[][])frameIndex.get(String.valueOf(ID));
	}
	
	/**
	 * Turns layout markers into screen rects. A marker is an itemTable row with a negative first
	 * value. Each frame's marker entries become an ordered rect list, and the paint methods
	 * address those rects by position.
	 */
	private static void buildFrameIndex()
	{
		frameIndex = new Hashtable();
		
		Hashtable table = new Hashtable();
		
		for (int i=0;i<itemTable.length;++i)
		{
			// Markers are found once here, keyed by their row index as a string, to match the way
			// frames refer to rows.
			if ( itemTable[i][0] < 0 )
			{
				table.put( String.valueOf(i), itemTable[i] );
			}
		}
		
		// Without any markers the index stays empty, and every createRects call returns null.
		if ( table.size() == 0 )
		{
			return;
		}
		
		for (int i=0;i<frameTable.length;++i)
		{
			for (int j=0;j<frameTable[i].length;++j)
			{
				for (int k=0;k<frameTable[i][j].length;++k)
				{
					Vector indexList = new Vector();

					// Each entry is a triple of item index, x and y. A non-empty list shorter than
					// three still gets one pass so its first element is checked, which makes it
					// index n*3+1 and n*3+2 be read; such a list must still hold three shorts if
					// its first entry matches a layout item.
					int loop = frameTable[i][j][k].length/3;
					if ( loop == 0 && frameTable[i][j][k].length > 0 )
					{
						loop = 1;
					}
					
					for (int n=0;n<loop;++n)
					{
						String objKey = String.valueOf(frameTable[i][j][k][n*3]);
						if ( table.containsKey(objKey) )
						{
							short[] line = (short[])table.get(objKey);
							// Stores the marker's own negative value as the rect's tag [0]. Width
							// and height come from the marker row; the position comes from the
							// frame entry.
							int index = line[0];
							int w = line[4];
							int h = line[5];
							int x = frameTable[i][j][k][n*3+1];
							int y = frameTable[i][j][k][n*3+2];
							// positions are stored relative to the screen centre
							indexList.addElement(new int[]{index, x-(w>>1)+160, y-(h>>1)+120, w, h});
						}
					}

					// Frames without markers are not indexed, so their IDs return null from
					// createRects.
					if ( indexList.size() == 0 )
					{
						indexList = null;
						continue;
					}
					
					int[][] rect = new int[indexList.size()][5];
					for (int n=0,idx=0;n<rect.length;++n,++idx)
					{
						rect[n] = (int[])indexList.elementAt(idx);
					}
					indexList = null;
					// The key packs the indices exactly as drawFrame unpacks IDs. For example, i
					// 1, j 3, k 0 give 66304, which is 0x10300.
					frameIndex.put( String.valueOf((i<<16)|(j<<8)|(k)), rect );
				}
			}
		}
	}

	public static void drawFrame( Graphics g, int ID, int centerX, int centerY )
	{
		// Unpacks a frame ID into three bytes. For example, 0x10300 gives table 1, sub-action 3
		// and frame 0.
		int id = (ID>>16)&0xff;
		int subAction = (ID>>8)&0xff;
		int frame = (ID>>0)&0xff;
		int x = centerX;
		int y = centerY;
		short[] subFrames = frameTable[id][subAction][frame];
		short yOffset;
		short xOffset;
		short[] subImg;
		int finalTrans;
		int subFrameLen = subFrames.length;
		for (int j=0;j<subFrameLen;)
		{
			int subFrameInfoOffset = subFrames[j++];
			subImg = itemTable[subFrameInfoOffset];
			// Layout markers are not drawn, but their two offsets are still read, so the following
			// triples stay aligned.
			if ( subImg[0] < 0 )
			{
				xOffset = subFrames[j++];
				yOffset = subFrames[j++];
				continue;
			}

			// A sixth value on the part row is the image transform passed to Game.drawImageRegion;
			// a shorter row draws untransformed.
			if ( subImg.length > 5 )
			{
				finalTrans = subImg[5];				
			}
			else 
			{
				finalTrans = 0;				
			}
			
			xOffset = subFrames[j++];
			yOffset = subFrames[j++];
			// A missing image is logged with its indices, but the draw call still follows.
			if ( iconImages[subImg[0]] == null )
			{
				System.out.println( "UI image=null! subImgID="+subFrameInfoOffset );
				System.out.println( "\tid="+id+"  state="+subAction+"  frameID="+frame );
			}
			// Each part is centred on the frame centre plus its offset: its top-left corner is
			// centre + offset - half its size.
			Game.drawImageRegion( g, iconImages[subImg[0]], subImg[1], subImg[2], subImg[3], subImg[4], x+xOffset - (subImg[3] >> 1), y+yOffset - (subImg[4] >> 1), Graphics.TOP|Graphics.LEFT, finalTrans );
		}
		subFrames = null;
		subImg = null;
	}
	
	private static int[] pointRect = new int[5];
	
	/**
	 * Draws a frame centred exactly on (posx, posy). It reuses pointRect with zero size, whose
	 * centre is the point itself.
	 */
	private static void drawFrameAt( Graphics g, int ID, int posx, int posy )
	{
		pointRect[1] = posx;
		pointRect[2] = posy;
		pointRect[3] = 0;
		pointRect[4] = 0;
		drawFrameCentered( g, ID, pointRect );
	}

	/**
	 * Draws a frame centred on a rect. Layout rects were shifted by half their size in
	 * buildFrameIndex, so the centre of a marker's rect is its original position plus (160, 120).
	 */
	public static void drawFrameCentered( Graphics g, int ID, int[] rect )
	{
		if(rect==null){
			rect = rect;
		}
		drawFrame( g, ID, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1) );
	}

	public static void drawFrameFull( Graphics g, int ID )
	{
		// The centre of the full-screen rect is (160, 120), the same offset buildFrameIndex
		// applies. A frame drawn this way lines up with the rects createRects returns for it.
		drawFrameCentered( g, ID, fullScreenRect );
	}
	
	private static int[] getAnchor( int[] rect, int paintType )
	{
		// Returns a new two-int point for an anchor made from Graphics constants. Combinations not
		// listed leave (0, 0). For HCENTER|BASELINE (65), the point is the centre lowered by
		// UiTheme.lineSpacing.
		int[] position = new int[2];
		switch ( paintType )
		{
			case Graphics.VCENTER | Graphics.LEFT:
			{
				position[0] = rect[1];
				position[1] = (rect[2] + (rect[4] >> 1));
				break;
			}
			case Graphics.VCENTER | Graphics.RIGHT:
			{
				position[0] = (rect[1] + rect[3]);
				position[1] = (rect[2] + (rect[4] >> 1));
				break;
			}
			case Graphics.HCENTER | Graphics.TOP:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = rect[2];
				break;
			}
			case Graphics.LEFT | Graphics.TOP:
			{
				position[0] = rect[1];
				position[1] = rect[2];
				break;
			}
			case Graphics.RIGHT | Graphics.TOP:
			{
				position[0] = (rect[1] + rect[3]);
				position[1] = rect[2];
				break;
			}
			case Graphics.HCENTER | Graphics.BOTTOM:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = (rect[2] + rect[4]);
				break;
			}
			case Graphics.LEFT | Graphics.BOTTOM:
			{
				position[0] = rect[1];
				position[1] = (rect[2] + rect[4]);
				break;
			}
			case Graphics.RIGHT | Graphics.BOTTOM:
			{
				position[0] = (rect[1] + rect[3]);
				position[1] = (rect[2] + rect[4]);
				break;
			}
			case Graphics.HCENTER | Graphics.VCENTER:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = (rect[2] + (rect[4] >> 1));
				break;
			}
			case Graphics.HCENTER | Graphics.BASELINE:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = (rect[2] + (rect[4] >> 1) + UiTheme.lineSpacing);
				break;
			}
		}
		return position;
	}

	public static void drawText( Graphics g, String str, int[] rect, int type )
	{
		if ( str == null )
		{
			return;
		}

		// For example, type LEFT|VCENTER points at the middle of the left edge, is turned into
		// LEFT|TOP and is lifted half a font height. HCENTER|BASELINE passes through unchanged.
		int[] pos = getAnchor( rect, type );
		// drawString takes no VCENTER: such text is drawn from its top, half a line higher.
		if ( (type & Graphics.VCENTER) != 0 )
		{
			type = type - Graphics.VCENTER + Graphics.TOP;
			pos[1] -= g.getFont().getHeight() >> 1;
		}
		g.drawString( str, pos[0], pos[1], type );
	}

	/**
	 * 返回的是文字占用的总高度
	 * */
	public static int drawWrappedText( Graphics g, String str, int lineSpacing, int x, int y, int clipWidth, int clipHeight, int type )
	{
		// The split character 38 is '&', which callers put between a name and its description to
		// force a line break.
		char split = 38;
		String newLine = null;
		int charwidth = 0;
		int xvalue = x;
		int yvalue = y;
		int width = clipWidth;
		int height = y;
		int charheight = clipHeight;
		int start = 0;
		int mul = 1;
		// Walks the string adding up character widths and emits a line at each '&', before the
		// character that overflows clipWidth, or at the final character. Each line is drawn
		// clipped to the box. lineSpacing is added to every line's y, so callers pass their scroll
		// offset there.
		for ( int j = 0; j < str.length(); j++ )
		{
			charwidth += g.getFont().charWidth( str.charAt( j ) );
			if ( str.charAt( j ) == split ) // 遇到换行符,记住换行符之前的内容,然后重算宽度
			{
				newLine = str.substring( start, j - 1 + 1 );
				start = j + 1;
				charwidth = 0;
			}
			else if ( charwidth > width ) // 超过换行宽度了, 重算,记住当前已经算好的子串内容
			{
				// Steps back so the overflowing character is not included; the loop's increment
				// revisits it as the first character of the next line.
				j--;
				newLine = str.substring( start, j + 1 );
				charwidth = 0;
				start = j + 1;
			}
			else if(j==str.length()-1) // 已经到最后一个字符，但是还不到填满一行的宽度，这时暂时把当前剩下的子串，作为一行输出
			{
				newLine = str.substring( start, j + 1 );
				charwidth = 0;
			}
			if ( newLine != null )
			{
				TextDraw.setClipStart(g);
				// The clip is set per line and restored by TextDraw.setClipEnd, so text scrolled
				// outside the box is cut off.
				g.setClip( x, y, clipWidth, clipHeight );
				// Only HCENTER|TOP (17) and LEFT|TOP (20) draw anything; other types still advance
				// the height.
				switch ( type )
				{
					case Graphics.HCENTER | Graphics.TOP:
					{
						xvalue = x + clipWidth / 2;
						// draw the child wrapped text
						g.drawString( newLine, xvalue, yvalue + lineSpacing, type );
						break;
					}
					case Graphics.LEFT | Graphics.TOP:
					{
						// draw the child wrapped text
						g.drawString( newLine, xvalue, yvalue + lineSpacing, type );
						break;
					}
				}
				// Each line takes the font height plus one pixel, so 3 lines of a 12-pixel font
				// return 39.
				yvalue += g.getFont().getHeight() + mul;
				height = yvalue;
				newLine = null;
				TextDraw.setClipEnd(g);
			}
		}
		
		return height-y;
	}

	public static int drawTextIn( Graphics g, String str, int lineSpacing, int[] rect, int type )
	{
		// Unpacks the rect as x [1], y [2], clip width [3] and clip height [4], with lineSpacing
		// acting as the vertical scroll offset.
		return drawWrappedText( g, str, lineSpacing, rect[1], rect[2], rect[3], rect[4], type );
	}



	public static void setHandler( Hero hero )
	{
		player = hero;
	}

	public static void redraw()
	{
		// Runs the update of the top screen only; the screens beneath it are painted but get no
		// input.
		handleInput( curSel );
	}

	public static void drawStack( Graphics g_paint )
	{
		// Paints from the bottom of the stack up, so the top screen is drawn last, over the ones
		// beneath.
		for (int i=0;i<=selTop;++i)
		{
			drawScreen( g_paint, selStack[i] );
		}
	}

	public static void select( int id )
	{
		// If the id is already on the stack, everything above it is dropped; otherwise the id is
		// pushed as the new top.
		boolean found = false;

		for (int i=0;i<=selTop;++i)
		{
			if (selStack[i]==id)
			{
				found = true;
				selTop = i;
				curSel = selStack[selTop];

				if (selTop>0)
				{
					prevSel = selStack[selTop-1];
				}
				else
				{
					prevSel = -1;
				}
				break;
			}
		}
		
		if (!found)
		{
			prevSel = curSel;
			curSel = id;
			// The array has room for 15 nested screens; a sixteenth push goes past its end.
			selTop++;
			selStack[selTop] = curSel;
		}
		
		// The initializer runs in both cases, so returning to a screen lower in the stack
		// re-initializes it.
		runAction( curSel );
	}

	public static void selectPrevious()
	{
		// At the bottom of the stack prevSel is -1, so select(-1) pushes -1. That id matches no
		// case in runAction, handleInput or drawScreen.
		select( prevSel );
	}

	public static void reopenMenu()
	{
		selectPrevious();
	}

	public static void popSelection()
	{
		// Unlike select, popping runs no initializer: the screen uncovered below keeps its state
		// as it was. Most screens pop themselves and then select the screen they return to.
		prevSel = curSel;
		selTop--;

		if (selTop >= 0)
		{
			curSel = selStack[selTop];
		}
		else
		{
			// Popping an empty stack clamps selTop back to -1 instead of letting it go further
			// negative.
			curSel = -1;
			if (selTop<-1)
			{
				selTop = -1;
			}
		}
	}
	
	/**
	 * Six title menu entries. menuFlags indexes them and paintConfirm shows only the selected one.
	 */
	private static final String[] mainMenuItems;
	public static byte[] menuFlags;
	public static boolean exitPrompt;
	public static boolean saveMissing;
	public static boolean dialogShown;
	private static boolean inBattle;
	private static int battleTurn;
	/**
	 * Frames until the next title-screen effect is spawned.
	 */
	private static int blinkTimer;
	/**
	 * Vertical offset of the help text, seeded from counts[4] and lowered 3 pixels per help frame.
	 */
	private static int lastKey;
	/**
	 * Three-byte cursor over the 7 tabs, in up/down orientation.
	 */
	public static byte[] menuState;
	public static final String[] tabLabels;
	/**
	 * Arrow wiggle counter that steps 3, 2, 1, 0 and wraps. Its parity shifts the blinking arrows
	 * by one pixel.
	 */
	public static int blinkPhase;
	/**
	 * Set by showDialogAt. Several updates check it first and swallow input until confirm is
	 * pressed; callers that track their own dialog state clear it right after showDialog.
	 */
	private static boolean confirmOpen;
	private static String dialogMessage;
	private static String dialogOkText;
	private static String dialogBackText;
	private static int dialogX;
	private static int dialogY;
	/**
	 * Vertical offset for long dialog text, shared by every dialog box.
	 */
	private static int dialogTextScroll;
	private static String[] equipNames;
	/**
	 * Per hero, a three-byte cursor over the five equipment slot tabs.
	 */
	public static byte[][] slotIndex;
	/**
	 * Per hero and slot, a three-byte cursor over that slot's item list.
	 */
	public static byte[][][] animFrames;
	/**
	 * Eight-int grid cursor (see setRect) for the equipment item grid.
	 */
	private static int[] barValues;
	/**
	 * The first 16 rects of frame 66305, the cells of the 4 by 4 equipment grid.
	 */
	private static int[][] barLayers;
	private static short[] barIcons;
	/**
	 * Item under the grid cursor; paintMain shows its description while the grid is open.
	 */
	private static Item activeSprite;
	/**
	 * Points at slotIndex[mode], the current hero's slot cursor.
	 */
	public static byte[] counters;
	/**
	 * Points at animFrames[mode][currentSlot], the current slot's list cursor.
	 */
	public static byte[] listIndex;
	public static byte currentSlot;
	private static boolean detailMode;
	private static boolean confirmEquip;
	public static boolean active;
	public static boolean ready;
	private static String[] messages;
	private static Vector[] listGroups;
	public static String[] labels;
	public static byte[] options;
	private static boolean pending;
	private static byte[] buffer;
	private static byte[] marks;
	private static boolean toggled;
	private static boolean latched;
	private static String[][] textTable;
	private static int frameTick;

	private static final void enterMain() {
		// Selecting the title screen reloads the images each time and resizes the game's screen
		// rect to the full canvas.
		battleTurn = 0;
		inBattle = true;
		Game.setScreenRect(0, 0, 320, 240);
		readPicInfo("ui_Res.bin");
	}

	private static final void updateMain() {

		// While either flag is set, the title update returns before anything else.
		if (saveMissing || dialogShown) {
			return;
		}
		Game.tick();
		// The exit prompt takes confirm (which requests exit) or cancel and blocks the menu
		// underneath.
		if (exitPrompt) {
			if (KeyState.isPressedCode(327680)) {
				Game.exitRequested = true;
				exitPrompt = false;
			} else if (KeyState.isPressedCode(655360)) {
				exitPrompt = false;
			}
			return;
		}
		if (Game.effectsEnabled()) {
			--blinkTimer;
			// Re-arms the effect timer to 30 plus TextDraw.random(30) frames and spawns an effect
			// of a random kind.
			if (blinkTimer <= 0) {
				blinkTimer = TextDraw.random(0x1e) + 0x1e;
				Game.spawnEffect(TextDraw.random(3) + 1, 2, 50, UiTheme.screenSize);
			}
		}
		// menuFlags is in left/right orientation, so the title menu changes entries with
		// left/right keys. Cancel has no case here.
		switch (handleVerticalKeys(menuFlags)) {
		case -1:
			switch (menuFlags[0]) {
			case 0:
				// Only when Game.getSaveFlags()[1] is set and Game.saveInvalid is false does a new
				// game ask before going on. Otherwise the title screen is popped and state 0 is
				// entered directly.
				if (Game.getSaveFlags()[1]) {
					// an existing save has to be confirmed before it is overwritten
					if (!Game.saveInvalid) {
						showDialog("是否删除存档", "确定", "返回");
						confirmOpen = false;
						dialogShown = true;
					} else {
						popSelection();
						Game.setState(0);
					}
				} else {
					popSelection();
					Game.setState(0);
				}
				break;
			case 1:
				if (Game.getSaveFlags()[1]) {
					// Continuing loads record 1, stops sound 8 and enters the saved scene. With no
					// valid save, a message dialog is shown through saveMissing instead.
					if (!Game.saveInvalid) {
						Game.loadRecord("RMS_GAME_DREAM", 1);
						popSelection();
						SoundPlayer.stop(8);
						Game.enterScene(Game.savedScene);
					} else {
						showDialog("没有有效的存档", null, "返回");
						confirmOpen = false;
						saveMissing = true;
						return;
					}
				} else {
					showDialog("没有有效的存档", null, "返回");
					confirmOpen = false;
					saveMissing = true;
					return;
				}
				break;
			case 2:
				OverlayScreen.setVisible(true);
				Game.openOverlay();
				break;
			case 3:
				// Help (1) and about (3) replace the title screen on the stack; their back key
				// selects 0 again, which re-runs enterMain.
				popSelection();
				select(1);
				break;
			case 4:
				popSelection();
				select(3);
				break;

			case 5:
				exitPrompt = true;
				break;

			}
			break;
		}
	}

	/**
	 * Paints the title: a white background, frame 524288 full-screen, the game title, and only the
	 * selected menu entry in rect 0. Entry 2 is drawn in red text, the others in white.
	 */
	public static final void paintConfirm(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 320, 240);
		drawFrameFull(g, 524288);
		Game.paintTitle(g);
		layoutRects = createRects(524288);

		g.setColor(0xffffff);
		// Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so soft-key labels sit in the bottom
		// corners of the 320x240 screen.
		g.drawString("确认", 0, 240, 36);
		g.setColor(0xffffff);
		currentRect = layoutRects[0];

		String c = mainMenuItems[menuFlags[0]];
		if (menuFlags[0] == 2)
			TextDraw.drawOutlined(g, c, currentRect[1] + (currentRect[3] / 2),
					currentRect[2] + ((currentRect[4] - UiTheme.smallFontHeight) / 2),
					17, 0xff0000, 0x000000);
		else {
			TextDraw.drawOutlined(g, c, currentRect[1] + (currentRect[3] / 2),
					currentRect[2] + ((currentRect[4] - UiTheme.smallFontHeight) / 2),
					17, 0xffffff, 0x000000);
		}
		// The exit prompt covers the whole screen with a dark panel and draws its question at the
		// screen centre using anchor 65 (HCENTER|BASELINE).
		if (exitPrompt) {
			drawFilledPanel(g, UiTheme.screenSize, 0);
			g.setColor(0xffffff);
			g.drawString("退出游戏吗？", 160, 120, 65);

			g.drawString("确认", 0, 240, 36);

			g.drawString("返回", 320, 240, 40);
		}
		if (Game.exitRequested)
			OverlayScreen.paint(g, 320, 240, false, false);
		// The save-missing dialog returns right after painting; the delete-save dialog shares the
		// same paintDialog call.
		if (saveMissing) {
			paintDialog(g);
			return;
		}
		if (dialogShown) {
			paintDialog(g);
		}
	}

	private static final void resetTextScroll() {
		// Puts the help text back to one box height below the top of its box, so it scrolls in
		// from below.
		lastKey = counts[4];
	}

	private static final void updateBackKey() {
		// Either of the two back codes pops the help screen and selects the title again.
		if (KeyState.isPressedCode(131072) || KeyState.isPressedCode(524288)) {
			popSelection();
			select(0);
		}
	}

	public static void paintHelp(Graphics g) {
		Game.fillScreen(g, 0);
		g.setColor(0xffffff);
		String h = "菜单操作&方向键：移动选项&左软键：确定&右软键：返回&游戏操作&2，4，6，8键及方向键：四方向移动&5键及中间键：确定和对话&右软键：属性菜单&左软键：系统菜单&#键:商店&0键聚灵 * ，#键在属性菜单中的物品菜单中可以切换物品";
		// The text rises 3 pixels per frame. The offset is applied inside drawWrappedText, so
		// lines move within the clipped box.
		lastKey -= 3;
		int height = drawTextIn(g, h, lastKey, counts, 20);
		// start scrolling again once the whole text has left the area
		if (-lastKey > height) {
			resetHelpScroll();
		}
		g.setColor(0xffffff);
		g.drawString("返回", 320, 240, 40);
	}

	private static final void resetHelpScroll() {
		// Same reset as resetTextScroll. The about screen uses it on selection, although its paint
		// does not read lastKey.
		lastKey = counts[4];
	}

	private static final void updateBackKeyAlt() {
		if (KeyState.isPressedCode(131072) || KeyState.isPressedCode(524288)) {
			popSelection();
			select(0);
		}
	}

	/**
	 * Draws four fixed centred lines (anchor 17, HCENTER|TOP) from y 80 down in 20-pixel steps,
	 * plus the back label in the bottom-right corner. The screen has no state of its own.
	 */
	public static void paintAbout(Graphics g) {
		Game.fillScreen(g, 0);
		g.setColor(0xffffff);
		g.drawString("示例游戏工作室", 160, 80, 17);
		g.drawString("www.studio.example", 160, 100, 17);
		g.drawString("010-55501234", 160, 120, 17);
		g.drawString("service@studio.example", 160, 140, 17);
		g.setColor(0xffffff);
		g.drawString("返回", 320, 240, 40);

	}

	private static final void resetSave() {

		// Runs whenever the tab menu is selected, including on returns from its sub-screens. Every
		// return therefore puts the cursor back on the first tab with the window at the top.
		Game.enterPause();

		menuState[0] = 0;
		cursorSide = 0;

	}

	private static final void updateMenuSelect() {
		// Confirm replaces the tab menu on the stack with the chosen screen: tab 0 gives 102, 1
		// gives 104, 2 gives 103, 3 gives 105, 4 gives 88, 5 gives 106 and 6 gives 110. Those
		// screens come back through popSelection followed by select(101).
		switch (handleVerticalKeys(menuState)) {

		case -1:
			KeyState.resetKeys();
			popSelection();
			switch (menuState[0]) {
			case 0:
				select(102);
				break;
			case 1:
				select(104);
				break;
			case 2:
				select(103);
				break;
			case 3:
				select(105);
				break;
			case 4:
				select(88);
				break;
			case 5:
				select(106);
				break;
			case 6:
				select(110);
				break;
			}
			break;

		// back to the game
		case -2:
			KeyState.resetKeys();
			popSelection();

			// Leaving the menu restarts the current music if sound is on and a track is set, then
			// sets Game.resumed and state 4.
			if (Game.soundOn && Game.currentMusic != -1) {
				Game.playMusic(Game.currentMusic);
			}
			Game.resumed = true;
			Game.setState(4);

		}
	}

	/**
	 * Shows six tab rows in rects 2 to 7, row r showing tab r + cursorSide. For example, with
	 * cursor 6 and side 1, row 5 is highlighted and shows tab 6. The blinking arrows sit 7 pixels
	 * left and 6 pixels right of the selected row.
	 */
	private static final void paintMenuSelect(Graphics g) {
		layoutRects = createRects(65792);
		drawFrameFull(g, 65792);

		int selectColor = 0xffffff;
		for (int row = 0; row < 6; ++row) {
			int color;
			currentRect = layoutRects[row + 2];
			if (row == (menuState[0] - cursorSide)) {
				drawFrameCentered(g, 65793, currentRect);
				drawFrame(g, 518, currentRect[1] - 7 - (blinkPhase % 2),
						currentRect[2] + (currentRect[4] / 2));
				drawFrame(g, 519, currentRect[1] + currentRect[3] + 6
						+ (blinkPhase % 2), currentRect[2] + (currentRect[4] / 2));

				color = 0xE4E708;

				// The phase counts down once per paint of the selected row and wraps from -1 to 3.
				// Its parity alternates the arrows' one-pixel offset.
				if (--blinkPhase <= -1)
					blinkPhase = 3;
			} else {
				drawFrameCentered(g, 65794, currentRect);
				color = 0xA8F1F2;
			}

			TextDraw.drawOutlined(g, tabLabels[row + cursorSide],
					currentRect[1] + (currentRect[3] / 2),
					currentRect[2]
							+ (((currentRect[4] + 2) - UiTheme.smallFontHeight) / 2),
					17, color, 0);
		}

		// scroll arrows
		if (cursorSide == 0) {
			// Only the arrow toward the hidden tab is shown: frame 517 while the last tab is
			// hidden, frame 516 while the first is.
			currentRect = layoutRects[9];

			drawFrame(g, 517, currentRect[1] + 6, currentRect[2] + 5
					+ (blinkPhase % 2));
		}
		if (cursorSide == 1) {
			currentRect = layoutRects[10];
			drawFrame(g, 516, currentRect[1] + 6, currentRect[2]
					- (blinkPhase % 2));
		}

		currentRect = layoutRects[8];
		TextDraw.drawOutlined(g, " 菜 单 ", currentRect[1] + (currentRect[3] / 2),
				currentRect[2] + ((currentRect[4] - UiTheme.smallFontHeight) / 2),
				17, 0x288FD6, 0x0F3977);
	}

	public static final void showDialog(String text, String leftText,
			String rightText) {
		// Centred dialog at (160, 120). drawDialogTextAt draws that position inside the standard
		// dialog box.
		showDialogAt(text, leftText, rightText, 160, 120);
	}

	public static final void showDialogAt(String text, String leftText,
			String rightText, int x, int y) {
		// Only stores the dialog. paintDialog draws it on each paint, and the screen's own flags
		// decide when it closes.
		dialogMessage = null;
		dialogMessage = text;
		dialogOkText = leftText;
		dialogBackText = rightText;
		confirmOpen = true;
		dialogX = x;
		dialogY = y;
	}

	public static final void paintDialog(final Graphics g) {
		drawDialogTextAt(g, dialogMessage, dialogOkText, dialogBackText,
				dialogX, dialogY);
	}

	public static final void drawDialogText(final Graphics g, String text,
			String leftText, String rightText) {
		drawDialogTextAt(g, text, leftText, rightText, 160, 120);
	}

	public static final void drawDialogTextAt(final Graphics g, String text,
			String leftText, String rightText, int x, int y) {
		final int DIALOG_CENTER_X = 160;
		final int DIALOG_CENTER_Y = 120;
		// Only the screen centre gets the boxed dialog from frame 196610. Any other position draws
		// the bare text with anchor 65 and no box or soft-key labels.
		if (x == DIALOG_CENTER_X && y == DIALOG_CENTER_Y) {
			drawDialogTextRect(g, text, leftText, rightText,
					createRects(196610)[0]);
		} else {
			g.setColor(0xffffff);
			g.drawString(text, x, y + UiTheme.lineSpacing, 65);
		}
	}

	public static final void drawDialogTextRect(final Graphics g, String text,
			String leftText, String rightText, int[] rect) {
		// Text narrower than the box is drawn once, centred. Wider text wraps and, while taller
		// than the box, rises 3 pixels per frame; after passing the top it restarts at the box
		// height.
		drawFrameFull(g, 196610);
		g.setColor(0xffffff);
		/* center one line text */
		if (UiTheme.smallFont.stringWidth(text) < rect[3]) {
			g.drawString(text, rect[1] + (rect[3] >> 1), rect[2]
					+ (rect[4] >> 1) + UiTheme.lineSpacing, 65);
		} else {
			// longer text scrolls upwards through the box
			int h = drawTextIn(g, text, dialogTextScroll, rect, 17);
			if (h > rect[4]) {
				dialogTextScroll -= 3;
			}
			if (-dialogTextScroll > h) {
				dialogTextScroll = rect[4];
			}
		}
		if (leftText != null) {
			// Soft-key labels go in the box's bottom-left and bottom-right corners; a null label
			// is skipped.
			g.drawString(leftText, rect[1], rect[2] + rect[4], 36);
		}
		if (rightText != null) {
			g.drawString(rightText, rect[1] + rect[3], rect[2] + rect[4], 40);
		}
	}

	private static final void updateEquipNone() {

		// Initializer for the hero info screen: left/right orientation over the party, cursor on
		// the first hero.
		initPaging(equipState, Game.partySize, 0);

	}

	private static final void updateEquip() {

		// Left/right change the hero through equipState. Confirm has no effect, and cancel returns
		// to the tab menu.
		int key = handleVerticalKeys(equipState);

		// The player is taken from equipState before the key-16 step below, so that step shows on
		// the next update.
		setPlayer(((Hero) Game
				.getActor(Game.partyIds[equipState[0]])));
		switch (key) {
		case -2:
			popSelection();
			select(101);
			break;
		}
		if (equipState[1] > 0) {
			if (KeyState.isPressedCode(16)) {

				KeyState.resetKeys();

				// Same wrap-around hero cycling as in the slot screen: index goes back to 0 past
				// equipState[1] - 1.
				equipState[0] = (++equipState[0] > equipState[1] - 1 ? (byte) 0
						: equipState[0]);
			}
		}
	}

	/**
	 * Paints the hero info layout 66048. Portraits go in rects 2 onward (frame 0x807 highlights
	 * the chosen hero, 0x808 the others), a second head image in rects 5 onward, and the chosen
	 * hero's numbers in rects 8 to 17. Rect 9 shows the party score of Game.heroes[0]; the rest
	 * are hero.stats entries drawn as they are.
	 */
	private static final void paintHeroInfo(Graphics g) {
		layoutRects = createRects(66048);
		drawFrameFull(g, 66048);
		for (int j = 0; j < Game.partySize; j++) {
			Actor hero = (Hero) Game.getActor(Game.partyIds[j]);
			short headFrame = Game.portraitFrames[hero.attributes[0]];
			currentRect = layoutRects[j + 0x2];
			if (equipState[0] == j) {
				drawFrameCentered(g, 0x807, currentRect);

			} else {

				drawFrameCentered(g, 0x808, currentRect);
			}
			drawFrameCentered(g, headFrame + 0x000, layoutRects[j + 0x2]);

			drawFrameCentered(g, headFrame + 0x100, layoutRects[j + 0x5]);
		}
		Actor hero = player;

		currentRect = layoutRects[8];
		TextDraw.drawInRect(g, "" + hero.stats[16], currentRect, false);

		currentRect = layoutRects[9];
		TextDraw.drawInRect(g, "" + Game.heroes[0].getScore(), currentRect, false);

		currentRect = layoutRects[10];
		TextDraw.drawInRect(g, "" + hero.stats[24] + '/' + hero.stats[11], currentRect, false);

		currentRect = layoutRects[11];
		TextDraw.drawInRect(g, "" + hero.stats[1] + '/' + hero.stats[2], currentRect, false);

		currentRect = layoutRects[12];
		TextDraw.drawInRect(g, "" + hero.stats[3] + '/' + hero.stats[4], currentRect, false);

		currentRect = layoutRects[13];
		TextDraw.drawInRect(g, "" + hero.stats[5], currentRect, false);

		currentRect = layoutRects[14];
		TextDraw.drawInRect(g, "" + hero.stats[6], currentRect, false);

		currentRect = layoutRects[15];
		TextDraw.drawInRect(g, "" + hero.stats[0], currentRect, false);

		currentRect = layoutRects[16];
		TextDraw.drawInRect(g, "" + hero.stats[10], currentRect, false);

		currentRect = layoutRects[17];
		TextDraw.drawInRect(g, "" + hero.stats[9], currentRect, false);
	}

	public static final void initEquipSlots() {

		// barLayers keeps references to the stored rects of frame 66305, the 16 grid cells later
		// passed to drawIconItems.
		layoutRects = createRects(66305);

		barLayers = new int[16][];

		for (int i = 0; i <= 15; ++i) {

			barLayers[i] = layoutRects[i];
		}

		scrollOffset = 0;
		slotIndex = null;
		animFrames = null;
		equipLists = null;

		initPaging(equipState, Game.partySize, 0);

		// equipState is paged first so Game.partySize sets the hero count that later key handling
		// wraps against.
		slotIndex = new byte[Game.partySize][3];
		for (int i = 0; i < slotIndex.length; i++) {
			initPaging(slotIndex[i], equipNames.length, 1);
		}
		// The per-slot list cursors are sized by their lists, so buildSlotLists has to run before
		// the loop that pages them.
		animFrames = new byte[Game.partySize][equipNames.length][3];
		equipLists = new Vector[Game.partySize][equipNames.length];
		barValues = new int[8];

		buildSlotLists();

		for (int i = 0; i < animFrames.length; i++) {

			for (int j = 0; j < animFrames[i].length; j++) {

				initPaging(animFrames[i][j],
						equipLists[i][j].size(), 0);

			}
		}
		// The screen opens on the first hero and first slot, with both cursors at 0.
		mode = 0;
		currentSlot = 0;

		player = ((Hero) Game.getActor(Game.partyIds[mode]));

		equipState[0] = mode;

		counters = slotIndex[mode];
		counters[0] = 0;

		listIndex = animFrames[mode][currentSlot];
		listIndex[0] = 0;
	}

	/**
	 * Builds, for each hero and each of five slots, the list of item keys that hero may wear
	 * there. Item weight 0 to 4 chooses the slot. Hashtable enumeration order is unspecified, so
	 * apart from the worn item coming first, the list order is not fixed.
	 */
	private static final void buildSlotLists() {
		Vector[] weaponSlots = new Vector[Game.partySize];
		Vector[] armorSlots = new Vector[Game.partySize];
		Vector[] shieldSlots = new Vector[Game.partySize];
		Vector[] accessorySlots = new Vector[Game.partySize];
		Vector[] extraSlots = new Vector[Game.partySize];

		for (int j = 0; j < weaponSlots.length; j++) {
			weaponSlots[j] = new Vector();
		}
		for (int j = 0; j < armorSlots.length; j++) {
			armorSlots[j] = new Vector();
		}
		for (int j = 0; j < shieldSlots.length; j++) {
			shieldSlots[j] = new Vector();
		}
		for (int j = 0; j < accessorySlots.length; j++) {
			accessorySlots[j] = new Vector();
		}

		for (int j = 0; j < extraSlots.length; j++) {
			extraSlots[j] = new Vector();
		}

		for (Enumeration e = Hero.activeSkills.keys(); e
				.hasMoreElements();) {
			String itemId = (String) e.nextElement();

			Item item = (Item) Hero.activeSkills.get(itemId);

			for (int i = 0; i < Game.partySize; i++) {
				Hero hero = (Hero) (Game
						.getActor(Game.partyIds[i]));

				// Hero.stats[25] is passed to Item.canEquip; an item that fails it is left off
				// that hero's lists.
				if (item.canEquip(hero.stats[25])) {
					// an item already worn by someone is listed only for its wearer
					if (isEquipped(item)
							&& !heroHasItem(hero, item)) {
						continue;
					}

					// the item currently worn in a slot goes to the top of its list
					switch (item.getWeight()) {
					case 0:
						if (hero.equipSlots[0] == item
								.getFlags()) {
							weaponSlots[i].insertElementAt(itemId, 0);
						} else {
							weaponSlots[i].addElement(itemId);
						}
						break;
					case 1:
						if (hero.equipSlots[1] == item
								.getFlags()) {
							armorSlots[i].insertElementAt(itemId, 0);
						} else {
							armorSlots[i].addElement(itemId);
						}
						break;
					case 2:
						if (hero.equipSlots[2] == item
								.getFlags()) {
							shieldSlots[i].insertElementAt(itemId, 0);
						} else {
							shieldSlots[i].addElement(itemId);
						}
						break;
					case 3:
						if (hero.equipSlots[3] == item
								.getFlags()) {
							accessorySlots[i].insertElementAt(itemId, 0);
						} else {
							accessorySlots[i].addElement(itemId);
						}
						break;
					case 4:

						if (hero.equipSlots[4] == item
								.getFlags()) {
							extraSlots[i].insertElementAt(itemId, 0);
						} else {
							extraSlots[i].addElement(itemId);
						}
						break;
					}
				}
			}

		}
		// Slot index j matches weight j, so equipLists[hero][j] is the list for weight j.
		for (int i = 0; i < equipLists.length; i++) {
			for (int j = 0; j < equipLists[i].length; j++) {
				switch (j) {
				case 0:
					equipLists[i][j] = weaponSlots[i];
					break;
				case 1:
					equipLists[i][j] = armorSlots[i];
					break;
				case 2:
					equipLists[i][j] = shieldSlots[i];
					break;
				case 3:
					equipLists[i][j] = accessorySlots[i];
					break;
				case 4:
					equipLists[i][j] = extraSlots[i];
					break;
				}
			}
		}
	}

	public static final void updateEquipSlots() {
		// Any dialog opened with confirmOpen set blocks the whole screen until confirm clears it.
		if (confirmOpen) {
			if (KeyState.isPressedCode(327680)) {
				confirmOpen = false;
			}
			return;
		}
		// item list of the selected slot is open
		if (detailMode) {
			// After a successful equip, confirm closes both the dialog and the item grid and
			// returns to the slot tabs.
			if (confirmEquip) {
				if (KeyState.isPressedCode(327680)) {
					KeyState.resetKeys();
					confirmEquip = false;
					detailMode = false;
				}
				return;
			}
			if (KeyState.isPressedCode(655360)) {
				KeyState.resetKeys();
				detailMode = false;
			}
			if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2)
					|| KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
				holdFrames = 10;
				scrollOffset = 0;
			}
			// navigate moves over barValues as laid out by setRect. Cells past the end of the list
			// hold no item, so the item under the cursor can be null.
			int key = navigate(barValues);
			Item item;
			if (barValues[0] < equipLists[mode][currentSlot].size()) {
				String itemId = (String) equipLists[mode][currentSlot].elementAt(barValues[0]);
				item = (Item) Hero.activeSkills.get(itemId);
			} else {
				item = null;
			}
			activeSprite = item;
			if (key == -1 && barValues[0] < equipLists[mode][currentSlot].size()) {
				// An item already worn by as many heroes as there are copies of it is taken off
				// instead of equipped, so the same key toggles between wearing and removing it.
				if (countWearers(item) < item.getProgress()) {
					// If Hero.equip refuses, the dialog shows the required level from getStat(2).
					// That dialog and the unequip dialog keep confirmOpen set, so they close
					// through the first branch and leave the grid open.
					if (player.equip(item)) {
						confirmEquip = true;
						showDialog("装备" + item.getName() + "！", "确定", null);
						confirmOpen = false;
					} else {
						short level = item.getStat(2);
						showDialog("等级不足，" + level + "级才可装备！", "确定", null);
					}
				} else {
					player.unequip(item);
					showDialog("卸下" + item.getName() + "！", "确定", null);
				}
			}
			return;
		}
		// Hero switching runs only with a non-empty party; equipState[1] holds the party size.
		if (equipState[1] > 0) {
			if (KeyState.isPressedCode(16)) {
				KeyState.resetKeys();
				// Key 16 cycles through the party and wraps to hero 0 after the last one
				// (equipState[1] holds the count).
				equipState[0] = (++equipState[0] > equipState[1] - 1 ? (byte) 0
						: equipState[0]);
			}
			// The player and mode follow equipState on every update, not only after key 16.
			setPlayer((Hero) Game.getActor(Game.partyIds[equipState[0]]));
			mode = equipState[0];
			// the slot tab stays the same when switching heroes
			byte tab = counters[0];
			counters = slotIndex[mode];
			counters[0] = tab;
			// While the party is non-empty, every list cursor of the shown hero is set back to 0
			// on each update, so the slot view always previews the first entry.
			for (int i = 0; i < animFrames[mode].length; i++) {
				animFrames[mode][i][0] = 0;
			}
		}
		// Moves the slot tab. Its return value is not used, because confirm and cancel are checked
		// directly below.
		handleDirectionalKeys(counters);
		if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2)
				|| KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
			KeyState.resetKeys();
			// A direction key makes currentSlot follow the tab and re-points listIndex at that
			// slot's list cursor, starting at its first entry.
			currentSlot = counters[0];
			listIndex = animFrames[mode][currentSlot];
			listIndex[0] = 0;
			holdFrames = 10;
			scrollOffset = 0;
		}
		if (KeyState.isPressedCode(327680)) {
			KeyState.resetKeys();
			// The lists are rebuilt before they are looked at, so the check, the item counts and
			// the icons below reflect what each hero wears right now.
			buildSlotLists();
			if (equipLists[mode][currentSlot].size() <= 0) {
				showDialog("没有可用的装备！", "确定", null);
			} else {
				// grid of at least 24 cells, grown in rows of 6
				int cells = equipLists[mode][currentSlot].size() > 24
						? (equipLists[mode][currentSlot].size() / 6 + 1) * 6 : 24;
				// 16 visible cells as 4 rows of 4, matching the 16 rects in barLayers; the cursor
				// and the window both start at 0.
				setRect(barValues, cells, 4, 4);
				barIcons = new short[equipLists[mode][currentSlot].size()];
				for (int i = 0; i < barIcons.length; i++) {
					barIcons[i] = -1;
				}
				int index = 0;
				Enumeration e = equipLists[mode][currentSlot].elements();
				while (e.hasMoreElements()) {
					String itemId = (String) e.nextElement();
					Item item = (Item) Hero.activeSkills.get(itemId);
					// getRarity supplies the animation index that drawIconItems draws for each
					// item.
					barIcons[index] = item.getRarity();
					index++;
				}
				detailMode = true;
				String itemId = (String) equipLists[mode][currentSlot].elementAt(barValues[0]);
				activeSprite = (Item) Hero.activeSkills.get(itemId);
			}
		} else if (KeyState.isPressedCode(655360)) {
			popSelection();
			select(101);
		}
	}

	private static int holdFrames;
	public static boolean actionMenuOpen;
	public static boolean debugMode;
	private static byte[] actionCodes;
	private static String[] actionLabels;
	private static byte[] actionTypes;
	private static byte[] equipSelector;
	private static String[] equipLabels;
	private static int[] cursor;
	private static short[][] listIcons;
	private static String[][] listLabels;
	private static Vector[] categories;
	private static int categoryIndex;
	private static boolean shopOpen;
	public static final String[] categoryNames;
	public static byte[][] heroSlotCounts;
	public static Vector[] heroSlotLists;
	public static byte[] heroSelector;
	public static String[][] itemNames;
	public static String[] questTitles;
	private static int[] ints;
	private static final String[] hints;
	private static byte[] byteBuf;
	private static boolean dirty;
	private static String[] bagLabels;
	private static boolean noManaOpen;
	public static final int[] nameRectIds;
	private static String[][] cursorNames;
	private static final short[] iconIds;

	
	

    /**
     * Paints the equipment screen of layout 66304: hero portraits, the selected hero's animation,
     * five slot tabs showing the worn item's icon, and a description box. While detailMode is set,
     * the item grid from frame 66305 is drawn on top.
     */
    public static final void paintMain(Graphics g) {
		layoutRects = createRects(66304);
		Item iconItem = null;
		if (equipLists[mode][currentSlot].size() > 0) {
			String skillKey = (String) equipLists[mode][currentSlot].elementAt(listIndex[0]);
			iconItem = (Item) Hero.activeSkills.get(skillKey);
		}

		drawFrameFull(g, 0x10300);
		currentRect = layoutRects[13];
		for (int h = 0; h < Game.partySize; h++) {
			Hero hero = (Hero) Game.getActor(Game.partyIds[h]);
			short spriteId = Game.portraitFrames[hero.attributes[0]];
			currentRect = layoutRects[h];
			if (equipState[0] == h) {
				drawFrameCentered(g, 2055, currentRect);
				// The animation is placed at the HCENTER|BASELINE anchor of rect 12, lowered 10
				// pixels.
				int[] rowXY = getAnchor(layoutRects[12], 65);
				if (hero != null) {
					TileMap anim = hero.getAnimation();
					if (anim != null) {
						anim.drawWithDefaults(g, 5, iconIds, rowXY[0], rowXY[1] + 10, false);
					}
				}
			} else {
				drawFrameCentered(g, 2056, currentRect);
			}
			drawFrameCentered(g, 0 + spriteId, layoutRects[h]);
			drawFrameCentered(g, 256 + spriteId, layoutRects[3 + h]);
		}
		for (int i = 0; i < counters[1]; i++) {
			currentRect = layoutRects[6 + i];
			if (i == counters[0]) {
				drawFrameCentered(g, 66307 , currentRect);
			}
			int slotType = -1;
			switch (i) {
				case 0: slotType = 0; break;
				case 1: slotType = 1; break;
				case 2: slotType = 2; break;
				case 3: slotType = 3; break;
				case 4: slotType = 4; break;
			}
			if (slotType != -1) {
				// equipSlots holds item keys as numbers, so the worn item is looked up by their
				// string form. An empty slot finds nothing and draws no icon.
				String key = String.valueOf(player.equipSlots[slotType]);
				Item slotItem = (Item)Hero.activeSkills.get(key);
				if (slotItem != null) Game.drawAnimation(g, (byte)2, slotItem.getRarity(), currentRect[1] + (currentRect[3] >> 1), currentRect[2] + (currentRect[4] >> 1), null);
			}
		}
		currentRect = layoutRects[11];
		g.setColor(16777215);
		Item infoTarget;
		if (detailMode) {
			infoTarget = activeSprite;
		} else {
			// Outside the grid, the box describes the item worn in the current slot; a negative
			// slot value means nothing is worn.
			int equippedId = player.equipSlots[currentSlot];
			if (equippedId >= 0) {
				infoTarget = (Item) Hero.activeSkills.get(String.valueOf(equippedId));
			} else {
				infoTarget = null;
			}
		}
		if (infoTarget != null) {
			int textHeight = drawTextIn(g, new StringBuffer().append(infoTarget.getName()).append('&').append(infoTarget.getDesc()).toString(), scrollOffset, currentRect, 20);
			if (textHeight > currentRect[4]) {
				// The description waits holdFrames frames, then rises 3 pixels per frame, and only
				// when it is taller than the box.
				if (holdFrames -- < 0) {
					scrollOffset -= 3;
				}
			}
			// Once the text has scrolled fully past the top, scrollOffset is reset to
			// currentRect[4], the box's height, so the text comes back in from below the box.
			if (-scrollOffset > textHeight) {
				scrollOffset = currentRect[4];
			}
		} else {
			g.setColor(16777215);
			drawText(g, "空", currentRect, 65);
		}
		if (detailMode) {
			// Rects are re-fetched for the grid frame, so rect 16 here is the grid's scroll track,
			// not a rect of the main layout.
			layoutRects = createRects(66305);
			drawFrameFull(g, 0x10301);
			drawIconItems(g, barValues, barLayers, barIcons, null);
			// The marker works in rows. For example, with 36 cells at 4 per row there are 9 rows,
			// and cursor 13 is on row 3, so the knob sits 3/8 of the way down the track.
			int row = barValues[0] / barValues[4];
			drawSelectionMarker(g, barValues[1] / barValues[4], row, layoutRects[16]);
			if (confirmEquip) {
				paintDialog(g);
			}
		}
		if (confirmOpen) {
			paintDialog(g);
		}
    }

    public static final boolean isEquipped(Item item) {
		// getFlags is compared against all five equipment slots of every party member; it is the
		// key by which items are worn.
		int itemKey = item.getFlags();
		for (int i = 0; i < Game.partySize; i++) {
			Hero hero = (Hero) Game.getActor(Game.partyIds[i]);
			if (hero.equipSlots[0] == itemKey || hero.equipSlots[1] == itemKey || hero.equipSlots[2] == itemKey || hero.equipSlots[3] == itemKey || hero.equipSlots[4] == itemKey) {
				return true;
			}
		}
		return false;
    }

    public static final boolean heroHasItem(Hero hero, Item item) {
        // Same comparison as isEquipped, limited to one hero.
        int itemKey = item.getFlags();
        if (hero.equipSlots[0] == itemKey || hero.equipSlots[1] == itemKey ||
                hero.equipSlots[2] == itemKey || hero.equipSlots[3] == itemKey ||
                hero.equipSlots[4] == itemKey)
            return true;
        return false;
    }

    public static final int countWearers(Item item) {
		// Number of party members wearing an item with this key. updateEquipSlots compares it with
		// getProgress, the copies held.
		int count = 0;
		int itemKey = item.getFlags();
        for (int i = 0; i < Game.partySize; i++) {
            Hero hero = (Hero) Game.getActor(Game.partyIds[i]);
            if (hero.equipSlots[0] == itemKey || hero.equipSlots[1] == itemKey ||
                    hero.equipSlots[2] == itemKey || hero.equipSlots[3] == itemKey ||
                    hero.equipSlots[4] == itemKey)
                count++;
        }
        return count;
    }

    private static final void resetCursor() {
        // Initializer for the item screen: first category, description back at the top, and lists
        // rebuilt from the current inventory.
        categoryIndex = 0;
        scrollOffset = 0;
        buildLists();
    }

	/**
	 * Builds eight categories in the order of categoryNames. The first holds every unworn
	 * equipment key plus every inventory key; then unworn equipment of weight 0, 1, 2, 3 and 4;
	 * then inventory items of weight 0, 2 or 3; then inventory items of weight 4. Weight-1
	 * inventory items appear only in the first category.
	 */
	private static final void buildLists() {
		Vector weapons = new Vector();
		Vector mainHand = new Vector();
		Vector helmets = new Vector();
		Vector armor = new Vector();
		Vector accessories = new Vector();
		Vector usables = new Vector();
		Vector crafting = new Vector();
		Vector allEquip = new Vector();
		Enumeration activeKeys = Hero.activeSkills.keys();
		while (activeKeys.hasMoreElements()) {
			String key = (String) activeKeys.nextElement();
			Item skill = (Item) Hero.activeSkills.get(key);
			short category = skill.getWeight();
			if (!isEquipped(skill)) {
				allEquip.addElement(key);
				switch (category) {
					case 0: weapons.addElement(key); break;
					case 1: mainHand.addElement(key); break;
					case 2: helmets.addElement(key); break;
					case 3: accessories.addElement(key); break;
					case 4: armor.addElement(key); break;
				}
			}
		}
		Enumeration inventoryKeys = Hero.inventory.keys();
		while (inventoryKeys.hasMoreElements()) {
			String key = (String) inventoryKeys.nextElement();
			allEquip.addElement(key);
			Item skill = (Item) Hero.inventory.get(key);
			short category = skill.getWeight();
			if (category == 0 || category == 3 || category == 2) {
				usables.addElement(key);
			} else if (category == 4) {
				crafting.addElement(key);
			}
		}
		// The category order in this array maps weight 3 to tab 4 and weight 4 to tab 5, even
		// though the local names are declared in a different order.
		categories = new Vector[]{allEquip, weapons, mainHand, helmets, accessories, armor, usables, crafting};
		listIcons = new short[categories.length][];
		listLabels = new String[categories.length][];
		for (int i = 0; i < categories.length; i++) {
			Vector list = categories[i];
			listIcons[i] = new short[list.size()];
			listLabels[i] = new String[list.size()];
			for (int j = 0; j < list.size(); j++) {
				// Keys come from both activeSkills and inventory, and Hero.findSkill is used to
				// look up either kind.
				Item entry = Hero.findSkill((String) list.elementAt(j));
				listIcons[i][j] = entry.getRarity();
				// Stackable type-1 items get a "*count" label from getProgress; equipment has no
				// label.
				if (entry.getType() == 1) {
					listLabels[i][j] = new StringBuffer().append("*").append(entry.getProgress()).toString();
				} else {
					listLabels[i][j] = null;
				}
			}
		}
	}

	private static final void updateInput() {
		// Modal layers in priority order: dialog, level-up message, description box, sell
		// confirmation, hero chooser, action menu. Each handles only its own keys and returns, so
		// the grid below moves only when none is open.
		if (confirmOpen) {
			if (KeyState.isPressedCode(327680)) {
				confirmOpen = false;
			}
			return;
		}
		if (debugMode) {
			if (KeyState.isPressedCode(327680)) {
				debugMode = false;
				KeyState.resetKeys();
			}
			return;
		}
		if (shopOpen) {
			if (KeyState.isPressedCode(327680)) {
				KeyState.resetKeys();
				shopOpen = false;
			}
			return;
		}
		if (tradeMode) {
			if (KeyState.isPressedCode(327680)) {
				KeyState.resetKeys();
				// Sells one unit of the item under the cursor and credits a quarter of its price,
				// rounded down: a price of 90 pays 22. Then the lists are rebuilt.
				Item sellItem = Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
				short sellPrice = sellItem.getPrice();
				if (sellItem.getType() == 0) {
					Hero.consumeItem(sellItem, 1);
				} else if (sellItem.getType() == 1) {
					Hero.reduceStock(sellItem, 1);
				}
				Game.heroes[0].addScore(sellPrice / 4);
				tradeMode = false;
				buildLists();
			} else if (KeyState.isPressedCode(655360)) {
				KeyState.resetKeys();
				tradeMode = false;
			}
			return;
		}
		if (active) {
			Item selectedItem = Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
			int menuAction = handleVerticalKeys(equipSelector);
			if (menuAction == -1) {
				Hero wearer = (Hero) Game.getActor(Game.partyIds[equipSelector[0]]);
				// Equipment is checked against the hero's stats[25] with canEquip first; a failure
				// closes the chooser and shows a mismatch dialog.
				if (selectedItem.getType() == 0) {
					if (selectedItem.canEquip(wearer.stats[25])) {
						if (wearer.equip(selectedItem)) {
							showDialog("成功穿上装备！", "确定", null);
						} else {
							short reqLevel = selectedItem.getStat(2);
							showDialog(new StringBuffer().append("等级不够，").append(reqLevel).append("等级可穿").toString(), "确定", null);
						}
					} else {
						active = false;
						showDialog("职业不匹配！", "确定", null);
					}
				} else if (selectedItem.getType() == 1 && (selectedItem.getWeight() == 0 || selectedItem.getWeight() == 3)) {
					short level = wearer.stats[16];
					wearer.useItem(selectedItem, 1);
					if (wearer.accumulateTime() > level) {
						debugMode = true;
						showDialog(new StringBuffer().append(wearer.getTitle()).append("升至").append(wearer.stats[16]).append("级").toString(), "确定", null);
						confirmOpen = false;
					}
					buildLists();
				}
				active = false;
				buildLists();
			} else if (menuAction == -2) {
				active = false;
			}
			return;
		}
		if (actionMenuOpen) {
			int status = handleVerticalKeys(actionCodes);
			switch (status) {
				case -1:
					Item actionItem = Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
					// actionTypes maps each menu row to an action: 0 use, 1 sell, 2 equip, 3
					// unequip, 4 back. Use and equip both open the hero chooser.
					switch (actionTypes[actionCodes[0]]) {
						case 0: // use
						case 2: {
							active = true;
							actionMenuOpen = false;
							Vector enabledNames = null;
							// One label per party member, so drawItems picks the one-, two- or
							// three-hero layout by party size.
							Vector tempNames = new Vector();
							for (int i = 0; i < Game.partySize; i++) {
								Hero hero = (Hero) Game.getActor(Game.partyIds[i]);
								tempNames.addElement("使  用");
							}
							equipLabels = new String[tempNames.size()];
							for (int i = 0; i < tempNames.size(); i++) {
								equipLabels[i] = (String) tempNames.elementAt(i);
							}
							initPaging(equipSelector, equipLabels.length, 1);
							break;
						}
						case 1: // sell
							tradeMode = true;
							showDialog("确定卖出？", "是", "否");
							confirmOpen = false;
							actionMenuOpen = false;
							break;
						case 3: // unequip
							Vector wearers = null;
							// Unequips the item from the first party member found wearing it.
							for (int i = 0; i < Game.partySize; i++) {
								Hero hero = (Hero) Game.getActor(Game.partyIds[i]);
								if (heroHasItem(hero, actionItem)) {
									hero.unequip(actionItem);
									break;
								}
							}
							actionMenuOpen = false;
							buildLists();
							break;
						case 4:
							actionMenuOpen = false;
							break;
					}
					break;
				case -2:
					actionMenuOpen = false;
					break;
			}
			return;
		}
		// Any key press resets the description scroll of the selected item to the top.
		if (KeyState.anyPressed()) {
			scrollOffset = 0;
		}
        if (KeyState.isPressedCode(32768)) { // next category
			KeyState.resetKeys();
			categoryIndex++;
			if (categoryIndex >= categories.length) {
				categoryIndex = 0;
			}
			holdFrames = 10;
			scrollOffset = 0;
		}
		if (KeyState.isPressedCode(16384)) { // previous category
			KeyState.resetKeys();
			categoryIndex--;
			if (categoryIndex < 0) {
				categoryIndex = categories.length - 1;
			}
			holdFrames = 10;
			scrollOffset = 0;
		}
		if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2) || KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
			holdFrames = 10;
			scrollOffset = 0;
		}
		int navResult = navigate(cursor);
		switch (navResult) {
			case -2: // cancel
				popSelection();
				select(101);
				break;
			case -1: // select
				// The action menu depends on the item. Worn equipment offers unequip (naming the
				// wearer) and back; unworn equipment offers equip, sell and back; items of weight
				// 0 or 3 offer use, sell and back. Weight 2 shows a message, weight 4 opens a
				// description box, and weight 1 does nothing.
				if (categories[categoryIndex].size() > 0) {
					Item target = null;
					if (cursor[0] < categories[categoryIndex].size()) {
						target = Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
					}
					if (target != null && (target.getType() == 0 || target.getType() == 1)) {
						Vector actionNames = new Vector();
						Vector actionOptions = new Vector();
						if (target.getType() == 0) { // equipment
							if (isEquipped(target)) {
								Hero wearer = null;
								for (int i = 0; i < Game.partySize; i++) {
									// isEquipped guarantees a wearer exists, so the loop stops on
									// that hero and its name goes into the label.
									wearer = (Hero) Game.getActor(Game.partyIds[i]);
									if (heroHasItem(wearer, target)) {
										break;
									}
								}
								actionNames.addElement(new StringBuffer().append("卸下[").append(wearer.getName()).append("]").toString());
								actionOptions.addElement(new Byte((byte) 3));
								actionNames.addElement("返回");
								actionOptions.addElement(new Byte((byte) 4));
							} else {
								actionNames.addElement("穿上");
								actionOptions.addElement(new Byte((byte) 2));
								actionNames.addElement("卖出");
								actionOptions.addElement(new Byte((byte) 1));
								actionNames.addElement("返回");
								actionOptions.addElement(new Byte((byte) 4));
							}
						} else if (target.getType() == 1) { // item
							if (target.getWeight() == 0 || target.getWeight() == 3) {
								actionNames.addElement("使用");
								actionOptions.addElement(new Byte((byte) 0));
								actionNames.addElement("卖出");
								actionOptions.addElement(new Byte((byte) 1));
								actionNames.addElement("返回");
								actionOptions.addElement(new Byte((byte) 4));
							} else if (target.getWeight() == 2) { // battle item
								showDialog("战斗中物品，当前无法使用", "确定", null);
							} else if (target.getWeight() == 4) { // show description only
								shopOpen = true;
								// The box drawn by paintItemList reads detailTitle, which holds
								// the description; detailText holds the name.
								detailText = target.getName();
								detailTitle = target.getDesc();
							}
						}
						if (actionNames.size() > 0) {
							actionLabels = new String[actionNames.size()];
							actionTypes = new byte[actionOptions.size()];
							for (int i = 0; i < actionLabels.length; i++) {
								actionLabels[i] = (String) actionNames.elementAt(i);
								actionTypes[i] = ((Byte) actionOptions.elementAt(i)).byteValue();
							}
							// The action menu uses up/down orientation. buildLayout computes its
							// label rects, while drawMenu draws it from layout 66564.
							initPaging(actionCodes, actionLabels.length, 1);
							buildLayout(actionLabels);
							actionMenuOpen = true;
						}
					}
				}
				break;
		}
	}

	/**
	 * Paints the item screen of layout 66560: 16 grid cells (rects 4 to 19), the party score, the
	 * category name, the description box and any open overlay. Overlays are drawn last in a fixed
	 * order.
	 */
	private static final void paintItemList(Graphics g) {
		Item selectedItem = null;
		if (categories[categoryIndex].size() > 0 && cursor[0] < categories[categoryIndex].size()) {
			selectedItem = Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
		}
		layoutRects = createRects(66560);
		drawFrameFull(g, 0x10400);
		for (int i = 4; i <= 19; i++) {
			currentRect = layoutRects[i];
			drawFrameCentered(g, 0x10402, currentRect);
		}
		currentRect = layoutRects[1];
		TextDraw.drawText(g, String.valueOf(Game.heroes[0].getScore()), currentRect, false);
		// The 16 cells match the 16 visible cells set by setRect(cursor, 120, 4, 4) in the static
		// initializer.
		int[][] slotRects = new int[][]{layoutRects[4], layoutRects[5], layoutRects[6], layoutRects[7], layoutRects[8], layoutRects[9], layoutRects[10], layoutRects[11], layoutRects[12], layoutRects[13], layoutRects[14], layoutRects[15], layoutRects[16], layoutRects[17], layoutRects[18], layoutRects[19]};
		currentRect = layoutRects[20];
		drawIconItems(g, cursor, slotRects, listIcons[categoryIndex], listLabels[categoryIndex]);
		int row = cursor[0] / cursor[4];
		// 120 cells at 4 per row make 30 rows, so the knob moves 1/29 of the track per row.
		drawSelectionMarker(g, cursor[1] / cursor[4], row, layoutRects[20]);
		currentRect = layoutRects[2];
		g.setColor(16777215);
		if (selectedItem != null) {
			int textWidth = drawTextIn(g, new StringBuffer().append(selectedItem.getName()).append('&').append(selectedItem.getTitle()).toString(), scrollOffset, currentRect, 20);
			// Item descriptions scroll up 2 pixels every frame with no hold delay. After passing
			// the top they restart at the box height.
			scrollOffset -= 2;
			if (-scrollOffset > textWidth) {
				scrollOffset = currentRect[4];
			}
		} else {
			g.setColor(16777215);
			drawText(g, "空", currentRect, 65);
		}
		currentRect = layoutRects[21];
		TextDraw.drawAligned(g, categoryNames[categoryIndex], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 16777215, 0);
		currentRect = layoutRects[22];
		TextDraw.drawAligned(g, "*", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 16777215, 0);
		currentRect = layoutRects[23];
		TextDraw.drawAligned(g, "#", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 16777215, 0);
		if (actionMenuOpen) {
			drawMenu(g, actionCodes, actionLabels);
		}
		if (active) {
			drawItems(g, equipSelector, equipLabels);
		}
		if (confirmOpen) {
			paintDialog(g);
		}
		if (tradeMode) {
			paintDialog(g);
		}
		if (shopOpen) {
			layoutRects = createRects(66561);
			drawDialogTextRect(g, detailTitle, "确定", null, layoutRects[1]);
		}
		if (debugMode) {
			paintDialog(g);
		}
	}

    /**
     * Initializer for the skill screen. For each hero, the indices of non-null slots are collected
     * as strings, with a cursor over their count. heroSelector then points at the first hero's
     * cursor.
     */
    private static final void initHeroSlots() {
        scrollOffset = 0;
        heroSlotLists = new Vector[Game.partySize];
        heroSlotCounts = new byte[Game.partySize][3];
        for (int i = 0; i < Game.partySize; i++) {
            int count = 0;
            heroSlotLists[i] = new Vector();
            Hero hero = (Hero) Game.getActor(Game.partyIds[i]);
            for (int j = 0; j < hero.slots.length; j++) {
                if (hero.slots[j] != null) {
                    count++;
                    heroSlotLists[i].addElement(String.valueOf(j));
                }
            }
            initPaging(heroSlotCounts[i], count, 1);
        }
        initPaging(equipState, Game.partySize, 0);
        equipState[0] = 0;
        heroSelector = heroSlotCounts[equipState[0]];
        setPlayer((Hero) Game.getActor(Game.partyIds[equipState[0]]));
    }

    private static final void updateHeroPick() {
        if (KeyState.isPressedCode(4) || KeyState.isPressedCode(8))
            heroSelector = heroSlotCounts[equipState[0]];
        if (equipState[1] > 0 && KeyState.isPressedCode(16)) {
            KeyState.resetKeys();
            equipState[0] = ++equipState[0] > equipState[1] - 1 ? 0 : equipState[0];
            heroSelector = heroSlotCounts[equipState[0]];
        }
        setPlayer((Hero) Game.getActor(Game.partyIds[equipState[0]]));
        // Skills sit in a three-column grid. Confirm has no effect; cancel returns to the tab
        // menu.
        int status = handleGridKeys(heroSelector);
        if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2) || KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
            holdFrames = 10;
            scrollOffset = 0;
        }
        switch (status) {
            case -2:
                popSelection();
                select(101);
                break;
        }
    }
		
	/**
	 * Paints the skill screen of layout 66816: portraits in rects 1 to 3, head images in rects 4
	 * to 6, up to 6 skill icons in rects 7 to 12, and a description box in rect 0.
	 */
	private static final void paintHeroSkills(Graphics g) {
		layoutRects = createRects(66816);
		drawFrameFull(g, 0x10500);
		for (int i = 0; i < Game.partySize; i++) {
			Hero hero = (Hero) Game.getActor(Game.partyIds[i]);
			short spriteId = Game.portraitFrames[hero.attributes[0]];
			currentRect = layoutRects[1 + i];
			if (equipState[0] == i) {
				drawFrameCentered(g, 2055, currentRect);
			} else {
				drawFrameCentered(g, 2056, currentRect);
			}
			drawFrameCentered(g, 0 + spriteId, layoutRects[1 +i]);
			drawFrameCentered(g, 256 + spriteId, layoutRects[4 +i]);
		}
		Vector slotList = heroSlotLists[equipState[0]];
		for (int index = 0; index < 6; index++) {
			currentRect = layoutRects[7 + index];
			if (index < slotList.size()) {
				if (heroSelector[0] == index) {
					drawFrameCentered(g, 0x10501, currentRect);
				}
				// slotList stores slot indices as strings, which map the grid position back to the
				// hero's slots array.
				Item entry = player.slots[Integer.parseInt((String) slotList.elementAt(index))];
				int[] iconXY = getAnchor(currentRect, 3);
				Game.drawAnimation(g, (byte)2, entry.getRarity(), iconXY[0], iconXY[1], null);
			}
		}
		currentRect = layoutRects[0];
		g.setColor(16777215);
		Item infoTarget = null;
		if (slotList.size() > 0) {
			infoTarget = player.slots[Integer.parseInt((String) slotList.elementAt(heroSelector[0]))];
		}
		if (infoTarget != null) {
			Vector segments = null;
			String status;
			// The status line depends only on whether getProgress is 0.
			if (infoTarget.getProgress() == 0) {
				status = "未习得";
			} else {
				status = "已习得";
			}
			String prefix = new StringBuffer().append(status).append("&").toString();
			int textHeight = drawTextIn(g, new StringBuffer().append(infoTarget.getName()).append('&').append(prefix).append(infoTarget.getDesc()).toString(), scrollOffset, currentRect, 20);
			if (textHeight > currentRect[4]) {
				if (holdFrames -- < 0) {
					scrollOffset -= 3;
				}
			}
			if (-scrollOffset > textHeight) {
				scrollOffset = currentRect[4];
			}
		} else {
			drawText(g, "空", currentRect, 65);
		}
		currentRect = layoutRects[13];
	}

	private static String[] questNames;
	private static String[] bookTitles;
	private static String[] spellNames;
	public static String[][] recipeLines;
	private static int[] bookPages;
	public static byte[] bookUnlocked;
	private static int lootIndex;
	private static int lootCount;
	private static int activeSlot;

	public static byte[] equipFlags;
	public static byte[] keyMap;
	private static String[][] spellData;
	private static boolean canSave;
	private static boolean canLoad;
	private static boolean canRest;
	private static boolean canTrade;
	private static boolean canFlee;
	private static byte[] menuFlags2;
	public static boolean recipeDetailOpen;
	private static int[][] pageOffsets;
	private static String[] guildNames;
	private static int guildLevel;
	private static int guildFunds;
	private static int animFrame;
	private static int flashFrame;
	public static boolean refineDone;
	private static int[] shopCursor;
	private static boolean confirmed;
	private static boolean cancelled;
	private static boolean waiting;

	/**
	 * Initializer for the shop: defaults the player to the first hero if none is set, puts the
	 * cursor on the first cell and reloads the goods.
	 */
	private static final void resetRefine() {
		if (player == null) {
			player = Game.heroes[0];
		}

		shopCursor[0] = 0;
		scrollOffset = 0;
		loadGoodsList();
	}

	/**
	 * Builds the quest list from Hero.seenIds, leaving out quests whose questHidden entry is
	 * non-zero. Each row is [index and title, text for the current progress, status].
	 * Game.questTexts holds two strings per quest id: the title at 2*id and the staged text at
	 * 2*id+1.
	 */
	private static final void buildItemList() {
		scrollOffset = 0;
		final Vector localitemNames = new Vector();
		final Vector vector1 = new Vector();

		for (int i = 0; i < Hero.seenIds.size(); i++) {
			final int id = Integer.parseInt((String) Hero.seenIds.elementAt(i));
			if (Game.questHidden[id] == 0) {
				vector1.addElement(Game.questTexts[id << 1]);
				final Vector itmes = new Vector();
				itmes.addElement(new StringBuffer().append(String.valueOf(i))
						.append(" ").append(Game.questTexts[id << 1]).toString());
				final String levelText = findTextForLevel(Game.questTexts[(id << 1) + 1],
						Game.questProgress[id]);
				itmes.addElement(new StringBuffer().append(" ")
						.append(levelText).toString());
				String desc = "";
				// Only progress of exactly 100 produces a non-empty status. Every other value
				// leaves it empty, so the sort below puts those quests first.
				if (Game.questProgress[id] == 1) {
					desc = new StringBuffer().append(desc).append("").toString();
				} else if (Game.questProgress[id] > 1 && Game.questProgress[id] <= 99) {
					desc = new StringBuffer().append(desc).append("").toString();
				} else if (Game.questProgress[id] == 100) {
					desc = new StringBuffer().append(desc).append("完成")
							.toString();
				} else if (Game.questProgress[id] == 101) {
				}

				itmes.addElement(desc);
				localitemNames.addElement(itmes);
			}
		}

		itemNames = toStringMatrix(localitemNames);
		questTitles = new String[vector1.size()];

		for (int i = 0; i < questTitles.length; i++) {
			questTitles[i] = (String) vector1.elementAt(i);
		}

		sortItemsByAvailability();
		// The list buffer is sized from questTitles, so itemNames must be built and sorted before
		// this call.
		advanceBuffer(equipFlags, questTitles.length);
	}

	/**
	 * Column 2 of every row must be non-null, since equals is called on it.
	 */
	public static void sortItemsByAvailability() {
		final String[][] temp = new String[itemNames.length][];
		final String[] temp3 = new String[questTitles.length];
		int j = 0;

		// Two passes form a stable partition: rows whose status column (index 2) is empty come
		// first, then rows whose status is set, and each group keeps its order. questTitles is
		// reordered in step so the two arrays stay parallel.
		for (int i = 0; i < itemNames.length; i++) {
			if (itemNames[i][2].equals("")) {
				temp[j] = new String[itemNames[i].length];
				temp3[j] = questTitles[i];
				temp[j++] = itemNames[i];
			}
		}

		for (int i = 0; i < itemNames.length; i++) {
			if (!itemNames[i][2].equals("")) {
				temp[j] = new String[itemNames[i].length];
				temp3[j] = questTitles[i];
				temp[j++] = itemNames[i];
			}
		}

		questTitles = temp3;
		itemNames = temp;
	}

	private static final void checkRecipeStatus() {
		// Cursor movement through the quest buffer. Up or down restarts the description scroll
		// only when there is more than one quest; confirm does nothing and cancel returns to the
		// tab menu.
		final int result = processInput(equipFlags);
		if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2)) {
			if (questTitles.length > 1) {
				holdFrames = 10;
				scrollOffset = 0;
			}
		}

		switch (result) {
		case -2:
			popSelection();
			select(101);
			break;
		}
	}

	/**
	 * Paints the quest list of layout 67072: three rows (rects 1 to 3) with title and status, a
	 * scroll track (rect 4) and the selected quest's progress text (rect 5).
	 */
	private static final void drawTaskList(final Graphics graphics) {
		layoutRects = createRects(67072);
		drawFrameFull(graphics, 67072);
		currentRect = layoutRects[0];
		graphics.setColor(0xFFFFFF);
		TextDraw.drawOutlined(graphics, "任务列表", currentRect[1] + currentRect[3] / 2, currentRect[2]
				+ (currentRect[4] - UiTheme.smallFontHeight) / 2 + 1, 17, 0x288FD6, 997751);
		final int[][] localChoices = {layoutRects[1], layoutRects[2],
				layoutRects[3]};
		drawListRowsWithValues(graphics, equipFlags, questTitles,
				localChoices, -1, -1,
				-1, -1, 0xFF0000, 0xFFFFFF, 1, 0, true,
				itemNames);
		drawSelectionMarker(graphics,
				countItems(equipFlags),
				absoluteIndex(equipFlags),
				layoutRects[4]);
		currentRect = layoutRects[5];
		if (itemNames.length > 0) {
			graphics.setColor(0xFFFFFF);
			final int item = absoluteIndex(equipFlags);
			final int width = drawTextIn(graphics,
					itemNames[item][1], scrollOffset,
					currentRect, 20);
			// scroll the description upwards once the hold delay has run out
			if (width > currentRect[4]) {
				// The progress text waits for the hold delay, then rises one pixel per frame.
				if (holdFrames-- < 0) {
					scrollOffset--;
				}
			}

			if (-scrollOffset > width) {
				scrollOffset = currentRect[4];
			}
		} else {
			graphics.setColor(0xFFFFFF);
			drawText(graphics, "空", currentRect, 65);
		}
	}

	// picks the text of the last "#level.text" entry whose level is reached
	private static String findTextForLevel(final String text, final int level)
	{
		// Splits on '#' into parts of the form "N.text", parses N from before the first '.', and
		// keeps the text of the last part whose N is at most level. For example, "#0.A#50.B" gives
		// A at level 10 and B at level 60. It returns null when no part qualifies, and a part
		// without '.' makes substring throw.
		final String[] parts = TextDraw.split(text, '#');
		String result = null;
		for (int i = 0; i < parts.length; i++)
		{
			// The empty part before a leading '#' is skipped.
			if (parts[i].length() > 0)
			{
				final int hash = parts[i].indexOf('#');
				final int dot = parts[i].indexOf('.');
				final int val = Integer.parseInt(parts[i]
						.substring(hash + 1, dot));
				if (val <= level)
				{
					result = parts[i].substring(dot + 1, parts[i].length());
				}
			}
		}
		return result;
	}

	public static void unlockRecipe(final int index) {
		// Out-of-range indices are ignored; a valid index marks that book unlocked for
		// rebuildRecipeList.
		if (index < bookNames.length && index > -1) {
			selectedSlot %= 12;
			bookUnlocked[index] = 1;
		}
	}

	private static final void rebuildRecipeList() {
		// lootIndex is the delay in frames before long lines start moving, and lootCount 1000
		// marks the horizontal position as not yet set.
		lootIndex = 50;
		lootCount = 1000;
		recipeDetailOpen = false;
		int count = 0;

		for (int i = 0; i < bookUnlocked.length; i++) {
			if (bookUnlocked[i] > 0) {
				count++;
			}
		}

		spellNames = new String[count];
		int j = 0;

		// Names and recipe lines are filtered with the same flags, so spellNames and spellData
		// stay index-aligned.
		for (int i = 0; i < bookNames.length; i++) {
			if (bookUnlocked[i] > 0) {
				spellNames[j++] = bookNames[i];
			}
		}

		spellData = new String[spellNames.length][];
		j = 0;

		for (int i = 0; i < recipeLines.length; i++) {
			if (bookUnlocked[i] > 0) {
				spellData[j] = new String[recipeLines[i].length];
				spellData[j++] = recipeLines[i];
			}
		}

		// keyMap keeps its cursor index across rebuilds and is clamped to the new count.
		advanceBuffer(keyMap, spellNames.length);
	}

	private static final void updateRecipeScreen() {
		if (recipeDetailOpen) {
			// Either confirm or cancel closes the recipe detail through refineDone and clears the
			// keys.
			if (KeyState.isPressedCode(327680) || KeyState.isPressedCode(655360)) {
				refineDone = true;
			}
			if (refineDone) {
				recipeDetailOpen = false;
				refineDone = false;
				KeyState.resetKeys();
			}
			return;
		}

		final int select = processInput(keyMap);
		if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2)) {
			holdFrames = 10;
			scrollOffset = 0;
			KeyState.resetKeys();
		}

		switch (select) {
		case -1:
			recipeDetailOpen = true;
			// Opening a detail uses a longer 80-frame delay before long lines scroll, and resets
			// the position marker.
			lootIndex = 80;
			lootCount = 1000;
			KeyState.resetKeys();
			break;
		case -2:
			KeyState.resetKeys();
			popSelection();
			select(101);
			break;
		}
	}

	/**
	 * Paints the book list of layout 67584 with five rows (rects 1 to 5) and a track (rect 6).
	 * When a detail is open it is drawn on top, and layoutRects is re-fetched afterwards so it
	 * points at this layout again.
	 */
	private static final void drawRecipeScreen(final Graphics graphics) {
		layoutRects = createRects(67584);
		drawFrameFull(graphics, 67584);
		currentRect = layoutRects[0];
		graphics.setColor(0xFFFFFF);
		TextDraw.drawOutlined(graphics, "炼 化 心 得", currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 0x288FD6,
				997751);
		final int[][] iChoose = {layoutRects[1], layoutRects[2],
				layoutRects[3], layoutRects[4], layoutRects[5]};
		drawListRowsCentered(graphics, keyMap, spellNames,
				iChoose,
				-1, -1, -1, -1, 0xFF0000, 0xFFFFFF, 0, 0, true);
		drawSelectionMarker(graphics, countItems(keyMap),
				absoluteIndex(keyMap),
				layoutRects[6]);

		if (recipeDetailOpen) {
			if (absoluteIndex(keyMap) > -1) {
				drawRecipeDetail(graphics, absoluteIndex(keyMap));
				layoutRects = createRects(67584);
			}
		}
	}

	private static void drawRecipeDetail(final Graphics graphics, final int index) {
		layoutRects = createRects(67585);
		drawFrameFull(graphics, 67585);
		currentRect = layoutRects[1];
		int width = 0;
		int dex = 0;
		if (spellData.length > 0) {
			if (spellNames.length > 0) {
				if (spellData[index].length > 0) {
					if (spellData[index] != null) {
						for (int i = 0; i < spellData[index].length; i++) {
							if (spellData[index][i] == null) {
								continue;
							}

							dex = 0;

							final int textWidth = spellData[index][i].length()
									* UiTheme.smallFontCharWidth;
							// The fit test estimates the width as characters times the small
							// font's character width, against rect[3] - rect[1].
							if (textWidth <= currentRect[3] - currentRect[1]) {
								drawText(graphics,
										spellData[index][i],
										new int[] {
												currentRect[0],
												currentRect[1],
												currentRect[2] + width,
												currentRect[3],
												currentRect[4] },
										17);
								width += 16;
							} else {
								// lines wider than the box scroll horizontally
								if (lootCount == 1000) {
									// lootCount holds the x position times 4, so lines move one
									// pixel every 4 frames once the delay runs out. The first
									// value is the box width, drawn at lootCount/4 + 50.
									lootCount = currentRect[3];
								}

								graphics.setClip(currentRect[1], currentRect[2],
										currentRect[3], currentRect[4]);
								drawText(graphics,
										spellData[index][i],
										new int[] {
												currentRect[0],
												lootCount / 4 + 50,
												currentRect[2] + width,
												currentRect[3],
												currentRect[4] },
										20);
								width += 16;
								if (lootIndex > 0) {
									lootIndex--;
								} else {
									lootCount--;
								}

								// Once the line's right end has moved 20 pixels past the box's
								// left edge, the position restarts from the box width.
								if (lootCount / 4 <= currentRect[1] - textWidth
										- 20) {
									lootCount = currentRect[3];
								}
							}
						}

					}
				}
			}
		}

		if (width == 0) {
			drawText(graphics, "空", currentRect, 65);
		}
	}

	public static void initRefine() {
		// Initializer for the refine screen: the first hero pays, both material slots start empty
		// (-1), and every refine state flag is cleared.
		canSave = false;
		canFlee = false;
		confirmed = false;
		player = Game.heroes[0];

		rebuildSlotList();

		if (ints == null) {
			ints = new int[2];
		}

		for (int i = 0; i < ints.length; i++) {
			ints[i] = -1;
		}

	}

	/**
	 * Lists discovered materials whose use count is positive. Names, "*count" labels and material
	 * ids stay parallel, so the list cursor maps back to a material id through bookPages.
	 */
	public static void rebuildSlotList() {
		final Vector vector = new Vector();
		final Vector vector1 = new Vector();
		final Vector vector2 = new Vector();

		for (int i = 0; i < Hero.discovered.length; i++) {
			if (Hero.discovered[i] > 0) {
				if (Hero.useCounts[i] > 0) {
					vector.addElement(Hero.materialNames[i]);
					vector1.addElement(new StringBuffer().append("*")
							.append(Hero.useCounts[i]).toString());
					vector2.addElement(String.valueOf(i));
				}
			}
		}

		questNames = new String[vector.size()];
		bookTitles = new String[vector1.size()];
		bookPages = new int[vector1.size()];

		for (int i = 0; i < questNames.length; i++) {
			questNames[i] = (String) vector.elementAt(i);
			bookTitles[i] = (String) vector1.elementAt(i);
			bookPages[i] = Integer.parseInt((String) vector2.elementAt(i));
		}

		advanceBuffer(materialPaging, questNames.length);
	}

	public static void updateRefineInput() {
		// Modal states in priority order: not-enough-gold dialog, cancel, smelting countdown,
		// result messages, nothing-produced dialog, material picker, start-button focus. The slot
		// controls at the end run only when none of these is set.
		if (canTrade) {
			if (KeyState.isPressedCode(327680) || KeyState.isPressedCode(655360)) {
				canTrade = false;
				KeyState.resetKeys();
			}
			return;
		}

		if (cancelled) {
			// return the materials still in the slots
			if (ints[0] > -1) {
				Hero.markUsed(ints[0]);
			}

			if (ints[1] > -1) {
				Hero.markUsed(ints[1]);
			}

			cancelled = false;
			popSelection();
			select(101);

			return;
		}
		if (canSave) {
			guildFunds++;
			if (guildFunds > 50) {
				// Smelting takes effect only after more than 50 update ticks: guildFunds is reset
				// to 0 on confirm and counts up here, so the gold is charged and Hero.findCombinations
				// runs on the 51st tick, not when the player confirms.
				final int cost = Hero.levelCaps[ints[0]]
						+ Hero.levelCaps[ints[1]];
				Game.heroes[0].addScore(
						-cost);
				// Hero.findCombinations returns null for no result. Otherwise it returns three
				// rows of ids with -1 for none, read in the loop below.
				pageOffsets = Hero.findCombinations(ints[0], ints[1]);

				if (pageOffsets == null) {
					canRest = true;
					showDialog("好像什么都没产生！", null, null);
					confirmOpen = false;
				} else {
					canLoad = true;
					guildLevel = 0;
					final Vector v = new Vector();
					v.addElement("炼化成功！");
					// rows: 0 materials, 1 equipment, 2 items
					for (int i = 0; i < pageOffsets.length; i++) {
						for (int j = 0; j < pageOffsets[i].length; j++) {
							final int v0 = pageOffsets[i][j];
							if (v0 == -1) {
								continue;
							}

							switch (i) {
							case 0:
								Hero.markUsed(v0);
								v.addElement(new StringBuffer()
										.append("获得材料“").append(Hero.materialNames[v0])
										.append("”。").toString());
								break;
							case 1:
								final Item equip = Item
										.create(0, v0);
								Hero.addActive(equip);
								v.addElement(new StringBuffer().append("获得装备“")
										.append(equip.getName()).append("”。")
										.toString());
								break;
							case 2:
								final Item goods = Item
										.create(1, v0);
								Hero.addToInventory(goods);
								v.addElement(new StringBuffer().append("获得物品“")
										.append(goods.getName()).append("”。")
										.toString());
								break;
							}
						}
					}

					guildNames = new String[v.size()];
					for (int k = 0; k < v.size(); k++) {
						guildNames[k] = String.valueOf(v.elementAt(k));
					}

					// The first result message is shown now; the others are shown one by one in
					// the canLoad branch.
					showDialog(guildNames[guildLevel], null, null);
				}

				// The slots are cleared without calling markUsed, so the slotted materials stay
				// consumed by the smelt.
				ints[0] = -1;
				ints[1] = -1;
				canSave = false;
				rebuildSlotList();
			}
			return;
		}
		if (canLoad) {
			// Key 262144 steps through the result messages; after the last one, canLoad closes the
			// results.
			if (KeyState.isPressedCode(262144)) {
				guildLevel++;
				if (guildLevel >= guildNames.length) {
					canLoad = false;
				} else {
					showDialog(guildNames[guildLevel], null, null);
					confirmOpen = false;
				}
				KeyState.resetKeys();
			}
			return;
		}
		if (canRest) {
			if (KeyState.isPressedCode(327680)) {
				canRest = false;
				KeyState.resetKeys();
			}
			return;
		}
		if (canFlee) {
			int i;
			if (KeyState.isPressedCode(655360)) {
				KeyState.resetKeys();
				canFlee = false;
			}
			if (KeyState.isPressedCode(327680)) {
				KeyState.resetKeys();
				// Confirm in the picker puts the highlighted material into the active slot and
				// rebuilds the list, so its count drops.
				i = countItems(materialPaging);
				if (i > 0) {
					ints[activeSlot] = bookPages[absoluteIndex(materialPaging)];
					Hero
							.unmarkUsed(ints[activeSlot]);
					canFlee = false;
					rebuildSlotList();
				}
			}
			// The picker's list cursor moves every update. The return value is not used, because
			// confirm and cancel are handled above.
			processInput(materialPaging);

			return;
		}
		if (confirmed) {
			int i;
			if (KeyState.isPressedCode(327680)) {
				i = 0;
				if (ints[0] != -1) {
					i++;
				}

				if (ints[1] != -1) {
					i++;
				}

				// Starting needs both slots filled. The cost is the sum of the two materials'
				// levelCaps entries and is checked against the player's score. Enough gold starts
				// the countdown with sound 8 and guildFunds at 0.
				if (i == 2) {
					final int cost = Hero.levelCaps[ints[0]]
							+ Hero.levelCaps[ints[1]];
					if (player.getScore() < cost) {
						canTrade = true;
						confirmed = false;
					} else {
						canSave = true;
						confirmed = false;
						SoundPlayer.play(8, 1, true);
						guildFunds = 0;
					}
				}
				KeyState.resetKeys();
			} else if (KeyState.isPressedCode(4)) {
				confirmed = false;
				KeyState.resetKeys();
			} else if (KeyState.isPressedCode(655360)) {
				confirmed = false;
				cancelled = true;
				KeyState.resetKeys();
			}
			return;
		}
		// Right moves focus to the start button. Up and down switch between the two slots with
		// wrap-around, and confirm empties a filled slot or opens the picker when materials exist.
		if (KeyState.isPressedCode(8)) {
			KeyState.resetKeys();
			confirmed = true;
		} else if (KeyState.isPressedCode(1)) {
			KeyState.resetKeys();
			activeSlot--;
			if (activeSlot < 0) {
				activeSlot = 1;
			}

		} else if (KeyState.isPressedCode(2)) {
			KeyState.resetKeys();
			activeSlot++;
			if (activeSlot >= 2) {
				activeSlot = 0;
			}

		} else if (KeyState.isPressedCode(327680)) {
			KeyState.resetKeys();
			if (ints[activeSlot] >= 0) {
				final int slot = ints[activeSlot];
				ints[activeSlot] = -1;
				Hero.markUsed(slot);
				rebuildSlotList();
			} else {
				if (countItems(materialPaging) > 0) {
					canFlee = true;
				}
			}
		} else if (KeyState.isPressedCode(655360)) {
			cancelled = true;
			KeyState.resetKeys();
		}
	}

	/**
	 * Paints the refine screen of layout 67328: gold (rect 12), two slots (rects 0 and 1), the
	 * start button (rect 2), the cost (rect 4) and the material list (rects 5 to 8, track in rect
	 * 9). The smelting, result and gold overlays are drawn last.
	 */
	public static void drawRefineScreen(final Graphics graphics) {
		layoutRects = createRects(67328);
		drawFrameFull(graphics, 67328);
		currentRect = layoutRects[12];
		TextDraw.drawInRect(graphics, new StringBuffer()
				.append(player.getScore()).append("").toString(), currentRect, false);
		for (int i = 0; i <= 1; i++) {
			currentRect = layoutRects[i];
			if (!confirmed && !canFlee) {
				if (activeSlot == i) {
					drawFrameCentered(graphics, 67330, currentRect);
				}
			}

			if (activeSlot == i) {
			}
			if (ints[i] >= 0) {
				TextDraw.drawOutlined(graphics, Hero.materialNames[ints[i]],
						currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 0xffffff, 0);
			} else {
				TextDraw.drawOutlined(graphics, "空", currentRect[1] + currentRect[3] / 2, currentRect[2]
						+ (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 0xffffff, 0);
			}
		}

		currentRect = layoutRects[2];
		// A focused start button is drawn sunken (bevel 1) with a flashing outline and frame
		// 67331; otherwise it is drawn raised.
		if (confirmed) {
			drawBevel(graphics, currentRect, 1);
			drawFlashFrame(graphics, currentRect);
			drawFrameCentered(graphics, 67331, currentRect);
		} else {
			drawBevel(graphics, currentRect, 0);
		}

		currentRect = layoutRects[3];
		TextDraw.drawOutlined(graphics, "耗金钱:", currentRect[1] + currentRect[3] / 2, currentRect[2]
				+ (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 0xffffff, 0);
		currentRect = layoutRects[4];
		int cost = 0;
		if (ints[0] != -1) {
			cost += Hero.levelCaps[ints[0]];
		}

		if (ints[1] != -1) {
			cost += Hero.levelCaps[ints[1]];
		}

		TextDraw.drawInRect(graphics, new StringBuffer().append(cost).append("").toString(),
				currentRect, false);
		final int[][] choices = {layoutRects[5],
				layoutRects[6],
				layoutRects[7], layoutRects[8]};
		int h = 0;
		final int active = canFlee ? 1 : 0;
		// A negative value in materialPaging[2] means the list buffer has no entries, so the material
		// list and everything drawn after it are skipped.
		if ((materialPaging[2]) < 0) {
			return;
		}

		final byte page = materialPaging[1];
		final byte pageSize = materialPaging[3];
		graphics.setFont(UiTheme.smallFont);
		for (int i = 0; i < materialPaging[3]; i++) {
			final int index = pageSize * page
					+ materialPaging[8] + i;
			if (index >= countItems(materialPaging)) {
				break;
			}

			int color = 0;
			// The list highlights a row only while the picker is open; otherwise every row uses
			// the normal colour.
			if (i == materialPaging[0] && active != 0) {
				drawFrameCentered(graphics, 67330, choices[i]);
				color = 0xE4E708;
			} else {
				color = 0xA8F1F2;
				graphics.setColor(color);
			}

			TextDraw.drawOutlined(graphics, questNames[index], choices[i][1] + 5, choices[i][2] + (choices[i][4] - UiTheme.smallFontHeight) / 2, 20, color, 0);
			TextDraw.drawInRect(
					graphics,
					bookTitles[index],
					new int[] { choices[i][0], choices[i][1] + 40, choices[i][2], choices[i][3], choices[i][4] },
					true);
		}

		currentRect = layoutRects[9];
		drawSelectionMarker(graphics,
				countItems(materialPaging),
				absoluteIndex(materialPaging),
				currentRect);
		currentRect = layoutRects[11];
		if (ints.length >= 2) {
			if (ints[0] >= 0 && ints[1] >= 0) {
				// look up the recipe that combines the two slotted materials
				int index = -1;
				// The search puts the smaller slotted material id in column 0 of a rule and the
				// larger in column 1. If several rules match, the last one wins.
				if (ints[0] <= ints[1]) {

					for (int k = 0; k < Hero.combinationRules.length; k++) {
						for (int m = 0; m < Hero.combinationRules[k][0]
								.length; m++) {
							if (Hero.combinationRules[k][0][m] == ints[0]) {
								for (int n = 0; n < Hero.combinationRules[k][1].length; n++) {
									if (Hero.combinationRules[k][1][n] == ints[1]) {
										index = k;
									}
								}
							}
						}
					}

				} else {

					for (int k = 0; k < Hero.combinationRules.length; k++) {
						for (int m = 0; m < Hero.combinationRules[k][1]
								.length; m++) {
							if (Hero.combinationRules[k][1][m] == ints[0]) {
								for (int n = 0; n < Hero.combinationRules[k][0].length; n++) {
									if (Hero.combinationRules[k][0][n] == ints[1]) {
										index = k;
									}
								}
							}
						}
					}
				}
				if (index != -1) {
					if (Hero.combinationRules[index][3][0] != -1) {
						Item
								.create(0, Hero.combinationRules[index][3][0]);
					}

					if (Hero.combinationRules[index][4][0] != -1) {
						Item
								.create(1, Hero.combinationRules[index][4][0]);
					}
				}
			}
		}

		if ((animFrame >= 2)) {
			graphics.setFont(UiTheme.normalFont);
		} else {
			graphics.setFont(UiTheme.smallFont);

		}
		animFrame++;
		if (animFrame == 4) {
			animFrame = 0;
		}

		graphics.setFont(UiTheme.smallFont);
		if (canSave) {
			drawFilledPanel(graphics, UiTheme.screenSize, 16580045);
			drawScreenBorder(graphics, 16744803, 2);
			layoutRects = createRects(67329);
			drawFilledPanel(graphics, layoutRects[0], 7121108);
			drawBevel(graphics, layoutRects[0], 0);
			currentRect = layoutRects[1];
			TextDraw.drawOutlined(graphics, "熔炼中", currentRect[1] + currentRect[3] / 2, currentRect[2]
					+ (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 0xffffff, 0);
			currentRect = layoutRects[2];
			drawFilledPanel(graphics, currentRect, 0);

			// progress bar over the 50 smelting ticks
			final int width = currentRect[3] * guildFunds / 50;
			fillRectColor(graphics, currentRect[1], currentRect[2], width,
					currentRect[4], 0xffff00);
		}

		if (canRest) {
			drawFilledPanel(graphics, UiTheme.screenSize, 16580045);
			drawScreenBorder(graphics, 16744803, 2);
			paintDialog(graphics);
		}

		if (canLoad) {
			drawFilledPanel(graphics, UiTheme.screenSize, 16580045);
			drawScreenBorder(graphics, 16744803, 2);
			paintDialog(graphics);
		}

		if (canTrade) {
			drawDialogText(graphics, "没有足够的金钱", null, null);
		}
	}

	/**
	 * Alternates the outline colour every two frames, two frames yellow then two red, on a box
	 * slightly larger than the rect.
	 */
	private static void drawFlashFrame(final Graphics graphics, final int[] r) {
		switch (flashFrame) {
		case 0:
		case 1:
			drawRectOutline(graphics, r[1] - 2, r[2] - 1, r[3] + 2, r[4] + 4, 0xE4E708);
			break;
		case 2:
		case 3:
			drawRectOutline(graphics, r[1] - 2, r[2] - 1, r[3] + 2, r[4] + 4, 0xff0000);
			break;
		}
		flashFrame++;
		if (flashFrame == 4) {
			flashFrame = 0;
		}

	}

	/**
	 * Draws width nested one-pixel outlines, each inset by one more pixel from the screen edge.
	 */
	private static void drawScreenBorder(final Graphics graphics, final int color, final int width)
	{
		for (int i = 0; i < width; i++) {
			drawRectOutline(graphics, i, i, 320 - 2 * i, 240 - 2 * i, color);
		}
	}

    /**
     * Goods for sale, parallel to itemRows and the goods arrays.
     */
    private static Item[]		exchangeList;

    private static String[][]	itemRows;
    private static String[][]	bagNames;

    private static String[]		bagTexts;
    private static String[]		bagDescs;
    private static Item			buyItem;

    /**
     * Five battle command labels; attackFlags indexes them and paintStatus draws one icon per
     * label.
     */
    private static final String	attackLabels[];

    public static int			rewardIndex;
    private static String		goodsNames[];
    private static String		goodsPrices[];
    private static String		goodsRarities[];

    private static byte[]		markBuffer;
    private static byte[]		cursorFlags;
    private static byte[]		attackFlags;
    private static byte[]		auxFlags;

    public static int[]			rewardCounts;
    /**
     * Action handed to BattleScene when a battle screen closes: either one of BattleScene's rows,
     * or an int array built by updateSlide or updateRevive.
     */
    public static int			pendingAction[];
    private static boolean		exitConfirmOpen;

    public static final int		valueRectIds[];
    public static final int		iconRectIds[];
    public static int			nameRects[][];
    public static int			valueRects[][];
    public static int			iconRects[][];
    /**
     * True while the battle panel slides in. closing is true while it slides out.
     */
    private static boolean		layoutReady;
    public static boolean		buyPending;
    private static boolean		closing;
    /**
     * cursorStep is minus the panel width, so counter slides from cursorStep up to 0. cursorLimit
     * is 320, and cursorOffset slides from it down to 0.
     */
    private static int			cursorStep;
    private static int			cursorLimit;
    private static int			cursorOffset;

    /**
     * Builds shop rows of the form "key name", " price", " title", " rarity", then keeps the text
     * after the first space of each column. For example, "12 Sword" becomes "Sword".
     */
    private static void loadGoodsList() {
        Vector vector = new Vector();
        exchangeList = Item.listAll(Game.shopList);
        for (int i = 0; i < exchangeList.length; i++) {
            Item item = exchangeList[i];
            Vector vector5 = new Vector();
            vector5.addElement(new StringBuffer().append(String.valueOf(item.getFlags())).append(" ").append(item.getName()).toString());
            vector5.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            vector5.addElement(new StringBuffer().append(" ").append(item.getTitle()).toString());
            vector5.addElement(new StringBuffer().append(" ").append(item.getRarity()).toString());
            vector.addElement(vector5);
        }
        itemRows = toStringMatrix(vector);
        goodsNames = new String[itemRows.length];
        goodsPrices = new String[itemRows.length];
        goodsRarities = new String[itemRows.length];
        for (int j = 0; j < goodsNames.length; j++) {
            int i1 = itemRows[j][0].indexOf(" ") + 1;
            int k1 = itemRows[j][0].length();
            goodsNames[j] = itemRows[j][0].substring(i1, k1);
            i1 = itemRows[j][1].indexOf(" ") + 1;
            k1 = itemRows[j][1].length();
            goodsPrices[j] = itemRows[j][1].substring(i1, k1);
            // Column 3 (rarity) is what fills goodsRarities; column 2 (title) is never split here.
            // goodsRarities also sets the row count that the buy screen checks the cursor against.
            i1 = itemRows[j][3].indexOf(" ") + 1;
            k1 = itemRows[j][3].length();
            goodsRarities[j] = itemRows[j][3].substring(i1, k1);
        }
        advanceBuffer(markBuffer, itemRows.length);
    }

    /**
     * Shop input in priority order: not-enough-gold message, quantity dialog, then the goods grid.
     */
    private static final void handleBuyInput() {
        int i = 0;
        if (confirmingPurchase) {
            if (KeyState.isPressedCode(327680)) {
                confirmingPurchase = false;
            }
            return;
        }
        if (buyDialogOpen) {
            if (KeyState.isPressedCode(1)) {
                buyCount++;
                if (buyCount > 99) {
                    buyCount = 99;
                }
            } else if (KeyState.isPressedCode(2)) {
                buyCount--;
                if (buyCount < 0) {
                    buyCount = 0;
                }
            } else if (KeyState.isPressedCode(327680) && buyCount > 0) {
                int price = buyItem.getPrice();
                // The total is unit price times count: 15 times 4 costs 60, and the purchase goes
                // ahead only if that does not exceed the first hero's score.
                int iPrice = price * buyCount;
                if (iPrice <= Game.heroes[0].getScore()) {
                    Game.heroes[0].addScore(-iPrice);
                    for (int a = 0; a < buyCount; a++) {
                        // Type 0 makes a fresh item for each unit bought. Type 1 adds the same
                        // buyItem instance buyCount times. Any other type takes the gold but
                        // gives nothing.
                        switch (buyItem.getType()) {
                            case 0:
                                Hero.addActive(Item.create(buyItem.getType(), buyItem.getDataId()));
                                break;
                            case 1:
                                Hero.addToInventory(buyItem);
                                break;
                        }
                    }
                    buyDialogOpen = false;
                } else {
                    confirmingPurchase = true;
                }
            } else if (KeyState.isPressedCode(655360)) {
                buyDialogOpen = false;
            }
            return;
        }
        int j = navigate(shopCursor);
        if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2) || KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
            holdFrames = 10;
            scrollOffset = 0;
        }
        if (KeyState.anyPressed()) {
            scrollOffset = 0;
        }
        // Cancel leaves the shop for game state 8 or 4, depending on Game.returnState.
        switch (j) {
            default:
                break;

            case -2:
                popSelection();
                if (Game.returnState == 8) {
                    Game.setState(8);
                    KeyState.resetKeys();
                } else {
                    Game.setState(4);
                    KeyState.resetKeys();
                }
                break;

            case -1:
                // The cursor can rest on empty cells past the goods, so confirm checks that it is
                // on a real entry before opening the quantity dialog.
                if (itemRows.length > 0 && shopCursor[0] < goodsRarities.length) {
                    buyCount = 0;
                    buyDialogOpen = true;
                    buyItem = exchangeList[shopCursor[0]];
                    KeyState.resetKeys();
                }
                break;
        }
    }

    /**
     * Paints the shop of layout 67840: title, gold (rect 12), nine cells (rects 2 to 10), scroll
     * track (rect 11) and the description (rect 1). The quantity dialog and the gold message are
     * drawn on top.
     */
    private static final void paintBuyMenu(Graphics g) {
        int ai[][] = createRects(67840);
        drawFrameFull(g, 67840);
        currentRect = ai[0];
        TextDraw.drawOutlined(g, "商  店", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 2658262, 997751);

        currentRect = ai[12];
        TextDraw.drawInRect(g, String.valueOf(player.getScore()), currentRect, false);

        int ai2[][] = { ai[2], ai[3], ai[4], ai[5], ai[6], ai[7], ai[8], ai[9], ai[10] };
        drawTextItems(g, shopCursor, ai2, goodsRarities, goodsPrices);
        int ai1[] = new int[5];
        // The cursor index is divided by shopCursor[4] (items per row), which turns a flat index into
        // a row number for the marker.
        ai1[0] = shopCursor[0] / shopCursor[4];
        ai1[1] = shopCursor[1] / shopCursor[4];
        
        drawSelectionMarker(g, ai1[1], ai1[0], ai[11]);
        currentRect = ai[1];
        g.setColor(16777215);
        Item item = null;
        if (exchangeList.length > 0 && shopCursor[0] < goodsRarities.length) {
            item = exchangeList[shopCursor[0]];
        }
        if (item != null) {
            int msgWidth;
            String text = new StringBuffer().append(item.getName()).append('&').append(item.getTitle()).toString();
            // The text moves up 2 pixels per frame (drawTextIn offsets y). Once it has fully
            // scrolled past its own height, it restarts below the box at currentRect[4].
            msgWidth = drawTextIn(g, text, scrollOffset, currentRect, 20);
            // 这里是能让横向播放的东西
            scrollOffset -= 2;
            if (-scrollOffset > msgWidth) {
                scrollOffset = currentRect[4];
            }
        } else {
            g.setColor(16777215);
            drawText(g, "空", currentRect, 65);
        }
        if (buyDialogOpen) {
            paintBuyDialog(g);
        }
        if (confirmingPurchase) {
            drawDialogTextAt(g, "金币不足！", "确定", null, 160, 120);
        }
    }

    private static final void resetMenuState() {
        // Initializer for the system menu: cursor on the first entry, and the game is paused.
        byteBuf[0] = 0;
        Game.enterPause();
    }

    /**
     * System menu input: dialog, then help overlay (closed by cancel), then exit confirmation,
     * then the list. Entry 0 resumes, 1 saves, 2 opens help and 3 asks before going to game state
     * 2.
     */
    private static final void handleMainMenu() {
        if (confirmOpen) {
            if (KeyState.isPressedCode(327680)) {
                confirmOpen = false;
            }
            return;
        }
        if (dirty) {
            if (KeyState.isPressedCode(655360)) {
                dirty = false;
            }
            return;
        }
        if (exitConfirmOpen) {
            if (KeyState.isPressedCode(327680)) {
                popSelection();
                buyPending = false;
                Game.setState(2);
                exitConfirmOpen = false;
            } else if (KeyState.isPressedCode(655360)) {
                exitConfirmOpen = false;
            }
            return;
        }

        switch (handleVerticalKeys(byteBuf)) {
            default:
                break;

            case -2:
                popSelection();
                if (Game.soundOn && Game.currentMusic != -1) {
                    Game.playMusic(Game.currentMusic);
                }
                Game.resumed = true;
                Game.setState(4);
                break;

            case -1:
                switch (byteBuf[0]) {
                    case 0:

                        popSelection();

                        if (Game.soundOn && Game.currentMusic != -1) {
                            Game.playMusic(Game.currentMusic);
                        }
                        Game.setState(4);
                        break;

                    case 1:
                        // The second record is written only if the first succeeds, and that
                        // success clears Game.unsavedChanges.
                        if (Game.saveRecord("RMS_GAME_DREAM", 1)) {
                            Game.unsavedChanges = false;
                            Game.saveRecord("RMS_GAME_DREAM", 2);
                            showDialog("保存成功", "确定", null);
                        } else {
                            showDialog("保存失败", "确定", null);
                        }
                        break;

                    case 3:
                        exitConfirmOpen = true;
                        break;

                    case 2:
                        dirty = true;
                        resetTextScroll();
                        break;
                }
                break;
        }
    }

    /**
     * Paints the system menu of layout 65536 with the same blinking-arrow highlight as the tab
     * menu. The help overlay fills the screen last, so it covers everything.
     */
    private static final void paintMainMenu(Graphics g) {
        layoutRects = createRects(65536);
        drawFrameFull(g, 65536);
        int i = 0xffffff;
        for (int j = 0; j < hints.length; j++) {
            currentRect = layoutRects[j];
            if (j == byteBuf[0]) {
                drawFrameCentered(g, 65537, currentRect);
                // 实现箭头闪烁
                i = 0xd3d608;
                drawFrame(g, 518, currentRect[1] - 7 - (blinkPhase % 2), currentRect[2] + currentRect[4] / 2);
                drawFrame(g, 519, (currentRect[1] + currentRect[3] + 6) + (blinkPhase % 2), currentRect[2] + currentRect[4] / 2);
                blinkPhase--;
                if (blinkPhase <= -1) {
                    blinkPhase = 3;
                }
            } else {

                i = 0x9cdfe0;
                drawFrameCentered(g, 65538, currentRect);
            }
            TextDraw.drawOutlined(g, hints[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2 + 2, 17, i,
                    0);
        }

        currentRect = layoutRects[5];
        TextDraw.drawOutlined(g, "系 统", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 2658262, 997751);

        if (confirmOpen) {
            paintDialog(g);
        }
        if (exitConfirmOpen) {
            drawDialogText(g, "是否返回主菜单？", "是", "否");
        }
        if (dirty) {
            Game.fillScreen(g, 0);
            paintHelp(g);
        }
    }

    public static void setPlayer(Hero player1) {
        player = player1;
    }

    private static final void clearPendingScreen() {
        // Initializer for the battle command menu: no action chosen yet, cursor on the first
        // command.
        pendingAction = null;
        attackFlags[0] = 0;
    }

    private static final void handleSubMenu() {
        // Commands 0, 3 and 4 hand a BattleScene row to pendingAction and close the menu. Commands
        // 1 and 2 show the battle frame and replace the menu with the lists 121 and 122. Cancel
        // has no case.
        switch (handleVerticalKeys(attackFlags)) {
            case -1:
                switch (attackFlags[0]) {
                    case 0:
                        pendingAction = BattleScene.ACTION_ROW_A;
                        popSelection();
                        break;

                    case 1:
                        BattleScene.showFrame = true;
                        BattleScene.paintScreen();
                        popSelection();
                        select(121);
                        break;

                    case 2:
                        BattleScene.showFrame = true;
                        BattleScene.paintScreen();
                        popSelection();
                        select(122);
                        break;

                    case 3:
                        pendingAction = BattleScene.ACTION_ROW_B;
                        popSelection();
                        break;

                    case 4:
                        pendingAction = BattleScene.ACTION_ROW_C;
                        popSelection();
                        break;
                }
                break;
        }
    }

    /**
     * Paints the battle status of layout 68096: hp and mp text (rects 8 and 10) and bars (rects 9
     * and 11), a portrait (rect 7) and the command icons (rects 2 onward).
     */
    private static final void paintStatus(Graphics g) {
        layoutRects = createRects(68096);
        drawFrameFull(g, 68096);
        TextDraw.drawInRect(g, new StringBuffer().append(player.stats[1]).append("/").append(player.stats[2]).toString(), layoutRects[8], true);
        TextDraw.drawInRect(g, new StringBuffer().append(player.stats[3]).append("/").append(player.stats[4]).toString(), layoutRects[10], true);
        // A black copy offset by one pixel gives each bar a shadow before the coloured fill.
        fillRectColor(g, layoutRects[9][1] + 1, layoutRects[9][2] + 1, layoutRects[9][3], layoutRects[9][4], 0);
        fillRectColor(g, layoutRects[11][1] + 1, layoutRects[11][2] + 1, layoutRects[11][3], layoutRects[11][4], 0);
        // For example, hp 50 of 200 on an 80-pixel bar fills 20 pixels.
        int count = (player.stats[1] * layoutRects[9][3]) / player.stats[2];
        fillRectColor(g, layoutRects[9][1], layoutRects[9][2], count, layoutRects[9][4], 0xf12e2d);
        count = (player.stats[3] * layoutRects[11][3]) / player.stats[4];
        fillRectColor(g, layoutRects[11][1], layoutRects[11][2], count, layoutRects[11][4], 0x4ee2fc);
        drawFrameCentered(g, 2055, layoutRects[7]);
        drawFrameCentered(g, 0 + Game.portraitFrames[player.attributes[0]], layoutRects[7]);
        for (int i = 0; i < attackLabels.length; i++) {
            currentRect = layoutRects[2 + i];
            if (i == attackFlags[0]) {
                drawFrameCentered(g, 68098, currentRect);
                // The selected command adds frames 2560+i and 2566+i, placed 3 and 24 pixels above
                // its centre.
                drawFrame(g, 2560 + i, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 3);
                drawFrame(g, 2566 + i, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 24);
            } else {
                drawFrameCentered(g, 2560 + i, layoutRects[2 + i]);
            }
        }
    }

    /**
     * Fills a panel in colour j. With t 1 it also draws a band over the middle half. Border
     * colours are drawn outward one pixel each, the last array entry innermost. The four flags add
     * corner frames 512 to 515 at top-left, bottom-left, top-right and bottom-right. The caller's
     * colour is restored.
     */
    public static final void drawPanel(Graphics g, int ai[], int j, int ai1[], boolean flag, boolean flag1, boolean flag2, boolean flag3, int t) {
        int k = g.getColor();
        g.setColor(j);
        g.fillRect(ai[1], ai[2], ai[3], ai[4]);
        if (t == 1) {
            g.setColor(0x213598);
            int l = ai[4] / 4;
            g.fillRect(ai[1], ai[2] + l, ai[3], ai[4] - (l << 1));
        }
        if (ai1 != null) {
            int i1 = ai1.length;
            for (int l1 = 0; l1 < i1; l1++) {
                g.setColor(ai1[i1 - l1 - 1]);
                g.drawRect(ai[1] - l1, ai[2] - l1, ai[3] + (l1 << 1), ai[4] + (l1 << 1));
            }

        }
        if (flag) {
            drawFrameAt(g, 512, ai[1], ai[2]);
        }
        if (flag1) {
            drawFrameAt(g, 513, ai[1], ai[2] + ai[4]);
        }
        if (flag2) {
            drawFrameAt(g, 514, ai[1] + ai[3], ai[2]);
        }
        if (flag3) {
            drawFrameAt(g, 515, ai[1] + ai[3], ai[2] + ai[4]);
        }
        g.setColor(k);
    }

    public static final void drawFilledPanel(Graphics g, int ai[], int i) {
        fillRectColor(g, ai[1], ai[2], ai[3], ai[4], i);
    }

    /**
     * Fills with a given colour and restores the previous Graphics colour, so callers' text colour
     * is left as it was.
     */
    public static final void fillRectColor(Graphics g, int i, int j, int k, int l, int i1) {
        int j1 = g.getColor();
        g.setColor(i1);
        g.fillRect(i, j, k, l);
        g.setColor(j1);
    }

    /**
     * Style 0 draws a raised edge (light top and left, dark bottom and right). Style 1 draws a
     * sunken edge with its right edge one pixel inward.
     */
    public static final void drawBevel(Graphics g, int ai[], int i) {
        if (i == 0) {
            g.setColor(0xffffff);
            g.drawLine(ai[1], ai[2], ai[1], ai[2] + ai[4]);
            g.drawLine(ai[1], ai[2], ai[1] + ai[3], ai[2]);
            g.setColor(0);
            g.drawLine(ai[1] + ai[3], ai[2], ai[1] + ai[3], ai[2] + ai[4]);
            g.drawLine(ai[1], ai[2] + ai[4], ai[1] + ai[3], ai[2] + ai[4]);
        } else if (i == 1) {
            g.setColor(0);
            g.drawLine(ai[1], ai[2], ai[1], ai[2] + ai[4]);
            g.drawLine(ai[1], ai[2], (ai[1] + ai[3]) - 1, ai[2]);
            g.setColor(0xffffff);
            g.drawLine((ai[1] + ai[3]) - 1, ai[2], (ai[1] + ai[3]) - 1, ai[2] + ai[4]);
            g.drawLine(ai[1], ai[2] + ai[4], (ai[1] + ai[3]) - 1, ai[2] + ai[4]);
        }
    }

    public static final void drawRectOutline(Graphics g, int i, int j, int k, int l, int i1) {
        int j1 = g.getColor();
        g.setColor(i1);
        // Graphics.drawRect covers width+1 by height+1 pixels, so one is subtracted to outline
        // exactly k by l.
        g.drawRect(i, j, k - 1, l - 1);
        g.setColor(j1);
    }

    public static void initScrollBars(int k) {
        rewardCounts = new int[k];
        // Band height is (screen height + 50) / (2k), and bands start two heights apart. For
        // example, 240 with k = 5 gives height 29 at 0, 58, 116, 174 and 232.
        rewardIndex = (UiTheme.screenSize[4] + 50) / (k * 2);
        for (int l = 0; l < rewardCounts.length; l++) {
            rewardCounts[l] = (l * 2) * rewardIndex;
        }

    }

    public static void drawScrollBars(Graphics g, int k, int l) {
        for (int i1 = 0; i1 < rewardCounts.length; i1++) {
            g.setColor(k);
            g.fillRect(0, rewardCounts[i1], 320, rewardIndex);
            // Each band moves up by l per call and restarts at the bottom of the screen once it is
            // wholly above the top.
            rewardCounts[i1] -= l;
            if (rewardCounts[i1] < -rewardIndex) {
                rewardCounts[i1] = UiTheme.screenSize[4];
            }
        }

    }

    /**
     * For each hero, rects from frame 131329 are offset by ai through TextDraw.offsetRect; ai is
     * the position of the block. Each hero gets a portrait and three bars: stats 1 and 3 against
     * their maxima, and stat 20 against 300.
     */
    public static final void paintGoodsRows(Graphics g, int ai[]) {
        // ai[] 是摆放的位置
        int ai1[][] = createRects(131329);
        int ai2[] = new int[5];
        for (int i = 0; i < Game.partySize; i++) {
            Hero hero = (Hero) Game.getActor(Game.partyIds[i]);

            short portraitID = hero.attributes[1];
            int ai3[] = TextDraw.offsetRect(ai1[0 + i], ai);
            drawFrameCentered(g, 2056, ai3);
            drawFrameCentered(g, 0 + portraitID, ai3);
            ai3 = TextDraw.offsetRect(ai1[3 + i], ai);
            drawStatBar(g, ai3, hero, 1, 0xfb8888, 0xff0000, 0x3e0403);
            ai3 = TextDraw.offsetRect(ai1[6 + i], ai);
            drawStatBar(g, ai3, hero, 3, 0x4ee2fc, 0xff, 0x025462);
            ai3 = TextDraw.offsetRect(ai1[9 + i], ai);
            drawStatBar(g, ai3, hero, 20, 0x6efc5f, 0xffffff, 0x0f7704);
        }
    }
    
    public static final void paintItemDetail(Graphics g) {
        int ai[][] = createRects(131330);
        drawPanel(g, ai[0], 0x142165, new int[] {
                0x093852, 0xa5ffff, 0x435be1 }, false, true, false, true, 0);
        int ai2[][] = { ai[1], ai[2], ai[3], ai[4] };
        System.out.println("商店的列表还没有实现！");
        int ai3[] = ai[5];

        // Frame 516 is shown on the last entry and 517 on any other.
        int l =
            absoluteIndex(cursorFlags) ==
            cursorNames.length - 1 ? 516 : 517;
        drawFrameCentered(g, l, ai3);

        int ai1[]            = ai[6];

        if(cursorNames.length > 0)
        {
            String s2 = cursorNames[absoluteIndex(cursorFlags)][2];
            g.setColor(0xffffff);
            TextDraw.drawWrapped(g, s2, ai1[1], ai1[2], ai1[3], UiTheme.smallFontHeight);
        }


    }
    
    private static boolean confirmingPurchase;
    
    private static boolean buyDialogOpen;
    
    private static int    buyCount;                  // 购买数量
    
    /**
     * Paints the quantity dialog of frame 131331: item name, count, total price, copies already
     * held (from the matching skill's getProgress) and gold. The up and down arrows are shown only
     * while the count can still rise above 0 or stay below 99.
     */
    public static final void paintBuyDialog(Graphics g) {
        int[][] ai = createRects(131331);
        drawFrameFull(g, 131331);
        Item item = buyItem;
        //名称
        int[] a1 = ai[1];
        drawPanel(g, a1, 0x03092b, null, false, false, false, false, 0);
        g.setColor(0xffffff);
        drawText(g, "购买", a1, 20);
        drawText(g, item.getName(), a1, 24);
        int[] a2 = ai[2];
        drawPanel(g, a2, 0x03092b, null, false, false, false, false, 0);
        g.setColor(0xffffff);
        drawText(g, "个", a2, 24);
        //总价
        int[] a3 = ai[3];
        drawPanel(g, a3, 0x03092b, null, false, false, false, false, 0);
        g.setColor(0xffffff);
        drawText(g,
                new StringBuffer().append("总价:").append(buyCount * item.getPrice()).toString(),
                a3, 20);
        //现有
        int[] a4 = ai[4];
        drawPanel(g, a4, 0x03092b, null, false, false, false, false, 0);
        g.setColor(0xffffff);
        int item1 = 0;
        Item skill = Hero.findSkill(String.valueOf(item.getFlags()));
        if (skill != null) {
            item1 = skill.getProgress();
        }
        drawText(g, new StringBuffer().append("现有:").append(item1).toString(), a4, 20);
        int[] a5 = ai[5];
        drawText(g, String.valueOf(buyCount), a5, 20);
        //一些按钮
        int[] a6 = ai[6 + 1];
        if (buyCount > 0) {
        drawFrameCentered(g, 516, a6);
        }
        int[] a7 = ai[8];
        if (buyCount < 99) {
        drawFrameCentered(g, 517, a7);
        }
        //金币
        int[] a8 = ai[6];
        drawPanel(g, a8, 0x03092b, null, false, false, false, false, 0);
        g.setColor(0xffffff);
        drawText(g, String.valueOf(Game.heroes[0].getScore()), a8, 17);
    }

    public static final void drawStatBar(Graphics g, int[] ai, Hero hero, int i, int l, int l1, int i2) {
        int i3 = ai[1];
        int j3 = ai[2];
        int k3 = ai[3];
        int l3 = ai[4];
        int k = 0;
        switch (i) {
            case 1:
                // One pixel is added so a zero value still shows: hp 0 gives 1 pixel, and full hp
                // overdraws the outline by one.
                k = ((hero.stats[i] * k3) / hero.stats[2]) + 1;
                break;
            case 3:
                k = ((hero.stats[i] * k3) / hero.stats[4]) + 1;
                break;
            case 20:
                k = ((hero.stats[i] * k3) / 300) + 1;
                break;
        }
        g.setColor(l);
        g.fillRect(i3, j3, k3, l3);
        g.setColor(l1);
        g.fillRect(i3, j3, k, l3);
        g.setColor(i2);
        g.drawRect(i3, j3, k3, l3);
    }

    public static final void paintShopScreen(Graphics g) {
        int ai[][] = createRects(131328);
        drawFrameFull(g, 131328);
        paintGoodsRows(g, ai[1]);
    }
    
    /**
     * Initializer for battle list 121. The panel starts off-screen: counter at minus its width and
     * cursorOffset at 320. For example, a 100-pixel panel reaches 0 in 3 updates of +40, while the
     * offset needs 6 updates of -56.
     */
    private static final void initLayout() {
        int rects[][] = createRects(68352);
        cursorStep = -rects[0][3];
        counter = cursorStep;
        cursorLimit = 320;
        cursorOffset = cursorLimit;
        pendingAction = null;
        loadBuyRows();
        nameRects = new int[nameRectIds.length][];
        for (int i = 0; i < nameRects.length; i++) {
            nameRects[i] = rects[nameRectIds[i]];
        }

        valueRects = new int[valueRectIds.length][];
        for (int i = 0; i < valueRects.length; i++) {
            valueRects[i] = rects[valueRectIds[i]];
        }

        iconRects = new int[iconRectIds.length][];
        for (int i = 0; i < iconRects.length; i++) {
            iconRects[i] = rects[iconRectIds[i]];
        }
        layoutReady = true;
        closing = false;
    }

    /**
     * Lists the player's slots with positive progress as "index name", " value", " title", rarity.
     * Values below zero are a percentage of stats[4]: -20 with stats[4] 150 shows 30.
     */
    private static void loadBuyRows() {
        resetPaging(auxFlags);
        Vector vector1 = new Vector();
        Item[] item = player.slots;
        for (int i = 0; i < item.length; i++) {
            Item item2 = item[i];
            if (item2 != null && item2.getProgress() > 0) {
                Vector vector2 = new Vector();
                vector2.addElement(new StringBuffer().append(i).append(" ").append(item2.getName()).toString());
                vector2.addElement(new StringBuffer().append(" ").append(item2.getStat(9)).toString());
                vector2.addElement(new StringBuffer().append(" ").append(item2.getTitle()).toString());
                //最后一个用来显示品质
                vector2.addElement(String.valueOf(item2.getRarity()));
                vector1.addElement(vector2);
            }
        }
        bagNames = toStringMatrix(vector1);
        bagTexts = new String[bagNames.length];
        bagLabels = new String[bagNames.length];
        bagDescs = new String[bagNames.length];
        for (int j = 0; j < bagTexts.length; j++) {
            int k = bagNames[j][0].indexOf(" ");
            int l1 = bagNames[j][0].length();
            bagTexts[j] = bagNames[j][0].substring(k + 1, l1);
            bagLabels[j] = bagNames[j][3];
            k = bagNames[j][1].indexOf(" ");
            l1 = bagNames[j][1].length();
            int l = Integer.parseInt(bagNames[j][1].substring(k + 1, l1));
            
            if (l < 0) {
                bagDescs[j] = String.valueOf((player.stats[4] * -l) / 100);
            } else {
                bagDescs[j] = String.valueOf(l);
            }
        }
        advanceBuffer(auxFlags, bagNames.length);
    }

    private static int animTick;
    private static boolean noTargetOpen;
    private static String[][] menuText;
    private static String[] menuKeys;
    private static String[] menuHints;
    private static String[] menuTitles;
    private static boolean cursorActive;

    private static final void updateSlide()
    {
        // Input is ignored while the panel slides in. The slide ends only when both values have
        // reached 0.
        if (layoutReady) {
            counter += 40;
            cursorOffset -= 56;
            if (counter > 0) {
                counter = 0;
            }
            if (cursorOffset < 0) {
                cursorOffset = 0;
            }
            if (counter == 0 && cursorOffset == 0)
                layoutReady = false;
            return;
        }

        // Cancel slides the panel out. When both values reach their limits the screen pops itself
        // and, with cursorActive set, returns to the command menu through select(120).
        if (closing) {
            counter -= 40;
            cursorOffset += 56;
            if (counter < cursorStep) {
                counter = cursorStep;
            }
            if (cursorOffset > cursorLimit) {
                cursorOffset = cursorLimit;
            }
            if (counter == cursorStep && cursorOffset == cursorLimit) {
                closing = false;
                if (cursorActive) {
                    popSelection();
                    select(120);
                } else {
                    popSelection();
                }
            }
            return;
        }

        if (noManaOpen) {
            if (KeyState.isPressedCode(327680)) {
                noManaOpen = false;
                KeyState.resetKeys();
            }
            return;
        }

        if (noTargetOpen) {
            if (KeyState.isPressedCode(327680)) {
                noTargetOpen = false;
                KeyState.resetKeys();
            }
            return;
        }

        int v = processInput(auxFlags);
        switch (v)
        {
            case -2:
                cursorActive = true;
                closing = true;
                BattleScene.showFrame = false;
                break;
            case -1:
                if (bagNames.length > 0) {
                    int index = absoluteIndex(auxFlags);
                    short itemId = (short) parseLeadingInt(bagNames[index][0]);
                    // Hero.isSlotReady decides whether the slot can be used; false opens the mana
                    // dialog and sends no action.
                    boolean ok = player.isSlotReady(itemId);
                    if (ok) {
                        Item item = player.slots[itemId];

                        // revive items need at least one fallen hero
                        if (item.getStat(3) == 5 || item
                                .getStat(3) == 6) {
                            int heroAlive = 0;

                            for (int idx = 0; idx < BattleScene.heroes.length; idx++) {
                                Actor hero = BattleScene.heroes[idx];

                                if (hero.hasFlags(512) || hero.hasFlags(256)) {
                                    heroAlive++;
                                }
                            }
                            if (heroAlive <= 0) {
                                noTargetOpen = true;
                            }
                        }
                        // noTargetOpen can only be true here if the check above just set it, because the
                        // earlier branch returns while noTargetOpen is set.
                        if (!noTargetOpen) {
                            // applyUpgrade both returns the tier value and advances tier data. The
                            // action array is {1, tier value, stats 3, 4 and 5, slot index}, and
                            // the menu closes without the slide-out.
                            int upgradeValue = applyUpgrade(player, itemId, item);
                            pendingAction = new int[]
                                    {1, upgradeValue, item.getStat(3),
                                     item.getStat(4),
                                     item.getStat(5),
                                     itemId};
                            popSelection();
                        }
                    } else {
                        noManaOpen = true;
                        showDialog("法力不足！", "确定", null);
                        // showDialog may open a confirm state, which is cleared here at once; the
                        // noManaOpen branch handles closing the dialog.
                        confirmOpen = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the status screen, then three columns of the slot list: names with shifted text,
     * icons in animation mode, and right-aligned values without focus. The selected entry's title
     * is wrapped into rect 1.
     */
    private static final void paintReviveScreen(Graphics graphics)
    {
        paintStatus(graphics);

        layoutRects = createRects(68352);
        drawFrameFull(graphics, 68352);

        drawListRowsShifted(graphics, auxFlags, bagTexts, nameRects, 68353, 68354, -1, -1, 0, 16777215, 0, 0, true);

        drawListRows(graphics, auxFlags, bagLabels, iconRects, 68355, 68356, -1, -1, -1, -1, 0, 2, true);

        drawListRows(graphics, auxFlags, bagDescs, valueRects, -1, -1, -1, -1, -1, -1, 2, 1, false);

        currentRect = layoutRects[14];
        drawSelectionMarker(graphics, countItems(auxFlags), absoluteIndex(auxFlags), currentRect);

        currentRect = layoutRects[1];
        if (countItems(auxFlags) > 0) {
            graphics.setColor(16777215);
            drawWrappedText(graphics, bagNames[absoluteIndex(auxFlags)][2], 0, currentRect[1] + 2, currentRect[2] + 2, currentRect[3] - 4, currentRect[4] - 4, 20);
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (noManaOpen)
            paintDialog(graphics);
        if (noTargetOpen)
            drawDialogText(graphics, "当前没有可以复活的对象", null, null);
    }

    /**
     * Initializer for battle list 122, laid out like initLayout but filled from the inventory.
     */
    private static final void initRevive()
    {
        int[][] rects = createRects(68352);

        cursorLimit = 320;
        cursorStep = -rects[0][3];
        cursorOffset = cursorLimit;
        counter = cursorStep;

        pendingAction = null;

        buildReviveLists();

        nameRects = new int[nameRectIds.length][];
        for (int i = 0; i < nameRects.length; i++)
            nameRects[i] = rects[nameRectIds[i]];

        valueRects = new int[valueRectIds.length][];
        for (int i = 0; i < valueRects.length; i++)
            valueRects[i] = rects[valueRectIds[i]];

        iconRects = new int[iconRectIds.length][];
        for (int i = 0; i < iconRects.length; i++)
            iconRects[i] = rects[iconRectIds[i]];

        layoutReady = true;
        closing = false;
    }

    /**
     * Lists inventory items of weight 0 or 2 as rows of the form "key name", " count", " title",
     * rarity, with a "*count" hint per row. Weight-4 items go to a separate vector that no list is
     * built from.
     */
    private static void buildReviveLists()
    {
        Vector activeRows = new Vector();
        Vector passiveRows = new Vector();

        Hero heroLocal = player;
        Enumeration keys = Hero.inventory.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Hero heroCopy = player;
            Item item = (Item) Hero.inventory.get(key);

            Vector row = new Vector();
            row.addElement(key + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getProgress()));
            row.addElement(" " + item.getTitle());
            row.addElement(String.valueOf(item.getRarity()));

            short kind = item.getWeight();

            if (kind == 0 || kind == 2) {
                activeRows.addElement(row);
            }
            else if (kind == 4) {
                passiveRows.addElement(row);
            }
        }
        menuText = toStringMatrix(activeRows);

        menuKeys = new String[menuText.length];
        menuHints = new String[menuText.length];
        menuTitles = new String[menuText.length];

        for (int i = 0; i < menuKeys.length; i++) {
            int spaceAt = menuText[i][0].indexOf(" ");
            int len = menuText[i][0].length();
            menuKeys[i] = menuText[i][0].substring(spaceAt + 1, len);

            int spaceAt1 = menuText[i][1].indexOf(" ");
            int len1 = menuText[i][1].length();
            menuHints[i] = "*" + menuText[i][1].substring(spaceAt1 + 1, len1);

            menuTitles[i] = menuText[i][3];
        }

        advanceBuffer(menuFlagBytes, menuText.length);
    }

    /**
     * Same slide and modal logic as updateSlide, with no mana check. Confirm sends {2, item key,
     * stats 2, 4 and 5, 0} for the selected inventory item.
     */
    private static final void updateRevive()
    {
        if (layoutReady) {
            counter += 40;
            cursorOffset -= 56;
            if (counter > 0)
                counter = 0;
            if (cursorOffset < 0)
                cursorOffset = 0;
            if (counter == 0 && cursorOffset == 0)
                layoutReady = false;
            return;
        }

        if (closing) {
            counter -= 40;
            cursorOffset += 56;
            if (counter < cursorStep)
                counter = cursorStep;
            if (cursorOffset > cursorLimit)
                cursorOffset = cursorLimit;
            if (counter == cursorStep && cursorOffset == cursorLimit) {
                closing = false;
                if (cursorActive) {
                    popSelection();
                    select(120);
                } else {
                    popSelection();
                }
            }
            return;
        }

        if (noTargetOpen) {
            if (KeyState.isPressedCode(327680)) {
                KeyState.resetKeys();
                noTargetOpen = false;
            }
            return;
        }

        int v = processInput(menuFlagBytes);
        switch (v)
        {
            case -2:
                cursorActive = true;
                closing = true;
                BattleScene.showFrame = false;
                break;
            case -1:
                if (menuText.length > 0) {
                    int index = absoluteIndex(menuFlagBytes);
                    Hero heroRef = player;
                    // The row's leading number is the inventory key, so it fetches the item back
                    // from Hero.inventory.
                    Item item = (Item) Hero.inventory.get(String.valueOf(parseLeadingInt(menuText[index][0])));

                    // revive items need at least one fallen hero
                    if (item.getStat(2) == 5 || item
                            .getStat(2) == 6) {
                        int heroAlive = 0;
                        for (int idx = 0; idx < BattleScene.heroes.length; idx++) {
                            Actor hero = BattleScene.heroes[idx];

                            if (hero.hasFlags(512) || hero.hasFlags(256)) {
                                heroAlive++;
                            }
                        }
                        if (heroAlive <= 0) {
                            noTargetOpen = true;
                        }
                    }
                    if (!noTargetOpen) {
                        pendingAction = new int[]
                                {2, item.getFlags(),
                                 item.getStat(2),
                                 item.getStat(4),
                                 item.getStat(5),
                                 0
                        };
                        popSelection();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final void paintReviveList(Graphics graphics)
    {
        paintStatus(graphics);

        layoutRects = createRects(68352);
        drawFrameFull(graphics, 68352);

        drawListRows(graphics, menuFlagBytes, menuKeys, nameRects, 68353, 68354, -1, -1, 0, 16777215, 0, 0, true);

        drawListRows(graphics, menuFlagBytes, menuHints, valueRects, -1, -1, -1, -1, -1, -1, 0, 1, false);

        drawListRows(graphics, menuFlagBytes, menuTitles, iconRects, 68355, 68356, -1, -1, -1, -1, 0, 2, true);

        currentRect = layoutRects[14];
        drawSelectionMarker(graphics, countItems(menuFlagBytes), absoluteIndex(menuFlagBytes), currentRect);

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // Only the description box moves with cursorOffset, sliding from 320 pixels to the right
        // in to its place.
        graphics.translate(cursorOffset, 0);

        currentRect = layoutRects[1];
        if (countItems(menuFlagBytes) > 0) {
            graphics.setColor(16777215);
            drawWrappedText(graphics, menuText[absoluteIndex(menuFlagBytes)][2], 0, currentRect[1] + 2, currentRect[2] + 2, currentRect[3] - 4, currentRect[4] - 4, 20);
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (noTargetOpen)
            drawDialogText(graphics, "当前没有可复活的对象", "确定", null);
    }

    private static final void runExchange()
    {
        buildExchangeList();
    }

    private static void buildExchangeList()
    {
        Vector rows = new Vector();

        // The exchange list takes every item from Item.listAll(0), with rows of key, price and
        // title.
        exchangeList = Item.listAll(0);

        for (int i = 0; i < exchangeList.length; i++) {
            Item item = exchangeList[i];
            Vector row = new Vector();
            row.addElement(String.valueOf(item.getFlags()) + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getPrice()));
            row.addElement(" " + item.getTitle());
            rows.addElement(row);
        }

        cursorNames = toStringMatrix(rows);
        advanceBuffer(cursorFlags, cursorNames.length);
    }

    private static final void updateExchange()
    {
        int i = 0;

        // Confirming this question adds 10000 to the first hero's score; cancel just closes it.
        if (confirmingPurchase) {
            if (KeyState.isPressedCode(327680)) {
                Game.heroes[0].addScore(10000);
                confirmingPurchase = false;
            }
            else if (KeyState.isPressedCode(655360)) {
                confirmingPurchase = false;
            }
            return;
        }

        if (buyDialogOpen) {
            // In this screen key 2 raises the quantity and key 1 lowers it, within 0 to 99.
            if (KeyState.isPressedCode(2)) {
                buyCount++;

                if (buyCount > 99)
                    buyCount = 99;
            }
            else if (KeyState.isPressedCode(1)) {
                buyCount--;

                if (buyCount < 0)
                    buyCount = 0;
            }
            else if (KeyState.isPressedCode(327680) && buyCount > 0) {
                int cost = buyItem.getPrice() * buyCount;

                if (cost <= Game.heroes[0].getScore()) {
                    Game.heroes[0].addScore(-cost);
                    for (i = 0; i < buyCount; i++) {
                        // Type 0 adds a new Item per unit through Hero.addActive; type 1 adds the
                        // same buyItem object once per unit.
                        if (buyItem.getType() == 0) {
                            Hero.addActive(Item.create(buyItem
                                    .getType(), buyItem
                                    .getDataId()));
                        } else if (buyItem.getType() == 1) {
                            Hero.addToInventory(buyItem);
                        }
                    }

                    buyDialogOpen = false;
                } else {
                    confirmingPurchase = true;
                }
            }
            else if (KeyState.isPressedCode(655360))
                buyDialogOpen = false;

            return;
        }

        // Cancel returns to the command menu, and confirm opens the quantity dialog for the
        // highlighted entry.
        int v = processInput(cursorFlags);

        switch (v)
        {
            case -2:
                popSelection();
                select(120);
                break;
            case -1:
                if (cursorNames.length > 0) {
                    buyCount = 0;
                    buyDialogOpen = true;
                    buyItem = exchangeList[absoluteIndex(cursorFlags)];
                }
                break;
            default:
                break;
        }
    }

    private static final void drawExchange(Graphics graphics)
    {
        paintShopScreen(graphics);

        paintItemDetail(graphics);

        if (buyDialogOpen)
        {
            paintBuyDialog(graphics);
        }

        if (confirmingPurchase)
        {
            drawDialogTextAt(graphics, "是否要购买金币?", "是", "否", 160, 120);
        }
    }

    /**
     * Each element must be a String, or the cast throws ClassCastException.
     */
    public static final String[] toStringArray(Vector items)
    {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = (String) items.elementAt(i);
        }
        return names;
    }

    public static final String[][] toStringMatrix(Vector items)
    {
        String[][] matrix = new String[items.size()][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = toStringArray((Vector) items.elementAt(i));
        }

        // The source Vector is emptied after copying, so callers cannot read its rows again.
        items.removeAllElements();
        return matrix;
    }

    private static int parseLeadingInt(String text)
    {
        try {
            // The text must contain a space. A non-numeric prefix prints the stack trace and
            // yields 0.
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * For frames 196608 and 196609, draws an icon animation at rect 3, the frame again over it,
     * the actor's title from stats[21] in rect 1, and an optional bouncing arrow in rect 2. A
     * Sprite whose attributes[1] is 12 uses title 30 instead. The caller's colour is restored.
     */
    public static final void drawItemSlot(Graphics graphics, int itemKey, Actor actor, int iconIndex, boolean blink)
    {
        int color = graphics.getColor();
        int[][] rects = getLayout(itemKey);
        int[] firstRect = rects[0];
        drawFrameFull(graphics, itemKey);
        if (itemKey == 196608 || itemKey == 196609) {
            int[] slot3 = rects[3];
            getAnchor(slot3, 65);

            if (iconIndex > -1) {
                Game.drawAnimation(graphics, (byte) 1, iconIndex, slot3[1] + slot3[3] / 2, slot3[2] + slot3[4] / 2, null);
            }
            drawFrameFull(graphics, itemKey);
            int[] slot1 = rects[1];
            short itemIcon = actor.stats[21];
            if ((actor instanceof Sprite) && actor.attributes[1] == 12) {
                itemIcon = 30;
            }
            if (itemIcon > -1) {
                TextDraw.drawText(graphics, new StringBuffer().append(Game.titleOf(itemIcon)).append(":").toString(), slot1[1] + 3, slot1[2] + (slot1[4] - UiTheme.smallFontHeight) / 2, 20, 16776960, 0);
            }
            if (blink) {
                int[] slot2 = rects[2];
                drawFrameAt(graphics, 517, slot2[1], slot2[2] + animTick);

                // The arrow moves down one pixel per call and restarts after 5 steps, counting 0
                // to 4.
                if (animTick++ > 3)
                    animTick = 0;
            }
        }
        graphics.setColor(color);
    }

    public static final int[][] getLayout(int key)
    {
        return createRects(key);
    }

    private static void runAction(int action)
    {
        // Initializers run once per select, keyed by screen id. Ids with no case, such as 2, have
        // no setup.
        switch (action)
        {
            case 0:
                enterMain();
                break;
            case 1:
                resetTextScroll();
                break;
            case 3:
                resetHelpScroll();
                break;
            case 88:
                initRefine();
                break;
            case 101:
                resetSave();
                break;
            case 102:
                updateEquipNone();
                break;
            case 103:
                resetCursor();
                break;
            case 104:
                initEquipSlots();
                break;
            case 105:
                initHeroSlots();
                break;
            case 106:
                buildItemList();
                break;
            case 107:
                resetRefine();
                break;
            case 108:
                resetMenuState();
                break;
            case 110:
                rebuildRecipeList();
                break;
            case 120:
                clearPendingScreen();
                break;
            case 121:
                initLayout();
                break;
            case 122:
                initRevive();
                break;
            case 123:
                runExchange();
                break;
        }
    }

    private static void handleInput(int action)
    {
        int i = 0;
        // Per-frame input, keyed by the same ids as runAction and drawScreen; redraw calls it only
        // for the top of the stack.
        switch (action)
        {
            case 0:
                updateMain();
                break;
            case 1:
                updateBackKey();
                break;
            case 3:
                updateBackKeyAlt();
                break;
            case 88:
                updateRefineInput();
                break;
            case 101:
                updateMenuSelect();
                break;
            case 102:
                updateEquip();
                break;
            case 103:
                updateInput();
                break;
            case 104:
                updateEquipSlots();
                break;
            case 105:
                updateHeroPick();
                break;
            case 106:
                checkRecipeStatus();
                break;
            case 107:
                handleBuyInput();
                break;
            case 108:
                handleMainMenu();
                break;
            case 110:
                updateRecipeScreen();
                break;
            case 120:
                handleSubMenu();
                break;
            case 121:
                updateSlide();
                break;
            case 122:
                updateRevive();
                break;
            case 123:
                updateExchange();
                break;
        }
    }

    private static void drawScreen(Graphics graphics, int action)
    {
        // Paint dispatch for every id on the stack. 120 also backs 121 and 122, whose paints call
        // paintStatus first.
        switch (action)
        {
            case 0:
                paintConfirm(graphics);
                break;
            case 1:
                paintHelp(graphics);
                break;
            case 3:
                paintAbout(graphics);
                break;
            case 88:
                drawRefineScreen(graphics);
                break;
            case 101:
                paintMenuSelect(graphics);
                break;
            case 102:
                paintHeroInfo(graphics);
                break;
            case 103:
                paintItemList(graphics);
                break;
            case 104:
                paintMain(graphics);
                break;
            case 105:
                paintHeroSkills(graphics);
                break;
            case 106:
                drawTaskList(graphics);
                break;
            case 107:
                paintBuyMenu(graphics);
                break;
            case 108:
                paintMainMenu(graphics);
                break;
            case 110:
                drawRecipeScreen(graphics);
                break;
            case 120:
                paintStatus(graphics);
                break;
            case 121:
                paintReviveScreen(graphics);
                break;
            case 122:
                paintReviveList(graphics);
                break;
            case 123:
                drawExchange(graphics);
                break;
        }
    }

    // Returns the value of the slot's current level tier; on reaching the next tier
    // (10, 25, 45, 70) the slot's item takes the next tier value.
    public static int applyUpgrade(Hero hero, short slot, Item item)
    {
        if (hero != null) {
            // Tier values come from Item.dataTable for the hero's class, indexed by slot, with
            // five tiers per slot.
            short unitType = Game.heroClasses[hero.attributes[0]];

            short[][] grid = new short[6][5];
            short[][] itemData = Item.dataTable[unitType];

            // Tiers are chosen by the stored count: below 10 gives value 0, below 25 value 1,
            // below 45 value 2, below 70 value 3, otherwise value 4. A negative count matches no
            // tier and yields 0. The count itself is not incremented here.
            short level = hero.extraStats[slot];
            if (0 <= level && level < 10) {
                hero.lastSelected = slot;
                // On the last use before a boundary, for example a count of 9, the slot item's
                // slots[1] takes the next tier value now, levelUpFlags records the boundary, and
                // hasAttacked is set.
                if (hero.extraStats[slot] + 1 == 10) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].slots[1] = itemData[slot][1];
                }
                return itemData[slot][0];
            }
            if (10 <= level && level < 25) {
                hero.lastSelected = slot;
                if (hero.extraStats[slot] + 1 == 25) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].slots[1] = itemData[slot][2];
                }
                return itemData[slot][1];
            }
            if (25 <= level && level < 45) {
                hero.lastSelected = slot;
                if (hero.extraStats[slot] + 1 == 45) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].slots[1] = itemData[slot][3];
                }
                return itemData[slot][2];
            }
            if (45 <= level && level < 70) {
                hero.lastSelected = slot;
                if (hero.extraStats[slot] + 1 == 70) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].slots[1] = itemData[slot][4];
                }
                return itemData[slot][3];
            }
            if (level >= 70) {
                hero.lastSelected = slot;
                return itemData[slot][4];
            }
        }
        return 0;
    }

   static
   {
      // Class setup: three-byte cursor states through initPaging, nine-byte paging buffers through
      // initBuffer, and eight-int grid cursors through setRect. Each starts at the first entry.
      TABLE_NAMES = new String[][]{{"\u540d\u79f0", "\u4ef7\u683c", "\u6570\u91cf"},
            {"\u540d\u79f0", "\u719f\u7ec3\u5ea6", "\u6d88\u8017MP"}};
      COMMON_INFO_LINES = new String[]{"xx", "yy"};
      commonInfoPaging = new byte[3];
      initPaging(commonInfoPaging, COMMON_INFO_LINES.length, 0);
      mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u9000\u51fa"};
      menuFlags = new byte[3];
      // The title menu uses left/right orientation over its six entries.
      initPaging(menuFlags, mainMenuItems.length, 0);
      fullscreen = true;
      frameCounter = 0;
      counts = new int[]{-1, 20, 20, 280, 200};
      tabLabels = new String[]{"\u5c5e   \u6027", "\u88c5   \u5907", "\u7269   \u54c1", "\u6280   \u80fd", "\u70bc   \u5316",
            "\u4efb   \u52a1", "\u4e66   \u7c4d"};
      menuState = new byte[3];
      // The tab menu uses up/down orientation over seven tabs, the case handleVerticalKeys'
      // cursorSide logic is built for.
      initPaging(menuState, tabLabels.length, 1);
      blinkPhase = 3;
      equipState = new byte[3];
      itemPaging = new byte[9];
      initBufferWithCount(itemPaging, 0, 16, (byte)-1, (byte)2, 4);
      actionCodes = new byte[3];
      initPaging(actionCodes, 0, 1);
      equipSelector = new byte[3];
      initPaging(equipSelector, 0, 1);
      cursor = new int[8];
      // cursor and shopCursor hold 8 ints each for setRect.
      setRect(cursor, 120, 4, 4);
      categoryNames = new String[]{"\u5168\u90e8", "\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0",
            "\u6212\u6307", "\u9053\u5177", "\u91cd\u8981\u7269\u54c1"};
      // Slot tabs reuse category names 1 to 5, matching item weights 0 to 4 in both the equipment
      // and item screens.
      equipNames = new String[]{categoryNames[1], categoryNames[2], categoryNames[3], categoryNames[4],
            categoryNames[5]};
      equipFlags = new byte[9];
      // The quest list buffer starts with total 0 at 3 per page. Its page count is 0 until it is
      // rebuilt.
      initBuffer(equipFlags, 0, 3, (byte)-1, (byte)2);
      selectedSlot = 0;
      bookUnlocked = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      recipeLines = new String[][]{{"\u5996\u517d\u6bdb\u76ae+\u51d5\u6028\u82b1|\u5e72\u6db8\u5c38\u9aa8|\u5343\u5e74\u523a=\u56de\u547d\u8349",
            "\u5996\u517d\u6bdb\u76ae+\u7eff\u620e\u6839|\u96f7\u6676|\u51a5\u6c34=\u6d3b\u8840\u6563",
            "\u5996\u517d\u6bdb\u76ae+\u7eff\u620e\u6839|\u51d5\u6028\u82b1=\u91d1\u75ae\u836f",
            "\u51d5\u6028\u82b1+\u7eff\u620e\u6839=\u56de\u6c14\u4e39",
            "\u51d5\u6028\u82b1+\u96f7\u6676|\u5343\u5e74\u523a=\u884c\u6c14\u6563",
            "\u51d5\u6028\u82b1+\u5e72\u6db8\u5c38\u9aa8=\u89e3\u6bd2\u8349",
            "\u7384\u706b+\u5e72\u6db8\u5c38\u9aa8|\u7cbe\u7532\u6b8b\u7247=\u70bd\u7130\u4e39",
            "\u5343\u5e74\u523a+\u5996\u517d\u6bdb\u76ae|\u846c\u82b1\u9b42|\u5e72\u6db8\u5c38\u9aa8=\u5e7d\u8150\u6c34"},
            {"\u98ce\u6cea+\u90aa\u5ff5\u77f3|\u5584\u5ff5\u77f3=\u6e05\u5fc3\u4e39",
            "\u5e72\u6db8\u5c38\u9aa8+\u90aa\u5ff5\u77f3|\u5584\u5ff5\u77f3=\u91d1\u75ae\u836f",
            "\u98ce\u6cea+\u51dd\u51b0\u7802|\u9b54\u85e4\u6839\u8840=\u91d1\u7075\u4e39",
            "\u5e72\u6db8\u5c38\u9aa8+\u5929\u9896\u77f3|\u82b1\u8bed\u77f3=\u518d\u9020\u4e39",
            "\u51d5\u6028\u82b1+\u82b1\u8bed\u77f3=\u5c0f\u8fd8\u4e39",
            "\u51d5\u6028\u82b1+\u5929\u9896\u77f3|\u8574\u6c34\u77f3=\u5927\u8fd8\u4e39",
            "\u5e72\u6db8\u5c38\u9aa8+\u5929\u9896\u77f3|\u8574\u6c34\u77f3=\u7eed\u547d\u4e39"},
            {"\u51d5\u6028\u82b1+\u7d2b\u5e7d\u91d1|\u5389\u9b42\u77f3=\u9f99\u6d8e\u9999",
            "\u5e72\u6db8\u5c38\u9aa8+\u7d2b\u5e7d\u91d1|\u5389\u9b42\u77f3=\u7075\u8840\u51dd\u96fe",
            "\u9cb2\u9cde+\u8574\u6c34\u77f3|\u8d64\u706b\u7409\u7483=\u4e5d\u82b1\u7389\u9732",
            "\u5389\u9b42\u77f3+\u9b54\u85e4\u6839\u8840=\u771f\u706b\u795e\u4e39",
            "\u9cb2\u9cde+\u7d2b\u5e7d\u91d1|\u5389\u9b42\u77f3|\u5929\u5730\u795e\u77f3=\u70c8\u9633\u4e39",
            "\u82b1\u8bed\u77f3+\u51dd\u51b0\u7802|\u9b54\u85e4\u6839\u8840|\u7384\u94c1\u7802=\u7384\u9634\u4e39",
            "\u5584\u5ff5\u77f3+\u706b\u87fe\u77f3=\u7075\u547d\u4ed9\u4e39",
            "\u82b1\u8bed\u77f3+\u706b\u87fe\u77f3=\u7384\u4ed9\u795e\u9732",
            "\u5e72\u6db8\u5c38\u9aa8+\u5929\u9896\u77f3|\u8574\u6c34\u77f3=\u7eed\u547d\u4e39",
            "\u82b1\u8bed\u77f3+\u706b\u87fe\u77f3=\u771f\u706b\u795e\u4e39"},
            {"\u4e94\u54c1\u9668\u94c1+\u94c1\u6b8b\u7247=\u8fc5\u98ce\u5200",
            "\u56db\u54c1\u9668\u94c1+\u5343\u5e74\u523a=\u90aa\u5149\u5200",
            "\u4e09\u54c1\u9668\u94c1+\u9cb2\u9cde=\u88c2\u7a7a\u5200",
            "\u56db\u54c1\u9668\u94c1+\u5929\u5730\u795e\u77f3=\u5e7d\u9b42\u523a",
            "\u56db\u54c1\u9668\u94c1+\u7384\u94c1\u7802=\u5e7b\u6708\u97ad"},
            {"\u4e8c\u54c1\u9668\u94c1+\u82b1\u8bed\u77f3=\u4fee\u7f57\u65a9",
            "\u4e8c\u54c1\u9668\u94c1+\u5389\u9b42\u77f3=\u7384\u7f57\u523a",
            "\u4e8c\u54c1\u9668\u94c1+\u9b54\u85e4\u6839\u8840=\u51e4\u7ffc\u97ad",
            "\u4e00\u54c1\u9668\u94c1+\u8574\u6c34\u77f3=\u8ba1\u90fd\u7f57\u777a",
            "\u4e00\u54c1\u9668\u94c1+\u7384\u94c1\u7802=\u5e7d\u9f99\u78a7\u543b",
            "\u4e00\u54c1\u9668\u94c1+\u8d64\u706b\u7409\u7483=\u6e21\u52ab\u5e7d\u83b2"},
            {"\u5929\u5730\u795e\u77f3+\u706b\u87fe\u77f3=\u5929\u65a9\u4e00\u65ad",
            "\u5929\u5730\u795e\u77f3+\u8840\u7389\u9ad3=\u65ad\u5149\u788e\u5f71",
            "\u5929\u5730\u795e\u77f3+\u5929\u5149\u77f3=\u516b\u8352\u5bc2\u706d",
            "\u56db\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u5c01\u9b54\u795e\u5370",
            "\u56db\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u5343\u9b42\u5239\u7389"},
            {"\u4e00\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u7834\u519b\u795e\u94e0",
            "\u4e00\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u4e5d\u7384\u7687\u8863",
            "\u4e8c\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u5929\u5c0a\u51a0",
            "\u4e8c\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u8574\u865a\u795e\u7c2a",
            "\u4e09\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u96f7\u795e\u8fc5\u70c8",
            "\u4e09\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u7d2b\u8587\u6218\u9774"},
            {"\u51a5\u6c34+\u7075\u7b26=\u88c2\u51b0\u7b26", "\u96f7\u6676+\u7075\u7b26=\u77ac\u5149\u7b26",
            "\u6d4a\u6c14+\u7075\u7b26=\u6b7b\u79fd\u7b26", "\u98ce\u6cea+\u7075\u7b26=\u706d\u9b44\u7b26",
            "\u5e72\u6db8\u5c38\u9aa8+\u7075\u7b26=\u5316\u9b42\u7b26"},
            {"\u6d6e\u91d1+\u7075\u7b26=\u5343\u5149\u5e7b\u7b26",
            "\u8574\u6c34\u77f3+\u7075\u7b26=\u5e7d\u8840\u7b26",
            "\u5389\u9b42\u77f3+\u7075\u7b26=\u566c\u706d\u51b0\u7b26",
            "\u79bb\u571f+\u7075\u7b26=\u8d64\u70bc\u795e\u7b26", "\u71c3\u6728+\u7075\u7b26=\u6781\u4e50\u7b26"},
            {"\u706b\u87fe\u77f3+\u7075\u7b26=\u5929\u5578\u72c2\u96f7\u7b26",
            "\u82b1\u8bed\u77f3+\u7075\u7b26=\u98ce\u96ea\u5929\u4e0b\u7b26",
            "\u9b54\u85e4\u6839\u8840+\u7075\u7b26=\u51a5\u72f1\u4e71\u5996\u7b26",
            "\u5929\u5149\u77f3+\u7075\u7b26=\u4e09\u6627\u771f\u706b\u7b26"},
            {"\u5e72\u6db8\u5c38\u9aa8+\u98ce\u6cea=\u9cb2\u9cde",
            "\u94c1\u6b8b\u7247+\u7eff\u620e\u6839=\u5929\u9896\u77f3",
            "\u9cb2\u9cde+\u51dd\u9b42\u6676=\u82b1\u8bed\u77f3",
            "\u5996\u517d\u6bdb\u76ae+\u51a5\u6c34=\u8574\u6c34\u77f3",
            "\u94c1\u6b8b\u7247+\u5e72\u6db8\u5c38\u9aa8=\u7d2b\u5e7d\u91d1",
            "\u51d5\u6028\u82b1+\u5e72\u6db8\u5c38\u9aa8=\u5389\u9b42\u77f3",
            "\u79bb\u571f+\u94c1\u6b8b\u7247=\u7384\u94c1\u7802"},
            {"\u9cb2\u9cde+\u51a5\u6c34=\u51dd\u51b0\u7802", "\u9cb2\u9cde+\u6d4a\u6c14=\u9b54\u85e4\u6839\u8840",
            "\u9cb2\u9cde+\u79bb\u571f=\u8d64\u706b\u7409\u7483", "\u7384\u706b+\u79bb\u571f=\u8840\u7389\u9ad3",
            "\u6d6e\u91d1+\u7384\u706b=\u5929\u5149\u77f3",
            "\u8840\u7389\u9ad3+\u5929\u5149\u77f3=\u706b\u87fe\u77f3"}};
      bookNames = new String[]{"\u3010\u534e\u4f57\u624b\u8bb0\u00b7\u4e0a\u3011",
            "\u3010\u534e\u4f57\u624b\u8bb0\u00b7\u4e2d\u3011", "\u3010\u534e\u4f57\u624b\u8bb0\u00b7\u4e0b\u3011",
            "\u3010\u94f8\u7532\u5929\u4e66\u00b7\u4e0a\u3011", "\u3010\u94f8\u7532\u5929\u4e66\u00b7\u4e0b\u3011",
            "\u3010\u7384\u4e66\u00b7\u6b66\u5377\u3011", "\u3010\u7384\u4e66\u00b7\u62a4\u5377\u3011",
            "\u3010\u9053\u7b26\u6b8b\u5377\u00b7\u4e0a\u3011", "\u3010\u9053\u7b26\u6b8b\u5377\u00b7\u4e2d\u3011",
            "\u3010\u9053\u7b26\u6b8b\u5377\u00b7\u4e0b\u3011", "\u3010\u7075\u5e7b\u8c31\u00b7\u4e0a\u5377\u3011",
            "\u3010\u7075\u5e7b\u8c31\u00b7\u4e0b\u5377\u3011"};
      recipeDetailOpen = false;
      refineDone = false;
      keyMap = new byte[12];
      // Recipe book list: five rows per page, matching the five rows drawRecipeScreen lays out.
      initBuffer(keyMap, 0, 5, (byte)-1, (byte)2);
      materialPaging = new byte[9];
      initBuffer(materialPaging, 0, 4, (byte)-1, (byte)1);
      animFrame = 0;
      flashFrame = 0;
      markBuffer = new byte[9];
      // Shop list buffer at six per page.
      initBuffer(markBuffer, 0, 6, (byte)-1, (byte)2);
      shopCursor = new int[8];
      // 60 cells, 9 visible at 3 per row, matching the nine cells in paintBuyMenu.
      setRect(shopCursor, 60, 3, 3);
      hints = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
      byteBuf = new byte[3];
      // System menu in up/down orientation over its four entries.
      initPaging(byteBuf, hints.length, 1);
      attackLabels = new String[]{"\u653b", "\u6280", "\u7269", "\u9632", "\u9003"};
      attackFlags = new byte[3];
      // Battle commands use left/right orientation over five entries.
      initPaging(attackFlags, attackLabels.length, 0);
      auxFlags = new byte[9];
      // Both battle lists page four rows, matching the four name, value and icon rects.
      initBufferWithCount(auxFlags, 0, 4, (byte)-1, (byte)2, 2);
      menuFlagBytes = new byte[9];
      initBufferWithCount(menuFlagBytes, 0, 4, (byte)-1, (byte)2, 2);
      // nameRectIds, valueRectIds and iconRectIds are runs of four consecutive rect indices: 6 to 9, 10 to
      // 13 and 2 to 5.
      nameRectIds = new int[]{6, 7, 8, 9};
      valueRectIds = new int[]{10, 11, 12, 13};
      iconRectIds = new int[]{2, 3, 4, 5};
      cursorFlags = new byte[9];
      initBuffer(cursorFlags, 0, 4, (byte)-1, (byte)2);
      // Two shorts passed to TileMap.drawWithDefaults when the selected hero's animation is drawn
      // on the equipment screen.
      iconIds = new short[2];
   }
}
