/*
 * Acts as the full-screen game canvas and, through a second instance kept in musicRunner, as the
 * background worker that plays MIDI tracks. playTrack stores the track number and loop flag in
 * static fields and starts a thread on musicRunner. That thread's run closes any previous player,
 * loads "/<track>.mid", waits 800 ms and starts it. Visibility callbacks set pause and resume
 * flags on GameCanvas2, and resumeMusicIfDue restarts the looping track after a countdown.
 * initialize must run before playTrack, because it sets current and musicRunner. keyToAction turns
 * key codes into single-bit action values.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameView extends GameCanvas implements PlayerListener, Runnable {

    private static GameView current;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight() + 1;
    public static final int rowHeightPadded = lineHeight + 1;
    /**
     * For example, a font height of 12 gives lineHeight 13, so this is 176 - 13 - 4 = 159.
     */
    public static final int bottomMargin = 176 - lineHeight - 4;
    /**
     * Four times the padded row height, the same as rowHeightPadded * 4.
     */
    public static final int panelWidth = (lineHeight + 1) * 4;
    public static final int innerHeight = 176 - (lineHeight << 1) - 5;
    public static final String[] centerKeyLabels = new String[]{"5 / 0"};
    public static final String[] digitKeyLabels = new String[]{"2", "8", "4", "6", "1", "3", "7", "9"};
    public static final String[] arrowKeyLabels = new String[]{"2", "8", "4", "6"};
    public static int frameDelay = 4;
    /**
     * Set to 15 by showNotify and counted down by each call to resumeMusicIfDue before the looping
     * track is restarted.
     */
    private static int retryTicks;
    private static Player player;
    public static GameView musicRunner;
    public static int trackId;
    public static boolean looping;

    public GameView() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * The event string is compared by reference against the PlayerListener constant. The listener
     * is added only for track 1 in run, so only that track's end restarts the stored looping
     * track.
     */
    public final void playerUpdate(Player player, String event, Object data) {

        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                if (GameCanvas2.loopingTrack != -1) {
                    playTrack(GameCanvas2.loopingTrack, true);
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void initialize() {

        current = this;
        musicRunner = new GameView();
    }

    /**
     * Returns true when there is nothing to resume or the track has just been restarted, and false
     * while still counting down. After showNotify sets 15, the first 15 calls return false and the
     * 16th restarts the track.
     */
    public static boolean resumeMusicIfDue() {

        if (!GameCanvas2.soundOn || GameCanvas2.loopingTrack == -1) {
            return true;
        }

        if (retryTicks == 0) {
            playTrack(GameCanvas2.loopingTrack, true);
            return true;
        }

        --retryTicks;
        return false;
    }

    public static void playTrack(int trackIndex, boolean loop) {

        // The looping track is recorded even when sound is off or the game is paused, so
        // resumeMusicIfDue can start it later. A one-shot track stores -1.
        GameCanvas2.loopingTrack = loop ? trackIndex : -1;

        if (!GameCanvas2.soundOn || GameCanvas2.paused) {
            return;
        }

        try {
            trackId = trackIndex;
            looping = loop;
            new Thread(musicRunner).start();
        } catch (Exception ex) {
        }
    }

    /**
     * Synchronized on musicRunner, so threads started by quick successive playTrack calls run one
     * after another, and each closes the player the previous one opened.
     */
    public synchronized void run() {
        
        try {
            stopMusic();
            player = Manager.createPlayer(GameCanvas2.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(trackId).append(".mid").toString()), "audio/midi");
            if (trackId == 1) {
                player.addPlayerListener(current);
            }

            // Under the MMAPI, a loop count of -1 repeats the track without end.
            player.setLoopCount(looping ? -1 : 1);

            try {
                Thread.sleep(800L);
            } catch (Exception ex) {
            }
            try {
                player.start();

            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    public static void stopMusic() {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    public static void vibrate(int duration) {
        if (GameCanvas2.vibrationOn) {
            // The argument is scaled by 4 to give the vibration length in milliseconds.
            Display.getDisplay(Main.instance).vibrate(duration * 4);
        }
    }

    public final void hideNotify() {

        GameCanvas2.clearKeys();
        GameCanvas2.paused = true;
        GameCanvas2.pauseRequested = true;
    }

    public final void showNotify() {

        retryTicks = 15;
        GameCanvas2.clearKeys();
        GameCanvas2.musicResumePending = true;
        GameCanvas2.paused = false;
    }

    /**
     * Returns one bit per action: 1 up, 2 down, 4 left, 8 right, 16 any other key, 32 select, 64
     * and 128 for the raw codes -1 and -4 (swapped when leftHanded), and 256 to 2048 for the
     * corner digits. Digit keys are tested before getGameAction, so they keep these values even on
     * devices that map them to game actions. Key 0 acts as select only on screens 0 and 1.
     */
    public final int keyToAction(int keyCode) {

        if (keyCode == KEY_NUM5) {
            return 32;
        }

        if ((GameCanvas2.screenId == 0 || GameCanvas2.screenId == 1) && keyCode == KEY_NUM0) {
            return 32;
        }

        if (keyCode == -1) {
            return GameCanvas2.leftHanded ? 128 : 64;
        }

        if (keyCode == -4) {
            return GameCanvas2.leftHanded ? 64 : 128;
        }

        if (keyCode == KEY_NUM2) {
            return 1;
        }

        if (keyCode == KEY_NUM8) {
            return 2;
        }

        if (keyCode == KEY_NUM4) {
            return 4;
        }

        if (keyCode == KEY_NUM6) {
            return 8;
        }

        if (keyCode == KEY_NUM1) {
            return 256;
        }

        if (keyCode == KEY_NUM3) {
            return 512;
        }

        if (keyCode == KEY_NUM7) {
            return 1024;
        }

        if (keyCode == KEY_NUM9) {
            return 2048;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case DOWN:
                return 2;
            case FIRE:
                return 32;
            default:
                return 16;
        }
    }

    public void paint(Graphics g) {}
}
