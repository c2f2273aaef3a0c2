/**
 * Plays the game through its keys, the way a player at the emulator's keyboard
 * would: steers the fighter under a chosen enemy and fires.
 */
final class Player {
    interface Aim {
        /** The x to fly to, or -1 to stay; a negative x below -1 flies to -x without firing. */
        int x();
    }

    private static int held = 0;

    private Player() {
    }

    /** From a fresh start: picks the preselected language on the language menu. */
    static void toLanguageChosen() {
        Emulator.waitFor( "the language menu", 5000, () -> Emulator.screen() == 6 );
        Emulator.press( Emulator.FIRE );
    }

    /** From a fresh start: picks the preselected language and waits for the title. */
    static void toTitle() {
        toLanguageChosen();
        Emulator.waitFor( "the title", 20000, () -> Emulator.screen() == 1 );
    }

    /** Starts a game from the title. */
    static void startGame() {
        Emulator.press( Emulator.FIRE );
        Emulator.waitFor( "the game", 2000, () -> Emulator.screen() < 0 );
    }

    static int[][] sprites() {
        return ( int[][] ) Emulator.canvasField( "sprites" );
    }

    /** The lowest enemy that a shot can reach, or -1. */
    static int lowestEnemy() {
        int[][] sprites = sprites();
        int best = -1;
        for ( int i = 0; sprites != null && i < sprites.length; i++ ) {
            int[] s = sprites[ i ];
            if ( s[ 2 ] >= 0 && s[ 0 ] != 4 && s[ 0 ] != 5 && s[ 4 ] > 0 && s[ 4 ] < 240 && ( best < 0 || s[ 4 ] > sprites[ best ][ 4 ] ) ) {
                best = i;
            }
        }
        return best;
    }

    /** Aims at the lowest enemy. */
    static final Aim LOWEST = () -> {
        int t = lowestEnemy();
        return t < 0 ? -1 : sprites()[ t ][ 3 ] + 8;
    };

    /** Plays until the condition holds; fails when the time is up. */
    static void playUntil( String what, long millis, Emulator.Condition condition ) {
        playUntil( what, millis, condition, LOWEST );
    }

    static void playUntil( String what, long millis, Emulator.Condition condition, Aim aim ) {
        long end = System.currentTimeMillis() + millis;
        try {
            while ( !condition.holds() ) {
                if ( System.currentTimeMillis() > end ) {
                    throw new AssertionError( "timed out playing until " + what );
                }
                int x = Emulator.screen() < 0 ? aim.x() : -1;
                boolean fire = x >= 0;
                x = Math.abs( x );
                int fighter = Emulator.state()[ 25 ] + 8;
                hold( x <= 1 || Math.abs( fighter - x ) <= 3 ? 0 : fighter < x ? Emulator.RIGHT : Emulator.LEFT );
                if ( fire && Math.abs( fighter - x ) <= 5 ) {
                    Emulator.display().keyPressed( Emulator.FIRE );
                    Emulator.display().keyReleased( Emulator.FIRE );
                }
                Emulator.sleep( 30 );
            }
        } finally {
            hold( 0 );
        }
    }

    /** Holds one steering key, or none. */
    static void hold( int key ) {
        if ( key != held ) {
            if ( held != 0 ) {
                Emulator.display().keyReleased( held );
            }
            if ( key != 0 ) {
                Emulator.display().keyPressed( key );
            }
            held = key;
        }
    }
}
