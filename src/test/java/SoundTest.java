/*
 * Drives the game with key presses and Player while reading and calling the midlet's sound object
 * through Emulator.get and Emulator.call. Each test starts the emulator afresh and reaches the
 * title first. The helpers look up the sound object and its players again on every use, so they
 * see whatever the last press, call or restart left. Two tests also read screenshot pixels: one
 * for the sound icon and one for the title's sound line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Test;

/** SoundPlayer as loadResources sets it up, on MicroEmulator's players: no sound device here, so they change state unheard. */
public class SoundTest {

    /**
     * Looked up again on each call so that after Emulator.start the new midlet's sound object is
     * used, not the one from before the restart.
     */
    private static Object sound() {
        return Emulator.get( Emulator.midlet(), "sound" );
    }

    private static javax.microedition.media.Player player( int n ) {
        // Index n of the players array; the first test shows that entry 2 stays null.
        return ( ( javax.microedition.media.Player[] ) Emulator.get( sound(), "players" ) )[ n ];
    }

    private static int playing() {
        // -1 when nothing is playing, as the tests assert once a sound ends or is stopped.
        return ( Integer ) Emulator.get( sound(), "playingIndex" );
    }

    private static void play( int n ) {
        Emulator.call( sound(), "playSound", n, true );
    }

    private static boolean started( int n ) {
        // Would fail on the null player at index 2, which is why the release loop skips that
        // index.
        return player( n ).getState() == javax.microedition.media.Player.STARTED;
    }

    private static byte[] saveData() {
        return ( byte[] ) Emulator.get( Emulator.midlet(), "saveData" );
    }

    /** The sound icon at the top right of the title. */
    private static boolean iconShown() {
        // Two frames let a toggle reach the screen; the pixel's alpha is masked off before it is
        // compared with the icon's colour.
        Emulator.frames( 2 );
        return ( Emulator.screenshot().getRGB( 7 + 226 - 8, 7 + 8 ) & 0xFFFFFF ) == 0x50D050;
    }

    @Test
    public void loadingCreatesAPlayerForEverySoundInUse() {
        Emulator.start();
        Player.toTitle();
        // Twenty slots; all but slot 2 must hold a player.
        for ( int n = 0; n < 20; n++ ) {
            assertEquals( "player " + n, n != 2, player( n ) != null );
        }
        assertNull( "the shot sound is unused", ( ( String[] ) Emulator.get( sound(), "soundNames" ) )[ 2 ] );
    }

    @Test
    public void soundsReplaceEachOtherByPriority() throws Exception {
        Emulator.start();
        Player.toTitle();
        Emulator.waitFor( "the title music", 5000, () -> playing() == 1 && started( 1 ) );
        // The title music (1) keeps playing and the index stays 1, so sound 12 must rank below it.
        play( 12 );
        assertEquals( "a lower priority does not cut it", 1, playing() );
        assertFalse( started( 12 ) );

        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the start jingle", 2000, () -> playing() == 0 );
        assertTrue( started( 0 ) );
        // Sound 0 took over from sound 1, so a sound of equal priority replaces the one playing.
        assertFalse( "an equal priority replaced the title music", started( 1 ) );
        play( 0 );
        assertTrue( "the same sound starts again", started( 0 ) );
        assertEquals( 0, playing() );

        ( ( MetaEventListener ) player( 0 ) ).meta( new MetaMessage( 47, new byte[ 0 ], 0 ) );
        assertEquals( "the end of the sound frees it", -1, playing() );
        assertFalse( started( 0 ) );
        // With nothing left playing, even the low-priority sound 12 starts.
        play( 12 );
        assertEquals( 12, playing() );
        assertTrue( started( 12 ) );
    }

    @Test
    public void starTogglesSoundAndTheSettingIsKept() {
        Emulator.start();
        Player.toTitle();
        Emulator.waitFor( "the title music", 5000, () -> started( 1 ) );
        assertTrue( iconShown() );
        BufferedImage on = Emulator.screenshot();
        Emulator.press( '*' );
        // Byte 1 of the save data is 1 while sound is off and 0 while it is on.
        assertEquals( 1, saveData()[ 1 ] );
        assertFalse( "disabling stops the music", started( 1 ) );
        assertFalse( iconShown() );
        // Compares the pattern of white pixels on the title line before and after the toggle.
        assertNotEquals( "the title says the sound is off", text( on ), text( Emulator.screenshot() ) );
        play( 12 );
        assertFalse( "a disabled player plays nothing", started( 12 ) );

        // Restarting must read the setting back from saveData.
        Emulator.start();
        Player.toTitle();
        assertEquals( "kept after a restart", 1, saveData()[ 1 ] );
        assertFalse( iconShown() );
        Emulator.press( '*' );
        assertEquals( 0, saveData()[ 1 ] );
        assertTrue( iconShown() );

        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the start jingle", 2000, () -> started( 0 ) );
        Emulator.press( '*' );
        assertFalse( "disabling in the game stops the playing sound", started( 0 ) );
        assertEquals( 1, saveData()[ 1 ] );
    }

    @Test
    public void pauseHoldsSoundsBackAndTheTitleReleasesThem() {
        Emulator.start();
        Player.toTitle();
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the start jingle", 2000, () -> started( 0 ) );
        Emulator.press( Emulator.RIGHT_SOFT );
        assertEquals( "paused", 0, Emulator.screen() );
        assertFalse( "pausing stops the sound", started( 0 ) );
        play( 12 );
        assertFalse( "no new sound while paused", started( 12 ) );
        Emulator.press( Emulator.RIGHT_SOFT );
        play( 12 );
        assertTrue( "sounds again after resuming", started( 12 ) );
        // stopPlaying must both stop the player and reset the playing index.
        Emulator.call( sound(), "stopPlaying" );
        assertFalse( started( 12 ) );
        assertEquals( -1, playing() );

        play( 0 );
        Emulator.press( Emulator.LEFT_SOFT );
        Emulator.press( Emulator.FIRE );
        assertEquals( "back on the title", 1, Emulator.screen() );
        for ( int n = 0; n < 20; n++ ) {
            // Slot 2 has no player and is skipped.
            assertTrue( "released " + n, n == 2 || !started( n ) );
        }
        // The field is compared as a boxed Boolean.
        assertEquals( false, Emulator.get( sound(), "paused" ) );
    }

    /** The pixels of the line below the logo where the title says whether sound is on. */
    private static String text( BufferedImage screen ) {
        StringBuilder pixels = new StringBuilder();
        // 16 rows by 120 columns; each pixel becomes '#' when pure white and '.' otherwise, so
        // equal strings mean the same lettering.
        for ( int y = 7 + 108; y < 7 + 124; y++ ) {
            for ( int x = 60; x < 180; x++ ) {
                pixels.append( ( screen.getRGB( x, y ) & 0xFFFFFF ) == 0xFFFFFF ? '#' : '.' );
            }
        }
        return pixels.toString();
    }
}
