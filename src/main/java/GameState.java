import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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

    int leftSoftKey = -1;

    int rightSoftKey = -1;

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

    private Random random = new Random();

    GameState(MIDlet midlet) {
        this.midlet = midlet;
        running = true;
        buffer = Image.createImage(240, 320);
    }

    public void run() {
        synchronized (this) {
            loadGame();
        }
        while (running) {
            long frameStart = System.currentTimeMillis();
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
                if (resumeRequested || quitRequested || exitScreenShown) {
                    QuitScreen.handleKeys();
                } else {
                    update(key, GameScreen.elapsedNow());
                }
                loading = false;
            }
            keyCode = 0;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - frameStart;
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
        GameScreen.level = hasSavedGame() ? 7 : 6;
        state = 4;
        screen.openMenu(26, 3, 1, 13);
    }

    private int gameAction(int code) {
        try {
            return getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
    }

    // Held-key bits: 2 up, 4 down, 8 left, 0x10 right, 0x20 fire, 1 << (n + 7) for digit n.
    private int keyBits(int code) {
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
        if (profile != null) {
            replayLoop();
        }
    }

    private void update(int key, long now) {
        if (state == 4) {
            screen.handleKey(key, now);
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
        g.setClip(0, 0, 240, 320);
        if (leftSoftKey >= 0) {
            softKeyBar.draw(g, 0, 320, leftSoftKey, 0, 0x20);
        }
        if (rightSoftKey >= 0) {
            softKeyBar.draw(g, 240, 320, rightSoftKey, 0, 0x28);
        }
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
        int index = template.indexOf("%s");
        if (index < 0) {
            return template;
        }
        return template.substring(0, index) + value + template.substring(index + 2);
    }

    final void playMusic(int id, boolean loop) {
        if (profile.sound > 0) {
            playSound(id, loop);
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
        flashEnd = GameScreen.elapsedNow() + 80L;
        if (profile.sound > 0) {
            resumeSound();
        }
    }

    static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int row = 0; row < h; row++) {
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
        g.setFont(Font.getFont(0, 1, 16));
        g.setColor(0);
        g.drawString(Integer.toString(4 - state), 121, 161, 0x21);
        g.setColor(0xFFFF00);
        g.drawString(Integer.toString(4 - state), 120, 160, 0x21);
    }

    // Palette id: one count byte, then that many RGB triples, in /pal/<id>.
    final int[] palette(int id) {
        try {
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
                    for (int i = 0; i < length / 3 && i < palette.length; i++) {
                        png[pos + 8 + i * 3] = (byte) (palette[i] >> 16);
                        png[pos + 9 + i * 3] = (byte) (palette[i] >> 8);
                        png[pos + 10 + i * 3] = (byte) palette[i];
                    }
                    int crc = crc(png, pos + 4, length + 4);
                    png[pos + 8 + length] = (byte) (crc >>> 24);
                    png[pos + 9 + length] = (byte) (crc >>> 16);
                    png[pos + 10 + length] = (byte) (crc >>> 8);
                    png[pos + 11 + length] = (byte) crc;
                    break;
                }
            }
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            System.out.println("image " + id + ": " + e);
            return null;
        }
    }

    private static int readInt(byte[] data, int pos) {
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
        if (key == -7) {
            screen.openMenu(9, 4, -1, 18);
            state = 4;
            return;
        }
        if (state == 6) {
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
        if (nextState == 4 || nextState == 2) {
            endMiniGame(state);
            miniGameFromMenu = false;
            if (nextState == 4) {
                nextState = -1;
                state = 4;
                leftSoftKey = 0;
                rightSoftKey = 2;
            } else {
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

    private int lastResult;

    private int bestResult;

    /** Records the final score of mini-game index (text id - 30); a better one is saved. */
    final void submitScore(int index, int score) {
        lastResult = score;
        if (score > profile.highScores[index]) {
            profile.highScores[index] = score;
            profile.save();
        }
        bestResult = profile.highScores[index];
    }

    /** The result panel: the mini-game's name, the score and the best score. */
    final void drawResult(Graphics g, int index, int score) {
        int height = font.lineHeight * 3 + screen.menuFont.lineHeight + 20;
        int top = 160 - (height >> 1);
        GameScreen.drawBox(g, 20, top, 200, height);
        screen.menuFont.drawString(g, texts[30 + index], 120, top + 8, 17);
        int y = top + 8 + screen.menuFont.lineHeight + font.lineHeight / 2;
        font.drawString(g, formatScore(score), 120, y, 17);
        font.drawString(g, texts[9] + ": " + formatScore(bestResult), 120, y + font.lineHeight * 3 / 2, 17);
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

    int playMode = -1;

    int savedLevel;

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
        sim.pose = sim.female ? random.nextInt(6) : 2 + random.nextInt(4);
        sim.gait = random.nextInt(sim.female ? 4 : 2);
        return sim;
    }

    final void resetState() {
    }

    final void resetInventory() {
    }

    final void closeStats() {
    }

    final void reloadMap(boolean resume) {
    }

    final void unloadMap() {
    }

    final void initMap() {
    }

    final void loadObjects() {
    }

    final void loadSprites() {
    }

    final void prepareArea() {
    }

    final LevelInfo findEntry(int areaId) {
        return null;
    }

    final void resumeState(int state) {
    }

    final void enterLevel(int level) {
    }

    final void render(Graphics g) {
    }

    private void updateWorld(int key, long now) {
    }

    private void paintWorld(Graphics g) {
        g.drawImage(buffer, 0, 0, 20);
    }
}
