/*
 * Plays a game with no spare fighters until it ends, then checks that the results screen shows a
 * number in each of its three rows, that the title follows with the final score as the high score,
 * and that a fresh start of the MIDlet, which reads the same file-backed record store, still shows
 * that score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void resultsThenTitleAndTheHighScoreIsKept() {
        Emulator.start();
        Player.toTitle();
        Player.startGame();
        Emulator.state()[ 42 ] = 0; // no spare fighters: the first loss ends the game
        // Waits for a first score, so the high score checked after the restart is above zero.
        Player.playUntil( "a score", 120000, () -> Emulator.state()[ 39 ] > 0 );
        Player.playUntil( "game over", 300000, () -> Emulator.screen() == -8, () -> -1 );
        int score = Emulator.state()[ 39 ];

        Emulator.waitFor( "the results", 10000, () -> Emulator.screen() == 2 );
        // The results screen has to be painted before its pixels are read.
        Emulator.frames( 2 );
        int[] state = Emulator.state();
        assertTrue( state[ 43 ] > 0 && state[ 44 ] > 0 );
        BufferedImage screen = Emulator.screenshot();
        // shots, hits and the ratio: the numbers start at x 162, the rows at y 161, 185 and 209
        for ( int y : new int[]{ 161, 185, 209 } ) {
            // Each sample lies 4 pixels inside the start of the number in that row, and the 7 is
            // the offset of the drawing area on both axes.
            assertEquals( "row " + y, 0x50D050, screen.getRGB( 7 + 162 + 4, 7 + y + 4 ) & 0xFFFFFF );
        }
        Emulator.waitFor( "the title", 15000, () -> Emulator.screen() == 1 );
        assertEquals( score, Emulator.state()[ 41 ] );

        // Ends this MIDlet and starts a new one on the same record store, so the high score can
        // only come from what was saved.
        Emulator.start();
        Player.toTitle();
        assertEquals( "high score after a restart", score, Emulator.state()[ 41 ] );
    }
}
