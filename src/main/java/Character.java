/**
 * Plain holder for a character's stats, frames and flags; starts inactive, alive, with zero score.
 */
final class Character {

    byte kind;

    int health;

    int score;

    short speed;

    boolean active;

    Frame[] frames;

    byte[] frameData;

    boolean dead;

    Character() {
        this.active = false;
        this.dead = false;
        this.score = 0;
    }
}
