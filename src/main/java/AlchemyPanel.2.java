import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AlchemyPanel {

	public static Vector[][] equipLists;
	public static byte mode;
	public static boolean activeFlag;
	private static byte[] keyBuffer2;
	private static boolean pendingFlag;
	private static byte[] menuFlagBytes;

	// LAYOUT AND DYNAMIC RECTANGLES
	private static int[][] layoutRects;
	private static int[][] menuRects;
	private static int[] currentRect = new int[5];
	private static int cursorSide = 0;

	// PAGING / SELECTION HELPERS
	// state: [0] row on page, [1] page, [2] page count, [3] rows per page, [4] rows on last page, [8] scroll offset
	private static final int moveBack(byte[] data) {
		if (data[2] > 0) { // 2: количество страниц
			data[0]--; // 0: текущий индекс строки
			if (absoluteIndex(data) < 0) {
				// The wrap lands on the last page. With a single page the cursor goes to that
				// page's last row with no scroll. With more pages the row is pinned to the bottom
				// and the offset is chosen so the last item is selected. Example: 7 items, 3 rows
				// per page, 3 pages: page 2, row 2, offset 7-1-6-2 = -2, absolute index 6.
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
	 * Steps the cursor forward one row. Past the last item it wraps to row 0 of page 0. Past the
	 * bottom row it stays pinned and scrolls instead, and a positive offset rolls onto the next
	 * page with offset 1 minus the rows per page, so the absolute index keeps rising by one.
	 */
	private static final int moveForward(byte[] data) {
		if (data[2] > 0) { // 2: количество страниц
			data[0]++; // 0: текущий индекс строки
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
	 * Only the last page may hold fewer rows than the rows per page.
	 */
	private static byte itemsOnPage(byte[] data) {
		return (data[1] == data[2] - 1) ? data[4] : data[3];
	}
	
	/**
	 * The absolute item index is the page times the rows per page, plus the row, plus the scroll
	 * offset, which is zero or negative. Example: page 1, 3 rows per page, row 2, offset -1 gives
	 * 4.
	 */
	private static int absoluteIndex(byte[] data) {
		return data[1] * data[3] + data[0] + data[8];
	}
	
	private static void resetPaging(byte[] data) {
		data[1] = 0;
		data[8] = 0;
		data[0] = 0;
	}


	/**
	 * Draws one page of rows from the state array, in the same layout as the paging helpers. A
	 * value of -1 in any colour argument skips that layer. Mode 0 draws plain text with align 0
	 * centre, 1 left or 2 right. Mode 1 wraps the text inside the rect. Mode 2 parses the text as
	 * an int, so there the text must hold digits.
	 */
	private static void drawListRows(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		@SuppressWarnings("unused")
		Object dummy = null;
		int color = 0xA8F1F2;
		graphics.setFont(UiTheme.smallFont);

		// The loop stops at the first index past the item count, so a short last page leaves its
		// lower rects blank.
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
				Game.drawNumber(graphics, (byte) 2, Integer.parseInt(texts[visibleIndex]), rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, null);
			}
		}
	}

	/**
	 * Same as drawListRows, except centred text is drawn 10 pixels left of the rect centre.
	 */
	private static void drawListRowsShifted(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		@SuppressWarnings("unused")
		Object dummy = null;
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
				Game.drawNumber(graphics, (byte) 2, Integer.parseInt(texts[visibleIndex]), rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, null);
			}
		}
	}

	/**
	 * Draws each label at 5 pixels in and column 2 of its details row at 70 pixels in, so details
	 * must hold one row per item. Align and mode are not read here.
	 */
	private static void drawListRowsWithValues(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused, String[][] details) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		@SuppressWarnings("unused")
		Object dummy = null;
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
			// Both strings share the colour picked above. If neither text flag applies, the colour
			// stays 0.
			TextDraw.drawText(graphics, details[visibleIndex][2], rect[1] + 70, rect[2] + (rect[4] - UiTheme.smallFontHeight) / 2, 20, color, 0);
		}
	}

	/**
	 * Draws every row centred whatever align and mode say.
	 */
	private static void drawListRowsCentered(Graphics graphics, byte[] state, String[] texts, int[][] rects, int selectedColor, int unselectedColor, int selectedText, int unselectedText, int selectedBg, int unselectedBg, int align, int mode, boolean focused) {
		if (state[2] <= 0) {
			return;
		}
		byte pageIndex = state[1];
		byte pageOffset = state[3];
		@SuppressWarnings("unused")
		Object dummy = null;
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
	 * Draws a vertical track with a square knob that moves from the top of the rect to its bottom
	 * as positionIndex goes from 0 to itemCount-1. A single item keeps the knob at the top, and
	 * with no items only the track is drawn.
	 */
	private static void drawSelectionMarker(Graphics graphics, int itemCount, int positionIndex, int[] rect) {
		drawFilledPanel(graphics, new int[] { rect[0], rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2 }, 0x111111);
		drawFrame(graphics, rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2, 0xA6DEFB);

		int x;
		int y;
		if (itemCount > 0) {
			x = rect[1] + rect[3] / 2;
			y = rect[2];
			if (itemCount == 1) {
				y += 0;
			} else {
				// The division is by itemCount-1, which is why one item is handled on its own.
				// Example: 5 items, height 40, index 2 gives y + 20.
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
	 * Only the first three bytes are set here, and in these handlers slot 1 is the entry count
	 * while slot 2 picks the key scheme.
	 */
	private static void initPaging(byte[] state, int param1, int param2) {
		state[0] = 0;
		state[1] = (byte) param1;
		state[2] = (byte) param2;
	}

	// INPUT HANDLERS
	private static int handleVerticalKeys(byte[] state) {
		int result = 0;

		if (state[1] > 0) {
			boolean canMoveUp = state[2] == 0 && KeyState.isPressedCode(4) || state[2] == 1 && KeyState.isPressedCode(1);
			if (canMoveUp) {
				if (state[0] <= state[1] - 6 && state[2] == 1 && KeyState.isPressedCode(1)) {
					cursorSide = 0;
				}
				if (state[0] == 0 && state[2] == 1 && KeyState.isPressedCode(1)) {
					cursorSide = 1;
				}
				state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
			}

			boolean canMoveDown = state[2] == 0 && KeyState.isPressedCode(8) || state[2] == 1 && KeyState.isPressedCode(2);
			if (canMoveDown) {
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
	 * Moves over a grid three columns wide. Codes 4 and 8 step one cell with wrap. Codes 1 and 2
	 * jump a row, or go the opposite way when that row does not exist.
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
				if (state[0] - 3 >= 0) {
					state[0] -= 3;
				} else if (state[0] + 3 < state[1]) {
					state[0] += 3;
				}
			}
			if (KeyState.isPressedCode(2)) {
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
	 * Moves over a fixed five-slot layout in which each key maps particular slots to neighbours.
	 * It assumes at least five entries.
	 */
	private static int handleDirectionalKeys(byte[] state) {
		int result = 0;

		if (state[1] > 0) {
			if (KeyState.isPressedCode(4)) {
				// These checks run in order, so from the last slot this key ends on slot 0 and not
				// on any other slot.
				if (state[0] == state[1] - 1) {
					state[0] = 0;
				}
				if (state[0] == 3 || state[0] == 2) {
					state[0]--;
				}
			}

			if (KeyState.isPressedCode(8)) {
				// Slot 0 jumps straight to 4 and does not reach the increment below.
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
		menuRects = new int[labels.length + 1][5];
		int maxWidth = -1;
		int unused = -1;

		for (int i = 0; i < labels.length; i++) {
			int width = UiTheme.smallFont.stringWidth(labels[i]);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}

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
	 * Rebuilds the layout on every call. Item i uses rect i+1, so the layout must hold more rects
	 * than there are items. The selected row gets a highlight frame and the highlight colour,
	 * which is then passed on to drawText through getColor.
	 */
	public static void drawMenu(Graphics graphics, byte[] state, String[] items) {
		layoutRects = createRects(66564);
		drawFrameFull(graphics, 66564);

		for (int i = 0; i < items.length; i++) {
			currentRect = layoutRects[i + 1];
			if (state[0] == i) {
				drawFrameCentered(graphics, 66565, currentRect);
				graphics.setColor(0xE4E708);
			} else {
				graphics.setColor(0xA8F1F2);
			}
			TextDraw.drawText(graphics, items[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, graphics.getColor(), 0);
		}
	}

}
