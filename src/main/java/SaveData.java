import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the 120-byte save image used by packFields and unpackFields. The packed layout uses 1 +
 * 14*8 + 7 = 120 bytes, so every byte of the buffer is written.
 */
public class SaveData {
    private static byte[] data = new byte[102 + 18];

    SaveData() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
    }

    /**
     * Writes the buffer as record 1. A new store gets its first record added, and an existing
     * store has record 1 overwritten. Returns false only when a new store lacks room; other
     * failures are swallowed and still report true. The store is closed either way.
     */
    public static boolean saveStore() {
        boolean success = true;
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("RidgeRacer", true);
            if (save.getNumRecords() == 0) {
                if (save.getSizeAvailable() < data.length) {
                    success = false;
                } else {
                    save.addRecord(data, 0, data.length);
                }
            } else {
                // Assumes the first record added to the store has id 1, as RMS assigns ids from 1.
                save.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(save);
        }
        return success;
    }

    /**
     * Returns false when the store does not exist or holds no record 1, which loadOrCreate treats
     * as a first run. Any other exception, such as a short record, leaves data partly copied and
     * still returns true.
     */
    public static boolean loadStore() {
        boolean success = true;
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("RidgeRacer", false);
            byte[] buffer = save.getRecord(1);
            for (int i = 0; i < data.length; i++) {
                data[i] = buffer[i];
            }
            buffer = null;
        } catch (RecordStoreNotFoundException eNotFound) {
            success = false;
        } catch (InvalidRecordIDException eNoRecord) {
            success = false;
        } catch (Exception e) {
        } finally {
            close(save);
        }
        return success;
    }

    private static void close(RecordStore save) {
        try {
            if (save != null) {
                save.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sign-extends the stored byte, so values from 128 to 255 come back negative. For example, 200
     * is read back as -56.
     */
    public static int getByte(int index) {
        return data[index];
    }

    public static void setByte(int index, int value) {
        data[index] = (byte) (value & 0xFF);
    }

    /**
     * Reads 8 big-endian bytes into an int. Only the last 4 bytes survive the shifts, so the first
     * 4 bytes have no effect on the result.
     */
    private static int readLong(int index) {
        int value = 0;
        for (int i = 0; i < 8; i++) {
            int b = data[index + i];
            value <<= 8;
            value |= (b & 0xFF);
        }
        return value;
    }

    /**
     * Writes the value big-endian into 8 bytes. The arithmetic shift fills the leading bytes with
     * the sign, so -1 becomes eight 0xFF bytes.
     */
    private static void writeLong(int index, int value) {
        for (int i = 7; i >= 0; i--) {
            data[index + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    public static void loadOrCreate() {
        // On a first run, the current TrackConstants values are packed and saved as the defaults.
        // Otherwise the saved bytes overwrite them.
        if (!SaveData.loadStore()) {
            System.gc();
            SaveData.packFields();
            System.gc();
            SaveData.saveStore();
            System.gc();
        } else {
            SaveData.unpackFields();
        }
    }

    /**
     * The field order and offsets must match packFields exactly. The layout is 1 byte, then 4
     * pairs of bestLaps and bestTotals, then 6 recordTimes values, then 7 single bytes, ending at
     * offset 120.
     */
    public static void unpackFields() {
        int o = 0;
        TrackConstants.speedLimit = SaveData.getByte(0);
        o += 1;
        for (int i = 0; i < 4; i++) {
            TrackConstants.bestLaps[i] = SaveData.readLong(o);
            o += 8;
            TrackConstants.bestTotals[i] = SaveData.readLong(o);
            o += 8;
        }
        for (int i = 0; i < 6; i++) {
            TrackConstants.recordTimes[i] = SaveData.readLong(o);
            o += 8;
        }
        TrackConstants.carSetting = SaveData.getByte(o++);
        TrackConstants.gearboxSetting = SaveData.getByte(o++);
        TrackConstants.courseSetting = SaveData.getByte(o++);
        TrackConstants.controlSetting = SaveData.getByte(o++);
        TrackConstants.soundSetting = SaveData.getByte(o++);
        TrackConstants.nitroLeft = SaveData.getByte(o++);
        TrackConstants.wonCourses = SaveData.getByte(o++);
        // Bit 3 of wonCourses carries the course4Won flag.
        RaceState.course4Won = (TrackConstants.wonCourses & 8) != 0;
    }

    public static void packFields() {
        int o = 0;
        SaveData.setByte(0, TrackConstants.speedLimit);
        o += 1;
        for (int i = 0; i < 4; i++) {
            writeLong(o, TrackConstants.bestLaps[i]);
            o += 8;
            writeLong(o, TrackConstants.bestTotals[i]);
            o += 8;
        }
        for (int i = 0; i < 6; i++) {
            writeLong(o, TrackConstants.recordTimes[i]);
            o += 8;
        }
        setByte(o++, TrackConstants.carSetting);
        setByte(o++, TrackConstants.gearboxSetting);
        setByte(o++, TrackConstants.courseSetting);
        setByte(o++, TrackConstants.controlSetting);
        setByte(o++, TrackConstants.soundSetting);
        setByte(o++, TrackConstants.nitroLeft);
        setByte(o++, TrackConstants.wonCourses);
    }

}
