/*
 * The MIDlet entry point builds the game canvas, passes pause and destroy requests to it, and
 * holds a shared string table. The table is loaded from a resource, and format fills "%U"
 * placeholders in its entries.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Main instance;
    public static String[] strings;

    private GameCanvas2 game;

    public Main() {
        instance = this;
        game = new GameCanvas2(this);
    }

    public final void startApp() {
    }

    public final void pauseApp() {
        if (game != null) {
            GameCanvas2.pauseRequested = true;
        }
    }

    public final void destroyApp(boolean unconditional) {

        // Record 0 is saved before running is cleared, so the data is written while the game loop
        // may still be running.
        GameCanvas2.saveRecord(0);
        game.running = false;
    }

    /**
     * The resource holds an int count followed by that many strings in DataInputStream.readUTF
     * format. If reading fails partway, the strings read so far stay in place and any later slots
     * stay null.
     */
    public static void loadStrings(String path) {

        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = instance.getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);

            strings = new String[dis.readInt()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dis.readUTF();
            }

        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    private static String getString(int index) {
        return strings[index];
    }

    /**
     * Each parameter replaces the leftmost "%U" still left, in order. For example, "Level %U of
     * %U" with {"2","5"} gives "Level 2 of 5". Parameters beyond the number of placeholders change
     * nothing.
     */
    public static String format(int index, String[] params) {

        String value = getString(index);

        if (params.length == 1) {
            value = replaceFirst(value, "%U", params[0]);
            return value;
        }

        for (int i = 0; i < params.length; i++) {
            value = replaceFirst(value, "%U", params[i]);
        }

        return value;
    }

    private static String replaceFirst(String original, String pattern, String replacement) {
        
        int start = original.indexOf(pattern);

        if (start != -1) {
            String left = original.substring(0, start);
            String right = original.substring(start + pattern.length());
            return new StringBuffer().append(left).append(replacement).append(right).toString();
        }

        return original;
    }
}
