/*
 * Static helpers: one-record persistence per named record store, vibration and tones gated by
 * GameCanvas's sound and vibra flags, a fixed soft key test, and PNG loading from the resource
 * root. Failures in vibrate, playTone and loadImage are swallowed, with loadImage returning null.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameUtils {

    static Sound tonePlayer = new Sound(1, 1L);

    private GameUtils() {
    }

    public static void setBusy(boolean on) {
        // No busy indicator is shown
    }

    /**
     * True only for the three fixed key codes tested below.
     */
    public static boolean isSoftKey(int keyCode) {
        if ((keyCode == -6) || (keyCode == -7) || (keyCode == -5)) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 1. The store is not created when missing, so a first run throws to the caller;
     * the store is closed in every case.
     */
    public static byte[] loadRecord(String recName) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(recName, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Overwrites record 1 when the store holds exactly one record, otherwise appends a new record.
     */
    public static void saveRecord(String recName, byte[] buf) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(recName, true);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(buf, 0, buf.length);

            buf = os.toByteArray();
            if (rs.getNumRecords() == 1) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void vibrate(int duration) {
        try {
            if (GameCanvas.vibraOn) {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
        }
    }

    public static void playTone(int hz, int duration) {
        try {
            if (GameCanvas.soundOn) {
                tonePlayer.init(hz, duration);
                tonePlayer.play(1);
            }
        } catch (Exception ex) {
        }
    }

    public static Image loadImage(String name) {
        try {
            // "logo" becomes "/logo.png" at the resource root.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
        }

        return null;
    }
}
