import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AlchemyPanel {
    private static Item[]		exchangeList;
    public static String[]		itemNames;

    private static String[][]	itemRows;
    private static String[][]	bagNames;

    public static short[][]		itemTable;

    private static String[]		bagTexts;
    private static String[]		bagLabels;
    private static String[]		bagDescs;
    private static Item			heroSprite;

    private static int[]		layoutRects[];

    private static int[]		currentRect			= new int[5];
    private static final String	hints[];
    private static final String	attackLabels[];

    public static Vector[][]	equipLists;
    private static Vector[]		categories;

    public static byte			mode;
    public static int			rewardIndex;
    private static int			scrollOffset;
    private static int			animFrame;
    private static int[]		cursor2;
    private static String		itemNames2[];
    private static String		itemDescs[];
    private static String		itemPrices[];
    private static final short	iconIds[];

    public static boolean		active;
    private static byte[]		markBuffer;
    private static byte[]		cursorFlags;
    private static byte[]		byteBuf;
    private static byte[]		attackFlags;
    private static byte[]		keyBuffer2;
    private static byte[]		auxFlags;
    private static Hero			player;

    public static int[]			rewardCounts;
    public static int			pendingAction[];
    public static int			blinkPhase;							// 闪烁的动画
    private static int			lootIndex;
    private static boolean		confirmOpen;
    private static boolean		dirty;
    private static boolean		exitConfirmOpen;

    public static final int		barHeights[];
    public static final int		layoutB[];
    public static final int		layoutC[];
    public static int			layoutRectsA[][];
    public static int			layoutRectsB[][];
    public static int			layoutRectsC[][];
    private static boolean		layoutReady;
    public static boolean		buyPending;
    private static boolean		closing;
    private static int			cursorStep;
    private static int			cursorLimit;
    private static int			counter;
    private static int			cursorOffset;

    private static String		cursorNames[][];
    private static int			holdFrames;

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
        itemNames2 = new String[itemRows.length];
        itemDescs = new String[itemRows.length];
        itemPrices = new String[itemRows.length];
        for (int j = 0; j < itemNames2.length; j++) {
            // Each cell of a goods row starts with a prefix and a single space (flags before the
            // name, a blank before the rest), so the text after the first space is the display
            // value. A cell with no space gives indexOf -1 + 1 = 0 and keeps the whole string.
            int i1 = itemRows[j][0].indexOf(" ") + 1;
            int k1 = itemRows[j][0].length();
            itemNames2[j] = itemRows[j][0].substring(i1, k1);
            i1 = itemRows[j][1].indexOf(" ") + 1;
            k1 = itemRows[j][1].length();
            itemDescs[j] = itemRows[j][1].substring(i1, k1);
            // Column 3 (rarity) is what fills itemPrices; column 2 (title) is never split here.
            // itemPrices also sets the row count that the buy screen checks the cursor against.
            i1 = itemRows[j][3].indexOf(" ") + 1;
            k1 = itemRows[j][3].length();
            itemPrices[j] = itemRows[j][3].substring(i1, k1);
        }
        // Marks are sized to the row count after the arrays are rebuilt, so the marker state
        // always matches the current goods list.
        initCount(markBuffer, itemRows.length);
    }

    private static final void handleBuyInput() {
        int i = 0;
        // The "not enough gold" message is modal: only the confirm key (327680) closes it, and
        // every other input is dropped that frame.
        if (confirmingPurchase) {
            if (KeyState.isPressedCode(327680)) {
                confirmingPurchase = false;
            }
            return;
        }
        if (buyDialogOpen) {
            if (KeyState.isPressedCode(1)) {
                // The quantity stays within 0..99. Confirming with 0 is ignored by the buyCount >
                // 0 check below.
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
                int price = heroSprite.getPrice();
                // The total is price times count, e.g. price 35 and count 3 gives 105. The check
                // against the first hero's score comes before any item is handed out, so a failed
                // purchase changes nothing.
                int iPrice = price * buyCount;
                if (iPrice <= Game.heroes[0].getScore()) {
                    Game.heroes[0].addScore(-iPrice);
                    for (int a = 0; a < buyCount; a++) {
                        // Type 0 makes a fresh item for each unit bought. Type 1 adds the same
                        // heroSprite instance buyCount times. Any other type takes the gold but
                        // gives nothing.
                        switch (heroSprite.getType()) {
                            case 0:
                                Hero.addActive(Item.create(heroSprite.getType(), heroSprite.getDataId()));
                                break;
                            case 1:
                                Hero.addToInventory(heroSprite);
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
        int j = navigate(cursor2);
        if (KeyState.isPressedCode(1) || KeyState.isPressedCode(2) || KeyState.isPressedCode(4) || KeyState.isPressedCode(8)) {
            // Any arrow key resets the hold delay and restarts the marquee, so the description of
            // the new selection scrolls from its start.
            holdFrames = 10;
            scrollOffset = 0;
        }
        if (KeyState.anyPressed()) {
            scrollOffset = 0;
        }
        switch (j) {
            default:
                break;

            case -2:
                popSelection();
                // Leaving the shop goes back to state 8 only when that was the stored return
                // state; otherwise it goes to state 4. Keys are reset so the back press does not
                // carry over into the next screen.
                if (Game.returnState == 8) {
                    Game.setState((byte) 8);
                    KeyState.resetKeys();
                } else {
                    Game.setState((byte) 4);
                    KeyState.resetKeys();
                }
                break;

            case -1:
                // The quantity dialog opens only on a real row, and the cursor must be within the
                // parsed list. This also keeps an empty shop from opening it.
                if (itemRows.length > 0 && cursor2[0] < itemPrices.length) {
                    buyCount = 0;
                    buyDialogOpen = true;
                    heroSprite = exchangeList[cursor2[0]];
                    KeyState.resetKeys();
                }
                break;
        }
    }

    private static final void paintBuyMenu(Graphics g) {
        int ai[][] = createRects(67840);
        drawFrameFull(g, 67840);
        currentRect = ai[0];
        TextDraw.drawOutlined(g, "商  店", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 2658262, 997751);

        currentRect = ai[12];
        TextDraw.drawInRect(g, String.valueOf(player.getScore()), currentRect, false);

        int ai2[][] = { ai[2], ai[3], ai[4], ai[5], ai[6], ai[7], ai[8], ai[9], ai[10] };
        drawTextItems(g, cursor2, ai2, itemPrices, itemDescs);
        int ai1[] = new int[5];
        // The cursor index is divided by cursor2[4] (items per row), which turns a flat index into
        // a row number for the marker.
        ai1[0] = cursor2[0] / cursor2[4];
        ai1[1] = cursor2[1] / cursor2[4];
        
        drawSelectionMarker(g, ai1[1], ai1[0], ai[11]);
        currentRect = ai[1];
        g.setColor(16777215);
        Item item = null;
        if (exchangeList.length > 0 && cursor2[0] < itemPrices.length) {
            item = exchangeList[cursor2[0]];
        }
        if (item != null) {
            int msgWidth;
            String text = new StringBuffer().append(item.getName()).append('&').append(item.getTitle()).toString();
            // The marquee moves left 2 pixels per frame. Once it has fully scrolled past its own
            // width, it restarts at currentRect[4].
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
            // The quantity dialog is painted before the warning, so the warning shows on top of
            // it.
            drawDialogTextAt(g, "金币不足！", "确定", null, 160, 120);
        }
    }

    private static final void resetMenuState() {
        byteBuf[0] = 0;
        Game.prepareMenu();
    }

    private static final void handleMainMenu() {
        // Only one overlay handles input per frame, checked in a fixed order: save result, help
        // page, exit confirm. The menu underneath gets no input while any of them is open.
        if (confirmOpen) {
            if (KeyState.isPressedCode(327680)) {
                confirmOpen = false;
            }
            return;
        }
        if (dirty) {
            // The help page (flag dirty) closes only on the back key, not on confirm.
            if (KeyState.isPressedCode(655360)) {
                dirty = false;
            }
            return;
        }
        if (exitConfirmOpen) {
            if (KeyState.isPressedCode(327680)) {
                // Confirming exit clears buyPending before going to state 2, so a shop request
                // left over does not reopen on return.
                popSelection();
                buyPending = false;
                Game.setState((byte) 2);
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
                // Both the back key and the first entry resume the current track, but only when
                // sound is on and a track was playing (-1 means none).
                if (Game.soundOn && Game.currentMusic != -1) {
                    Game.playMusic(Game.currentMusic);
                }
                Game.menuClosed = true;
                Game.setState((byte) 4);
                break;

            case -1:
                switch (byteBuf[0]) {
                    case 0:

                        popSelection();

                        if (Game.soundOn && Game.currentMusic != -1) {
                            Game.playMusic(Game.currentMusic);
                        }
                        Game.setState((byte) 4);
                        break;

                    case 1:
                        // unsavedChanges is cleared and record 2 is written only after record 1
                        // saves successfully. A failed save leaves the flag set.
                        if (Game.saveRecord("RMS_GAME_DREAM", 1)) {
                            Game.unsavedChanges = false;
                            Game.storeRecord("RMS_GAME_DREAM", 2);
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
                // The arrows move one pixel on every other phase. blinkPhase counts down 3..0 and
                // wraps, so (blinkPhase % 2) alternates.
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

        // Rects 0..hints.length-1 are the menu rows and rect 5 is the title, so hints must have at
        // most 5 entries.
        currentRect = layoutRects[5];
        TextDraw.drawOutlined(g, "系 统", currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight) / 2, 17, 2658262, 997751);

        if (confirmOpen) {
            paintDialog(g);
        }
        if (exitConfirmOpen) {
            drawDialogText(g, "是否返回主菜单？", "是", "否");
        }
        if (dirty) {
            // The help page clears the whole screen first, so the menu behind it does not show
            // through.
            Game.fillScreen(g, 0);
            paintHelp(g);
        }
    }

    public static void setPlayer(Hero player1) {
        player = player1;
    }

    private static final void clearPendingScreen() {
        pendingAction = null;
        // Clearing the pending action also resets the sub-menu cursor to its first entry.
        attackFlags[0] = 0;
    }

    private static final void handleSubMenu() {
        switch (handleVerticalKeys(attackFlags)) {
            case -1:
                switch (attackFlags[0]) {
                    case 0:
                        pendingAction = BattleScene.ACTION_ROW_A;
                        popSelection();
                        break;

                    case 1:
                        // Entries 1 and 2 repaint the battle scene with its frame before opening
                        // selector 121 or 122, so the new selection draws over the current scene.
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

    private static final void paintStatus(Graphics g) {
        layoutRects = createRects(68096);
        drawFrameFull(g, 68096);
        TextDraw.drawInRect(g, new StringBuffer().append(player.stats[1]).append("/").append(player.stats[2]).toString(), layoutRects[8], true);
        TextDraw.drawInRect(g, new StringBuffer().append(player.stats[3]).append("/").append(player.stats[4]).toString(), layoutRects[10], true);
        fillRectColor(g, layoutRects[9][1] + 1, layoutRects[9][2] + 1, layoutRects[9][3], layoutRects[9][4], 0);
        fillRectColor(g, layoutRects[11][1] + 1, layoutRects[11][2] + 1, layoutRects[11][3], layoutRects[11][4], 0);
        // The bar width is current/max times the rect width, e.g. 30/120 of 80 px gives 20 px. A
        // max of 0 would divide by zero.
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
                // The selected attack draws its icon (2560+i) and also a caption (2566+i) 24
                // pixels above, so there are six ids per set.
                drawFrame(g, 2560 + i, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 3);
                drawFrame(g, 2566 + i, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 24);
            } else {
                drawFrameCentered(g, 2560 + i, layoutRects[2 + i]);
            }
        }
    }

    public static final void drawPanel(Graphics g, int ai[], int j, int ai1[], boolean flag, boolean flag1, boolean flag2, boolean flag3, int t) {
        int k = g.getColor();
        g.setColor(j);
        g.fillRect(ai[1], ai[2], ai[3], ai[4]);
        if (t == 1) {
            g.setColor(0x213598);
            // Style 1 adds a centre stripe covering the middle half: a quarter of the height is
            // left above and below it.
            int l = ai[4] / 4;
            g.fillRect(ai[1], ai[2] + l, ai[3], ai[4] - (l << 1));
        }
        if (ai1 != null) {
            int i1 = ai1.length;
            for (int l1 = 0; l1 < i1; l1++) {
                // Border colours are drawn from the last array entry outward, with each ring 1
                // pixel larger, so ai1[0] ends up as the outermost ring.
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
        // The caller's colour is restored so the panel leaves Graphics unchanged.
        g.setColor(k);
    }

    public static final void drawFilledPanel(Graphics g, int ai[], int i) {
        fillRectColor(g, ai[1], ai[2], ai[3], ai[4], i);
    }

    public static final void fillRectColor(Graphics g, int i, int j, int k, int l, int i1) {
        int j1 = g.getColor();
        g.setColor(i1);
        g.fillRect(i, j, k, l);
        g.setColor(j1);
    }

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
            // In the sunken style the right and bottom edges are pulled in by 1 pixel. The raised
            // style uses the full width.
            g.drawLine(ai[1], ai[2], (ai[1] + ai[3]) - 1, ai[2]);
            g.setColor(0xffffff);
            g.drawLine((ai[1] + ai[3]) - 1, ai[2], (ai[1] + ai[3]) - 1, ai[2] + ai[4]);
            g.drawLine(ai[1], ai[2] + ai[4], (ai[1] + ai[3]) - 1, ai[2] + ai[4]);
        }
    }

    public static final void drawRectOutline(Graphics g, int i, int j, int k, int l, int i1) {
        int j1 = g.getColor();
        g.setColor(i1);
        // drawRect covers width+1 by height+1 pixels, so the size is reduced by 1 to cover exactly
        // k by l.
        g.drawRect(i, j, k - 1, l - 1);
        g.setColor(j1);
    }

    public static void initScrollBars(int k) {
        rewardCounts = new int[k];
        // The band height is (screen height + 50) / (2k), with bands spaced two heights apart. For
        // a 240 px screen and k = 5 that gives height 29 and tops 0, 58, 116, 174, 232.
        rewardIndex = (UiTheme.screenSize[4] + 50) / (k * 2);
        for (int l = 0; l < rewardCounts.length; l++) {
            rewardCounts[l] = (l * 2) * rewardIndex;
        }

    }

    public static void drawScrollBars(Graphics g, int k, int l) {
        for (int i1 = 0; i1 < rewardCounts.length; i1++) {
            g.setColor(k);
            g.fillRect(0, rewardCounts[i1], 320, rewardIndex);
            rewardCounts[i1] -= l;
            // A band moves up by l per call. Once it is fully above the top edge, it restarts at
            // the bottom edge.
            if (rewardCounts[i1] < -rewardIndex) {
                rewardCounts[i1] = UiTheme.screenSize[4];
            }
        }

    }

    public static final void paintGoodsRows(Graphics g, int ai[]) {
        // ai[] 是摆放的位置
        int ai1[][] = createRects(131329);
        int ai2[] = new int[5];
        for (int i = 0; i < Game.partySize; i++) {
            Hero hero = (Hero) Game.getActor(Game.partyIds[i]);

            short short1 = hero.attributes[1];
            // Rect groups are laid out in blocks of three per hero (portraits 0..2, then bars 3..,
            // 6.., 9..), so at most three party members fit.
            int ai3[] = TextDraw.offsetRect(ai1[0 + i], ai);
            drawFrameCentered(g, 2056, ai3);
            drawFrameCentered(g, 0 + short1, ai3);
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

        // The last entry shows frame 516 and every other entry shows 517.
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
    
    public static final void paintBuyDialog(Graphics g) {
        int[][] ai = createRects(131331);
        drawFrameFull(g, 131331);
        Item item = heroSprite;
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
        if (buyCount >= 99) {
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
                // The +1 keeps a nonzero stat visible as at least one pixel. The stat with index
                // 20 is scaled against a fixed maximum of 300.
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
    
    private static final void initLayout() {
        int ai[][] = createRects(68352);
        // The scroll step is the negative width of the first layout rect. The offset starts at the
        // 320 px screen width, so content slides in from the right.
        cursorStep = -ai[0][3];
        counter = cursorStep;
        cursorLimit = 320;
        cursorOffset = cursorLimit;
        pendingAction = null;
        loadBuyRows();
        // Each layout table holds rect indices into the 68352 layout, so its entries must be valid
        // indices there.
        layoutRectsA = new int[barHeights.length][];
        for (int i = 0; i < layoutRectsA.length; i++) {
            layoutRectsA[i] = ai[barHeights[i]];
        }

        layoutRectsB = new int[layoutB.length][];
        for (int i1 = 0; i1 < layoutRectsB.length; i1++) {
            layoutRectsB[i1] = ai[layoutB[i1]];
        }

        layoutRectsC = new int[layoutC.length][];
        for (int j1 = 0; j1 < layoutRectsC.length; j1++) {
            layoutRectsC[j1] = ai[layoutC[j1]];
        }
        layoutReady = true;
        closing = false;
    }

    private static void loadBuyRows() {
        resetPaging(auxFlags);
        Vector vector1 = new Vector();
        Item[] item = player.slots;
        for (int i = 0; i < item.length; i++) {
            Item item2 = item[i];
            // Only slots holding a positive amount are listed. The slot index is the row prefix,
            // so rows can skip slot numbers.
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
            
            // A negative stat means a percentage of the player's stat 4, e.g. -25 with 200 gives
            // 50. The value must parse as an int, or parseInt throws.
            if (l < 0) {
                bagDescs[j] = String.valueOf((player.stats[4] * -l) / 100);
            } else {
                bagDescs[j] = String.valueOf(l);
            }
        }
        initCount(auxFlags, bagNames.length);
    }

}
