import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaterStagesTest {

    /**
     * Returns the first of the 44 formation slots that is alive with a type of 8 to 10, or -1 if
     * there is none.
     */
    private static int bonusUnit() {
        int[][] sprites = Player.sprites();
        for ( int i = 0; i < 44; i++ ) {
            if ( sprites[ i ][ 2 ] >= 0 && sprites[ i ][ 0 ] >= 8 && sprites[ i ][ 0 ] <= 10 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shoots down to 19 enemies, below which a diving bee may turn into a bonus group, then dodges
     * until one has; once the stage's group has come (state[98]), shoots the stage clear.
     */
    private static int downTo19() {
        // state[97] is read as the count of enemies left.
        return Emulator.state()[ 97 ] > 19 || Emulator.state()[ 98 ] != 0 ? Player.LOWEST.x() : Player.DODGE.x();
    }

    /** Plays until the score reaches the threshold, then two frames more; returns the spare count just before it did. */
    private static int sparesBefore( int threshold ) {
        int[] state = Emulator.state();
        // A one-element array, so the lambda can write to it.
        int[] spares = { state[ 42 ] };
        Player.playUntil( threshold + " points", 60000, () -> {
            synchronized ( Emulator.canvas() ) {
                // Taken under the canvas lock, so the score and the spare count come from the same
                // frame. The kept value is the spare count of the last poll below the threshold.
                spares[ 0 ] = state[ 39 ] < threshold ? state[ 42 ] : spares[ 0 ];
                return state[ 39 ] >= threshold;
            }
        } );
        // Two more frames let the extra fighter show in state[42] before the assert.
        Emulator.frames( 2 );
        return spares[ 0 ];
    }

    @Test
    public void bonusGroupAndExtraFighters() {
        Emulator.start();
        Player.toTitle();
        Player.selectStage( 4 );
        Player.startGame();
        Player.playUntil( "the attack", 120000, () -> Emulator.screen() == -1 );
        int[] state = Emulator.state();
        state[ 42 ] = 5; // spare fighters enough for the stage
        // Both are set 10 below the threshold, so the next hit crosses it.
        state[ 39 ] = state[ 40 ] = 19990;
        assertEquals( "extra fighter at 20000", sparesBefore( 20000 ) + 1, state[ 42 ] );
        synchronized ( Emulator.canvas() ) {
            // Taken under the lock, so the game does not add points between the two writes. 140000
            // is 2 x 70000.
            state[ 39 ] = state[ 40 ] = 139990;
        }
        assertEquals( "extra fighter at the second multiple of 70000", sparesBefore( 140000 ) + 1, state[ 42 ] );

        // A spawned unit is the third of its group to fall when two of the group count as down
        // (state[84]): shot down, it pays 1000 times (kind + 1) and pops up frame 40, 42 or 43 by
        // kind, as its leader would. When the fighter is lost or rammed first, or both leave
        // unhit, the next stage's group is tried, up to stage 12.
        int[] score = { 0, 0 }; // before the third fall, and what it paid
        boolean[] down = { false };
        int leader;
        do {
            Player.playUntil( "a bonus leader", 300000, Player.withSpares( () -> state[ 98 ] == 1 && bonusUnit() >= 0 ), LaterStagesTest::downTo19 );
            final int bonus = leader = bonusUnit();
            // waits under the leader, which spawns the two others where it stops, while no beam or
            // other diving enemy is near
            Player.playUntil( "the group of three", 60000, Player.withSpares( () -> state[ 98 ] == 2 || Player.sprites()[ bonus ][ 2 ] < 0 ), () -> {
                int[][] sprites = Player.sprites();
                int[] s = sprites[ bonus ];
                // While the leader's s[20] is 7, the fighter dodges around its column, taking the
                // spawned sprites 44 and 45 into account.
                return s[ 20 ] == 7 ? Player.dodge( s[ 3 ] + 8, s, sprites[ 44 ], sprites[ 45 ] ) : Player.DODGE.x();
            } );
            if ( state[ 98 ] != 2 ) {
                continue; // the leader fell before it spawned the two
            }
            // The two spawned units in slots 44 and 45 must share the leader's type and name it in
            // their field 33.
            for ( int spawned = 44; spawned <= 45; spawned++ ) {
                assertEquals( Player.sprites()[ leader ][ 0 ], Player.sprites()[ spawned ][ 0 ] );
                assertEquals( leader, Player.sprites()[ spawned ][ 33 ] );
            }
            synchronized ( Emulator.canvas() ) {
                state[ 84 ] = 2;
            }
            Player.playUntil( "a spawned unit shot down or gone", 60000, Player.withSpares( () -> {
                synchronized ( Emulator.canvas() ) {
                    // score[0] keeps the score while fewer than three count as down, so score[1]
                    // ends up as what the third fall paid.
                    score[ 0 ] = state[ 84 ] < 3 ? state[ 39 ] : score[ 0 ];
                    score[ 1 ] = state[ 39 ] - score[ 0 ];
                    // shot down, not rammed, and no other unit of the group has fallen since
                    down[ 0 ] = state[ 84 ] == 3 && state[ 27 ] >= 0;
                    return state[ 84 ] >= 3 || Player.sprites()[ 44 ][ 2 ] < 0 && Player.sprites()[ 45 ][ 2 ] < 0;
                }
            } ), () -> {
                int x = Sniper.aim( 44, 45 );
                return x != -1 ? x : Player.DODGE.x(); // out of their way while no shot can take them
            } );
        } while ( !down[ 0 ] && state[ 66 ] < 12 );
        assertTrue( "a spawned unit fell third by stage 12", down[ 0 ] );
        assertTrue( "the leader still flies", Player.sprites()[ leader ][ 2 ] >= 0 );
        int type = Player.sprites()[ leader ][ 0 ]; // 8 + kind
        short[][] table = ( short[][] ) Emulator.canvasField( "spriteTable" );
        // For example, type 9 pays table[9][2] plus 2 x 1000.
        assertEquals( table[ type ][ 2 ] + 1000 * ( type - 7 ), score[ 1 ] );
        boolean popup = false;
        for ( short[] e : ( short[][] ) Emulator.canvasField( "explosions" ) ) {
            // Types 8, 9 and 10 pop up frames 40, 42 and 43.
            popup |= e[ 0 ] > 0 && e[ 1 ] == new int[]{ 40, 42, 43 }[ type - 8 ];
        }
        assertTrue( "popup of the group bonus", popup );
    }

    @Test
    public void badgesAndLevelSettingsPastStage31() {
        Emulator.start();
        Player.toTitle();
        Player.selectStage( 37 );
        Player.startGame();
        Emulator.waitFor( "the badges", 20000, () -> Emulator.state()[ 68 ] >= 5 );
        // 37 = 30 + 5 + 1 + 1: the 30 badge takes two slots
        assertArrayEquals( new int[]{ 35, 0, 32, 31, 31 }, ( int[] ) Emulator.canvasField( "bonusIcons" ) );
        assertEquals( "level row of stage 37", 28, Emulator.state()[ 67 ] );
        Player.playUntil( "the attack", 120000, () -> Emulator.screen() == -1 );
        assertEquals( 0, Emulator.state()[ 5 ] );
    }
}
