import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: plays track id from /snd/id.mid through MMAPI, one at a time.
 */
public final class GameState {

    private Player player;

    public void play(int id, boolean loop) {
        // Closing the current player first keeps only one track playing at a time.
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
            // In MMAPI a loop count of -1 repeats without end, and 1 plays the track once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // no player on this phone, or it cannot start: the game goes on without music
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
