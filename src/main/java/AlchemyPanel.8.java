import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AlchemyPanel
{
    private static int highlightColor = 16711680;
    public static short[][] itemTable;
    private static int prevSel;
    private static Hero player;
    private static int[][] layoutRects;
    private static int[] currentRect = new int[5];
    public static byte[] menuFlags;
    private static int blinkTimer;
    private static boolean confirmOpen;
    private static String[] equipNames;
    public static Vector[][] equipLists;
    public static byte[] counters;
    public static byte mode;
    private static int animTick;
    public static boolean active;
    public static boolean debugMode;
    private static String[] tabLabels;
    private static Vector[] categories;
    private static String detailText;
    public static String[][] itemNames;
    public static String[] itemNames3;
    public static byte[] pageBytes;
    public static boolean refineDone;
    private static boolean confirmed;
    private static byte[] keyBuffer2;
    private static int[] ints;
    private static byte[] markBuffer;
    private static boolean dirty;
    public static int[] pendingAction;
    private static String[][] bagNames;
    private static String[] bagTexts;
    private static String[] bagLabels;
    private static String[] bagDescs;
    private static byte[] auxFlags;
    private static boolean flagP;
    private static boolean flagQ;
    private static String[][] menuText;
    private static String[] menuKeys;
    private static String[] menuHints;
    private static String[] menuTitles;
    private static byte[] menuFlagBytes;
    public static final int[] barHeights;
    public static final int[] layoutB;
    public static final int[] layoutC;
    public static int[][] layoutRectsA;
    public static int[][] layoutRectsB;
    public static int[][] layoutRectsC;
    private static boolean layoutReady;
    private static boolean closing;
    private static int cursorStep;
    private static int cursorLimit;
    private static int counter;
    private static int cursorOffset;
    private static boolean cursorActive;
    private static String[][] cursorNames;
    private static byte[] cursorFlags;
    private static Item[] exchangeList;
    private static Item heroSprite;
    private static boolean buyDialogOpen;
    private static int buyCount;
    private static boolean confirmingPurchase;
    private static final short[] iconIds;

    private static final void updateSlide()
    {
        // The opening slide moves counter from cursorStep (a negative value) up to 0 and
        // cursorOffset from cursorLimit down to 0, and ignores input until both reach 0.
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

        if (closing) {
            counter -= 40;
            cursorOffset += 56;
            // Closing runs the opening slide backwards: counter drops by 40 toward cursorStep and
            // cursorOffset grows by 56 toward cursorLimit, each clamped so both can land exactly
            // on their limit.
            if (counter < cursorStep) {
                counter = cursorStep;
            }
            if (cursorOffset > cursorLimit) {
                cursorOffset = cursorLimit;
            }
            // The panel is popped only once both axes have stopped; if one value never reached its
            // limit, the screen would stay up.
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

        // While a dialog is up, every other input is blocked until the confirm key code is seen;
        // resetKeys keeps that same press from also reaching the list below on the next frame.
        if (flagP) {
            if (KeyState.isPressedCode(327680)) {
                flagP = false;
                KeyState.resetKeys();
            }
            return;
        }

        if (flagQ) {
            if (KeyState.isPressedCode(327680)) {
                flagQ = false;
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
                // An empty list has no row to index, so confirm does nothing.
                if (bagNames.length > 0) {
                    int index = absoluteIndex(auxFlags);
                    // The item id is the number before the first space of column 0, which is built
                    // as "key name"; parseLeadingInt gives 0 if that prefix is not numeric.
                    short itemId = (short) parseLeadingInt(bagNames[index][0]);
                    boolean ok = player.isSlotReady(itemId);
                    if (ok) {
                        Item item = player.slots[itemId];

                        // revive items need at least one fallen hero
                        if (item.getStat(3) == 5 || item
                                .getStat(3) == 6) {
                            int heroAlive = 0;

                            for (int idx = 0; idx < BattleScene.heroes.length; idx++) {
                                BattleUnit hero = BattleScene.heroes[idx];

                                // The count includes heroes with flag 512 or 256; if none have
                                // either, the item has no target and the "no one to revive" dialog
                                // is shown in its place.
                                if (hero.hasFlags(512) || hero.hasFlags(256)) {
                                    heroAlive++;
                                }
                            }
                            if (heroAlive <= 0) {
                                flagQ = true;
                            }
                        }
                        // flagQ can only be true here if the check above just set it, because the
                        // earlier branch returns while flagQ is set.
                        if (!flagQ) {
                            int upgradeValue = applyUpgrade(player, itemId, item);
                            // pendingAction layout for this path: {1, tier value, stat 3, stat 4,
                            // stat 5, slot id}. The revive list uses 2 as the first element and
                            // stat 2 where this uses stat 3.
                            pendingAction = new int[]
                                    {1, upgradeValue, item.getStat(3),
                                     item.getStat(4),
                                     item.getStat(5),
                                     itemId};
                            popSelection();
                        }
                    } else {
                        flagP = true;
                        showDialog("法力不足！", "确定", null);
                        // showDialog may open a confirm state, which is cleared here at once; the
                        // flagP branch handles closing the dialog.
                        confirmOpen = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final void paintReviveScreen(Graphics graphics)
    {
        paintStatus(graphics);

        layoutRects = createRects(68352);
        drawFrameFull(graphics, 68352);

        drawListRowsShifted(graphics, auxFlags, bagTexts, layoutRectsA, 68353, 68354, -1, -1, 0, 16777215, 0, 0, true);

        drawListRows(graphics, auxFlags, bagLabels, layoutRectsC, 68355, 68356, -1, -1, -1, -1, 0, 2, true);

        drawListRows(graphics, auxFlags, bagDescs, layoutRectsB, -1, -1, -1, -1, -1, -1, 2, 1, false);

        // Rect 14 holds the scroll marker and rect 1 the description box; the text is inset by 2
        // px on each side, so width and height shrink by 4.
        currentRect = layoutRects[14];
        drawSelectionMarker(graphics, countItems(auxFlags), absoluteIndex(auxFlags), currentRect);

        currentRect = layoutRects[1];
        if (countItems(auxFlags) > 0) {
            graphics.setColor(16777215);
            drawWrappedText(graphics, bagNames[absoluteIndex(auxFlags)][2], 0, currentRect[1] + 2, currentRect[2] + 2, currentRect[3] - 4, currentRect[4] - 4, 20);
        }

        // The translation is reset to the origin so the dialogs draw in screen coordinates,
        // whatever offset the list drawing left behind.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (flagP)
            paintDialog(graphics);
        if (flagQ)
            drawDialogText(graphics, "当前没有可以复活的对象", null, null);
    }

    private static final void initRevive()
    {
        int[][] rects = createRects(68352);

        cursorLimit = 320;
        // Starting counter at minus the frame height puts the panel one full height off-screen,
        // and cursorOffset starts 320 px to the side, so the panel slides in on both axes.
        cursorStep = -rects[0][3];
        cursorOffset = cursorLimit;
        counter = cursorStep;

        pendingAction = null;

        buildReviveLists();

        // The three rect arrays depend on rects from this createRects call; buildReviveLists runs
        // first, while layoutReady set at the end starts the slide.
        layoutRectsA = new int[barHeights.length][];
        for (int i = 0; i < layoutRectsA.length; i++)
            layoutRectsA[i] = rects[barHeights[i]];

        layoutRectsB = new int[layoutB.length][];
        for (int i = 0; i < layoutRectsB.length; i++)
            layoutRectsB[i] = rects[layoutB[i]];

        layoutRectsC = new int[layoutC.length][];
        for (int i = 0; i < layoutRectsC.length; i++)
            layoutRectsC[i] = rects[layoutC[i]];

        layoutReady = true;
        closing = false;
    }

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
            // Row columns are: "key name", " progress", " title", rarity. The display arrays below
            // take the text after the first space of the first two columns.
            row.addElement(key + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getProgress()));
            row.addElement(" " + item.getTitle());
            row.addElement(String.valueOf(item.getRarity()));

            short kind = item.getWeight();

            // Only weight 0 and 2 go into the shown list. Weight 4 items are gathered in
            // passiveRows but that list is not used after this.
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
            // When a column has no space, indexOf gives -1 and substring(0) keeps the whole
            // string.
            menuKeys[i] = menuText[i][0].substring(spaceAt + 1, len);

            int spaceAt1 = menuText[i][1].indexOf(" ");
            int len1 = menuText[i][1].length();
            menuHints[i] = "*" + menuText[i][1].substring(spaceAt1 + 1, len1);

            menuTitles[i] = menuText[i][3];
        }

        // advanceBuffer receives the new row count so the cursor state in menuFlagBytes fits the
        // rebuilt list.
        advanceBuffer(menuFlagBytes, menuText.length);
    }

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

        if (flagQ) {
            if (KeyState.isPressedCode(327680)) {
                KeyState.resetKeys();
                flagQ = false;
            }
            return;
        }

        int v = processInput(menuFlagBytes);
        switch (v)
        {
            case -2:
                cursorActive = true;
                closing = true;
                break;
            case -1:
                if (menuText.length > 0) {
                    int index = absoluteIndex(menuFlagBytes);
                    Hero heroRef = player;
                    // Inventory keys are the numeric prefix of column 0 turned back into a string;
                    // a key parsed as 0 after a bad prefix may find no item.
                    Item item = (Item) Hero.inventory.get(String.valueOf(parseLeadingInt(menuText[index][0])));

                    // revive items need at least one fallen hero
                    if (item.getStat(2) == 5 || item
                            .getStat(2) == 6) {
                        int heroAlive = 0;
                        for (int idx = 0; idx < BattleScene.heroes.length; idx++) {
                            BattleUnit hero = BattleScene.heroes[idx];

                            if (hero.hasFlags(512) || hero.hasFlags(256)) {
                                heroAlive++;
                            }
                        }
                        if (heroAlive <= 0) {
                            flagQ = true;
                        }
                    }
                    if (!flagQ) {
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

        drawListRows(graphics, menuFlagBytes, menuKeys, layoutRectsA, 68353, 68354, -1, -1, 0, 16777215, 0, 0, true);

        drawListRows(graphics, menuFlagBytes, menuHints, layoutRectsB, -1, -1, -1, -1, -1, -1, 0, 1, false);

        drawListRows(graphics, menuFlagBytes, menuTitles, layoutRectsC, 68355, 68356, -1, -1, -1, -1, 0, 2, true);

        currentRect = layoutRects[14];
        drawSelectionMarker(graphics, countItems(menuFlagBytes), absoluteIndex(menuFlagBytes), currentRect);

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // Only the description box slides by cursorOffset; the list rows are drawn before this
        // translate.
        graphics.translate(cursorOffset, 0);

        currentRect = layoutRects[1];
        if (countItems(menuFlagBytes) > 0) {
            graphics.setColor(16777215);
            drawWrappedText(graphics, menuText[absoluteIndex(menuFlagBytes)][2], 0, currentRect[1] + 2, currentRect[2] + 2, currentRect[3] - 4, currentRect[4] - 4, 20);
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (flagQ)
            drawDialogText(graphics, "当前没有可复活的对象", "确定", null);
    }

    private static final void runExchange()
    {
        buildExchangeList();
    }

    private static void buildExchangeList()
    {
        Vector rows = new Vector();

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

        // When the player can't afford a purchase, confirm gives 10000 score and cancel just
        // closes; both leave the buy dialog as it was.
        if (confirmingPurchase) {
            if (KeyState.isPressedCode(327680)) {
                Game.playerActors[0].addScore(10000);
                confirmingPurchase = false;
            }
            else if (KeyState.isPressedCode(655360)) {
                confirmingPurchase = false;
            }
            return;
        }

        if (buyDialogOpen) {
            if (KeyState.isPressedCode(2)) {
                buyCount++;

                // The quantity is held between 0 and 99; confirm with a count of 0 is ignored.
                if (buyCount > 99)
                    buyCount = 99;
            }
            else if (KeyState.isPressedCode(1)) {
                buyCount--;

                if (buyCount < 0)
                    buyCount = 0;
            }
            else if (KeyState.isPressedCode(327680) && buyCount > 0) {
                // The total is price times count, checked against score before anything is taken,
                // so a failed buy changes nothing.
                int cost = heroSprite.getPrice() * buyCount;

                if (cost <= Game.playerActors[0].getScore()) {
                    Game.playerActors[0].addScore(-cost);
                    for (i = 0; i < buyCount; i++) {
                        // Type 0 adds a new Item per unit through Hero.addActive; type 1 adds the
                        // same heroSprite object once per unit.
                        if (heroSprite.getType() == 0) {
                            Hero.addActive(Item.create(heroSprite
                                    .getType(), heroSprite
                                    .getDataId()));
                        } else if (heroSprite.getType() == 1) {
                            Hero.addToInventory(heroSprite);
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
                    // The list index maps straight into exchangeList, because cursorNames is built
                    // from it row by row in the same order.
                    heroSprite = exchangeList[absoluteIndex(cursorFlags)];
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

        // The source Vector is emptied after conversion, so callers must not read it afterward.
        items.removeAllElements();
        return matrix;
    }

    private static int parseLeadingInt(String text)
    {
        try {
            // Parses the digits before the first space. A string with no space makes indexOf
            // return -1, and substring then throws StringIndexOutOfBoundsException, which is not
            // caught here; only a non-numeric prefix falls back to 0.
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static final void drawItemSlot(Graphics graphics, int itemKey, BattleUnit actor, int iconIndex, boolean blink)
    {
        // The caller's colour is saved and restored at the end, because the text drawing in this
        // method changes it.
        int color = graphics.getColor();
        int[][] rects = getLayout(itemKey);
        int[] firstRect = rects[0];
        drawFrameFull(graphics, itemKey);
        if (itemKey == 196608 || itemKey == 196609) {
            int[] slot3 = rects[3];
            getAnchor(slot3, 65);

            if (iconIndex > -1) {
                Game.drawEffect(graphics, (byte) 1, iconIndex, slot3[1] + slot3[3] / 2, slot3[2] + slot3[4] / 2, null);
            }
            drawFrameFull(graphics, itemKey);
            int[] slot1 = rects[1];
            short itemIcon = actor.stats[21];
            // A Sprite with attribute 1 equal to 12 always uses label 30 in place of its own
            // stats[21].
            if ((actor instanceof Sprite) && actor.attributes[1] == 12) {
                itemIcon = 30;
            }
            if (itemIcon > -1) {
                TextDraw.drawText(graphics, new StringBuffer().append(Game.getLabel(itemIcon)).append(":").toString(), slot1[1] + 3, slot1[2] + (slot1[4] - UiTheme.smallFontHeight) / 2, 20, 16776960, 0);
            }
            if (blink) {
                int[] slot2 = rects[2];
                drawFrameAt(graphics, 517, slot2[1], slot2[2] + animTick);

                // The blink marker moves down 0 to 4 px, one per frame, and then wraps back to 0.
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

    /**
     * The action codes here must stay in step with handleInput and drawScreen. Note that 121 and
     * 122 run different screens in each table: init 121 is initLayout, while update 121 and paint
     * 121 handle the revive slide and screen.
     */
    private static void runAction(int action)
    {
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
                initHeroSlots2();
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
                updateSelection();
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
                paintMenu(graphics);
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
            short unitType = Game.unitTable[hero.attributes[0]];

            // This grid is allocated on every call but never read.
            short[][] grid = new short[6][5];
            short[][] itemData = Item.dataTable[unitType];

            short level = hero.extraStats[slot];
            if (0 <= level && level < 10) {
                hero.lastSelected = slot;
                // The tier change is decided on level+1, so it fires on the last call before the
                // boundary, not on the call that reaches it; extraStats itself is not changed
                // here.
                if (hero.extraStats[slot] + 1 == 10) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].values[1] = itemData[slot][1];
                }
                return itemData[slot][0];
            }
            if (10 <= level && level < 25) {
                hero.lastSelected = slot;
                if (hero.extraStats[slot] + 1 == 25) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].values[1] = itemData[slot][2];
                }
                return itemData[slot][1];
            }
            if (25 <= level && level < 45) {
                hero.lastSelected = slot;
                if (hero.extraStats[slot] + 1 == 45) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].values[1] = itemData[slot][3];
                }
                return itemData[slot][2];
            }
            if (45 <= level && level < 70) {
                hero.lastSelected = slot;
                if (hero.extraStats[slot] + 1 == 70) {
                    hero.hasAttacked = true;
                    hero.levelUpFlags[slot] = (short) (hero.extraStats[slot] + 1);
                    hero.slots[slot].values[1] = itemData[slot][4];
                }
                return itemData[slot][3];
            }
            // From 70 on there is no next tier, so only lastSelected is updated and no level-up is
            // flagged.
            if (level >= 70) {
                hero.lastSelected = slot;
                return itemData[slot][4];
            }
        }
        // A null hero, or a negative level, falls through every range and yields 0.
        return 0;
    }
}
