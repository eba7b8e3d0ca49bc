/*
 * Builds a character from five layered Animation objects whose image and sequence ids come from
 * the appearance fields, then plays, advances and draws them together. Only bodySprite is timed,
 * and every layer is drawn with the body's frame and sequence, which keeps the layers in step.
 * play, update and draw do nothing until load has run.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Component {

	public Animation headSprite, bodySprite, legSprite, footSprite, armSprite;
	public int costume, bodyType, faceType, bodyVariant, faceVariant, pose, gait;
	public int bodySize, headSize;
	public boolean loaded, occupied, female;
	public Mover mover;

	String label;

	public Actor() {
		reset();
	}

	public final void load(GameState engine) {
		// Takes the first loaded sim in the profile. If that sim already has a body animation,
		// copy shares its parsed sequence data with a freshly loaded image instead of reading
		// sequence file 51 again.
		int loadedIndex = -1;

		for (int i = 0; i < engine.profile.sims.length; ++i)
			if (engine.profile.sims[i].loaded) {
				loadedIndex = i;
				break;
			}

		if (loadedIndex < 0)
			bodySprite = new Animation(56, 51, engine.palette(68 + costume));
		else {
			if (engine.profile.sims[loadedIndex].bodySprite == null)
				bodySprite = new Animation(56, 51, engine.palette(68 + costume));
			else
				bodySprite = engine.profile.sims[loadedIndex].bodySprite.copy(GameState.loadImage(56,
						engine.palette(68 + costume)));
		}

		// Non-female actors add 4 to both ids, so bodySize 1 gives Animation(65, 60) for a male
		// and Animation(61, 56) for a female.
		headSprite = new Animation(60
				+ (female == false ? bodySize + 4 : bodySize),
				55 + (female == false ? bodySize + 4 : bodySize),
				engine.palette(40 + bodyType));

		armSprite = new Animation(68
				+ (female == false ? headSize + 4 : headSize),
				63 + (female == false ? headSize + 4 : headSize),
				engine.palette(48 + faceType));

		// pose selects the ids and palette base, and any value above 4 falls through to base 32.
		if (pose == 0)
			legSprite = new Animation(57, 52, engine.palette(0 + bodyVariant));
		else if (pose == 1)
			legSprite = new Animation(57, 52, engine.palette(87 + bodyVariant));
		else if (pose == 2)
			legSprite = new Animation(58, 53, engine.palette(8 + bodyVariant));
		else if (pose == 3)
			legSprite = new Animation(59, 54, engine.palette(16 + bodyVariant));
		else if (pose == 4)
			legSprite = new Animation(58, 53, engine.palette(24 + bodyVariant));
		else
			legSprite = new Animation(58, 53, engine.palette(32 + bodyVariant));

		if (gait == 0)
			footSprite = new Animation(76, 71, engine.palette(56 + faceVariant));
		else if (female == false && gait == 1)
			footSprite = new Animation(78, 72, engine.palette(60 + faceVariant));
		else if (female == true && gait == 1)
			footSprite = new Animation(77, 73, engine.palette(64 + faceVariant));
		else if (female == true && gait == 2)
			footSprite = new Animation(77, 73, engine.palette(95 + faceVariant));
		else if (female == true && gait == 3)
			footSprite = new Animation(77, 73, engine.palette(81 + faceVariant));

		if (engine.actorHeight == 0)
			engine.actorHeight = bodySprite.height;

		// With a delay of 200, the body frame advances only after more than 200 ms have passed
		// between updates.
		bodySprite.delay = 200;
		headSprite.delay = 200;
		armSprite.delay = 200;
		legSprite.delay = 200;
		footSprite.delay = 200;
		loaded = true;
	}

	public final void unload() {
		if (loaded) {
			bodySprite = null;
			legSprite = null;
			footSprite = null;
			headSprite = null;
			armSprite = null;
			System.gc();
			loaded = false;
		}
	}

	public final void reset() {
		mover = new Mover();
		costume = bodyType = faceType = 0;
		bodyVariant = faceVariant = 0;
		pose = 2;
		gait = bodySize = headSize = 0;
		occupied = false;
		female = false;
		label = "";
		// unload runs last, so a reset actor is always unloaded and must be loaded again before it
		// is drawn.
		unload();
	}

	/**
	 * setSequence restarts at frame 0 in loop mode. repeat counts down each time the sequence
	 * wraps, and 0 loops without end.
	 */
	public final void play(int action, int repeat) {
		if (loaded) {
			bodySprite.mode = 2;
			bodySprite.setSequence(action);
			bodySprite.repeats = repeat;
		}
	}

	public final void update(long currentTime) {
		if (loaded) {
			mover.step();
			bodySprite.update(currentTime);
		}
	}

	public final void draw(Graphics g, int x, int y, int flags) {
		if (loaded) {
			bodySprite.draw(g, x, y, bodySprite.frame, bodySprite.sequence, flags);
			legSprite.draw(g, x, y, bodySprite.frame, bodySprite.sequence, flags);
			footSprite.draw(g, x, y, bodySprite.frame, bodySprite.sequence, flags);
			headSprite.draw(g, x, y, bodySprite.frame, bodySprite.sequence, flags);
			armSprite.draw(g, x, y, bodySprite.frame, bodySprite.sequence, flags);
		}
	}
}
