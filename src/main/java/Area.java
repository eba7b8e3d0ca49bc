/**
 * One area of the town: hidden areas are not shown, discovered ones are listed in the journal
 * with their name text and rating.
 */
final class Area {

    /**
     * Set once, on the first arrival in the area, when visitedAreas also counts it.
     */
    boolean hidden;

    boolean discovered;

    int nameId;

    int rating;
}
