/**
 * Plays the game through its keys, the way a player at the emulator's keyboard
 * would: steers the fighter under a chosen enemy and fires.
 */
final class Player {
    interface Aim {
        /** The x to fly to, or -1 to stay; a negative x below -1 flies to -x without firing. */
        int x();
    }

    /**
     * The steering key held down now, or 0 for none; hold releases it before pressing another, so
     * at most one steering key is ever down.
     */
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

    /**
     * Selects the stage that the next game starts on with the title's stage keys (7 adds one, 9
     * adds five), which the game offers while state[65] is set.
     */
    static void selectStage( int stage ) {
        Emulator.state()[ 65 ] = 1;
        int steps = stage - 1;
        // Stage 8, for example, gives 7 steps: one '9' for five, then two '7's; stage 1 presses
        // nothing.
        for ( ; steps >= 5; steps -= 5 ) {
            Emulator.press( '9' );
        }
        for ( ; steps > 0; steps-- ) {
            Emulator.press( '7' );
        }
        // state[66] holds the stage less one.
        Emulator.waitFor( "stage " + stage + " selected", 2000, () -> Emulator.state()[ 66 ] == stage - 1 );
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
            // Skips units with a negative column 2 and kinds 4 and 5, and those with y (column 4)
            // outside 1..239; the largest y is the lowest on screen.
            if ( s[ 2 ] >= 0 && s[ 0 ] != 4 && s[ 0 ] != 5 && s[ 4 ] > 0 && s[ 4 ] < 240 && ( best < 0 || s[ 4 ] > sprites[ best ][ 4 ] ) ) {
                best = i;
            }
        }
        return best;
    }

    /** Aims at the lowest enemy. */
    static final Aim LOWEST = () -> {
        int t = lowestEnemy();
        // 8 px right of column 3, the same offset as the fighter's centre (state[25] + 8) that
        // playUntil compares with.
        return t < 0 ? -1 : sprites()[ t ][ 3 ] + 8;
    };

    /** Flies, without firing, to where the fewest enemy shots and diving enemies come down. */
    static final Aim DODGE = () -> dodge( Emulator.state()[ 25 ] + 8 );

    /**
     * Flies, without firing, to the x nearest to the given one where the fewest enemy shots and
     * diving enemies, but the ignored ones, come down. A shot counts where it is and where it
     * heads (column 4); a diving enemy's 32 px to each side cover the beam of a captor, which
     * catches the fighter that far from its centre.
     */
    static int dodge( int to, int[]... ignored ) {
        int[][] sprites = sprites();
        short[][] shots = ( short[][] ) Emulator.canvasField( "enemyShots" );
        int best = to, bestRisk = Integer.MAX_VALUE;
        // Distance adds one per 6 px, at most 32 over this range, so one threat (100) always
        // outweighs any detour.
        for ( int x = 16; x <= 210; x += 6 ) {
            int risk = Math.abs( x - to ) / 6;
            for ( short[] shot : shots ) {
                // Only shots below y 120 count.
                if ( shot[ 1 ] > 120 && ( Math.abs( shot[ 0 ] - x ) < 16 || Math.abs( shot[ 4 ] - x ) < 16 ) ) {
                    risk += 100;
                }
            }
            for ( int[] s : sprites ) {
                // contains compares arrays by reference, so only the very rows passed in are
                // ignored.
                if ( s[ 2 ] > 4 && s[ 4 ] > 140 && Math.abs( s[ 3 ] + 8 - x ) <= 32 && !java.util.Arrays.asList( ignored ).contains( s ) ) {
                    risk += 100;
                }
            }
            if ( risk < bestRisk ) {
                best = x;
                bestRisk = risk;
            }
        }
        // Negative so that playUntil flies there without firing; x is at least 16, so this is
        // never -1.
        return -best;
    }

    /** The condition, with a spare fighter given whenever none is left, so that the game goes on until it holds. */
    static Emulator.Condition withSpares( Emulator.Condition condition ) {
        return () -> {
            if ( Emulator.state()[ 42 ] == 0 ) {
                Emulator.state()[ 42 ] = 1;
            }
            return condition.holds();
        };
    }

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
                // Outside the game, where the screen is not negative, it stays put.
                int x = Emulator.screen() < 0 ? aim.x() : -1;
                boolean fire = x >= 0;
                // A negative aim still gives a target; only firing is dropped.
                x = Math.abs( x );
                int fighter = Emulator.state()[ 25 ] + 8;
                // x of 0 or 1 (from -1) means stay. Within 3 px the fighter stops, so it does not
                // rock around the target.
                hold( x <= 1 || Math.abs( fighter - x ) <= 3 ? 0 : fighter < x ? Emulator.RIGHT : Emulator.LEFT );
                // Fires within 5 px, wider than the 3 px stop, so a fighter that halts at the edge
                // still fires.
                if ( fire && Math.abs( fighter - x ) <= 5 ) {
                    Emulator.display().keyPressed( Emulator.FIRE );
                    Emulator.display().keyReleased( Emulator.FIRE );
                }
                Emulator.sleep( 8 );
            }
        } finally {
            // Releases the steering key when the condition holds and also when the run fails.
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
