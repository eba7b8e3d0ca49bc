import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop: loads the texts, fonts and sprites, reads the saved profile, and
 * runs the front end (GameScreen), the town and the mini-games by state.
 */
final class GameState extends AudioCanvas implements Runnable {

    // Raw code of the key pressed this frame, 0 otherwise.
    static int keyCode;

    // The more-games screen, the quit prompt and the exit screen of QuitScreen.
    static boolean resumeRequested;

    static boolean quitRequested;

    static boolean exitScreenShown;

    // The frame set stream that openResource opened for readByte and readShort.
    private static DataInputStream resource;

    MIDlet midlet;

    boolean running;

    // 0 loading, 4 front end, 2 town, 6..11 mini-games, 13 fishing in the town.
    int state;

    // Entry code that the loop handles: 0 new game, 1 continue, 2 back from the editor, 3 resume,
    // 4 back to the menu; -1 none.
    int nextState = -1;

    int lastKey;

    int keyState;

    int lastAction;

    /**
     * -1 hides a soft key label.
     */
    int leftSoftKey = -1;

    int rightSoftKey = -1;

    /**
     * Multi-tap letters for digits 0 to 9, indexed by the digit.
     */
    char[][] keyChars = {" 0".toCharArray(), ".,?!1".toCharArray(), "abc2".toCharArray(),
        "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(),
        "pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray()};

    String[] texts;

    TextRenderer font;

    TextRenderer titleFont;

    TextRenderer smallFont;

    TextRenderer accentFont;

    TextRenderer selectedFont;

    AnimatedSprite softKeyBar;

    SettingsStore profile;

    Actor player;

    Animation titleAnim;

    GameScreen screen;

    Image buffer;

    int actorHeight;

    int progress;

    boolean miniGameFromMenu;

    int miniGameStage;

    boolean returnFromMiniGame;

    StackGame stackGame;

    GameScene scene;

    GameScene2 scene2;

    GameScene3 scene3;

    int promoCount;

    String[][] promoLinks;

    boolean promoEnabled;

    boolean promoInfoEnabled;

    // Key code queued by keyPressed for the next frame.
    int pendingKey;

    private boolean loading = true;

    private int loadCount;

    private long flashEnd;

    // The mini-games' clock leaves out the pause menu: the time spent in it, and when it opened.
    private long pausedTime;

    /**
     * 0 means the pause menu is not open.
     */
    private long pausedAt;

    private Random random = new Random();

    GameState(MIDlet midlet) {
        this.midlet = midlet;
        running = true;
        // The fixed 240 by 320 screen that every painter here assumes.
        buffer = Image.createImage(240, 320);
    }

    public void run() {
        // loading stays true until the first frame, so paint draws only the bar and never waits on
        // this lock.
        synchronized (this) {
            loadGame();
        }
        while (running) {
            long frameStart = System.currentTimeMillis();
            // keyPressed overwrites pendingKey, so only the latest press since the last frame is
            // seen.
            keyCode = pendingKey;
            pendingKey = 0;
            int key = keyCode;
            // Arrows and fire reach the game as game actions, digits and soft keys as raw codes.
            if (key != 0 && (key < 48 || key > 57)) {
                int action = gameAction(key);
                if (action != 0) {
                    key = action;
                }
            }
            if (key != 0) {
                lastAction = key;
            }
            // Paint runs on the event thread; it never sees a frame half updated.
            synchronized (this) {
                // While any QuitScreen flag is set, keys go there and the game does not update.
                if (resumeRequested || quitRequested || exitScreenShown) {
                    QuitScreen.handleKeys();
                } else {
                    update(key, GameScreen.elapsedNow());
                }
                // From here on paint takes the lock and draws whole frames.
                loading = false;
            }
            // keyCode is nonzero only while the frame updates.
            keyCode = 0;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - frameStart;
            // Frames last at least 40 ms, at most 25 a second; slower frames run on without
            // sleeping.
            if (spent < 40L) {
                try {
                    Thread.sleep(40L - spent);
                } catch (InterruptedException e) {
                }
            }
        }
        shutdown();
    }

    private void loadGame() {
        reloadTexts();
        loadingStep();
        font = new TextRenderer(95, 0, "", -1);
        loadingStep();
        softKeyBar = new AnimatedSprite(100, 1);
        loadingStep();
        screen = new GameScreen(this);
        screen.menuFont = new TextRenderer(49, 0, "", -1);
        accentFont = new TextRenderer(screen.menuFont.sprite, "", -1, Integer.MIN_VALUE);
        selectedFont = screen.menuFont;
        screen.selectedFont = selectedFont;
        loadingStep();
        screen.initSprites();
        loadingStep();
        profile = new SettingsStore(this);
        profile.load();
        // The main menu has the row for text 10 only with hasSavedGame, and its rows stay aligned
        // only then (GameScreen.handleKey), so the menu size follows it.
        GameScreen.mainMenuSize = hasSavedGame() ? 7 : 6;
        state = 4;
        screen.openMenu(26, 3, 1, 13);
    }

    private int gameAction(int code) {
        // getGameAction throws for codes that are no valid key; those count as no action.
        try {
            return getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
    }

    // Held-key bits: 2 up, 4 down, 8 left, 0x10 right, 0x20 fire, 1 << (n + 7) for digit n.
    private int keyBits(int code) {
        // Digit n sets bit n + 7: '5', code 53, gives 0x1000. If the device maps a digit to an
        // action, that action's bit is set as well.
        int bits = 0;
        if (code >= 48 && code <= 57) {
            bits = 1 << (code - 48 + 7);
        }
        switch (gameAction(code)) {
            case UP:
                return bits | 2;
            case DOWN:
                return bits | 4;
            case LEFT:
                return bits | 8;
            case RIGHT:
                return bits | 0x10;
            case FIRE:
                return bits | 0x20;
            default:
                return bits;
        }
    }

    protected void keyPressed(int code) {
        pendingKey = code;
        keyState |= keyBits(code);
    }

    protected void keyReleased(int code) {
        keyState &= ~keyBits(code);
    }

    protected void hideNotify() {
        pauseSound();
    }

    protected void showNotify() {
        // profile is null until loading finishes, so sound is not restarted before then.
        if (profile != null) {
            replayLoop();
            applyVolume();
        }
    }

    private void update(int key, long now) {
        if (state == 4) {
            int from = screen.screenId;
            screen.handleKey(key, now);
            // Quitting the town (confirm 25 to the main menu) shows the saved game's stats first.
            if (from == 25 && screen.screenId == 0) {
                screen.actor = player;
                screen.openStatsScreen(137);
            }
        } else if (state >= 6 && state <= 11) {
            updateMiniGame(key, now);
        } else if (state == 2 || state == 13) {
            updateWorld(key, now);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // While the loop loads, paint shows the loading bar without waiting for the frame.
        if (loading) {
            setColor(g, 0);
            g.fillRect(0, 0, 240, 320);
            setColor(g, 0xFFFFFF);
            g.drawRect(40, 300, 160, 6);
            // Each step adds 8 pixels; after 20 steps the bar wraps back to empty.
            g.fillRect(40, 300, loadCount * 8 % 160, 6);
            return;
        }
        synchronized (this) {
            paintFrame(g);
        }
    }

    private void paintFrame(Graphics g) {
        if (state == 4) {
            screen.paintScreen(g);
        } else if (state >= 6 && state <= 11) {
            paintMiniGame(g);
        } else if (state == 2 || state == 13) {
            paintWorld(g);
        }
        // The clip is reset because the painters above may narrow it before the soft keys are
        // drawn.
        g.setClip(0, 0, 240, 320);
        if (leftSoftKey >= 0) {
            softKeyBar.draw(g, 0, 320, leftSoftKey, 0, 0x20);
        }
        if (rightSoftKey >= 0) {
            softKeyBar.draw(g, 240, 320, rightSoftKey, 0, 0x28);
        }
        // The white flash covers everything but the QuitScreen drawn after it.
        if (flashEnd > GameScreen.elapsedNow()) {
            setColor(g, 0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }
        if (resumeRequested || quitRequested || exitScreenShown) {
            QuitScreen.paint(g);
        }
    }

    final void shutdown() {
        running = false;
        stopSound();
        midlet.notifyDestroyed();
    }

    // The main menu row for text 10 (more games) is there when the game exits directly.
    final boolean hasSavedGame() {
        return MySims.directExit;
    }

    final void reloadTexts() {
        texts = ResourceText.loadStrings();
    }

    final void selectLanguage(short index) {
        // The index must be 0 to 2; any other throws before the language changes.
        profile.language = new String[] {"en", "br", "co"}[index];
        reloadTexts();
    }

    final void loadingStep() {
        loading = true;
        loadCount++;
        repaint();
    }

    final String formatScore(int score) {
        return Integer.toString(score);
    }

    static String format(String template, String value) {
        // Only the first %s is replaced: format("Best: %s", "120") gives "Best: 120".
        int index = template.indexOf("%s");
        if (index < 0) {
            return template;
        }
        return template.substring(0, index) + value + template.substring(index + 2);
    }

    final void playMusic(int id, boolean loop) {
        if (profile.sound > 0) {
            playSound(id, loop);
            applyVolume();
        }
    }

    // The volume option on the sound just started: 0 silent, 1 half, 2 full. AudioCanvas's player,
    // as this class's player is the town's character; a null player or one without a
    // VolumeControl is left as it is.
    private void applyVolume() {
        // Levels 0, 50 and 100 on VolumeControl's 0 to 100 scale.
        try {
            ((VolumeControl) super.player.getControl("VolumeControl")).setLevel(profile.volume * 50);
        } catch (Exception e) {
        }
    }

    final void playStateMusic(int state) {
        if (state == 11) {
            prepareSound(180);
        }
    }

    final void playTone(int ms) {
        if (profile.vibration) {
            vibrate(ms);
        }
    }

    // The flash of the bobber hitting the water, with the sound the fishing scene prepared.
    final void flashScreen() {
        // 80 ms is two frames of 40 ms.
        flashEnd = GameScreen.elapsedNow() + 80L;
        if (profile.sound > 0) {
            resumeSound();
            applyVolume();
        }
    }

    static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int row = 0; row < h; row++) {
            // Each channel blends linearly and the last row stops one step short of bottom. Black
            // to 0xFF0000 over 4 rows gives reds 0, 63, 127 and 191. A height of 0 draws nothing.
            int r = (top >> 16 & 0xFF) + ((bottom >> 16 & 0xFF) - (top >> 16 & 0xFF)) * row / h;
            int gr = (top >> 8 & 0xFF) + ((bottom >> 8 & 0xFF) - (top >> 8 & 0xFF)) * row / h;
            int b = (top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * row / h;
            g.setColor(r << 16 | gr << 8 | b);
            g.fillRect(x, y + row, w, 1);
        }
    }

    // The 3-2-1 of the countdown states 1..3; state 0 draws nothing.
    static void drawCountdown(Graphics g, int state) {
        if (state < 1 || state > 3) {
            return;
        }
        // Face system, style bold, size large.
        g.setFont(Font.getFont(0, 1, 16));
        g.setColor(0);
        // State 1 shows 3 and state 3 shows 1. A black copy one pixel down and right shadows the
        // yellow one; anchor 0x21 centres it on its bottom edge.
        g.drawString(Integer.toString(4 - state), 121, 161, 0x21);
        g.setColor(0xFFFF00);
        g.drawString(Integer.toString(4 - state), 120, 160, 0x21);
    }

    // Palette id: one count byte, then that many RGB triples, in /pal/<id>.
    final int[] palette(int id) {
        try {
            // A missing or short file gives null, which loadImage takes as no palette.
            DataInputStream in = new DataInputStream(GameScreen.openResource(GameState.class, "/pal/" + id));
            int[] colors = new int[in.readUnsignedByte()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
            }
            in.close();
            return colors;
        } catch (Exception e) {
            return null;
        }
    }

    static Image loadImage(int id) {
        return loadImage(id, null);
    }

    /** Loads /<id>.png; a palette replaces the first colours of its PLTE chunk. */
    static Image loadImage(int id, int[] palette) {
        try {
            InputStream in = GameScreen.openResource(GameState.class, "/" + id + ".png");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            byte[] png = bytes.toByteArray();
            // Chunks follow the 8-byte signature: length, type, data and CRC.
            for (int pos = 8; palette != null && pos + 8 <= png.length; pos += readInt(png, pos) + 12) {
                int length = readInt(png, pos);
                if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                    // Only as many colours as both the PLTE chunk and the palette hold are
                    // replaced; the rest keep their values.
                    for (int i = 0; i < length / 3 && i < palette.length; i++) {
                        png[pos + 8 + i * 3] = (byte) (palette[i] >> 16);
                        png[pos + 9 + i * 3] = (byte) (palette[i] >> 8);
                        png[pos + 10 + i * 3] = (byte) palette[i];
                    }
                    // The PNG CRC covers the type and data, so it is recomputed after the edit. It
                    // is CRC-32 with polynomial 0xEDB88320, start -1 and final inversion.
                    int crc = crc(png, pos + 4, length + 4);
                    png[pos + 8 + length] = (byte) (crc >>> 24);
                    png[pos + 9 + length] = (byte) (crc >>> 16);
                    png[pos + 10 + length] = (byte) (crc >>> 8);
                    png[pos + 11 + length] = (byte) crc;
                    // Only the first PLTE chunk is patched.
                    break;
                }
            }
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            System.out.println("image " + id + ": " + e);
            // Failures yield null, so callers must allow for a missing image.
            return null;
        }
    }

    private static int readInt(byte[] data, int pos) {
        // Big-endian; the masks keep Java's signed bytes from spreading sign bits.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    private static int crc(byte[] data, int offset, int length) {
        int c = -1;
        for (int i = offset; i < offset + length; i++) {
            c ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? c >>> 1 ^ 0xEDB88320 : c >>> 1;
            }
        }
        return ~c;
    }

    /** Opens entry of the resource pack: /<pack>/<entry>. */
    static void openResource(int pack, int entry) {
        // One static stream serves every read, so only one pack entry can be read at a time.
        resource = new DataInputStream(GameScreen.openResource(GameState.class, "/" + pack + "/" + entry));
    }

    static int readByte() throws IOException {
        return resource.readUnsignedByte();
    }

    static int readShort() throws IOException {
        return resource.readShort();
    }

    static void closeResource() throws IOException {
        resource.close();
        resource = null;
    }
    private void startMiniGame() {
        nextState = -1;
        if (state == 6) {
            stackGame = new StackGame(this, 1);
            stackGame.loadResources();
            stackGame.reset();
        } else if (state == 8) {
            scene2 = new GameScene2(this, miniGameStage);
            scene2.loadResources();
            scene2.reset();
        } else if (state == 10) {
            scene3 = new GameScene3(this);
            scene3.loadImages();
            scene3.reset();
        } else if (state == 11) {
            scene = new GameScene(this, 0, 0);
            scene.load();
            scene.reset();
        }
    }

    // State 9 has no mini-game class; it shows an empty field that the pause menu leaves.
    private void updateMiniGame(int key, long now) {
        leftSoftKey = -1;
        rightSoftKey = 6;
        // Adds the span from the pause to this frame. Paused at 10000 and back at 13000 adds 3000,
        // so the mini-game's clock does not jump.
        pausedTime += pausedAt > 0 ? now - pausedAt : 0;
        pausedAt = 0;
        if (key == -7) {
            pausedAt = now;
            screen.openMenu(9, 4, -1, 18);
            state = 4;
            return;
        }
        now -= pausedTime;
        if (state == 6) {
            // Built lazily on its first frame, so entering a mini-game only needs state set.
            if (stackGame == null) {
                startMiniGame();
            }
            stackGame.update(key, now);
        } else if (state == 8) {
            if (scene2 == null) {
                startMiniGame();
            }
            scene2.update(key, keyState, now);
        } else if (state == 10) {
            if (scene3 == null) {
                startMiniGame();
            }
            scene3.update(key, keyState, now);
        } else if (state == 11) {
            if (scene == null) {
                startMiniGame();
            }
            scene.update(key, keyState, now);
        }
        // The mini-game sets nextState during its update: 4 returns to the menu, 2 returns to the
        // town.
        if (nextState == 4 || nextState == 2) {
            endMiniGame(state);
            miniGameFromMenu = false;
            if (nextState == 4) {
                nextState = -1;
                state = 4;
                leftSoftKey = 0;
                rightSoftKey = 2;
            } else {
                // Code 3 makes updateWorld's next frame restore the soft keys, reloading the
                // player only if unloaded.
                nextState = 3;
                state = 2;
            }
        }
    }

    private void paintMiniGame(Graphics g) {
        setColor(g, 0);
        g.fillRect(0, 0, 240, 320);
        if (state == 6 && stackGame != null) {
            stackGame.paint(g);
        } else if (state == 8 && scene2 != null) {
            scene2.paint(g);
        } else if (state == 10 && scene3 != null) {
            scene3.paint(g);
        } else if (state == 11 && scene != null) {
            scene.paint(g);
        }
    }

    /** Drops the mini-game or the town fishing of the given state. */
    final void endMiniGame(int state) {
        stopSound();
        if (state == 6) {
            stackGame = null;
        } else if (state == 8) {
            scene2 = null;
        } else if (state == 10) {
            scene3 = null;
        } else if (state == 11 || state == 13) {
            scene = null;
        }
    }

    /** A final score of mini-game index (text id - 30) that beats its best is saved as the best. */
    final void submitScore(int index, int score) {
        // Index 0 to 4. A score equal to the best is not saved.
        if (score > profile.highScores[index]) {
            profile.highScores[index] = score;
            profile.save();
        }
    }

    /** The result panel: the mini-game's name, the score and the best score. */
    final void drawResult(Graphics g, int index, int score) {
        // Three font lines, one menu line and 20 px of margin, centred on y 160. With lines of 16
        // and 20, height is 88 and top is 116.
        int height = font.lineHeight * 3 + screen.menuFont.lineHeight + 20;
        int top = 160 - (height >> 1);
        GameScreen.drawBox(g, 20, top, 200, height);
        screen.menuFont.drawString(g, texts[30 + index], 120, top + 8, 17);
        int y = top + 8 + screen.menuFont.lineHeight + font.lineHeight / 2;
        font.drawString(g, formatScore(score), 120, y, 17);
        font.drawString(g, texts[9] + ": " + formatScore(profile.highScores[index]), 120, y + font.lineHeight * 3 / 2, 17);
    }
    // The town.

    int spriteMode;

    boolean editingInGame;

    int mapId;

    int mapVariant;

    LevelInfo spawnPoint;

    int spawnDir;

    int spawnStep;

    Vector pendingEvents = new Vector();

    Vector entries = new Vector();

    Vector markers = new Vector();

    Vector visitedMarkers = new Vector();

    Vector questOrder = new Vector();

    boolean transitioning;

    boolean warped;

    boolean showMarkers;

    boolean extraTabEnabled;

    int cameraX;

    int cameraY;

    int maxCameraX;

    int maxCameraY;

    Mover camera = new Mover(0, 0);

    int mapWidth;

    int mapHeight;

    int markerMapWidth;

    int markerMapHeight;

    Area[] areas = new Area[0];

    Quest[] quests = new Quest[0];

    int[] inventory = new int[23];

    int[][][] itemStacks = new int[12][1][2];

    int[] itemTextIds = new int[0];

    int visitedAreas;

    int totalAreas;

    int foundItems;

    int foundPhotos;

    int foundSecrets;

    int mapReturnState;

    /**
     * -1 means no fishing; 1 is free fishing and 2 the quest.
     */
    int playMode = -1;

    int savedLevel;

    // Special catches the quest mode of the town fishing asks for.
    int questCount;

    /** A random new sim; the caller rerolls pose 3. */
    final Actor createSim() {
        Actor sim = new Actor();
        sim.female = random.nextInt(2) == 1;
        sim.costume = random.nextInt(8);
        sim.bodyType = random.nextInt(8);
        sim.faceType = random.nextInt(8);
        sim.bodyVariant = random.nextInt(8);
        sim.faceVariant = random.nextInt(4);
        sim.bodySize = random.nextInt(4);
        sim.headSize = random.nextInt(4);
        // Female poses are 0 to 5 and male poses 2 to 5; female gaits are 0 to 3 and male gaits 0
        // to 1.
        sim.pose = sim.female ? random.nextInt(6) : 2 + random.nextInt(4);
        sim.gait = random.nextInt(sim.female ? 4 : 2);
        return sim;
    }

    // Map cells of the current map, one tile number a cell (0 ground, 1 wall, 2 water, 3 door).
    byte[] mapCells;

    // Tile images 204 + tile number, 8 by 8 pixels.
    Image[] tiles;

    // The cell the player last stood on, so an entry acts once on arrival.
    int lastCell = -1;

    final void resetState() {
        areas = new Area[13];
        totalAreas = 0;
        for (int i = 0; i < 13; i++) {
            areas[i] = new Area();
            // Area i + 1 is named by text 54 + i.
            areas[i].nameId = 54 + i;
            areas[i].hidden = true;
        }
        // The areas of AreaTable.areaIds are the ones the maps hold.
        for (int i = 0; i < AreaTable.areaIds.length; i++) {
            // An id outside 1 to 13 would throw here.
            areas[AreaTable.areaIds[i] - 1].hidden = false;
            totalAreas++;
        }
        visitedAreas = 0;
        foundPhotos = 0;
        foundSecrets = 0;
        visitedMarkers.removeAllElements();
        showMarkers = true;
        // The one quest, given by a new game: text 129, ended by the quest fishing's last catch.
        quests = new Quest[] {new Quest()};
        quests[0].textId = 129;
        questOrder.removeAllElements();
        questOrder.addElement(new Integer(0));
        extraTabEnabled = false;
    }

    final void resetInventory() {
        // Entry types 40 to 50 count at indexes 12 to 22.
        inventory = new int[23];
        itemStacks = new int[12][1][2];
        itemTextIds = new int[] {67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 99, 100};
        foundItems = 0;
    }

    final void closeStats() {
        screen.actor.unload();
    }

    /** Brings the world back after a front-end screen; false also reloads the player's look. */
    final void reloadMap(boolean resume) {
        if (!resume) {
            player.unload();
        }
        if (!player.loaded) {
            player.load(this);
        }
    }

    final void unloadMap() {
        mapCells = null;
        tiles = null;
        entries.removeAllElements();
        markers.removeAllElements();
    }

    /**
     * Reads /<mapVariant>/0: width and height in cells (bytes), then one tile number a cell, row
     * by row. Tiles 1 (wall) and 2 (water) block the player.
     */
    final void initMap() {
        try {
            openResource(mapVariant, 0);
            mapWidth = readByte();
            mapHeight = readByte();
            mapCells = new byte[mapWidth * mapHeight];
            for (int i = 0; i < mapCells.length; i++) {
                mapCells[i] = (byte) readByte();
            }
            closeResource();
        } catch (IOException e) {
        }
        // -1 matches no cell.
        lastCell = -1;
    }

    /**
     * Reads /<mapVariant>/1, the entries: a count byte, then per entry x and y (shorts, map
     * pixels), the type (byte) and a link count (byte) with three shorts a link. Types: 0 arrival
     * point, 1 door (link {target map, 0, target entry}), 20 + area id, 40 + journal item, 60
     * photo, 61 secret, 6/8/10/11 the mini-game of that state, 13 a fishing spot (link {level,
     * mode, special catches}), 16 the wardrobe (the character editor). Then /81/2, the markers
     * of map 186: its width and height in cells (bytes), a count byte and x, y (shorts) and type
     * (byte) each.
     */
    final void loadObjects() {
        try {
            openResource(mapVariant, 1);
            for (int n = readByte(); n > 0; n--) {
                LevelInfo entry = new LevelInfo();
                entry.x = readShort();
                entry.y = readShort();
                entry.type = readByte();
                entry.links = new Vector();
                for (int k = readByte(); k > 0; k--) {
                    entry.links.addElement(new short[] {(short) readShort(), (short) readShort(), (short) readShort()});
                }
                entries.addElement(entry);
            }
            closeResource();
            openResource(81, 2);
            markerMapWidth = readByte();
            markerMapHeight = readByte();
            for (int n = readByte(); n > 0; n--) {
                LevelInfo marker = new LevelInfo();
                marker.x = readShort();
                marker.y = readShort();
                marker.type = readByte();
                markers.addElement(marker);
            }
            closeResource();
        } catch (IOException e) {
        }
    }

    final void loadSprites() {
        // Tile numbers 0 to 3 use images 204 to 207.
        tiles = new Image[4];
        for (int i = 0; i < 4; i++) {
            tiles[i] = loadImage(204 + i);
        }
        if (!player.loaded) {
            player.load(this);
        }
        // Sequence 1 is the one updateWorld plays while the player stands.
        player.play(1, -1);
    }

    /** The camera bounds of the current map. */
    final void prepareArea() {
        // Maps smaller than the screen give 0, so they never scroll; 40 cells wide gives 320 - 240
        // = 80.
        maxCameraX = Math.max(0, mapWidth * 8 - 240);
        maxCameraY = Math.max(0, mapHeight * 8 - 320);
    }

    /** The entry of an area id on the current map. */
    final LevelInfo findEntry(int areaId) {
        for (int i = 0; i < entries.size(); i++) {
            LevelInfo entry = (LevelInfo) entries.elementAt(i);
            // Types 21 to 33 are areas 1 to 13, matching areas[type - 21] in enterCell.
            if (entry.type == 20 + areaId) {
                return entry;
            }
        }
        return null;
    }

    final void resumeState(int state) {
    }

    // Fishing in the town (state 13) at a level of GameScene, in mode playMode; a running one goes on.
    final void enterLevel(int level) {
        savedLevel = level;
        if (scene == null) {
            scene = new GameScene(this, playMode, level, questCount);
            scene.load();
            scene.reset();
        }
        state = 13;
    }

    final void render(Graphics g) {
        g.setClip(0, 0, 240, 320);
        setColor(g, 0);
        g.fillRect(0, 0, 240, 320);
        // Precedence makes the bound (cameraY + 320) >> 3, one row past the screen, so the partly
        // shown bottom row is drawn. With cameraY 5, rows 0 to 40 are drawn and row 40 lands at y
        // 315.
        for (int cy = cameraY >> 3; cy < mapHeight && cy <= cameraY + 320 >> 3; cy++) {
            for (int cx = cameraX >> 3; cx < mapWidth && cx <= cameraX + 240 >> 3; cx++) {
                // Cell values index tiles, which holds four images, so a map may use only tile
                // numbers 0 to 3.
                g.drawImage(tiles[mapCells[cy * mapWidth + cx]], cx * 8 - cameraX, cy * 8 - cameraY, 20);
            }
        }
        player.draw(g, (player.mover.x >> 8) - cameraX, (player.mover.y >> 8) - cameraY, 33);
    }

    // Map switch by a door or by the start of a game, in the order handleMapKey uses.
    private void switchMap(int id) {
        pendingEvents.removeAllElements();
        mapId = id;
        // Map 48 has its own pack and every other id reads pack 81. The markers always come from
        // /81/2.
        mapVariant = id == 48 ? 48 : 81;
        spawnPoint = null;
        unloadMap();
        initMap();
        spawnDir = 2;
        spawnStep = 0;
        loadObjects();
        loadSprites();
    }

    // Puts the player on entry (1-based) of the current map; updateWorld then moves the camera.
    private void placePlayer(int index, int x, int y) {
        if (index > 0) {
            // Index 0 keeps the given pixel position, as a saved game uses.
            spawnPoint = (LevelInfo) entries.elementAt(index - 1);
            x = spawnPoint.x;
            y = spawnPoint.y;
        }
        player.mover.startSteps(x, y, 2, 0);
        warped = true;
        prepareArea();
    }

    // Record "game": map, player position, counts, areas found, inventory and the spots found.
    final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order must match loadSavedGame exactly; the position is stored in whole
            // pixels.
            out.writeInt(mapId);
            out.writeInt(player.mover.x >> 8);
            out.writeInt(player.mover.y >> 8);
            out.writeInt(progress);
            out.writeInt(visitedAreas);
            out.writeInt(foundItems);
            out.writeInt(foundPhotos);
            out.writeInt(foundSecrets);
            for (int i = 0; i < areas.length; i++) {
                out.writeBoolean(areas[i].discovered);
                out.writeInt(areas[i].rating);
            }
            out.writeBoolean(quests[0].active);
            for (int i = 0; i < inventory.length; i++) {
                out.writeInt(inventory[i]);
            }
            out.writeInt(visitedMarkers.size());
            for (int i = 0; i < visitedMarkers.size(); i++) {
                int[] spot = (int[]) visitedMarkers.elementAt(i);
                out.writeInt(spot[0]);
                out.writeInt(spot[1]);
                out.writeInt(spot[2]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            // One record only: a new store's first record gets id 1, which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Reads record "game" and puts the player where it was; false when there is none.
    private boolean loadSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            // The record is copied out as bytes, so the store can close before parsing.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            int id = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            progress = in.readInt();
            visitedAreas = in.readInt();
            foundItems = in.readInt();
            foundPhotos = in.readInt();
            foundSecrets = in.readInt();
            // areas holds 13 after resetState, the same count saveGame wrote.
            for (int i = 0; i < areas.length; i++) {
                areas[i].discovered = in.readBoolean();
                areas[i].rating = in.readInt();
            }
            quests[0].active = in.readBoolean();
            extraTabEnabled = quests[0].active;
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = in.readInt();
            }
            for (int n = in.readInt(); n > 0; n--) {
                visitedMarkers.addElement(new int[] {in.readInt(), in.readInt(), in.readInt()});
            }
            switchMap(id);
            placePlayer(0, x, y);
            return true;
        } catch (Exception e) {
            // Any failure, such as no store or a short record, makes the caller start on map 48 at
            // entry 1.
            return false;
        }
    }

    // Steps on the entry of the player's cell: what its type says.
    private void enterCell(int cell) {
        for (int i = 0; i < entries.size(); i++) {
            LevelInfo entry = (LevelInfo) entries.elementAt(i);
            // Entries match by the cell of their pixel position; only the first one on the cell
            // acts.
            if ((entry.y >> 3) * mapWidth + (entry.x >> 3) != cell) {
                continue;
            }
            int type = entry.type;
            if (type == 1) {
                short[] link = (short[]) entry.links.elementAt(0);
                // A door within the same map only moves the player, with no reload.
                if (link[0] != mapId) {
                    switchMap(link[0]);
                }
                // Math.abs because the target entry arrives as a signed short; entries are 1-based
                // for placePlayer.
                placePlayer(Math.abs(link[2]), 0, 0);
            } else if (type > 20 && type <= 33) {
                // Each arrival rates the area one more; the journal's bar shows up to 3.
                areas[type - 21].rating++;
                if (!areas[type - 21].discovered) {
                    areas[type - 21].discovered = true;
                    visitedAreas++;
                }
            } else if (type >= 40 && type <= 61) {
                // Each collectible counts once per map and position; visitedMarkers is saved with
                // the game.
                for (int j = 0; j < visitedMarkers.size(); j++) {
                    int[] spot = (int[]) visitedMarkers.elementAt(j);
                    if (spot[0] == mapId && spot[1] == entry.x && spot[2] == entry.y) {
                        return;
                    }
                }
                visitedMarkers.addElement(new int[] {mapId, entry.x, entry.y});
                if (type == 60) {
                    foundPhotos++;
                } else if (type == 61) {
                    foundSecrets++;
                } else {
                    // Types 40 to 50 count in inventory 12 to 22, the journal items of
                    // AreaTable.itemSlots.
                    inventory[12 + type - 40]++;
                    foundItems++;
                }
            } else if (type == 13) {
                // A fishing spot, link {level, mode, special catches}: mode 1 free, 2 the quest.
                short[] link = (short[]) entry.links.elementAt(0);
                // The quest's spot fishes freely once the quest is done.
                playMode = link[1] == 2 && !quests[0].active ? 1 : link[1];
                questCount = link[2];
                enterLevel(link[0]);
            } else if (type == 16) {
                // The wardrobe: the character editor (screen 16) over the player, in game.
                screen.actor = player;
                screen.saveActorLook();
                screen.mode = 6;
                screen.pageType = -1;
                screen.screenId = 16;
                screen.enterEditor();
                screen.setMenu(0, false);
                state = 4;
            } else if (type == 6 || type == 8 || type == 10 || type == 11) {
                miniGameFromMenu = false;
                miniGameStage = 0;
                // The entry type is the mini-game's state; updateMiniGame builds it on the next
                // frame.
                state = type;
            }
            return;
        }
    }

    private void updateWorld(int key, long now) {
        if (state == 13) {
            nextState = -1;
            leftSoftKey = -1;
            rightSoftKey = 6;
            if (key == -7) {
                // The game is saved before the pause menu opens, as in the town below.
                saveGame();
                screen.openMenu(8, 5, -1, 18);
                state = 4;
                return;
            }
            scene.update(key, keyState, now);
            // The quest ends when its special catches are all caught.
            if (nextState == 2) {
                // Only the quest mode ends the quest; free fishing leaves it active.
                if (playMode == 2) {
                    quests[0].active = false;
                    extraTabEnabled = false;
                }
                endMiniGame(13);
                playMode = -1;
                state = 2;
                nextState = 3;
            }
            return;
        }
        if (nextState == 0) {
            resetState();
            resetInventory();
            progress = 0;
            quests[0].active = true;
            extraTabEnabled = true;
            profile.saveName = player.label;
            profile.save();
            switchMap(48);
            placePlayer(1, 0, 0);
            // Saved at once, so a later continue finds a record.
            saveGame();
        } else if (nextState == 1) {
            resetState();
            resetInventory();
            profile.saveName = player.label;
            if (!loadSavedGame()) {
                switchMap(48);
                placePlayer(1, 0, 0);
            }
        }
        if (nextState >= 0) {
            nextState = -1;
            // A game is on: the editor works in game, and quitting to the menu frees the map.
            editingInGame = true;
            screen.releaseJournalSprites();
            leftSoftKey = 5;
            rightSoftKey = 6;
            reloadMap(true);
        }
        // Raw code -6 opens the journal. Only held items whose slot is not -1 get an entry.
        if (key == -6) {
            screen.loadJournalSprites();
            screen.tabIndex = 0;
            screen.fromMenu = false;
            screen.pendingMessage = -1;
            screen.itemEntryCount = 0;
            for (int i = 12; i < inventory.length; i++) {
                if (inventory[i] > 0 && AreaTable.itemSlots[i - 12] != -1) {
                    screen.itemEntryCount++;
                }
            }
            screen.catchEntryCount = 12;
            screen.mode = 10;
            state = 4;
            return;
        }
        if (key == -7) {
            saveGame();
            screen.openMenu(8, 5, -1, 18);
            state = 4;
            return;
        }
        player.update(now);
        // Entries act only once a step has ended and the player stands in a cell.
        if (!player.mover.moving) {
            // Mover coordinates are 8.8 fixed point, so >> 11 gives the 8-pixel cell. For example
            // x 36 px is 9216, and 9216 >> 11 is cell 4.
            int cell = (player.mover.y >> 11) * mapWidth + (player.mover.x >> 11);
            // The first still frame after placePlayer only records the cell. Otherwise the entry
            // the player was put on, such as a door's target entry, would act at once.
            if (warped) {
                warped = false;
                lastCell = cell;
            } else if (cell != lastCell) {
                lastCell = cell;
                enterCell(cell);
                // enterCell may switch to a mini-game, the fishing or the editor. The town then
                // neither moves nor renders this frame.
                if (state != 2) {
                    return;
                }
            }
        }
        if (!player.mover.moving && !warped) {
            int dx = (keyState & 8) != 0 ? -1 : (keyState & 0x10) != 0 ? 1 : 0;
            // Left and right win over up and down, so there are no diagonal steps.
            int dy = dx != 0 ? 0 : (keyState & 2) != 0 ? -1 : (keyState & 4) != 0 ? 1 : 0;
            // Steps end on a cell's centre: cell 4 spans pixels 32 to 39, and the step target is
            // 36.
            int cx = (player.mover.x >> 11) + dx;
            int cy = (player.mover.y >> 11) + dy;
            // A step stays inside the map and never lands on tile 1 or 2.
            if ((dx != 0 || dy != 0) && cx >= 0 && cy >= 0 && cx < mapWidth && cy < mapHeight
                    && mapCells[cy * mapWidth + cx] != 1 && mapCells[cy * mapWidth + cx] != 2) {
                // Two pixels a frame: 512 in 8.8 fixed point.
                player.mover.startSteps(cx * 8 + 4, cy * 8 + 4, 0, 512);
                player.play(dx < 0 ? 6 : 4, -1);
            } else if (player.bodySprite.sequence != 1) {
                player.play(1, -1);
            }
        }
        // The player sits at x 120 and y 213 on screen, clamped to the map. On a 50-cell-wide map
        // maxCameraX is 160, so a player at 300 px gives 180, clamped to 160.
        cameraX = Math.min(Math.max((player.mover.x >> 8) - 120, 0), maxCameraX);
        cameraY = Math.min(Math.max((player.mover.y >> 8) - 213, 0), maxCameraY);
        camera.x = cameraX << 8;
        camera.y = cameraY << 8;
        // The world is drawn into buffer here, under the frame lock; paintWorld only copies it.
        render(buffer.getGraphics());
    }

    private void paintWorld(Graphics g) {
        if (state == 13) {
            scene.paint(g);
            return;
        }
        g.drawImage(buffer, 0, 0, 20);
    }
}
