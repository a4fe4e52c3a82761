import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlchemyPanel {
	private static int cursorSide = 0;
	public static Image[] images;
	private static int counter;
	private static Hero player;
	private static int[][] layoutRects;
	private static int[] currentRect = new int[5];
	private static final String[] mainMenuItems;
	public static byte[] menuFlags;
	public static boolean exitPrompt;
	public static boolean saveMissing;
	public static boolean dialogShown;
	private static boolean inBattle;
	private static int battleTurn;
	private static int blinkTimer;
	public static int[] counts;
	private static int lastKey;
	public static byte[] menuState;
	public static final String[] tabLabels;
	public static int blinkPhase;
	private static boolean confirmOpen;
	private static String dialogMessage;
	private static String dialogOkText;
	private static String dialogBackText;
	private static int dialogX;
	private static int dialogY;
	private static int dialogTextScroll;
	public static byte[] byteBuf;
	private static String[] equipNames;
	public static byte[][] slotIndex;
	public static byte[][][] animFrames;
	public static Vector[][] equipLists;
	private static int[] barValues;
	private static int[][] barLayers;
	private static short[] barIcons;
	private static Item activeSprite;
	public static byte[] counters;
	public static byte[] listIndex;
	public static byte mode;
	public static byte currentSlot;
	private static int scrollOffset;
	private static int cursorDelay;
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
		battleTurn = 0;
		inBattle = true;
		Game.setScreenRect(0, 0, 320, 240);
		readPicInfo2("ui_Res.bin");
	}

	private static final void updateMain() {

		// An open dialog stops all menu input, including the game tick.
		if (saveMissing || dialogShown) {
			return;
		}
		Game.tick();
		// The exit prompt takes all input: 327680 confirms exit and 655360 cancels.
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
			if (blinkTimer <= 0) {
				// The next effect fires after a random delay of 30 to 59 ticks.
				blinkTimer = TextDraw.random(0x1e) + 0x1e;
				Game.spawnEffect(TextDraw.random(3) + 1, 2, 50, UiTheme.screenSize);
			}
		}
		switch (handleVerticalKeys(menuFlags)) {
		case -1:
			switch (menuFlags[0]) {
			case 0:
				// getSaveFlags()[1] tells whether a save exists; without a valid one, a new game
				// starts at once.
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
				// Continue needs a valid save; otherwise a back-only message is shown and input
				// stops until it is dismissed.
				if (Game.getSaveFlags()[1]) {
					if (!Game.saveInvalid) {
						Game.loadRecord("RMS_GAME_DREAM", 1);
						popSelection();
						SoundPlayer.stop2(8);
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

	public static final void paintConfirm(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 320, 240);
		drawFrameFull(g, 524288);
		Game.paintTitle(g);
		layoutRects = createRects(524288);

		g.setColor(0xffffff);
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
		if (exitPrompt) {
			drawScrollBars(g, UiTheme.screenSize, 0);
			g.setColor(0xffffff);
			g.drawString("退出游戏吗？", 160, 120, 65);

			g.drawString("确认", 0, 240, 36);

			g.drawString("返回", 320, 240, 40);
		}
		if (Game.exitRequested)
			OverlayScreen.paint(g, 320, 240, false, false);
		if (saveMissing) {
			paintDialog(g);
			return;
		}
		if (dialogShown) {
			paintDialog(g);
		}
	}

	private static final void resetTextScroll() {
		lastKey = counts[4];
	}

	private static final void updateBackKey() {
		if (KeyState.isPressedCode(131072) || KeyState.isPressedCode(524288)) {
			popSelection();
			select(0);
		}
	}

	public static void paintHelp(Graphics g) {
		Game.paintBackground(g, 0);
		g.setColor(0xffffff);
		String h = "菜单操作&方向键：移动选项&左软键：确定&右软键：返回&游戏操作&2，4，6，8键及方向键：四方向移动&5键及中间键：确定和对话&右软键：属性菜单&左软键：系统菜单&#键:商店&0键聚灵 * ，#键在属性菜单中的物品菜单中可以切换物品";
		// Help text moves up 3 pixels per frame and restarts at counts[4] once it is completely
		// off screen.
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
		lastKey = counts[4];
	}

	private static final void updateBackKeyAlt() {
		if (KeyState.isPressedCode(131072) || KeyState.isPressedCode(524288)) {
			popSelection();
			select(0);
		}
	}

	public static void paintAbout(Graphics g) {
		Game.paintBackground(g, 0);
		g.setColor(0xffffff);
		g.drawString("示例游戏工作室", 160, 80, 17);
		g.drawString("www.studio.example", 160, 100, 17);
		g.drawString("010-55501234", 160, 120, 17);
		g.drawString("service@studio.example", 160, 140, 17);
		g.setColor(0xffffff);
		g.drawString("返回", 320, 240, 40);

	}

	private static final void resetSave() {

		Game.enterPause();

		menuState[0] = 0;
		cursorSide = 0;

	}

	private static final void updateMenuSelect() {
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

			// When returning to the game, the track is only restarted if sound is on and a track
			// was playing.
			if (Game.soundEnabled && Game.currentTrack != -1) {
				Game.playTrack(Game.currentTrack);
			}
			Game.resumed = true;
			Game.setMode((byte) 4);

		}
	}

	private static final void paintMenuSelect(Graphics g) {
		layoutRects = createRects(65792);
		drawFrameFull(g, 65792);

		int selectColor = 0xffffff;
		for (int row = 0; row < 6; ++row) {
			int color;
			currentRect = layoutRects[row + 2];
			// cursorSide is 0 or 1 and shifts which six of the tab labels are shown, so the
			// highlighted row is the selection minus that offset.
			if (row == (menuState[0] - cursorSide)) {
				drawFrameCentered(g, 65793, currentRect);
				drawFrame(g, 518, currentRect[1] - 7 - (blinkPhase % 2),
						currentRect[2] + (currentRect[4] / 2));
				drawFrame(g, 519, currentRect[1] + currentRect[3] + 6
						+ (blinkPhase % 2), currentRect[2] + (currentRect[4] / 2));

				color = 0xE4E708;

				// blinkPhase counts 3, 2, 1, 0 and wraps; phase % 2 makes the arrows move by one
				// pixel.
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
		showDialogAt(text, leftText, rightText, 160, 120);
	}

	public static final void showDialogAt(String text, String leftText,
			String rightText, int x, int y) {
		// confirmOpen is set here; callers that set it back to false afterwards stop
		// updateEquipSlots from swallowing keys.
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
		// Only the default centre position gets the framed box; any other position draws plain
		// text with no frame and no soft-key labels.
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
			g.drawString(leftText, rect[1], rect[2] + rect[4], 36);
		}
		if (rightText != null) {
			g.drawString(rightText, rect[1] + rect[3], rect[2] + rect[4], 40);
		}
	}

	private static final void updateEquipNone() {

		initPaging(byteBuf, Game.partySize, 0);

	}

	private static final void updateEquip() {

		int key = handleVerticalKeys(byteBuf);

		setPlayer(((Hero) Game
				.getActor(Game.partyIds[byteBuf[0]])));
		switch (key) {
		case -2:
			popSelection();
			select(101);
			break;
		}
		if (byteBuf[1] > 0) {
			if (KeyState.isPressedCode(16)) {

				KeyState.resetKeys();

				// Same wrap-around hero cycling as in the slot screen: index goes back to 0 past
				// byteBuf[1] - 1.
				byteBuf[0] = (++byteBuf[0] > byteBuf[1] - 1 ? (byte) 0
						: byteBuf[0]);
			}
		}
	}

	private static final void paintHeroInfo(Graphics g) {
		layoutRects = createRects(66048);
		drawFrameFull(g, 66048);
		for (int j = 0; j < Game.partySize; j++) {
			Actor hero = (Hero) Game.getActor(Game.partyIds[j]);
			short headFrame = Game.portraitFrames[hero.attributes[0]];
			currentRect = layoutRects[j + 0x2];
			if (byteBuf[0] == j) {
				drawFrameCentered(g, 0x807, currentRect);

			} else {

				drawFrameCentered(g, 0x808, currentRect);
			}
			// Portrait frames sit 0x100 apart: the base frame goes in the hero tab and base +
			// 0x100 in the matching rect three entries further on.
			drawFrameCentered(g, headFrame + 0x000, layoutRects[j + 0x2]);

			drawFrameCentered(g, headFrame + 0x100, layoutRects[j + 0x5]);
		}
		Actor hero = player;

		currentRect = layoutRects[8];
		// The rect index in layoutRects decides where each stat appears, so indices 8 to 17 have
		// to match the 66048 layout.
		TextDraw.drawInRect(g, "" + hero.stats[16], currentRect, false);

		currentRect = layoutRects[9];
		TextDraw.drawInRect(g, "" + Game.resources[0].getAmount(), currentRect, false);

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

	public static final void initHeroSlots2() {

		layoutRects = createRects(66305);

		barLayers = new int[16][];

		for (int i = 0; i <= 15; ++i) {

			barLayers[i] = layoutRects[i];
		}

		scrollOffset = 0;
		slotIndex = null;
		animFrames = null;
		equipLists = null;

		initPaging(byteBuf, Game.partySize, 0);

		// byteBuf is paged first so Game.partySize sets the hero count that later key handling
		// wraps against.
		slotIndex = new byte[Game.partySize][3];
		for (int i = 0; i < slotIndex.length; i++) {
			initPaging(slotIndex[i], equipNames.length, 1);
		}
		animFrames = new byte[Game.partySize][equipNames.length][3];
		equipLists = new Vector[Game.partySize][equipNames.length];
		barValues = new int[8];

		buildSlotLists();

		for (int i = 0; i < animFrames.length; i++) {

			for (int j = 0; j < animFrames[i].length; j++) {

				// buildSlotLists has to run before this loop, because the page size comes from
				// each list's length.
				initPaging(animFrames[i][j],
						equipLists[i][j].size(), 0);

			}
		}
		mode = 0;
		currentSlot = 0;

		player = ((Hero) Game.getActor(Game.partyIds[mode]));

		// The screen opens on the first hero, first tab and first list entry.
		byteBuf[0] = mode;

		counters = slotIndex[mode];
		counters[0] = 0;

		listIndex = animFrames[mode][currentSlot];
		listIndex[0] = 0;
	}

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

				// stats[25] is the value passed to canEquip; heroes that fail it never see the
				// item in any list.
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
		// Only the first five slot indices are filled; a slot index of 5 or more in equipLists
		// stays null.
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
		// While a plain message is open, every other key is ignored until 327680 closes it.
		if (confirmOpen) {
			if (KeyState.isPressedCode(327680)) {
				confirmOpen = false;
			}
			return;
		}
		// item list of the selected slot is open
		if (detailMode) {
			// After a successful equip, the confirm key closes both the message and the item grid
			// and returns to the slot tabs.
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
				cursorDelay = 10;
				scrollOffset = 0;
			}
			int key = handleGridKeys(barValues);
			Item item;
			// The grid has more cells than items, so any index at or past the list size leaves the
			// selection empty.
			if (barValues[0] < equipLists[mode][currentSlot].size()) {
				String itemId = (String) equipLists[mode][currentSlot].elementAt(barValues[0]);
				item = (Item) Hero.activeSkills.get(itemId);
			} else {
				item = null;
			}
			activeSprite = item;
			// The cursor can rest on an empty cell past the end of the list; the size check keeps
			// item non-null before it is used.
			if (key == -1 && barValues[0] < equipLists[mode][currentSlot].size()) {
				// An item already worn by as many heroes as getMaxWearers allows is taken off
				// instead of equipped, so the same key toggles between wearing and removing it.
				if (countWearers(item) < item.getMaxWearers()) {
					if (player.equip(item)) {
						confirmEquip = true;
						showDialog("装备" + item.getName() + "！", "确定", null);
						confirmOpen = false;
					} else {
						// A failed equip is reported as a level shortfall, using stat 2 of the
						// item as the required level.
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
		if (byteBuf[1] > 0) {
			if (KeyState.isPressedCode(16)) {
				KeyState.resetKeys();
				// Key 16 cycles through the party and wraps to hero 0 after the last one
				// (byteBuf[1] holds the count).
				byteBuf[0] = (++byteBuf[0] > byteBuf[1] - 1 ? (byte) 0
						: byteBuf[0]);
			}
			setPlayer((Hero) Game.getActor(Game.partyIds[byteBuf[0]]));
			mode = byteBuf[0];
			// the slot tab stays the same when switching heroes
			byte tab = counters[0];
			counters = slotIndex[mode];
			counters[0] = tab;
			// Every slot list of the newly selected hero starts at its first entry after a hero
			// switch.
			for (int i = 0; i < animFrames[mode].length; i++) {
				animFrames[mode][i][0] = 0;
			}
		}
		handleTabKeys(counters);
		if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2)
				|| KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
			KeyState.resetKeys();
			currentSlot = counters[0];
			listIndex = animFrames[mode][currentSlot];
			listIndex[0] = 0;
			cursorDelay = 10;
			scrollOffset = 0;
		}
		if (KeyState.isPressedCode(327680)) {
			KeyState.resetKeys();
			if (equipLists[mode][currentSlot].size() <= 0) {
				showDialog("没有可用的装备！", "确定", null);
			} else {
				// The lists are rebuilt before the grid opens, so the item counts and icons below
				// reflect what each hero wears right now.
				buildSlotLists();
				// grid of at least 24 cells, grown in rows of 6
				int cells = equipLists[mode][currentSlot].size() > 24
						? (equipLists[mode][currentSlot].size() / 6 + 1) * 6 : 24;
				initGrid(barValues, cells, 4, 4);
				barIcons = new short[equipLists[mode][currentSlot].size()];
				for (int i = 0; i < barIcons.length; i++) {
					barIcons[i] = -1;
				}
				int index = 0;
				Enumeration e = equipLists[mode][currentSlot].elements();
				while (e.hasMoreElements()) {
					String itemId = (String) e.nextElement();
					Item item = (Item) Hero.activeSkills.get(itemId);
					barIcons[index] = item.getIcon();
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

}
