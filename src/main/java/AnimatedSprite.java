/*
 * Plays frame animations from a sprite sheet whose cell layout is read through GameState.
 * loadFrames fills a row-major grid of frameCount columns by rowCount rows. copy instead shares
 * another sprite's image and tables. Each cell holds a source rectangle, a draw offset and a
 * drawRegion transform. update throttles by interval and calls advance, which moves frame by step
 * and applies playMode when frame leaves minFrame..maxFrame. draw renders any given cell, and it
 * stops drawing once a counted-loop animation has finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimatedSprite implements Component {

    Image image;

    int frame;

    int frameTimer;

    int lastFrame;

    int minFrame;

    int maxFrame;

    int frameWidth;

    int height;

    int frameCount;

    int rowCount;

    int pauseTicks;

    int playMode;

    int step;

    int interval;

    long lastUpdate;

    /**
     * Six parallel arrays indexed by cell: source x, source y, width, height, then y offset and x
     * offset, as draw reads them.
     */
    short[][] regionTable;

    /**
     * Per-cell value passed to drawRegion as its transform argument.
     */
    byte[] frameIndices;

    boolean finished;

    int loops;

    int maxLoops;

    Mover mover;

    int offsetX;

    int offsetY;

    long startTime;

    AnimatedSprite() {
    }

    AnimatedSprite(int imageId, int frameSet) {
        this.image = GameState.loadImage(imageId);
        this.loadFrames(frameSet);
    }

    AnimatedSprite(int imageId, int frameSet, int[] palette) {
        this.image = GameState.loadImage(imageId, palette);
        this.loadFrames(frameSet);
    }

    AnimatedSprite(Image image, int frameSet) {
        this.image = image;
        this.loadFrames(frameSet);
    }

    /**
     * Assigns the image and cell arrays by reference, so both sprites share them. Playback is
     * reset to the same defaults loadFrames sets, while interval, pauseTicks and frame stay zero.
     */
    public final AnimatedSprite copy() {
        AnimatedSprite sprite;
        (sprite = new AnimatedSprite()).image = this.image;
        sprite.frameWidth = this.frameWidth;
        sprite.height = this.height;
        sprite.frameCount = this.frameCount;
        sprite.rowCount = this.rowCount;
        sprite.regionTable = this.regionTable;
        sprite.frameIndices = this.frameIndices;
        sprite.minFrame = 0;
        sprite.maxFrame = sprite.frameCount - 1;
        sprite.lastFrame = sprite.maxFrame;
        sprite.finished = false;
        sprite.loops = 0;
        sprite.maxLoops = 0;
        sprite.playMode = 2;
        sprite.step = 1;
        return sprite;
    }

    private void loadFrames(int frameSet) {
        try {
            // Layout: four header bytes (frame width, height, columns, rows), then six shorts and
            // one byte per cell, row by row, in the order the tables are filled below.
            GameState.openResource(84, frameSet);
            this.frameWidth = GameState.readByte();
            this.height = GameState.readByte();
            this.frameCount = GameState.readByte();
            this.rowCount = GameState.readByte();
            this.regionTable = new short[6][];
            for (int row = 0; row < this.regionTable.length; row++) {
                this.regionTable[row] = new short[this.rowCount * this.frameCount];
            }
            this.frameIndices = new byte[this.rowCount * this.frameCount];
            for (int row = 0; row < this.rowCount; row++) {
                for (int col = 0; col < this.frameCount; col++) {
                    int index = row * this.frameCount + col;
                    this.regionTable[0][index] = (short) GameState.readShort();
                    this.regionTable[1][index] = (short) GameState.readShort();
                    this.regionTable[2][index] = (short) GameState.readShort();
                    this.regionTable[3][index] = (short) GameState.readShort();
                    this.regionTable[4][index] = (short) GameState.readShort();
                    this.regionTable[5][index] = (short) GameState.readShort();
                    this.frameIndices[row * this.frameCount + col] = (byte) GameState.readByte();
                }
            }
            GameState.closeResource();
            this.minFrame = 0;
            this.maxFrame = this.frameCount - 1;
            this.lastFrame = this.maxFrame;
            this.finished = false;
            this.loops = 0;
            this.maxLoops = 0;
            this.playMode = 2;
            this.step = 1;
        } catch (Exception ex) {
            // A read failure is only printed: fields read so far stay set and the playback
            // defaults are not applied.
            System.out.println(new StringBuffer().append("error ").append(ex).toString());
        }
    }

    final void draw(Graphics graphics, int x, int y, int col, int row, int anchor) {
        if (this.finished) {
            return;
        }
        // Cells are row-major: with frameCount 4, row 2 column 1 is index 9.
        int index = row * this.frameCount + col;
        short regionWidth = this.regionTable[2][index];
        short regionHeight = this.regionTable[3][index];
        short offsetXValue = this.regionTable[5][index];
        short offsetYValue = this.regionTable[4][index];
        int dx = x + offsetXValue;
        int dy = y + offsetYValue;
        // Bits 1 and 8 centre or right-align horizontally; 2 and 0x20 centre or bottom-align
        // vertically. With frameWidth 24, x 100, x offset 3 and bit 1, dx is 103 - 12 = 91.
        if ((anchor & 1) != 0) {
            dx -= this.frameWidth >> 1;
        } else if ((anchor & 8) != 0) {
            dx -= this.frameWidth;
        }
        if ((anchor & 2) != 0) {
            dy -= this.height >> 1;
        } else if ((anchor & 0x20) != 0) {
            dy -= this.height;
        }
        short regionX = this.regionTable[0][index];
        short regionY = this.regionTable[1][index];
        graphics.drawRegion(this.image, regionX, regionY, regionWidth,
                regionHeight, this.frameIndices[index], dx, dy,
                Graphics.TOP | Graphics.LEFT);
    }

    final void update(long now) {
        // With interval zero or below, every call advances. Otherwise more than interval must pass
        // since the last advance.
        if (this.interval > 0) {
            if (now - this.lastUpdate <= this.interval) {
                return;
            }
            this.lastUpdate = now;
        }
        this.advance();
    }

    private void advance() {
        // Mode 0 holds the current frame, though the range check below still runs.
        if (this.playMode != 0) {
            this.frame += this.step;
        }
        // Mode 1 holds at lastFrame and 2 wraps to minFrame. Mode 3 reverses and 4 wraps while
        // counting loops. Other modes leave frame outside the range.
        if (this.frame < this.minFrame || this.frame > this.maxFrame) {
            switch (this.playMode) {
                case 1:
                    this.frame = this.lastFrame;
                    break;
                case 2:
                    this.frame = this.minFrame;
                    break;
                case 3:
                    this.step = -this.step;
                    // Going back two undoes the overshoot and steps the other way: in 0..3 at
                    // frame 3 with step 1, frame 4 becomes 2 with step -1.
                    this.frame += this.step << 1;
                    break;
                case 4:
                    if (!this.finished) {
                        this.loops++;
                        this.frame = this.minFrame;
                        // With maxLoops 0 the first wrap finishes the animation and draw stops.
                        if (this.loops >= this.maxLoops) {
                            this.finished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // pauseTicks counts range exits, not ticks. When it runs out, the sprite stops at
            // lastFrame in mode 0.
            if (this.pauseTicks > 0) {
                this.pauseTicks--;
                if (this.pauseTicks <= 0) {
                    this.playMode = 0;
                    this.frame = this.lastFrame;
                }
            }
        }
    }

    /**
     * Only frame is clamped; lastFrame keeps its old value.
     */
    final void setRange(int min, int max) {
        this.minFrame = min;
        this.maxFrame = max;
        if (this.frame < min) {
            this.frame = min;
        } else if (this.frame > max) {
            this.frame = max;
        }
    }
}
