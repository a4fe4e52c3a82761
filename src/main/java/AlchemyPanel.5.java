import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AlchemyPanel {
   
    private static Hero player;
    private static int[][] layoutRects;
    private static int[] currentRect = new int[5];
    private static int battleTurn;
    private static int blinkTimer;
    public static int[] counts;
	private static boolean confirmOpen;
    public static byte[] equipState ;
    private static String[] equipNames;
    public static Vector[][] equipLists;
	private static int[] barValues;
	private static int[][] barLayers;
	private static short[] barIcons;
	private static Skill activeSprite;
	public static byte[] pageInfo;
	public static byte[] listIndex;
	public static byte mode;
	public static byte currentSlot;
	private static int scrollOffset;
	private static int holdFrames;
	private static boolean detailMode;
	private static boolean confirmEquip;
	public static boolean actionMenuOpen;
	public static boolean active;
	public static boolean fullscreen;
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
	private static String detailTitle;
    private static String detailText;
	public static final String[] categoryNames;
	public static byte[][] heroSlotCounts;
	public static Vector[] heroSlotLists;
	public static byte[] heroSelector;
	public static String[][] itemNames;
	public static String[] itemNames3;
	private static byte[] keyBuffer2;
	private static int[] ints;
	private static final String[] hints;
	private static byte[] byteBuf;
	private static boolean dirty;
	private static String[] bagLabels;
	private static boolean flagP;
	public static final int[] barHeights;
	private static int counter;
	private static String[][] cursorNames;
	private static final short[] iconIds;

	
	

    public static final void paintMain(Graphics g) {
		layoutRects = createRects(66304);
		Skill iconItem = null;
		if (equipLists[mode][currentSlot].size() > 0) {
			String skillKey = (String) equipLists[mode][currentSlot].elementAt(listIndex[0]);
			iconItem = (Skill) Hero.activeSkills.get(skillKey);
		}

		drawFrameFull(g, 0x10300);
		currentRect = layoutRects[13];
		for (int h = 0; h < Game.heroCount; h++) {
			Hero hero = (Hero) Game.findActor(Game.heroIds[h]);
			short spriteId = Game.spriteIds[hero.attributes[0]];
			currentRect = layoutRects[h];
			if (equipState[0] == h) {
				drawFrameCentered(g, 2055, currentRect);
				int[] rowXY = getAnchor(layoutRects[12], 65);
				if (hero != null) {
					TileMap anim = hero.getAnimation2();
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
		// Only the first five page slots map to an equip slot type; slotType stays -1 for any
		// later index, and those draw just the highlight.
		for (int i = 0; i < pageInfo[1]; i++) {
			currentRect = layoutRects[6 + i];
			if (i == (int) pageInfo[0]) {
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
				String key = String.valueOf(player.equipSlots[slotType]);
				Skill slotItem = (Skill)Hero.activeSkills.get(key);
				if (slotItem != null) Game.drawSprite(g, (byte)2, slotItem.getRarity(), currentRect[1] + (currentRect[3] >> 1), currentRect[2] + (currentRect[4] >> 1), null);
			}
		}
		currentRect = layoutRects[11];
		g.setColor(16777215);
		Skill infoTarget;
		if (detailMode) {
			infoTarget = activeSprite;
		} else {
			// With no detail item open, the info box shows the item in the current slot. An id
			// below zero means the slot is empty and shows "空".
			int equippedId = player.equipSlots[currentSlot];
			if (equippedId >= 0) {
				infoTarget = (Skill) Hero.activeSkills.get(String.valueOf(equippedId));
			} else {
				infoTarget = null;
			}
		}
		if (infoTarget != null) {
			int textHeight = drawTextIn(g, new StringBuffer().append(infoTarget.getName()).append('&').append(infoTarget.getDesc()).toString(), scrollOffset, currentRect, 20);
			if (textHeight > currentRect[4]) {
				// Text taller than the box waits until holdFrames counts below zero, then scrolls
				// up 3 pixels per frame; key handlers set holdFrames to 10, so a new selection
				// pauses about 11 frames before scrolling.
				if (holdFrames -- < 0) {
					scrollOffset -= 3;
				}
			}
			// Once the text has scrolled fully past the top, scrollOffset is reset to
			// currentRect[3] so the text comes back in from below the box.
			if (-scrollOffset > textHeight) {
				scrollOffset = currentRect[3];
			}
		} else {
			g.setColor(16777215);
			drawText(g, "空", currentRect, 65);
		}
		if (detailMode) {
			layoutRects = createRects(66305);
			drawFrameFull(g, 0x10301);
			drawIconItems(g, barValues, barLayers, barIcons, null);
			// The selection marker takes row and column from cursor fields divided by the column
			// count in barValues[4]. For example, with 4 columns, index 9 gives row 2.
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

    /**
     * An item counts as equipped when any of the five equip slots of any party hero holds its
     * getFlags() key.
     */
    public static final boolean isEquipped(Skill item) {
		int itemKey = item.getFlags();
		for (int i = 0; i < Game.heroCount; i++) {
			Hero hero = (Hero) Game.findActor(Game.heroIds[i]);
			if (hero.equipSlots[0] == itemKey || hero.equipSlots[1] == itemKey || hero.equipSlots[2] == itemKey || hero.equipSlots[3] == itemKey || hero.equipSlots[4] == itemKey) {
				return true;
			}
		}
		return false;
    }

    public static final boolean heroHasItem(Hero hero, Skill item) {
        int itemKey = item.getFlags();
        if (hero.equipSlots[0] == itemKey || hero.equipSlots[1] == itemKey ||
                hero.equipSlots[2] == itemKey || hero.equipSlots[3] == itemKey ||
                hero.equipSlots[4] == itemKey)
            return true;
        return false;
    }

    /**
     * Counts the heroes wearing the item. A hero is counted once even if the key sits in more than
     * one slot.
     */
    public static final int countWearers(Skill item) {
		int count = 0;
		int itemKey = item.getFlags();
        for (int i = 0; i < Game.heroCount; i++) {
            Hero hero = (Hero) Game.findActor(Game.heroIds[i]);
            if (hero.equipSlots[0] == itemKey || hero.equipSlots[1] == itemKey ||
                    hero.equipSlots[2] == itemKey || hero.equipSlots[3] == itemKey ||
                    hero.equipSlots[4] == itemKey)
                count++;
        }
        return count;
    }

    private static final void resetCursor() {
        categoryIndex = 0;
        scrollOffset = 0;
        buildLists();
    }

	/**
	 * Rebuilds every category list from scratch. Equipped active skills are left out entirely;
	 * inventory entries are added to "all" with no equip check. This must run again after any
	 * equip, use, sell or unequip, or the cursors index stale lists.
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
			Skill skill = (Skill) Hero.activeSkills.get(key);
			short category = skill.getWeight();
			if (!isEquipped(skill)) {
				allEquip.addElement(key);
				switch (category) {
					case 0: weapons.addElement(key); break;
					case 1: mainHand.addElement(key); break;
					case 2: helmets.addElement(key); break;
					// Category 3 goes to accessories and 4 to armor, while the categories array
					// puts accessories at index 4 and armor at 5, in that order.
					case 3: accessories.addElement(key); break;
					case 4: armor.addElement(key); break;
				}
			}
		}
		Enumeration inventoryKeys = Hero.inventory.keys();
		while (inventoryKeys.hasMoreElements()) {
			String key = (String) inventoryKeys.nextElement();
			allEquip.addElement(key);
			Skill skill = (Skill) Hero.inventory.get(key);
			short category = skill.getWeight();
			if (category == 0 || category == 3 || category == 2) {
				usables.addElement(key);
			} else if (category == 4) {
				crafting.addElement(key);
			}
		}
		// The order here must match categoryNames, since categoryIndex indexes both.
		categories = new Vector[]{allEquip, weapons, mainHand, helmets, accessories, armor, usables, crafting};
		listIcons = new short[categories.length][];
		listLabels = new String[categories.length][];
		for (int i = 0; i < categories.length; i++) {
			Vector list = categories[i];
			listIcons[i] = new short[list.size()];
			listLabels[i] = new String[list.size()];
			for (int j = 0; j < list.size(); j++) {
				Skill entry = Hero.findSkill((String) list.elementAt(j));
				listIcons[i][j] = entry.getRarity();
				// Only type 1 entries get a "*count" label; other icons get no text.
				if (entry.getType() == 1) {
					listLabels[i][j] = new StringBuffer().append("*").append(entry.getProgress()).toString();
				} else {
					listLabels[i][j] = null;
				}
			}
		}
	}

	/**
	 * Input goes to the topmost open layer only: dialog, level-up notice, description, sell
	 * confirm, hero picker, action menu, then the grid. Each layer returns early, so the order of
	 * these checks sets what a key press reaches.
	 */
	private static final void updateInput() {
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
		if (fullscreen) {
			if (KeyState.isPressedCode(327680)) {
				KeyState.resetKeys();
				Skill sellItem = (Skill) Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
				short sellPrice = sellItem.getPrice();
				if (sellItem.getType() == 0) {
					// Equipment (type 0) is consumed and stock items (type 1) are reduced by one.
					// The lists are rebuilt afterwards so the cursor cannot point at a sold key.
					Hero.consumeItem(sellItem, 1);
				} else if (sellItem.getType() == 1) {
					Hero.reduceStock(sellItem, 1);
				}
				// A sale pays a quarter of the price, with integer division: price 10 pays 2.
				Game.heroes[0].addScore(sellPrice / 4);
				fullscreen = false;
				buildLists();
			} else if (KeyState.isPressedCode(655360)) {
				KeyState.resetKeys();
				fullscreen = false;
			}
			return;
		}
		if (active) {
			Skill selectedItem = (Skill) Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
			int menuAction = handleVerticalKeys(equipSelector);
			if (menuAction == -1) {
				// equipSelector[0] picks the hero by party order, one label per hero.
				Hero wearer = (Hero) Game.findActor(Game.heroIds[equipSelector[0]]);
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
					// When accumulateTime() rises above the level read before use, the hero has
					// levelled up. debugMode then holds the level-up notice until confirmed.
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
					Skill actionItem = (Skill) Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
					// actionCodes[0] is the chosen row; actionTypes maps it to 0 use, 1 sell, 2
					// equip, 3 unequip or 4 back.
					switch (actionTypes[(int) actionCodes[0]]) {
						case 0: // use
						case 2: {
							active = true;
							actionMenuOpen = false;
							Vector enabledNames = null;
							Vector tempNames = new Vector();
							for (int i = 0; i < Game.heroCount; i++) {
								Hero hero = (Hero) Game.findActor(Game.heroIds[i]);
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
							fullscreen = true;
							showDialog("确定卖出？", "是", "否");
							confirmOpen = false;
							actionMenuOpen = false;
							break;
						case 3: // unequip
							Vector wearers = null;
							for (int i = 0; i < Game.heroCount; i++) {
								Hero hero = (Hero) Game.findActor(Game.heroIds[i]);
								// Only the first wearer found is unequipped.
								if (heroHasItem(hero, actionItem)) {
									hero.unequip(actionItem);
									break;
								}
							}
							actionMenuOpen = false;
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
		// Any key restarts the description scroll from the top.
		if (KeyState.anyPressed()) {
			scrollOffset = 0;
		}
        if (KeyState.isPressedCode(32768)) { // next category
			KeyState.resetKeys();
			// Category changes wrap at both ends of the categories array.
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
				if (categories[categoryIndex].size() > 0) {
					Skill target = null;
					// The cursor may point past the end of a short list after a category switch,
					// so the item is looked up only when the index is in range.
					if (cursor[0] < categories[categoryIndex].size()) {
						target = (Skill) Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
					}
					if (target != null && (target.getType() == 0 || target.getType() == 1)) {
						Vector actionNames = new Vector();
						Vector actionOptions = new Vector();
						if (target.getType() == 0) { // equipment
							if (isEquipped(target)) {
								// This runs only when isEquipped is true, so the loop always stops
								// at a real wearer.
								Hero wearer = null;
								for (int i = 0; i < Game.heroCount; i++) {
									wearer = (Hero) Game.findActor(Game.heroIds[i]);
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
								// Category 4 items open a description box with no menu. Note that
								// detailTitle receives the description text.
								shopOpen = true;
								detailText = target.getName();
								detailTitle = target.getDesc();
							}
						}
						// An empty action list, as with battle items, leaves the menu closed.
						if (actionNames.size() > 0) {
							actionLabels = new String[actionNames.size()];
							actionTypes = new byte[actionOptions.size()];
							for (int i = 0; i < actionLabels.length; i++) {
								actionLabels[i] = (String) actionNames.elementAt(i);
								actionTypes[i] = ((Byte) actionOptions.elementAt(i)).byteValue();
							}
							initPaging(actionCodes, actionLabels.length, 1);
							buildLayout(actionLabels);
							actionMenuOpen = true;
						}
					}
				}
				break;
		}
	}

	private static final void paintItemList(Graphics g) {
		Skill selectedItem = null;
		if (categories[categoryIndex].size() > 0 && cursor[0] < categories[categoryIndex].size()) {
			selectedItem = (Skill) Hero.findSkill((String) categories[categoryIndex].elementAt(cursor[0]));
		}
		layoutRects = createRects(66560);
		drawFrameFull(g, 0x10400);
		for (int i = 4; i <= 19; i++) {
			currentRect = layoutRects[i];
			drawFrameCentered(g, 0x10402, currentRect);
		}
		currentRect = layoutRects[1];
		TextDraw.drawText(g, String.valueOf(player.getScore()), currentRect, false);
		int[][] slotRects = new int[][]{layoutRects[4], layoutRects[5], layoutRects[6], layoutRects[7], layoutRects[8], layoutRects[9], layoutRects[10], layoutRects[11], layoutRects[12], layoutRects[13], layoutRects[14], layoutRects[15], layoutRects[16], layoutRects[17], layoutRects[18], layoutRects[19]};
		currentRect = layoutRects[20];
		drawIconItems(g, cursor, slotRects, listIcons[categoryIndex], listLabels[categoryIndex]);
		// Same rule as the detail grid: with cursor[4] = 4 columns, cursor[0] = 6 puts the marker
		// on row 1.
		int row = cursor[0] / cursor[4];
		drawSelectionMarker(g, cursor[1] / cursor[4], row, layoutRects[20]);
		currentRect = layoutRects[2];
		g.setColor(16777215);
		if (selectedItem != null) {
			int textWidth = drawTextIn(g, new StringBuffer().append(selectedItem.getName()).append('&').append(selectedItem.getTitle()).toString(), scrollOffset, currentRect, 20);
			// This list always scrolls, 2 pixels per frame, with no pause and no height check,
			// unlike the hero panels.
			scrollOffset -= 2;
			if (-scrollOffset > textWidth) {
				scrollOffset = currentRect[3];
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
		if (fullscreen) {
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
     * Builds per-hero lists of the indices of non-null skill slots, stored as strings, each with
     * its own paging state. It also resets the hero cursor to the first hero.
     */
    private static final void initHeroSlots() {
        scrollOffset = 0;
        heroSlotLists = new Vector[Game.heroCount];
        heroSlotCounts = new byte[Game.heroCount][3];
        for (int i = 0; i < Game.heroCount; i++) {
            int count = 0;
            heroSlotLists[i] = new Vector();
            Hero hero = (Hero) Game.findActor(Game.heroIds[i]);
            for (int j = 0; j < hero.slots.length; j++) {
                if (hero.slots[j] != null) {
                    count++;
                    heroSlotLists[i].addElement(String.valueOf(j));
                }
            }
            initPaging(heroSlotCounts[i], count, 1);
        }
        initPaging(equipState, Game.heroCount, 0);
        // Always opens on the first hero, whatever initPaging left in equipState[0].
        equipState[0] = 0;
        heroSelector = heroSlotCounts[equipState[0]];
        setPlayer((Hero) Game.findActor(Game.heroIds[equipState[0]]));
    }

    private static final void updateHeroPick() {
        if (KeyState.isPressedCode(4) || KeyState.isPressedCode(8))
            heroSelector = heroSlotCounts[equipState[0]];
        if (equipState[1] > 0 && KeyState.isPressedCode(16)) {
            KeyState.resetKeys();
            // Cycles the hero index: with equipState[1] heroes, stepping from the last index wraps
            // to 0. The guard on equipState[1] > 0 avoids cycling an empty party.
            equipState[0] = ++equipState[0] > equipState[1] - 1 ? 0 : equipState[0];
        }
        setPlayer((Hero) Game.findActor(Game.heroIds[equipState[0]]));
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
		
	private static final void paintHeroSkills(Graphics g) {
		layoutRects = createRects(66816);
		drawFrameFull(g, 0x10500);
		for (int i = 0; i < Game.heroCount; i++) {
			Hero hero = (Hero) Game.findActor(Game.heroIds[i]);
			short spriteId = Game.spriteIds[hero.attributes[0]];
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
		// At most six skill slots are drawn; further entries have no rectangle.
		for (int index = 0; index < 6; index++) {
			currentRect = layoutRects[7 + index];
			if (index < slotList.size()) {
				if (heroSelector[0] == index) {
					drawFrameCentered(g, 0x10501, currentRect);
				}
				Skill entry = player.slots[Integer.parseInt((String) slotList.elementAt(index))];
				int[] iconXY = getAnchor(currentRect, 3);
				Game.drawSprite(g, (byte)2, entry.getRarity(), iconXY[0], iconXY[1], null);
			}
		}
		currentRect = layoutRects[0];
		g.setColor(16777215);
		Skill infoTarget = null;
		if (slotList.size() > 0) {
			infoTarget = player.slots[Integer.parseInt((String) slotList.elementAt(heroSelector[0]))];
		}
		if (infoTarget != null) {
			Vector segments = null;
			String status;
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

}
