import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class CaptureTest {
    /**
     * The captured fighter's sprite index, read from state[51] at the capture; -1 until a capture
     * is seen.
     */
    private int captive = -1;

    /** Flies under a boss whose beam is open; until then keeps out of harm's way. */
    private int intoTheBeam() {
        // state[59] holds a boss's sprite index while its beam is open, and is negative otherwise.
        int beam = Emulator.state()[ 59 ];
        // The boss's x plus 8 is negated, the same form atTheCaptor uses while it holds its fire.
        return beam >= 0 ? -( Player.sprites()[ beam ][ 3 ] + 8 ) : Player.DODGE.x();
    }

    /**
     * Shoots the boss that holds the fighter: a first hit at any time, with one shot at a time,
     * the second while the fighter flies with it.
     */
    private int atTheCaptor() {
        // The boss holding a fighter sits 40 sprite slots below that fighter.
        int[] captor = Player.sprites()[ captive - 40 ];
        boolean flying = Player.sprites()[ captive ][ 2 ] > 0;
        // The first hit waits while a shot is still in flight (state[33] or state[36] not
        // negative), so only one shot is ever up at a time.
        if ( captor[ 2 ] >= 0 && captor[ 0 ] == 0 && !flying && ( Emulator.state()[ 33 ] >= 0 || Emulator.state()[ 36 ] >= 0 ) ) {
            return -( captor[ 3 ] + 8 );
        }
        // Fires at the boss while it lives and either has not been hit yet or flies with the
        // fighter; otherwise the fighter dodges.
        return captor[ 2 ] >= 0 && ( captor[ 0 ] == 0 || flying ) ? captor[ 3 ] + 8 : Player.DODGE.x();
    }

    @Test
    public void beamCapturesTheFighterAndShootingItsBossDocksADualFighter() {
        Emulator.start();
        Player.toTitle();
        Player.startGame();
        // One 20 minute budget is shared by every capture and rescue try; the other waits get a
        // fixed minute each.
        long end = System.currentTimeMillis() + 1200000;
        do {
            // a rescued fighter is lost again when the fighter is hit before they dock: try again
            Player.playUntil( "a capture", end - System.currentTimeMillis(), Player.withSpares( () -> Emulator.state()[ 27 ] == 13 ), this::intoTheBeam );
            captive = Emulator.state()[ 51 ];
            Player.playUntil( "the fighter held", 60000, Player.withSpares( () -> Emulator.state()[ 27 ] == 8 && Player.sprites()[ captive ][ 0 ] == 5 ), Player.DODGE );
            assertEquals( -1, Emulator.state()[ 37 ] );
            Player.playUntil( "the captured fighter in the formation", 60000, Player.withSpares( () -> Player.sprites()[ captive ][ 2 ] == 0 ), Player.DODGE );
            assertEquals( 5, Player.sprites()[ captive ][ 0 ] );
            Player.playUntil( "the rescue", end - System.currentTimeMillis(), Player.withSpares( () -> Emulator.state()[ 37 ] == captive ), this::atTheCaptor );
            // state[37] dropping to 0 ends this try without a dual fighter, and the loop goes
            // round again.
            Player.playUntil( "the dual fighter", 60000, Player.withSpares( () -> Emulator.state()[ 38 ] == 30 || Emulator.state()[ 37 ] == 0 ), Player.DODGE );
        } while ( Emulator.state()[ 38 ] != 30 );
        // The shot check below needs the fighter's turn on the attack screen (-1).
        Emulator.waitFor( "the fighter's turn", 20000, () -> Emulator.state()[ 27 ] == 0 && Emulator.screen() == -1 );

        Emulator.display().keyPressed( Emulator.FIRE );
        Emulator.display().keyReleased( Emulator.FIRE );
        Emulator.waitFor( "a shot", 2000, () -> Emulator.state()[ 33 ] == 0 || Emulator.state()[ 36 ] == 0 );
        // Holding the canvas lock keeps the shot where state says while the screen is copied.
        synchronized ( Emulator.canvas() ) {
            int[] state = Emulator.state();
            // The shot whose state is 0 has its x and y at 31 and 32, or at 34 and 35.
            int shot = state[ 33 ] == 0 ? 31 : 34;
            BufferedImage screen = Emulator.screenshot();
            // The 7 is the offset of the play area; the second shot of the dual fighter is 15
            // pixels to the right.
            int x = 7 + state[ shot ] + 1, y = 7 + state[ shot + 1 ] + 4;
            assertEquals( "left shot", 0x50D050, screen.getRGB( x, y ) & 0xFFFFFF );
            assertEquals( "right shot", 0x50D050, screen.getRGB( x + 15, y ) & 0xFFFFFF );
        }
    }
}
