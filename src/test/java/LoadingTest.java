/*
 * The first test chooses the language and then polls the state every 2 ms until the title shows.
 * It records each new loading-bar value seen on screen 3 and whether screen 7 came up. It then
 * checks that the bar only rose and ended at 100, that no error was set, that the last enemy path
 * was loaded and that the logo was drawn. The second test starts from copies of the JAD whose jar
 * lacks one entry and waits for that entry's error code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void loadingBarFillsThenSplashThenTitle() {
        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        Emulator.press( Emulator.FIRE );
        List<Integer> progress = new ArrayList<Integer>();
        boolean splash = false;
        long end = System.currentTimeMillis() + 20000;
        while ( Emulator.screen() != 1 && System.currentTimeMillis() < end ) {
            int[] state = Emulator.state();
            // Only a value that differs from the last one recorded is added, so several reads of
            // the same value cannot break the rising check below.
            if ( state[ 2 ] == 3 && ( progress.isEmpty() || progress.get( progress.size() - 1 ) != state[ 11 ] ) ) {
                progress.add( state[ 11 ] );
            }
            splash |= state[ 2 ] == 7;
            // Polling may still skip values, so the test checks only that each recorded value is
            // larger than the one before, not how many steps there were.
            Emulator.sleep( 2 );
        }
        assertEquals( 1, Emulator.screen() );
        assertEquals( 0, Emulator.state()[ 5 ] );
        assertTrue( "splash shown", splash );
        assertEquals( 100, Emulator.state()[ 11 ] );
        assertNotNull( "the data file arrived whole: its last path is loaded", ( ( short[][][] ) Emulator.canvasField( "enemyMoves" ) )[ 27 ] );
        for ( int i = 1; i < progress.size(); i++ ) {
            assertTrue( progress.toString(), progress.get( i ) > progress.get( i - 1 ) );
        }
        // the title logo, cut from /2.png, is drawn centred at y 30 of the 226x290 area at (7, 7)
        Emulator.frames( 2 );
        // x 120 is the middle of the 240-pixel-wide device, and y 47 lies 10 pixels below the
        // logo's top at 7 + 30.
        assertEquals( 0x5070E0, Emulator.screenshot().getRGB( 120, 7 + 40 ) & 0xFFFFFF );
    }

    @Test
    public void missingImageOrDataFileShowsTheErrorScreen() throws Exception {
        // jadWithout writes a jar without the entry and a JAD that names that jar and its new
        // size, and start ends the MIDlet that is running first.
        Emulator.start( Emulator.jadWithout( "1.png" ) );
        Player.toLanguageChosen();
        Emulator.waitFor( "error 10200", 10000, () -> Emulator.state()[ 5 ] == 10200 );

        Emulator.start( Emulator.jadWithout( "galaga_nosound.dat" ) );
        Player.toLanguageChosen();
        Emulator.waitFor( "error 10400", 10000, () -> Emulator.state()[ 5 ] == 10400 );
    }
}
