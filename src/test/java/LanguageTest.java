import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void chosenLanguageIsLoadedSavedAndPreselected() {
        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        Emulator.press( '*' );
        Emulator.press( Emulator.DOWN );
        assertEquals( "the menu still answers after *", 1, Emulator.get( Emulator.midlet(), "menuCursor" ) );
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the language", 5000, () -> Emulator.get( Emulator.midlet(), "strings" ) != null );
        assertEquals( "Lade...", Emulator.get( Emulator.get( Emulator.midlet(), "strings" ), "loading" ) );

        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        assertEquals( 1, Emulator.get( Emulator.midlet(), "menuCursor" ) );
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the language", 5000, () -> Emulator.get( Emulator.midlet(), "strings" ) != null );
        assertEquals( "Lade...", Emulator.get( Emulator.get( Emulator.midlet(), "strings" ), "loading" ) );
    }
}
