/*
 * Runs a ball-bouncing mini-game on a 240×320 screen: update drives an eight-state machine
 * (instructions, a three-step countdown, ready, toss, ball in play, result), and paint draws
 * field, blocks, ball, player and HUD from the same fields. Player and ball positions are fixed
 * point with 8 fractional bits, and physics steps run at most once per update call and only once
 * more than 30 ms have passed since the last tick. The player tosses the ball, launches it upward
 * and swings when it comes back near hitting height; each touch of the top line scores, and in
 * mode 1 blocks under the ball add or cost points. The predicted landing x feeds both the player's
 * auto-walk and the HUD indicator. loadResources must run before reset, which configures the
 * sprites it creates, and reset must run before the first update or paint.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mini-game in which the player launches a ball that bounces across the field.
 * In mode 1 target blocks are added and play is limited to 180 seconds.
 */
public final class StackGame implements Component {
    /**
     * Shared game object that supplies palettes, fonts, texts, loading progress, score submission
     * and the next screen state.
     */
    GameState game;

    /**
     * Its viewport Mover holds the player position in fixed point, and all four sprite layers are
     * drawn at that one position.
     */
    public Animation mainSprite;
    public Animation bodySprite;
    public Animation headSprite;
    public Animation frontSprite;
    /**
     * Target blocks, created only in mode 1 and left null otherwise, so every access below sits
     * behind a mode == 1 check.
     */
    public Vector obstacles;
    /**
     * Background bricks, stored as Movers but in plain pixels, not fixed point.
     */
    public Vector pegs;
    /**
     * The ball: x and y place its shadow, baseSpeed is its height above the shadow, lastStep
     * changes that height each tick, and targetX and targetY are its per-tick horizontal and
     * vertical steps.
     */
    public Mover projectile;
    public TextRenderer digitFont;
    public AnimatedSprite iconSprite;

    /** Pre-rendered background image. */
    public Image cachedBackground;
    /** Bottom centre panel, drawn once plain and once mirrored. */
    public Image bannerImage;
    /** Bottom bar tile, repeated across the screen. */
    public Image groundImage;
    /** Score panel drawn in the top-right corner. */
    public Image sideImage;
    /** Timer panel drawn in the top-left corner. */
    public Image timerImage;

    public int score;
    /**
     * Consecutive top-line touches since the last lost ball; it scales block rewards.
     */
    public int comboCount;
    public int level;
    /**
     * 0 ends the game when the ball is lost; any other value returns to the ready state instead,
     * and only mode 1 adds blocks and a time limit.
     */
    public int mode;
    /**
     * In state 6, the predicted x where the ball reaches the player's line; in states 4 and 5, the
     * x the player walks to, or -1 when there is none.
     */
    public int targetX;
    /**
     * 0 instructions, 1 to 3 countdown, 4 ready, 5 tossed, 6 ball in play, 7 result.
     */
    public int state;
    /** Current horizontal offset of the HUD position indicator. */
    public int swayAngle;
    /** Transition countdown for the position indicator. */
    public int swayTimer;
    /** Height in pixels of a brick row in the background. */
    public int rowHeight;

    /** Width of a target block in pixels. */
    public int blockWidth;
    /** Height of a target block in pixels. */
    public int blockHeight;

    /**
     * Sum of time deltas passed to update since the first call after reset; all deadlines and
     * ticks are measured on this clock, not on wall time.
     */
    public long elapsedTime;
    /**
     * Counts time only in states 4 to 6, so the mode 1 limit pauses during the countdown and
     * result.
     */
    public long playTime;
    /**
     * Physics steps run only when elapsedTime has passed this value, which is then moved 30 ms
     * ahead.
     */
    public long nextTick;
    public long deadline;
    public long lastTime;

    /**
     * Seeded in reset and used for block and brick placement.
     */
    public Random random;

    /**
     * Sprites, images and vectors stay null until loadResources and reset run.
     */
    public StackGame(GameState game, int mode) {
        this.game = game;
        this.mode = mode;
    }

    /**
     * Resets the game to the title state and rebuilds obstacles/pegs.
     */
    public final void reset() {
        // Clearing lastTime lets each sprite restart its frame timing from the next update.
        this.mainSprite.lastTime = -1L;
        this.bodySprite.lastTime = -1L;
        this.headSprite.lastTime = -1L;
        this.frontSprite.lastTime = -1L;

        // Must be created before generateObstacles and generatePegs, which both draw from it.
        this.random = new Random(GameScreen.elapsedNow());

        // Player starts at the horizontal centre, 300 px down, e.g. 120 px becomes 30720 in fixed
        // point.
        this.mainSprite.viewport = new Mover(this.toFixed(120), this.toFixed(300));
        this.mainSprite.mode = 2;
        this.setSpriteStates(1, -1);

        // Ball rests 20 px right of and 24 px (6144) above the player; baseSpeed -1 keeps it
        // hidden until the first toss.
        this.projectile = new Mover(-1, -1);
        this.projectile.x = this.mainSprite.viewport.x + this.toFixed(20);
        this.projectile.y = this.mainSprite.viewport.y - 6144;
        this.projectile.baseSpeed = -1;

        this.state = 0;
        this.elapsedTime = 0;
        this.nextTick = 0;
        this.playTime = 0;
        this.lastTime = -1;
        this.swayAngle = 0;
        this.swayTimer = -1;
        this.score = 0;
        this.comboCount = 0;
        this.level = 1;
        // Block size must be set before generateObstacles lays out the first row.
        this.blockWidth = 23;
        this.blockHeight = 32;

        if (this.mode == 1) {
            this.obstacles = new Vector();
            this.generateObstacles();
        }

        this.generatePegs();
    }

    /**
     * Eight fractional bits: 120 px becomes 30720 and 1 px becomes 256.
     */
    private static int toFixed(int pixel) {
        return pixel << 8;
    }

    /**
     * Arithmetic shift drops the fraction and rounds negative values down, so -1 becomes -1, not
     * 0.
     */
    private static int fromFixed(int fixed) {
        return fixed >> 8;
    }

    /**
     * Loads all sprites, images, and the digit font needed for this game,
     * calling loadingStep between the loading steps.
     */
    public final void loadResources() {
        this.game.loadingStep();
        // Palette index is offset by the player's costume.
        this.mainSprite = new Animation(187, 85, this.game.palette(68 + this.game.player.costume));

        // Created once and kept on the game object, so later games reuse it.
        if (this.game.titleFont == null) {
            this.game.titleFont = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\ufffd.\u61d2\u5a1c\u5892\u53c8\u82d3\u564c\u6eb7\u73b7\u6b9b\u7949\u94d6\u876e\u8d67\u8c94\ue34a\ufffd0123456789%/'", -1);
        }

        this.game.loadingStep();
        this.game.loadingStep();

        // Resource ids shift by 4 for players who are not female; e.g. bodySize 1 gives 189 and 87
        // when female, 193 and 91 otherwise.
        this.bodySprite = new Animation(
            188 + (!this.game.player.female ? this.game.player.bodySize + 4 : this.game.player.bodySize),
            86 + (!this.game.player.female ? this.game.player.bodySize + 4 : this.game.player.bodySize),
            this.game.palette(40 + this.game.player.bodyType)
        );
        this.headSprite = new Animation(
            196 + (!this.game.player.female ? this.game.player.headSize + 4 : this.game.player.headSize),
            94 + (!this.game.player.female ? this.game.player.headSize + 4 : this.game.player.headSize),
            this.game.palette(48 + this.game.player.faceType)
        );

        this.game.loadingStep();

        // Only mode 1 builds iconSprite, matching paint, which draws block icons only in mode 1.
        this.frontSprite = new Animation(131, 78);
        if (this.mode == 1) {
            this.iconSprite = new AnimatedSprite(132, 36);
        }

        this.mainSprite.delay = 200;
        this.bodySprite.delay = 200;
        this.headSprite.delay = 200;
        this.frontSprite.delay = 200;

        this.game.loadingStep();
        // Alias of the game's main font, not a copy.
        this.digitFont = this.game.font;

        this.game.loadingStep();
        this.bannerImage = GameState.loadImage(184);
        this.groundImage = GameState.loadImage(185);
        this.sideImage = GameState.loadImage(134);
        this.timerImage = GameState.loadImage(133);
        this.game.loadingStep();
    }

    /**
     * Sets all sprite layers to the given animation sequence and repeat count.
     */
    private void setSpriteStates(int sequence, int repeatCount) {
        // Each change resets all four layers together so they stay in step.
        this.mainSprite.mode = 2;
        this.bodySprite.mode = 2;
        this.headSprite.mode = 2;
        this.frontSprite.mode = 2;

        this.mainSprite.setSequence(sequence);
        this.bodySprite.setSequence(sequence);
        this.headSprite.setSequence(sequence);
        // The front layer uses the sequence one below the others.
        this.frontSprite.setSequence(sequence - 1);

        // The code passes -1 for looping idle states and 1 for one-shot moves.
        this.mainSprite.repeats = repeatCount;
        this.bodySprite.repeats = repeatCount;
        this.headSprite.repeats = repeatCount;
        this.frontSprite.repeats = repeatCount;
    }

    /**
     * Sends the existing target blocks away and spawns a new row of blocks
     * whose size depends on the current level.
     */
    private void generateObstacles() {
        int i;
        // Existing blocks get a fresh move here; they leave the vector later in the ball-in-play
        // update, once stopped with y at or below zero.
        for (i = 0; i < this.obstacles.size(); ++i) {
            Mover mover;
            (mover = (Mover) this.obstacles.elementAt(i)).startSteps(fromFixed(mover.x), -1, 0, 800);
        }
        // Block count grows with level and is kept between 1 and 4: levels 1 to 3 give 1, 4 and 5
        // give 2, 8 and above give 4.
        final int maxObstacles = Math.min(this.level / 2, 4);
        i = Math.max(maxObstacles, 1);
        // Penalty blocks: at most one fewer than the row size; e.g. level 8 gives min(3, 2) = 2.
        int k = Math.min(i - 1, this.level / 4);
        // Free space in the 230 px field split into i + 1 gaps; level 1 gives (230 - 23) / 2 =
        // 103, level 8 gives (230 - 92) / 5 = 27.
        final int width = (230 - this.blockWidth * i) / (i + 1);
        int offset = 5 + width;
        int x = offset;
        int count = 0;
        while (count < i) {
            // Each block starts a random distance, less than one gap, after the previous block's
            // right edge; level 1 puts x between 108 and 210.
            x = (offset = x) + Math.abs(random.nextInt() % width);
            final Mover mover;
            (mover = new Mover(toFixed(x), 0)).kind = 0;
            // Each block becomes a penalty block (kind 1) with roughly k in i chance, until
            // k runs out.
            if (k > 0 && Math.abs(random.nextInt() % 100) <= k * 100 / i) {
                mover.kind = 1;
                --k;
            }
            // New blocks are passed blockHeight, while departing ones are passed -1.
            mover.startSteps(x, this.blockHeight, 0, 400);
            this.obstacles.addElement(mover);
            x += this.blockWidth;
            // Stops the row before any block would end past x = 235, the field's right edge.
            if (x + this.blockWidth > 235) break;
            ++count;
        }
    }

    /**
     * Main update loop.
     * Dispatches the update to the current game state (instructions, countdown,
     * ready, charging, ball in play, or result).
     *
     * @param keyCode the key pressed, or 0
     * @param time    the current time in milliseconds
     */
    public final void update(int keyCode, long time) {
        // Accumulate elapsed time and, while playing, the time counted by the mode 1 timer
        if (this.lastTime > 0L) {
            // The first call after reset only records time, so time spent before play isn't
            // counted.
            this.elapsedTime += time - this.lastTime;
            if (this.state >= 4 && this.state < 7) {
                this.playTime += time - this.lastTime;
            }
        }
        this.lastTime = time;

        int heightDiff;
        int direction;
        // heightDiff is the ball's offset from the hitting height 24 px above the player's y,
        // positive when the ball is lower; direction turns it into swing strength, e.g. 2200 gives
        // 3, and anything under 100 gives 0.
        if (Math.abs(heightDiff = this.projectile.y - (this.mainSprite.viewport.y - 6144)) < 100) {
            direction = 0;
        } else {
            direction = heightDiff / 733;
        }
        this.targetX = this.projectile.x;
        // Predicts where the ball crosses the player's line: fallDistance in fixed point divided
        // by the vertical step gives ticks left, times the horizontal step gives the x shift.
        if (this.projectile.targetY != 0) {
            int fallDistance;
            if (this.projectile.targetY > 0) {
                fallDistance = this.mainSprite.viewport.y - this.projectile.y;
            } else {
                // The top line at 61 px; a rising ball travels up to it and then back down.
                final int peakY = 6144 + 9472;
                fallDistance = this.mainSprite.viewport.y - peakY + (this.projectile.y - peakY);
            }
            // Example: ball at 200 px rising at -1600 with targetX 240 and player at 300 px gives
            // (239 + 139) px = 96768, and 240 × 96768 / 1600 = 14515, about 57 px to the right.
            this.targetX += this.projectile.targetX * fallDistance / Math.abs(this.projectile.targetY);
        }
        switch (this.state) {
            // Instructions shown, waiting for input
            case 0:
                // Only key 8 starts the countdown; key 53 is ignored here.
                if (keyCode == 8) {
                    this.state = 1;
                    this.deadline = this.elapsedTime + 1000L;
                }
                break;

            // Countdown before play starts
            case 1:
            case 2:
            case 3:
                // Chained deadlines give 1000, 1000 and 500 ms, so play starts about 2.5 s after
                // the key press; several checks can pass in one call.
                if (this.state == 1 && this.elapsedTime > this.deadline) {
                    this.deadline = this.elapsedTime + 1000L;
                    this.state = 2;
                }
                if (this.state == 2 && this.elapsedTime > this.deadline) {
                    this.deadline = this.elapsedTime + 500L;
                    this.state = 3;
                }
                if (this.state == 3 && this.elapsedTime > this.deadline) {
                    this.state = 4;
                    this.deadline = -1L;
                }
                this.mainSprite.update(this.elapsedTime);
                this.bodySprite.update(this.elapsedTime);
                this.headSprite.update(this.elapsedTime);
                this.frontSprite.update(this.elapsedTime);
                break;

            // Ready to launch / charging up
            case 4:
            case 5:
                switch (keyCode) {
                    case 8:
                    case 53:
                        // Toss: only when idle with no ball up; the height starts at half the
                        // sprite height and lastStep 400 shrinks by 34 per tick, so the ball rises
                        // about 11 ticks (366, 332, ...) and then falls.
                        if (this.state == 4 && this.projectile.baseSpeed <= 0 && this.mainSprite.sequence == 1) {
                            this.projectile.x = this.mainSprite.viewport.x + toFixed(20);
                            this.projectile.y = this.mainSprite.viewport.y - 6144;
                            this.projectile.baseSpeed = toFixed(this.mainSprite.height >> 1);
                            this.projectile.lastStep = 400;
                            this.setSpriteStates(2, 1);
                            this.state = 5;
                        } else if (this.state == 5 && this.projectile.baseSpeed >= 600) {
                            this.projectile.baseSpeed = toFixed(this.mainSprite.height >> 1);
                            this.projectile.targetX = 0;
                            this.projectile.targetY = -1600;
                            this.projectile.lastStep = 0;
                            this.setSpriteStates(3, 1);
                            this.state = 6;
                        }
                        break;
                }
                // Rechosen every call: in mode 0 it stays -1, so the player doesn't walk before
                // launch.
                this.targetX = -1;
                if (this.mode == 1) {
                    // Keeps the kind 0 block whose approach x is nearest the player; a later
                    // candidate wins only if strictly nearer.
                    for (int idx = this.obstacles.size() - 1; idx >= 0; --idx) {
                        Mover mover;
                        final int candidateX;
                        final int distPlayer = Math.abs(
                            (candidateX = (mover = (Mover) this.obstacles.elementAt(idx)).x + toFixed(this.blockWidth >> 1)
                            - 8192 + toFixed(7))
                            - this.mainSprite.viewport.x
                        );
                        // Only blocks with kind 0 are candidates. candidateX places the
                        // player 25 px left of the block's centre (32 px less 7).
                        if ((distPlayer < Math.abs(this.mainSprite.viewport.x - this.targetX) || this.targetX < 0) && mover.kind == 0) {
                            this.targetX = candidateX;
                        }
                        // Blocks move here too, so they keep animating while waiting for launch.
                        mover.step();
                    }
                }
                if (this.elapsedTime > this.nextTick && this.targetX > 0) {
                    // Returns to looping idle when the sprite's mode is 0, unless the toss
                    // sequence 2 is showing.
                    if (this.mainSprite.mode == 0 && this.mainSprite.sequence != 2) {
                        this.setSpriteStates(1, -1);
                    }
                    if (this.mainSprite.viewport.x < this.targetX) {
                        // Walking is capped at 500 (about 1.95 px) per tick and never overshoots;
                        // sequence 4 walks right, 5 left.
                        this.mainSprite.viewport.x += Math.min(500, this.targetX - this.mainSprite.viewport.x);
                        if (this.mainSprite.sequence != 4) {
                            this.setSpriteStates(4, 1);
                        }
                    } else if (this.mainSprite.viewport.x > this.targetX) {
                        this.mainSprite.viewport.x -= Math.min(500, this.mainSprite.viewport.x - this.targetX);
                        if (this.mainSprite.sequence != 5) {
                            this.setSpriteStates(5, 1);
                        }
                    }
                }

                // Mode 1: end after 180 seconds of play
                if (this.mode == 1 && this.playTime >= 180000L) {
                    this.state = 7;
                    this.game.submitScore(1, this.score);
                }
                // Toss physics: the height follows lastStep, which drops 34 per tick.
                if (this.elapsedTime > this.nextTick) {
                    this.projectile.lastStep -= 34;
                    this.projectile.baseSpeed += this.projectile.lastStep;
                    // A toss that lands without a launch returns to ready with the idle loop.
                    if (this.projectile.baseSpeed <= 0) {
                        this.projectile.baseSpeed = 0;
                        if (this.state == 5) {
                            this.state = 4;
                            this.setSpriteStates(1, -1);
                        }
                    }
                }
                this.mainSprite.update(this.elapsedTime);
                this.bodySprite.update(this.elapsedTime);
                this.headSprite.update(this.elapsedTime);
                this.frontSprite.update(this.elapsedTime);
                break;

            // Ball in play
            case 6:
                switch (keyCode) {
                    case 8:
                    case 53:
                        // Opens a 250 ms swing window, but not while a swing animation (6 or 7) is
                        // already playing.
                        if (this.mainSprite.sequence != 7 && this.mainSprite.sequence != 6) {
                            this.deadline = this.elapsedTime + 250L;
                        }
                        break;
                }
                if (this.deadline > 0L) {
                    // The window closes once reached, though a hit can still register in this same
                    // call.
                    if (this.elapsedTime >= this.deadline) {
                        this.deadline = -1L;
                    }
                    // Hit when the ball is within 4400 (about 17 px) of hitting height: it goes
                    // back up at 1600 per tick with lastStep 300.
                    if (Math.abs(heightDiff) <= 4400) {
                        this.deadline = -1L;
                        this.projectile.targetY = -1600;
                        this.projectile.lastStep = 300;
                        if (this.projectile.x < this.mainSprite.viewport.x) {
                            this.setSpriteStates(7, 1);
                            // A ball left of the player uses sequence 7 and a negated step;
                            // direction 3 gives ±240, about 0.94 px per tick.
                            this.projectile.targetX = -direction * 80;
                        } else {
                            this.setSpriteStates(6, 1);
                            this.projectile.targetX = direction * 80;
                        }
                    }
                }
                // Ball physics: horizontal step, height change, then vertical step.
                if (this.elapsedTime > this.nextTick) {
                    this.projectile.lastStep -= 34;
                    this.projectile.x += this.projectile.targetX;
                    this.projectile.baseSpeed += this.projectile.lastStep;
                    if (this.projectile.targetY > 0 && Math.abs(heightDiff) <= 4400) {
                        // A falling ball near hitting height moves at half speed, so it spends
                        // about twice as many ticks in the hitting band.
                        this.projectile.y += this.projectile.targetY >> 1;
                    } else {
                        this.projectile.y += this.projectile.targetY;
                    }
                    // Ground bounce: the height stops at zero and lastStep is rebuilt from its
                    // magnitude less 68, but never below 600; e.g. -700 gives 632 and -500 gives
                    // 600.
                    if (this.projectile.baseSpeed <= 0) {
                        this.projectile.baseSpeed = 0;
                        this.projectile.lastStep = Math.abs(this.projectile.lastStep) - 68;
                        this.projectile.lastStep = Math.max(this.projectile.lastStep, 600);
                        // Each bounce moves both steps 68 toward zero.
                        if (this.projectile.targetY != 0) {
                            if (this.projectile.targetY > 0) {
                                this.projectile.targetY -= 68;
                            } else {
                                this.projectile.targetY += 68;
                            }
                        }
                        if (this.projectile.targetX != 0) {
                            if (this.projectile.targetX > 0) {
                                this.projectile.targetX -= 68;
                            } else {
                                this.projectile.targetX += 68;
                            }
                        }
                    }
                    // Touching the top line at 61 px inside the field's 5 to 235 px span scores 10
                    // and extends the combo.
                    if (this.projectile.y <= 15616 && this.projectile.x >= toFixed(5) && this.projectile.x <= toFixed(235)) {
                        ++this.comboCount;
                        this.score += 10;
                        this.projectile.y = 15616;
                        // Sends the ball back down: -1600 becomes min(-1600, 800) = -1600, negated
                        // to 1600; a downward step above 800 would turn into -800.
                        this.projectile.targetY = -Math.min(this.projectile.targetY, 800);
                        // Horizontal steps of 240 or more lose 68 per touch, e.g. 240 to 172.
                        if (Math.abs(this.projectile.targetX) >= 240) {
                            if (this.projectile.targetX > 0) {
                                this.projectile.targetX -= 68;
                            } else if (this.projectile.targetX < 0) {
                                this.projectile.targetX += 68;
                            }
                        }
                        if (this.projectile.lastStep > 0) {
                            this.projectile.lastStep -= 68;
                        }
                        // Only blocks whose span in x contains the ball count; their y plays no
                        // part.
                        for (int idx = 0; this.mode == 1 && idx < this.obstacles.size(); ++idx) {
                            final Mover mover2;
                            if (this.projectile.x >= (mover2 = (Mover) this.obstacles.elementAt(idx)).x
                                && this.projectile.x <= mover2.x + toFixed(this.blockWidth)) {
                                switch (mover2.kind) {
                                    case 0:
                                        // Combo reward: 3 touches give 150 on top of the 10, and
                                        // from 10 touches it stays at 500.
                                        this.score += Math.min(50 * this.comboCount, 500);
                                        break;
                                    case 1:
                                        this.score -= 200;
                                        break;
                                }
                                // A hit block gets the same move as a departing row, so it can't
                                // be scored twice once it leaves the vector.
                                mover2.startSteps(fromFixed(mover2.x), -1, 0, 800);
                            }
                        }
                    }
                    // Ball lost when leaving the screen sideways or at the top, or below 320 px
                    // unless still near hitting height.
                    if (this.projectile.x <= 0 || this.projectile.x > toFixed(240)
                        || (this.projectile.y > toFixed(320) && Math.abs(heightDiff) > 4400)
                        || this.projectile.y <= 0) {
                        this.comboCount = 0;
                        this.projectile.baseSpeed = -1;
                        this.projectile.lastStep = -1;
                        this.projectile.y = this.mainSprite.viewport.y - 6144;
                        // Any mode other than 0 returns to ready and skips the rest of the tick,
                        // including the sprite updates below.
                        if (this.mode != 0) {
                            this.deadline = -1L;
                            this.state = 4;
                            this.setSpriteStates(1, -1);
                            return;
                        }
                        // Mode 0 ends the game here, but the rest of this call still runs.
                        this.state = 7;
                        this.game.submitScore(1, this.score);
                    }

                    // Mode 1: end after 180 seconds of play
                    if (this.mode == 1 && this.playTime >= 180000L) {
                        this.state = 7;
                        this.game.submitScore(1, this.score);
                    }
                    // Auto-follow runs only during idle or walking sequences, so toss, launch and
                    // swing animations play out.
                    if (this.mainSprite.sequence == 1 || this.mainSprite.sequence == 5 || this.mainSprite.sequence == 4) {
                        // Points 25 px (32 px less 7) right and left of the player.
                        final int viewportLeft = this.mainSprite.viewport.x + 8192 - toFixed(7);
                        final int viewportRight = this.mainSprite.viewport.x - 8192 + toFixed(7);
                        final int distLeft = Math.abs(this.targetX - viewportLeft);
                        final int distRight = Math.abs(this.targetX - viewportRight);
                        // Both within 48 px means the predicted x lies within 23 px of the
                        // player's x, so the player stays idle.
                        if (distLeft <= 12288 && distRight <= 12288) {
                            if (this.mainSprite.sequence != 1) {
                                this.setSpriteStates(1, -1);
                            }
                        } else {
                            this.mainSprite.viewport.targetX = 0;
                            // Otherwise the player heads for whichever side is nearer, so the ball
                            // lands 25 px from it.
                            if (distLeft <= distRight) {
                                this.mainSprite.viewport.targetX = this.targetX - 8192 + toFixed(7);
                            } else {
                                this.mainSprite.viewport.targetX = this.targetX + 8192 - toFixed(7);
                            }
                            if (this.mainSprite.viewport.targetX != 0) {
                                // Capped at 500 per tick either way; e.g. a 3000 gap takes 6
                                // ticks.
                                final int moveAmount = Math.max(
                                    Math.min(this.mainSprite.viewport.targetX - this.mainSprite.viewport.x, 500),
                                    -500
                                );
                                this.mainSprite.viewport.x += moveAmount;
                                if (moveAmount > 0 && this.mainSprite.sequence != 4) {
                                    this.setSpriteStates(4, 1);
                                } else if (moveAmount < 0 && this.mainSprite.sequence != 5) {
                                    this.setSpriteStates(5, 1);
                                }
                            } else if (this.mainSprite.sequence != 1) {
                                this.setSpriteStates(1, -1);
                            }
                        }
                    }
                }
                this.mainSprite.update(this.elapsedTime);
                this.bodySprite.update(this.elapsedTime);
                this.headSprite.update(this.elapsedTime);
                this.frontSprite.update(this.elapsedTime);

                // Update target blocks and check for level advance
                if (this.mode == 1) {
                    // Counts blocks that aren't penalty blocks, including hit ones still leaving
                    // the screen, so the level advances only after the last of them is removed.
                    int totalJumped = 0;
                    for (int idx = this.obstacles.size() - 1; idx >= 0; --idx) {
                        final Mover mover3 = (Mover) this.obstacles.elementAt(idx);
                        mover3.step();
                        if (mover3.kind != 1) {
                            ++totalJumped;
                        }
                        // A block leaves the vector once stopped with y at or below zero; the
                        // backward loop keeps removal from skipping the next index.
                        if (!mover3.moving && mover3.y <= 0) {
                            this.obstacles.removeElementAt(idx);
                        }
                    }
                    // A fresh row also triggers when only penalty blocks are left.
                    if (totalJumped == 0) {
                        ++this.level;
                        this.generateObstacles();
                    }
                }
                // Restore the idle animation when the sprite's play mode is 0
                if (this.mainSprite.mode == 0) {
                    this.setSpriteStates(1, -1);
                }
                break;

            case 7:
                switch (keyCode) {
                    case 8:
                    case 53:
                        // Choice of next screen depends on whether the mini-game was opened from
                        // the menu.
                        if (this.game.miniGameFromMenu) {
                            this.game.nextState = 4;
                        } else {
                            this.game.nextState = 2;
                        }
                        break;
                }
                break;
        }
        // Done once at the end, so every check in this call sees the same tick decision.
        if (this.elapsedTime > this.nextTick) {
            this.nextTick = this.elapsedTime + 30L;
        }
    }

    /**
     * Renders the game screen including the background, target blocks,
     * the player sprite, HUD elements (timer, score, position indicator),
     * and the appropriate state overlay (message, level indicator, or result).
     *
     * @param graphics the graphics context to draw on
     */
    public final void paint(final Graphics graphics) {
        // Everything else is painted over the cached background.
        this.drawBackground(graphics);

        // Clip to the area above the floor line
        graphics.setClip(0, 0, 240, fromFixed(15616) + 2);

        // Draw the target blocks
        if (this.mode == 1) {
            int i = 0;
            while (i < this.obstacles.size()) {
                final Mover obstacle = (Mover) this.obstacles.elementAt(i);
                final int halfW = this.blockWidth >> 1;
                final int halfH = this.blockHeight >> 1;
                GameState.setColor(graphics, 16777215);
                // Block y counts down from the 61 px line, with +2 matching the clip height of 63
                // px, so a block at y 0 lies fully hidden below the clip.
                graphics.fillRect(fromFixed(obstacle.x), fromFixed(15616 - obstacle.y) + 2, this.blockWidth, this.blockHeight);
                GameState.setColor(graphics, 0);
                graphics.drawRect(fromFixed(obstacle.x), fromFixed(15616 - obstacle.y) + 2, this.blockWidth - 1, this.blockHeight - 1);
                // Block kind is passed where the sprite layers pass their frame; anchor 3 centres
                // the icon on the block.
                this.iconSprite.draw(graphics, fromFixed(obstacle.x) + halfW, fromFixed(15616 - obstacle.y) + 2 + halfH, obstacle.kind, 0, 3);
                ++i;
            }
        }
        // Restores the full screen for everything after the blocks.
        graphics.setClip(0, 0, 240, 320);

        // Draw the ball and its shadow while the ball is in play
        if (this.state >= 6 || this.state >= 4 && this.projectile.baseSpeed > 0) {
            // Ball shows once tossed and through the result state; shadow at (x, y), ball raised
            // by its height.
            GameState.setColor(graphics, 0);
            graphics.fillArc(fromFixed(this.projectile.x) - 3, fromFixed(this.projectile.y) - 3, 7, 7, 0, 360);
            GameState.setColor(graphics, 1163454);
            graphics.fillArc(fromFixed(this.projectile.x) - 3, fromFixed(this.projectile.y) - 3 - fromFixed(this.projectile.baseSpeed), 7, 7, 0, 360);
        }

        // Draw the four sprite layers at the player's position
        this.mainSprite.draw(graphics, fromFixed(this.mainSprite.viewport.x), fromFixed(this.mainSprite.viewport.y), this.mainSprite.frame, this.mainSprite.sequence, 33);
        // Anchor 33 is HCENTER | BOTTOM, so every layer is centred on the player's x and stands on
        // the player's y.
        this.bodySprite.draw(graphics, fromFixed(this.mainSprite.viewport.x), fromFixed(this.mainSprite.viewport.y), this.bodySprite.frame, this.bodySprite.sequence, 33);
        this.headSprite.draw(graphics, fromFixed(this.mainSprite.viewport.x), fromFixed(this.mainSprite.viewport.y), this.headSprite.frame, this.headSprite.sequence, 33);
        this.frontSprite.draw(graphics, fromFixed(this.mainSprite.viewport.x), fromFixed(this.mainSprite.viewport.y), this.frontSprite.frame, this.frontSprite.sequence, 33);

        // Draw the bottom bar
        final int frameHeight = this.groundImage.getHeight();
        // The negative of heightDiff, recomputed from current positions.
        final int deltaY = this.mainSprite.viewport.y - 6144 - this.projectile.y;
        // Always evaluates to 0, so the indicator centres on 119 px.
        final int minDelta = Math.min(Math.max(1, 2), 0);
        // Half the ground image is one tile; with a 40 px image, the left cap shows columns 0 to
        // 19, each middle tile shows columns 20 to 39 and the right cap is the left half mirrored.
        int width = this.groundImage.getWidth() >> 1;
        graphics.setClip(0, 0, width, 320);
        // Anchor 36 is LEFT | BOTTOM, so the bar sits on the screen's bottom edge.
        graphics.drawImage(this.groundImage, 0, 320, 36);

        int x = 0;
        for (x += width; x < 240 - (width << 1); x += width) {
            graphics.setClip(x, 0, width, 320);
            // Drawing one tile left of the clip shows only the image's right half in each slot.
            graphics.drawImage(this.groundImage, x - width, 320, 36);
        }

        // Last plain tile fills the gap before the mirrored cap that ends at 240.
        graphics.setClip(240 - (width << 1), 0, width, 320);
        graphics.drawImage(this.groundImage, 240 - (width << 1) - width, 320, 36);
        graphics.setClip(0, 0, 240, 320);
        // Transform 2 is TRANS_MIRROR and anchor 40 is RIGHT | BOTTOM, so the mirrored left half
        // ends at the right edge.
        graphics.drawRegion(this.groundImage, 0, 0, width, this.groundImage.getHeight(), 2, 240, 320, 40);
        // Right-anchored at 120 so the plain panel ends at centre; the mirrored copy starts there.
        graphics.drawImage(this.bannerImage, 120, 320, 40);
        graphics.drawRegion(this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(), 2, 120, 320, 36);

        // Compute the horizontal indicator position based on the ball's height
        final int maxDelta = this.mainSprite.viewport.y - 6144 - 15616;
        // Far from hitting height the offset scales from 32 to 119; with the player at y 300 px,
        // maxDelta is 55040 and |deltaY| 29720 gives 32 + 25320 × 87 / 50640 = 75.
        int targetSway = 32 + (Math.abs(deltaY) - 4400) * 87 / (maxDelta - 4400);
        if (deltaY < 0) {
            targetSway = -targetSway;
        }
        // Near hitting height the offset is linear from -32 to 32; 2200 gives 16.
        if (Math.abs(deltaY) < 4400) {
            targetSway = deltaY * 32 / 4400;
        }
        // Mirrored when the predicted x is right of the player.
        if (this.targetX > this.mainSprite.viewport.x) {
            targetSway = -targetSway;
        }

        // Move the indicator smoothly toward its target position
        int swayPixel;
        // Jumps over 32 start a 10-frame slide; each frame covers 1/timer of what remains, so 0 to
        // 100 moves 10 per frame, and the frame that starts it leaves the indicator in place.
        if (Math.abs(this.swayAngle - targetSway) > 32 && this.swayTimer <= 0) {
            this.swayTimer = 10;
        } else if (this.swayTimer > 0) {
            // The indicator moves only when paint runs, so its slide speed follows the paint rate.
            this.swayAngle += (targetSway - this.swayAngle) / this.swayTimer;
            if (--this.swayTimer <= 0) {
                this.swayTimer = -1;
                this.swayAngle = targetSway;
            }
        } else {
            this.swayAngle = targetSway;
        }
        // Kept between 8 and 232 px so the 9 px dot stays on screen.
        swayPixel = Math.max(Math.min(minDelta + 119 + this.swayAngle, 232), 8);

        // Draw the indicator dot
        GameState.setColor(graphics, 0);
        // Centred on the bottom bar: a 9 px black disc under a 7 px coloured one.
        graphics.fillArc(swayPixel - 4, 320 - (frameHeight >> 1) - 4, 9, 9, 0, 360);
        GameState.setColor(graphics, 1163454);
        graphics.fillArc(swayPixel - 3, 320 - (frameHeight >> 1) - 3, 7, 7, 0, 360);

        // Draw HUD: timer on left, score on right
        graphics.drawImage(this.sideImage, 240, 0, 24);
        // Score text is anchored near the top-right corner.
        this.digitFont.drawString(graphics, this.game.formatScore(this.score), 236, 11, 10);

        if (this.mode == 1) {
            // Remaining time as seconds and hundredths: 123456 ms gives 123 and 45, shown as
            // 123.45.
            final int remainingMs = Math.max((int) (180000L - this.playTime), 0);
            final int seconds = remainingMs / 1000;
            final int cents = remainingMs % 1000 / 10;
            graphics.drawImage(this.timerImage, 0, 0, 20);
            // German uses a decimal comma.
            final String separator = this.game.profile.language.equals("de") ? "," : ".";
            // Hundredths below 10 get a leading zero, so 5 shows as 05.
            this.digitFont.drawString(graphics, new StringBuffer().append(Integer.toString(seconds)).append(separator).append(cents < 10 ? "0" : "").append(Integer.toString(cents)).toString(), 58, 11, 3);
        }

        // Draw the active state overlay
        if (this.state == 0) {
            // States 4 to 6 draw no overlay.
            this.drawMessage(graphics);
        } else if (this.state <= 3) {
            GameState.drawCountdown(graphics, this.state);
        } else if (this.state == 7) {
            this.game.drawResult(graphics, 1, this.score);
        }
    }

    /**
     * Draws the intro instruction dialog box with a title and message text.
     * Shown when the game is in the idle/waiting state.
     *
     * @param graphics the graphics context to draw on
     */
    private void drawMessage(final Graphics graphics) {
        // Text wraps to 222 px before the box is sized around it.
        final int boxWidth = 222;
        final int horizontalPadding = 10;
        final int verticalPadding = 120;

        // Word-wrap the instruction text to fit the box width
        final char[] lines = this.game.font.wrap(this.game.texts[94], boxWidth);

        // Calculate total box dimensions including title bar and padding
        final int boxW = this.game.font.measureWidth(lines, 0) + 8 + horizontalPadding;
        // Height is body text plus title line plus 138 px of padding.
        final int boxH = this.game.font.textHeight(lines) + this.game.titleFont.lineHeight + horizontalPadding + 8 + verticalPadding;

        // Center the dialog on screen
        final int originX = 120 - (boxW >> 1);
        // Centred on the 240×320 screen.
        final int originY = 160 - (boxH >> 1);

        // Draw the dialog box (drawn twice at the same place)
        GameScreen.drawBox(graphics, originX, originY, boxW, boxH);
        GameScreen.drawBox(graphics, originX, originY, boxW, boxH);

        // Draw the title text centered at the top
        this.game.titleFont.drawString(graphics, this.game.texts[31], originX + (boxW >> 1), originY + 2 + 5, 17);

        // Draw the body text centered below the title
        final int bodyY = 7 + this.game.titleFont.lineHeight;
        // Shift binds looser than minus, so this is (boxH - bodyY) >> 1: the body is centred in
        // the space below the title.
        this.game.font.drawChars(graphics, lines, originX + (boxW >> 1), originY + bodyY + (boxH - bodyY >> 1), 3);
    }

    /**
     * Draws the background: the green surround, the orange field with its
     * white markings, and the brick strip above the field.
     * The background is rendered once and cached for reuse.
     *
     * @param graphics the graphics context to draw on
     */
    private void drawBackground(final Graphics graphics) {
        // Render the background to a cached image on first call
        if (this.cachedBackground == null) {
            final Image bgImage;
            // Built once per instance on the first paint; later calls only blit it.
            final Graphics bgGraphics = (bgImage = Image.createImage(240, 320)).getGraphics();

            // Fill the entire background with green
            bgGraphics.setColor(8962394);
            bgGraphics.fillRect(0, 0, 240, 320);

            // Draw the field and its white markings
            int leftBound = 0;
            int wallHeight = 200;
            int topY = 60;
            int wallWidth = 198;
            bgGraphics.setColor(14958102);
            // Field spans x 5 to 234 and y 60 to 298, under the markings.
            bgGraphics.fillRect(5, 60, 230, 239);
            bgGraphics.setColor(15658734);

            // Outer markings
            bgGraphics.drawRect(leftBound + 21, topY, wallWidth, wallHeight);
            // Each marking is drawn twice, one pixel apart, giving 2 px lines; the outer box runs
            // from 21 to 219, centred on 120.
            bgGraphics.drawRect(leftBound + 22, topY, wallWidth, wallHeight - 1);

            // Inner markings (offset by 32 px)
            bgGraphics.drawRect(leftBound + 53, topY, wallWidth - 64, wallHeight);
            // Inner box from 53 to 187, still centred on 120.
            bgGraphics.drawRect(leftBound + 54, topY, wallWidth - 64, wallHeight - 1);

            // Upper inner box
            bgGraphics.drawRect(leftBound + 53, topY, wallWidth - 64, wallHeight / 2);
            // Upper half of the inner box, ending at y 160 where the divider stops.
            bgGraphics.drawRect(leftBound + 54, topY, wallWidth - 64, wallHeight / 2 - 1);

            // Central divider lines
            bgGraphics.drawLine(119, 60, 119, 160);
            // Two adjacent lines make a 2 px divider at the centre.
            bgGraphics.drawLine(120, 60, 120, 160);

            // Draw the strip above the field
            bgGraphics.setColor(10702419);
            // Strip covers y 10 to 60, overlapping the field's top row.
            bgGraphics.fillRect(5, 10, 230, 51);

            // Draw the bricks along their rows
            for (int idx = 0; idx < this.pegs.size(); ++idx) {
                // Bricks are read only while building the cache, so the layout painted is the one
                // present at the first paint.
                final int pegX = ((Mover) this.pegs.elementAt(idx)).x;
                final int pegY = ((Mover) this.pegs.elementAt(idx)).y;

                // Lighter brick fill
                bgGraphics.setColor(10900819);
                // The darker fill covers all but the top row of this lighter one, leaving a
                // lighter upper edge, and the last row of each 8 px band stays strip-coloured as
                // mortar.
                bgGraphics.fillRect(pegX + 1, pegY, 12, this.rowHeight - 1);

                // Darker brick fill, offset by one pixel
                bgGraphics.setColor(9584968);
                bgGraphics.fillRect(pegX, pegY + 1, 13, this.rowHeight - 2);
            }

            // Convert the graphics buffer to an immutable cached image
            this.cachedBackground = Image.createImage(bgImage);
        }
        // Anchor 20 is TOP | LEFT, covering the whole screen.
        graphics.drawImage(this.cachedBackground, 0, 0, 20);
    }

    /**
     * Populates the pegs vector with six rows of randomly placed bricks.
     * Each row has one to three bricks at varying horizontal offsets.
     */
    private void generatePegs() {
        // Called from reset after random is created.
        this.pegs = new Vector();

        // Height of a brick row
        this.rowHeight = 8;

        // Generate 6 rows of bricks
        for (int row = 0; row < 6; ++row) {
            // Rows sit at y 10, 18, ..., 50, inside the strip.
            final int rowY = 10 + this.rowHeight * row;

            // Each row gets one to three bricks
            final int pegCount = Math.abs(random.nextInt()) % 3 + 1;

            // Slot width is 230, 115 or 76 px for 1, 2 or 3 bricks.
            for (int pegIdx = 0; pegIdx < pegCount; ++pegIdx) {
                // Divide the strip into equal horizontal slots, then jitter within each
                final int slotWidth = 230 / pegCount;
                // The random offset stays below slot width less 14, so a 13 px brick fits its
                // slot; 3 bricks give offsets 0 to 61.
                final int pegX = 5 + pegIdx * slotWidth + Math.abs(random.nextInt()) % (slotWidth - 14);
                this.pegs.addElement(new Mover(pegX, rowY));
            }
        }
    }
}
