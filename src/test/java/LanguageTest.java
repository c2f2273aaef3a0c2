/*
 * Drives the language menu that comes up at start as screen 6. The first test picks the second
 * entry, which loads the German strings, and then restarts on the same record store to check that
 * the cursor already stands on that entry. The second test forces a paint while FIRE is held on
 * that menu and checks that no error code is set in state[5].
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void chosenLanguageIsLoadedSavedAndPreselected() {
        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        // '*' is not a menu key, and the check after DOWN shows that the menu still moves its
        // cursor after it.
        Emulator.press( '*' );
        Emulator.press( Emulator.DOWN );
        assertEquals( "the menu still answers after *", 1, Emulator.get( Emulator.midlet(), "menuCursor" ) );
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the language", 5000, () -> Emulator.get( Emulator.midlet(), "strings" ) != null );
        assertEquals( "Lade...", Emulator.get( Emulator.get( Emulator.midlet(), "strings" ), "loading" ) );

        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        // After the restart the cursor starts on the saved choice, not on the first entry.
        assertEquals( 1, Emulator.get( Emulator.midlet(), "menuCursor" ) );
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the language", 5000, () -> Emulator.get( Emulator.midlet(), "strings" ) != null );
        assertEquals( "Lade...", Emulator.get( Emulator.get( Emulator.midlet(), "strings" ), "loading" ) );
    }

    @Test
    public void aPaintBeforeTheChosenLanguageLoadsSetsNoError() {
        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        Emulator.display().keyPressed( Emulator.FIRE );
        // The canvas class lives in the MIDlet's class loader, so repaint and serviceRepaints go
        // through Emulator.call. Both run between press and release, so a paint comes before the
        // chosen language has loaded.
        Emulator.call( Emulator.canvas(), "repaint" );
        Emulator.call( Emulator.canvas(), "serviceRepaints" );
        Emulator.display().keyReleased( Emulator.FIRE );
        // Waits for either the title or an error code, so an error fails the assertion below
        // instead of timing out.
        Emulator.waitFor( "the title", 20000, () -> Emulator.screen() == 1 || Emulator.state()[ 5 ] != 0 );
        assertEquals( "error", 0, Emulator.state()[ 5 ] );
    }
}
