/**
 * Plain field holder whose new instances start visible, unlocked, non-solid and not dirty, with
 * both ids -1.
 */
final class SaveSlot {
    short slot = 0;
    short x;
    short y;

    boolean visible;

    byte[] data;

    short targetId = -1;
    short parentId = -1;
    boolean solid;

    boolean locked;

    boolean dirty;

    SaveSlot() {
        this.x = 0;
        this.solid = false;
        this.locked = false;
        this.visible = true;
        this.dirty = false;
    }
}
