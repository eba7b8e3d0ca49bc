/**
 * Plain data holder for one frame's source region, transform, anchor, hitboxes, keyframes and draw
 * order.
 */
final class Frame {

    short regionX;

    short regionY;

    byte transform;

    short regionWidth;

    byte anchorX;

    byte anchorY;

    boolean mirrored = false;

    boolean visible;

    short[] hitboxX;

    short[] hitboxY;

    short[][] keyframes;

    short[] order;

    Frame() {
    }
}
