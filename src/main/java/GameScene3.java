/*
 * Runs a timed steering mini-game. reset() seeds two background trail movers and the hero.
 * update() advances a phase machine: wait for key 8, a three-step countdown, play, two ending
 * phases, exit, then result. paint() draws sky, trails, pieces, hero, a vertical progress bar and
 * overlays. During play the remaining distance timeLeft drains at scrollSpeed units per second,
 * pieces spawn on a fixed distance beat, and updateSprites() moves them, scores hero collisions
 * and adds explosions. loadImages() must run before reset(), which reads the trail, ground and
 * hero objects it creates; positions are fixed point with 8 fractional bits.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene3 implements Component {
	/**
	 * Distance units between spawn beats; at the base speed of 500 units per second one beat lasts
	 * 1.5 seconds.
	 */
	private static final int k_beatTick	= 750;

	public Random			random;
	public TextRenderer		font;
	public Image			groundTile;
	public Image			sunImage;
	public Image			explosionImage;
	public AnimatedSprite	explosionSprite;
	public Image[]			pieceImages;
	public Animation		hero;
	public AnimatedSprite[]	pieceSprites;
	public Image[]			trailImages;
	public Mover 			groundPos;
	public Mover 			sunPos;
	/**
	 * Consecutive hits; every 5 raise the spawned piece type by one, capped at type 2, and a piece
	 * that finishes its path unhit resets it to 0.
	 */
	public int 				comboCount = 0;
	boolean 				goingRight;
	/**
	 * Current spawn column 0 to 7, walked one step per piece in the direction held by goingRight
	 * and wrapping at either end.
	 */
	public int 				lanePos;
	/**
	 * Beat counter cycling 0 to 3; pieces spawn on steps 0 to 2 and step 3 is an empty beat.
	 */
	public int 				spawnStep = 0;

	/**
	 * Raised by 100 every 4 seconds of play and added to the 500 floor that scrollSpeed decays
	 * back to.
	 */
	public int 				speedBonus;
	public int 				lastSpawnX;

	public long				lastTime;
	public long 			lastBonusTime;
	public long 			drainTime;
	/**
	 * Remaining distance, from totalTime down to 0; it drives spawning, the end check and the
	 * progress marker.
	 */
	public int 				timeLeft;
	public int 				totalTime;
	/**
	 * Distance value at or below which the next beat spawns; lowered by k_beatTick after each
	 * spawn.
	 */
	public long 			nextTrigger;
	public Vector 			sprites;
	public Vector			lanes;
	public int				scrollSpeed;
	public AnimatedSprite	promptSprite;
	public int				score;
	public int				phase;
	public long				elapsed;
	/**
	 * Elapsed-time deadline for the current phase; in phases 5 and 6 the value -1 means the wait
	 * has not started yet.
	 */
	public long				phaseDeadline;
	public GameState 		host;
	public Image 			header;
	public Image			progressMarker;
	public Image			barEnd;
	public Image			barTile;

	public GameScene3(GameState owner) {
		host = owner;
	}

	public final void reset() {
		sprites = new Vector();
		lanes = new Vector();
		random = new Random(GameScreen.elapsedNow());
		lanes.removeAllElements();

		// The body runs once with i = 0, so cols is 2 and mass 0: two trail movers start at y 0
		// and 160, at x 48, 88, 128 or 168 (48 + 240 * k / 6 for k 0 to 3), started toward just
		// above the top edge.
		for (int i = 0; i >= 0; i--) {
			int cols = Math.max(i, 2);
			for (int col = 0; col < cols; col++) {
				int mass = i % 1;
				int ty = (VIEW_HEIGHT * col) / cols;
				int x = 48 + (VIEW_WIDTH * ((random.nextInt() >>> 1) % 4)) / 6;
				Mover m0 = new Mover(toFixed(x), toFixed(ty));
				// pauseLength holds the trail image index, which also scales lane speed in
				// update().
				m0.pauseLength = mass;
				int dest = 50 + ((1 - mass) * 100);
				m0.startSteps(x, -trailImages[mass].getHeight(), 0, dest);
				lanes.addElement(m0);
			}
		}

		hero.lastTime = -1;
		hero.viewport = new Mover(toFixed(120), toFixed(80));
		hero.mode = 2;
		hero.setSequence(6);

		phase = 0;
		elapsed	= 0;
		lastTime = -1;

		scrollSpeed	= 500;

		// 计算总时间[距离]数值基准: 500的速度跑60秒
		totalTime = 60000 * scrollSpeed / 1000;
		// totalTime is 60000 * 500 / 1000 = 30000, and the distance starts full.
		timeLeft = totalTime;

		spawnStep = 0;
		comboCount = 0;
		score = 0;

		// Because timeLeft equals nextTrigger, the first beat fires on the first play frame.
		nextTrigger = timeLeft;

		groundPos = new Mover(0, toFixed(groundTile.getHeight()));
		sunPos = new Mover(toFixed(120), 0);

		lastSpawnX = toFixed(120);
	}

	/**
	 * Converts pixels to the fixed point used by every Mover here, e.g. 120 becomes 30720;
	 * fromFixed shifts back and drops the fraction.
	 */
	private static int toFixed(int value) {
		return value << 8;
	}

	private static int fromFixed(int value) {
		return value >> 8;
	}

	/**
	 * Loads assets and calls host.loadingStep() between groups; the title font is built only when
	 * host has none and is then kept on host.
	 */
	public final void loadImages() {
		host.loadingStep();
		hero = new Animation(123, 77);
		hero.delay = 250;

		if (host.titleFont == null) {
			host.titleFont = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\ufffd.\u61d2\u5a1c\u5892\u53c8\u82d3\u564c\u6eb7\u73b7\u6b9b\u7949\u94d6\u876e\u8d67\u8c94\ue34a\ufffd0123456789%/'", -1);
		}
		host.loadingStep();

		font = host.font;
		// Slot 0 is the plain piece image and slots 1 and 2 recolor the same image with palettes
		// 85 and 86, so the piece type selects its color.
		pieceImages = new Image[3];
		pieceImages[0] = GameState.loadImage(124);
		for (int i = 0; i < 2; i++) {
			pieceImages[i + 1] = GameState.loadImage(124, host.palette(85 + i));
		}

		pieceSprites = new AnimatedSprite[3];
		host.loadingStep();
		for (int i = 0; i < 3; i++) {
			pieceSprites[i] = new AnimatedSprite(pieceImages[i], 33);
		}

		// A single trail image, so the pauseLength index used in reset(), update() and paint() is
		// always 0 here.
		trailImages = new Image[0 + 1];
		host.loadingStep();
		for (int i = 0; i < trailImages.length; i++) {
			trailImages[i] = GameState.loadImage(125 + i);
		}

		promptSprite = new AnimatedSprite(152, 41);
		promptSprite.interval = 100;

		explosionImage = GameState.loadImage(129);
		host.loadingStep();
		explosionSprite = new AnimatedSprite(explosionImage, 35);
		host.loadingStep();

		groundTile = GameState.loadImage(126);
		sunImage = GameState.loadImage(127);

		header	= GameState.loadImage(135);
		progressMarker = GameState.loadImage(136);
		barTile = GameState.loadImage(138);
		barEnd	= GameState.loadImage(137);

		host.loadingStep();
	}

	/**
	 * Adds a piece of the given type at the bottom edge on beat steps 0 to 2, then advances
	 * spawnStep; offsetX stores the type so updateSprites() can score it and tell pieces (0 to 2)
	 * from explosions (3).
	 */
	private void spawnPiece(int type) {
		if (spawnStep < 3) {
			AnimatedSprite shot = pieceSprites[type].copy();
			shot.interval = 200;
			shot.offsetX = type;
			int startX = 0;
			int startY = VIEW_HEIGHT + shot.frameWidth;

			// 先决定第一个数据不同移动方向
			if (spawnStep == 0) {
				// A new run of three picks a random column; columns 0 to 2 walk right and 3 to 7
				// walk left.
				lanePos = Math.abs(random.nextInt() % 8);
				// 确定值开始来回刷
				startX = toFixed(VIEW_WIDTH * lanePos / 8);
				goingRight = false;
				if (lanePos < 3) goingRight = true;
			}
			// 后续来回刷
			else {

				// Going right from 7 wraps to 0; going left from 0 wraps to 7.
				if (goingRight) {
					lanePos++;
					lanePos = lanePos % 8;
				} else {
					lanePos--;
					if (lanePos < 0) lanePos = 7;
				}

				startX = toFixed(VIEW_WIDTH * lanePos / 8);
			}

			// The column x is lanePos * 30 px, clamped to 40 to 200 px: column 0 yields 40 and
			// column 7 (210) yields 200.
			startX = Math.min(startX, toFixed(200));
			startX = Math.max(startX, toFixed(40));

			shot.mover = new Mover(startX, toFixed(startY));
			shot.mover.startSteps(fromFixed(startX), -shot.height, 0, scrollSpeed);
			sprites.addElement(shot);
			if (spawnStep == 0) {
				lastSpawnX = startX;
			}
		}

		// Reaching 4 wraps back to 0, so the next call starts a new run with a random column.
		spawnStep++;
		if (spawnStep > 3) spawnStep = 0;
	}

	/**
	 * Advances one frame: accumulates elapsed, drains timeLeft from phase 4 up to but not
	 * including 9, runs the current phase, then scrolls trails and animates the hero unless the
	 * result screen is showing.
	 */
	public final void update(int key, int keys, long nowMillis) {

		// The first call after reset only records lastTime, because reset sets it to -1.
		if (lastTime > 0) {
			// 增量
			int ms = (int)(nowMillis - lastTime);
			elapsed += ms;
			if (phase >= 4 && phase < 9) {
				// Example: a 50 ms frame at speed 500 drains 25 units.
				timeLeft -= ms * scrollSpeed / 1000;
				timeLeft = Math.max(timeLeft, 0);
				drainTime += ms;
			}
		}
		lastTime = nowMillis;

		switch (phase) {
			case 0:
				if (key == 8) {
					phase = 1;
					phaseDeadline = elapsed + 1000;
				}
				break;
			case 1:
				if (elapsed > phaseDeadline) {
					phaseDeadline = elapsed + 1000;
					phase = 2;
				}
				break;
			case 2:
				if (elapsed > phaseDeadline) {
					phaseDeadline = elapsed + 500;
					phase = 3;
				}
				break;
			case 3:
				if (elapsed > phaseDeadline) {
					phase = 4;
				}
				break;
			case 4:

				// 标记是否使用了方向键
				boolean spawn = false;

				if (keys != 0) {
					// Confirm bits inside the final 5% (timeLeft at most 1500 of 30000) start the
					// hero toward the bottom edge and begin phase 5; the lower bound works out to
					// 0, which the clamp keeps timeLeft at or above.
					if ((keys & 0x20) != 0 || (keys & 0x1000) != 0) {
						// 剩余不多的处理显示
						int progress1Percent = totalTime * 5 / 100;
						if (timeLeft <= progress1Percent &&
								timeLeft >= progress1Percent - (totalTime * 5 / 100)) { // 表示5%以内的显示
							scrollSpeed	= 500;

							hero.viewport.startSteps(fromFixed(hero.viewport.x), VIEW_HEIGHT + (hero.height >> 1), 0, 2000);
							phase = 5;
							phaseDeadline = -1;
							return;

						} else if (hero.viewport.targetX != 0 && hero.sequence != 8 && hero.sequence != 7) {
							hero.repeats = 1;
							hero.mode = 1;
							if (hero.viewport.targetX > 0) {
								scrollSpeed	= 333;
								hero.setSequence(8);
								hero.viewport.targetX = 1400;

							} else {
								scrollSpeed	= 333;
								hero.setSequence(7);
								hero.viewport.targetX = -1400;
							}

						}

					} else if ((keys & 0x800) != 0 || (keys & 8) != 0) {
						spawn = true;
						hero.viewport.targetX = Math.max(hero.viewport.targetX - 280, -700);
						scrollSpeed = Math.min(scrollSpeed + 20, 2000);

					} else if ((keys & 0x2000) != 0 || (keys & 0x10) != 0) {
						spawn = true;
						hero.viewport.targetX = Math.min(hero.viewport.targetX + 280, 700);
						scrollSpeed = Math.min(scrollSpeed + 20, 2000);

					}
				}

				// 每4秒提高最低速度
				if (nowMillis - lastBonusTime >= 4000) {
					lastBonusTime = nowMillis;
					speedBonus = speedBonus + 100;
				}
				// 速度衰减
				if (!spawn) {
					// Example: at speedBonus 200, speed falls 20 per frame until it reaches 700.
					scrollSpeed = Math.max(scrollSpeed - 20, 500 + speedBonus);
				}

				// 更新提示动画
				promptSprite.update(nowMillis);

				// 方向盘逐次归零的处理
				int offsetFix = Math.abs(hero.viewport.targetX);
				if (offsetFix > 0) {
					int step = 10;
					// Drift decays by 10 per frame toward zero without crossing it, so a full 700
					// lasts 70 pieceSprites.
					offsetFix = Math.max(offsetFix - step, 0);
					if (hero.viewport.targetX > 0) {
						hero.viewport.targetX = offsetFix;
					} else if (hero.viewport.targetX < 0) {
						hero.viewport.targetX = -offsetFix;
					}
				}

				// Drift is added to x each frame in fixed point, and x is clamped to 0 to 240 px;
				// a drift of 700 moves about 2.7 px per frame.
				hero.viewport.x += hero.viewport.targetX;
				hero.viewport.x = Math.max(0, hero.viewport.x);
				hero.viewport.x = Math.min(toFixed(VIEW_WIDTH), hero.viewport.x);

				// 非特技动作时按方向切换动画
				if (hero.mode != 1) {
					hero.mode = 2;
					if (hero.viewport.targetX == 0 && hero.sequence != 6) {
						hero.setSequence(6);
					}
					else if (hero.viewport.targetX > 0 && hero.sequence != 5) {
						hero.setSequence(5);
					}
					else if (hero.viewport.targetX < 0 && hero.sequence != 4) {
						hero.setSequence(4);
					}
				}

				// 有固定时间生成要打的点
				if (timeLeft <= nextTrigger) {
					// Spawning stops once 25% or less of the distance is left (7500 of 30000).
					if (100 * timeLeft / totalTime > 25) {
						spawnPiece(Math.min(comboCount / 5, 2));
						nextTrigger = timeLeft - k_beatTick;
					}
				}
				// 移动目标，处理碰撞并回收
				updateSprites();

				// 距离跑完且没有目标时离场
				if (timeLeft <= 0 && sprites.size() == 0) {
					scrollSpeed	= 500;
					hero.viewport.startSteps(120, VIEW_HEIGHT, 0, 2000);
					phase = 7;
					score = 0;
					phaseDeadline = -1;
					break;
				}
				break;

			// Phase 5 waits for the hero to stop, then starts a 1000 ms timer; when it expires it
			// switches to sequence 2 and moves the hero to (120, 160) for phase 6 and its 2000 ms
			// wait.
			case 5:
				hero.viewport.step();
				hero.update(elapsed);
				updateSprites();
				if (!hero.viewport.moving) {
					if (phaseDeadline > 0 && elapsed > phaseDeadline) {
						hero.setSequence(2);
						hero.frame = 1;
						hero.mode = 0;
						phase = 6;
						phaseDeadline = -1;
						hero.viewport.startSteps(120, 160, 0, 400);
						break;

					} else if (phaseDeadline < 0) {
						phaseDeadline = elapsed + 1000;
					}
				}
				break;

			case 6:
				hero.viewport.step();
				updateSprites();
				if (!hero.viewport.moving) {
					if (phaseDeadline > 0 && elapsed > phaseDeadline) {
						hero.viewport.startSteps(120, VIEW_HEIGHT, 0, 400);
						phase = 7;
						break;

					} else if (phaseDeadline < 0) {
						phaseDeadline = elapsed + 2000;
					}
				}
				break;
			case 7:
				hero.viewport.step();
				updateSprites();
				// Phase 7 ends when hero.collides reports the strip spanning the screen width at
				// VIEW_HEIGHT plus half the hero height; the score is submitted once as phase
				// becomes 9.
				if (hero.collides(0, toFixed(VIEW_HEIGHT + (hero.height >> 1)), toFixed(VIEW_WIDTH), 1, -1)) {
					phase = 9;
					host.submitScore(3, score);
				}
				break;
			case 9:
				if ((keys & 0x20) != 0 || (keys & 0x1000) != 0) {
					// Confirm leads to host state 4 when launched from the menu, otherwise to 2.
					if (host.miniGameFromMenu) {
						host.nextState = 4;
					} else {
						host.nextState = 2;
					}
					break;
				}
				break;
		}

		if (phase != 9) {

			int streamAdjust = 0;
			// tty is how far the hero's lower edge sits above the screen bottom, clamped at 0; in
			// phase 7 the trails stop once the hero has left through the bottom.
			int tty =  VIEW_HEIGHT - (fromFixed(hero.viewport.y) + (hero.height >> 1));
			streamAdjust = Math.max(tty, 0);

			// 背景移动
			if (streamAdjust > 0 || phase < 7) {
				for (int i = lanes.size() - 1; i >= 0; i--) {
					int pi = scrollSpeed / 6;
					Mover m0 = (Mover)lanes.elementAt(i);
					// Lane speed is recomputed each frame from scrollSpeed: with pauseLength 0 it
					// is 2 * (speed / 6), e.g. 166 at speed 500.
					m0.stepsLeft = pi + ((1 - m0.pauseLength) * pi);
					m0.step();
					// A finished trail is respawned below the screen at x 0, 48, 96, 144 or 192,
					// unless the game is past phase 6.
					if (!m0.moving && phase <= 6) {
						int x = (VIEW_WIDTH * ((random.nextInt() >>> 1) % 5)) / 5;
						m0.x = toFixed(x);
						m0.y = toFixed(VIEW_HEIGHT + (trailImages[m0.pauseLength].getHeight()));

						int y = -trailImages[m0.pauseLength].getHeight();
						m0.startSteps(x, y, 0, pi + ((1 - m0.pauseLength) * pi));
					}
				}
			}

			// 更新英雄动画
			hero.update(elapsed);
		}
	}

	/**
	 * 移动目标和爆炸效果，处理与英雄的碰撞并移除结束的对象
	 */
	private void updateSprites() {
		// Iterates backwards so removing index i leaves the unvisited indices intact; explosions
		// appended here are not processed until the next call.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			AnimatedSprite shot = (AnimatedSprite)sprites.elementAt(i);
			shot.update(elapsed);
			shot.mover.stepsLeft = scrollSpeed;
			shot.mover.step();

			boolean hit = false;
			// For pieces (offsetX 0 to 2), the hero is tested against a 1 px point at the piece
			// position plus half the hero size.
			if (shot.offsetX <= 2) {
				hit = hero.collides(
						shot.mover.x + toFixed(hero.width >> 1),
						shot.mover.y + toFixed(hero.height >> 1), 1, 1, -1);
			}

			// This reset runs before a hit clears moving, so only pieces that end their path unhit
			// break the combo.
			if (shot.offsetX <= 2 && !shot.mover.moving) {
				comboCount = 0;
			}

			if (hit) {
				comboCount++;
				// Type 0 scores 200, type 1 scores 400 and type 2 scores 600.
				int base = 200 * (shot.offsetX + 1);
				score += base;
				shot.mover.moving = false;

				// 开爆
				AnimatedSprite p1 = explosionSprite.copy();
				p1.offsetX = 3;
				p1.mover = new Mover(shot.mover.x, shot.mover.y);
				p1.mover.startSteps(fromFixed(p1.mover.x), -shot.height, 0, scrollSpeed);
				p1.interval = 200;
				p1.lastUpdate = elapsed + p1.interval;
				p1.playMode = 1;
				p1.pauseTicks = 1;
				sprites.addElement(p1);
			}

			// Hit pieces are removed in the same pass, because their moving flag was just cleared.
			if ((shot.offsetX <= 2 && !shot.mover.moving) || (shot.offsetX == 3 && shot.playMode == 0)) {
				sprites.removeElementAt(i);
			}
		}
	}

	private static final int VIEW_WIDTH = 240;
	private static final int VIEW_HEIGHT = 320;

	/**
	 * Draws back to front: sky and gradient, trails, ground (only from phase 7), pieces, hero,
	 * header, progress bar, score, then the phase overlays.
	 */
	public final void paint(Graphics g) {
		int groundH = groundTile.getHeight();

		GameState.setColor(g, 0x1192FA);

		g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

		GameState.fillGradient(g, 0, 80, VIEW_WIDTH, VIEW_HEIGHT - 80,
				0x1192FA, 0xFFFFFF);

		// 背景物体
		for (int i = 0; i < lanes.size(); i++) {
			Mover m0 = (Mover)lanes.elementAt(i);
			int x = fromFixed(m0.x);
			int y = fromFixed(m0.y);
			g.drawImage(trailImages[m0.pauseLength], x, y, Graphics.VCENTER | Graphics.LEFT);
		}

		if (phase >= 7) {

			int tty =  VIEW_HEIGHT - (fromFixed(hero.viewport.y) + (hero.height >> 1));
			tty = Math.max(tty, 0);

			// 画下半地
			int groundY = VIEW_HEIGHT - groundH + tty;
			int y1 = groundY - 160 + (160 - groundH);
			GameState.fillGradient(g, 0, y1, VIEW_WIDTH, VIEW_HEIGHT - y1,
					0x9E6B29, 0xE6A24B);

			g.drawImage(sunImage, fromFixed(sunPos.x), groundY, Graphics.BOTTOM | Graphics.LEFT);

			// Ground tiles repeat every third tile width, starting at groundPos.x.
			for (int i = fromFixed(groundPos.x); i < VIEW_WIDTH; i

					+= groundTile.getWidth() * 3) {
				g.drawImage(groundTile, i, groundY, Graphics.VCENTER | Graphics.LEFT);
			}

		}

		for (int i = 0; i < sprites.size(); i++) {
			AnimatedSprite shot = (AnimatedSprite)sprites.elementAt(i);
			shot.draw(g, fromFixed(shot.mover.x), fromFixed(shot.mover.y),
					shot.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
		}

		hero.draw(g, fromFixed(hero.viewport.x), fromFixed(hero.viewport.y), hero.frame, hero.sequence,
				Graphics.VCENTER | Graphics.HCENTER);

		g.drawImage(header, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Bar height h is 160 minus the header height; the marker sits at the top when timeLeft is
		// full and reaches the bottom at 0, so half the distance left puts it h/2 down.
		int h = 160 - header.getHeight();
		int yDraw = h * timeLeft / totalTime;
		// 进度条

		int yh = 95;
		GameState.setColor(g, 0x00ff00);
		g.fillRect(0, header.getHeight() + (progressMarker.getHeight() >> 1) + (h * yh) / 100,
				barTile.getWidth(), (h * (100 - yh)) / 100);

		GameState.setColor(g, 0x000000);
		// 确保有边框绘图，x的偏移完整性修正
		yh = 95;
		int centerY = header.getHeight() + (progressMarker.getHeight() >> 1) + (h * yh) / 100 + ((h * (100 - yh)) / 100 >> 1);
		g.drawRect(-1, header.getHeight() + (progressMarker.getHeight() >> 1) + (h * yh) / 100,
				barTile.getWidth(), h * (100 - yh) / 100);

		g.drawLine(0, centerY, barTile.getWidth() - 1, centerY);


		// Clipping keeps the last tile from spilling past the bar before barEnd is drawn.
		g.setClip(0, header.getHeight(), barTile.getWidth(), h);
		for (int i = 0; i <= h; i += barTile.getHeight()) {
			g.drawImage(barTile, 0, header.getHeight() + i, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

		g.drawImage(barEnd, 0, header.getHeight() + h, Graphics.LEFT | Graphics.TOP);
		g.drawImage(progressMarker, 0, header.getHeight() + h - yDraw, Graphics.VCENTER | Graphics.LEFT);

		font.drawString(g, host.formatScore(score), VIEW_WIDTH, 2, Graphics.RIGHT | Graphics.TOP);

		int m = 5;
		// The prompt shows in phase 4 during that same final 5% window; every row is drawn, last
		// row first, centered just above the soft-key bar.
		if (phase == 4 && timeLeft <= totalTime * m / 100 && timeLeft >= totalTime * m / 100
				- (totalTime * m / 100)) {
			for (int i = promptSprite.rowCount - 1; i >= 0; i--) {
				promptSprite.draw(g, VIEW_WIDTH / 2, VIEW_HEIGHT - host.softKeyBar.height, promptSprite.frame, i,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}


		// 顺序这样有层级
		if (phase == 0) {
			paintMessage(g);

		} else if (phase <= 3) {
			GameState.drawCountdown(g, phase);

		} else if (phase == 9) {
			host.drawResult(g, 3, score);
		}
	}

	/**
	 * Wraps text 96 to 222 px and draws it in a centered box that is 18 px wider and 108 px taller
	 * than the text plus a title line; title text 33 goes at the top and the body is centered in
	 * the space below it.
	 */
	private void paintMessage(Graphics g) {
		char[] lines = host.font.wrap(host.texts[96], VIEW_WIDTH - 18);

		// 画框给字
		int w = host.font.measureWidth(lines, 0) + 8 + 10;
		int h = host.font.textHeight(lines) + host.titleFont.lineHeight + 10 + 8 + 90;
		int x = VIEW_WIDTH / 2 - (w >> 1);
		int y = VIEW_HEIGHT / 2 - (h >> 1);

		GameScreen.drawBox(g, x, y, w, h);

		// 显示方案的标题
		GameScreen.drawBox(g, x, y, w, h);
		int fx = x + (w >> 1);
		int fy = y + 2 + 5;

		int oh = 7;
		host.titleFont.drawString(g, host.texts[33],  fx, fy, Graphics.HCENTER | Graphics.TOP);
		oh += host.titleFont.lineHeight;
		fy = y + oh + ((h - oh) >> 1);
		host.font.drawChars(g, lines, fx, fy, Graphics.HCENTER | Graphics.VCENTER);
	}
}
