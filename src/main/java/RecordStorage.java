/*
 * Serializes a static int buffer into one record of a named RMS record store and reads it back.
 * Callers allocate the buffer, push values in slot order, then save. Load fills the same buffer,
 * so it needs an allocate of the matching size first.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    private static RecordStore store;
    private static int[] tmpStorage;
    /**
     * Last filled slot, -1 when empty; push pre-increments it.
     */
    private static int index = -1;

    public static void allocate(int size) {
        tmpStorage = new int[size];
    }

    public static void push(int value) {
        tmpStorage[++index] = value;
    }

    public static void pushAll(int[] values) {
        for (int i = 0; i < values.length; i++) {
            tmpStorage[++index] = values[i];
        }
    }

    public static void save() {
        byte data[];

        // Resetting here makes the next round of pushes start again at slot 0.
        index = -1;
        try {
            data = new byte[tmpStorage.length << 2];
            byte value;
            for (int i = 0; i < tmpStorage.length; i++) {
                // Each int becomes four bytes, high byte first; 0x01020304 is stored as 1, 2, 3,
                // 4.
                value = (byte) (tmpStorage[i] >>> 24);
                data[(i << 2) + 0] = value;

                value = (byte) (tmpStorage[i] >>> 16);
                data[(i << 2) + 1] = value;

                value = (byte) (tmpStorage[i] >>> 8);
                data[(i << 2) + 2] = value;

                value = (byte) (tmpStorage[i]);
                data[(i << 2) + 3] = value;
            }
            store = RecordStore.openRecordStore("SupereGo", true);
            // A new store gets its first record, which setRecord then overwrites with the same
            // data. A store that already has records gets record 1 replaced.
            if(store.getNumRecords() == 0) {
                store.addRecord(data,0,data.length);
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared buffer itself, refilled by reversing the byte packing. With no records,
     * or on an exception, it keeps its current contents.
     */
    public static int[] load() {
        try {
            store = RecordStore.openRecordStore("SupereGo", true);
            if (store.getNumRecords() > 0) {
                byte data[] = store.getRecord(1);
                for (int i = 0; i < tmpStorage.length; i++) {
                    tmpStorage[i] = ((data[(i << 2) + 0] & 0x000000FF) << 24) |
                            ((data[(i << 2) + 1] & 0x000000FF) << 16) |
                            ((data[(i << 2) + 2] & 0x000000FF) << 8) |
                            (data[(i << 2) + 3] & 0x000000FF);
                }

            }
            store.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpStorage;
    }

    public static boolean exists() {
        boolean hasRecords = false;
        try {
            // Opening with create set makes an empty store if none exists, so the result is true
            // only after a record has been saved.
            store = RecordStore.openRecordStore("SupereGo", true);

            if (store.getNumRecords() > 0) {
                hasRecords = true;
            } else {
                hasRecords = false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasRecords;
    }

    public static void delete() {
        try {
            // Failures, such as a missing store, are ignored.
            RecordStore.deleteRecordStore("SupereGo");
        } catch (Exception e) {
            //not existing
        }

    }

}
