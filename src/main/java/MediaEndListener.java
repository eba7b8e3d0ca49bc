import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Clears the owner's sound ids when a non-looping sound reaches its end,
// then unregisters itself from the player.
final class MediaEndListener implements PlayerListener, Component {
    AudioCanvas owner;

    MediaEndListener(AudioCanvas owner) {
        this.owner = owner;
    }

    public final void playerUpdate(Player player, String event, Object arg) {
        // Compared by reference, which relies on the player passing the same constant string
        // object.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (!owner.looping) {
                owner.soundId = -1;
                owner.loopSoundId = -1;
            }
            // Removed on every end of media, so a looping sound also loses this listener after its
            // first end.
            player.removePlayerListener(this);
        }
    }
}
