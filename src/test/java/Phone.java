import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the Puzzle MIDlet in MicroEmulator's headless host and plays it as a
 * player would: keys go in on the phone's event thread, between frames.
 */
final class Phone {

    /**
     * Game key codes as the canvas receives them; number keys are passed as their characters, for
     * example '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -8;

    static Common emulator;
    static Puzzle midlet;
    static PuzzleCanvas canvas;

    /** Starts the game with the built JAD, each "Name: value" given replacing its line. */
    static PuzzleCanvas start(String... settings) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("target/puzzle.jad"))) {
            for (String setting : settings) {
                // The prefix keeps its colon, so "Game_Speed:" never matches a longer name. A
                // setting whose name is not in the JAD is dropped, not added.
                if (setting.startsWith(line.substring(0, line.indexOf(':') + 1))) {
                    line = setting;
                }
            }
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("puzzle", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        // Headless keeps its Common in a private field, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        // The system class loader lets the cast to Puzzle work. With memory record stores, each
        // start() begins with empty stores, and launch() keeps them.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--rms", "memory",
                "Puzzle", "--propertiesjad", file.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return launch();
    }

    /** Starts the MIDlet again on the same phone, its record stores kept. */
    static PuzzleCanvas launch() throws Exception {
        emulator.initMIDlet(true);
        midlet = (Puzzle) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        return canvas;
    }

    /** Ends the MIDlet as the phone does. */
    static void stop() throws Exception {
        // A MIDlet that has already ended itself, as exit does, is not destroyed a second time.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** From the start: language, sound, title, to the main menu. */
    static void toMenu() throws Exception {
        // The splash takes up to 400 frames and ends in 59 (language choice) or 58 (sound choice).
        // FIRE on 59 confirms the language, FIRE on 58 picks the sound, and '5' on the title opens
        // the menu.
        for (int i = 0; i < 400 && canvas.gameState != 59 && canvas.gameState != 58; i++) {
            frames(1);
        }
        if (canvas.gameState == 59) {
            press(FIRE);
        }
        press(FIRE);
        reach(1, 100);
        press('5');
        reach(2, 100);
    }

    /** From the main menu: a new game, its first level ready to play. */
    static void newGame() throws Exception {
        press(FIRE, FIRE);
        ready();
    }

    /** Waits for the level to be playable, paging through its intro text. */
    static void ready() throws Exception {
        reach(5, 400);
        // Ten frames let the intro text appear before idleFlag is read; it stays nonzero while the
        // intro shows, and at most ten pages are turned.
        frames(10);
        for (int i = 0; i < 10 && canvas.idleFlag != 0; i++) {
            press(RIGHT);
            frames(3);
        }
    }

    /** The level that the saved progress holds, 0 for none. */
    static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gameData", true);
        try {
            // An empty store means no progress: 0. Otherwise the level is the first int of record
            // 1.
            return store.getNumRecords() == 0 ? 0 : new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Saved progress up to the level, as the game saves it. */
    static void reached(int level) throws Exception {
        // Call this on a fresh phone before the game saves, so the record gets id 1, the one
        // savedLevel reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(0);
        RecordStore store = RecordStore.openRecordStore("gameData", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** From the main menu: continue, the level picked with left and right, ready to play. */
    static void continueAt(int level) throws Exception {
        press(FIRE, FIRE);
        // Only LEFT is pressed, so the level must not be above the one reached, which is where the
        // choice starts.
        while (canvas.chosenLevel > level) {
            press(LEFT);
        }
        press(FIRE);
        ready();
    }

    /** Plays the moves noted for the level in the level file. */
    static void solve(int level) throws Exception {
        InputStream in = Phone.class.getResourceAsStream("/imgs/mapData.mgd");
        // The "\\A" delimiter makes the whole file a single token.
        Scanner s = new Scanner(in, "US-ASCII").useDelimiter("\\A");
        String text = s.next();
        s.close();
        // The colon keeps "# level 1:" from matching "# level 10:". The moves must be on the same
        // line as this header.
        int at = text.indexOf("# level " + level + ":");
        String line = text.substring(text.indexOf("moves ", at) + 6, text.indexOf('\n', at));
        for (String m : line.split(" ")) {
            move(m.charAt(0));
        }
    }

    /** Lets n frames of the game loop pass. */
    static void frames(int n) throws Exception {
        // The deadline is 20 s plus 200 ms a frame (22 s for n = 10), so a stalled loop cannot
        // hang the test.
        int end = canvas.frameCount + n;
        long deadline = System.currentTimeMillis() + 20000 + n * 200L;
        while (canvas.frameCount < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
        }
        // Anything already queued on the event thread has run before the caller reads the canvas.
        sync();
    }

    /** Waits for the state, at most the given number of frames. */
    static boolean reach(int gameState, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && canvas.gameState != gameState; i++) {
            frames(1);
        }
        return canvas.gameState == gameState;
    }

    /** Presses and releases each key in turn, with frames for it to take effect. */
    static void press(int... keys) throws Exception {
        for (final int key : keys) {
            serially(new Runnable() {
                public void run() {
                    canvas.keyPressed(key);
                }
            });
            // A key can end the MIDlet, as exit does; waiting for frames then would only run into
            // the deadline.
            if (canvas.gameThread == null) {
                return;
            }
            // Two frames between press and release let the game loop see the key held.
            frames(2);
            serially(new Runnable() {
                public void run() {
                    canvas.keyReleased(key);
                }
            });
            frames(2);
        }
    }

    /** Presses each key, then waits until the active piece stands still. */
    static void move(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            // Waits, at most 200 frames, in play states 5, 6 and 26 with pieces left, until the
            // active piece's fifth value is 0 and canMove is true.
            for (int i = 0; i < 200 && (canvas.gameState == 5 || canvas.gameState == 6 || canvas.gameState == 26)
                    && canvas.pieceCount > 0 && (canvas.actors[canvas.activeSprite][4] != 0 || !canvas.canMove); i++) {
                frames(1);
            }
        }
    }

    /** Where piece i stands: row, column. */
    static String at(int i) {
        return canvas.actors[i][0] + "," + canvas.actors[i][1];
    }

    static void sync() throws Exception {
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    private static void serially(final Runnable job) throws Exception {
        // The array lets the inner job set the flag and also serves as the monitor.
        final boolean[] ran = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                job.run();
                synchronized (ran) {
                    ran[0] = true;
                    ran.notifyAll();
                }
            }
        });
        synchronized (ran) {
            long deadline = System.currentTimeMillis() + 5000;
            // Waits in 100 ms steps for up to 5 s; if the job never runs, this returns without
            // failing.
            while (!ran[0] && System.currentTimeMillis() < deadline) {
                ran.wait(100);
            }
        }
    }
}
