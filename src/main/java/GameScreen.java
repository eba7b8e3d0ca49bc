/*
 * Runs the front-end canvas of the game, and a mode field picks which branch of handleKey reacts
 * to input and which branch of paintScreen draws the frame: 0 menus, 1 paged text, 2 title prompt,
 * 3 promo list, 4 score list, 5 stats, 6 appearance editor, 7 sim slots, 8 intro, 10 journal.
 * Opening a screen pushes a nine-int record of the current one onto stateStack, and popState
 * rebuilds that screen by calling the matching open method again with restoring set, so the
 * rebuild does not push itself. Menus, slot lists and panels share selection, visibleCount,
 * visibleRows, zoomStep and transitionEnd for scrolling and for the zoom-in animation. The editor
 * works on selected* copies of the actor's look, which setMenu either commits to the actor or
 * reloads from it. A second constructor shows a splash image that it decrypts from a bundled
 * resource with SHA-1-keyed RC4, and until that splash loop ends, elapsedNow, openResource and
 * currentDisplayable return 0 or null.
 */
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the non-gameplay screens (menus, title, sim slots, editor,
 * journal and map) and the encrypted splash screen.
 */
final class GameScreen extends Canvas implements Component, Runnable {
    public static int mainMenuSize;
    /**
     * Shared game state, through which most fonts, texts, soft-key ids, the profile and state
     * changes are read and written.
     */
    GameState game;
    /**
     * Active screen kind that both handleKey and paintScreen branch on; the handled values are 0
     * to 8 and 10.
     */
    int mode;
    /**
     * Only meaningful in mode 1. With 0, paging past the last page runs an action chosen by
     * screenId. With 1, the text is only for reading and the back key is the only way out. It is
     * -1 on every other screen.
     */
    int pageType;
    /**
     * Identifies the open menu or text page; openMenu builds rows by it, handleKey's confirm
     * branch switches on it, and pushState records it.
     */
    int screenId;
    /**
     * Pixel width of the widest row or line; drawPanel widens the panel to this plus 20, with a
     * floor of 120 before the margin.
     */
    int maxTextWidth;
    /**
     * Highlighted row in menus, first visible row on the score list, and the current page of six
     * sims on the slot screen.
     */
    int selection;
    /**
     * Slot page to show once a page-turn walk finishes; handleSlotKey copies it into selection
     * when every sim has stopped.
     */
    int pendingSelection;
    /**
     * Text-page viewport height, kept a whole multiple of the font's line spacing.
     */
    int pageHeight;
    /**
     * Total pixel height of the wrapped page text; wrapPageText divides it by pageHeight to get
     * pageCount.
     */
    int pageTextHeight;
    /**
     * Text id drawn as the heading of every menu except the main one.
     */
    int titleId;
    /**
     * Set only by the first openTextScreen call, while it still holds -1.
     */
    int firstScreen;
    int pageCount;
    /**
     * Index of the visible text page; it drops to -1 when back is pressed on page 0, and that pops
     * the screen.
     */
    int pageScroll;
    int cursor;
    /**
     * Index into Component.ZOOM_STEPS. drawPanel advances it while it is at most 3, and from 4 on
     * the panel is drawn at full size.
     */
    int zoomStep;
    /**
     * Panel width that the current zoom step interpolates from; the open methods reset it to 0 so
     * each panel grows from nothing.
     */
    int startWidth;
    int startHeight;
    TextRenderer menuFont;
    TextRenderer selectedFont;
    String pageText;
    /**
     * Holds int[9] records written by pushState and read back by popState, with the newest screen
     * on top.
     */
    Stack stateStack;
    /**
     * Row text ids of the current menu. On text screens both entries hold the page's text id, and
     * on the promo list each entry is a promo type.
     */
    int[] menuItems;
    /**
     * True while popState rebuilds a screen, so the open method it calls skips pushState; each
     * open method clears it again.
     */
    boolean restoring;
    /**
     * Set when the editor was entered from the slot screen's create entry, so that back and
     * confirm return to the slots instead of to the game.
     */
    boolean creatingSim;
    Image backgroundTile;
    /**
     * Background scroll offset in 8.8 fixed point; paintScreen starts its tiling at the shifted
     * position.
     */
    Mover backgroundMover;
    Image logoImage;
    AnimatedSprite genderSprite;
    AnimatedSprite genderSpriteSelected;
    /**
     * Game state to restore when leaving pause menus 8 and 9; it is only recorded when game.state
     * is not 4.
     */
    int returnState;
    int savedLeftKey;
    int savedRightKey;
    /**
     * Editor tab from 0 to 3. It selects which Component grid table the cursor moves over and
     * which tab icon is lit.
     */
    int menuTab;
    /**
     * Grid row in the editor, or slot row on the slot page; -1 means the cursor sits on the tab
     * bar or the page header above the grid.
     */
    int cursorRow;
    int cursorCol;
    /**
     * Cell-code table of the current editor tab. Each code names a colour swatch (0 to 35), an
     * arrow pair (36), a size button (37 to 44), a gender icon (45 to 46), a toggle (47 to 48), a
     * frame (49) or -1 for an empty cell.
     */
    int[][] menuGrid;
    /**
     * Direction of the last move, compared with 2, 4 and 5 by the painters to choose which arrow
     * to draw highlighted.
     */
    int scrollDir;
    /**
     * Time until which the last pressed arrow stays highlighted, set 300 ms after each move.
     */
    long inputDeadline;
    /**
     * End time of the current timed transition: a zoom step, the title logo slide or the intro
     * wait. It is -1 when no transition is running.
     */
    long transitionEnd;
    AnimatedSprite[] costumeSprites;
    AnimatedSprite[] bodySprites;
    AnimatedSprite[] variantSprites;
    AnimatedSprite[] gaitSprites;
    AnimatedSprite[] faceSprites;
    AnimatedSprite spinner;
    AnimatedSprite tabIconSprite;
    AnimatedSprite toggleSprite;
    AnimatedSprite arrowSprite;
    AnimatedSprite headSizeIcons;
    AnimatedSprite bodySizeIcons;
    /**
     * Editor sub-menu. Ids 0 to 9 are row bands of the four tabs: even ids 0, 2, 4 and 6 are the
     * top band of tabs 0 to 3, and 1, 3, 5, 7, 8 and 9 are the lower bands. Id 10 is the finish
     * prompt and 11 is name entry.
     */
    int menuId;
    /**
     * Lowest grid row the cursor may use in the current sub-menu; moving down from the tab bar
     * skips up to it.
     */
    int minRow;
    /**
     * Highest grid row of the current sub-menu; moving past it either advances to the next
     * sub-menu or stays put.
     */
    int maxRow;
    /**
     * Editor grid cell height in pixels, set to 24 by enterEditor together with cellWidth.
     */
    int cellHeight;
    int cellWidth;
    /**
     * Intro sequence step from 0 to 3, advanced by handleKey in mode 8.
     */
    int introStep;
    /**
     * Slot-screen phase: 3 shows the entry list, 0 browses sims, 2 plays sims walking off for a
     * page turn, and 1 plays the new page's sims walking in.
     */
    int slotMode;
    /**
     * 1 when a page turn moves to the next page, so the old sims walk off to the left and the new
     * ones enter from the right; 0 for the other direction.
     */
    int scrollToRight;
    /**
     * Working editor choices, copied from the actor or committed to it by setMenu; handleEditorKey
     * updates them from the cell under the cursor.
     */
    int selectedCostume;
    int selectedBody;
    int selectedVariant;
    int selectedFaceVariant;
    int selectedFace;
    int selectedBodySize;
    int selectedHeadSize;
    /**
     * Time after which the character being multi-tapped is accepted, set 1000 ms after each key
     * press.
     */
    long nameDeadline;
    /**
     * Name being typed. A trailing "_" is a placeholder that the next key press overwrites.
     */
    String nameText;
    /**
     * Position in the digit's character list for multi-tap; -1 after the timeout has accepted the
     * character.
     */
    int charIndex;
    /**
     * Positions of the slot-list entries within menuEntries, each -1 when that entry is absent;
     * buildSlotMenu sets them.
     */
    int newGameItem;
    int createItem;
    int playItem;
    int deleteItem;
    /**
     * Integer text ids of the slot-screen entry list, in display order.
     */
    Vector menuEntries;
    int entryIndex;
    /**
     * Row chosen on the load menu (screen 1), compared with newGameRow and loadRow to decide which
     * slot entries appear and which nextState play uses.
     */
    int lastEntry;
    Image nameBarImage;
    Image mapImage;
    AnimatedSprite headerSprite;
    AnimatedSprite markerSprite;
    AnimatedSprite areaSprite;
    AnimatedSprite mapSprite;
    /**
     * Frame index of the area focused on the journal map, or -1 when no area is focused.
     */
    int focusIndex;
    /**
     * True when the journal was opened from a menu; on the map tab this blocks tab switching, and
     * confirm or back leave the journal.
     */
    boolean fromMenu;
    /**
     * Row positions of the new-game, load and back rows on screen 1, which shift by one when a
     * continue row is present.
     */
    int newGameRow;
    int loadRow;
    int backRow;
    /**
     * Sim being edited or shown on the stats and slot screens.
     */
    Actor actor;
    /**
     * Journal tab: 0 map, 1 items, 2 areas, 3 catches, 4 quests, where tab 4 exists only with
     * extraTabEnabled.
     */
    int tabIndex;
    int catchEntryCount;
    int itemEntryCount;
    /**
     * Number of rows in the current list. The journal recomputes it every paint and drawScrollBar
     * compares it with visibleRows.
     */
    int visibleCount;
    /**
     * Number of rows that fit on screen; any difference from visibleCount is the number of scroll
     * positions.
     */
    int visibleRows;
    /**
     * First journal row shown, where each row is 62 pixels tall.
     */
    int scrollRow;
    /**
     * Text id of a message box drawn over the journal, or -1 for none.
     */
    int pendingMessage;
    /**
     * Screen height above the soft-key bar, set by handleJournalKey.
     */
    int screenHeight;
    AnimatedSprite tabSprite;
    AnimatedSprite scrollArrows;
    /**
     * Earliest time a held up or down key may scroll the journal again, which gives a 500 ms
     * repeat.
     */
    long nextScroll;
    /**
     * Snapshot of the actor's look taken by saveActorLook, so that backing out of the editor can
     * undo the changes.
     */
    public int savedCostume;
    public int savedBodyType;
    public int savedFaceType;
    public int savedBodyVariant;
    public int savedFaceVariant;
    public int savedPose;
    public int savedGait;
    public int savedBodySize;
    public int savedHeadSize;
    public boolean savedFemale;
    String savedLabel;
    /**
     * Title text of each promo entry.
     */
    String[] itemLabels;
    /**
     * Which of the current promo's two parts has focus.
     */
    int partIndex;
    /**
     * Per promo, two parts coded 0 for none, 1 for the first link, 3 for the second link and 2 for
     * the info page.
     */
    int[][] partFlags;
    /**
     * Link handed to platformRequest when text screen 23 is confirmed.
     */
    String platformUrl;
    /**
     * Twenty strings taken from the decrypted resource; paint runs each through decodeText once
     * and the isTampered methods hash them.
     */
    private static String[] checkStrings;
    /**
     * Encrypted resource bytes read at class load, then replaced by the decrypted bytes in
     * loadSplash, then dropped.
     */
    private static byte[] data;
    /**
     * Count of checkStrings that paint has already decoded.
     */
    private int decodedCount = 0;
    /**
     * Splash frame length in milliseconds.
     */
    private int frameMillis;
    /**
     * Splash duration; the run loop ends when elapsedTime reaches it, which at 64 ms a frame takes
     * 32 shown frames.
     */
    private long maxTime;
    /**
     * Splash time added up only while the canvas is shown; it stays at its final value and offsets
     * the isTampered comparisons.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * First byte that decryptData requires in an encrypted block.
     */
    private byte keyHeader = 2;
    /**
     * RC4 permutation that initRc4 fills and cipherBytes walks.
     */
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 stream indices, kept between cipherBytes calls so that consecutive calls continue one
     * keystream.
     */
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining words A to E, set by resetDigest and updated by digestBlock.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Bits hashed so far, 512 per compressed block; finishDigest adds the pending bytes to it.
     */
    private long hashLength;
    /**
     * Bytes waiting in hashBuffer for a full 64-byte block.
     */
    private int hashPending;
    /**
     * Partial-block buffer; finishDigest sets it to null, so resetDigest must run before the next
     * digest.
     */
    private byte[] hashBuffer;
    private int[] hashWords;
    /**
     * 0 during the splash; incrementRunState raises it to 1 when the splash loop ends, which turns
     * on the clock and resource access.
     */
    private static int runState;
    /**
     * Constants that the isTampered checks compare against; isTampered1, 14 and 19 read entries 1,
     * 14 and 19.
     */
    private static int expectedHash0 = 19526;
    private static long expectedHash1 = 815846602;
    private static int expectedHash2 = 466668252;
    private static long expectedHash3 = 19526;
    private static int expectedHash4 = 815846602;
    private static long expectedHash5 = 19526;
    private static int expectedHash6 = -1597112596;
    private static long expectedHash7 = -282501177;
    private static int expectedHash8 = 2041162680;
    private static long expectedHash9 = 1181748058;
    private static int expectedHash10 = -282501177;
    private static long expectedHash11 = 2094005527;
    private static int expectedHash12 = -1814324598;
    private static long expectedHash13 = 2094005527;
    private static int expectedHash14 = -1757983097;
    private static long expectedHash15 = -779149751;
    private static int expectedHash16 = 19546;
    private static long expectedHash17 = -1357843586;
    private static int expectedHash18 = -106482985;
    private static long expectedHash19 = 466737406;

    static {
        // Runs at class load: makes twenty check-string slots and reads the 3213-byte resource
        // /_bb into data. A read failure is swallowed and leaves data zero-filled, so decryptData
        // rejects it at the header check and loadSplash ends the MIDlet.
        checkStrings = new String[20];
        data = new byte[3213];
        runState = 0;
        // mainMenuSize is the item count passed to openMenu(0, ...), so 7 sizes the main menu.
        mainMenuSize = 7;
        byte[] buffer = new byte[3213];
        try {
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception ignored) {}
    }

    /**
     * Game-side constructor. firstScreen starts at -1 so the first text screen records itself, and
     * pendingMessage starts at -1 for no message.
     */
    public GameScreen(GameState game) {
        this.game = game;
        selectedFont = game.selectedFont;
        stateStack = new Stack();
        firstScreen = -1;
        pendingMessage = -1;
    }

    /**
     * Loads the shared menu assets. openMenu reads logoImage and scrollArrows heights, so this
     * must run before the first menu opens.
     */
    final void initSprites() {
        setBackground(82);
        markerSprite = new AnimatedSprite(121, 31);
        // Mover positions are 8.8 fixed point, so 30720 and 40960 place the marker at pixel
        // 120,160, the centre of the 240x320 screen.
        markerSprite.mover = new Mover(30720, 40960);
        markerSprite.interval = 100;
        logoImage = GameState.loadImage(83);
        // -1 marks no transition running, which the title painter tests with transitionEnd > 0.
        transitionEnd = -1L;
        spinner = new AnimatedSprite(139, 38);
        spinner.pauseTicks = 1;
        spinner.interval = 100;
        scrollArrows = new AnimatedSprite(183, 59);
    }

    /**
     * Loads the journal map, area and tab sprites and builds game.smallFont from the main font's
     * sprite with its own character table, recoloured with palette 99.
     */
    final void loadJournalSprites() {
        mapImage = GameState.loadImage(99);
        mapSprite = new AnimatedSprite(mapImage, 60);
        areaSprite = new AnimatedSprite(171, 54);
        tabSprite = new AnimatedSprite(173, 55);
        game.smallFont = new TextRenderer(game.font.sprite,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?<>,-=@\ue7e6';:~0123456789/#\u3011\u61d2\u5a1c\u5892\u53c8\u82d3\u564c\u6ebb\u6c8c\u681d\u8159\u76f1\u94d6\u876e\u8d67\u8c94\ue34a\u9f2b",
                1, 999);
        game.smallFont.sprite.image = GameState.loadImage(95, game.palette(99));
        // Recreated without a mover; paintMap places it at the player's scaled map position
        // instead.
        markerSprite = new AnimatedSprite(121, 31);
        markerSprite.interval = 100;
        scrollArrows = new AnimatedSprite(183, 59);
    }

    /**
     * Drops the journal images so they can be collected; smallFont and scrollArrows are kept.
     */
    final void releaseJournalSprites() {
        mapImage = null;
        areaSprite = null;
        tabSprite = null;
        mapSprite = null;
        markerSprite = null;
    }

    final void setBackground(int imageId) {
        loadBackground(imageId, null);
    }

    /**
     * Loads the tile and starts a 600-step move of the offset by one tile up and to the left. A
     * shift of exactly one tile looks the same, so paintScreen can restart it from 0,0 without a
     * visible jump.
     */
    private void loadBackground(int imageId, int[] palette) {
        backgroundTile = GameState.loadImage(imageId, palette);
        backgroundMover = new Mover(0, 0);
        backgroundMover.startSteps(-backgroundTile.getWidth(), -backgroundTile.getHeight(), 0, 600);
    }

    /**
     * Shows game.texts[textId] as paged text in mode 1. It pushes the current screen only when
     * coming from a menu or the promo list and not restoring, so a text page opened over another
     * text page replaces it.
     */
    private void openTextScreen(int screenId, int textId, int pageType) {
        game.rightSoftKey = 2;
        if ((mode == 0 || mode == 3) && !restoring) {
            pushState();
        }
        selection = 0;
        this.screenId = screenId;
        if (firstScreen == -1) {
            firstScreen = screenId;
        }
        mode = 1;
        this.pageType = pageType;
        // Both entries hold the text id because pushState stores menuItems[0] as the text to
        // restore and wrapPageText reads menuItems[1].
        menuItems = new int[2];
        menuItems[0] = textId;
        menuItems[1] = textId;
        pageScroll = 0;
        String suffix = "";
        // Page height is rounded down to a whole number of text lines. For example, with
        // lineSpacing 20 and a 40-pixel bar: 270 / 20 = 13 lines, which gives 260 pixels.
        pageHeight = (320 - game.softKeyBar.height - 10) / game.font.lineSpacing * game.font.lineSpacing;
        wrapPageText(suffix);
        // Several pages show left soft key 3 for paging. A single page shows a confirm key only
        // for pageType 0, since pageType 1 has no action to confirm.
        if (pageCount > 1) {
            game.leftSoftKey = 3;
        } else {
            game.leftSoftKey = pageType == 0 ? 0 : -1;
        }
        restoring = false;
    }

    /**
     * Builds the promo list from game.promoLinks, where each link's third element is a tag naming
     * the promo type and the first two are optional links.
     */
    private void openPromoScreen() {
        if (mode != 1) {
            pushState();
        }
        restoring = false;
        arrowSprite = new AnimatedSprite(94, 32);
        mode = 3;
        pageType = -1;
        menuItems = new int[game.promoCount];
        itemLabels = new String[game.promoCount];
        partFlags = new int[game.promoCount][];
        for (int i = 0; i < game.promoCount; i++) {
            int type = -1;
            // The three known tags map to types 0, 1 and 2, which select the title text 112+type,
            // the description 115+type and the info label 118+type.
            if (game.promoLinks[i][2].equals("TETRIS")) {
                type = 0;
            } else if (game.promoLinks[i][2].equals("MONYHN")) {
                type = 1;
            } else if (game.promoLinks[i][2].equals("SBBLOX")) {
                type = 2;
            }
            itemLabels[i] = game.texts[112 + type];
            menuItems[i] = type;
            partFlags[i] = new int[2];
            partFlags[i][0] = 0;
            partFlags[i][1] = 0;
            // Promos on and info off: part 0 is the first link (1), or the second link (3) when
            // the first is missing, and part 1 becomes the second link only when both exist.
            if (game.promoEnabled && !game.promoInfoEnabled) {
                if (game.promoLinks[i][0] != null) {
                    partFlags[i][0] = 1;
                    if (game.promoLinks[i][1] != null) {
                        partFlags[i][1] = 3;
                    }
                } else if (game.promoLinks[i][1] != null) {
                    partFlags[i][0] = 3;
                }
            } else if (game.promoEnabled && game.promoInfoEnabled) {
                if (game.promoLinks[i][0] != null) {
                    partFlags[i][0] = 1;
                    partFlags[i][1] = 2;
                    if (game.promoLinks[i][1] != null) {
                        partFlags[i][1] = 3;
                    }
                } else if (game.promoLinks[i][1] != null) {
                    partFlags[i][0] = 3;
                } else {
                    partFlags[i][0] = 2;
                }
            } else {
                // Promos off: the single part is the info page.
                partFlags[i][0] = 2;
            }
        }
        partIndex = 0;
        selection = 0;
        // Called once here so the soft keys match promo 0 before any key arrives.
        updatePromoKeys();
    }

    private void closePromoScreen() {
        itemLabels = null;
        arrowSprite = null;
    }

    /**
     * Hides the confirm key when both parts of the selected promo are empty, since confirm would
     * then do nothing.
     */
    private void updatePromoKeys() {
        if (partFlags[selection][0] == 0 && partFlags[selection][1] == 0) {
            game.leftSoftKey = -1;
        } else {
            game.leftSoftKey = 0;
        }
        game.rightSoftKey = 2;
    }

    private void pushState() {
        // Record layout: 0 screenId, 1 selection, 2 mode, 3 pageType, 4 item count, 5 first item
        // (the text id on text pages), 6 titleId, 7 and 8 the cursor. menuItems must have at least
        // one entry when this runs.
        int[] state = new int[9];
        state[0] = screenId;
        state[3] = pageType;
        state[1] = selection;
        state[2] = mode;
        state[4] = menuItems.length;
        state[5] = menuItems[0];
        state[6] = titleId;
        state[7] = cursorRow;
        state[8] = cursorCol;
        stateStack.push(state);
    }

    private void wrapPageText(String suffix) {
        // Reads menuItems[1], the page's text id, and appends the suffix.
        String text = new StringBuffer().append(game.texts[menuItems[1]]).append(suffix).toString();
        // Wraps at 216 pixels, the width of the clip that paintScreen sets from x 12 for
        // multi-page text.
        char[] wrapped = game.font.wrap(text, 216);
        pageText = new String(wrapped);
        pageTextHeight = game.font.textHeight(wrapped);
        maxTextWidth = game.font.measureWidth(wrapped, 0);
        // Rounds the page count up, so a partial last page still counts. For example, 250 px of
        // text with a 100 px page gives 3.
        pageCount = pageTextHeight / pageHeight;
        if (pageTextHeight % pageHeight != 0) {
            pageCount++;
        }
    }

    /**
     * Builds menu screenId's rows as text ids, fits them under the logo and restarts the zoom-in.
     * count sizes the array for most screens, while screens 1, 7 and 14 replace the array with
     * their own size.
     */
    final void openMenu(int screenId, int count, int firstText, int titleId) {
        System.out.println(new StringBuffer().append("m:").append(screenId).toString());
        game.leftSoftKey = 0;
        game.rightSoftKey = 2;
        // Pushes the current screen unless it is a text page, a rebuild, the first menu ever or
        // pause menu 8 or 9, so pause menus never sit on the stack.
        if (mode != 1 && menuItems != null && !restoring && this.screenId != 8 && this.screenId != 9) {
            pushState();
        }
        this.titleId = titleId;
        this.screenId = screenId;
        mode = 0;
        pageType = -1;
        menuItems = new int[count];
        restoring = false;
        selection = 0;
        if (screenId == 0) {
            int index = 0;
            menuItems[index++] = 5;
            if (game.hasSavedGame()) {
                menuItems[index++] = 10;
            }
            menuItems[index++] = 6;
            menuItems[index++] = 7;
            menuItems[index++] = 8;
            menuItems[index++] = 9;
            // The main menu writes at most 7 entries, so count must be at least 7 (the mainMenuSize
            // value).
            menuItems[index] = 11;
        } else if (screenId == 8) {
            // Remembers the gameplay state to return to; state 4 is never recorded, so reopening
            // from it keeps the earlier value.
            if (game.state != 4) {
                returnState = game.state;
            }
            // Pause-menu rows; rows 3 and 4 get on/off values appended by optionValue.
            menuItems[0] = 17;
            menuItems[1] = 4;
            menuItems[2] = 7;
            menuItems[3] = 12;
            menuItems[4] = 14;
        } else if (screenId == 9) {
            if (game.state != 4) {
                returnState = game.state;
            }
            menuItems[0] = 17;
            menuItems[1] = 98;
            menuItems[2] = 7;
            menuItems[3] = 12;
        } else if (screenId == 5) {
            menuItems[0] = 5;
            menuItems[1] = 38;
        } else if (screenId == 1) {
            int index = 0;
            menuItems = new int[game.profile.saveName.compareTo("") != 0 ? 4 : 3];
            if (game.profile.saveName.compareTo("") != 0) {
                menuItems[0] = 36;
                index++;
            }
            menuItems[index] = 35;
            newGameRow = index++;
            menuItems[index] = 37;
            loadRow = index++;
            menuItems[index] = 38;
            backRow = index;
        } else if (screenId != 14 && screenId != 7) {
            if (screenId == 3) {
                menuItems[0] = 12;
                menuItems[1] = 14;
                menuItems[2] = 16;
            } else {
                // Generic menus list consecutive text ids starting at firstText, one per row.
                for (int i = 0; i < count; i++) {
                    menuItems[i] = firstText + i;
                }
            }
        } else {
            // Screens 7 and 14 list only unlocked minigames, so their size is the unlocked count,
            // which may be zero.
            int unlockedCount = 0;
            int[] unlockedItems = new int[5];
            for (int i = 0; i < 5; i++) {
                if (game.profile.unlocked[i]) {
                    unlockedItems[unlockedCount] = Component.MINIGAME_TEXT_IDS[i];
                    unlockedCount++;
                }
            }
            menuItems = new int[unlockedCount];
            System.arraycopy(unlockedItems, 0, menuItems, 0, unlockedCount);
        }
        maxTextWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            int textId = menuItems[i];
            if (game.texts[textId] == null) {
                System.out.println(new StringBuffer().append("!!!!").append(game.texts[textId]).toString());
            }
            // Measured with menuFont, the font the rows are drawn with, so the panel fits the
            // widest label.
            maxTextWidth = Math.max(menuFont.measureWidth(game.texts[textId].toCharArray(), 0), maxTextWidth);
        }
        visibleCount = menuItems.length;
        visibleRows = visibleCount;
        // Space under the logo less 18 pixels of margin; titled menus also reserve one and a half
        // lines for the heading and divider.
        int available = 320 - logoImage.getHeight() - 8 - 10;
        int titleSpace = this.screenId != 0 ? menuFont.lineHeight * 3 >> 1 : 0;
        // When every row cannot fit, visibleRows shrinks after reserving two arrow heights and 8
        // pixels. Example: available 200, lineHeight 20, title 30 and arrows 10 give (200 - 28 -
        // 30) / 20 = 7 rows.
        if (visibleCount * menuFont.lineHeight + titleSpace + 10 > available) {
            visibleRows = (available - ((scrollArrows.height << 1) + 8) - titleSpace) / menuFont.lineHeight;
        }
        // Restarts the zoom from size 0, with the first step ending after ZOOM_STEPS[0][1] ms.
        zoomStep = 0;
        startWidth = 0;
        startHeight = 0;
        transitionEnd = elapsedNow() + Component.ZOOM_STEPS[zoomStep][1];
        // The main menu uses right soft key 4 and starts looping track 146 only when it is not
        // already the current sound, so returning to the menu does not restart the music.
        if (screenId == 0) {
            game.leftSoftKey = 0;
            game.rightSoftKey = 4;
            if (game.soundId != 146) {
                game.playMusic(146, true);
            }
        }
        savedLeftKey = game.leftSoftKey;
        savedRightKey = game.rightSoftKey;
    }

    /**
     * Rebuilds the entry list and enters mode 7 with the list open (slotMode 3). With skipLayout
     * false it pushes the current screen, unless coming from the editor, and lays out page 0's
     * sims. With true it only reopens the list over the sims already placed, which handleSlotKey
     * does on back from page 0.
     */
    private void enterSlotScreen(boolean skipLayout) {
        buildSlotMenu();
        if (mode != 6 && !skipLayout) {
            pushState();
        }
        mode = 7;
        pageType = -1;
        screenId = 20;
        selection = 0;
        cursorRow = 0;
        cursorCol = 0;
        // The highlighted entry is drawn in the same font as the others on this screen.
        selectedFont = menuFont;
        if (!skipLayout) {
            layoutSlots();
        } else {
            slotMode = 3;
            entryIndex = 0;
        }
        zoomStep = 0;
        startWidth = 0;
        startHeight = 0;
        transitionEnd = elapsedNow() + Component.ZOOM_STEPS[zoomStep][1];
    }

    /**
     * Opens the high-score list of unlocked minigames in mode 4; it always pushes, so back pops
     * straight to the caller.
     */
    private void openScoreScreen(int screenId, int titleId) {
        game.leftSoftKey = -1;
        game.rightSoftKey = 2;
        pushState();
        this.titleId = titleId;
        this.screenId = screenId;
        mode = 4;
        pageType = -1;
        restoring = false;
        selection = 0;
        int unlockedCount = 0;
        int[] unlockedItems = new int[5];
        for (int i = 0; i < 5; i++) {
            if (game.profile.unlocked[i]) {
                unlockedItems[unlockedCount] = Component.MINIGAME_TEXT_IDS[i];
                unlockedCount++;
            }
        }
        menuItems = new int[unlockedCount];
        System.arraycopy(unlockedItems, 0, menuItems, 0, unlockedCount);
        visibleCount = menuItems.length;
        visibleRows = visibleCount;
        int titleSpace = this.screenId != 0 ? menuFont.lineHeight * 3 >> 1 : 0;
        // 302 is 320 less the same 18 pixels of margin openMenu uses, since this screen has no
        // logo to subtract.
        if (visibleCount * menuFont.lineHeight + titleSpace + 10 > 302) {
            visibleRows = (302 - ((scrollArrows.height << 1) + 8) - titleSpace) / menuFont.lineHeight;
        }
        zoomStep = 0;
        startWidth = 0;
        startHeight = 0;
        transitionEnd = elapsedNow() + Component.ZOOM_STEPS[zoomStep][1];
    }

    /**
     * Shows the progress screen with the actor playing sequence 9. It does not push; leaving it
     * pops records until the main menu. actor must already be set.
     */
    final void openStatsScreen(int screenId) {
        loadBackground(157, game.palette(105));
        this.screenId = screenId;
        mode = 5;
        pageType = -1;
        restoring = false;
        selection = 0;
        savedLeftKey = -1;
        savedRightKey = -1;
        actor.load(game);
        actor.play(9, -1);
        zoomStep = 0;
        startWidth = 0;
        startHeight = 0;
        transitionEnd = elapsedNow() + Component.ZOOM_STEPS[zoomStep][1];
    }

    /**
     * Routes one key to the active mode. The codes are -7 for back, -6 and 8 for confirm, and 1,
     * 6, 2 and 5 for up, down, left and right. Returns false from most back-key paths of menu mode
     * and from the first row of pause menu 8; every other path returns true.
     */
    final boolean handleKey(int key, long time) {
        if (mode == 0) {
            switch (key) {
                case -7:
                    // Back works only while the right soft key is shown.
                    if (game.rightSoftKey != -1) {
                        if (screenId != 8 && screenId != 9) {
                            // Screen 21 hands control straight back to game state 2.
                            if (screenId == 21) {
                                game.state = 2;
                                game.nextState = 2;
                                break;
                            }
                            // Any other menu except the main one and the pause menus returns to
                            // the screen under it.
                            if (screenId != 0) {
                                popState();
                                return false;
                            }
                            // Back on the main menu quits at once in direct-exit builds; otherwise
                            // it asks first with text screen 11.
                            if (MySims.directExit) {
                                GameState.quitRequested = true;
                            } else {
                                openTextScreen(11, 20, 0);
                            }
                            return false;
                        }
                        // A minigame started from the menu has its menu record on the stack, which
                        // is popped before resuming.
                        if (screenId == 9 && game.miniGameFromMenu) {
                            popState();
                        }
                        // Resumes the recorded state through transition 3. Minigame states 6 to 11
                        // keep their own screen, so only other states reload the map, and state 11
                        // preloads sound 180.
                        game.state = returnState;
                        game.nextState = 3;
                        if (game.state >= 6 && game.state <= 11) {
                            if (game.state == 11) {
                                game.prepareSound(180);
                            }
                        } else {
                            game.reloadMap(true);
                        }
                        // Play mode 1 re-enters the saved level and resets its soft keys.
                        if (game.playMode == 1) {
                            game.enterLevel(game.savedLevel);
                            game.leftSoftKey = -1;
                            game.rightSoftKey = 6;
                        }
                        return false;
                    }
                    break;
                case -6:
                case 8:
                    switch (screenId) {
                        case 0: {
                            // Without direct exit, the "continue" row is missing, so later rows shift by one
                            int item = selection;
                            if (!MySims.directExit && selection >= 1) {
                                item = selection + 1;
                            }
                            switch (item) {
                                case 0: {
                                    int count = game.profile.saveName.compareTo("") != 0 ? 4 : 3;
                                    int unlockedCount = 0;
                                    for (int i = 0; i < 5; i++) {
                                        if (game.profile.unlocked[i]) {
                                            unlockedCount++;
                                        }
                                    }
                                    if (unlockedCount == 0 && game.profile.saveName.compareTo("") != 0) {
                                        count--;
                                    }
                                    // Opens the load/new-game menu titled with text 5; openMenu
                                    // sizes screen 1 itself.
                                    openMenu(1, count, 35, 5);
                                    break;
                                }
                                case 1:
                                    // With a save, sets the resume flag for the game loop to act
                                    // on; otherwise it opens the exit prompt.
                                    if (game.hasSavedGame()) {
                                        GameState.resumeRequested = true;
                                        break;
                                    }
                                    openTextScreen(11, 20, 0);
                                    break;
                                case 2:
                                    // Options menu with three rows starting at text 12, titled
                                    // with text 6.
                                    openMenu(3, 3, 12, 6);
                                    break;
                                case 3:
                                    openMenu(5, 2, 5, 7);
                                    break;
                                case 4:
                                    // Help text 45 as a read-only page.
                                    openTextScreen(4, 45, 1);
                                    break;
                                case 5:
                                    openScoreScreen(27, 9);
                                    break;
                                case 6:
                                    if (MySims.directExit) {
                                        GameState.quitRequested = true;
                                        break;
                                    }
                                    openTextScreen(11, 20, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 1:
                            // New game over an existing save asks first on text screen 2 (text
                            // 39); that page's confirm wipes the save and goes on to the slots.
                            if (selection == newGameRow && game.profile.saveName.compareTo("") != 0) {
                                openTextScreen(2, 39, 0);
                                break;
                            }
                            // The last row opens the unlocked-minigame menu 14.
                            if (selection == backRow) {
                                openMenu(14, 5, -1, 38);
                                break;
                            }
                            // Records the chosen row so buildSlotMenu can pick the matching
                            // entries.
                            lastEntry = selection;
                            enterSlotScreen(false);
                            break;
                        case 3:
                            switch (selection) {
                                case 0:
                                    // Sound toggles between 0 and 1 and the menu track restarts so
                                    // the change is heard at once; the profile is saved after each
                                    // change.
                                    game.profile.sound++;
                                    game.profile.sound %= 2;
                                    game.stopSound();
                                    game.playMusic(146, true);
                                    game.profile.save();
                                    break;
                                case 1:
                                    // Volume cycles 0, 1, 2, 0; optionValue shows it as text 21,
                                    // 22 or 40.
                                    game.profile.volume++;
                                    game.profile.volume %= 3;
                                    game.profile.save();
                                    break;
                                case 2:
                                    // Reset prompt (text 19); confirming it on screen 12 resets
                                    // the profile.
                                    openTextScreen(12, 19, 0);
                                    break;
                                case 13:
                                    if (game.profile.language.compareTo("en") == 0) {
                                        game.profile.language = "br";
                                    } else if (game.profile.language.compareTo("br") == 0) {
                                        game.profile.language = "co";
                                    } else if (game.profile.language.compareTo("co") == 0) {
                                        game.profile.language = "en";
                                    }
                                    game.reloadTexts();
                                    game.profile.save();
                                    break;
                                case 101:
                                    game.profile.vibration = !game.profile.vibration;
                                    if (game.profile.vibration) {
                                        game.vibrate(200);
                                    }
                                    game.profile.save();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (selection) {
                                case 0:
                                    // Row 0 shows text 128 read-only; row 1 lists the unlocked
                                    // minigames for their instructions.
                                    openTextScreen(6, 128, 1);
                                    break;
                                case 1:
                                    openMenu(7, 5, -1, 7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            // Maps minigame text ids 30 to 34 to instruction texts 93 to 97; for
                            // example 30 opens 93.
                            switch (menuItems[selection]) {
                                case 30:
                                    openTextScreen(10, 93, 1);
                                    break;
                                case 31:
                                    openTextScreen(10, 94, 1);
                                    break;
                                case 32:
                                    openTextScreen(10, 95, 1);
                                    break;
                                case 33:
                                    openTextScreen(10, 96, 1);
                                    break;
                                case 34:
                                    openTextScreen(10, 97, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (selection) {
                                case 0:
                                    // Resume from pause menu 8. Returning to state 13 skips the
                                    // reload and level re-entry.
                                    game.state = returnState;
                                    if (returnState != 13) {
                                        game.nextState = 3;
                                        game.reloadMap(true);
                                        if (game.playMode == 1) {
                                            game.enterLevel(game.savedLevel);
                                            game.leftSoftKey = -1;
                                            game.rightSoftKey = 6;
                                        }
                                    }
                                    return false;
                                case 1:
                                    // Quit prompt (text 20) on screen 25, whose confirm ends the
                                    // session and goes to the main menu.
                                    openTextScreen(25, 20, 0);
                                    break;
                                case 2:
                                    openTextScreen(5, 128, 1);
                                    break;
                                case 3:
                                    game.profile.sound++;
                                    game.profile.sound %= 2;
                                    game.stopSound();
                                    // Same toggle as the options menu, but the in-game pause plays
                                    // track 144 once instead of looping 146.
                                    game.playMusic(144, false);
                                    game.profile.save();
                                    break;
                                case 4:
                                    game.profile.volume++;
                                    game.profile.volume %= 3;
                                    game.profile.save();
                                    break;
                                case 104:
                                    game.profile.vibration = !game.profile.vibration;
                                    if (game.profile.vibration) {
                                        game.vibrate(200);
                                    }
                                    game.profile.save();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (selection) {
                                case 0:
                                    // Row 0 resumes the paused minigame. A menu-launched minigame
                                    // first pops its menu record, and the map is reloaded only
                                    // when returning outside states 6 to 11.
                                    if (game.miniGameFromMenu) {
                                        popState();
                                    }
                                    if (returnState == 11) {
                                        game.prepareSound(180);
                                    }
                                    game.state = returnState;
                                    if (game.state < 6 || game.state > 11) {
                                        game.reloadMap(true);
                                    }
                                    return true;
                                case 1:
                                    openTextScreen(25, 20, 0);
                                    return true;
                                case 2:
                                    // Picks instructions by the paused state. Each state matches
                                    // the text screen 14 starts it with, for example 31 starts
                                    // state 6 and state 6 shows 94, so each minigame shows the
                                    // same instructions as in menu 7.
                                    switch (returnState) {
                                        case 6:
                                            openTextScreen(10, 94, 1);
                                            break;
                                        case 8:
                                            openTextScreen(10, 95, 1);
                                            break;
                                        case 9:
                                            openTextScreen(10, 93, 1);
                                            break;
                                        case 10:
                                            openTextScreen(10, 96, 1);
                                            break;
                                        case 11:
                                            openTextScreen(10, 97, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    game.profile.sound++;
                                    game.profile.sound %= 2;
                                    game.stopSound();
                                    // Restarts whichever track belongs to the paused state.
                                    game.playStateMusic(returnState);
                                    game.profile.save();
                                    break;
                                case 104:
                                    game.profile.vibration = !game.profile.vibration;
                                    if (game.profile.vibration) {
                                        game.vibrate(200);
                                    }
                                    game.profile.save();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            // Starts the chosen minigame by setting its state. miniGameFromMenu
                            // tells the quit prompt to pop back to this menu instead of going to
                            // game state 2.
                            switch (menuItems[selection]) {
                                case 30:
                                    game.miniGameFromMenu = true;
                                    game.state = 9;
                                    break;
                                case 31:
                                    game.miniGameFromMenu = true;
                                    game.state = 6;
                                    break;
                                case 32:
                                    game.miniGameFromMenu = true;
                                    game.state = 8;
                                    game.miniGameStage = 0;
                                    break;
                                case 33:
                                    game.miniGameFromMenu = true;
                                    game.state = 10;
                                    break;
                                case 34:
                                    game.miniGameFromMenu = true;
                                    game.state = 11;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 26:
                            // Language menu: stores the choice, hides the soft keys and starts the
                            // intro (mode 8).
                            game.selectLanguage((short) selection);
                            game.profile.save();
                            game.leftSoftKey = -1;
                            game.rightSoftKey = -1;
                            mode = 8;
                            pageType = -1;
                            introStep = 0;
                            spinner.pauseTicks = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Up wraps from the first row to the last.
                    selection--;
                    if (selection < 0) {
                        selection = visibleCount - 1;
                    }
                    scrollDir = 2;
                    // Keeps the up arrow lit for 300 ms.
                    inputDeadline = elapsedNow() + 300L;
                    break;
                case 6:
                    selection++;
                    // Down wraps from the last row to 0.
                    selection %= visibleCount;
                    scrollDir = 4;
                    inputDeadline = elapsedNow() + 300L;
                    break;
                default:
                    break;
            }
        } else if (mode == 1) {
            switch (pageType) {
                case 0:
                    switch (key) {
                        case -7:
                            // Back pages up; going below page 0 leaves the text page.
                            pageScroll--;
                            if (pageScroll <= pageCount - 1 && pageScroll >= 0) {
                                game.leftSoftKey = 3;
                            }
                            if (pageScroll < 0) {
                                popState();
                                pageScroll = 0;
                            }
                            break;
                        case -6:
                        case 8:
                            pageScroll++;
                            // On the last page the left key becomes 0 (confirm), and paging past
                            // it runs the screen's action.
                            if (pageScroll >= pageCount - 1) {
                                game.leftSoftKey = 0;
                            }
                            if (pageScroll >= pageCount) {
                                switch (screenId) {
                                    case 2:
                                        // Confirming a new game over a save: clears the save and
                                        // game data, returns to the load menu, then opens the
                                        // slots as if the new-game row had been chosen.
                                        game.resetState();
                                        game.profile.saveName = "";
                                        game.profile.clearGame();
                                        game.resetState();
                                        game.resetInventory();
                                        game.progress = 0;
                                        game.profile.save();
                                        popState();
                                        lastEntry = newGameRow;
                                        enterSlotScreen(false);
                                        break;
                                    case 11:
                                        // Exit prompt: direct-exit builds set the quit flag,
                                        // others stop the game loop.
                                        if (MySims.directExit) {
                                            GameState.quitRequested = true;
                                            break;
                                        }
                                        game.running = false;
                                        break;
                                    case 12:
                                        // Reset prompt: wipes the profile, returns to the options
                                        // menu and restarts the menu music.
                                        game.profile.reset();
                                        game.resetState();
                                        game.resetInventory();
                                        game.profile.save();
                                        popState();
                                        game.playMusic(146, true);
                                        break;
                                    case 23: {
                                        // Opens platformUrl through MIDlet.platformRequest,
                                        // ignoring any exception, then stops the game in every
                                        // case.
                                        try {
                                            game.midlet.platformRequest(platformUrl);
                                        } catch (Exception ignored) {}
                                        game.running = false;
                                        game.shutdown();
                                        break;
                                    }
                                    case 25:
                                        // Quitting a minigame: a menu-launched one pops records
                                        // until the minigame menu 14 is rebuilt, which needs a
                                        // screen-14 record on the stack, or popState throws
                                        // EmptyStackException.
                                        if (returnState >= 6 && returnState <= 11) {
                                            if (game.miniGameFromMenu) {
                                                while (screenId != 14) {
                                                    popState();
                                                }
                                            } else {
                                                game.stopSound();
                                                game.state = 2;
                                            }
                                            game.returnFromMiniGame = true;
                                            game.endMiniGame(returnState);
                                            game.miniGameFromMenu = false;
                                            break;
                                        }
                                        // Quitting from normal play or the editor returns to the
                                        // main menu with its background, unloading the map if the
                                        // editor was opened in game.
                                        if (game.editingInGame) {
                                            game.unloadMap();
                                        }
                                        if (returnState == 13) {
                                            game.endMiniGame(13);
                                        }
                                        game.editingInGame = false;
                                        game.playMode = -1;
                                        openMenu(0, mainMenuSize, 5, 4);
                                        setBackground(82);
                                        break;
                                    default:
                                        popState();
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (key) {
                        case -7:
                            pageScroll--;
                            if (pageScroll <= pageCount - 1 && pageScroll >= 0) {
                                game.leftSoftKey = 3;
                            }
                            if (pageScroll < 0) {
                                popState();
                                pageScroll = 0;
                            }
                            break;
                        case -6:
                        case 8:
                            // Read-only pages ignore confirm when there is a single page, so back
                            // is the only way out.
                            if (pageCount > 1) {
                                pageScroll++;
                                if (pageScroll >= pageCount - 1) {
                                    game.leftSoftKey = 0;
                                }
                                if (pageScroll >= pageCount) {
                                    popState();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (mode == 4) {
            // Here selection is the top visible row, ranging from 0 to visibleCount - visibleRows.
            // Example: 7 items and 5 rows allow 0 to 2, and down from 2 wraps to 3 % 3 = 0.
            switch (key) {
                case -7:
                    popState();
                    break;
                case 1:
                    selection--;
                    if (selection < 0) {
                        selection = visibleCount - visibleRows;
                    }
                    scrollDir = 2;
                    inputDeadline = elapsedNow() + 300L;
                    break;
                case 6:
                    selection++;
                    selection %= visibleCount - visibleRows + 1;
                    scrollDir = 4;
                    inputDeadline = elapsedNow() + 300L;
                    break;
                default:
                    break;
            }
        } else if (mode == 3) {
            switch (key) {
                case -7:
                    // Drops the promo strings and arrow sprite before returning to the screen
                    // under the list.
                    closePromoScreen();
                    popState();
                    break;
                case -6:
                case 8:
                    // Part 1 opens the first link and part 3 the second, each behind confirmation
                    // text screen 23 (text 127); part 2 opens info text 122.
                    if (partFlags[selection][partIndex] == 1) {
                        platformUrl = game.promoLinks[selection][0];
                        openTextScreen(23, 127, 0);
                        break;
                    }
                    if (partFlags[selection][partIndex] == 3) {
                        platformUrl = game.promoLinks[selection][1];
                        openTextScreen(23, 127, 0);
                        break;
                    }
                    if (partFlags[selection][partIndex] == 2) {
                        openTextScreen(22, 122, 1);
                    }
                    break;
                case 1:
                    // Steps back to the previous non-empty part, wrapping. The tries bound stops
                    // after one full cycle when every part is empty.
                    for (int tries = 0; tries < partFlags[selection].length; tries++) {
                        partIndex--;
                        if (partIndex < 0) {
                            partIndex = partFlags[selection].length - 1;
                        }
                        if (partFlags[selection][partIndex] != 0) {
                            break;
                        }
                    }
                    break;
                case 2:
                    // Left and right change promo with wrap, then step forward to a non-empty
                    // part, because the new promo may have no part at the old partIndex.
                    selection--;
                    if (selection < 0) {
                        selection = game.promoCount - 1;
                    }
                    scrollDir = key;
                    inputDeadline = elapsedNow() + 300L;
                    for (int tries = 0; tries < partFlags[selection].length && partFlags[selection][partIndex] == 0; tries++) {
                        partIndex++;
                        partIndex %= partFlags[selection].length;
                    }
                    updatePromoKeys();
                    break;
                case 5:
                    selection++;
                    selection %= game.promoCount;
                    scrollDir = key;
                    inputDeadline = elapsedNow() + 300L;
                    for (int tries = 0; tries < partFlags[selection].length && partFlags[selection][partIndex] == 0; tries++) {
                        partIndex++;
                        partIndex %= partFlags[selection].length;
                    }
                    updatePromoKeys();
                    break;
                case 6:
                    for (int tries = 0; tries < partFlags[selection].length; tries++) {
                        partIndex++;
                        partIndex %= partFlags[selection].length;
                        if (partFlags[selection][partIndex] != 0) {
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (mode == 2) {
            // The title animation advances here, so it moves only as often as handleKey is called.
            game.titleAnim.update(elapsedNow());
            // While the soft keys are shown, back picks sound off (0) and confirm picks sound on
            // (1). Either hides the keys, plays sequence 1 once and starts the 500 ms logo slide.
            if (game.leftSoftKey != -1 && game.rightSoftKey != -1) {
                switch (key) {
                    case -7:
                    case -6:
                    case 8:
                        if (key == -7) {
                            game.profile.sound = 0;
                        } else {
                            game.profile.sound = 1;
                        }
                        transitionEnd = elapsedNow() + 500L;
                        game.leftSoftKey = -1;
                        game.rightSoftKey = -1;
                        game.titleAnim.repeats = 1;
                        game.titleAnim.setSequence(1);
                        break;
                    default:
                        break;
                }
            }
            // When the one-shot sequence 1 reports mode 0, the main menu opens.
            if (game.titleAnim.sequence == 1 && game.titleAnim.mode == 0) {
                openMenu(0, mainMenuSize, 5, 4);
            }
        } else if (mode == 8) {
            // Intro timing also runs in handleKey, updating the spinner and moving the marker one
            // mover step per call.
            long now = elapsedNow();
            spinner.update(now);
            markerSprite.update(now);
            markerSprite.mover.step();
            switch (introStep) {
                case 0:
                    // Step 0 waits for the spinner to stop (playMode 0), then drops the marker to
                    // (120, its own height).
                    if (spinner.playMode == 0) {
                        introStep = 1;
                        markerSprite.mover = new Mover(30720, 40960);
                        markerSprite.mover.startSteps(120, markerSprite.height, 2, 24);
                    }
                    break;
                case 1:
                    if (!markerSprite.mover.moving) {
                        // Step 1 then moves the marker on to 160 minus half the spinner height,
                        // onto the centred spinner.
                        markerSprite.mover.startSteps(120, 160 - (spinner.height >> 1), 2, 24);
                        introStep = 2;
                    }
                    break;
                case 2:
                    if (!markerSprite.mover.moving) {
                        introStep = 3;
                        transitionEnd = now + 3000L;
                        // Wraps text 53 to 240 pixels in place in game.texts, so the wrap happens
                        // once per intro.
                        game.texts[53] = new String(game.font.wrap(game.texts[53], 240));
                    }
                    break;
                case 3:
                    if (elapsedNow() > transitionEnd) {
                        spinner = null;
                        // After 3 s, direct-exit builds take the sound setting from Settings and
                        // go straight to the main menu; others go to the title prompt (mode 2)
                        // with both soft keys.
                        if (MySims.directExit) {
                            if (Settings.soundEnabled) {
                                game.profile.sound = 1;
                            } else {
                                game.profile.sound = 0;
                            }
                            transitionEnd = elapsedNow() + 500L;
                            game.leftSoftKey = -1;
                            game.rightSoftKey = -1;
                            game.titleAnim = new Animation(46, 46);
                            game.titleAnim.delay = 200;
                            game.titleAnim.setSequence(0);
                            openMenu(0, mainMenuSize, 5, 4);
                            break;
                        }
                        mode = 2;
                        pageType = -1;
                        game.leftSoftKey = 0;
                        game.rightSoftKey = 1;
                        transitionEnd = -1L;
                        game.titleAnim = new Animation(46, 46);
                        game.titleAnim.delay = 200;
                        game.titleAnim.setSequence(0);
                    }
                    break;
                default:
                    break;
            }
        } else if (mode == 5) {
            // Confirm closes the stats and pops every record above the main menu, which must be on
            // the stack.
            actor.bodySprite.update(time);
            switch (key) {
                case 8:
                    game.closeStats();
                    while (screenId != 0) {
                        popState();
                    }
                    setBackground(82);
                    break;
                default:
                    break;
            }
        } else if (mode == 6) {
            handleEditorKey(key);
        } else if (mode == 7) {
            handleSlotKey(key);
        } else if (mode == 10) {
            handleJournalKey(key);
        }
        return true;
    }

    final void paintScreen(Graphics graphics) {
        // Modes up to 7 draw the scrolling tiled background first. The tiles start at the negative
        // offset and continue past 240 by 320 plus one tile; for example tile 32 with offset -10
        // draws columns at -10, 22, ... up to 246.
        if (mode <= 7) {
            backgroundMover.step();
            // Restarts the one-tile scroll from 0,0 once it completes, so the scroll loops.
            if (!backgroundMover.moving) {
                backgroundMover.x = 0;
                backgroundMover.y = 0;
                backgroundMover.startSteps(-backgroundTile.getWidth(), -backgroundTile.getHeight(), 0, 600);
            }
            for (int y = backgroundMover.y >> 8; y < 320 + backgroundTile.getHeight(); y += backgroundTile.getHeight()) {
                for (int x = backgroundMover.x >> 8; x < 240 + backgroundTile.getWidth(); x += backgroundTile.getWidth()) {
                    graphics.drawImage(backgroundTile, x, y, 20);
                }
            }
        }
        if (mode == 0) {
            // Anchor 17 is HCENTER|TOP, which centres the logo at the top edge.
            graphics.drawImage(logoImage, 120, 0, 17);
            // Titled menus reserve one and a half lines for the heading and divider, and a
            // scrolling list adds two arrow heights plus 8 pixels.
            int extra = screenId != 0 ? (menuFont.lineHeight >> 1) * 3 : 0;
            if (visibleRows < visibleCount) {
                extra += (scrollArrows.height << 1) + 8;
            }
            int panelHeight = visibleRows * menuFont.lineHeight + extra + 10 + 4;
            // Centres the panel in the space below the logo. Example: logo 100 and panel 140 give
            // (420 >> 1) + 2 - 70 = 142.
            int y = ((320 + logoImage.getHeight() >> 1) + 2) - (panelHeight >> 1);
            drawPanel(graphics, y, panelHeight);
            if (screenId != 0) {
                menuFont.drawString(graphics, game.texts[titleId], 120, y, 17);
                y += menuFont.lineHeight;
                drawDivider(graphics, 120, y);
                y += menuFont.lineHeight >> 1;
            }
            int first = 0;
            int end = visibleRows;
            if (visibleRows < visibleCount) {
                // Keeps the selection near the middle of the window, clamped to the list ends.
                // Example: 10 rows, 6 visible, selection 9 gives max(9 - 3, 0) = 6, clamped to 4.
                if ((first = Math.max(selection - (visibleRows >> 1), 0)) > visibleCount - visibleRows) {
                    first = visibleCount - visibleRows;
                }
                end = Math.min(first + visibleRows, visibleCount);
            }
            if (visibleRows < visibleCount) {
                if (first > 0) {
                    if (inputDeadline > elapsedNow() && scrollDir == 2) {
                        scrollArrows.draw(graphics, 120, y, 0, 1, 17);
                    } else {
                        scrollArrows.draw(graphics, 120, y, 0, 0, 17);
                    }
                }
                // The arrow's height is skipped even when the up arrow is hidden, so rows do not
                // jump as the list scrolls.
                y += 2 + scrollArrows.height;
            }
            for (int i = first; i < end; i++) {
                String label = game.texts[menuItems[i]];
                // Appends the row's current setting, such as on/off, from optionValue.
                String text = new StringBuffer().append(label).append(optionValue(screenId, i)).toString();
                menuFont.measureWidth(text.toCharArray(), 0);
                TextRenderer font = menuFont;
                // The continue row (10) uses the accent font.
                if (menuItems[i] == 10) {
                    font = game.accentFont;
                }
                if (i == selection) {
                    GameState.setColor(graphics, Component.BOX_COLORS[1]);
                    // + binds before >>, so the bar is (2 * lineHeight) >> 1, one line tall; for
                    // example 20 + 20 >> 1 = 20.
                    graphics.fillRect(0, y, 240, menuFont.lineHeight + menuFont.lineHeight >> 1);
                }
                font.drawString(graphics, text, 120, y, 17);
                y += font.lineHeight;
            }
            if (first + visibleRows < visibleCount) {
                if (inputDeadline > elapsedNow() && scrollDir == 4) {
                    scrollArrows.draw(graphics, 120, y + 2, 1, 1, 17);
                } else {
                    scrollArrows.draw(graphics, 120, y + 2, 1, 0, 17);
                }
            }
        } else if (mode == 4) {
            int extra = (menuFont.lineHeight >> 1) * 3;
            if (visibleRows < visibleCount) {
                extra += (scrollArrows.height << 1) + 8;
            }
            int panelHeight = visibleRows * menuFont.lineHeight + extra + 10 + 4;
            // The score panel has no logo and is centred on 160.
            int top = 160 - (panelHeight >> 1);
            drawPanel(graphics, top, panelHeight);
            menuFont.drawString(graphics, game.texts[titleId], 120, top, 17);
            int dividerY = top + menuFont.lineHeight;
            drawDivider(graphics, 120, dividerY);
            int y = dividerY + (menuFont.lineHeight >> 1);
            // selection is the top row here, clamped so the last window is always full.
            int first = Math.min(selection, visibleCount - visibleRows);
            int end = Math.min(first + visibleRows, visibleCount);
            if (visibleRows < visibleCount) {
                if (first > 0) {
                    if (inputDeadline > elapsedNow() && scrollDir == 2) {
                        scrollArrows.draw(graphics, 120, y, 0, 1, 17);
                    } else {
                        scrollArrows.draw(graphics, 120, y, 0, 0, 17);
                    }
                }
                y += 2 + scrollArrows.height;
            }
            for (int i = first; i < end; i++) {
                // Name left-aligned at 24 and score right-aligned at 216 (anchor 24, TOP|RIGHT).
                game.font.drawString(graphics, game.texts[menuItems[i]], 24, y, 20);
                // A row's text id less 30 is its minigame's index, so a locked minigame shifts no
                // score.
                game.font.drawString(graphics, game.formatScore(game.profile.highScores[menuItems[i] - 30]), 216, y, 24);
                y += menuFont.lineHeight;
            }
            if (first + visibleRows < visibleCount) {
                if (inputDeadline > elapsedNow() && scrollDir == 4) {
                    scrollArrows.draw(graphics, 120, y + 2, 1, 1, 17);
                } else {
                    scrollArrows.draw(graphics, 120, y + 2, 1, 0, 17);
                }
            }
        } else if (mode == 1) {
            if (pageCount > 1) {
                // Multi-page text: a framed box, a 216-pixel clip at (12,6), and the whole text
                // drawn shifted up one pageHeight per page. Example: pageHeight 260 on page 2
                // draws from y 6 - 520.
                drawBox(graphics, 7, 1, 226, pageHeight + 10);
                graphics.setClip(12, 6, 216, pageHeight);
                game.font.drawString(graphics, pageText, 120, 6 - pageScroll * pageHeight, 17);
                graphics.setClip(0, 0, 240, 320);
            } else {
                // Single-page text is centred vertically in the area above the soft-key bar.
                int textHeight = game.font.textHeight(pageText.toCharArray());
                drawBox(graphics, 0, (320 - game.softKeyBar.height >> 1) - (textHeight >> 1) - 5, 240, textHeight + 10);
                game.font.drawString(graphics, pageText, 120, 320 - game.softKeyBar.height >> 1, 3);
            }
        } else if (mode == 3) {
            // Promo page: the description comes from text 115+type, and each part shows text 121
            // for the first link or 118+type for the info page or second link.
            char[] description = game.smallFont.wrap(game.texts[115 + menuItems[selection]], 236);
            int descriptionHeight = game.smallFont.textHeight(description);
            char[] title = menuFont.wrap(itemLabels[selection], 232 - (arrowSprite.frameWidth << 1));
            char[][] parts = new char[partFlags[selection].length][];
            int partsHeight = 0;
            for (int i = 0; i < partFlags[selection].length; i++) {
                if (partFlags[selection][i] == 1) {
                    parts[i] = menuFont.wrap(game.texts[121], 236);
                    partsHeight += menuFont.textHeight(parts[i]);
                } else if (partFlags[selection][i] == 2 || partFlags[selection][i] == 3) {
                    parts[i] = menuFont.wrap(game.texts[118 + menuItems[selection]], 236);
                    partsHeight += menuFont.textHeight(parts[i]);
                }
            }
            int titleHeight = menuFont.textHeight(title);
            int titleWidth = menuFont.measureWidth(title, 0);
            int totalHeight = titleHeight + descriptionHeight + partsHeight + 4;
            menuFont.drawString(graphics, game.texts[111], 120, 2, 17);
            // The title, description and parts are stacked as one block centred on y 160, under
            // the heading text 111.
            int y = 160 - (totalHeight >> 1);
            menuFont.drawChars(graphics, title, 120, y, 17);
            // Side arrows appear only with more than one promo; frames 1 and 3 are the lit
            // versions shown for 300 ms after a left or right press.
            if (game.promoCount > 1) {
                int leftX = 120 - (titleWidth >> 1) - 2;
                int rightX = 120 + (titleWidth >> 1) + 2;
                int arrowY = y + (titleHeight >> 1);
                if (inputDeadline > elapsedNow() && scrollDir == 2) {
                    arrowSprite.draw(graphics, leftX, arrowY, 1, 0, 10);
                } else {
                    arrowSprite.draw(graphics, leftX, arrowY, 0, 0, 10);
                }
                if (inputDeadline > elapsedNow() && scrollDir == 5) {
                    arrowSprite.draw(graphics, rightX, arrowY, 3, 0, 6);
                } else {
                    arrowSprite.draw(graphics, rightX, arrowY, 2, 0, 6);
                }
            }
            y += titleHeight + 2;
            game.smallFont.drawChars(graphics, description, 120, y, 17);
            y += descriptionHeight + 2;
            for (int i = 0; i < partFlags[selection].length; i++) {
                // The focused part gets a rounded highlight behind it.
                if (partIndex == i && parts[i] != null) {
                    GameState.setColor(graphics, 4499677);
                    graphics.fillRoundRect(2, y, 236, menuFont.textHeight(menuFont.wrap(new String(parts[i]), 236)), 25, 25);
                }
                if (parts[i] != null) {
                    menuFont.drawChars(graphics, parts[i], 120, y, 17);
                    y += menuFont.textHeight(parts[i]);
                }
            }
        } else if (mode == 2) {
            int contentHeight = logoImage.getHeight() + game.titleAnim.height + menuFont.lineHeight;
            // Centres the logo, title animation and prompt above the soft-key bar.
            int top = (320 - game.softKeyBar.height >> 1) - (contentHeight >> 1);
            int logoY = top;
            // During the 500 ms slide the logo moves from its centred spot up to 0. Example: top
            // 60 with 250 ms left gives 60 * 250 / 500 = 30.
            if (transitionEnd > 0L) {
                logoY = Math.max(top * (int) (transitionEnd - elapsedNow()) / 500, 0);
            }
            graphics.drawImage(logoImage, 120, logoY, 17);
            int y = top + logoImage.getHeight();
            game.titleAnim.draw(graphics, 120, y, game.titleAnim.frame, game.titleAnim.sequence, 17);
            y += game.titleAnim.height;
            // The press-a-key prompt (text 52) stays until the closing sequence 1 starts.
            if (game.titleAnim.sequence != 1) {
                drawBox(graphics, 0, y - 5, 240, menuFont.textHeight(game.texts[52].toCharArray()) + 10);
                menuFont.drawString(graphics, game.texts[52], 120, y, 17);
            }
        } else if (mode == 8) {
            GameState.setColor(graphics, 0);
            graphics.fillRect(0, 0, 240, 320);
            if (introStep >= 1) {
                // The marker shows from step 1, drawn bottom-centred (anchor 33) at its mover
                // position.
                markerSprite.draw(graphics, markerSprite.mover.x >> 8, markerSprite.mover.y >> 8, markerSprite.frame, 0, 33);
            }
            spinner.draw(graphics, 120, 160, spinner.frame, 0, 3);
            if (introStep == 3) {
                game.font.drawString(graphics, game.texts[53], 120, 320 - game.softKeyBar.height, 33);
            }
        } else if (mode == 6) {
            paintEditor(graphics);
        } else if (mode == 5) {
            paintStats(graphics);
        } else if (mode != 9) {
            if (mode == 7) {
                paintSlots(graphics);
            } else if (mode == 10) {
                paintJournal(graphics);
            }
        }
        // Branches leave narrowed clips, such as drawPanel's inner clip, so the full screen is
        // restored for whatever draws next.
        graphics.setClip(0, 0, 240, 320);
    }

    private String optionValue(int screenId, int row) {
        // Returns the setting text appended to option rows, or an empty string for other rows.
        String value = new String();
        switch (screenId) {
            case 3:
                switch (row) {
                    case 0:
                        // Sound 0 shows text 21 and sound 1 shows text 22.
                        value = new StringBuffer().append(value).append(game.texts[21 + game.profile.sound]).toString();
                        break;
                    case 1: {
                        // Volume 0, 1 and 2 show texts 21, 22 and 40.
                        int textId = 21;
                        if (game.profile.volume == 1) {
                            textId = 22;
                        } else if (game.profile.volume == 2) {
                            textId = 40;
                        }
                        value = new StringBuffer().append(value).append(game.texts[textId]).toString();
                        break;
                    }
                    case 13:
                        if (game.profile.language.equals("en")) {
                            value = new StringBuffer().append(value).append(game.texts[1]).toString();
                            break;
                        }
                        if (game.profile.language.equals("br")) {
                            value = new StringBuffer().append(value).append(game.texts[2]).toString();
                            break;
                        }
                        if (game.profile.language.equals("co")) {
                            value = new StringBuffer().append(value).append(game.texts[3]).toString();
                        }
                        break;
                    case 101: {
                        int textId = game.profile.vibration ? 22 : 21;
                        value = new StringBuffer().append(value).append(game.texts[textId]).toString();
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
            case 9:
                switch (row) {
                    case 3:
                        value = new StringBuffer().append(value).append(game.texts[21 + game.profile.sound]).toString();
                        break;
                    case 4: {
                        int textId = 21;
                        if (game.profile.volume == 1) {
                            textId = 22;
                        } else if (game.profile.volume == 2) {
                            textId = 40;
                        }
                        value = new StringBuffer().append(value).append(game.texts[textId]).toString();
                        break;
                    }
                    case 104: {
                        int textId = game.profile.vibration ? 22 : 21;
                        value = new StringBuffer().append(value).append(game.texts[textId]).toString();
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return value;
    }

    /** Draws a layered rounded box; a non-negative width also draws the rotating rays inside. */
    public static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        // Saves the caller's clip because clipRect below narrows it; the clip is restored on exit.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The sign of width carries the animation flag, and its absolute value is the real width.
        int animated = width >= 0 ? 1 : 0;
        int boxWidth = width < 0 ? -width : width;
        // Five fills, each inset one more pixel, stack BOX_COLORS[0] to [4] into a bevelled
        // border.
        for (int layer = 0; layer < 5; layer++) {
            GameState.setColor(graphics, Component.BOX_COLORS[layer]);
            graphics.fillRoundRect(x + layer, y + layer, boxWidth - (layer << 1), height - (layer << 1), 12, 12);
        }
        // Rays are clipped to the interior, 5 pixels in from the edge.
        graphics.clipRect(x + 5, y + 5, boxWidth - 10, height - 10);
        GameState.setColor(graphics, 4499677);
        if (animated != 0) {
            // Ten 18-degree rays 36 degrees apart turn one spacing per second, so the pattern
            // loops without a jump. Example: 500 ms into a second gives a start angle of 36 - 18 =
            // 18.
            int angle = 36 - (int) (elapsedNow() % 1000L) * 36 / 1000;
            for (int ray = 0; ray < 10; ray++) {
                // A ray crossing 360 is split in two. Example: start 350 gives overflow 8, drawn
                // as 0 to 8 plus 350 for 10 degrees.
                if (angle % 360 + 18 > 360) {
                    int overflow = angle % 360 + 18 - 360;
                    // The arc ellipse is twice the box size, centred on the box centre, so the
                    // rays fan out from the middle.
                    graphics.fillArc(x - (boxWidth >> 1), y - (height >> 1), boxWidth << 1, height << 1, 0, overflow);
                    graphics.fillArc(x - (boxWidth >> 1), y - (height >> 1), boxWidth << 1, height << 1, angle % 360, 18 - overflow);
                } else {
                    graphics.fillArc(x - (boxWidth >> 1), y - (height >> 1), boxWidth << 1, height << 1, angle % 360, 18);
                }
                angle += 36;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the menu panel, zooming it in through the steps of ZOOM_STEPS, and clips to its inside. */
    private void drawPanel(Graphics graphics, int top, int height) {
        // Converts the row area's top into the box top, moved up half a line so the highlight bars
        // sit inside.
        int y = top + 5 - (menuFont.lineHeight >> 1);
        int fullHeight = height - 2;
        // Fits the widest label plus 20 pixels, at least 140; options, pause and score panels use
        // a fixed 216.
        int width = Math.max(maxTextWidth, 120) + 20;
        if (screenId == 3 || screenId == 8 || screenId == 9 || screenId == 27) {
            width = 216;
        }
        if (zoomStep <= 3) {
            // Each zoom step targets ZOOM_STEPS[step][0] percent of full size over
            // ZOOM_STEPS[step][1] ms.
            width = Component.ZOOM_STEPS[zoomStep][0] * width / 100;
            height = Component.ZOOM_STEPS[zoomStep][0] * height / 100;
            if (transitionEnd > elapsedNow()) {
                int duration = Component.ZOOM_STEPS[zoomStep][1];
                // Linear interpolation from the step's start size. Example: start 0, target 220, a
                // 100 ms step with 40 ms gone gives 0 + 40 * 220 / 100 = 88.
                int elapsed = duration - (int) (transitionEnd - elapsedNow());
                width = Math.max(0, startWidth + elapsed * (width - startWidth) / Component.ZOOM_STEPS[zoomStep][1]);
                height = Math.max(0, startHeight + elapsed * (height - startHeight) / Component.ZOOM_STEPS[zoomStep][1]);
            } else {
                // When a step's time is up, this records a start size and begins the next step;
                // after step 3 the panel is drawn at full size.
                startWidth = Component.ZOOM_STEPS[zoomStep][0] * width / 100;
                startHeight = Component.ZOOM_STEPS[zoomStep][0] * height / 100;
                zoomStep++;
                if (zoomStep <= 3) {
                    transitionEnd = elapsedNow() + Component.ZOOM_STEPS[zoomStep][1];
                }
            }
        }
        // Centres the box at x 120 and on the middle of the unscaled height, so it grows from its
        // centre.
        graphics.setClip(120 - (width >> 1), y + (fullHeight >> 1) - (height >> 1), width, height);
        drawBox(graphics, 120 - (width >> 1), y + (fullHeight >> 1) - (height >> 1), width, height);
        // Leaves the clip on the panel's inside so the rows painted next cannot spill outside it.
        graphics.setClip(120 - (width >> 1) + 5, y + (fullHeight >> 1) - (height >> 1) + 5, width - 10, height - 10);
    }

    private static void drawDivider(Graphics graphics, int x, int y) {
        // A 121-pixel bar centred on x, drawn as an outer outline, an inner outline and a white
        // middle line.
        GameState.setColor(graphics, 7052519);
        graphics.drawRect(x - 60, y, 121, 4);
        GameState.setColor(graphics, 16777215);
        graphics.drawLine(x - 60, y + 2, x + 60, y + 2);
        GameState.setColor(graphics, 4883662);
        graphics.drawRect(x - 60, y + 1, 121, 2);
    }

    private void popState() {
        // Set before the rebuild so the open method called below skips pushState.
        restoring = true;
        int[] state = (int[]) stateStack.pop();
        // Mode 0 rebuilds the menu from its id, count, first text id and title.
        if (state[2] == 0) {
            openMenu(state[0], state[4], state[5], state[6]);
        } else if (state[2] == 7) {
            // Slot records restore the page and then the cursor, since layoutSlots itself resets
            // slotMode and the entry index.
            mode = 7;
            pageType = -1;
            screenId = 20;
            selection = state[1];
            layoutSlots();
            cursorRow = state[7];
            cursorCol = state[8];
        } else if (state[2] == 3) {
            // The promo list is rebuilt from scratch, so its part focus starts over.
            openPromoScreen();
        } else {
            // Any other mode is rebuilt as a text page from its id, text id and page type.
            openTextScreen(state[0], state[5], state[3]);
        }
        // Restored last because every open method resets selection to 0.
        selection = state[1];
    }

    private void loadVariantSprites() {
        // Loads the eight recolours for the current pose: pose 0 uses palettes 0 to 7, 1 uses 87
        // to 94, 2 uses 8 to 15, 3 uses 16 to 23, 4 uses 24 to 31 and 5 uses 32 to 39. Any other
        // pose leaves every entry null.
        variantSprites = new AnimatedSprite[8];
        if (actor.pose == 0) {
            for (int i = 0; i < 8; i++) {
                variantSprites[i] = new AnimatedSprite(89, 13, game.palette(0 + i));
                // Each sprite load advances the loading display by one step.
                game.loadingStep();
            }
            return;
        }
        if (actor.pose == 1) {
            for (int i = 0; i < 8; i++) {
                variantSprites[i] = new AnimatedSprite(89, 13, game.palette(87 + i));
                game.loadingStep();
            }
            return;
        }
        if (actor.pose == 2) {
            for (int i = 0; i < 8; i++) {
                variantSprites[i] = new AnimatedSprite(88, 12, game.palette(8 + i));
                game.loadingStep();
            }
            return;
        }
        if (actor.pose == 3) {
            for (int i = 0; i < 8; i++) {
                variantSprites[i] = new AnimatedSprite(90, 14, game.palette(16 + i));
                game.loadingStep();
            }
            return;
        }
        if (actor.pose == 4) {
            for (int i = 0; i < 8; i++) {
                variantSprites[i] = new AnimatedSprite(88, 12, game.palette(24 + i));
                game.loadingStep();
            }
            return;
        }
        if (actor.pose == 5) {
            for (int i = 0; i < 8; i++) {
                variantSprites[i] = new AnimatedSprite(88, 12, game.palette(32 + i));
                game.loadingStep();
            }
        }
    }

    private void loadBodySprites(int body, boolean allVariants) {
        // One sprite in the chosen palette is enough outside the body tab; the tab that browses
        // all eight body colours loads palettes 40 to 47.
        if (!allVariants) {
            bodySprites = new AnimatedSprite[1];
            bodySprites[0] = new AnimatedSprite(85, 9, game.palette(40 + body));
            return;
        }
        bodySprites = new AnimatedSprite[8];
        for (int i = 0; i < 8; i++) {
            bodySprites[i] = new AnimatedSprite(85, 9, game.palette(40 + i));
            game.loadingStep();
        }
    }

    private void loadFaceSprites(int face, boolean allVariants) {
        // Same as the body sprites, using face palettes 48 to 55.
        if (!allVariants) {
            faceSprites = new AnimatedSprite[1];
            faceSprites[0] = new AnimatedSprite(86, 10, game.palette(48 + face));
            return;
        }
        faceSprites = new AnimatedSprite[8];
        for (int i = 0; i < 8; i++) {
            faceSprites[i] = new AnimatedSprite(86, 10, game.palette(48 + i));
            game.loadingStep();
        }
    }

    private void loadGaitSprites() {
        game.loadingStep();
        // Males have two gait groups and females four, each group holding four recolours.
        // paintEditor indexes the array as gait * 4 + face variant; for example gait 2 with
        // variant 1 reads index 9.
        int groups = actor.female ? 4 : 2;
        int total = 4 * groups;
        // Clamps gait to the group count, so switching to male from gait 3 leaves gait 1.
        actor.gait = Math.min(groups - 1, actor.gait);
        gaitSprites = new AnimatedSprite[total];
        int index = 0;
        for (int i = 0; i < 4; i++) {
            gaitSprites[index] = new AnimatedSprite(87, 11, game.palette(56 + i));
            index++;
            game.loadingStep();
        }
        // Males add palettes 60 to 63 on sprite 91; females add 64 to 67, 95 to 98 and 81 to 84 on
        // sprite 92.
        if (!actor.female) {
            for (int i = 0; i < 4; i++) {
                gaitSprites[index] = new AnimatedSprite(91, 15, game.palette(60 + i));
                index++;
                game.loadingStep();
            }
            return;
        }
        for (int i = 0; i < 4; i++) {
            gaitSprites[index] = new AnimatedSprite(92, 16, game.palette(64 + i));
            index++;
            game.loadingStep();
        }
        for (int i = 0; i < 4; i++) {
            gaitSprites[index] = new AnimatedSprite(92, 16, game.palette(95 + i));
            index++;
            game.loadingStep();
        }
        for (int i = 0; i < 4; i++) {
            gaitSprites[index] = new AnimatedSprite(92, 16, game.palette(81 + i));
            index++;
            game.loadingStep();
        }
    }

    final void enterEditor() {
        // Loads every editor asset with a loading step between groups; actor must be set first.
        game.loadingStep();
        setBackground(82);
        game.loadingStep();
        costumeSprites = new AnimatedSprite[8];
        for (int i = 0; i < 8; i++) {
            costumeSprites[i] = new AnimatedSprite(84, 8, game.palette(68 + i));
            game.loadingStep();
        }
        loadVariantSprites();
        loadBodySprites(selectedBody, false);
        loadGaitSprites();
        loadFaceSprites(actor.faceType, false);
        game.loadingStep();
        tabIconSprite = new AnimatedSprite(93, 17);
        arrowSprite = new AnimatedSprite(94, 32);
        game.loadingStep();
        headSizeIcons = new AnimatedSprite(120, 30);
        bodySizeIcons = new AnimatedSprite(119, 29);
        toggleSprite = new AnimatedSprite(118, 28);
        game.loadingStep();
        genderSprite = new AnimatedSprite(116, 26);
        genderSpriteSelected = new AnimatedSprite(117, 27);
        game.loadingStep();
        cellHeight = 24;
        cellWidth = 24;
        // A fresh mover is not moving, so paintScreen starts the background scroll on the next
        // frame.
        backgroundMover = new Mover(0, 0);
        game.leftSoftKey = 0;
        game.rightSoftKey = 2;
        savedLeftKey = game.leftSoftKey;
        savedRightKey = game.rightSoftKey;
    }

    private void handleEditorKey(int key) {
        // The tab bar (row -1) reads grid row 0 only for the lookup; selections change only when
        // the cursor is on the grid.
        int row = cursorRow;
        if (cursorRow < 0) {
            row = 0;
        }
        int cell = menuGrid[row][cursorCol];
        if (cursorRow >= 0) {
            // Every key first stores the cell under the cursor as the working choice. Size cells
            // use column pairs, so for example column 2 on row 1 gives (2 >> 1) + 1 * 2 = 3.
            if (cell >= 0 && cell <= 7) {
                selectedCostume = cell - 0;
            } else if (cell >= 8 && cell <= 15) {
                selectedBody = cell - 8;
            } else if (cell >= 16 && cell <= 23) {
                selectedFace = cell - 16;
            } else if (cell >= 24 && cell <= 31) {
                selectedVariant = cell - 24;
            } else if (cell >= 32 && cell <= 35) {
                selectedFaceVariant = cell - 32;
            } else if (cell >= 37 && cell <= 40) {
                selectedBodySize = (cursorCol >> 1) + cursorRow * 2;
            } else if (cell >= 41 && cell <= 44) {
                selectedHeadSize = (cursorCol >> 1) + cursorRow * 2;
            }
        }
        // In name entry the digit keys type text and stop here.
        if (menuId == 11) {
            handleTextInput(key, 10);
            if (game.keyCode >= 48 && game.keyCode <= 57) {
                return;
            }
        }
        switch (key) {
            case -7:
                // Back while editing in game (outside the finish prompt) throws the changes away
                // and returns to the game.
                if (game.editingInGame && menuId != 10) {
                    restoreActorLook();
                    game.profile.save();
                    clearEditorSprites();
                    game.reloadMap(false);
                    System.gc();
                    game.state = 2;
                    game.nextState = 2;
                    return;
                }
                // Otherwise back steps to the previous sub-menu without committing.
                if (menuId - 1 >= 0) {
                    setMenu(menuId - 1, false);
                    return;
                }
                if (creatingSim) {
                    // Backing out of sub-menu 0 while creating either discards the new sim or
                    // restores the old look.
                    if (!actor.occupied) {
                        actor.reset();
                        game.profile.save();
                    } else {
                        restoreActorLook();
                    }
                    // popState rebuilds the load menu from the record under the slots and
                    // enterSlotScreen pushes it again, so the stack ends as it was on entry.
                    popState();
                    clearEditorSprites();
                    enterSlotScreen(false);
                    creatingSim = false;
                    return;
                }
                break;
            case -6:
            case 8:
                // Confirm finishes on the name screen or on the finish prompt in game. Key code 53
                // (the digit 5) is excluded from finishing because it types a character there.
                if (menuId == 11 && game.keyCode != 53 || menuId == 10 && game.editingInGame) {
                    if (menuId == 11) {
                        // Drops the trailing "_" placeholder; an empty name becomes the default
                        // text 43.
                        if (nameText.indexOf(95, 0) >= 0) {
                            nameText = nameText.substring(0, Math.max(nameText.length() - 1, 0));
                        }
                        if (nameText.compareTo("") == 0) {
                            actor.label = game.texts[43];
                        } else {
                            actor.label = nameText;
                        }
                    }
                    // A new sim is marked occupied, reloaded for the slot screen and saved before
                    // returning to the slots.
                    if (creatingSim) {
                        actor.occupied = true;
                        clearEditorSprites();
                        actor.load(game);
                        actor.play(9, -1);
                        game.profile.save();
                        enterSlotScreen(false);
                        creatingSim = false;
                        return;
                    }
                    // An in-game edit applies the actor as the player and returns to the game.
                    game.profile.save();
                    clearEditorSprites();
                    game.player = actor;
                    game.state = 2;
                    game.nextState = 2;
                    game.reloadMap(false);
                    return;
                }
                // Confirm anywhere else commits the choices and moves to the next sub-menu.
                setMenu(menuId + 1, true);
                break;
            case 1:
                if (menuId < 10) {
                    cursorRow--;
                    if (cursorRow < minRow) {
                        // Leaving the top row of a lower band moves to the band above. From a top
                        // band the cursor goes to the tab bar (-1), except in game, where no tab
                        // bar is drawn.
                        if (menuId != 0 && menuId != 2 && menuId != 4 && menuId != 6) {
                            setMenu(menuId - 1, false);
                            return;
                        }
                        if (game.editingInGame) {
                            cursorRow = 0;
                            return;
                        }
                        cursorRow = -1;
                        return;
                    }
                }
                break;
            case 2:
                if (menuId <= 10) {
                    if (cursorRow >= 0) {
                        scrollDir = key;
                        inputDeadline = elapsedNow() + 300L;
                        // Colour cells move one column and wrap to column 3.
                        if (cell < 36) {
                            cursorCol--;
                            if (cursorCol < 0) {
                                cursorCol = 3;
                                return;
                            }
                            break;
                        }
                        // Gender cells sit in columns 0 and 2, so left moves by 2 and wraps to 2;
                        // column 0 is male. Switching reloads the gait sprites, lifts male poses
                        // below 2 to 2 and reloads the pose recolours.
                        if (cell >= 45 && cell <= 46) {
                            cursorCol -= 2;
                            if (cursorCol < 0) {
                                cursorCol = 2;
                            }
                            actor.female = cursorCol != 0;
                            loadGaitSprites();
                            if (!actor.female && actor.pose < 2) {
                                actor.pose = 2;
                            }
                            loadVariantSprites();
                            return;
                        }
                        // Size buttons are two columns wide, so left moves by 2 and wraps to
                        // column 2.
                        if (cell >= 37 && cell <= 40) {
                            cursorCol -= 2;
                            if (cursorCol < 0) {
                                cursorCol = 2;
                                return;
                            }
                            break;
                        }
                        if (cell >= 41 && cell <= 44) {
                            cursorCol -= 2;
                            if (cursorCol < 0) {
                                cursorCol = 2;
                                return;
                            }
                            break;
                        }
                        // Pose steps down and skips 3, wrapping to 5 below 0 for females or below
                        // 2 for males. Example: female pose 4 goes to 2, and male pose 2 goes to
                        // 5.
                        if (cell == 47) {
                            actor.pose--;
                            if (actor.pose == 3) {
                                actor.pose--;
                            }
                            if (actor.female && actor.pose < 0 || !actor.female && actor.pose < 2) {
                                actor.pose = 5;
                            }
                            loadVariantSprites();
                            return;
                        }
                        // Gait wraps down to 3 for females or 1 for males.
                        if (cell == 48) {
                            actor.gait--;
                            if (actor.gait < 0) {
                                if (actor.female) {
                                    actor.gait = 3;
                                    return;
                                }
                                actor.gait = 1;
                                return;
                            }
                        }
                        break;
                    }
                    // On the tab bar, left selects the previous tab's first sub-menu; from the
                    // finish prompt it lands on tab 3.
                    menuTab--;
                    if (menuId == 10) {
                        menuTab = 3;
                    }
                    if (menuTab < 0) {
                        menuTab = 0;
                    }
                    switch (menuTab) {
                        case 0:
                            setMenu(0, false);
                            break;
                        case 1:
                            setMenu(2, false);
                            break;
                        case 2:
                            setMenu(4, false);
                            break;
                        case 3:
                            setMenu(6, false);
                            break;
                        default:
                            break;
                    }
                    cursorRow = -1;
                    return;
                }
                break;
            case 5:
                if (menuId <= 10) {
                    if (cursorRow >= 0) {
                        scrollDir = key;
                        inputDeadline = elapsedNow() + 300L;
                        // Colour cells move right and wrap to column 0.
                        if (cell < 36) {
                            cursorCol++;
                            cursorCol %= 4;
                            return;
                        }
                        if (cell >= 45 && cell <= 46) {
                            cursorCol += 2;
                            cursorCol %= 4;
                            actor.female = cursorCol != 0;
                            loadGaitSprites();
                            if (!actor.female && actor.pose < 2) {
                                actor.pose = 2;
                            }
                            loadVariantSprites();
                            return;
                        }
                        if (cell >= 37 && cell <= 40) {
                            cursorCol += 2;
                            cursorCol %= 4;
                            return;
                        }
                        if (cell >= 41 && cell <= 44) {
                            cursorCol += 2;
                            cursorCol %= 4;
                            return;
                        }
                        // Pose steps up and skips 3. Females wrap 5 to 0; males wrap from 6 to 2.
                        // Example: male pose 5 goes to 2.
                        if (cell == 47) {
                            actor.pose++;
                            if (actor.pose == 3) {
                                actor.pose++;
                            }
                            if (actor.female) {
                                actor.pose %= 6;
                            } else if (actor.pose >= 6) {
                                actor.pose = 2;
                            }
                            loadVariantSprites();
                            return;
                        }
                        if (cell == 48) {
                            if (actor.female) {
                                actor.gait++;
                                actor.gait %= 4;
                                return;
                            }
                            actor.gait++;
                            actor.gait %= 2;
                            return;
                        }
                        break;
                    }
                    // On the tab bar, right past tab 3 opens the finish prompt (sub-menu 10).
                    menuTab++;
                    switch (menuTab) {
                        case 0:
                            setMenu(0, false);
                            break;
                        case 1:
                            setMenu(2, false);
                            break;
                        case 2:
                            setMenu(4, false);
                            break;
                        case 3:
                            setMenu(6, false);
                            break;
                        default:
                            menuTab = 3;
                            setMenu(10, false);
                            break;
                    }
                    cursorRow = -1;
                    return;
                }
                break;
            case 6:
                if (menuId < 10) {
                    cursorRow++;
                    // Moving down from the tab bar jumps to the band's first row.
                    while (cursorRow < minRow) {
                        cursorRow++;
                    }
                    if (cursorRow > maxRow) {
                        // Past the band's last row, bands 0, 2, 4, 6, 7 and 8 continue into the
                        // next band; bands 1, 3, 5 and 9 stay on their last row.
                        if (menuId != 1 && menuId != 3 && menuId != 5 && menuId != 9) {
                            setMenu(menuId + 1, false);
                            return;
                        }
                        cursorRow--;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Multi-tap name entry on the number keys; "_" marks the character being cycled. */
    public final void handleTextInput(int action, int maxLength) {
        // Once 1000 ms pass with no key (action 0), the cycled character is accepted by appending
        // a new "_" placeholder; charIndex -1 marks that the character was accepted.
        long now = elapsedNow();
        if (now >= nameDeadline && action == 0 && charIndex != -1 && nameText.length() < maxLength) {
            charIndex = -1;
            nameText = new StringBuffer().append(nameText).append("_").toString();
            game.lastKey = 0;
        }
        if (game.keyCode >= 48 && game.keyCode <= 57) {
            int digit = game.keyCode - 48;
            if (charIndex == -1) {
                charIndex = 0;
            }
            // Pressing the same key again moves to its next character, wrapping around its list.
            if (game.lastKey == game.keyCode) {
                charIndex++;
                charIndex %= game.keyChars[digit].length;
            } else {
                charIndex = 0;
                // A different key starts a new character by adding a placeholder unless one is
                // already there. At maxLength no placeholder is added, so the new key overwrites
                // the last character.
                if (nameText.length() < maxLength && nameText.indexOf(95, 0) < 0) {
                    nameText = new StringBuffer().append(nameText).append("_").toString();
                }
            }
            // Removes the placeholder or the character being cycled, which the chosen character
            // then replaces. Example: "b" then key 3 gives "b_", then "b", then "bd".
            if (nameText.length() > 0) {
                nameText = nameText.substring(0, nameText.length() - 1);
            }
            nameText = new StringBuffer().append(nameText).append(game.keyChars[digit][charIndex]).toString();
            nameDeadline = now + 1000L;
            game.lastKey = game.keyCode;
            return;
        }
        // Left or the clear key (-8) deletes one character, or two when a placeholder trails, so
        // "ab_" becomes "a". A lone placeholder is left in place.
        if ((action == 2 || game.keyCode == -8) && nameText.compareTo("") != 0) {
            if (nameText.length() > 1) {
                charIndex = 0;
                int removed = 1;
                if (nameText.indexOf(95, 0) >= 0) {
                    removed = 2;
                }
                nameText = nameText.substring(0, nameText.length() - removed);
            } else if (nameText.indexOf(95, 0) < 0) {
                nameText = "";
            }
            game.lastKey = 0;
            nameDeadline = now + 1000L;
        }
    }

    private void paintEditor(Graphics graphics) {
        // Preview at (32,118): a pedestal, then costume, gait, pose and body layers, with the face
        // on top.
        drawPedestal(graphics, 32, 104 + (costumeSprites[selectedCostume].height >> 1), costumeSprites[selectedCostume].frameWidth, 14, 4, 4233488, 557585);
        costumeSprites[selectedCostume].draw(graphics, 32, 118, 0, 0, 3);
        gaitSprites[actor.gait * 4 + selectedFaceVariant].draw(graphics, 32, 118, 0, 0, 3);
        variantSprites[selectedVariant].draw(graphics, 32, 118, 0, 0, 3);
        if (menuTab == 1) {
            // Female sprites use the second half of the frames. Example: frameCount 8 with size 1
            // draws frame 5 for a female and frame 1 for a male.
            bodySprites[selectedBody].draw(graphics, 32, 118, actor.female ? selectedBodySize + (bodySprites[0].frameCount >> 1) : selectedBodySize, 0, 3);
        } else {
            bodySprites[0].draw(graphics, 32, 118, actor.female ? selectedBodySize + (bodySprites[0].frameCount >> 1) : selectedBodySize, 0, 3);
        }
        if (menuTab == 2) {
            faceSprites[selectedFace].draw(graphics, 32, 118, actor.female ? selectedHeadSize + (faceSprites[0].frameCount >> 1) : selectedHeadSize, 0, 3);
        } else {
            faceSprites[0].draw(graphics, 32, 118, actor.female ? selectedHeadSize + (faceSprites[0].frameCount >> 1) : selectedHeadSize, 0, 3);
        }
        // Grid backdrop: 108 by 134 at (64,51), around a 4 by 5 grid of 24-pixel cells that starts
        // at (69,56).
        drawBox(graphics, 64, 51, 108, 134);
        if (menuId < 10) {
            int tabX = 30;
            if (!game.editingInGame) {
                // Tab bar, hidden when editing in game. The current tab is yellow while the cursor
                // is on the bar and green while it is in the grid; the other tabs are dull.
                for (int tab = 0; tab < tabIconSprite.frameCount; tab++) {
                    int fillColor;
                    int edgeColor;
                    int innerColor;
                    if (menuTab == tab && cursorRow >= 0) {
                        fillColor = 1285120;
                        edgeColor = 3784202;
                        innerColor = 4194118;
                    } else if (menuTab == tab && cursorRow < 0) {
                        fillColor = 16776960;
                        edgeColor = 13418496;
                        innerColor = 5821918;
                    } else {
                        fillColor = 52736;
                        edgeColor = 4980561;
                        innerColor = 99840;
                    }
                    int shadowColor = 2781215;
                    int left = tabX - 19;
                    GameState.setColor(graphics, 73728);
                    graphics.fillArc(left - 1, 3, 40, 30, 0, 360);
                    GameState.setColor(graphics, shadowColor);
                    graphics.fillArc(left + 3, 7, 38, 28, 0, 360);
                    GameState.setColor(graphics, edgeColor);
                    graphics.fillArc(left, 4, 38, 28, 0, 360);
                    GameState.setColor(graphics, fillColor);
                    graphics.fillArc(left + 1, 5, 36, 26, 0, 360);
                    GameState.setColor(graphics, innerColor);
                    graphics.fillArc(left + 2, 6, 34, 24, 0, 360);
                    tabIconSprite.draw(graphics, tabX, 0, 0 + tab, 0, 17);
                    tabX += 60;
                }
            }
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    int cell = -1;
                    switch (menuTab) {
                        case 0:
                            cell = Component.COSTUME_GRID[row][col];
                            break;
                        case 1:
                            cell = Component.BODY_GRID[row][col];
                            break;
                        case 2:
                            cell = Component.FACE_GRID[row][col];
                            break;
                        case 3:
                            cell = Component.STYLE_GRID[row][col];
                            break;
                        default:
                            break;
                    }
                    if (cell != -1) {
                        // Cell centre. Example: column 2, row 1 gives x 69 + 48 + 12 = 129 and y
                        // 56 + 24 + 12 = 92.
                        int x = 69 + col * cellWidth + (cellWidth >> 1);
                        int y = 56 + row * cellHeight + (cellHeight >> 1);
                        boolean focused = row == cursorRow && col == cursorCol;
                        if (cell == 49) {
                            drawGroupFrame(graphics, x, y);
                        }
                        // Swatches outline the focused cell and the actor's current value.
                        if (cell >= 0 && cell <= 7) {
                            drawSwatch(graphics, x, y, Component.COSTUME_COLORS[cell - 0], focused, actor.costume == cell - 0);
                        } else if (cell >= 16 && cell <= 23) {
                            drawSwatch(graphics, x, y, Component.FACE_COLORS[cell - 16], focused, actor.faceType == cell - 16);
                        } else if (cell >= 8 && cell <= 15) {
                            drawSwatch(graphics, x, y, Component.BODY_COLORS[cell - 8], focused, actor.bodyType == cell - 8);
                        } else if (cell >= 24 && cell <= 31) {
                            // Pose swatch colours depend on the pose: 0, 1 and 4 use ALT_COLORS,
                            // and the others use VARIANT_COLORS.
                            switch (actor.pose) {
                                case 0:
                                case 1:
                                case 4:
                                    drawSwatch(graphics, x, y, Component.ALT_COLORS[cell - 24], focused, actor.bodyVariant == cell - 24);
                                    break;
                                default:
                                    drawSwatch(graphics, x, y, Component.VARIANT_COLORS[cell - 24], focused, actor.bodyVariant == cell - 24);
                                    break;
                            }
                        } else if (cell >= 32 && cell <= 35) {
                            // Face-variant colours depend on the gait and, for gaits 1 to 3, on
                            // gender.
                            switch (actor.gait) {
                                case 0:
                                    drawSwatch(graphics, x, y, Component.GAIT_COLORS[cell - 32], focused, actor.faceVariant == cell - 32);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (actor.female) {
                                        drawSwatch(graphics, x, y, Component.FEMALE_GAIT_COLORS[cell - 32], focused, actor.faceVariant == cell - 32);
                                        break;
                                    }
                                    drawSwatch(graphics, x, y, Component.MALE_GAIT_COLORS[cell - 32], focused, actor.faceVariant == cell - 32);
                                    break;
                                default:
                                    drawSwatch(graphics, x, y, Component.ALT_COLORS[cell - 32], focused, actor.faceVariant == cell - 32);
                                    break;
                            }
                        } else {
                            switch (cell) {
                                case 36:
                                    // Each half of the arrow pair lights for 300 ms after a press
                                    // in its direction on this row.
                                    if (cursorRow == row) {
                                        if (inputDeadline > elapsedNow() && scrollDir == 2) {
                                            arrowSprite.draw(graphics, x, y, 1, 0, 3);
                                        } else {
                                            arrowSprite.draw(graphics, x, y, 0, 0, 3);
                                        }
                                    } else {
                                        arrowSprite.draw(graphics, x, y, 0, 0, 3);
                                    }
                                    if (cursorRow == row && inputDeadline > elapsedNow() && scrollDir == 5) {
                                        arrowSprite.draw(graphics, x + arrowSprite.frameWidth, y, 3, 0, 3);
                                        break;
                                    }
                                    arrowSprite.draw(graphics, x + arrowSprite.frameWidth, y, 2, 0, 3);
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                    // Size buttons are drawn half a cell right because each spans
                                    // two columns; focused beats chosen, which beats idle.
                                    if (!focused) {
                                        if (actor.bodySize == cell - 37) {
                                            drawButton(graphics, x + (cellWidth >> 1), y, true, false);
                                        } else {
                                            drawButton(graphics, x + (cellWidth >> 1), y, false, false);
                                        }
                                    } else {
                                        drawButton(graphics, x + (cellWidth >> 1), y, true, true);
                                    }
                                    bodySizeIcons.draw(graphics, x + (cellWidth >> 1), y, cell - 37, 0, 3);
                                    break;
                                case 41:
                                case 42:
                                case 43:
                                case 44: {
                                    // Female head icons use the second half of the frames.
                                    int frameOffset = actor.female ? headSizeIcons.frameCount >> 1 : 0;
                                    if (!focused) {
                                        if (actor.headSize == cell - 41) {
                                            drawButton(graphics, x + (cellWidth >> 1), y, true, false);
                                        } else {
                                            drawButton(graphics, x + (cellWidth >> 1), y, false, false);
                                        }
                                    } else {
                                        drawButton(graphics, x + (cellWidth >> 1), y, true, true);
                                    }
                                    headSizeIcons.draw(graphics, x + (cellWidth >> 1), y, cell - 41 + frameOffset, 0, 3);
                                    break;
                                }
                                case 45:
                                case 46:
                                    if (focused) {
                                        genderSpriteSelected.draw(graphics, x + (cellWidth >> 1), y + (cellHeight >> 1), cell - 45, 0, 3);
                                        break;
                                    }
                                    genderSprite.draw(graphics, x + (cellWidth >> 1), y + (cellHeight >> 1), cell - 45, 0, 3);
                                    break;
                                case 47:
                                case 48:
                                    // Pose and gait toggles light when the cursor is anywhere on
                                    // their row.
                                    if (cursorRow != row) {
                                        drawButton(graphics, x + (cellWidth >> 1), y, false, false);
                                    } else {
                                        drawButton(graphics, x + (cellWidth >> 1), y, true, true);
                                    }
                                    toggleSprite.draw(graphics, x + (cellWidth >> 1), y, cell - 47, 0, 3);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            return;
        }
        // Name entry shows prompt 42 and the name typed so far.
        if (menuId == 11) {
            menuFont.drawChars(graphics, menuFont.wrap(game.texts[42], 98), 118, 84, 3);
            game.font.drawChars(graphics, game.font.wrap(nameText, 94), 118, 140, 3);
            return;
        }
        // The finish prompt (sub-menu 10) shows text 48.
        menuFont.drawChars(graphics, menuFont.wrap(game.texts[48], 94), 118, 118, 3);
    }

    private void drawGroupFrame(Graphics graphics, int x, int y) {
        // Draws yellow bars with dark edges across the top and bottom of a four-cell strip.
        int left = x - (cellWidth >> 1);
        int top = y - (cellHeight >> 1);
        GameState.setColor(graphics, 2789059);
        graphics.fillRect(left + 1, top + 1, cellWidth * 4 - 2, 5);
        GameState.setColor(graphics, 16769280);
        graphics.fillRect(left + 2, top + 2, cellWidth * 4 - 4, 3);
        GameState.setColor(graphics, 2789059);
        graphics.fillRect(left + 1, top + cellHeight - 5 - 2, cellWidth * 4 - 2, 5);
        GameState.setColor(graphics, 16769280);
        graphics.fillRect(left + 2, top + cellHeight - 5 - 1, cellWidth * 4 - 4, 3);
    }

    private static void drawSwatch(Graphics graphics, int x, int y, int color, boolean focused, boolean chosen) {
        // A light 16 by 18 border, the colour fill, then a three-outline frame: yellow when
        // focused, green when chosen, with focus winning.
        GameState.setColor(graphics, 16764490);
        graphics.fillRoundRect(x - 8, y - 9, 16, 18, 5, 5);
        GameState.setColor(graphics, color);
        graphics.fillRoundRect(x - 8 + 1, y - 9 + 1, 14, 16, 5, 5);
        int outerColor = -1;
        int middleColor = -1;
        int innerColor = -1;
        if (focused) {
            outerColor = 13418496;
            middleColor = 16773120;
            innerColor = 2055550;
        } else if (chosen) {
            outerColor = 2781215;
            middleColor = 316064;
            innerColor = 4390728;
        }
        if (outerColor != -1) {
            GameState.setColor(graphics, outerColor);
            graphics.drawRect(x - 8 - 1 + 1, y - 9 - 1, 15, 19);
            graphics.drawRect(x - 8 - 1, y - 9 - 1 + 1, 17, 17);
            GameState.setColor(graphics, middleColor);
            graphics.drawRect(x - 8 - 0, y - 9 - 0, 15, 17);
            GameState.setColor(graphics, innerColor);
            graphics.drawRect(x - 8 - -1, y - 9 - -1, 13, 15);
        }
    }

    final void setMenu(int menuId, boolean commit) {
        // Sets the row band, puts the cursor on the actor's current value, then commits or reloads
        // the working choices and picks the tab's grid.
        switch (menuId) {
            case 0:
                minRow = 0;
                maxRow = 0;
                if (actor.female) {
                    cursorCol = 2;
                } else {
                    cursorCol = 0;
                }
                cursorRow = minRow;
                menuTab = 0;
                break;
            case 1:
                minRow = 3;
                maxRow = 4;
                // Colour bands hold four per row. Example: costume 5 gives column 1 on row 3 + 1 =
                // 4.
                cursorCol = 0 + actor.costume % 4;
                cursorRow = minRow + actor.costume / 4;
                menuTab = 0;
                break;
            case 2:
                minRow = 0;
                maxRow = 1;
                // Size bands hold two per row in columns 0 and 2. Example: size 3 gives column 2
                // on row 1.
                cursorCol = 0 + (selectedBodySize % 2 << 1);
                cursorRow = 0 + selectedBodySize / 2;
                menuTab = 1;
                // Entering the body tab loads all eight body colours for the live preview.
                loadBodySprites(selectedBody, true);
                break;
            case 3:
                minRow = 3;
                maxRow = 4;
                cursorCol = 0 + actor.bodyType % 4;
                cursorRow = minRow + actor.bodyType / 4;
                menuTab = 1;
                if (bodySprites.length == 1) {
                    loadBodySprites(selectedBody, true);
                }
                break;
            case 4:
                minRow = 0;
                maxRow = 1;
                cursorCol = 0 + (selectedHeadSize % 2 << 1);
                cursorRow = 0 + selectedHeadSize / 2;
                menuTab = 2;
                loadFaceSprites(selectedFace, true);
                break;
            case 5:
                minRow = 3;
                maxRow = 4;
                cursorCol = 0 + actor.faceType % 4;
                cursorRow = minRow + actor.faceType / 4;
                menuTab = 2;
                if (faceSprites.length == 1) {
                    loadFaceSprites(selectedFace, true);
                }
                break;
            case 6:
                minRow = 0;
                maxRow = 0;
                cursorCol = 0;
                cursorRow = minRow;
                menuTab = 3;
                break;
            case 7:
                minRow = 1;
                maxRow = 2;
                cursorCol = 0 + actor.bodyVariant % 4;
                cursorRow = minRow + actor.bodyVariant / 4;
                menuTab = 3;
                break;
            case 8:
                minRow = 3;
                maxRow = 3;
                cursorCol = 0;
                cursorRow = minRow;
                menuTab = 3;
                break;
            case 9:
                minRow = 4;
                maxRow = 4;
                cursorCol = 0 + actor.faceVariant % 4;
                cursorRow = minRow + actor.faceVariant / 4;
                menuTab = 3;
                break;
            case 11:
                nameText = "";
                nameDeadline = 0L;
                charIndex = 0;
                // falls through: the name screen also hides the cursor
            case 10:
                cursorRow = -1;
                break;
            default:
                break;
        }
        this.menuId = menuId;
        // Commit copies the working choices to the actor. Leaving the body or face tab forward
        // shrinks its sprites back to the chosen colour.
        if (commit) {
            if (menuId == 4) {
                loadBodySprites(selectedBody, false);
            }
            if (menuId == 6) {
                loadFaceSprites(selectedFace, false);
            }
            actor.costume = selectedCostume;
            actor.bodyType = selectedBody;
            actor.faceType = selectedFace;
            actor.bodyVariant = selectedVariant;
            actor.faceVariant = selectedFaceVariant;
            actor.bodySize = selectedBodySize;
            actor.headSize = selectedHeadSize;
        } else {
            // Going back reloads the working choices from the actor, dropping uncommitted picks.
            selectedCostume = actor.costume;
            selectedBody = actor.bodyType;
            selectedFace = actor.faceType;
            selectedVariant = actor.bodyVariant;
            selectedFaceVariant = actor.faceVariant;
            selectedBodySize = actor.bodySize;
            selectedHeadSize = actor.headSize;
            if (menuId == 0 || menuId == 4 || menuId == 1) {
                loadBodySprites(selectedBody, false);
            }
            if (menuId == 2 || menuId == 6 || menuId == 3) {
                loadFaceSprites(selectedFace, false);
            }
        }
        switch (menuTab) {
            case 0:
                menuGrid = Component.COSTUME_GRID;
                return;
            case 1:
                menuGrid = Component.BODY_GRID;
                return;
            case 2:
                menuGrid = Component.FACE_GRID;
                return;
            case 3:
                menuGrid = Component.STYLE_GRID;
                break;
            default:
                break;
        }
    }

    private void clearEditorSprites() {
        // Saves, then nulls every sprite slot and icon so their images can be collected; the
        // arrays themselves are kept.
        game.profile.save();
        for (int i = 0; i < costumeSprites.length; i++) {
            costumeSprites[i] = null;
        }
        for (int i = 0; i < bodySprites.length; i++) {
            bodySprites[i] = null;
        }
        for (int i = 0; i < variantSprites.length; i++) {
            variantSprites[i] = null;
        }
        for (int i = 0; i < gaitSprites.length; i++) {
            gaitSprites[i] = null;
        }
        for (int i = 0; i < faceSprites.length; i++) {
            faceSprites[i] = null;
        }
        tabIconSprite = null;
        arrowSprite = null;
        genderSprite = null;
        genderSpriteSelected = null;
        headSizeIcons = null;
        bodySizeIcons = null;
        toggleSprite = null;
    }

    private void handleMapKey(int key) {
        // Map tab input.
        markerSprite.update(elapsedNow());
        if (fromMenu) {
            // From a menu, confirm or back returns to the game through resumeState, unless a
            // message is showing, in which case it only closes the message.
            if (key == 8 || key == -7) {
                if (pendingMessage == -1) {
                    game.state = 2;
                    game.nextState = 3;
                    game.reloadMap(true);
                    game.leftSoftKey = -1;
                    game.rightSoftKey = -1;
                    game.resumeState(game.mapReturnState);
                    return;
                }
                pendingMessage = -1;
                return;
            }
        } else {
            game.leftSoftKey = -1;
            // From gameplay, back returns to the game, and the key still goes through the switch
            // below.
            if (key == -7) {
                game.leftSoftKey = 5;
                game.rightSoftKey = 6;
                game.state = 2;
                game.nextState = 3;
                game.reloadMap(true);
            }
        }
        switch (key) {
            case 1: {
                // Up moves focus to the previous area and skips hidden or undiscovered ones;
                // areaIds are 1-based. When a full cycle finds none, focus becomes -1.
                focusIndex--;
                if (focusIndex < 0) {
                    focusIndex = areaSprite.frameCount - 1;
                }
                int tries;
                for (tries = 0; (game.areas[AreaTable.areaIds[focusIndex] - 1].hidden || !game.areas[AreaTable.areaIds[focusIndex] - 1].discovered) && tries < areaSprite.frameCount; tries++) {
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = areaSprite.frameCount - 1;
                    }
                }
                if (tries == areaSprite.frameCount) {
                    focusIndex = -1;
                }
                return;
            }
            case 6: {
                // Down does the same going forward.
                focusIndex++;
                focusIndex %= areaSprite.frameCount;
                int tries;
                for (tries = 0; (game.areas[AreaTable.areaIds[focusIndex] - 1].hidden || !game.areas[AreaTable.areaIds[focusIndex] - 1].discovered) && tries < areaSprite.frameCount; tries++) {
                    focusIndex++;
                    focusIndex %= areaSprite.frameCount;
                }
                if (tries == areaSprite.frameCount) {
                    focusIndex = -1;
                }
                return;
            }
            case 8:
                // Confirm travels to the focused area. Areas 8, 9 and 13 are on map 186 and all
                // the others on map 48, and the map reloads only when it changes.
                if (focusIndex >= 0) {
                    game.state = 2;
                    game.nextState = 3;
                    int areaId = AreaTable.areaIds[focusIndex];
                    if (AreaTable.areaIds[focusIndex] != 8 && AreaTable.areaIds[focusIndex] != 9 && AreaTable.areaIds[focusIndex] != 13) {
                        game.pendingEvents.removeAllElements();
                        game.reloadMap(false);
                        game.mapId = 48;
                        game.mapVariant = 48;
                        game.spawnPoint = null;
                        game.unloadMap();
                        game.initMap();
                        game.spawnDir = 2;
                        game.spawnStep = 0;
                        game.loadObjects();
                        game.loadSprites();
                    } else if (game.mapId != 186) {
                        game.pendingEvents.removeAllElements();
                        game.reloadMap(false);
                        game.mapId = 186;
                        game.mapVariant = 81;
                        game.spawnPoint = null;
                        game.unloadMap();
                        game.initMap();
                        game.spawnDir = 2;
                        game.spawnStep = 0;
                        game.loadObjects();
                        game.loadSprites();
                    } else {
                        game.reloadMap(true);
                    }
                    // Spawns at the area's entry, or at the target of its first link, whose third
                    // value is a 1-based entry index with a sign.
                    LevelInfo entry = game.findEntry(areaId);
                    game.transitioning = false;
                    if (0 < entry.links.size()) {
                        short[] link = (short[]) entry.links.elementAt(0);
                        entry = (LevelInfo) game.entries.elementAt(Math.abs(link[2]) - 1);
                    }
                    game.player.mover.startSteps(entry.x, entry.y, 2, 0);
                    game.warped = true;
                    game.spawnPoint = entry;
                    game.prepareArea();
                    // Centres the camera on the player, clamped to the map. Example: player x 500
                    // with maxCameraX 800 gives 380.
                    game.cameraX = Math.min(Math.max((game.player.mover.x >> 8) - 120, 0), game.maxCameraX);
                    game.cameraY = Math.min(Math.max((game.player.mover.y >> 8) - 213, 0), game.maxCameraY);
                    game.camera.x = game.cameraX << 8;
                    game.camera.y = game.cameraY << 8;
                    game.lastAction = 0;
                    // Renders once into the buffer so the new area is ready on the next frame.
                    game.render(game.buffer.getGraphics());
                }
                break;
            default:
                break;
        }
    }

    private void layoutSlots() {
        // Resets the slot screen to its entry list and places the current page's six sims.
        slotMode = 3;
        entryIndex = 0;
        setBackground(82);
        nameBarImage = GameState.loadImage(155);
        for (int i = 0; i < 6; i++) {
            game.profile.sims[i].loaded = false;
        }
        for (int i = 0; i < 6; i++) {
            int slot = selection * 6 + i;
            Actor sim = game.profile.sims[slot];
            int areaHeight = 320 - game.softKeyBar.height - nameBarImage.getHeight() - 14;
            int row = i / 3;
            // Three columns at 60, 120 and 180 and two rows at half and all of the area height
            // under the name bar. Example: bar 20 and area 200 give y 120 and 220.
            int x = 240 * (i % 3 + 1) / 4;
            int y = nameBarImage.getHeight() + areaHeight * (row + 1) / 2;
            game.loadingStep();
            sim.mover.x = x << 8;
            sim.mover.y = y << 8;
            // Target equals position, so the sims stand still until a page turn.
            sim.mover.targetX = sim.mover.x;
            sim.mover.targetY = sim.mover.y;
            // Only occupied sims that are not yet loaded are loaded, and they start idle (sequence
            // 1).
            if (sim.occupied && !sim.loaded) {
                sim.load(game);
                sim.play(1, -1);
            }
        }
    }

    private void handleSlotKey(int key) {
        long now = elapsedNow();
        // Entry list phase (slotMode 3).
        if (slotMode == 3) {
            switch (key) {
                case -7:
                    releaseSlotImages();
                    setBackground(82);
                    popState();
                    break;
                case -6:
                case 8:
                case 53:
                    // The new-game entry makes a random sim, rerolling while pose is 3, puts it in
                    // the first free slot named with text 43 and starts the game with nextState 0.
                    if (entryIndex == newGameItem) {
                        releaseSlotImages();
                        game.profile.saveName = "";
                        game.player = game.createSim();
                        while (game.player.pose == 3) {
                            game.player = game.createSim();
                        }
                        if (game.spriteMode == 0) {
                            game.player.load(game);
                            game.player.unload();
                        }
                        for (int i = 0; i < game.profile.sims.length; i++) {
                            if (game.profile.sims[i].occupied) {
                                continue;
                            }
                            game.profile.sims[i] = game.player;
                            game.profile.sims[i].occupied = true;
                            game.player.label = game.texts[43];
                            game.profile.save();
                            break;
                        }
                        game.state = 2;
                        game.nextState = 0;
                        return;
                    }
                    // Other entries close the list and start browsing; key is cleared so the same
                    // press is not handled again below.
                    slotMode = 0;
                    key = 0;
                    break;
                case 1:
                    // Up and down move through the entries with wrap.
                    entryIndex--;
                    if (entryIndex < 0) {
                        entryIndex = menuEntries.size() - 1;
                    }
                    break;
                case 6:
                    entryIndex++;
                    entryIndex %= menuEntries.size();
                    break;
                default:
                    break;
            }
        }
        // slotMode 0 browses; modes 1 and 2 only wait for the walking to finish.
        if (slotMode != 1 && slotMode != 2) {
            if (slotMode == 0) {
                for (int i = 0; i < 6; i++) {
                    Actor sim = game.profile.sims[i];
                    sim.update(now);
                    if (sim.loaded) {
                        // The focused sim plays sequence 9, and the others go back to idle once
                        // their sequence 9 has ended.
                        int focusedSlot = selection * 6 + cursorRow * 3 + cursorCol;
                        if (i == focusedSlot && sim.bodySprite.sequence != 9) {
                            sim.play(9, -1);
                        }
                        if (i != focusedSlot && sim.bodySprite.sequence == 9 && sim.bodySprite.ended) {
                            sim.play(1, -1);
                        }
                    }
                }
                int turnPage = 0;
                switch (key) {
                    case -7:
                        // Back turns to the previous page, or on page 0 reopens the entry list
                        // over the sims.
                        if (selection > 0) {
                            pendingSelection = selection - 1;
                            turnPage = 1;
                            scrollToRight = 0;
                            break;
                        }
                        enterSlotScreen(true);
                        break;
                    case -6:
                    case 8:
                    case 53:
                        if (cursorRow >= 0) {
                            // Confirm on a sim acts by the chosen entry. Play starts the game with
                            // nextState 0 after the new-game row and 1 otherwise; delete resets
                            // the slot but keeps its mover so it stays in place.
                            int slot = selection * 6 + cursorCol + cursorRow * 3;
                            actor = game.profile.sims[slot];
                            if (entryIndex == playItem && actor.occupied) {
                                releaseSlotImages();
                                game.player = actor;
                                game.state = 2;
                                if (lastEntry == newGameRow) {
                                    game.nextState = 0;
                                    break;
                                }
                                game.nextState = 1;
                                break;
                            }
                            if (entryIndex == deleteItem && actor.occupied) {
                                Mover position = game.profile.sims[slot].mover;
                                game.profile.sims[slot].reset();
                                game.profile.sims[slot].mover = position;
                                game.profile.save();
                                break;
                            }
                            // Create opens the editor on this slot, snapshotting the look so back
                            // can undo it.
                            if (entryIndex == createItem) {
                                mode = 6;
                                pageType = -1;
                                screenId = 16;
                                saveActorLook();
                                creatingSim = true;
                                releaseSlotImages();
                                enterEditor();
                                setMenu(0, false);
                            }
                            break;
                        }
                        // Confirm on the page header turns to the pending page in its direction.
                        if (pendingSelection > selection) {
                            turnPage = 1;
                            scrollToRight = 1;
                            break;
                        }
                        if (pendingSelection < selection) {
                            turnPage = 1;
                            scrollToRight = 0;
                        }
                        break;
                    case 1:
                    case 50:
                        // Up reaches row 0 at most.
                        if (cursorRow > 0 && cursorRow > -1) {
                            pendingSelection = selection;
                            cursorRow--;
                        }
                        break;
                    case 2:
                    case 52:
                        // Left past column 0 turns to the previous page, if there is one.
                        if (cursorRow >= 0 && --cursorCol < 0) {
                            cursorCol = 0;
                            if (selection > 0) {
                                pendingSelection = selection - 1;
                                turnPage = 1;
                                scrollToRight = 0;
                            }
                            break;
                        }
                        // On the header, left moves the pending page back one.
                        if (cursorRow < 0 && pendingSelection > 0) {
                            pendingSelection--;
                        }
                        break;
                    case 5:
                    case 54:
                        if (cursorRow >= 0 && ++cursorCol >= 3) {
                            cursorCol = 2;
                            if (selection < 0) {
                                pendingSelection = selection + 1;
                                turnPage = 1;
                                scrollToRight = 1;
                            }
                            break;
                        }
                        if (cursorRow < 0 && pendingSelection < 0) {
                            pendingSelection++;
                        }
                        break;
                    case 6:
                    case 56:
                        // Down reaches row 1 at most.
                        if (cursorRow < 1) {
                            cursorRow++;
                        }
                        break;
                    default:
                        break;
                }
                // A page turn sends the loaded sims on this page walking off the side away from
                // the new page: sequence 6 leaving left, or 4 leaving right.
                if (turnPage != 0) {
                    slotMode = 2;
                    for (int i = 0; i < 6; i++) {
                        int slot = selection * 6 + i;
                        Actor sim = game.profile.sims[slot];
                        if (sim.occupied && sim.loaded) {
                            if (scrollToRight == 1) {
                                sim.mover.startSteps(-sim.bodySprite.width, sim.mover.y >> 8, 0, 1000);
                                sim.play(6, -1);
                            } else {
                                sim.mover.startSteps(240 + sim.bodySprite.width, sim.mover.y >> 8, 0, 1000);
                                sim.play(4, -1);
                            }
                        }
                    }
                }
            }
        } else {
            // Walk phases: stopped sims go idle, and when none is moving the phase ends.
            int stillMoving = 0;
            for (int i = 0; i < 6; i++) {
                Actor sim = game.profile.sims[i];
                sim.update(now);
                if (sim.loaded) {
                    if (sim.mover.moving) {
                        stillMoving = 1;
                    } else if (sim.bodySprite.sequence != 1) {
                        sim.play(1, -1);
                    }
                }
            }
            if (stillMoving == 0) {
                if (slotMode == 1) {
                    slotMode = 0;
                } else if (slotMode == 2) {
                    // After the walk-off, the old sims are unloaded and the new page's sims load
                    // off-screen on the side they enter from, then walk to their places.
                    selection = pendingSelection;
                    for (int i = 0; i < 6; i++) {
                        game.profile.sims[i].unload();
                    }
                    System.gc();
                    for (int i = 0; i < 6; i++) {
                        int slot = selection * 6 + i;
                        Actor sim = game.profile.sims[slot];
                        int areaHeight = 320 - headerSprite.height - game.softKeyBar.height - nameBarImage.getHeight();
                        int row = i / 3;
                        int x = 240 * (i % 3 + 1) / 4;
                        int y = headerSprite.height + nameBarImage.getHeight() + areaHeight * (row + 1) / 2;
                        sim.mover.x = x << 8;
                        sim.mover.y = y << 8;
                        if (sim.occupied && !sim.loaded) {
                            game.loadingStep();
                            sim.load(game);
                            if (scrollToRight == 1) {
                                // Off-screen start 240 pixels from the target; << binds after +,
                                // so this is (240 + x) << 8. Example: x 60 starts at 300 from the
                                // right or -180 from the left.
                                sim.mover.x = 240 + x << 8;
                                sim.play(6, -1);
                            } else {
                                sim.mover.x = -(240 - x << 8);
                                sim.play(4, -1);
                            }
                            sim.mover.startSteps(x, y, 0, 1000);
                        }
                    }
                    slotMode = 1;
                }
            }
        }
        // Soft keys are refreshed after every key, so they always match the phase.
        updateSlotKeys();
    }

    private void updateSlotKeys() {
        // Both keys are hidden during walks.
        game.leftSoftKey = -1;
        game.rightSoftKey = -1;
        switch (slotMode) {
            case 0:
                // While browsing, confirm is shown on the header only when another page is
                // pending, on the create entry always, and on a sim only when it is occupied.
                if (cursorRow < 0) {
                    if (selection != pendingSelection) {
                        game.leftSoftKey = 0;
                    }
                } else if (entryIndex == createItem) {
                    game.leftSoftKey = 0;
                } else {
                    int slot = selection * 6 + cursorCol + cursorRow * 3;
                    Actor sim = game.profile.sims[slot];
                    if (sim.occupied) {
                        game.leftSoftKey = 0;
                    }
                }
                game.rightSoftKey = 2;
                break;
            case 3:
                game.leftSoftKey = 0;
                game.rightSoftKey = 2;
                return;
            default:
                break;
        }
    }

    private void buildSlotMenu() {
        // Entry list by case. Example: from the new-game row with two sims the entries are play 0,
        // new game 1, create 2 and delete 3; from the load row with sims they are create 0 and
        // delete 1.
        int occupiedCount = 0;
        for (int i = 0; i < game.profile.sims.length; i++) {
            if (game.profile.sims[i].occupied) {
                occupiedCount++;
            }
        }
        deleteItem = -1;
        newGameItem = -1;
        createItem = -1;
        playItem = -1;
        menuEntries = new Vector();
        int index = 0;
        if (occupiedCount > 0 && lastEntry != loadRow) {
            menuEntries.addElement(new Integer(108));
            playItem = 0;
            index++;
        }
        // Choosing the new-game row also clears the save name.
        if (lastEntry == newGameRow) {
            game.profile.saveName = "";
            menuEntries.addElement(new Integer(107));
            newGameItem = index;
            index++;
        }
        createItem = index;
        menuEntries.addElement(new Integer(109));
        index++;
        if (occupiedCount > 0) {
            deleteItem = index;
            menuEntries.addElement(new Integer(110));
        }
        // The panel is sized to the widest entry.
        maxTextWidth = 0;
        for (int i = 0; i < menuEntries.size(); i++) {
            maxTextWidth = Math.max(menuFont.measureWidth(game.texts[((Integer) menuEntries.elementAt(i)).intValue()].toCharArray(), 0), maxTextWidth);
        }
    }

    private void paintSlots(Graphics graphics) {
        // Focused slot within the page, matching the 3-per-row layout.
        int focusedSlot = cursorRow * 3 + cursorCol;
        for (int i = 0; i < 6; i++) {
            Actor sim = game.profile.sims[selection * 6 + i];
            // The focused sim's pedestal is orange only while browsing.
            boolean highlighted = i == focusedSlot && cursorRow >= 0 && slotMode == 0;
            int topColor = highlighted ? 15785472 : 1008919;
            int sideColor = highlighted ? 9013375 : 83207;
            drawPedestal(graphics, sim.mover.x >> 8, (sim.mover.y >> 8) - 7, 40, 8, 6, topColor, sideColor);
            sim.draw(graphics, sim.mover.x >> 8, sim.mover.y >> 8, 33);
            if (sim.loaded && i == focusedSlot) {
                // The name bar is stitched from quarter slices of the bar image
                int segment = nameBarImage.getWidth() >> 2;
                int nameWidth = game.font.measureWidth(sim.label.toCharArray(), 0);
                // The name bar is built from the image's four slices: slice 0 as the left cap,
                // slice 1 repeated across the name, slice 3 as the right cap, and slice 2 over the
                // centre.
                int left = (sim.mover.x >> 8) - (nameWidth >> 1) - segment;
                int barY = (sim.mover.y >> 8) - sim.bodySprite.height;
                graphics.setClip(left, 0, segment, 320);
                graphics.drawImage(nameBarImage, left, barY, 6);
                for (int x = left + segment; x <= (sim.mover.x >> 8) + (nameWidth >> 1); x += segment) {
                    graphics.setClip(x, 0, segment, 320);
                    graphics.drawImage(nameBarImage, x - segment, barY, 6);
                }
                int right = (sim.mover.x >> 8) + (nameWidth >> 1);
                graphics.setClip(right, 0, segment, 320);
                graphics.drawImage(nameBarImage, right - segment * 3, barY, 6);
                int middle = (sim.mover.x >> 8) - (segment >> 1);
                graphics.setClip(middle, 0, segment, 320);
                graphics.drawImage(nameBarImage, middle - (segment << 1), barY, 6);
                graphics.setClip(0, 0, 240, 320);
                int textOffset = 0;
                // Fonts shorter than 20 pixels are nudged down 2 pixels to sit in the bar.
                if (game.font.lineHeight < 20) {
                    textOffset = 2;
                }
                game.font.drawString(graphics, sim.label, sim.mover.x >> 8, barY - (nameBarImage.getHeight() >> 1) + textOffset, 17);
            }
        }
        // The entry list is drawn over the sims in a centred zooming panel.
        if (slotMode == 3) {
            int listHeight = menuEntries.size() * menuFont.lineHeight;
            int y = 160 - (listHeight >> 1);
            drawPanel(graphics, y, listHeight + 10 + 4);
            for (int i = 0; i < menuEntries.size(); i++) {
                TextRenderer font = menuFont;
                if (i == entryIndex) {
                    font = selectedFont;
                    GameState.setColor(graphics, Component.BOX_COLORS[1]);
                    graphics.fillRect(0, y, 240, menuFont.lineHeight + menuFont.lineHeight >> 1);
                }
                font.drawString(graphics, game.texts[((Integer) menuEntries.elementAt(i)).intValue()], 120, y, 17);
                y += menuFont.lineHeight;
            }
        }
    }

    private void releaseSlotImages() {
        // Drops the slot images and unloads the first six sims before forcing a collection.
        headerSprite = null;
        nameBarImage = null;
        for (int i = 0; i < 6; i++) {
            game.profile.sims[i].unload();
        }
        System.gc();
    }

    private void paintStats(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // Header and table heights are fixed by line spacing so the two boxes can be centred
        // together above the soft-key bar.
        int headerHeight = menuFont.lineSpacing + 10;
        int tableHeight = menuFont.lineSpacing * 6 + 12 + 4 + 10;
        int top = (320 - game.softKeyBar.height >> 1) - (tableHeight + 2 + headerHeight >> 1);
        int rowHeight = menuFont.lineSpacing;
        int y = Math.max(0, top);
        drawBox(graphics, 0, y, 240, headerHeight);
        // The save name may be wider than 226 pixels, so it scrolls inside a clipped strip.
        menuFont.setText(game.profile.saveName, 226);
        graphics.setClip(7, y + 5, 226, headerHeight - 10);
        menuFont.drawScrolling(graphics, game.profile.saveName, 120, y + 5, 17);
        graphics.setClip(0, 0, 240, 320);
        int tableTop = y + (headerHeight + 2);
        drawBox(graphics, 0, tableTop, 240, tableHeight);
        tableTop += 7;
        menuFont.drawString(graphics, game.texts[137], 120, tableTop, 17);
        // Counts as found/total: areas against totalAreas, items of 11, photos of 10 and secrets
        // of 5.
        int row = tableTop + (rowHeight + 4);
        menuFont.drawString(graphics, game.texts[136], 9, row, 20);
        menuFont.drawString(graphics, new StringBuffer().append(game.visitedAreas).append("/").append(game.totalAreas).toString(), 231, row, 24);
        row += rowHeight;
        menuFont.drawString(graphics, game.texts[139], 9, row, 20);
        menuFont.drawString(graphics, new StringBuffer().append(game.foundItems).append("/").append(11).toString(), 231, row, 24);
        row += rowHeight;
        menuFont.drawString(graphics, game.texts[134], 9, row, 20);
        menuFont.drawString(graphics, new StringBuffer().append(game.foundPhotos).append("/").append(10).toString(), 231, row, 24);
        row += rowHeight;
        actor.draw(graphics, 120, row + 8, 33);
        menuFont.drawString(graphics, game.texts[135], 9, row, 20);
        menuFont.drawString(graphics, new StringBuffer().append(game.foundSecrets).append("/").append(5).toString(), 231, row, 24);
        row += rowHeight + 4;
        // Completion is everything found over everything available. Example: totalAreas 14 with 20
        // found gives 2000 / 40 = 50.
        int percent = (game.visitedAreas + game.foundItems + game.foundPhotos + game.foundSecrets) * 100 / (game.totalAreas + 11 + 10 + 5);
        menuFont.drawString(graphics, new StringBuffer().append(game.texts[138]).append(percent).append("/100%").toString(), 120, row, 17);
    }

    private void paintJournal(Graphics graphics) {
        GameState.setColor(graphics, 0);
        graphics.fillRect(0, 0, 240, 320);
        paintTabBar(graphics);
        paintPanelFrame(graphics);
        // Map tab or one of four 62-pixel-row lists.
        switch (tabIndex) {
            case 0:
                paintMap(graphics);
                break;
            case 1:
            case 2:
            case 3:
            case 4: {
                // Counts the rows each list will show, for the scroll bar and for the drawing loop
                // below.
                int count = 0;
                if (tabIndex == 1) {
                    count = itemEntryCount;
                } else if (tabIndex == 3) {
                    count = catchEntryCount;
                } else if (tabIndex == 4) {
                    for (int i = 0; i < game.questOrder.size(); i++) {
                        int questId = ((Integer) game.questOrder.elementAt(i)).intValue();
                        if (game.quests[questId].textId > -1 && game.quests[questId].active) {
                            count++;
                        }
                    }
                } else if (tabIndex == 2) {
                    for (int i = 0; i < game.areas.length; i++) {
                        if (!game.areas[i].hidden && game.areas[i].discovered && AreaTable.areaOrder[i] >= 0) {
                            count++;
                        }
                    }
                }
                // The loop below runs until shown reaches count, so count must equal the rows its
                // branch finds, or the loop runs past the data.
                visibleCount = count;
                int listHeight = count * 62;
                // Scrolling lifts the list by 62 pixels per row, and row text is vertically
                // centred 32 pixels below each row top.
                int listTop = 31 - 62 * scrollRow;
                int y = listTop + 30 + 2;
                int viewHeight = screenHeight - 31;
                drawScrollBar(graphics, 204, 31, viewHeight);
                // Rows are clipped to the area beside the scroll bar and under the tabs.
                graphics.setClip(14, 31, 190, viewHeight);
                int shown = 0;
                int index = 0;
                while (shown < count) {
                    GameState.setColor(graphics, 16754085);
                    graphics.drawLine(28, listTop, 28, listTop + listHeight);
                    GameState.setColor(graphics, 9756415);
                    graphics.drawLine(25, y + 30, 215, y + 30);
                    if (tabIndex == 1) {
                        // Items start at inventory index 12. Entry 11 is listed as item 50 with
                        // its stack count instead of the raw amount.
                        if (index < game.inventory.length && game.inventory[index] > 0 && index >= 12) {
                            int item = index - 12;
                            int amount = game.inventory[index];
                            if (AreaTable.itemSlots[item] != -1) {
                                if (item == 11) {
                                    item = 50;
                                    amount = game.itemStacks[11][0][1];
                                }
                                int slot = AreaTable.itemSlots[item];
                                game.smallFont.drawChars(graphics, game.smallFont.wrap(game.texts[game.itemTextIds[slot]], 154), 31, y, 6);
                                game.smallFont.drawString(graphics, new StringBuffer().append(" x").append(Integer.toString(amount)).toString(), 204, y, 10);
                                y += 62;
                                shown++;
                            }
                        }
                    } else if (tabIndex == 2) {
                        // Areas show only discovered, visible and listed ones, each with a rating
                        // bar.
                        if (!game.areas[index].hidden && game.areas[index].discovered && AreaTable.areaOrder[index] >= 0) {
                            game.smallFont.drawString(graphics, game.texts[game.areas[index].nameId], 31, y, 6);
                            game.smallFont.measureWidth(game.texts[game.areas[index].nameId].toCharArray(), 0);
                            drawRatingBar(graphics, index, y);
                            graphics.setClip(14, 31, 190, screenHeight - 31);
                            y += 62;
                            shown++;
                        }
                    } else if (tabIndex == 4) {
                        int questId = ((Integer) game.questOrder.elementAt(index)).intValue();
                        if (game.quests[questId].textId > -1 && game.quests[questId].active) {
                            game.smallFont.drawChars(graphics, game.font.wrap(game.texts[game.quests[questId].textId], 173), 31, y, 6);
                            shown++;
                            y += 62;
                        }
                    } else {
                        // Catch rows use text 77+index and show size and count right-aligned once
                        // something was caught.
                        game.smallFont.drawChars(graphics, game.smallFont.wrap(game.texts[77 + index], 60), 31, y, 6);
                        if (game.profile.catchRecords[index][0] > 0) {
                            game.smallFont.drawString(graphics, new StringBuffer().append("x").append(Integer.toString(game.profile.catchRecords[index][1])).toString(), 204, y, 40);
                            game.smallFont.drawString(graphics, new StringBuffer().append(Integer.toString(game.profile.catchRecords[index][0])).append(game.texts[91]).toString(), 204, y, 24);
                        }
                        shown++;
                        y += 62;
                    }
                    index++;
                }
                break;
            }
            default:
                break;
        }
        // The message box sits above the soft-key bar over everything else.
        if (pendingMessage >= 0) {
            graphics.setClip(0, 0, 240, 320);
            char[] message = game.font.wrap(game.texts[pendingMessage], 195);
            int boxHeight = game.font.textHeight(message) + 10 + 4;
            drawBox(graphics, 15, 320 - game.softKeyBar.height - boxHeight, 210, boxHeight);
            game.font.drawChars(graphics, message, 120, 320 - game.softKeyBar.height - (boxHeight >> 1), 3);
        }
    }

    private void paintPanelFrame(Graphics graphics) {
        // Pale rounded panel under the tabs with a white list area inside.
        GameState.setColor(graphics, 14006670);
        graphics.fillRoundRect(0, 30, 240, 290, 10, 10);
        GameState.setColor(graphics, 16777215);
        graphics.fillRect(25, 31, 190, 289 - game.softKeyBar.height);
    }

    private void paintTabBar(Graphics graphics) {
        // Five tabs centred; the fifth appears only when extraTabEnabled.
        int tabWidth = tabSprite.frameWidth + 4;
        int x = 120 - (5 * tabWidth + 16 >> 1);
        for (int tab = 0; tab < 5; tab++) {
            if (tab != 4 || game.extraTabEnabled) {
                graphics.setClip(x, 0, tabWidth + 4, 30);
                GameState.setColor(graphics, tab == tabIndex ? 14006670 : 8743230);
                graphics.fillRoundRect(x + 2, 2, tabWidth, 30, 6, 6);
                // The active tab joins the panel by filling its base, with black side edges.
                if (tab == tabIndex) {
                    graphics.fillRect(x, 24, tabWidth + 4, 6);
                    GameState.setColor(graphics, 0);
                    graphics.fillRoundRect(x, 0, 2, 30, 10, 10);
                    graphics.fillRoundRect(x + 2 + tabWidth, 0, 2, 30, 10, 10);
                    graphics.setClip(0, 0, 240, 320);
                }
                tabSprite.draw(graphics, x + 2 + (tabWidth >> 1), 4, tab, 0, 17);
                x += tabWidth + 4;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawRatingBar(Graphics graphics, int area, int y) {
        // Four nested rounded bars make the trough.
        GameState.setColor(graphics, 13484544);
        graphics.fillRoundRect(140, y - 9 + 0, 64, 18, 10, 10);
        GameState.setColor(graphics, 15594758);
        graphics.fillRoundRect(141, y - 9 + 1, 62, 16, 10, 10);
        GameState.setColor(graphics, 13484544);
        graphics.fillRoundRect(142, y - 9 + 2, 60, 14, 10, 10);
        GameState.setColor(graphics, 5378064);
        graphics.fillRoundRect(143, y - 9 + 3, 58, 12, 10, 10);
        if (game.areas[area].rating > 0) {
            GameState.setColor(graphics, 16720690);
            // Fill grows 19 pixels per rating point up to 3, so a full bar is 57 + 1 = 58 pixels,
            // the trough's inner width.
            int fill = Math.min(3, game.areas[area].rating) * 19;
            int barWidth = fill + 1;
            graphics.fillRoundRect(143, y - 9 + 3, barWidth, 12, 10, 10);
            GameState.setColor(graphics, 16676736);
            graphics.fillRoundRect(145, y - 9 + 3 + 2, barWidth - 4, 3, 10, 10);
        }
    }

    private void drawScrollBar(Graphics graphics, int x, int y, int height) {
        int hiddenRows;
        // Drawn only when rows are hidden. The track splits into one step per scroll position and
        // the thumb is one step tall.
        if ((hiddenRows = visibleCount - visibleRows) > 0) {
            int track = height - 4 - (scrollArrows.height << 1);
            // Example: height 200 with arrows 10 gives a 176-pixel track; 3 hidden rows give steps
            // of 44 with no slack.
            int step = track / (hiddenRows + 1);
            int slack = track - step * (hiddenRows + 1);
            int trackLength = track - slack;
            int top = y + 2 + scrollArrows.height + (slack >> 1);
            int left = x + 2;
            GameState.setColor(graphics, 11184810);
            graphics.fillRect(left + (scrollArrows.frameWidth >> 1) - 1, top, 2, trackLength);
            GameState.setColor(graphics, 15594758);
            graphics.fillRect(left + (scrollArrows.frameWidth >> 1) - 4, top + step * scrollRow, 8, step);
            GameState.setColor(graphics, 0);
            graphics.drawRect(left + (scrollArrows.frameWidth >> 1) - 4, top + step * scrollRow, 7, step - 1);
            if (inputDeadline > elapsedNow() && scrollDir == 2) {
                // The up arrow is bottom-anchored above the track (anchor 36) and the down arrow
                // top-anchored below it (anchor 20); each lights for 300 ms after scrolling.
                scrollArrows.draw(graphics, left, top, 0, 1, 36);
            } else {
                scrollArrows.draw(graphics, left, top, 0, 0, 36);
            }
            if (inputDeadline > elapsedNow() && scrollDir == 4) {
                scrollArrows.draw(graphics, left, top + trackLength, 1, 1, 20);
                return;
            }
            scrollArrows.draw(graphics, left, top + trackLength, 1, 0, 20);
        }
    }

    final void saveActorLook() {
        // Snapshots every look field plus the name so restoreActorLook can undo an edit.
        savedCostume = actor.costume;
        savedBodyType = actor.bodyType;
        savedFaceType = actor.faceType;
        savedBodyVariant = actor.bodyVariant;
        savedFaceVariant = actor.faceVariant;
        savedPose = actor.pose;
        savedGait = actor.gait;
        savedBodySize = actor.bodySize;
        savedHeadSize = actor.headSize;
        savedFemale = actor.female;
        savedLabel = actor.label;
    }

    private void restoreActorLook() {
        // Puts back the snapshot from saveActorLook.
        actor.costume = savedCostume;
        actor.bodyType = savedBodyType;
        actor.faceType = savedFaceType;
        actor.bodyVariant = savedBodyVariant;
        actor.faceVariant = savedFaceVariant;
        actor.pose = savedPose;
        actor.gait = savedGait;
        actor.bodySize = savedBodySize;
        actor.headSize = savedHeadSize;
        actor.female = savedFemale;
        actor.label = savedLabel;
    }

    private void handleJournalKey(int key) {
        long now = elapsedNow();
        // Journal soft keys: back only.
        game.leftSoftKey = -1;
        game.rightSoftKey = 2;
        screenHeight = 320 - game.softKeyBar.height;
        // Left and right switch tabs unless a message is showing or the map came from a menu.
        // Right stops at tab 3 without the extra tab.
        if ((tabIndex != 0 || !fromMenu) && pendingMessage == -1) {
            switch (key) {
                case 2:
                    tabIndex = Math.max(0, tabIndex - 1);
                    visibleCount = 0;
                    scrollRow = 0;
                    break;
                case 5:
                    if (!game.extraTabEnabled && tabIndex == 3) {
                        return;
                    }
                    tabIndex = Math.min(4, tabIndex + 1);
                    visibleCount = 0;
                    scrollRow = 0;
                    break;
                default:
                    break;
            }
        }
        // The map tab has its own input handler.
        if (tabIndex == 0) {
            handleMapKey(key);
            return;
        }
        // Held keys scroll one row per 500 ms, with bits 2 and 4 of keyState for up and down.
        if ((game.keyState & 2) != 0 && scrollRow > 0 && now > nextScroll) {
            scrollRow--;
            nextScroll = now + 500L;
            scrollDir = 2;
            inputDeadline = now + 300L;
        }
        // Rows that fit, less one. Example: height 280 gives 280 / 62 - 1 = 3.
        visibleRows = screenHeight / 62 - 1;
        if ((game.keyState & 4) != 0 && scrollRow < visibleCount - visibleRows && now > nextScroll) {
            scrollRow++;
            nextScroll = now + 500L;
            scrollDir = 4;
            inputDeadline = now + 300L;
        }
        // Back, or confirm while a message is showing, closes the journal and returns to the game.
        if (key == -7 || pendingMessage >= 0 && game.lastAction == 8) {
            pendingMessage = -1;
            game.leftSoftKey = 5;
            game.rightSoftKey = 6;
            game.state = 2;
            game.nextState = 3;
            game.reloadMap(true);
        }
    }

    private void paintMap(Graphics graphics) {
        // mapIndex selects the region-table column for map 48 or 186; on any other map the player
        // marker is not drawn.
        int mapIndex = -1;
        if (game.mapId == 48) {
            mapIndex = 0;
        } else if (game.mapId == 186) {
            mapIndex = 1;
        }
        // Draws every layer frame of the map sprite, centred.
        for (int layer = 0; layer < mapSprite.frameCount; layer++) {
            mapSprite.draw(graphics, 120, 160, layer, 0, 3);
        }
        int nameWidth = game.font.stringWidth(game.profile.saveName);
        int nameX = 120 - (nameWidth >> 1);
        int anchor = 6;
        // A name too wide to centre is right-anchored at the soft key's left edge.
        if (nameX + nameWidth > 240 - game.softKeyBar.frameWidth) {
            nameX = 240 - game.softKeyBar.frameWidth;
            anchor = 10;
        }
        game.font.drawString(graphics, game.profile.saveName, nameX, 320 - (game.softKeyBar.height >> 1), anchor);
        // Area overlays are drawn unless hidden; the focused area uses frame row 1.
        for (int i = 0; i < areaSprite.frameCount; i++) {
            if (!game.areas[AreaTable.areaIds[i] - 1].hidden) {
                int frameRow = 0;
                if (i == focusIndex) {
                    frameRow = 1;
                }
                areaSprite.draw(graphics, 120, 160, i, frameRow, 3);
            }
        }
        if (game.showMarkers) {
            // Unvisited markers, other than type 68, are drawn as a thick red X at their position
            // scaled from the 8-pixel-tile marker map to the map sprite. A marker counts as
            // visited when a record for map 186 has its coordinates.
            for (int i = 0; i < game.markers.size(); i++) {
                LevelInfo marker = (LevelInfo) game.markers.elementAt(i);
                int visited = 0;
                for (int j = 0; j < game.visitedMarkers.size(); j++) {
                    int[] entry = (int[]) game.visitedMarkers.elementAt(j);
                    if (186 == entry[0] && marker.x == entry[1] && marker.y == entry[2]) {
                        visited = 1;
                    }
                }
                if (marker.type != 68 && visited == 0) {
                    GameState.setColor(graphics, 16711680);
                    int size = areaSprite.regionTable[2][0] >> 1;
                    int x = mapSprite.regionTable[5][1] + 120 - (mapSprite.frameWidth >> 1) - (size >> 1) + marker.x * mapSprite.regionTable[2][1] / (game.markerMapWidth * 8);
                    int y = mapSprite.regionTable[4][1] + 160 - (mapSprite.height >> 1) - (size >> 1) + marker.y * mapSprite.regionTable[3][1] / (game.markerMapHeight * 8);
                    graphics.drawLine(x - (size >> 1), y - (size >> 1), x + (size >> 1), y + (size >> 1));
                    graphics.drawLine(x - (size >> 1) - 1, y - (size >> 1), x + (size >> 1) - 1, y + (size >> 1));
                    graphics.drawLine(x - (size >> 1) - 2, y - (size >> 1), x + (size >> 1) - 2, y + (size >> 1));
                    graphics.drawLine(x + (size >> 1), y - (size >> 1), x - (size >> 1), y + (size >> 1));
                    graphics.drawLine(x + (size >> 1) - 1, y - (size >> 1), x - (size >> 1) - 1, y + (size >> 1));
                    graphics.drawLine(x + (size >> 1) - 2, y - (size >> 1), x - (size >> 1) - 2, y + (size >> 1));
                }
            }
        }
        int playerX = 0;
        int playerY = 0;
        int onMap = 0;
        if (game.mapId == 48 || game.mapId == 186) {
            onMap = 1;
            // Cell mapIndex of the sprite's regionTable holds the map's offset and size for map 48 or 186.
            playerX = mapSprite.regionTable[5][mapIndex] + (game.player.mover.x >> 8) * mapSprite.regionTable[2][mapIndex] / (game.mapWidth * 8);
            // Scales the player's pixel position against the map's tile size. Example: region
            // width 100 on a 50-tile map (400 pixels) puts x 200 at 50 plus the region offset.
            playerY = mapSprite.regionTable[4][mapIndex] + (game.player.mover.y >> 8) * mapSprite.regionTable[3][mapIndex] / (game.mapHeight * 8);
        }
        if (onMap != 0) {
            markerSprite.draw(graphics, 120 - (mapSprite.frameWidth >> 1) + playerX, 160 - (mapSprite.height >> 1) + playerY, markerSprite.frame, 0, 33);
        }
    }

    private static void drawPedestal(Graphics graphics, int x, int y, int width, int capHeight, int depth, int topColor, int sideColor) {
        // Draws a cylinder whose top ellipse is centred on y and whose base lies depth pixels
        // lower. Example: cap 8, depth 6 gives the base ellipse at y+2, the body from y to y+6 and
        // the top at y-4.
        int baseOffset = depth - (capHeight >> 1);
        GameState.setColor(graphics, sideColor);
        graphics.fillArc(x - (width >> 1), y + baseOffset, width, capHeight, 0, 360);
        int bodyOffset = baseOffset - (depth - (capHeight >> 1));
        graphics.fillRect(x - (width >> 1), y + bodyOffset, width, depth);
        int topOffset = bodyOffset - (capHeight >> 1);
        GameState.setColor(graphics, topColor);
        graphics.fillArc(x - (width >> 1), y + topOffset, width, capHeight, 0, 360);
    }

    private static void drawButton(Graphics graphics, int x, int y, boolean active, boolean focused) {
        // 34 by 20 button: yellow when focused, green when active, dull otherwise, with a 1-pixel
        // shadow.
        int fillColor;
        int edgeColor;
        int innerColor;
        if (focused) {
            fillColor = 16776960;
            edgeColor = 13418496;
            innerColor = 5821918;
        } else if (active) {
            fillColor = 1285120;
            edgeColor = 3784202;
            innerColor = 4194118;
        } else {
            fillColor = 52736;
            edgeColor = 4980561;
            innerColor = 99840;
        }
        int shadowColor = 2781215;
        int left = x - 17;
        int top = y - 10;
        GameState.setColor(graphics, shadowColor);
        graphics.fillRoundRect(left + 1, top + 1, 34, 20, 15, 15);
        GameState.setColor(graphics, edgeColor);
        graphics.fillRoundRect(left, top, 34, 20, 15, 15);
        GameState.setColor(graphics, fillColor);
        graphics.fillRoundRect(left + 1, top + 1, 32, 18, 15, 15);
        GameState.setColor(graphics, innerColor);
        graphics.fillRoundRect(left + 2, top + 2, 30, 16, 15, 15);
    }

    /** RC4 key schedule. */
    private void initRc4(byte[] key) {
        // Key bytes repeat every key.length, and the stream indices reset so the keystream starts
        // fresh.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // + binds before &, so the whole sum is masked. Signed bytes still give the right
            // byte. Example: 250 + (-3) + 10 = 257, masked to 1, the same as 250 + 253 + 10 = 513
            // mod 256.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String text) {
        // Walks the bytes from last to first, multiplying by 147 and XORing, with int overflow
        // wrapping. Example: "A" (65) gives 147 * 147 = 21609, then 21609 ^ 65 = 21544.
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int index = bytes.length;
            while (index > 0) {
                index--;
                hash = hash * 147 ^ bytes[index];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /** Current time in milliseconds, or 0 until the splash loop has finished. */
    public static long elapsedNow() {
        // Until the splash loop ends the clock reads 0, so every timer based on it (zoom, arrows,
        // multi-tap) stands still.
        if (runState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class owner, String name) {
        // Returns null during the splash. Names without a leading slash get one, because
        // Class.getResourceAsStream resolves names relative to the class's package otherwise, and
        // String's package is java.lang.
        if (runState >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeText(String text) {
        // Each character c at position i becomes (c - 1) XOR i. Example: 'e' (101) at position 2
        // becomes 100 ^ 2 = 102.
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int index = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ index++);
        }
        return new String(chars);
    }

    /** RC4 keystream applied to count bytes. */
    private void cipherBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int count) {
        // Continues from the saved indices, so successive calls produce one stream; each byte is
        // XORed with the next keystream byte.
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < count; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            dst[dstPos + n] = (byte) (src[srcPos + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /** SHA-1 initial state. */
    private final void resetDigest() {
        // Must run before each new digest: it allocates fresh buffers, since finishDigest drops
        // them.
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        hashLength = 0L;
        hashPending = 0;
        hashE = -1009589776;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    private static void writeInt(byte[] buffer, int pos, int value) {
        // Big-endian, for example 0x01020304 becomes 1, 2, 3, 4.
        buffer[pos] = (byte) (value >>> 24);
        buffer[pos + 1] = (byte) (value >>> 16);
        buffer[pos + 2] = (byte) (value >>> 8);
        buffer[pos + 3] = (byte) value;
    }

    /** SHA-1 compression of one 64-byte block. */
    private void digestBlock(byte[] buffer, int pos) {
        // Reads 16 big-endian words; the first byte needs no mask because shifting by 24 drops its
        // sign-extension bits.
        int[] words = hashWords;
        int index = 0;
        while (index < 16) {
            words[index] = buffer[pos] << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
            index++;
            pos += 4;
        }
        // Expands to 80 words, each the XOR of four earlier words rotated left by 1.
        for (int i = 16; i < 80; i++) {
            int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = mixed << 1 | mixed >>> 31;
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int round;
        // Four groups of 20 rounds, each with its own mixing function and constant; every round
        // rotates a left 5 and b left 30.
        for (round = 0; round < 20; round++) {
            int next = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }
        for (; round < 40; round++) {
            int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }
        for (; round < 60; round++) {
            int next = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }
        for (; round < 80; round++) {
            int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }
        // Adds the block result into the running state and counts 512 bits.
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        hashLength += 512L;
    }

    private final void finishDigest(byte[] out, int pos) {
        byte[] buffer = hashBuffer;
        if (buffer != null) {
            int fill = hashPending;
            // The bit count includes the pending bytes, taken before padding.
            long bits = hashLength + (fill << 3);
            // Appends the 0x80 pad byte. If fewer than 8 bytes remain for the length, that block
            // is finished and a fresh one started. Example: 60 pending bytes make fill 61, so one
            // extra block is compressed.
            buffer[fill++] = (byte) -128;
            if (fill > 56) {
                while (fill < 64) {
                    buffer[fill++] = (byte) 0;
                }
                digestBlock(buffer, 0);
                fill = 0;
            }
            while (fill < 56) {
                buffer[fill++] = (byte) 0;
            }
            // The 64-bit big-endian bit length fills the last 8 bytes.
            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            digestBlock(buffer, 0);
            // Dropping the buffers means a second call only writes the state out again without
            // padding once more.
            hashBuffer = null;
            hashWords = null;
        }
        writeInt(out, pos, hashA);
        writeInt(out, pos + 4, hashB);
        writeInt(out, pos + 8, hashC);
        writeInt(out, pos + 12, hashD);
        writeInt(out, pos + 16, hashE);
    }

    private final byte[] digestResult() {
        // Finishes the digest into a fresh 20-byte array.
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    private final void updateDigest(byte[] src, int pos, int length) {
        // Tops up a partial block first. If the input cannot complete it, everything is copied to
        // the buffer below.
        if (hashPending > 0) {
            int fill = 64 - hashPending;
            if (length >= fill) {
                System.arraycopy(src, pos, hashBuffer, hashPending, fill);
                digestBlock(hashBuffer, 0);
                hashPending = 0;
                pos += fill;
                length -= fill;
            }
        }
        // Full blocks are compressed straight from src. Example: 10 pending plus 70 new bytes
        // compress one block and leave 16 pending.
        for (; length >= 64; length -= 64) {
            digestBlock(src, pos);
            pos += 64;
        }
        System.arraycopy(src, pos, hashBuffer, hashPending, length);
        hashPending += length;
    }

    public static Displayable currentDisplayable() {
        // Returns null while nothing is on screen or while the splash is running.
        return Display.getDisplay(midlet).getCurrent() == null ? null : runState < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementRunState() {
        runState++;
    }

    private static int readInt(byte[] buffer, int pos) {
        // Big-endian read, with each byte masked to 0 to 255.
        return (buffer[pos] & 0xff) << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
    }

    /**
     * Decrypts a block: byte 0 is the header, bytes 1-7 salt the RC4 key
     * derived with SHA-1, and a trailing SHA-1 checks the plaintext.
     */
    private byte[] decryptData(byte[] key, byte[] encrypted) {
        // The minimum of 36 bytes is 8 for header and salt, 8 for length and marker, and 20 for
        // the digest.
        int length = encrypted.length;
        if (length >= 36 && encrypted[0] == keyHeader) {
            // The RC4 key is the SHA-1 of the seven salt bytes followed by the key.
            resetDigest();
            updateDigest(encrypted, 1, 7);
            updateDigest(key, 0, key.length);
            initRc4(digestResult());
            byte[] decrypted = new byte[length - 8];
            cipherBytes(encrypted, 8, decrypted, 0, length - 8);
            // The check digest covers the 8 header bytes and the decrypted bytes before the stored
            // digest; a mismatch throws.
            resetDigest();
            updateDigest(encrypted, 0, 8);
            updateDigest(decrypted, 0, length - 28);
            byte[] expected = digestResult();
            for (int i = 0; i < 20; i++) {
                if (expected[i] != decrypted[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // The first decrypted int is the payload length and the second must be -1. The payload
            // after these 8 bytes, length - 36 bytes, is copied into an array of the stated
            // length, which must be at least that long. Example: 100 bytes in gives 92 decrypted
            // and 64 of payload.
            int originalLength = readInt(decrypted, 0);
            int marker = readInt(decrypted, 4);
            byte[] result = new byte[originalLength];
            if (marker == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadEncryptedData() {
        try {
            // The 16-byte key comes from the first 8 bytes of each of two decoded texts; any
            // failure returns null.
            byte[] key = new byte[16];
            System.arraycopy(decodeText(":3d<5=f?").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeText("89h2b2e3").getBytes(), 0, key, 8, 8);
            return decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts the resource: 20 ints for the check strings, then the splash image from offset 80. */
    private void loadSplash() {
        try {
            // A null result throws on the first read and lands in the catch below, which ends the
            // MIDlet.
            data = loadEncryptedData();
            int pos = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                // Each check string is the decimal text of one big-endian int from the first 80
                // bytes.
                checkStrings[i] = new StringBuffer().append("")
                        .append((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
                        | data[pos + 3] & 0xff).toString();
                pos += 4;
            }
            // The rest of the payload is the splash image; the byte array is dropped after
            // decoding.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /** Draws white text with a one-pixel black outline. */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        // Four black copies offset by one pixel form the outline under the white text, all
        // top-left anchored (20).
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands over to the MIDlet's game setup once the splash is done; run calls it after runState
     * is raised, so the game starts with a live clock.
     */
    public void finishSplash() throws Exception {
        ((MySims) midlet).prepareGame();
        ((MySims) midlet).startGame();
    }

    private void tick() {}

    public GameScreen(MIDlet midlet, int unused) {
        // 64 ms frames for 2048 ms. The image is decrypted before the canvas is shown full-screen.
        frameMillis = 64;
        maxTime = 2048L;
        elapsedTime = 0L;
        GameScreen.midlet = midlet;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(GameScreen.midlet).setCurrent(this);
    }

    public void run() {
        // Only frames while the canvas is shown count, and each adds frameMillis however long it
        // took, so the loop needs 32 shown frames.
        while (elapsedTime < maxTime) {
            if (isShown()) {
                long frameStart = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - frameStart);
                // Sleeps off the rest of the frame to hold the 64 ms pace.
                if (spent < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - spent);
                    } catch (Exception ignored) {}
                    elapsedTime += (long) frameMillis;
                    continue;
                }
                elapsedTime += (long) frameMillis;
            }
        }
        // Turns on the clock and resources, then starts the game, swallowing any exception.
        incrementRunState();
        try {
            finishSplash();
        } catch (Exception ignored) {}
    }

    public void startSplash() {
        // Runs the splash loop on its own thread.
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (runState < 1) {
            // Decodes one check string per frame while the splash is shown
            if (decodedCount < 20) {
                checkStrings[decodedCount] = decodeText(checkStrings[decodedCount]);
                decodedCount++;
            }
            // Black background with the splash image centred (anchor 3). After the splash this
            // paint draws nothing.
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    public static boolean isTampered19() {
        // Compares a stored constant with the hash of a decoded check string minus elapsedTime,
        // which is fixed after the splash; returns true when they differ.
        return expectedHash19 != hashString(checkStrings[19]) - elapsedTime;
    }

    public static boolean isTampered14() {
        // Same comparison for check string 14.
        return expectedHash14 != hashString(checkStrings[14]) - elapsedTime;
    }

    public static boolean isTampered1() {
        // Same comparison for check string 1.
        return expectedHash1 != hashString(checkStrings[1]) - elapsedTime;
    }
}
