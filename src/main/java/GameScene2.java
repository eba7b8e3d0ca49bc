/*
 * Runs a side-scrolling mini game in which the hero is steered up and down past crossing sprites,
 * scoring distance plus bonus for touching sprite types 0 to 2. loadResources must run before
 * reset, which dereferences hero, trampolineSprite, grassImage and bushImage that only
 * loadResources creates. update then steps a state machine per call (0 start prompt, 1 to 3
 * countdown, 4 play, 5 end sequence, 6 result) and paint draws from the same fields. Step counts
 * of sprites, platforms and background are scaled by speed against a neutral 5000.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene2 implements Component {

    public GameState game;

    /**
     * offsetX holds each sprite's type: 0 to 2 from spawnObstacle, 3 and 4 from spawnEnemy, 5 for
     * effects left by a touch.
     */
    public Vector sprites;
    public Vector platforms;
    public Random random;
     
    public int screenHeight;
    /**
     * Negative scroll added to every drawn y; set at the end of update.
     */
    public int cameraY;
 	public AnimatedSprite[] obstacleSprites;
 	
    /**
     * In whole distance units; -1 lets the first play tick spawn at once, as distance 0 exceeds
     * it.
     */
    public long nextSpawnDistance;
    /**
     * Compared with elapsed, so the first enemy comes 3000 ms into play.
     */
    public long nextObstacleTime;
    /**
     * Advanced only at the end of update, so the play block and the background step pass their 25
     * ms test in the same call.
     */
    public long nextFrame; 
    /**
     * Grows in every state; elapsed grows only from state 4 on, so the countdown does not hasten
     * enemies.
     */
    public long time;
    public long elapsed;
    /**
     * -1 means no earlier call, so the first update after reset adds no delta.
     */
    public long lastTime;
    public long turnTime;

	public int state;
	public int lives;
	
	public int jumpCount;
    /**
     * 5000 is neutral; held keys push it between 3000 and 7000 and each tick pulls it back by 20.
     */
    public int speed;
    public int upBoost;
    public int downBoost;
    public int distanceRaw;
    public int bonus;
    public int combo;
    public int scoreBase;
    public int scoreHigh;
    public int scoreLow;

    public boolean spawnRising;

    /**
     * -1 when no bounce runs; during a bounce input is ignored and gravity always applies.
     */
    public long bounceUntil;

    public Image coinImage;
    public Image shieldImage;
    public Image heartImage;
    public Image scoreIcon;
    public Image bestIcon;
    public Image helpIcon;
    public Image grassImage;
    public Image bushImage;

    public TextRenderer font;
    public Image[] obstacleImages;
    public AnimatedSprite trampolineSprite;
    public AnimatedSprite bonusSprite;
    public AnimatedSprite enemySprite;
    public AnimatedSprite pickupSprite;

    /**
     * Only its y and targetY are used, as a drifting height that spawnObstacle reads.
     */
    public Mover spawnPoint;
    public Mover ground;
    public Mover cloud;

    public Animation hero;
    public Image[] balloonImages;

    public long stateTimerLong;

    public GameScene2(GameState game, int sceneIndex) {
        this.game = game;
    }

    public final void reset() {
        this.sprites = new Vector();
        this.platforms = new Vector();
        this.random = new Random(GameScreen.elapsedNow());

        this.screenHeight = 480;
        this.platforms.removeAllElements();

        // The outer loop runs once with i = 0, so count is 2 and imageIndex 0: two platforms start
        // at x 0 and 120.
        for (int i = 0; i >= 0; i--) {
            int count = Math.max(i, 2);
            for (int j = 0; j < count; j++) {
                int imageIndex = i % 1;
                int x = 240 * j / count;
                int seed = Math.abs(random.nextInt() >>> 1) % 4;
                // seed is 0 to 3, so with height 480 y is 96 plus 80 times seed: 96, 176, 256 or
                // 336.
                int y = (screenHeight / 5) + (screenHeight * seed) / 6;
                Mover m = new Mover(toFixed(x), toFixed(y));
                m.pauseLength = imageIndex;
                m.startSteps(240, y, 0, 120 + (1 - imageIndex) * 225);
                this.platforms.addElement(m);
            }
        }

        hero.lastTime = -1L;
        hero.viewport = new Mover(toFixed(180), toFixed(160));
        hero.mode = 2;
        hero.setSequence(0);

        this.state = 0;
        this.time = 0L;
        this.elapsed = 0L;
        this.lastTime = -1L;
        this.nextSpawnDistance = -1L;
        this.bounceUntil = -1L;
        this.nextObstacleTime = 3000L;
        this.speed = 5000;
        this.upBoost = 1;
        this.downBoost = 1;
        this.distanceRaw = 0;
        this.bonus = 0;
        this.scoreBase = 0;
        this.combo = 0;
        this.jumpCount = 0;
        this.lives = 3;
        this.trampolineSprite.playMode = 0;

        // Starts four grass widths left of 0 and scrolls to 0; paint tiles grass every four widths
        // from ground.x, so the restart at the same offset leaves the tiling unchanged.
        this.ground = new Mover(toFixed(-(grassImage.getWidth() * 4)), 0);
        ground.startSteps(0, 0, 0, 300);
        this.cloud = new Mover(toFixed(-bushImage.getWidth()), 0);
        cloud.startSteps(240, 0, 0, 75);
        this.spawnPoint = new Mover(0, toFixed(160));
    }

    // Positions are kept in fixed point with 8 fractional bits
    private static int toFixed(int value) {
        return value << 8;
    }

    private static int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Builds the images and sprites, calling game.loadingStep between groups.
     */
    public final void loadResources() {
        if (GameScreen.isTampered19()) {
            return;
        }
        this.game.loadingStep();
        if (this.game.titleFont == null) {
            this.game.titleFont = new TextRenderer(49, 0,
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\ufffd.\u61d2\u5a1c\u5892\u53c8\u82d3\u564c\u6eb7\u73b7\u6b9b\u7949\u94d6\u876e\u8d67\u8c94\ue34a\ufffd0123456789%/'",
                    -1);
        }
        this.hero = new Animation(123, 77);
        this.game.loadingStep();
        this.hero.delay = 250;
        this.font = this.game.font;
        this.balloonImages = new Image[3];
        this.balloonImages[0] = GameState.loadImage(124);
        for (int i = 0; i < 2; i++) {
            this.balloonImages[i + 1] = GameState.loadImage(124, this.game.palette(85 + i));
        }
        this.game.loadingStep();
        this.obstacleSprites = new AnimatedSprite[3];
        for (int i = 0; i < 3; i++) {
            // Type i's template wraps balloonImages[i]: the plain image for 0, the palette 85 and
            // 86 variants for 1 and 2.
            this.obstacleSprites[i] = new AnimatedSprite(this.balloonImages[i], 33);
        }
        this.game.loadingStep();
        this.obstacleImages = new Image[1];
        for (int i = 0; i < 1; i++) {
            this.obstacleImages[i] = GameState.loadImage(125 + i);
        }
        this.game.loadingStep();
        this.trampolineSprite = new AnimatedSprite(152, 41);
        this.trampolineSprite.interval = 100;
        this.shieldImage = GameState.loadImage(129);
        this.bonusSprite = new AnimatedSprite(this.shieldImage, 35);
        this.heartImage = GameState.loadImage(128);
        this.game.loadingStep();
        this.coinImage = GameState.loadImage(170);
        this.enemySprite = new AnimatedSprite(this.heartImage, 34);
        this.game.loadingStep();
        this.pickupSprite = new AnimatedSprite(this.coinImage, 53);
        GameState.loadImage(128, this.game.palette(107));
        GameState.loadImage(170, this.game.palette(107));
        this.game.loadingStep();
        this.scoreIcon = GameState.loadImage(134);
        this.bestIcon = GameState.loadImage(140);
        this.helpIcon = GameState.loadImage(133);
        this.game.loadingStep();
        this.grassImage = GameState.loadImage(126);
        this.bushImage = GameState.loadImage(127);
    }

    private void spawnObstacle(int type) {
        AnimatedSprite obs = this.obstacleSprites[type].copy();
        obs.interval = 200;
        obs.offsetX = type;
        // Starts one frame width left of the screen; startSteps gets 240 plus that width, one
        // frame past the right edge.
        int x = -obs.frameWidth;
        // The value is 0 to 15, so seeds 4 to 15, twelve of sixteen, shift the spawn point.
        int seed = (this.random.nextInt() >>> 1) % 16;
        int prevSpawnY = this.spawnPoint.y;
        if (seed > 3) {
            int safe = Math.abs(this.random.nextInt() % 100);
            int margin = toFixed(this.screenHeight - 53);
            int dy = (margin - this.hero.viewport.y) >> 1;
            // Moves the spawn point by up to half the gap between the bottom margin and the hero.
            this.spawnPoint.y += dy * safe / 100;
        }
        // The spawn uses the spawn point y from before the shift, clamped between 53 and height minus
        // 53.
        int y = Math.min(prevSpawnY, toFixed(this.screenHeight - 53));
        y = Math.max(y, toFixed(53));
        obs.mover = new Mover(toFixed(x), y);
        obs.mover.startSteps(240 + obs.frameWidth, fromFixed(y), 0, 300);
        this.sprites.addElement(obs);
    }

    private void spawnEnemy(int top, int height) {
        int interval = 750;
        int enemyType = 3;
        int seed = Math.abs(this.random.nextInt() % 100);
        // the chance of the homing type grows with the elapsed play time
        long chance = this.elapsed * 5L / 10000L;
        // seed is 0 to 99 and chance is elapsed / 2000: at 0 ms only seed 0 picks the homing type,
        // at 60000 ms 31 of 100 values do, and from 198000 ms every draw does.
        if (seed <= chance) {
            enemyType = 4;
            interval = 1080;
        }
        AnimatedSprite obs = this.enemySprite.copy();
        obs.interval = 300;
        obs.offsetX = enemyType;
        int startX = -obs.frameWidth;
        // Picks one of six steps of height divided by six, starting from top.
        int startY = top + (height / 6) * ((this.random.nextInt() >>> 1) % 6);
        seed = Math.abs(this.random.nextInt() % 100);
        if (seed <= 25) {
            startY = fromFixed(this.hero.viewport.y);
        }
        startY = Math.min(startY, this.screenHeight - 53);
        startY = Math.max(startY, 53);
        // bandY, passed to startSteps with the far x, is one of five bands screenHeight / 5 apart,
        // shifted by the sprite's height and clamped like the start.
        int bandIndex = (this.random.nextInt() >>> 1) % 5;
        int bandY = (this.screenHeight / 5) * bandIndex + obs.height;
        bandY = Math.min(bandY, this.screenHeight - 53);
        bandY = Math.max(bandY, 53);
        obs.mover = new Mover(toFixed(startX), toFixed(startY));
        obs.mover.startSteps(240 + obs.frameWidth, bandY, 0, interval);
        this.sprites.addElement(obs);
    }

    /**
     * pressed is a bit mask in which 2 lifts the hero and 4 pushes it down; time is a clock whose
     * deltas between calls drive the scene.
     */
    public final void update(int key, int pressed, long time) {
        if (GameScreen.isTampered19()) {
            return;
        }
        if (this.lastTime > 0L) {
            this.time += time - this.lastTime;
            if (this.state >= 4) {
                this.elapsed += time - this.lastTime;
            }
        }
        switch (this.state) {
            case 0:
                if (key == 8) {
                    this.state = 1;
                    this.stateTimerLong = this.time + 1000L;
                }
                break;
            case 1:
                if (this.time > this.stateTimerLong) {
                    this.stateTimerLong = this.time + 1000L;
                    this.state = 2;
                }
                break;
            // Falls through to case 3, whose test then fails because stateTimerLong was just moved
            // 500 ms ahead.
            case 2:
                if (this.time > this.stateTimerLong) {
                    this.stateTimerLong = this.time + 500L;
                    this.state = 3;
                }
                // fall-through
            case 3:
                if (this.time > this.stateTimerLong) {
                    this.state = 4;
                }
                break;
            case 4:
                // Movement, scoring and collisions run at most once per 25 ms tick; the spawn
                // checks below run on every call in state 4.
                if (this.time > this.nextFrame) {
                    // vertical input for player movement
                    if (this.bounceUntil < 0L) {
                        if ((pressed & 2) != 0) {
                            // upBoost grows by a quarter of itself, at least 1: 1, 2, 3, 4, 5, 6,
                            // 7, 8, 10, 12, 15, up to 200; targetY works as vertical velocity, so
                            // each held tick adds 64 upward, up to -400.
                            this.upBoost = Math.min(this.upBoost + Math.max(this.upBoost / 4, 1), 200);
                            this.speed = Math.max(this.speed - this.upBoost, 3000);
                            this.hero.viewport.targetY = Math.max(this.hero.viewport.targetY - 64, -400);
                        } else {
                            this.upBoost = 1;
                        }
                        if ((pressed & 4) != 0) {
                            this.downBoost = Math.min(this.downBoost + Math.max(this.downBoost / 4, 1), 200);
                            this.speed = Math.min(this.speed + this.downBoost, 7000);
                            this.hero.viewport.targetY = Math.min(this.hero.viewport.targetY + 184, 800);
                        } else {
                            this.downBoost = 1;
                        }
                    }
                    if (this.lastTime > 0L) {
                        // At speed 5000 a 25 ms delta gives 6400 * 2560 / 768000 = 21 fixed units,
                        // about a twelfth of a unit; 10 units take 3000 ms of deltas.
                        this.distanceRaw += (toFixed((int) (time - this.lastTime)) * toFixed(10) / toFixed(3000)) * this.speed / 5000;
                    }
                    // Example: distance 137 gives scoreHigh 13, scoreLow 7 and scoreBase 130, so
                    // the final score counts only whole tens of distance.
                    this.scoreHigh = fromFixed(this.distanceRaw) / 10;
                    this.scoreLow = fromFixed(this.distanceRaw) % 10;
                    this.scoreBase = this.scoreHigh * 10;
                    // Only the top is clamped, at 53 px; falling past the bottom is caught by the
                    // floor and collides checks.
                    this.hero.viewport.y += this.hero.viewport.targetY;
                    this.hero.viewport.y = Math.max(toFixed(53), this.hero.viewport.y);
                    if (this.bounceUntil > 0L || (pressed & 4) == 0) {
                        this.hero.viewport.targetY += 24;
                        this.hero.viewport.targetY = Math.min(this.hero.viewport.targetY, 400);
                    }
                    this.hero.viewport.x += this.hero.viewport.targetX;
                    this.hero.viewport.x = Math.min(this.hero.viewport.x, toFixed(187));
                    this.hero.viewport.x = Math.max(this.hero.viewport.x, toFixed(53));
                    // baseline speed adjustment toward 5000
                    if (this.speed > 5000) {
                        this.speed = Math.max(this.speed - 20, 5000);
                    } else if (this.speed < 5000) {
                        this.speed = Math.min(this.speed + 20, 5000);
                    }
                    // horizontal velocity decays toward zero
                    if (this.hero.viewport.targetX > 0) {
                        this.hero.viewport.targetX = Math.max(this.hero.viewport.targetX - 24, 0);
                    } else if (this.hero.viewport.targetX < 0) {
                        this.hero.viewport.targetX = Math.min(this.hero.viewport.targetX + 24, 0);
                    }
                    // The spawn point moves with the hero's numbers: -64 per tick while rising,
                    // capped at -400, and gravity of 24 up to 400.
                    if (this.spawnRising) {
                        this.spawnPoint.targetY = Math.max(this.spawnPoint.targetY - 64, -400);
                    }
                    this.spawnPoint.y += this.spawnPoint.targetY;
                    this.spawnPoint.y = Math.max(toFixed(53), this.spawnPoint.y);
                    this.spawnPoint.targetY += 24;
                    this.spawnPoint.targetY = Math.min(this.spawnPoint.targetY, 400);
                    // 13568 is 53 in fixed point, the top bound, after which the spawn point turns back
                    // down.
                    if (this.spawnPoint.y <= 13568) {
                        // nextInt() % 4 is -3 to 3, so its absolute value gives a 2 to 5 s wait
                        // before the next timed flip.
                        this.turnTime = this.time + 2000L + Math.abs(this.random.nextInt() % 4) * 1000;
                        this.spawnRising = false;
                    }
                    if (this.spawnPoint.y >= toFixed(this.screenHeight - 53)) {
                        this.turnTime = this.time + 2000L + Math.abs(this.random.nextInt() % 4) * 1000;
                        this.spawnRising = true;
                    }
                    if (this.time > this.turnTime) {
                        this.turnTime = this.time + 1000L + Math.abs(this.random.nextInt() % 4) * 1000;
                        this.spawnRising = !this.spawnRising;
                    }
                    // ground contact
                    int feetY = this.hero.viewport.y + toFixed(this.hero.height >> 1);
                    int floorY = toFixed(this.screenHeight - 30);
                    // Above the line playMode is reset; the first tick at or below it with lives
                    // left takes one life and sets playMode 2, so staying down costs no more while
                    // playMode stays 2.
                    if (feetY < floorY) {
                        this.trampolineSprite.playMode = 0;
                    } else if (feetY >= floorY && this.lives > 0 && this.trampolineSprite.playMode == 0) {
                        this.lives--;
                        this.trampolineSprite.playMode = 2;
                        this.trampolineSprite.pauseTicks = 3;
                    }
                    // When hero.collides reports a hit with these bottom bounds, play ends: the
                    // hero runs sequence 3 once, the device vibrates 200 ms and state 5 waits.
                    if (this.hero.collides(0, toFixed(this.screenHeight + (this.grassImage.getHeight() << 1)), toFixed(240), this.screenHeight, -1)) {
                        this.hero.mode = 1;
                        this.hero.repeats = 1;
                        this.hero.setSequence(3);
                        this.game.vibrate(200);
                        this.state = 5;
                    } else if (this.bounceUntil < 0L) {
                        if (this.hero.viewport.targetY >= 0) {
                            if (this.hero.sequence != 0) {
                                this.hero.setSequence(0);
                            }
                        } else if (this.hero.viewport.targetY < 0 && this.hero.sequence != 1) {
                            this.hero.setSequence(1);
                        }
                    }
                    // obstacle interactions
                    for (int i = this.sprites.size() - 1; i >= 0; i--) {
                        AnimatedSprite obs = (AnimatedSprite) this.sprites.elementAt(i);
                        obs.update(this.time);
                        // Type 4 nudges its mover's targetY by 1240 fixed units, under 5 px,
                        // toward the hero's y without passing it.
                        if (obs.offsetX == 4) {
                            if (obs.mover.y < this.hero.viewport.y) {
                                obs.mover.targetY = Math.min(obs.mover.targetY + 1240, this.hero.viewport.y);
                            } else if (obs.mover.y > this.hero.viewport.y) {
                                obs.mover.targetY = Math.max(obs.mover.targetY - 1240, this.hero.viewport.y);
                            }
                        }
                        // stepsLeft is rescaled from steps by speed / 5000 before each step, e.g.
                        // 300 steps at speed 6000 give 360.
                        obs.mover.stepsLeft = this.speed * obs.mover.steps / 5000;
                        obs.mover.step();
                        // The sprite's position shifted by half the hero's size is tested as a 1
                        // by 1 point against the hero.
                        int cx = obs.mover.x + toFixed(this.hero.width >> 1);
                        int cy = obs.mover.y + toFixed(this.hero.height >> 1);
                        boolean hit = this.hero.collides(cx, cy, 1, 1, -1);
                        // Runs before the touch test, so only a sprite stopped by step, not by a
                        // touch, resets combo.
                        if (obs.offsetX <= 2 && !obs.mover.moving) {
                            this.combo = 0;
                        }
                        if (hit) {
                            // Types 0 to 2 give 200, 400 or 600 points, stop so they are removed
                            // below, and leave a type 5 effect at their place.
                            if (obs.offsetX <= 2) {
                                this.combo++;
                                this.bonus += 200 * (obs.offsetX + 1);
                                obs.mover.moving = false;
                                AnimatedSprite fx = this.bonusSprite.copy();
                                fx.offsetX = 5;
                                fx.mover = new Mover(obs.mover.x, obs.mover.y);
                                fx.mover.startSteps(240, fromFixed(fx.mover.y), 0, obs.interval);
                                fx.interval = 200;
                                fx.playMode = 1;
                                fx.pauseTicks = 1;
                                this.sprites.addElement(fx);
                            } else if ((obs.offsetX == 3 || obs.offsetX == 4) && this.bounceUntil < 0L) {
                                this.jumpCount++;
                                this.bounceUntil = this.time + 500 * this.jumpCount;
                                this.hero.setSequence(2);
                                obs.mover.moving = false;
                                AnimatedSprite fx = this.pickupSprite.copy();
                                fx.offsetX = 5;
                                fx.mover = new Mover(obs.mover.x, obs.mover.y);
                                fx.mover.startSteps(240, fromFixed(fx.mover.y), 0, obs.interval);
                                fx.interval = 150;
                                fx.playMode = 1;
                                fx.pauseTicks = 1;
                                this.sprites.addElement(fx);
                            }
                        }
                        // Effects go when their playMode returns to 0; every other sprite goes
                        // once its mover stops.
                        if (obs.offsetX == 5) {
                            if (obs.playMode == 0) {
                                this.sprites.removeElementAt(i);
                            }
                        } else if (!obs.mover.moving) {
                            this.sprites.removeElementAt(i);
                        }
                    }
                }
                // combo / 5 picks the type: 0 to 4 gives 0, 5 to 9 gives 1, 10 or more gives 2;
                // the next spawn comes 6 to 9 units on.
                if (fromFixed(this.distanceRaw) > this.nextSpawnDistance) {
                    this.spawnObstacle(Math.min(this.combo / 5, 2));
                    this.nextSpawnDistance = fromFixed(this.distanceRaw) + 6 + Math.abs(this.random.nextInt() % 4);
                }
                // The gap shrinks by 500 ms per 20000 ms played: 5000 at the start, 3500 at 60000
                // ms, the 1000 floor from 160000 ms; from 180000 ms each spawn makes two
                // spawnEnemy calls, for the top and bottom half.
                if (this.elapsed > this.nextObstacleTime) {
                    if (this.elapsed >= 180000L) {
                        this.spawnEnemy(0, this.screenHeight >> 1);
                        this.spawnEnemy(this.screenHeight >> 1, this.screenHeight >> 1);
                    } else {
                        this.spawnEnemy(0, this.screenHeight);
                    }
                    long gap = Math.max(5000L - (this.elapsed / 20000L) * 500L, 1000L);
                    this.nextObstacleTime = this.elapsed + gap;
                }
                if (this.bounceUntil > 0L && this.time > this.bounceUntil) {
                    this.bounceUntil = -1L;
                    this.hero.setSequence(0);
                }
                break;
            case 5:
                this.hero.update(this.time);
                // Once hero.update sets mode 0, game.submitScore gets 2 and bonus + scoreBase, and
                // the result screen follows.
                if (this.hero.mode == 0) {
                    this.state = 6;
                    this.game.submitScore(2, bonus + scoreBase);
                }
                break;
            case 6:
                // Key 8 or 53 leaves the result, to nextState 4 if game.miniGameFromMenu is set,
                // else 2.
                switch (key) {
                    case 8:
                    case 53:
                        if (this.game.miniGameFromMenu) {
                            this.game.nextState = 4;
                        } else {
                            this.game.nextState = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        this.lastTime = time;
        // Keeps the hero 160 px from the top where possible, within 0 to screenHeight - 320: hero
        // y 300 gives -140, y 100 gives 0, y 400 gives -160.
        this.cameraY = -Math.min(Math.max(fromFixed(this.hero.viewport.y) - 160, 0), this.screenHeight - 320);
        // Background, platforms and hero animation advance every 25 ms before state 5; case 5
        // updates the hero itself.
        if (this.state < 5 && this.time > this.nextFrame) {
            this.nextFrame = this.time + 25;
            this.ground.stepsLeft = this.speed * this.ground.steps / 5000;
            this.ground.step();
            if (!this.ground.moving) {
                this.ground.x = toFixed(-(this.grassImage.getWidth() * 4));
                this.ground.startSteps(0, 0, 0, 300);
            }
            this.cloud.stepsLeft = this.speed * this.cloud.steps / 5000;
            this.cloud.step();
            if (!this.cloud.moving) {
                this.cloud.x = toFixed(-this.bushImage.getWidth());
                this.cloud.startSteps(240, 0, 0, 75);
            }
            for (int i = this.platforms.size() - 1; i >= 0; i--) {
                Mover pm = (Mover) this.platforms.elementAt(i);
                pm.stepsLeft = this.speed * pm.steps / 5000;
                pm.step();
                if (!pm.moving) {
                    int seed = (this.random.nextInt() >>> 1) % 4;
                    int y = (this.screenHeight / 5) + (this.screenHeight * seed) / 6;
                    pm.y = toFixed(y);
                    pm.x = toFixed(-this.obstacleImages[pm.pauseLength].getWidth());
                    pm.startSteps(240, y, 0, 120 + (1 - pm.pauseLength) * 225);
                }
            }
            this.hero.update(this.time);
        }
    }

    public final void paint(Graphics g) {
        int groundY = this.bushImage.getHeight();
        int horizonY = this.screenHeight - groundY + this.cameraY;
        g.setClip(0, 0, 240, 320);
        GameState.setColor(g, 1151738);
        g.fillRect(0, 0, 240, 320);
        // Example with height 480, bush height 40 and cameraY -160: horizonY 280, sky gradient
        // from 120 for 120 px, then horizonY 240 and ground gradient from 240 to 320.
        GameState.fillGradient(g, 0, horizonY - 160, 240, 160 - groundY, 1151738, 16777215);
        horizonY = (horizonY - 160) + (160 - groundY);
        GameState.fillGradient(g, 0, horizonY, 240, 320 - horizonY, 10382121, 15114827);
        for (int i = 0; i < this.platforms.size(); i++) {
            Mover pm = (Mover) this.platforms.elementAt(i);
            // drawImage anchors follow MIDP Graphics: 6 is LEFT | VCENTER, 20 TOP | LEFT, 24 TOP |
            // RIGHT.
            g.drawImage(this.obstacleImages[pm.pauseLength], fromFixed(pm.x), fromFixed(pm.y) + this.cameraY, 6);
        }
        g.drawImage(this.bushImage, fromFixed(this.cloud.x), (this.screenHeight - (groundY << 1)) + this.cameraY, 6);
        for (int x = fromFixed(this.ground.x); x < 240; x += this.grassImage.getWidth() * 4) {
            g.drawImage(this.grassImage, x, ((this.screenHeight - (groundY + this.grassImage.getHeight())) + this.cameraY), 6);
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            AnimatedSprite obs = (AnimatedSprite) this.sprites.elementAt(i);
            if (obs.offsetX != 5) {
                obs.draw(g, fromFixed(obs.mover.x), fromFixed(obs.mover.y) + this.cameraY, obs.frame, 0, 3);
            }
        }
        if (this.state == 4) {
            // shadow on the ground, sized by the hero's height above it
            GameState.setColor(g, 6766865);
            int range = this.screenHeight + (this.grassImage.getHeight() << 1);
            // Example with hero y 300, height 40, width 48 and grass height 20: 260 * 2 * 6 / 520
            // = 6 px radius, growing as the hero drops.
            int radius = (fromFixed(this.hero.viewport.y) - this.hero.height) * 2 * (this.hero.width >> 3) / range;
            g.fillArc(fromFixed(this.hero.viewport.x) - radius, ((this.screenHeight - this.grassImage.getHeight()) + this.cameraY) - radius, radius << 1, radius << 1, 0, 360);
        }
        this.hero.draw(g, fromFixed(this.hero.viewport.x), fromFixed(this.hero.viewport.y) + this.cameraY, this.hero.frame, this.hero.sequence, 3);
        for (int i = 0; i < this.sprites.size(); i++) {
            AnimatedSprite obs = (AnimatedSprite) this.sprites.elementAt(i);
            if (obs.offsetX == 5) {
                obs.draw(g, fromFixed(obs.mover.x), fromFixed(obs.mover.y) + this.cameraY, obs.frame, 0, 3);
            }
        }
        g.drawImage(this.helpIcon, 0, 0, 20);
        g.drawImage(this.bestIcon, 0, 0, 20);
        String sep = this.game.profile.language.equals("de") ? "," : ".";
        this.font.drawString(g, new StringBuffer().append(Integer.toString(this.scoreHigh)).append(sep).append(Integer.toString(this.scoreLow)).toString(), 40, 0, 20);
        g.drawImage(this.scoreIcon, 240, 0, 24);
        this.font.drawString(g, this.game.formatScore(this.bonus + this.scoreBase), 236, 0, 24);
        if (this.state == 0) {
            this.drawStartMessage(g);
        } else if (this.state <= 3) {
            GameState.drawCountdown(g, this.state);
        } else if (this.state == 6) {
            this.game.drawResult(g, 2, this.bonus + this.scoreBase);
        }
    }

    private void drawStartMessage(Graphics g) {
        if (GameScreen.isTampered14()) {
            return;
        }
        String msg = this.game.texts[95];
        char[] chars = this.game.font.wrap(msg, 222);
        int pad = 8;
        int w = this.game.font.measureWidth(chars, 0) + pad;
        int h = this.game.font.textHeight(chars) + this.game.titleFont.lineHeight;
        w += 10;
        h += pad;
        // Example: text 200 by 40 with a title line of 20 gives w 218 and h 168, placing the box
        // at 11, 76.
        h += 10 + 90;
        int x = 120 - (w >> 1);
        int y = 160 - (h >> 1);
        GameScreen.drawBox(g, x, y, w, h);
        this.game.titleFont.drawString(g, this.game.texts[32], x + (w >> 1), y + 2 + 5, 17);
        int textTop = 7 + this.game.titleFont.lineHeight;
        // The body is centered in the space under the title: in the example, textTop 27 puts its
        // middle at 76 + 27 + 70 = 173.
        this.game.font.drawChars(g, chars, x + (w >> 1), y + textTop + ((h - textTop) >> 1), 3);
    }
}
