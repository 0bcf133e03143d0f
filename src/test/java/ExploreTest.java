import org.junit.Test;

public class ExploreTest {
    static void p(String s) {
        PuzzleCanvas c = Phone.canvas;
        System.out.println(s + ": state " + c.gameState + " sub " + c.subState + " next " + c.nextState + " level " + c.level + " idle " + c.idleFlag + " busy " + c.busy
            + " pieces " + c.pieceCount + (c.pieceCount > 0 ? " at " + c.actors[0][0] + "," + c.actors[0][1] + " act " + c.actors[0][4] : "") + " sound " + c.lastSoundId + " canMove " + c.canMove);
    }
    @Test
    public void explore() throws Exception {
        PuzzleCanvas c = Phone.start();
        Phone.reach(59, 200); p("lang");
        Phone.press(-5); Phone.frames(3); p("sound");
        Phone.press(-5); Phone.frames(5); p("title");
        Phone.press(53); Phone.frames(5); p("menu");
        Phone.press(-5); Phone.frames(3); p("play");
        Phone.press(-5); Phone.frames(30); p("new");
        for (int i = 0; i < 40 && c.gameState != 5; i++) Phone.frames(2);
        p("level");
        Phone.frames(20); p("level+");
        for (int i = 0; i < 5 && c.idleFlag != 0; i++) { Phone.press(-4); Phone.frames(3); p("right"); }
        Phone.frames(20); p("level+");
        for (int i = 0; i < 7; i++) { Phone.move(51); p("move"); }
        Phone.frames(40); p("end");
    }
}
