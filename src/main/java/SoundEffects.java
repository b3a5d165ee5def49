/*
 * Plays eight short tone-format sound effects by index, loading them all on the first playSound
 * call, and only while GameCanvas.soundOn is set. vibrate forwards to GameUtils only while vibra
 * is on.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundEffects {
    static boolean loaded;
    static Sound[] sounds;

    public static void vibrate(int length) {
        if (GameCanvas.vibraOn) {
            GameUtils.vibrate(length);
        }
    }

    /**
     * The id indexes sounds 0 to 7. An out-of-range id, or a sound whose load failed and left a
     * null slot, throws inside the try and is ignored.
     */
    public static void playSound(int id) {
        if (GameCanvas.soundOn) {
            if (sounds == null) loadSounds();
            try {
                sounds[id].play(1);
            } catch (Exception e) {
            }
        }
    }

    static void loadSounds() {
        try {
            sounds = new Sound[8];
            sounds[0] = new Sound(readResource("/fx0", 96), Sound.FORMAT_TONE);
            sounds[1] = new Sound(readResource("/fx1", 12), Sound.FORMAT_TONE);
            sounds[2] = new Sound(readResource("/fx2", 17), Sound.FORMAT_TONE);
            sounds[3] = new Sound(readResource("/fx3", 18), Sound.FORMAT_TONE);
            sounds[4] = new Sound(readResource("/fx4", 22), Sound.FORMAT_TONE);
            sounds[5] = new Sound(readResource("/fx5", 19), Sound.FORMAT_TONE);
            sounds[6] = new Sound(readResource("/fx6", 17), Sound.FORMAT_TONE);
            sounds[7] = new Sound(readResource("/fx7", 20), Sound.FORMAT_TONE);
        } catch (Exception e) {
        }
    }

    /**
     * Reads at most length bytes with a single read call into a fixed-size buffer. It returns null
     * on any failure, which makes that Sound constructor throw and loadSounds stop.
     */
    private static byte[] readResource(String path, int length) {
        byte data[] = new byte[length];
        InputStream in = null;
        try {
            in = path.getClass().getResourceAsStream(path);
            in.read(data);
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

}
