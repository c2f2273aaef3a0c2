import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {

    private static boolean noEnemyShot() {
        // Runs as part of the end condition, so every poll asserts on every enemy shot; it returns
        // true so it can lead the && chain.
        for ( short[] shot : ( short[][] ) Emulator.canvasField( "enemyShots" ) ) {
            assertTrue( "challenging enemies do not fire", shot[ 1 ] < 0 );
        }
        return true;
    }

    /** Plays the challenging stage 3 until its result, and returns the score it had then. */
    private static int playStage3( Player.Aim aim ) {
        Emulator.start();
        Player.toTitle();
        Player.selectStage( 3 );
        Player.startGame();
        // state[63] is -3 on the challenging stage.
        Emulator.waitFor( "the challenging stage", 10000, () -> Emulator.state()[ 63 ] == -3 );
        Player.playUntil( "the result", 180000, () -> noEnemyShot() && Emulator.screen() == -10, aim );
        return Emulator.state()[ 39 ];
    }

    private static void assertBonusThenNextStage( int score, int bonus ) {
        int[] state = Emulator.state();
        // The waits read the array taken here, which the game keeps updating.
        Emulator.waitFor( "the bonus", 15000, () -> state[ 95 ] >= 3 );
        assertEquals( bonus, state[ 85 ] );
        assertEquals( score + bonus, state[ 39 ] );
        Emulator.waitFor( "the next stage", 15000, () -> state[ 66 ] == 4 && Emulator.screen() != -10 );
    }

    @Test
    public void eachHitPaysABonus() {
        // Fire stops after 10 hits, which keeps the count below 40, where the perfect bonus would
        // apply instead.
        int score = playStage3( () -> Emulator.state()[ 84 ] < 10 ? Sniper.aim() : Player.DODGE.x() );
        int hits = Emulator.state()[ 84 ];
        assertTrue( hits >= 10 && hits < 40 );
        // For example, 25 hits pay 2500.
        assertBonusThenNextStage( score, 100 * hits );
    }

    @Test
    public void hittingAllOfThemPaysThePerfectBonus() {
        int score = playStage3( Sniper::aim );
        // That makes at most three plays in all.
        for ( int again = 0; again < 2 && Emulator.state()[ 84 ] < 40; again++ ) {
            score = playStage3( Sniper::aim ); // the aim is a frame off now and then: play it again
        }
        assertEquals( 40, Emulator.state()[ 84 ] );
        // 16 butterflies at 160 and 24 bees at 100 shot on their paths, and 1000 for each whole
        // group of 8 but the last, whose end the "few left" branch handles
        assertEquals( 16 * 160 + 24 * 100 + 4 * 1000, score );
        assertBonusThenNextStage( score, 10000 );
    }
}
