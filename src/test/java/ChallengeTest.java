import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {

    private static boolean noEnemyShot() {
        for ( short[] shot : ( short[][] ) Emulator.canvasField( "enemyShots" ) ) {
            assertTrue( "challenging enemies do not fire", shot[ 1 ] < 0 );
        }
        return true;
    }

    @Test
    public void groupsFlyThroughAndEachHitPaysABonus() {
        Emulator.start();
        Player.toTitle();
        Player.selectStage( 3 );
        Player.startGame();
        Emulator.waitFor( "the challenging stage", 10000, () -> Emulator.state()[ 63 ] == -3 );
        Player.playUntil( "the result", 180000, () -> noEnemyShot() && Emulator.screen() == -10 );
        int[] state = Emulator.state();
        int score = state[ 39 ];
        int hits = state[ 84 ];
        assertTrue( hits > 0 );
        Emulator.waitFor( "the bonus", 15000, () -> state[ 95 ] >= 3 );
        assertEquals( hits == 40 ? 10000 : 100 * hits, state[ 85 ] );
        assertEquals( score + state[ 85 ], state[ 39 ] );
        Emulator.waitFor( "the next stage", 15000, () -> state[ 66 ] == 4 && Emulator.screen() != -10 );
    }
}
