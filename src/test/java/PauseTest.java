/*
 * Starts a game and, while screen -2 shows, walks through the pause menu (screen 0, menuId 1) and
 * the confirm menu (screen 6, menuId 2). The right soft key opens the pause menu. Its second entry
 * opens the main menu, where Start is skipped, and LEFT_SOFT returns to the pause menu. FIRE
 * continues the game. LEFT_SOFT in play opens the confirm menu, whose second entry goes back to
 * the pause menu. Another Displayable becoming current also pauses the game, and Yes returns to
 * the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    private static void assertPauseMenu() {
        Emulator.waitFor( "the pause menu", 2000, () -> Emulator.screen() == 0 );
        assertEquals( 1, Emulator.get( Emulator.midlet(), "menuId" ) );
    }

    private static void assertConfirm() {
        assertEquals( 6, Emulator.screen() );
        assertEquals( 2, Emulator.get( Emulator.midlet(), "menuId" ) );
    }

    @Test
    public void pauseMenuConfirmAndResume() {
        Emulator.start();
        Player.toTitle();
        Player.startGame();
        Emulator.waitFor( "the groups", 20000, () -> Emulator.screen() == -2 );

        Emulator.press( Emulator.RIGHT_SOFT );
        assertPauseMenu();
        // state[4] keeps the screen that was paused from, so a resume returns there.
        assertEquals( -2, Emulator.state()[ 4 ] );
        // state[66] is read here and must be the same after the resume.
        int frame = Emulator.state()[ 66 ];
        Emulator.press( Emulator.DOWN );
        Emulator.press( Emulator.FIRE );
        assertEquals( "main menu", 6, Emulator.screen() );
        assertEquals( 0, Emulator.get( Emulator.midlet(), "menuId" ) );
        for ( int i = 0; i < 3; i++ ) {
            Emulator.press( Emulator.DOWN );
        }
        // Three DOWNs from entry 0 end on entry 4, so one entry was passed over.
        assertEquals( "Start is skipped", 4, Emulator.get( Emulator.midlet(), "menuCursor" ) );
        Emulator.press( Emulator.LEFT_SOFT );
        assertPauseMenu();
        // FIRE on the first pause entry continues the game.
        Emulator.press( Emulator.FIRE );
        assertEquals( "Continue", -2, Emulator.screen() );

        Emulator.press( Emulator.LEFT_SOFT );
        assertConfirm();
        Emulator.press( Emulator.DOWN );
        Emulator.press( Emulator.FIRE );
        assertPauseMenu();
        Emulator.press( Emulator.RIGHT_SOFT );
        assertEquals( "Resume", -2, Emulator.screen() );
        assertEquals( frame, Emulator.state()[ 66 ] );

        Display display = Display.getDisplay( Emulator.midlet() );
        Displayable canvas = display.getCurrent();
        // Making a Form current hides the canvas, as another application could, and the game must
        // pause on its own.
        display.setCurrent( new Form( "call" ) );
        assertPauseMenu();
        // The canvas is made current again so the last key presses reach it.
        display.setCurrent( canvas );

        // LEFT_SOFT opens the confirm menu from the pause menu as well, and FIRE on its first
        // entry answers Yes.
        Emulator.press( Emulator.LEFT_SOFT );
        assertConfirm();
        Emulator.press( Emulator.FIRE );
        assertEquals( "Yes goes to the title", 1, Emulator.screen() );
    }
}
