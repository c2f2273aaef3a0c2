/**
 * Aims at units that follow their paths, such as the challenging stage's, which
 * move s[8] steps of their path each frame: a shot starts 8 px above the fighter,
 * climbs 20 px a frame and takes the lowest units whose boxes its swept path
 * crosses. Fires only when a shot will meet a target, and prefers the shots that
 * take two at once.
 */
final class Sniper {
    /**
     * The game frame of the last call, so at most one shot is fired per frame.
     */
    private static int frame = -1;

    private Sniper() {
    }

    /** Where unit s stands after n more frames. */
    private static int[] after( int[] s, short[][] moves, int n ) {
        int[] p = { s[ 3 ], s[ 4 ] };
        // Each frame moves s[8] path steps from index s[10], a negative index counting as 0; at
        // the path's end the unit stays put.
        for ( int i = Math.max( s[ 10 ], 0 ), k = 0; k < n * s[ 8 ] && i < moves.length; k++, i++ ) {
            p[ 0 ] += moves[ i ][ 0 ];
            p[ 1 ] += moves[ i ][ 1 ];
        }
        return p;
    }

    /**
     * The units that a shot at (x + 7, shotY) takes, where it climbs 20 px before each test and
     * the units have moved ahead more steps by then; marks them in taken and returns how many, and
     * the test at which, as count * 100 - tests.
     */
    private static int takes( int[][] sprites, boolean[] targets, short[][][] moves, boolean[] taken, int x, int shotY, int ahead, boolean mark ) {
        // At most 14 tests, 280 px of climb.
        for ( int m = 1; m <= 14; m++ ) {
            shotY -= 20;
            int lowest = -1, count = 0;
            int[] ys = new int[ sprites.length ];
            for ( int i = 0; i < sprites.length; i++ ) {
                int[] s = sprites[ i ];
                ys[ i ] = Integer.MIN_VALUE;
                // Skips units off a path or whose path ends before that frame.
                if ( !targets[ i ] || s[ 9 ] < 0 || Math.max( s[ 10 ], 0 ) + ( ahead + m ) * s[ 8 ] > moves[ s[ 9 ] ].length ) {
                    continue;
                }
                int[] p = after( s, moves[ s[ 9 ] ], ahead + m );
                // Hit when the 20 px swept since the last test meets the box 2..13 px inside the
                // unit's 16 px square.
                if ( shotY + 20 >= p[ 1 ] + 2 && shotY < p[ 1 ] + 14 && x + 7 >= p[ 0 ] + 2 && x + 7 < p[ 0 ] + 14 ) {
                    ys[ i ] = p[ 1 ];
                    lowest = Math.max( lowest, p[ 1 ] );
                }
            }
            for ( int i = 0; i < sprites.length; i++ ) {
                // Units within 8 px of the lowest hit one are taken with it.
                if ( ys[ i ] != Integer.MIN_VALUE && ys[ i ] + 8 - lowest > 0 ) {
                    count += taken[ i ] ? 0 : 1;
                    taken[ i ] |= mark;
                }
            }
            if ( lowest >= 0 ) {
                // Two units at the third test give 197 and one at the first gives 99, so taking
                // two beats taking one sooner.
                return 100 * count - m;
            }
        }
        return 0;
    }

    /**
     * Aims at the given units, or at the challenging stage's (state 14) when none are given;
     * reads the frame between two paints, so that the press lands before the next one.
     */
    static int aim( int... units ) {
        synchronized ( Emulator.canvas() ) {
            int[][] sprites = Player.sprites();
            boolean[] targets = new boolean[ sprites.length ];
            // With no units given, only the first 40 sprites are looked at.
            for ( int i = 0; i < 40 && units.length == 0; i++ ) {
                targets[ i ] = sprites[ i ][ 2 ] == 14;
            }
            for ( int i : units ) {
                targets[ i ] = sprites[ i ][ 2 ] >= 0;
            }
            return aimNow( sprites, targets );
        }
    }

    private static int aimNow( int[][] sprites, boolean[] targets ) {
        int[] state = Emulator.state();
        short[][][] moves = ( short[][][] ) Emulator.canvasField( "enemyMoves" );
        int fx = state[ 25 ], fy = state[ 26 ];
        // units that the shots already climbing will take
        boolean[] taken = new boolean[ sprites.length ];
        // Shot slots sit at state 31 and 34 as x, y and a flag, 0 while climbing; ahead -1 makes
        // the first test use the units where they stand now.
        for ( int shot = 31; shot <= 34; shot += 3 ) {
            if ( state[ shot + 2 ] == 0 ) {
                takes( sprites, targets, moves, taken, state[ shot ] - 6, state[ shot + 1 ], -1, true );
            }
        }
        int bestX = -1, best = 0;
        boolean now = false;
        for ( int dx = -60; dx <= 60; dx += 6 ) {
            int x = fx + dx;
            // The wait starts at one frame per 6 px of travel and allows 10 more; x stays within
            // 1..210.
            for ( int wait = Math.abs( dx ) / 6; wait <= Math.abs( dx ) / 6 + 10 && x >= 1 && x <= 210; wait++ ) {
                // Subtracting the wait favours the shot that comes sooner.
                int w = takes( sprites, targets, moves, taken, x, fy - 8, wait, false ) - wait;
                if ( w > best ) {
                    best = w;
                    bestX = x;
                    now = wait == 0;
                }
            }
        }
        // A second call in the same frame is not fresh and does not fire again.
        boolean fresh = state[ 1 ] != frame;
        frame = state[ 1 ];
        if ( bestX < 0 ) {
            return -1;
        }
        // Fires only when the best shot needs no wait and a shot slot is free (33 or 36 negative);
        // otherwise it flies to bestX unfiring.
        return now && fresh && ( state[ 33 ] < 0 || state[ 36 ] < 0 ) ? fx + 8 : -( bestX + 8 );
    }
}
