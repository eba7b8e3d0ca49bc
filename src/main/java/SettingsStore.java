import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Holds preferences and saved progress and persists them as one record in the record store named
 * by recordName.
 */
final class SettingsStore implements Component {

    String recordName;

    int state;

    boolean soundOn;

    GameState owner;
    int level;

    int lives;
    int score;

    String name;

    String title;

    boolean saved;

    int[] slotValues;

    boolean[] slotFlags;
    int[][] cells;

    int[][] table;

    Actor[] items;

    SettingsStore(GameState owner) {
        this.recordName = "prefs";
        this.owner = owner;
        this.saved = false;
        this.items = new Actor[6];
        for (int i = 0; i < 6; i++) {
            this.items[i] = new Actor();
            this.items[i].moving = false;
        }
        // Defaults must be set here because save() writes every array without null checks.
        this.resetDefaults();
    }

    final void resetDefaults() {
        this.state = 1;
        this.soundOn = true;
        this.level = 1;
        // title is kept across resets. It is only set to empty when it was never set, so writeUTF
        // in save() never sees null.
        if (this.title == null) {
            this.title = "";
        }
        this.initSlots();
        this.initState();
    }

    final void initState() {
        // Resetting progress also replaces the owner's actor, so callers holding the old actor
        // keep a stale one.
        this.owner.actor = new Actor();
        this.lives = 1;
        this.score = 0;
        this.name = "";
        this.cells = new int[12][];
        for (int i = 0; i < 12; i++) {
            this.cells[i] = new int[2];
            for (int j = 0; j < 2; j++) {
                this.cells[i][j] = 0;
            }
        }
    }

    private void initSlots() {
        this.slotValues = new int[5];
        this.slotFlags = new boolean[5];
        for (int i = 0; i < 5; i++) {
            this.slotFlags[i] = true;
            this.slotValues[i] = 0;
        }
        this.table = new int[5][];
        for (int i = 0; i < 5; i++) {
            this.table[i] = new int[3];
            for (int j = 0; j < 3; j++) {
                this.table[i][j] = 0;
            }
        }
    }

    /**
     * Writes every field in a fixed order that load() reads back in the same order. Adding,
     * removing or reordering a write here breaks every existing record unless load() changes with
     * it.
     */
    final boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // saved is set before it is written, so a stored record always begins with true.
            this.saved = true;
            out.writeBoolean(this.saved);
            out.writeInt(this.state);
            out.writeBoolean(this.soundOn);
            out.writeInt(this.level);
            out.writeInt(this.lives);
            out.writeInt(this.score);
            out.writeUTF(this.name);
            out.writeUTF(this.title);
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(this.slotFlags[i]);
                out.writeInt(this.slotValues[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(this.items[i].moving);
                out.writeInt(this.items[i].costume);
                out.writeInt(this.items[i].bodySize);
                out.writeInt(this.items[i].bodyType);
                out.writeInt(this.items[i].headSize);
                out.writeInt(this.items[i].faceType);
                out.writeInt(this.items[i].bodyVariant);
                out.writeInt(this.items[i].faceVariant);
                out.writeInt(this.items[i].pose);
                out.writeInt(this.items[i].gait);
                out.writeBoolean(this.items[i].female);
                out.writeUTF(this.items[i].label);
            }
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 2; j++) {
                    // writeByte keeps only the low 8 bits, and load() reads them back signed. So
                    // cell values survive only within -128..127, and 200, for example, comes back
                    // as -56.
                    out.writeByte(this.cells[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeInt(this.table[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store;
            // The whole state lives in record 1. The first save adds it and later saves overwrite
            // it in place.
            if ((store = RecordStore.openRecordStore(this.recordName, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("error in save prefs");
            return false;
        }
    }

    /**
     * Always returns false, even after a full read. Callers cannot use the result to tell a loaded
     * state from an empty or failed one.
     */
    final boolean load() {
        try {
            RecordStore store;
            // Passing false means a missing store throws and is caught below, and nothing is
            // changed.
            if ((store = RecordStore.openRecordStore(this.recordName, false))
                    .getNumRecords() == 0) {
                return false;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            this.saved = in.readBoolean();
            this.state = in.readInt();
            this.soundOn = in.readBoolean();
            this.level = in.readInt();
            this.lives = in.readInt();
            this.score = in.readInt();
            this.name = in.readUTF();
            this.title = in.readUTF();
            // Fields are overwritten as they are read. A truncated or older-format record can
            // leave a mix of loaded and previous values.
            this.slotValues = new int[5];
            this.slotFlags = new boolean[5];
            for (int i = 0; i < 5; i++) {
                this.slotFlags[i] = in.readBoolean();
                this.slotValues[i] = in.readInt();
            }
            this.items = new Actor[6];
            for (int i = 0; i < 6; i++) {
                this.items[i] = new Actor();
                this.items[i].moving = in.readBoolean();
                this.items[i].costume = in.readInt();
                this.items[i].bodySize = in.readInt();
                this.items[i].bodyType = in.readInt();
                this.items[i].headSize = in.readInt();
                this.items[i].faceType = in.readInt();
                this.items[i].bodyVariant = in.readInt();
                this.items[i].faceVariant = in.readInt();
                this.items[i].pose = in.readInt();
                this.items[i].gait = in.readInt();
                this.items[i].female = in.readBoolean();
                this.items[i].label = in.readUTF();
            }
            this.cells = new int[12][];
            for (int i = 0; i < 12; i++) {
                this.cells[i] = new int[2];
                for (int j = 0; j < 2; j++) {
                    this.cells[i][j] = in.readByte();
                }
            }
            this.table = new int[5][];
            for (int i = 0; i < 5; i++) {
                this.table[i] = new int[3];
                for (int j = 0; j < 3; j++) {
                    this.table[i][j] = in.readInt();
                }
            }
            // On an exception the store is not closed here.
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in load prefs");
        }
        return false;
    }
}
