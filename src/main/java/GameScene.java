/*
 * Runs one session of a catch minigame: the player charges and throws a line from a movable base,
 * drifting sprites approach, bite and get hooked, and the player must pull the catch down to the
 * base before tension reaches the gauge limit. load must run before reset, because reset reads the
 * player, base, HUD and template sprites that load creates. After that, update and paint are
 * called in turn: update drives a numbered state machine through start prompt, countdown, camera
 * pan, aiming, charging, flight, hooking, escape, catch message and result, and paint draws
 * whatever that state shows. Game logic steps only when elapsed passes nextFrame, which update
 * then moves on by 25 ms. Every sprite in the shared sprites vector keeps its catch type in
 * offsetX, its behaviour state in offsetY and its heading in frameTimer. Positions are in 24.8
 * fixed point.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Component {
	GameState game;
	/**
	 * Each element is an AnimatedSprite. offsetY is 0 entering, 1 idle, 2 approaching, 3 biting, 4
	 * fleeing, 5 escaping upward or 6 hooked. frameTimer 0..3 moves it right, down, left or up by
	 * 30 units a tick.
	 */
	Vector sprites;
	Image background;
	Image hudIcon;
	Image hudBackdrop;
	Image base;
	Image gauge;
	Image arrow;
	Image depthMark;
	TextRenderer scoreFont;
	AnimatedSprite burst;
	AnimatedSprite alert;
	AnimatedSprite catchIcon;
	AnimatedSprite player;
	AnimatedSprite catchTarget;
	AnimatedSprite tensionBar;
	AnimatedSprite pointerSprite;
	AnimatedSprite bonusSprite;
	/**
	 * Three templates, picked by spawnTable[type][0]; that index also scales pull strength and the
	 * spawn band.
	 */
	AnimatedSprite[] enemyTemplates;
	/**
	 * Special catches (types 10 and 11) still to land in mode 2. total keeps the starting count
	 * for the "n / total" display.
	 */
	int remaining;
	int total;
	/**
	 * Catches this session per type. Indexed by offsetX, so it covers types 0..11.
	 */
	int[] hitCounts;
	/**
	 * Tension at or above this value makes the hooked sprite escape.
	 */
	int gaugeMax;
	int level;
	/**
	 * Background scroll period in ms for the x axis. The sign sets the direction, and the value
	 * also divides the per-tick drift of sprites and the landed player. Zero means no scrolling.
	 */
	int scrollX;
	int scrollY;
	/**
	 * World height in pixels. The screen is 320 tall, so the camera can pan down by up to 88
	 * pixels.
	 */
	int worldHeight;
	/**
	 * Added to world y when drawing. It ranges from 0 down to -(worldHeight - 320).
	 */
	int cameraY;
	int mode;
	/**
	 * 0 start prompt, 1-3 countdown, 4 and 11 camera pan to the base, 5 aiming, 6 charging, 7
	 * thrown, 8 auto retract, 9 hooked, 10 escape alert, 12 catch message, 13 result.
	 */
	int state;
	/**
	 * Oscillates between 0 and 1500 while charging, and sets the launch speed on release.
	 */
	int chargeLevel;
	int score;
	int points;
	int earned;
	int messageHeight;
	/**
	 * Toggled at random intervals in state 9. While it is set, the catch pulls away, pulling is
	 * halved and tension rises.
	 */
	boolean reeling;
	boolean charging;
	/**
	 * Logic tick gate. Each "elapsed > nextFrame" check in one update call sees the same old
	 * value, so they all fire on the same call.
	 */
	long nextFrame;
	long nextSpawn;
	long nextToggle;
	long tension;
	/**
	 * -1 when no bite is pending. A bite sets it to elapsed + 1000, the window in which a pull
	 * hooks the biting sprite.
	 */
	long freezeUntil;
	long stateDeadline;
	/**
	 * -1 marks the first update, so no time is added until a previous timestamp exists.
	 */
	long lastTime;
	/**
	 * Game clock. It only advances while state is 11 or lower, so the catch message and result
	 * screens freeze timers and sprite timing.
	 */
	long elapsed;
	long playTime;
	String message;
	Random random;
	/**
	 * Position of the base on the ground line. x is kept between 0 and 240 pixels, and the player
	 * is pulled towards it.
	 */
	Mover aim;
	boolean finished;

	/**
	 * Sets remaining and total to count, which mode 2 needs.
	 */
	public GameScene(GameState game, int mode, int level, int count) {
		this.game = game;
		this.mode = mode;
		this.level = level;
		this.remaining = count;
		this.total = count;
	}

	/**
	 * remaining and total stay 0, so reset spawns only three sprites and mode 2 never forces
	 * special types.
	 */
	public GameScene(GameState game, int mode, int level) {
		this.game = game;
		this.mode = mode;
		this.level = level;
	}

	/**
	 * Rebuilds the whole session state. It reads player, base and the templates, so load must have
	 * run first.
	 */
	public final void reset() {
		this.sprites = new Vector();
		this.random = new Random(GameScreen.elapsedNow());
		this.finished = false;
		this.elapsed = 0L;
		this.playTime = 0L;
		this.lastTime = -1L;
		this.freezeUntil = -1L;
		this.tension = 0L;
		this.nextSpawn = -1L;
		this.nextFrame = -1L;
		this.score = 0;
		this.state = 0;
		// The start prompt cannot be dismissed during the first 500 ms.
		this.stateDeadline = 500L;
		this.hitCounts = new int[12];
		for (int i = 0; i < 12; i++) {
			this.hitCounts[i] = 0;
		}
		this.worldHeight = 408;
		this.cameraY = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		// Level 0 scrolls vertically and levels 1 to 3 scroll horizontally, each with a 20000 ms
		// period. Any other level gets no scroll.
		switch (this.level) {
			case 0: {
				this.scrollY = 20000;
				break;
			}
			case 1: {
				this.scrollX = 20000;
				break;
			}
			case 2: 
			case 3: {
				this.scrollX = 20000;
				break;
			}
		}
		this.gaugeMax = 800;
		this.aim = new Mover(toFixed(120), toFixed(this.worldHeight));
		this.player.frameTimer = 0;
		this.player.mover.y = toFixed(0);
		this.player.mover.baseSpeed = 1;
		// Spawns 3 + remaining sprites, placed inside the field at once rather than entering from
		// an edge.
		for (int i = 0; i < 3 + this.remaining; i++) {
			this.spawnSprite(true);
		}
	}

	/**
	 * Picks a weighted random type, forces special types in mode 2, then places the sprite either
	 * inside the field or just outside an edge, heading inward.
	 */
	private void spawnSprite(boolean inside) {
		// roll falls in 0..999. The pairs are weighed cumulatively: with pairs (3,600),(5,400), a
		// roll of 700 misses the first sum of 600, reaches 1000 and selects type 5. A roll above
		// the level's total weight leaves type 0.
		int roll = Math.abs(this.random.nextInt()) % 1000;
		int weightSum = 0;
		int type = 0;
		// pick a type from the level's (type, weight) pairs
		for (int pair = 0; pair < spawnWeights[this.level].length >> 1; pair++) {
			if (!(roll <= (weightSum += Component.spawnWeights[this.level][(pair << 1) + 1]))) continue;
			type = Component.spawnWeights[this.level][pair << 1];
			// Type 9 is only kept when every other one of the first ten types has catchRecords[i][0] > 0
			// and type 9's own catchRecords[9][1] is still zero; otherwise it falls back to type 4.
			if (type == 9) {
				boolean othersCaught = true;
				for (int otherType = 0; otherType < 10; otherType++) {
					if (otherType == 9 || this.game.profile.catchRecords[otherType][0] > 0) continue;
					othersCaught = false;
					break;
				}
				if (!othersCaught || this.game.profile.catchRecords[9][1] > 0) {
					type = 4;
				}
			}
			break;
		}
		// In mode 2, while fewer special sprites are present than remain to be caught, the type is
		// forced to 10, or to 11 when roll is 30 or below (31 of 1000 rolls).
		if (this.mode == 2) {
			int specialCount = 0;
			for (int i = 0; i < this.sprites.size(); ++i) {
				if (!isSpecialType(((AnimatedSprite)this.sprites.elementAt(i)).offsetX)) continue;
				++specialCount;
			}
			if (specialCount < this.remaining) {
				type = 10;
				if (roll <= 30) {
					type = 11;
				}
			}
		}
		int template = Component.spawnTable[type][0];
		int width = this.enemyTemplates[template].frameWidth;
		int height = this.enemyTemplates[template].height;
		// Vertical band for placement. It leaves room for twice the sprite height and the player,
		// and template 2 is kept to the upper half outside mode 2.
		int span = this.worldHeight - (height << 1) - this.player.height;
		int top = 2;
		if (this.mode == 0) {
			top = 2 + this.hudIcon.getHeight();
		}
		if (template == 2 && this.mode != 2) {
			span >>= 1;
		}
		int maxY = span - top - this.base.getHeight();
		int startX = 0;
		int startY = 0;
		AnimatedSprite animatedSprite = null;
		if (isSpecialType(type)) {
			animatedSprite = this.bonusSprite.copy();
		} else {
			animatedSprite = this.enemyTemplates[template].copy();
		}
		animatedSprite.interval = 200;
		if (isSpecialType(type)) {
			animatedSprite.interval = 1000;
		}
		animatedSprite.offsetX = type;
		animatedSprite.frameTimer = Math.abs(this.random.nextInt()) % 4;
		if (isSpecialType(type)) {
			animatedSprite.frameTimer = 0;
		}
		// x lies in [width, 240 - width), so an inside spawn never overlaps the side edges.
		int x = width + Math.abs(this.random.nextInt()) % (240 - (width << 1));
		// y lies in [0, top + maxY). The sum must be positive, or the modulus throws.
		int y = Math.abs(this.random.nextInt()) % (top + maxY);
		if (!inside) {
			// enter from an edge that the scrolling does not push away from
			int edge = Math.abs(this.random.nextInt()) % 4;
			// Edge 3 is always rejected, and edges 0 and 2 cannot both be rejected, so the loop
			// always ends. The chosen edge becomes the heading: left edge moves right, top moves
			// down, right edge moves left.
			int retry = 1;
			while (retry != 0) {
				switch (edge) {
					case 0: {
						retry = this.scrollX > 0 ? 1 : 0;
						startX = -width;
						startY = y;
						break;
					}
					case 1: {
						retry = this.scrollY > 0 ? 1 : 0;
						startX = x;
						startY = -height;
						break;
					}
					case 2: {
						retry = this.scrollX < 0 ? 1 : 0;
						startX = 240 + width;
						startY = y;
						break;
					}
					case 3: {
						retry = 1;
					}
				}
				if (retry == 0) {
					animatedSprite.frameTimer = edge;
					break;
				}
				edge = ++edge < 4 ? edge : 0;
			}
			animatedSprite.offsetY = 0;
		} else {
			startX = x;
			startY = y;
			animatedSprite.offsetY = 0;
		}
		animatedSprite.mover = new Mover(toFixed(startX), toFixed(startY));
		// First behaviour decision comes 2.5, 3.5, 4.5, 5.5 or 6.5 s from now.
		animatedSprite.startTime = this.elapsed + 2500L + 1000 * Math.abs(this.random.nextInt() % 5);
		// Special sprites do not drift, so they are pushed clear of the rows and columns already
		// occupied.
		if (isSpecialType(type)) {
			animatedSprite.mover = this.findFreePosition(inside, animatedSprite, maxY);
		}
		this.sprites.addElement(animatedSprite);
	}

	/**
	 * Nudges the start position away from other sprites that lie within 5 pixels on the checked
	 * axis. It checks x when the sprite is inside or moves vertically, and checks y when it is
	 * inside or moves horizontally.
	 */
	private Mover findFreePosition(boolean inside, AnimatedSprite sprite, int maxY) {
		boolean checkX = inside || sprite.frameTimer == 1 || sprite.frameTimer == 3;
		boolean checkY = inside || sprite.frameTimer == 2 || sprite.frameTimer == 0;
		int x = fromFixed(sprite.mover.x);
		int y = fromFixed(sprite.mover.y);
		int tries = 10;
		int i = 0;
		// shift away from sprites sharing the same row or column, with a limited number of tries
		while (i < this.sprites.size() && tries > 0) {
			Mover mover = ((AnimatedSprite)this.sprites.elementAt(i)).mover;
			int otherX = fromFixed(mover.x);
			int otherY = fromFixed(mover.y);
			if (checkX && x >= otherX - 5 && x <= otherX + 5) {
				// Steps of 5..14 pixels. Example: x 100 against another at 103 with step 7 moves
				// to 93, as long as 93 stays beyond 2 + frameWidth; otherwise it jumps 17 the
				// other way.
				int step = Math.abs(this.random.nextInt() % 10) + 5;
				if (x <= otherX) {
					x = x - step > 2 + sprite.frameWidth ? (x -= step) : (x += step + 10);
				} else {
					x = x + step < 240 - sprite.frameWidth - 2 ? (x += step) : (x -= step + 10);
				}
				// Restarts the scan so the moved position is checked against every sprite again.
				// After 10 nudges the last position is kept even if it still overlaps.
				i = 0;
				--tries;
				continue;
			}
			if (checkY && y >= otherY - 5 && y <= otherY + 5) {
				int step = Math.abs(this.random.nextInt() % 10) + 5;
				if (y <= otherY) {
					y = y - step > 2 + sprite.height ? (y -= step) : (y += step + 10);
				} else {
					y = y + step < 2 + maxY + sprite.height ? (y += step) : (y -= step + 10);
				}
				i = 0;
				--tries;
				continue;
			}
			++i;
		}
		return new Mover(toFixed(x), toFixed(y));
	}

	/**
	 * Creates every image, sprite and font the scene uses, reporting progress through loadingStep
	 * between groups. The title font is created only once and shared through game.
	 */
	public final void load() {
		this.game.loadingStep();
		if (this.game.titleFont == null) {
			this.game.titleFont = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\ufffd.\u61d2\u5a1c\u5892\u53c8\u82d3\u564c\u6eb7\u73b7\u6b9b\u7949\u94d6\u876e\u8d67\u8c94\ue34a\ufffd0123456789%/'", -1);
		}
		this.game.loadingStep();
		this.game.prepareSound(180);
		int[] palette = this.game.palette(105);
		this.game.loadingStep();
		this.background = GameState.loadImage(157, palette);
		this.scoreFont = this.game.font;
		this.player = new AnimatedSprite(156, 44, palette);
		this.player.interval = 400;
		this.player.mover = new Mover(toFixed(120), toFixed(this.worldHeight));
		this.game.loadingStep();
		this.alert = new AnimatedSprite(169, 52, palette);
		this.alert.interval = 200;
		this.game.loadingStep();
		this.tensionBar = new AnimatedSprite(167, 50);
		this.gauge = GameState.loadImage(165);
		this.depthMark = GameState.loadImage(163);
		this.game.loadingStep();
		this.arrow = GameState.loadImage(168);
		this.base = GameState.loadImage(164);
		this.pointerSprite = new AnimatedSprite(166, 51);
		this.pointerSprite.interval = 200;
		this.burst = new AnimatedSprite(162, 49, palette);
		this.burst.interval = 200;
		// playMode 0 keeps the burst hidden until a landing starts it.
		this.burst.playMode = 0;
		this.game.loadingStep();
		this.catchIcon = new AnimatedSprite(161, 48);
		this.enemyTemplates = new AnimatedSprite[3];
		this.game.loadingStep();
		for (int i = 0; i < 3; ++i) {
			this.enemyTemplates[i] = new AnimatedSprite(158 + i, 45 + i, palette);
		}
		this.game.loadingStep();
		this.bonusSprite = new AnimatedSprite(177, 57, palette);
		// The HUD images exist only in mode 0. spawnSprite, paint and the gauge layout read
		// hudIcon only in that mode.
		if (this.mode == 0) {
			this.hudIcon = GameState.loadImage(134);
			this.hudBackdrop = GameState.loadImage(133);
		}
		this.game.loadingStep();
		this.game.loadingStep();
	}

	/**
	 * Advances clocks, runs the current state, then moves sprites and the player on a 25 ms tick.
	 * keys only matters for the start prompt; control bits are 2 charge, 4 pull, 8 left, 16 right
	 * and 32 release or confirm.
	 */
	public final void update(int keys, int control, long time) {
		int pulling = 0;
		// frameDelta is the frame delta in ms. It is meaningless on the first call, when lastTime is -1,
		// but it is only used below once nextFrame has passed.
		int frameDelta = (int)(time - this.lastTime);
		// In mode 0, play time beyond 300000 ms (five minutes) ends the session and submits the
		// score. Play time counts only in states 5 to 11.
		if (this.lastTime > 0L && this.state <= 11) {
			this.elapsed += time - this.lastTime;
			boolean inPlay = this.state >= 5 & this.state < 13;
			if (inPlay) {
				this.playTime += time - this.lastTime;
			}
			if (this.mode == 0 && this.playTime > 300000L) {
				this.state = 13;
				this.game.submitScore(4, this.score);
			}
		}
		this.lastTime = time;
		// Horizontal velocity is rebuilt from zero on every call. targetY persists between calls
		// unless a state clears it.
		this.player.mover.targetX = 0;
		switch (this.state) {
			// Start prompt: after 500 ms, key code 8 goes to the countdown in mode 0, or straight
			// to the camera pan in other modes.
			case 0: {
				if (!(this.elapsed >= this.stateDeadline) || keys != 8) break;
				if (this.mode == 0) {
					this.state = 1;
					this.stateDeadline = this.elapsed + 1000L;
					break;
				}
				this.state = 4;
				this.stateDeadline = this.elapsed + 1000L;
				break;
			}
			// The countdown states last 1000, 1000 and 500 ms; paint shows them through
			// drawCountdown.
			case 1: 
			case 2: 
			case 3: {
				if (this.state == 1 && this.elapsed > this.stateDeadline) {
					this.stateDeadline = this.elapsed + 1000L;
					this.state = 2;
				}
				if (this.state == 2 && this.elapsed > this.stateDeadline) {
					this.stateDeadline = this.elapsed + 500L;
					this.state = 3;
				}
				if (this.state != 3 || !(this.elapsed > this.stateDeadline)) break;
				this.state = 4;
				this.stateDeadline = this.elapsed + 1000L;
				break;
			}
			case 4: 
			case 11: {
				// scroll the camera towards the base
				int followOffset = Math.min(Math.max(fromFixed(this.player.mover.y) - 160, 0), this.worldHeight - 320);
				int distance = this.worldHeight - 320 - followOffset;
				this.cameraY = -followOffset - distance + (int)(distance * Math.max(this.stateDeadline - this.elapsed, 0L) / 1000L);
				if (!(this.elapsed >= this.stateDeadline)) break;
				this.player.mover.targetX = 0;
				this.player.mover.targetY = 0;
				// Snaps the player onto the base once the pan ends.
				this.player.mover.y = toFixed(this.worldHeight - this.base.getHeight());
				this.cameraY = this.worldHeight - 320;
				this.state = 5;
				break;
			}
			// Aiming: the player sits on the base. Left and right move the aim by 360 units (about
			// 1.4 pixels) per tick, within 0..240 pixels. Charging cannot begin until
			// stateDeadline, 500 ms after returning.
			case 5: {
				this.player.frameTimer = 0;
				this.player.mover.y = toFixed(this.worldHeight - this.base.getHeight());
				this.player.mover.baseSpeed = 1;
				this.chargeLevel = 0;
				this.freezeUntil = -1L;
				if (this.elapsed >= this.stateDeadline && (control & 2) != 0) {
					this.state = 6;
				}
				this.aim.targetX = 0;
				if ((control & 8) != 0) {
					this.aim.targetX = -360;
				}
				if ((control & 16) != 0) {
					this.aim.targetX = 360;
				}
				if (!(this.elapsed > this.nextFrame)) break;
				this.aim.x = Math.min(Math.max(this.aim.x + this.aim.targetX, 0), toFixed(240));
				this.player.mover.x = this.aim.x;
				break;
			}
			// Charging: chargeLevel moves 75 per update call, bouncing between 0 and 1500.
			// Releasing control bit 2 throws.
			case 6: {
				this.player.mover.baseSpeed = 1;
				if (this.charging) {
					this.chargeLevel += 75;
					if (this.chargeLevel >= 1500) {
						this.charging = false;
						this.chargeLevel = 1500;
					}
				} else {
					this.chargeLevel -= 75;
					if (this.chargeLevel <= 0) {
						this.charging = true;
						this.chargeLevel = 0;
					}
				}
				this.aim.targetX = 0;
				if ((control & 8) != 0) {
					this.aim.targetX = -360;
				}
				if ((control & 16) != 0) {
					this.aim.targetX = 360;
				}
				if (this.elapsed > this.nextFrame) {
					this.aim.x = Math.min(Math.max(this.aim.x + this.aim.targetX, 0), toFixed(240));
					this.player.mover.x = this.aim.x;
				}
				if ((control & 2) != 0) break;
				this.player.mover.y = toFixed(this.worldHeight - this.base.getHeight());
				this.chargeLevel = Math.min(this.chargeLevel, 1500);
				this.player.interval = 400;
				// Launch speed in fixed units per tick: a full 1500 charge gives -1100, and 750
				// gives -550.
				this.player.mover.targetY = -(this.chargeLevel * 1100 / 1500);
				// lastStep and baseSpeed together act as the throw's height arc, which decides
				// when the throw lands.
				this.player.mover.lastStep = 1200;
				this.state = 7;
				break;
			}
			// Thrown: release (bit 32) starts the retract. While airborne, steering moves 360
			// units, and 100 after landing. Steering is ignored while a bite is pending.
			case 7: {
				if ((control & 32) != 0) {
					this.state = 8;
					this.freezeUntil = -1L;
				}
				this.player.frameTimer = 0;
				int steer = 100;
				if (this.player.mover.baseSpeed > 0) {
					steer = 360;
				} else {
					this.player.mover.targetY = 0;
				}
				if (this.freezeUntil < 0L) {
					if ((control & 8) != 0) {
						this.player.mover.targetX += -steer;
					}
					if ((control & 0x10) != 0) {
						this.player.mover.targetX += steer;
					}
				}
				// Each tick lastStep drops by 32 and is added to baseSpeed. Starting from 1200 and
				// 1, baseSpeed is 1 after 74 ticks and -1199 after 75, so the throw lands after
				// about 1.9 s.
				if (this.elapsed > this.nextFrame && this.player.mover.baseSpeed > 0) {
					this.player.mover.lastStep -= 32;
					this.player.mover.baseSpeed += this.player.mover.lastStep;
					if (this.player.mover.baseSpeed < 0) {
						this.player.mover.lastStep = 0;
						this.player.mover.baseSpeed = 0;
						this.burst.frame = 0;
						this.burst.playMode = 1;
						this.burst.pauseTicks = 1;
						// On landing the burst plays, the screen flashes and nearby sprites flee.
						this.game.flashScreen();
						this.scareSprites(this.player.mover.x, this.player.mover.y);
					}
				}
				// After landing, pulling moves the player towards the base at 360 units a tick.
				if (this.player.mover.baseSpeed == 0 && (control & 4) != 0) {
					pulling = 1;
					int angle = GameScene.angleBetween(this.player.mover, this.aim);
					this.player.mover.targetX += GameScene.multiplyFixed(360, GameScene.cosAngle(angle));
					this.player.mover.targetY += GameScene.multiplyFixed(360, GameScene.sinAngle(angle));
				}
				// Returns to aiming only while moving down and at or below the base line.
				if (!(this.player.mover.targetY > 0) || !(this.player.mover.y >= toFixed(this.worldHeight - this.base.getHeight()))) break;
				this.state = 5;
				this.stateDeadline = this.elapsed + 500L;
				break;
			}
			// Auto retract adds 500 towards the base on every call until the player is back on the
			// base line.
			case 8: {
				int angle = GameScene.angleBetween(this.player.mover, this.aim);
				this.player.mover.targetX += GameScene.multiplyFixed(500, GameScene.cosAngle(angle));
				this.player.mover.targetY += GameScene.multiplyFixed(500, GameScene.sinAngle(angle));
				if (!(this.player.mover.targetY > 0) || !(this.player.mover.y >= toFixed(this.worldHeight - this.base.getHeight()))) break;
				this.state = 5;
				this.stateDeadline = this.elapsed + 500L;
				break;
			}
			case 9: {
				this.player.frameTimer = 1;
				if (this.elapsed > this.nextToggle) {
					this.reeling = !this.reeling;
					// The next toggle comes after 1000 to 2000 ms, in 250 ms steps.
					this.nextToggle = this.elapsed + 1000L + 250 * Math.abs(this.random.nextInt() % 5);
				}
				this.player.mover.targetY = 0;
				if (this.reeling) {
					this.player.frameTimer = 2;
					this.player.interval = 100;
					this.game.playTone(200);
					int angle = GameScene.angleBetween(this.player.mover, this.aim);
					// A negative speed along the angle to the base pulls the player away from it
					// while reeling.
					this.player.mover.targetX += GameScene.multiplyFixed(-60, GameScene.cosAngle(angle));
					this.player.mover.targetY += GameScene.multiplyFixed(-60, GameScene.sinAngle(angle));
				} else {
					this.player.frameTimer = 1;
					this.player.interval = 400;
				}
				if ((control & 8) != 0) {
					this.player.mover.targetX -= 100;
				}
				if ((control & 0x10) != 0) {
					this.player.mover.targetX += 100;
				}
				if ((control & 4) != 0) {
					pulling = 1;
					// Pull strength depends on the template: 400 for template 0, 300 for 1, 200
					// for 2. It is halved while reeling, and during reeling each tick also adds
					// spawnTable[type][1] to tension.
					int pull = 300 * (3 - Component.spawnTable[this.catchTarget.offsetX][0] + 1) / 3;
					if (this.reeling) {
						if (this.elapsed > this.nextFrame) {
							this.tension += Component.spawnTable[this.catchTarget.offsetX][1];
						}
						pull >>= 1;
					}
					int angle = GameScene.angleBetween(this.player.mover, this.aim);
					this.player.mover.targetX += GameScene.multiplyFixed(pull, GameScene.cosAngle(angle));
					this.player.mover.targetY += GameScene.multiplyFixed(pull, GameScene.sinAngle(angle));
				} else if (this.elapsed > this.nextFrame) {
					// Not pulling lets tension fall by 8 per tick, never below zero.
					this.tension -= 8L;
				}
				this.tension = Math.max(this.tension, 0L);
				// Only the hooked sprite (offsetY 6) is handled. It stays fixed half a player
				// height above the player.
				for (int i = 0; i < this.sprites.size(); ++i) {
					AnimatedSprite animatedSprite = (AnimatedSprite)this.sprites.elementAt(i);
					if (animatedSprite.offsetY != 6) continue;
					animatedSprite.mover.x = this.player.mover.x;
					animatedSprite.mover.y = this.player.mover.y - toFixed(this.player.height >> 1);
					animatedSprite.frameTimer = 1;
					if (this.reeling) {
						animatedSprite.interval = 50;
					} else {
						animatedSprite.interval = 200;
					}
					if ((control & 32) == 0) {
						// Without release, reaching the top (y clamped to 0) or reaching the
						// tension limit ends in escape. Passing below the base line while both
						// hold lands the catch.
						if (this.player.mover.y > 0 && this.tension < this.gaugeMax) {
							if (this.player.mover.y > toFixed(this.worldHeight - this.base.getHeight())) {
								this.sprites.removeElementAt(i);
								// points fall in [spawnTable[t][3], spawnTable[t][4]), and the
								// score gains points times spawnTable[t][2].
								this.points = Component.spawnTable[this.catchTarget.offsetX][3] + Math.abs(this.random.nextInt()) % (Component.spawnTable[this.catchTarget.offsetX][4] - Component.spawnTable[this.catchTarget.offsetX][3]);
								this.earned = this.points * Component.spawnTable[this.catchTarget.offsetX][2];
								this.score += this.earned;
								int caughtType = this.catchTarget.offsetX;
								this.hitCounts[caughtType] = this.hitCounts[caughtType] + 1;
								// Modes 1 and 2 record the best points and the catch count for the
								// type in the profile, and save it after every catch.
								if (this.mode == 1 || this.mode == 2) {
									if (this.points > this.game.profile.catchRecords[this.catchTarget.offsetX][0]) {
										this.game.profile.catchRecords[this.catchTarget.offsetX][0] = this.points;
									}
									int recordType = this.catchTarget.offsetX;
									this.game.profile.catchRecords[recordType][1] = this.game.profile.catchRecords[recordType][1] + 1;
									this.game.profile.save();
									if (this.mode == 2) {
										switch (this.catchTarget.offsetX) {
											case 10: 
											case 11: {
												--this.remaining;
												break;
											}
										}
									}
								}
								this.message = this.game.texts[89];
								String catchName = this.game.texts[77 + this.catchTarget.offsetX];
								// The catch message is formatted with the type's name and wrapped
								// to 120 pixels; its height sizes the message box in paint.
								this.message = new String(this.game.font.wrap(GameState.format(this.message, catchName), 120));
								this.messageHeight = this.game.font.textHeight(this.message.toCharArray());
								this.tension = 0L;
								this.player.interval = 400;
								this.state = 12;
								this.stateDeadline = this.elapsed + 3000L;
								// Leaves the sprite loop right after removing element i, so the
								// shifted indices are never visited.
								break;
							}
							break;
						}
						// Escape: the alert plays for 1000 ms and the sprite switches to swimming
						// upward and out.
						this.tension = 0L;
						this.player.interval = 400;
						this.state = 10;
						this.stateDeadline = this.elapsed + 1000L;
						this.alert.frame = 0;
						this.alert.playMode = 1;
						this.alert.pauseTicks = 1;
						this.alert.lastUpdate = this.elapsed + this.alert.interval;
						animatedSprite.interval = 200;
						animatedSprite.offsetY = 5;
						break;
					}
					// Release drops the catch back to idle and retracts the line.
					this.state = 8;
					this.freezeUntil = -1L;
					this.tension = 0L;
					animatedSprite.interval = 200;
					animatedSprite.offsetY = 1;
				}
				break;
			}
			// The player is held still during the alert, then state 11 pans the camera back to the
			// base.
			case 10: {
				this.player.frameTimer = 0;
				this.player.mover.targetX = 0;
				this.player.mover.targetY = 0;
				if (!(this.elapsed > this.stateDeadline)) break;
				this.state = 11;
				this.stateDeadline = this.elapsed + 1000L;
				break;
			}
			case 12: {
				this.player.frameTimer = 0;
				if ((control & 0x20) != 0) {
					// In mode 2, confirming after the last special catch ends the scene. The
					// return skips the sprite and player updates below.
					if (this.mode == 2 && this.remaining <= 0) {
						this.game.nextState = 2;
						this.finished = true;
						return;
					}
					this.stateDeadline = this.elapsed + 500L;
					this.state = 5;
				}
				break;
			}
			case 13: {
				// Confirm leaves to next state 4 when started from the menu, otherwise to 2.
				if ((control & 0x20) != 0) {
					if (this.game.miniGameFromMenu) {
						this.game.nextState = 4;
						break;
					}
					this.game.nextState = 2;
				}
				break;
			}
			default: break;
		}
		// The reverse loop lets removeElementAt drop sprites without skipping the next one.
		if (this.elapsed > this.nextFrame && this.state >= 1 && this.state < 12) {
			this.updateSpriteAI(control);
			for (int i = this.sprites.size() - 1; i >= 0; --i) {
				AnimatedSprite animatedSprite = (AnimatedSprite)this.sprites.elementAt(i);
				if (isSpecialType(animatedSprite.offsetX)) {
					animatedSprite.frameTimer = 0;
				}
				animatedSprite.update(this.elapsed);
				if (animatedSprite.offsetY == 6) continue;
				if (!isSpecialType(animatedSprite.offsetX)) {
					if (this.scrollX != 0) {
						// Scroll drift per tick is half the background size scaled by frameDelta
						// over the period. For a 64-pixel background, 25 ms and a 20000 ms period,
						// that is 8192 * 25 / 20000 = 10 units.
						animatedSprite.mover.x += GameScene.toFixed(this.background.getWidth() >> 1) * frameDelta / this.scrollX;
					}
					if (this.scrollY != 0) {
						animatedSprite.mover.y += GameScene.toFixed(this.background.getHeight() >> 1) * frameDelta / this.scrollY;
					}
					switch (animatedSprite.frameTimer) {
						case 0: {
							animatedSprite.mover.x += 30;
							break;
						}
						case 1: {
							animatedSprite.mover.y += 30;
							break;
						}
						case 2: {
							animatedSprite.mover.x -= 30;
							break;
						}
						case 3: {
							animatedSprite.mover.y -= 30;
						}
					}
				}
				// drop sprites that left the playfield
				if (animatedSprite.offsetY == 0 || !(animatedSprite.mover.x <= -GameScene.toFixed(animatedSprite.frameWidth >> 1)) && !(animatedSprite.mover.x >= GameScene.toFixed(240 + (animatedSprite.frameWidth >> 1))) && !(animatedSprite.mover.y >= GameScene.toFixed(this.worldHeight + (animatedSprite.height >> 1))) && !(animatedSprite.mover.y <= -GameScene.toFixed(animatedSprite.height >> 1))) continue;
				this.sprites.removeElementAt(i);
			}
		}
		if (this.elapsed > this.nextFrame) {
			// Once landed, the player drifts along the direction to the base, using the same
			// scroll rate as the sprites.
			if (this.player.mover.baseSpeed == 0) {
				int angle = GameScene.angleBetween(this.player.mover, this.aim);
				if (this.scrollX != 0) {
					int driftX = GameScene.toFixed(this.background.getWidth() >> 1) * frameDelta / this.scrollX;
					this.player.mover.targetX += GameScene.multiplyFixed(driftX, GameScene.cosAngle(angle));
				}
				if (this.scrollY != 0) {
					int driftY = GameScene.toFixed(this.background.getHeight() >> 1) * frameDelta / this.scrollY;
					this.player.mover.targetY += GameScene.multiplyFixed(driftY, GameScene.sinAngle(angle));
				}
			}
			this.player.mover.x = Math.min(Math.max(this.player.mover.x + this.player.mover.targetX, 0), toFixed(240));
			// The player stays within 0..240 pixels across and 0..worldHeight-10 down. Only y 0
			// triggers the escape check in state 9.
			this.player.mover.y = Math.min(Math.max(this.player.mover.y + this.player.mover.targetY, 0), toFixed(this.worldHeight - 10));
			if (this.player.mover.baseSpeed == 0) {
				this.player.update(this.elapsed);
			} else {
				this.player.frame = 0;
			}
		}
		if (this.state <= 10 && this.state >= 5) {
			// Keeps the player 160 pixels below the top of the screen, with the pan limited to
			// 0..88 pixels.
			this.cameraY = -Math.min(Math.max(fromFixed(this.player.mover.y) - 160, 0), this.worldHeight - 320);
		}
		if (this.state == 10) {
			this.alert.update(this.elapsed);
		}
		this.burst.update(this.elapsed);
		if (pulling != 0) {
			this.pointerSprite.update(this.elapsed);
		}
		if (this.elapsed > this.nextFrame) {
			this.nextFrame = this.elapsed + 25L;
		}
	}

	/**
	 * Runs one tick of sprite behaviour, then may spawn a new sprite. Distances are Manhattan sums
	 * in fixed units: 2560 is 10 pixels, 10240 is 40 and 20480 is 80.
	 */
	private void updateSpriteAI(int control) {
		for (int i = 0; i < this.sprites.size(); ++i) {
			AnimatedSprite animatedSprite = (AnimatedSprite)this.sprites.elementAt(i);
			int dx = Math.abs(animatedSprite.mover.x - this.player.mover.x);
			int dy = Math.abs(animatedSprite.mover.y - this.player.mover.y);
			int distance = dx + dy;
			animatedSprite.mover.targetX = 0;
			animatedSprite.mover.targetY = 0;
			switch (animatedSprite.offsetY) {
				// Entering: the sprite is pushed inward at 60 units a tick until it lies a full
				// frame inside every edge, then it turns idle.
				case 0: {
					if (animatedSprite.mover.x < toFixed(animatedSprite.frameWidth)) {
						animatedSprite.mover.targetX = 60;
						animatedSprite.frameTimer = 0;
					} else if (animatedSprite.mover.x > toFixed(240 - animatedSprite.frameWidth)) {
						animatedSprite.mover.targetX = -60;
						animatedSprite.frameTimer = 2;
					}
					if (animatedSprite.mover.y < toFixed(animatedSprite.height)) {
						animatedSprite.mover.targetY = 60;
						animatedSprite.frameTimer = 1;
					} else if (animatedSprite.mover.y > toFixed(this.worldHeight - animatedSprite.height)) {
						animatedSprite.mover.targetY = -60;
						animatedSprite.frameTimer = 3;
					}
					if (!(animatedSprite.mover.x >= toFixed(animatedSprite.frameWidth)) || !(animatedSprite.mover.x <= toFixed(240 - animatedSprite.frameWidth)) || !(animatedSprite.mover.y >= toFixed(animatedSprite.height)) || !(animatedSprite.mover.y <= toFixed(this.worldHeight - animatedSprite.height))) break;
					animatedSprite.offsetY = 1;
					break;
				}
				case 1: {
					// Idle sprites ignore the player while it is airborne, hooked or losing a
					// catch.
					if (this.player.mover.baseSpeed > 0 || this.state == 9 || this.state == 10) break;
					// Pulling within 40 pixels scares non-special sprites into fleeing.
					if (distance < 10240 && (control & 4) != 0) {
						if (!isSpecialType(animatedSprite.offsetX)) {
							animatedSprite.offsetY = 4;
							break;
						}
					}
					if (!(this.elapsed > animatedSprite.startTime)) break;
					animatedSprite.startTime = this.elapsed + 2500L + 1000 * Math.abs(this.random.nextInt() % 5);
					// At each decision time, a sprite within 80 pixels starts approaching.
					// Otherwise a normal sprite picks a random new heading with chance 26 in 100
					// (values 0..25 of 0..99).
					if (distance < 20480) {
						animatedSprite.offsetY = 2;
						break;
					}
					if (isSpecialType(animatedSprite.offsetX)) {
						animatedSprite.frameTimer = 0;
						break;
					}
					if (!(Math.abs(this.random.nextInt() % 100) <= 25)) break;
					animatedSprite.frameTimer = Math.abs(this.random.nextInt() % 4);
					break;
				}
				case 2: {
					// Approaching stops whenever a bite is already pending elsewhere.
					if (this.player.mover.baseSpeed > 0 || this.state == 9 || this.state == 10 || this.freezeUntil > 0L) {
						animatedSprite.offsetY = 1;
						break;
					}
					// Within 10 pixels it bites: the 1000 ms hook window opens, and auto retract
					// (state 8) blocks bites.
					if (distance < 2560 && this.freezeUntil < 0L && this.state != 8) {
						this.game.playTone(100);
						this.freezeUntil = this.elapsed + 1000L;
						this.player.interval = 100;
						animatedSprite.offsetY = 3;
						animatedSprite.frameTimer = 1;
						break;
					}
					if (distance < 10240 && (control & 4) != 0) {
						if (!isSpecialType(animatedSprite.offsetX)) {
							animatedSprite.offsetY = 4;
							break;
						}
					}
					if (isSpecialType(animatedSprite.offsetX)) break;
					// Closes in across at up to 60 units a tick. It moves vertically only when dy
					// is at least twice dx.
					if (animatedSprite.mover.x > this.player.mover.x) {
						animatedSprite.frameTimer = 2;
						animatedSprite.mover.targetX = -Math.min(60, dx);
					} else if (animatedSprite.mover.x < this.player.mover.x) {
						animatedSprite.frameTimer = 0;
						animatedSprite.mover.targetX = Math.min(60, dx);
					}
					if (!(dy >= dx << 1)) break;
					if (animatedSprite.mover.y > this.player.mover.y) {
						animatedSprite.frameTimer = 3;
						animatedSprite.mover.targetY = -Math.min(60, dy);
						break;
					}
					if (!(animatedSprite.mover.y < this.player.mover.y)) break;
					animatedSprite.frameTimer = 1;
					animatedSprite.mover.targetY = Math.min(60, dy);
					break;
				}
				case 3: {
					// When the player is aiming or retracting, the bite is not held; the sprite
					// just waits out the window and then flees.
					if (this.state == 5 || this.state == 8) {
						if (this.elapsed > this.freezeUntil) {
							this.player.interval = 400;
							this.freezeUntil = -1L;
							animatedSprite.offsetY = 4;
						}
						break;
					}
					animatedSprite.mover.x = this.player.mover.x;
					animatedSprite.mover.y = this.player.mover.y - toFixed(this.player.height >> 1);
					animatedSprite.frameTimer = 1;
					// A pull during the window hooks this sprite, starts the hooked state with a
					// 1000 to 2500 ms reel timer, and scares the others away.
					if ((control & 4) != 0) {
						this.catchTarget = animatedSprite;
						this.freezeUntil = -1L;
						this.nextToggle = this.elapsed + 1000L + 500 * Math.abs(this.random.nextInt() % 4);
						this.reeling = false;
						this.tension = 0L;
						animatedSprite.offsetY = 6;
						this.state = 9;
						this.scareSprites(this.player.mover.x, this.player.mover.y);
						break;
					}
					if (!(this.elapsed > this.freezeUntil)) break;
					this.player.interval = 400;
					this.freezeUntil = -1L;
					animatedSprite.offsetY = 4;
					break;
				}
				case 4: {
					// Flees at 120 units on one axis, away from the player, preferring x and using
					// y only when x is equal. Beyond 80 pixels it calms to idle.
					if (distance < 20480) {
						if (animatedSprite.mover.x > this.player.mover.x) {
							animatedSprite.mover.targetX = 120;
							animatedSprite.frameTimer = 0;
							break;
						}
						if (animatedSprite.mover.x < this.player.mover.x) {
							animatedSprite.frameTimer = 2;
							animatedSprite.mover.targetX = -120;
							break;
						}
						if (animatedSprite.mover.y > this.player.mover.y) {
							animatedSprite.frameTimer = 1;
							animatedSprite.mover.targetY = 120;
							break;
						}
						if (!(animatedSprite.mover.y < this.player.mover.y)) break;
						animatedSprite.frameTimer = 3;
						animatedSprite.mover.targetY = -120;
						break;
					}
					animatedSprite.offsetY = 1;
					break;
				}
				// Escaping sprites rise at 120 units until update drops them past the top edge.
				case 5: {
					animatedSprite.frameTimer = 3;
					animatedSprite.mover.targetY = -120;
				}
			}
			animatedSprite.mover.x += animatedSprite.mover.targetX;
			animatedSprite.mover.y += animatedSprite.mover.targetY;
		}
		// At most one new sprite per 10 s while fewer than six exist. nextSpawn starts at -1, so
		// the first spawn can happen on the first tick.
		if (this.sprites.size() < 6 && this.elapsed > this.nextSpawn) {
			this.nextSpawn = this.elapsed + 10000L;
			this.spawnSprite(false);
		}
	}

	/**
	 * Sends entering, idle and approaching normal sprites within 40 pixels of the point into
	 * flight.
	 */
	private void scareSprites(int cx, int cy) {
		for (int i = 0; i < this.sprites.size(); ++i) {
			AnimatedSprite animatedSprite = (AnimatedSprite)this.sprites.elementAt(i);
			if (animatedSprite.offsetY > 2) continue;
			if (isSpecialType(animatedSprite.offsetX)) continue;
			int distance = Math.abs(animatedSprite.mover.x - cx) + Math.abs(animatedSprite.mover.y - cy);
			if (!(distance < 10240)) continue;
			animatedSprite.offsetY = 4;
		}
	}

	/**
	 * Draws the scrolling background, sprites, player, line, gauges, popups and HUD in layers,
	 * each shifted by cameraY.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		int tileOffsetY = 0;
		int tileOffsetX = 0;
		int periodY = Math.abs(this.scrollY);
		if (periodY > 0) {
			// Offset within the tile cycle. With scrollY 20000 and elapsed 5000 it is a quarter of
			// the tile height, flipped to H - H/4 for a positive scroll.
			tileOffsetY = (int)(this.elapsed % periodY * this.background.getHeight() / periodY);
			if (this.scrollY > 0) {
				tileOffsetY = this.background.getHeight() - tileOffsetY;
			}
		}
		int periodX = Math.abs(this.scrollX);
		if (periodX > 0) {
			tileOffsetX = this.background.getHeight() - (int)(this.elapsed % periodX * this.background.getHeight() / periodX);
			if (this.scrollX > 0) {
				tileOffsetX = this.background.getHeight() - tileOffsetX;
			}
		}
		for (int i = this.cameraY - tileOffsetY; i < 320; i += this.background.getHeight()) {
			if (i < -this.background.getHeight()) continue;
			for (int j = -tileOffsetX; j < 240; j += this.background.getHeight()) {
				g.drawImage(this.background, j, i, 20);
			}
		}
		for (int i = 0; i < this.sprites.size(); ++i) {
			int verticalAnchor = 2;
			AnimatedSprite animatedSprite = (AnimatedSprite)this.sprites.elementAt(i);
			if (isSpecialType(animatedSprite.offsetX)) {
				animatedSprite.frameTimer = 0;
				if (animatedSprite.offsetY == 6 || animatedSprite.offsetY == 3) {
					verticalAnchor = 16;
				}
			}
			// Escaping sprites get the alert and a player frame drawn half their height above
			// them.
			animatedSprite.draw(g, fromFixed(animatedSprite.mover.x), fromFixed(animatedSprite.mover.y) + this.cameraY, animatedSprite.frame, animatedSprite.frameTimer, 1 | verticalAnchor);
			if (animatedSprite.offsetY != 5) continue;
			this.alert.draw(g, fromFixed(animatedSprite.mover.x), fromFixed(animatedSprite.mover.y) - (animatedSprite.height >> 1) + this.cameraY, this.alert.frame, this.alert.frameTimer, 17);
			this.player.draw(g, fromFixed(animatedSprite.mover.x), fromFixed(animatedSprite.mover.y) - (animatedSprite.height >> 1) + this.cameraY, this.player.frame, 2, 3);
		}
		// The burst replaces the player drawing while it plays. While the throw is airborne, a
		// dark dot marks the ground point and the player is drawn raised by fromFixed(baseSpeed).
		if (this.burst.playMode != 0) {
			this.burst.draw(g, fromFixed(this.player.mover.x), fromFixed(this.player.mover.y) - fromFixed(this.player.mover.baseSpeed) + this.cameraY, this.burst.frame, 0, 3);
		} else if (this.state > 6 && this.state <= 9) {
			if (this.player.mover.baseSpeed > 1) {
				GameState.setColor(g, 0);
				int dotSize = this.player.frameWidth >> 1;
				g.fillArc(fromFixed(this.player.mover.x) - (dotSize >> 1), fromFixed(this.player.mover.y) - (dotSize >> 1) + this.cameraY, dotSize, dotSize, 0, 360);
				g.drawLine(fromFixed(this.player.mover.x), fromFixed(this.player.mover.y) + this.cameraY, fromFixed(this.aim.x), this.worldHeight - this.player.height + this.cameraY);
			}
			this.player.draw(g, fromFixed(this.player.mover.x), fromFixed(this.player.mover.y) - fromFixed(this.player.mover.baseSpeed) + this.cameraY, this.player.frame, this.player.frameTimer, 3);
		}
		if (this.state <= 9 && this.state >= 5) {
			// line turns red as the tension rises
			int shade = (int)(255L - 255L * this.tension / this.gaugeMax);
			GameState.setColor(g, 0xff0000 | shade << 8 | shade);
			g.drawLine(fromFixed(this.player.mover.x), fromFixed(this.player.mover.y) - fromFixed(this.player.mover.baseSpeed) + this.cameraY, fromFixed(this.aim.x), this.worldHeight - this.base.getHeight() + this.cameraY);
			g.drawLine(fromFixed(this.aim.x), this.worldHeight - this.base.getHeight() + this.cameraY, fromFixed(this.aim.x), this.worldHeight + this.cameraY);
		}
		// Anchor 33 is HCENTER|BOTTOM, so the base sits centred on the aim with its bottom at the
		// world floor.
		g.drawImage(this.base, fromFixed(this.aim.x), this.worldHeight + this.cameraY, 33);
		this.pointerSprite.draw(g, fromFixed(this.aim.x) - 5, this.worldHeight + this.cameraY, this.pointerSprite.frame, 0, 33);
		// The arrow blinks every 250 ms during a bite window or while reeling, and moves to the
		// right of the player if it would fall within 4 pixels of the left edge.
		if (this.freezeUntil > 0L || this.state == 9 && this.reeling) {
			if (this.elapsed / 250L % 2L == 0L) {
				int arrowX = fromFixed(this.player.mover.x) - (this.player.frameWidth >> 1) - 2 - this.arrow.getWidth();
				if (arrowX <= 4) {
					arrowX = fromFixed(this.player.mover.x) + (this.player.frameWidth >> 1) + 2;
				}
				g.drawImage(this.arrow, arrowX, fromFixed(this.player.mover.y) + this.cameraY, 3);
			}
		}
		if (this.state == 9) {
			this.tensionBar.draw(g, 0, 320, 1, 0, 36);
			// The bar fills from the right in proportion to tension over gaugeMax.
			int fillWidth = (int)(this.tension * this.tensionBar.frameWidth / this.gaugeMax);
			g.setClip(this.tensionBar.frameWidth - fillWidth, 320 - this.tensionBar.height, fillWidth, this.tensionBar.height);
			this.tensionBar.draw(g, 0, 320, 0, 0, 36);
			g.setClip(0, 0, 240, 320);
			int top = 2;
			if (this.mode == 0) {
				top = 2 + this.hudIcon.getHeight();
			}
			// The depth marker maps the catch's y over the height from top to base line onto the
			// gauge image height.
			int markY = this.gauge.getHeight() * fromFixed(this.catchTarget.mover.y) / (this.worldHeight - this.base.getHeight());
			g.drawImage(this.gauge, 238, top + 2, 24);
			g.drawImage(this.depthMark, 238 - (this.gauge.getWidth() >> 1), top + 2 + markY, 3);
		}
		// Five nested rounded rectangles frame the charge meter. The yellow fill is clipped from
		// the bottom to charge * 150 / 1500 pixels, so 750 shows 75.
		if (this.state == 6 || this.state == 7 && this.player.mover.baseSpeed > 0) {
			for (int i = 0; i < 5; ++i) {
				GameState.setColor(g, flashColors[i]);
				g.fillRoundRect(2 + i, 158 + i, 18 - (i << 1), 160 - (i << 1), 12, 12);
			}
			int meterHeight = this.chargeLevel * 150 / 1500;
			g.setClip(2, 313 - meterHeight, 18, meterHeight);
			GameState.setColor(g, 16776960);
			g.fillRoundRect(7, 163, 8, 150, 4, 4);
			g.setClip(0, 0, 240, 320);
		}
		if (this.state == 12) {
			int iconHeight = this.catchIcon.height;
			// The box fits the icon plus twice the message height. Outside mode 2, special catches
			// shift the text down by half a message height.
			int boxHeight = iconHeight + (this.messageHeight << 1) + 4 + 10;
			int boxY = 160 - (boxHeight >> 1);
			GameScreen.drawBox(g, 55, boxY, 130, boxHeight);
			int shift = 0;
			if (this.mode != 2 && isSpecialType(this.catchTarget.offsetX)) {
				shift = this.messageHeight >> 1;
			}
			this.game.font.drawString(g, this.message, 120, boxY + 5 + 2 + shift, 17);
			this.catchIcon.draw(g, 120, boxY + (boxHeight >> 1) + shift, this.catchTarget.offsetX, 0, 3);
			// Mode 2 special catches show progress such as "2 / 5". Normal catches show points,
			// plus earned score in mode 0.
			if (this.mode == 2 && isSpecialType(this.catchTarget.offsetX)) {
				this.game.font.drawString(g, new StringBuffer().append(Integer.toString(this.total - this.remaining)).append(" / ").append(Integer.toString(this.total)).toString(), 120, boxY + (boxHeight >> 1) + (iconHeight >> 1) + 2, 17);
			} else if (!isSpecialType(this.catchTarget.offsetX)) {
				String pointsText = new StringBuffer().append(Integer.toString(this.points)).append(this.game.texts[91]).toString();
				if (this.mode == 0) {
					pointsText = new StringBuffer().append(pointsText).append("  ").append(Integer.toString(this.earned)).append(this.game.texts[90]).toString();
				}
				this.game.font.drawString(g, pointsText, 120, boxY + (boxHeight >> 1) + (iconHeight >> 1) + 2, 17);
			}
		} else if (this.state == 13) {
			this.game.drawResult(g, 4, this.score);
		}
		if (this.mode == 0) {
			g.drawImage(this.hudIcon, 240, 0, 24);
			this.scoreFont.drawString(g, this.game.formatScore(this.score), 236, 0, 24);
			// Remaining time as seconds and tenths. Play time 12345 ms leaves 287655 and shows
			// "287.6", with a comma for the "de" language.
			int timeLeft = (int)(300000L - this.playTime);
			int seconds = timeLeft / 1000;
			int tenths = timeLeft % 1000 / 100;
			g.drawImage(this.hudBackdrop, 0, 0, 20);
			String decimalMark = this.game.profile.language.equals("de") ? "," : ".";
			this.scoreFont.drawString(g, new StringBuffer().append(Integer.toString(seconds)).append(decimalMark).append(Integer.toString(tenths)).toString(), 38, 0, 20);
		}
		if (this.state <= 3) {
			GameState.drawCountdown(g, this.state);
		}
		if (this.state == 0) {
			this.drawStartMessage(g);
		}
	}

	/**
	 * Centres a box with the title and the prompt text, which is wrapped to 222 pixels, with 100
	 * pixels of extra height below the text.
	 */
	private void drawStartMessage(Graphics g) {
		char[] wrapped = this.game.font.wrap(this.game.texts[97], 222);
		int boxWidth = this.game.font.measureWidth(wrapped, 0) + 8 + 10;
		int boxHeight = this.game.font.textHeight(wrapped) + this.game.titleFont.lineHeight + 10 + 8 + 100;
		int boxX = 120 - (boxWidth >> 1);
		int boxY = 160 - (boxHeight >> 1);
		GameScreen.drawBox(g, boxX, boxY, boxWidth, boxHeight);
		GameScreen.drawBox(g, boxX, boxY, boxWidth, boxHeight);
		this.game.titleFont.drawString(g, this.game.texts[34], boxX + (boxWidth >> 1), boxY + 2 + 5, 17);
		int headerHeight = 7 + this.game.titleFont.lineHeight;
		this.game.font.drawChars(g, wrapped, boxX + (boxWidth >> 1), boxY + headerHeight + (boxHeight - headerHeight >> 1), 3);
	}

	/**
	 * Types 10 and 11 never drift or flee, skip the random heading changes, and count towards the
	 * mode 2 target.
	 */
	private static boolean isSpecialType(int type) {
		return type == 10 || type == 11;
	}

	// 24.8 fixed-point conversions
	private static int fromFixed(int value) {
		// The arithmetic shift floors, so -1 becomes -1 and 383 becomes 1.
		return value >> 8;
	}

	private static int toFixed(int value) {
		return value << 8;
	}

	// direction from mover1 to mover2 as a 0..255 angle
	private static int angleBetween(Mover mover1, Mover mover2) {
		int x1 = mover1.x;
		int y1 = mover1.y;
		int x2 = mover2.x;
		int y2 = mover2.y;
		int angle = 0;
		int dx = Math.abs(x1 - x2);
		if (dx == 0) {
			if (y2 > y1) {
				return 64;
			}
			if (y2 < y1) {
				return 192;
			}
			return 0;
		}
		int dy = Math.abs(y1 - y2);
		// The tangent is in 8.8 form. Equal dx and dy give 256, and dx is known to be non-zero
		// here.
		int tangent = GameScene.divideFixed(dy, dx);
		angle = GameScene.nearestAngleIndex(tangent);
		// The first-quadrant index is mirrored into the right quadrant; mover2 right of and below
		// mover1 keeps the raw index. The mask turns 256 into 0.
		if (x2 >= x1 && y2 <= y1) {
			angle = 256 - angle;
		} else if (x2 < x1 && y2 <= y1) {
			angle = 128 + angle;
		} else if (x2 < x1 && y2 > y1) {
			angle = 128 - angle;
		}
		angle &= 255;
		return angle;
	}

	// searches the tangent table while the distance keeps shrinking
	private static int nearestAngleIndex(int value) {
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		int magnitude = Math.abs(value);
		for (int i = 0; (i < 64) && ((Math.abs(magnitude - Component.tanTable[i]) < bestDistance)); ++i) {
			bestDistance = Math.abs(magnitude - Component.tanTable[i]);
			best = i;
		}
		return best;
	}

	private static int sinAngle(int angle) {
		return Component.sinTable[0xFF & angle];
	}

	private static int cosAngle(int angle) {
		// The cosine comes from the sine a quarter turn (64 steps) back; the mask wraps negative
		// results into 0..255.
		return Component.sinTable[0xFF & 64 - angle];
	}

	private static int multiplyFixed(int value, int multiplier) {
		// 8.8 product: a multiplier of 256 (1.0) returns 360 unchanged for a value of 360.
		return multiplier * value >> 8;
	}

	private static int divideFixed(int value, int divisor) {
		// Result in 8.8 form: dividing 5 by 5 gives 256.
		return (value << 8) / divisor;
	}
}
