/*
 * Holds sound, vibration, volume, language, slot data, six stored characters and game progress in
 * memory. It persists them as one serialized record in an RMS record store. The constructor
 * creates six unoccupied sims, then reset sets defaults through initSlots and clearGame. save
 * writes every field with DataOutputStream in a fixed order and load reads them back in that
 * order. A change to either sequence must be made in both, or a stored record is read into the
 * wrong fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class SettingsStore implements Component {

    String recordName;

    int sound;

    boolean vibration;

    GameState owner;
    int volume;

    int lives;
    int score;

    String saveName;

    String language;

    boolean saved;

    /**
     * Parallel to unlocked: slot i's flag and score are written as a pair, five slots in all.
     */
    int[] highScores;

    boolean[] unlocked;
    /**
     * Twelve pairs, each entry saved as one signed byte. Only -128..127 round-trips, so 200 would
     * load back as -56.
     */
    int[][] catchRecords;

    /**
     * Five rows of three ints, zeroed by initSlots and stored row by row after catchRecords.
     */
    int[][] table;

    /**
     * Six entries. load replaces every Actor object, so references taken before load no longer see
     * stored data.
     */
    Actor[] sims;

    SettingsStore(GameState owner) {
        this.recordName = "prefs";
        this.owner = owner;
        this.saved = false;
        this.sims = new Actor[6];
        for (int i = 0; i < 6; i++) {
            this.sims[i] = new Actor();
            this.sims[i].occupied = false;
        }
        this.reset();
    }

    final void reset() {
        // Settings, slots and progress get defaults, while sims keeps its entries across a reset.
        this.sound = 1;
        this.vibration = true;
        this.volume = 1;
        // language is kept across resets. It is only set to empty when it was never set, so writeUTF
        // in save() never sees null.
        if (this.language == null) {
            this.language = "";
        }
        this.initSlots();
        this.clearGame();
    }

    final void clearGame() {
        // Resetting progress also replaces the owner's player, so callers holding the old player
        // keep a stale one.
        this.owner.player = new Actor();
        this.lives = 1;
        this.score = 0;
        this.saveName = "";
        this.catchRecords = new int[12][];
        for (int i = 0; i < 12; i++) {
            this.catchRecords[i] = new int[2];
            for (int j = 0; j < 2; j++) {
                this.catchRecords[i][j] = 0;
            }
        }
    }

    private void initSlots() {
        this.highScores = new int[5];
        this.unlocked = new boolean[5];
        for (int i = 0; i < 5; i++) {
            // Every slot starts unlocked with a zero score.
            this.unlocked[i] = true;
            this.highScores[i] = 0;
        }
        this.table = new int[5][];
        for (int i = 0; i < 5; i++) {
            this.table[i] = new int[3];
            for (int j = 0; j < 3; j++) {
                this.table[i][j] = 0;
            }
        }
    }

    final boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The flag is set before writing, so a stored record always reads back as saved.
            this.saved = true;
            out.writeBoolean(this.saved);
            out.writeInt(this.sound);
            out.writeBoolean(this.vibration);
            out.writeInt(this.volume);
            out.writeInt(this.lives);
            out.writeInt(this.score);
            out.writeUTF(this.saveName);
            out.writeUTF(this.language);
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(this.unlocked[i]);
                out.writeInt(this.highScores[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(this.sims[i].occupied);
                out.writeInt(this.sims[i].costume);
                out.writeInt(this.sims[i].bodySize);
                out.writeInt(this.sims[i].bodyType);
                out.writeInt(this.sims[i].headSize);
                out.writeInt(this.sims[i].faceType);
                out.writeInt(this.sims[i].bodyVariant);
                out.writeInt(this.sims[i].faceVariant);
                out.writeInt(this.sims[i].pose);
                out.writeInt(this.sims[i].gait);
                out.writeBoolean(this.sims[i].female);
                out.writeUTF(this.sims[i].label);
            }
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 2; j++) {
                    out.writeByte(this.catchRecords[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeInt(this.table[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store;
            // The store holds a single record. The first save adds it and later saves overwrite
            // record 1, the ID RMS gives the first record of a new store.
            if ((store = RecordStore.openRecordStore(this.recordName, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // A failure while building the bytes happens before the store is opened, leaving the
            // stored record as it was. Any failure returns false.
            System.out.println("error in save prefs");
            return false;
        }
    }

    final boolean load() {
        try {
            RecordStore store;
            // Opening with create set to false throws when no store exists yet, which lands in the
            // catch below.
            if ((store = RecordStore.openRecordStore(this.recordName, false))
                    .getNumRecords() == 0) {
                return false;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            // Fields are overwritten one by one. A short or differently ordered record that throws
            // partway leaves earlier fields loaded and later ones unchanged.
            this.saved = in.readBoolean();
            this.sound = in.readInt();
            this.vibration = in.readBoolean();
            this.volume = in.readInt();
            this.lives = in.readInt();
            this.score = in.readInt();
            this.saveName = in.readUTF();
            this.language = in.readUTF();
            this.highScores = new int[5];
            this.unlocked = new boolean[5];
            for (int i = 0; i < 5; i++) {
                this.unlocked[i] = in.readBoolean();
                this.highScores[i] = in.readInt();
            }
            this.sims = new Actor[6];
            for (int i = 0; i < 6; i++) {
                this.sims[i] = new Actor();
                this.sims[i].occupied = in.readBoolean();
                this.sims[i].costume = in.readInt();
                this.sims[i].bodySize = in.readInt();
                this.sims[i].bodyType = in.readInt();
                this.sims[i].headSize = in.readInt();
                this.sims[i].faceType = in.readInt();
                this.sims[i].bodyVariant = in.readInt();
                this.sims[i].faceVariant = in.readInt();
                this.sims[i].pose = in.readInt();
                this.sims[i].gait = in.readInt();
                this.sims[i].female = in.readBoolean();
                this.sims[i].label = in.readUTF();
            }
            this.catchRecords = new int[12][];
            for (int i = 0; i < 12; i++) {
                this.catchRecords[i] = new int[2];
                for (int j = 0; j < 2; j++) {
                    // readByte sign-extends, matching the single-byte form save used.
                    this.catchRecords[i][j] = in.readByte();
                }
            }
            this.table = new int[5][];
            for (int i = 0; i < 5; i++) {
                this.table[i] = new int[3];
                for (int j = 0; j < 3; j++) {
                    this.table[i][j] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in load prefs");
        }
        return false;
    }
}
