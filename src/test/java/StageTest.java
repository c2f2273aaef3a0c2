/*
 * Plays through the first stage with Player.playUntil, which calls observe as its condition on
 * every loop. observe keeps flags for what it has seen and checks the score added in each frame
 * against the kills it finds. The test then stands still in the second stage until a spare fighter
 * replaces a hit one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
    /**
     * Values seen on the previous observe call; before holds copies of the sprite rows from that
     * frame.
     */
    private int frame = -1, score, spares, formationKills, otherKills;
    private boolean entered, inFormation, dived, enemyFired, fighterHit, spareUsed, cleared;
    private int[][] before;

    /** Reads one frame's state between two paints and checks the score it added. */
    private boolean observe() {
        synchronized ( Emulator.canvas() ) {
            int[] state = Emulator.state();
            int[][] sprites = Player.sprites();
            short[][] table = ( short[][] ) Emulator.canvasField( "spriteTable" );
            short[][] shots = ( short[][] ) Emulator.canvasField( "enemyShots" );
            // The score is checked only when exactly one frame has passed, because kills from
            // skipped frames could not be told apart.
            if ( state[ 1 ] == frame + 1 && before != null ) {
                int expected = 0;
                for ( int i = 0; i < 40; i++ ) {
                    int[] s = sprites[ i ];
                    // A sprite counts as killed in the frame where its column 2 first becomes -2.
                    if ( s[ 2 ] == -2 && before[ i ][ 2 ] != -2 ) {
                        boolean formation = s[ 16 ] == 0 || s[ 16 ] == 8;
                        // Table row s[0], column 1 for a kill in formation and column 2 otherwise;
                        // type 1 killed out of formation adds 800 times s[24], e.g. 1600 when
                        // s[24] is 2.
                        expected += table[ s[ 0 ] ][ formation ? 1 : 2 ] + ( s[ 0 ] == 1 && !formation ? 800 * s[ 24 ] : 0 );
                        if ( formation ) {
                            formationKills++;
                        } else {
                            otherKills++;
                        }
                    }
                }
                assertEquals( "score added in frame " + state[ 1 ], expected, state[ 39 ] - score );
            }
            for ( int[] s : sprites ) {
                entered |= s[ 2 ] == 1;
                inFormation |= s[ 2 ] == 0 && s[ 0 ] != 4;
                dived |= s[ 2 ] == 11;
            }
            for ( short[] shot : shots ) {
                enemyFired |= shot[ 1 ] >= 0;
            }
            fighterHit |= state[ 27 ] == -3 || state[ 27 ] == -2;
            // The spare count must have fallen by exactly one since the last frame, after a hit
            // has been seen.
            spareUsed |= fighterHit && state[ 42 ] == spares - 1;
            cleared |= state[ 97 ] == 0 && state[ 3 ] == -7;
            frame = state[ 1 ];
            score = state[ 39 ];
            spares = state[ 42 ];
            // Copies each row so the next frame's comparison is against this frame's values.
            before = new int[ sprites.length ][];
            for ( int i = 0; i < sprites.length; i++ ) {
                before[ i ] = sprites[ i ].clone();
            }
            // Ends play once state[66] reaches 2; it is asserted to be 1 during the first stage.
            return state[ 66 ] == 2;
        }
    }

    @Test
    public void normalStageIsPlayedAndCleared() {
        Emulator.start();
        Player.toTitle();
        Player.startGame();
        Emulator.waitFor( "the start message", 3000, () -> Emulator.state()[ 63 ] == -6 );
        Emulator.waitFor( "the stage badge", 15000, () -> Emulator.state()[ 68 ] >= 1 );
        assertArrayEquals( new int[]{ 31 }, ( int[] ) Emulator.canvasField( "bonusIcons" ) );
        assertEquals( 1, Emulator.state()[ 66 ] );

        // Waits for x above 50 so that steering left by at least 12 px cannot be stopped by the
        // edge.
        Emulator.waitFor( "the fighter", 15000, () -> Emulator.state()[ 27 ] == 0 && Emulator.state()[ 25 ] > 50 );
        int x = Emulator.state()[ 25 ];
        Player.hold( Emulator.LEFT );
        Emulator.frames( 3 );
        Player.hold( 0 );
        assertTrue( "steered left", Emulator.state()[ 25 ] <= x - 12 );

        // withSpares refills an empty spare count, so the game cannot end before the condition
        // holds.
        Player.playUntil( "the second stage", 300000, Player.withSpares( this::observe ) );
        assertTrue( "fired", Emulator.state()[ 43 ] > 0 );
        assertTrue( "entered", entered );
        assertTrue( "in formation", inFormation );
        assertTrue( "shot in and out of the formation", formationKills > 0 && otherKills > 0 );
        assertTrue( "dived", dived );
        assertTrue( "enemies fired", enemyFired );
        assertTrue( "stage cleared", cleared );
        Emulator.waitFor( "the second stage's groups", 20000, () -> Emulator.screen() == -2 );
        // when the first stage was cleared unhit, stands still in the second, unfiring, where the
        // enemy shots aim, until a spare fighter has taken the place of one hit
        Player.playUntil( "the fighter hit and a spare used", 120000, () -> {
            observe();
            // The aim always returns -1, so the fighter neither moves nor fires.
            return spareUsed;
        }, () -> -1 );
    }
}
