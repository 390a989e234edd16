/*
 * Holds MIDI players that ResourceLoader.loadSound fills by index, with static helpers to start
 * one and stop all.
 */
import javax.microedition.media.Player;

public final class SoundPlayer {
    public Player[] players;

    public SoundPlayer(int soundCount) {
        players = new Player[soundCount];
    }

    public static void playLoop(SoundPlayer player, int sound, int playCount) {
        try {
            // Under MMAPI a loop count of -1 repeats without end; errors are printed.
            player.players[sound].setLoopCount(playCount);
            player.players[sound].start();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public static void stopAll(SoundPlayer player) {
        try {
            for (int i = 0; i < player.players.length; ++i) {
                // An exception ends the loop at that slot and is ignored.
                player.players[i].stop();
            }
        } catch (Exception ex) {
            //ignore not played
        }
    }
}
