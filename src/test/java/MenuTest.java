/*
 * Opens the main menu from the title with the right soft key, which shows screen 6 with menuId 0.
 * From that menu the first test opens help pages (screen 5) by moving DOWN as many times as the
 * page number and pressing FIRE. It checks that page 0 does not scroll, that page 1 scrolls with
 * DOWN and steps back one line with UP, and that the fourth entry starts a game. The second test
 * ends the MIDlet once through the menu and once with the left soft key on the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    private static void openMenu() {
        Emulator.press( Emulator.RIGHT_SOFT );
        assertEquals( 6, Emulator.screen() );
        assertEquals( 0, Emulator.get( Emulator.midlet(), "menuId" ) );
    }

    /**
     * The helpPage check also proves that the cursor stood on the first entry when the menu was
     * shown again after LEFT_SOFT. Each later openPage relies on that.
     */
    private static void openPage( int page ) {
        for ( int i = 0; i < page; i++ ) {
            Emulator.press( Emulator.DOWN );
        }
        Emulator.press( Emulator.FIRE );
        assertEquals( 5, Emulator.screen() );
        assertEquals( page, Emulator.canvasField( "helpPage" ) );
    }

    @Test
    public void helpPagesScrollAndStartBeginsAGame() {
        Emulator.start();
        Player.toTitle();
        openMenu();
        openPage( 0 );
        Emulator.press( Emulator.DOWN );
        assertEquals( "the commands page fits the screen", 0, Emulator.canvasField( "scrollOffset" ) );
        Emulator.press( Emulator.LEFT_SOFT );
        assertEquals( 6, Emulator.screen() );

        openPage( 1 );
        // Forty presses without a release are meant to push the scroll to its end. The check below
        // only needs it to be above 0 and below the line count.
        for ( int i = 0; i < 40; i++ ) {
            Emulator.display().keyPressed( Emulator.DOWN );
        }
        // Gives the canvas time to handle the queued presses before scrollOffset is read.
        Emulator.sleep( 200 );
        int lines = ( ( String[][] ) Emulator.get( Emulator.get( Emulator.midlet(), "strings" ), "helpText" ) )[ 1 ].length;
        int last = ( Integer ) Emulator.canvasField( "scrollOffset" );
        assertTrue( "the rules page scrolls", last > 0 && last < lines );
        Emulator.press( Emulator.UP );
        // One UP must move back exactly one line from wherever DOWN stopped.
        assertEquals( last - 1, Emulator.canvasField( "scrollOffset" ) );
        Emulator.press( Emulator.LEFT_SOFT );

        openPage( 2 );
        Emulator.press( Emulator.LEFT_SOFT );

        // Three DOWNs from the first entry reach the entry that starts a game, and every in-game
        // screen is negative.
        for ( int i = 0; i < 3; i++ ) {
            Emulator.press( Emulator.DOWN );
        }
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the game", 2000, () -> Emulator.screen() < 0 );
    }

    @Test
    public void quitAndEndCloseTheMidlet() {
        Emulator.start();
        Player.toTitle();
        openMenu();
        Emulator.press( Emulator.UP );
        Emulator.press( Emulator.FIRE );
        // midlet() returns null once the MIDlet has ended.
        assertNull( "Quit ended the MIDlet", Emulator.midlet() );

        Emulator.start();
        Player.toTitle();
        Emulator.press( Emulator.LEFT_SOFT );
        assertNull( "End ended the MIDlet", Emulator.midlet() );
    }
}
