// Per-object scene state
final class SpriteState {
	short left, top, right, bottom, velocityX, velocityY;
	
	boolean hidden;
	
	byte kind;
	
	Animation hero;
	
	/**
	 * The only field with an initializer; the rest start at Java defaults.
	 */
	boolean enabled = true;
}
