/*
 * Each test starts the emulator and waits for the language menu. One checks which menu is shown
 * and its two entries; the other starts on a fixed-size device and checks the canvas height.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLanguageMenu() {
        Emulator.start();
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        Object midlet = Emulator.midlet();
        assertEquals( 3, Emulator.get( midlet, "menuId" ) );
        // Row 3 of menuItems, matching menuId.
        assertArrayEquals( new String[]{ "English", "Deutsch" }, ( ( String[][] ) Emulator.get( midlet, "menuItems" ) )[ 3 ] );
    }

    @Test
    public void startsWhereFullScreenModeKeepsTheCanvasSize() {
        Emulator.start( Emulator.JAD, "--device", "fixed-size/device.xml" );
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        assertEquals( 320, ( ( javax.microedition.lcdui.Canvas ) Emulator.canvas() ).getHeight() );
    }
}
