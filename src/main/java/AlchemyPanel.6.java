import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AlchemyPanel {

	private static String[] questNames;
	private static String[] bookTitles;
	private static String[] spellNames;
	public static String[][] recipeLines;
	private static int[] bookPages;
	public static byte[] bookUnlocked;
	public static byte[] menuFlags;
	public static Vector[][] equipLists;
	public static String itemNames3[];
	public static String itemNames[][];
	private static byte[] byteBuf;
	public static int selectedSlot;
	private static int scrollOffset;
	private static int holdFrames;
	private static int lootIndex;
	private static int lootCount;
	private static int activeSlot;

	private static int[] ints;
	public static String[] bookNames;
	private static String detailTitle;
	public static byte[] equipFlags;
	public static byte mode;
	private static byte[] keyBuffer2;
	private static boolean dirty;
	private static Vector[] categories;
	public static byte[] keyMap;
	private static String[][] spellData;
	private static boolean canSave;
	private static boolean canLoad;
	private static boolean canRest;
	private static boolean canTrade;
	private static boolean canFlee;
	private static byte[] equipSelector;
	private static byte[] menuFlags2;
	public static boolean musicOn;
	private static int[][] pageOffsets;
	private static String[] guildNames;
	private static int guildLevel;
	private static int guildFunds;
	private static int animFrame;
	private static int flashFrame;
	public static boolean active;
	public static boolean refineDone;
	private static int[] cursor2;
	private static int[][] layoutRects;
	private static String[] bagNames;
	private static String[][] textTable;
	private static boolean confirmed;
	private static boolean cancelled;
	private static boolean waiting;
	private static int curSel;
	private static int focusId;
	private static Player player;
	private static int[] currentRect = new int[5];
	private static boolean confirmOpen;

	private static final void resetRefine() {
		if (player == null) {
			player = World.players[0];
		}

		cursor2[0] = 0;
		scrollOffset = 0;
		loadGoodsList();
	}

	private static final void buildItemList() {
		final Vector localitemNames = new Vector();
		final Vector vector1 = new Vector();

		for (int i = 0; i < Player.questIds.size(); i++) {
			// Each quest id indexes two entries in questTexts: 2*id holds the title and 2*id+1
			// holds the "#level.text" progress descriptions.
			final int id = Integer.parseInt((String) Player.questIds.elementAt(i));
			if (World.questHidden[id] == 0) {
				vector1.addElement(World.questTexts[id << 1]);
				final Vector itmes = new Vector();
				itmes.addElement(new StringBuffer().append(String.valueOf(i))
						.append(" ").append(World.questTexts[id << 1]).toString());
				final String levelText = findTextForLevel(World.questTexts[(id << 1) + 1],
						World.questProgress[id]);
				itmes.addElement(new StringBuffer().append(" ")
						.append(levelText).toString());
				String desc = "";
				if (World.questProgress[id] == 1) {
					desc = new StringBuffer().append(desc).append("").toString();
				} else if (World.questProgress[id] > 1 && World.questProgress[id] <= 99) {
					desc = new StringBuffer().append(desc).append("").toString();
				} else if (World.questProgress[id] == 100) {
					desc = new StringBuffer().append(desc).append("完成")
							.toString();
				} else if (World.questProgress[id] == 101) {
				}

				itmes.addElement(desc);
				localitemNames.addElement(itmes);
			}
		}

		itemNames = toStringMatrix(localitemNames);
		itemNames3 = new String[vector1.size()];

		for (int i = 0; i < itemNames3.length; i++) {
			itemNames3[i] = (String) vector1.elementAt(i);
		}

		sortItemsByAvailability();
		// The list buffer is sized from itemNames3, so itemNames must be built and sorted before
		// this call.
		advanceBuffer(equipFlags, itemNames3.length);
	}

	public static void sortItemsByAvailability() {
		final String[][] temp = new String[itemNames.length][];
		final String[] temp3 = new String[itemNames3.length];
		int j = 0;

		// Two passes form a stable partition: rows whose status column (index 2) is empty come
		// first, then rows whose status is set, and each group keeps its order. itemNames3 is
		// reordered in step so the two arrays stay parallel.
		for (int i = 0; i < itemNames.length; i++) {
			if (itemNames[i][2].equals("")) {
				temp[j] = new String[itemNames[i].length];
				temp3[j] = itemNames3[i];
				temp[j++] = itemNames[i];
			}
		}

		for (int i = 0; i < itemNames.length; i++) {
			if (!itemNames[i][2].equals("")) {
				temp[j] = new String[itemNames[i].length];
				temp3[j] = itemNames3[i];
				temp[j++] = itemNames[i];
			}
		}

		itemNames3 = temp3;
		itemNames = temp;
	}

	private static final void checkRecipeStatus() {
		final int result = processInput(equipFlags);
		if (Input.isPressed(1) || Input.isPressed(2)) {
			if (itemNames3.length > 1) {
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

	private static final void drawTaskList(final Graphics graphics) {
		layoutRects = createRects(67072);
		drawLayout(graphics, 67072);
		currentRect = layoutRects[0];
		graphics.setColor(0xFFFFFF);
		TextRenderer.drawOutlined(graphics, "任务列表", currentRect[1] + currentRect[3] / 2, currentRect[2]
				+ (currentRect[4] - Ui.fontHeight) / 2 + 1, 17, 0x288FD6, 997751);
		final int[][] localChoices = {layoutRects[1], layoutRects[2],
				layoutRects[3]};
		drawDetailedList(graphics, equipFlags, itemNames3,
				localChoices, -1, -1,
				-1, -1, 0xFF0000, 0xFFFFFF, 1, 0, true,
				itemNames);
		drawScrollBar(graphics,
				countItems(equipFlags),
				absoluteIndex(equipFlags),
				layoutRects[4]);
		currentRect = layoutRects[5];
		if (itemNames.length > 0) {
			graphics.setColor(0xFFFFFF);
			final int item = absoluteIndex(equipFlags);
			final int width = drawWrappedText(graphics,
					itemNames[item][1], scrollOffset,
					currentRect, 20);
			// scroll the description upwards once the hold delay has run out
			if (width > currentRect[4]) {
				// The description waits for holdFrames to run out before scrolling, and wraps back
				// to the bottom edge once it has scrolled past its full height. Both counters are
				// reset whenever the selection moves.
				if (holdFrames-- < 0) {
					scrollOffset--;
				}
			}

			if (-scrollOffset > width) {
				scrollOffset = currentRect[4];
			}
		} else {
			graphics.setColor(0xFFFFFF);
			drawTextInRect(graphics, "空", currentRect, 65);
		}
	}

	// picks the text of the last "#level.text" entry whose level is reached
	private static String findTextForLevel(final String text, final int level)
	{
		// Entries are expected in the form "#level.text". An entry without a '.' makes substring
		// throw, and if no entry's level has been reached, the method returns null.
		final String[] parts = TextRenderer.split(text, '#');
		String result = null;
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].length() > 0)
			{
				final int hash = parts[i].indexOf('#');
				final int dot = parts[i].indexOf('.');
				final int val = Integer.parseInt(parts[i]
						.substring(hash + 1, dot));
				// A later entry with a reached level replaces an earlier one, so the entries
				// should be listed in ascending level order.
				if (val <= level)
				{
					result = parts[i].substring(dot + 1, parts[i].length());
				}
			}
		}
		return result;
	}

	public static void unlockRecipe(final int index) {
		if (index < bookNames.length && index > -1) {
			// Only indices within bookNames are unlocked; indices outside that range are ignored.
			selectedSlot %= 12;
			bookUnlocked[index] = 1;
		}
	}

	private static final void rebuildRecipeList() {
		lootIndex = 50;
		lootCount = 1000;
		musicOn = false;
		int count = 0;

		// Only unlocked books are counted, so spellNames and spellData stay the same length and in
		// the same order. This relies on bookNames and recipeLines having at least as many entries
		// as bookUnlocked.
		for (int i = 0; i < bookUnlocked.length; i++) {
			if (bookUnlocked[i] > 0) {
				count++;
			}
		}

		spellNames = new String[count];
		int j = 0;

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

		advanceBuffer(keyMap, spellNames.length);
	}

	private static final void handleSubMenu() {
		// While the detail view is open, input goes only to closing it, which happens once
		// refineDone is set.
		if (musicOn) {
			if (refineDone) {
				musicOn = false;
				refineDone = false;
				Input.clear();
			}
			return;
		}

		if (Input.isPressed(1) || Input.isPressed(2)) {
			holdFrames = 10;
			scrollOffset = 0;
			Input.clear();
		}

		final int select = processInput(keyMap);
		switch (select) {
		case -1:
			musicOn = true;
			// lootIndex is the number of frames to wait before horizontal scrolling begins;
			// lootCount at 1000 marks the scroll position as not yet started.
			lootIndex = 80;
			lootCount = 1000;
			Input.clear();
			break;
		case -2:
			Input.clear();
			popSelection();
			select(101);
			break;
		}
	}

	private static final void drawRecipeScreen(final Graphics graphics) {
		layoutRects = createRects(67584);
		drawLayout(graphics, 67584);
		currentRect = layoutRects[0];
		graphics.setColor(0xFFFFFF);
		TextRenderer.drawOutlined(graphics, "炼 化 心 得", currentRect[1] + currentRect[3] / 2,
				currentRect[2] + (currentRect[4] - Ui.fontHeight) / 2, 17, 0x288FD6,
				997751);
		final int[][] iChoose = {layoutRects[1], layoutRects[2],
				layoutRects[3], layoutRects[4], layoutRects[5]};
		drawChoiceList(graphics, keyMap, spellNames,
				iChoose,
				-1, -1, -1, -1, 0xFF0000, 0xFFFFFF, 0, 0, true);
		drawScrollBar(graphics, countItems(keyMap),
				absoluteIndex(keyMap),
				layoutRects[6]);

		if (musicOn) {
			if (absoluteIndex(keyMap) > -1) {
				drawRecipeDetail(graphics, absoluteIndex(keyMap));
				layoutRects = createRects(67584);
			}
		}
	}

	private static void drawRecipeDetail(final Graphics graphics, final int index) {
		layoutRects = createRects(67585);
		drawLayout(graphics, 67585);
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
									* Ui.charWidth;
							if (textWidth <= currentRect[3] - currentRect[1]) {
								drawTextInRect(graphics,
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
									lootCount = currentRect[3];
								}

								// The clip keeps the scrolling line inside the box; it is not
								// reset within this method.
								graphics.setClip(currentRect[1], currentRect[2],
										currentRect[3], currentRect[4]);
								drawTextInRect(graphics,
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
			drawTextInRect(graphics, "空", currentRect, 65);
		}
	}

	public static void initRefine() {
		canSave = false;
		canFlee = false;
		confirmed = false;
		player = World.players[0];

		rebuildSlotList();

		if (ints == null) {
			ints = new int[2];
		}

		for (int i = 0; i < ints.length; i++) {
			ints[i] = -1;
		}

	}

	public static void rebuildSlotList() {
		final Vector vector = new Vector();
		final Vector vector1 = new Vector();
		final Vector vector2 = new Vector();

		for (int i = 0; i < Player.materialFlags.length; i++) {
			if (Player.materialFlags[i] > 0) {
				if (Player.materialCounts[i] > 0) {
					vector.addElement(Player.materialNames[i]);
					vector1.addElement(new StringBuffer().append("*")
							.append(Player.materialCounts[i]).toString());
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

		advanceBuffer(keyBuffer2, questNames.length);
	}

	public static void updateRefineInput() {
		if (canTrade) {
			if (Input.isPressed(327680) || Input.isPressed(655360)) {
				canTrade = false;
				Input.clear();
			}
			return;
		}

		// Cancelling returns any slotted material to the inventory before leaving, because
		// slotting a material removes it from the player's stock.
		if (cancelled) {
			// return the materials still in the slots
			if (ints[0] > -1) {
				Player.addMaterial(ints[0]);
			}

			if (ints[1] > -1) {
				Player.addMaterial(ints[1]);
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
				// to 0 on confirm and counts up here, so the gold is charged and Player.refine
				// runs on the 51st tick, not when the player confirms.
				final int cost = Player.materialPrices[ints[0]]
						+ Player.materialPrices[ints[1]];
				World.players[0].addGold(
						-cost);
				// pageOffsets is indexed by row (0 materials, 1 equipment, 2 items), and an entry
				// of -1 in any row means nothing was produced there; a null result means the
				// combination produced nothing at all.
				pageOffsets = Player.refine(ints[0], ints[1]);

				if (pageOffsets == null) {
					canRest = true;
					showMessage("好像什么都没产生！", null, null);
					confirmOpen = false;
				} else {
					canLoad = true;
					guildLevel = 0;
					final Vector v = new Vector();
					v.addElement("炼化成功！");
					// rows: 0 materials, 1 equipment, 2 items
					for (int i = 0; i < pageOffsets.length; i++) {
						for (int j = 0; j < pageOffsets[i].length; j++) {
							int tar = -1;
							final int v0 = pageOffsets[i][j];
							if ((tar = v0) == -1) {
								continue;
							}

							switch (i) {
							case 0:
								Player.addMaterial(v0);
								v.addElement(new StringBuffer()
										.append("获得材料“").append(Player.materialNames[v0])
										.append("”。").toString());
								break;
							case 1:
								final Goods equip = Goods
										.create(0, v0);
								Player.addEquipment(equip);
								v.addElement(new StringBuffer().append("获得装备“")
										.append(equip.getName()).append("”。")
										.toString());
								break;
							case 2:
								final Goods goods = Goods
										.create(1, v0);
								Player.addItem(goods);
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

					// The result lines are shown one at a time: guildLevel indexes guildNames, and
					// the canLoad branch advances it on each press until every line has been
					// shown.
					showMessage(guildNames[guildLevel], null, null);
				}

				// Both slots are cleared whether or not anything was produced, because their
				// materials were already taken from the inventory when they were slotted and the
				// refine has now used them up.
				ints[0] = -1;
				ints[1] = -1;
				canSave = false;
				rebuildSlotList();
			}
			return;
		}
		if (canLoad) {
			if (Input.isPressed(262144)) {
				guildLevel++;
				if (guildLevel >= guildNames.length) {
					canLoad = false;
				} else {
					showMessage(guildNames[guildLevel], null, null);
					confirmOpen = false;
				}
				Input.clear();
			}
			return;
		}
		if (canRest) {
			if (Input.isPressed(327680)) {
				canRest = false;
				Input.clear();
			}
			return;
		}
		if (canFlee) {
			int i;
			if (Input.isPressed(655360)) {
				Input.clear();
				canFlee = false;
			}
			if (Input.isPressed(327680)) {
				Input.clear();
				i = countItems(keyBuffer2);
				if (i > 0) {
					// The chosen row is mapped back to a material id through bookPages, since the
					// visible list leaves out materials with a zero count or no flag.
					ints[activeSlot] = bookPages[absoluteIndex(keyBuffer2)];
					Player
							.removeMaterial(ints[activeSlot]);
					canFlee = false;
					rebuildSlotList();
				}
			}
			processInput(keyBuffer2);

			return;
		}
		if (confirmed) {
			int i;
			if (Input.isPressed(327680)) {
				i = 0;
				if (ints[0] != -1) {
					i++;
				}

				if (ints[1] != -1) {
					i++;
				}

				// Refining needs both slots filled; with only one filled, the confirm press is
				// swallowed and the confirm prompt stays open.
				if (i == 2) {
					final int cost = Player.materialPrices[ints[0]]
							+ Player.materialPrices[ints[1]];
					// Gold is only checked here; it is actually taken later, when the smelting
					// timer runs out.
					if (player.getGold() < cost) {
						canTrade = true;
						confirmed = false;
					} else {
						canSave = true;
						confirmed = false;
						playSound(8);
						guildFunds = 0;
					}
				}
				Input.clear();
			} else if (Input.isPressed(4)) {
				confirmed = false;
				Input.clear();
			} else if (Input.isPressed(655360)) {
				confirmed = false;
				cancelled = true;
				Input.clear();
			}
			return;
		}
		if (Input.isPressed(8)) {
			Input.clear();
			confirmed = true;
		} else if (Input.isPressed(1)) {
			Input.clear();
			// activeSlot wraps between the two slots, 0 and 1, in both directions.
			activeSlot--;
			if (activeSlot < 0) {
				activeSlot = 1;
			}

		} else if (Input.isPressed(2)) {
			Input.clear();
			activeSlot++;
			if (activeSlot >= 2) {
				activeSlot = 0;
			}

		} else if (Input.isPressed(327680)) {
			Input.clear();
			// Pressing on a filled slot takes its material back out; pressing on an empty slot
			// opens the material picker, but only when there is something to pick.
			if (ints[activeSlot] >= 0) {
				final int slot = ints[activeSlot];
				ints[activeSlot] = -1;
				Player.addMaterial(slot);
				rebuildSlotList();
			} else {
				if (countItems(keyBuffer2) > 0) {
					canFlee = true;
				}
			}
		} else if (Input.isPressed(655360)) {
			cancelled = true;
			Input.clear();
		}
	}

	public static void drawRefineScreen(final Graphics graphics) {
		layoutRects = createRects(67328);
		drawLayout(graphics, 67328);
		currentRect = layoutRects[12];
		TextRenderer.drawInRect(graphics, new StringBuffer()
				.append(player.getGold()).append("").toString(), currentRect, false);
		for (int i = 0; i <= 1; i++) {
			currentRect = layoutRects[i];
			if (!confirmed && !canFlee) {
				if (activeSlot == i) {
					drawSprite(graphics, 67330, currentRect);
				}
			}

			if (activeSlot == i) {
			}
			if (ints[i] >= 0) {
				TextRenderer.drawOutlined(graphics, Player.materialNames[ints[i]],
						currentRect[1] + currentRect[3] / 2,
						currentRect[2] + (currentRect[4] - Ui.fontHeight) / 2, 17, 0xffffff, 0);
			} else {
				TextRenderer.drawOutlined(graphics, "空", currentRect[1] + currentRect[3] / 2, currentRect[2]
						+ (currentRect[4] - Ui.fontHeight) / 2, 17, 0xffffff, 0);
			}
		}

		currentRect = layoutRects[2];
		if (confirmed) {
			drawPanelFrame(graphics, currentRect, 1);
			drawFlashFrame(graphics, currentRect);
			drawSprite(graphics, 67331, currentRect);
		} else {
			drawPanelFrame(graphics, currentRect, 0);
		}

		currentRect = layoutRects[3];
		TextRenderer.drawOutlined(graphics, "耗金钱:", currentRect[1] + currentRect[3] / 2, currentRect[2]
				+ (currentRect[4] - Ui.fontHeight) / 2, 17, 0xffffff, 0);
		currentRect = layoutRects[4];
		int cost = 0;
		if (ints[0] != -1) {
			cost += Player.materialPrices[ints[0]];
		}

		if (ints[1] != -1) {
			cost += Player.materialPrices[ints[1]];
		}

		TextRenderer.drawInRect(graphics, new StringBuffer().append(cost).append("").toString(),
				currentRect, false);
		final int[][] choices = {layoutRects[5],
				layoutRects[6],
				layoutRects[7], layoutRects[8]};
		int h = 0;
		final int active = canFlee ? 1 : 0;
		// A negative value in keyBuffer2[2] means the list buffer has no entries, so the material
		// list and everything drawn after it are skipped.
		if ((keyBuffer2[2]) < 0) {
			return;
		}

		final byte page = keyBuffer2[1];
		final byte pageSize = keyBuffer2[3];
		graphics.setFont(Ui.defaultFont);
		for (int i = 0; i < keyBuffer2[3]; i++) {
			// Example: with page 2, page size 4, offset 1 and row 3, the absolute index is 4 * 2 +
			// 1 + 3 = 12.
			final int index = pageSize * page
					+ keyBuffer2[8] + i;
			if (index >= countItems(keyBuffer2)) {
				break;
			}

			int color = 0;
			if (i == keyBuffer2[0] && active != 0) {
				drawSprite(graphics, 67330, choices[i]);
				color = 0xE4E708;
			} else {
				color = 0xA8F1F2;
				graphics.setColor(color);
			}

			TextRenderer.drawOutlined(graphics, questNames[index], choices[i][1] + 5, choices[i][2] + (choices[i][4] - Ui.fontHeight) / 2, 20, color, 0);
			TextRenderer.drawInRect(
					graphics,
					bookTitles[index],
					new int[] { choices[i][0], choices[i][1] + 40, choices[i][2], choices[i][3], choices[i][4] },
					true);
		}

		currentRect = layoutRects[9];
		drawScrollBar(graphics,
				countItems(keyBuffer2),
				absoluteIndex(keyBuffer2),
				currentRect);
		currentRect = layoutRects[11];
		if (ints.length >= 2) {
			if (ints[0] >= 0 && ints[1] >= 0) {
				// look up the recipe that combines the two slotted materials
				int index = -1;
				// The recipe table keeps its two material lists in fixed columns, so the lookup
				// compares the smaller id against column 0 when it comes first and swaps the
				// columns otherwise. If several recipes match, the last one wins.
				if (ints[0] <= ints[1]) {

					for (int k = 0; k < Player.recipes.length; k++) {
						for (int m = 0; m < Player.recipes[k][0]
								.length; m++) {
							if (Player.recipes[k][0][m] == ints[0]) {
								for (int n = 0; n < Player.recipes[k][1].length; n++) {
									if (Player.recipes[k][1][n] == ints[1]) {
										index = k;
									}
								}
							}
						}
					}

				} else {

					for (int k = 0; k < Player.recipes.length; k++) {
						for (int m = 0; m < Player.recipes[k][1]
								.length; m++) {
							if (Player.recipes[k][1][m] == ints[0]) {
								for (int n = 0; n < Player.recipes[k][0].length; n++) {
									if (Player.recipes[k][0][n] == ints[1]) {
										index = k;
									}
								}
							}
						}
					}
				}
				if (index != -1) {
					if (Player.recipes[index][3][0] != -1) {
						Goods
								.create(0, Player.recipes[index][3][0]);
					}

					if (Player.recipes[index][4][0] != -1) {
						Goods
								.create(1, Player.recipes[index][4][0]);
					}
				}
			}
		}

		if ((animFrame >= 2)) {
			graphics.setFont(Ui.altFont);
		} else {
			graphics.setFont(Ui.defaultFont);

		}
		animFrame++;
		if (animFrame == 4) {
			animFrame = 0;
		}

		graphics.setFont(Ui.defaultFont);
		if (canSave) {
			fillBackdrop(graphics, Ui.backdrop, 16580045);
			drawScreenBorder(graphics, 16744803, 2);
			layoutRects = createRects(67329);
			fillPanel(graphics, layoutRects[0], 7121108);
			drawPanelFrame(graphics, layoutRects[0], 0);
			currentRect = layoutRects[1];
			TextRenderer.drawOutlined(graphics, "熔炼中", currentRect[1] + currentRect[3] / 2, currentRect[2]
					+ (currentRect[4] - Ui.fontHeight) / 2, 17, 0xffffff, 0);
			currentRect = layoutRects[2];
			fillPanel(graphics, currentRect, 0);

			// progress bar over the 50 smelting ticks
			final int width = currentRect[3] * guildFunds / 50;
			fillBar(graphics, currentRect[1], currentRect[2], width,
					currentRect[4], 0xffff00);
		}

		if (canRest) {
			fillBackdrop(graphics, Ui.backdrop, 16580045);
			drawScreenBorder(graphics, 16744803, 2);
			paintDialog(graphics);
		}

		if (canLoad) {
			fillBackdrop(graphics, Ui.backdrop, 16580045);
			drawScreenBorder(graphics, 16744803, 2);
			paintDialog(graphics);
		}

		if (canTrade) {
			showMessage("没有足够的金钱", null, null);
		}
	}

	private static void drawFlashFrame(final Graphics graphics, final int[] r) {
		// The outline alternates colour every two frames: yellow for frames 0 and 1, red for
		// frames 2 and 3.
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

}
