import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the Puzzle MIDlet in MicroEmulator's headless host and plays it as a
 * player would: keys go in on the phone's event thread, between frames.
 */
final class Phone {

    static Puzzle midlet;
    static PuzzleCanvas canvas;

    /** Starts the game with the built JAD, each "Name: value" given replacing its line. */
    static PuzzleCanvas start(String... settings) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("target/puzzle.jad"))) {
            for (String setting : settings) {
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
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Puzzle", "--propertiesjad", file.getPath()});
        midlet = (Puzzle) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        return canvas;
    }

    /** Lets n frames of the game loop pass. */
    static void frames(int n) throws Exception {
        int end = canvas.frameCount + n;
        long deadline = System.currentTimeMillis() + 20000 + n * 200L;
        while (canvas.frameCount < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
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
            for (int i = 0; i < 200 && (canvas.gameState == 5 || canvas.gameState == 6 || canvas.gameState == 26)
                    && canvas.pieceCount > 0 && (canvas.actors[canvas.activeSprite][4] != 0 || !canvas.canMove); i++) {
                frames(1);
            }
        }
    }

    static void sync() throws Exception {
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    private static void serially(Runnable r) throws Exception {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        final Runnable job = r;
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                job.run();
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long deadline = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < deadline) {
                done.wait(100);
            }
        }
    }
}
