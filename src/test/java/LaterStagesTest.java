import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaterStagesTest {

    private static int bonusUnit() {
        int[][] sprites = Player.sprites();
        for ( int i = 0; i < 44; i++ ) {
            if ( sprites[ i ][ 2 ] >= 0 && sprites[ i ][ 0 ] >= 8 && sprites[ i ][ 0 ] <= 10 ) {
                return i;
            }
        }
        return -1;
    }

    /** Shoots down to 19 enemies, below which a diving bee may turn into a bonus group, then dodges. */
    private static int downTo19() {
        return Emulator.state()[ 97 ] > 19 ? Player.LOWEST.x() : Player.DODGE.x();
    }

    /** Plays until the score reaches the threshold, then two frames more; returns the spare count just before it did. */
    private static int sparesBefore( int threshold ) {
        int[] state = Emulator.state();
        int[] spares = { state[ 42 ] };
        Player.playUntil( threshold + " points", 60000, () -> {
            synchronized ( Emulator.canvas() ) {
                spares[ 0 ] = state[ 39 ] < threshold ? state[ 42 ] : spares[ 0 ];
                return state[ 39 ] >= threshold;
            }
        } );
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
        state[ 39 ] = state[ 40 ] = 19990;
        assertEquals( "extra fighter at 20000", sparesBefore( 20000 ) + 1, state[ 42 ] );
        synchronized ( Emulator.canvas() ) {
            state[ 39 ] = state[ 40 ] = 139990;
        }
        assertEquals( "extra fighter at the second multiple of 70000", sparesBefore( 140000 ) + 1, state[ 42 ] );

        Player.playUntil( "a bonus leader", 300000, Player.withSpares( () -> bonusUnit() >= 0 ), LaterStagesTest::downTo19 );
        int leader = bonusUnit();
        assertEquals( "kind 0 on stage 4", 8, Player.sprites()[ leader ][ 0 ] );
        // waits under the leader, which spawns the two others where it stops
        Player.playUntil( "the group of three", 60000, () -> Emulator.state()[ 98 ] == 2, () -> {
            int[] s = Player.sprites()[ leader ];
            return s[ 20 ] == 7 ? -( s[ 3 ] + 8 ) : Player.DODGE.x();
        } );
        for ( int spawned = 44; spawned <= 45; spawned++ ) {
            assertEquals( 8, Player.sprites()[ spawned ][ 0 ] );
            assertEquals( leader, Player.sprites()[ spawned ][ 33 ] );
        }

        // with two of the group counted as down, a spawned unit shot down is the third: it pays
        // 1000 times (kind + 1) and pops up frame 40, as its leader would
        int[] before = { state[ 39 ] };
        synchronized ( Emulator.canvas() ) {
            state[ 84 ] = 2;
        }
        Player.playUntil( "a spawned unit shot down", 60000, Player.withSpares( () -> {
            synchronized ( Emulator.canvas() ) {
                before[ 0 ] = state[ 84 ] < 3 ? state[ 39 ] : before[ 0 ];
                return state[ 84 ] >= 3;
            }
        } ), () -> Sniper.aim( 44, 45 ) );
        assertTrue( "the leader still flies", Player.sprites()[ leader ][ 2 ] >= 0 );
        short[][] table = ( short[][] ) Emulator.canvasField( "spriteTable" );
        assertEquals( table[ 8 ][ 2 ] + 1000, state[ 39 ] - before[ 0 ] );
        boolean popup = false;
        for ( short[] e : ( short[][] ) Emulator.canvasField( "explosions" ) ) {
            popup |= e[ 0 ] > 0 && e[ 1 ] == 40;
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
