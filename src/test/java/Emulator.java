import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the packaged MIDlet from its JAD in MicroEmulator without a window
 * (org.microemu.app.Headless) on a 240x320 device, sends it the emulator's key
 * codes and reads what it shows. The record store is kept in files under a
 * folder of the test's own, so a second start sees what the first one saved.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static {
        File home = new File( System.getProperty( "java.io.tmpdir" ), "midlet-test-" + System.nanoTime() );
        home.mkdirs();
        System.setProperty( "user.home", home.getPath() );
    }

    private Emulator() {
    }

    /** Starts the MIDlet and waits until its canvas is current. */
    static void start( String... extraArgs ) {
        List<String> args = new ArrayList<String>();
        for ( String a : new String[]{ "--rms", "file", "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" } ) {
            args.add( a );
        }
        for ( String a : extraArgs ) {
            args.add( a );
        }
        args.add( System.getProperty( "jad", "target/arcade-shooter.jad" ) );
        Headless.main( args.toArray( new String[ 0 ] ) );
        waitFor( "the game canvas", 10000, () -> midlet() != null && get( midlet(), "gameCanvas" ) != null );
    }

    /** Ends the MIDlet as its End key does and starts it again on the same record store. */
    static void restart() {
        MIDletBridge.notifyDestroyed();
        start();
    }

    static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals( "galaga" ) ? m : null;
    }

    /** The canvas's state array: state[2] is the screen, see the game's own comments. */
    static int[] state() {
        return ( int[] ) get( get( midlet(), "gameCanvas" ), "state" );
    }

    static int screen() {
        return state()[ 2 ];
    }

    static Object canvasField( String name ) {
        return get( get( midlet(), "gameCanvas" ), name );
    }

    static Object get( Object owner, String name ) {
        try {
            for ( Class<?> c = owner.getClass(); c != null; c = c.getSuperclass() ) {
                for ( Field f : c.getDeclaredFields() ) {
                    if ( f.getName().equals( name ) ) {
                        f.setAccessible( true );
                        return f.get( owner );
                    }
                }
            }
            throw new IllegalArgumentException( name );
        } catch ( IllegalAccessException e ) {
            throw new IllegalStateException( e );
        }
    }

    /** Presses and releases a key the way the emulator's keyboard does. */
    static void press( int keyCode ) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed( keyCode );
        sleep( 150 );
        display.keyReleased( keyCode );
        sleep( 100 );
    }

    /** What the emulator's display shows now. */
    static BufferedImage screenshot() {
        J2SEDeviceDisplay display = ( J2SEDeviceDisplay ) DeviceFactory.getDevice().getDeviceDisplay();
        return ( BufferedImage ) ( ( J2SEMutableImage ) display.getDisplayImage() ).getImage();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor( String what, long millis, Condition condition ) {
        long end = System.currentTimeMillis() + millis;
        while ( true ) {
            try {
                if ( condition.holds() ) {
                    return;
                }
            } catch ( RuntimeException notYet ) {
            }
            if ( System.currentTimeMillis() > end ) {
                throw new AssertionError( "timed out waiting for " + what );
            }
            sleep( 20 );
        }
    }

    static void sleep( long millis ) {
        try {
            Thread.sleep( millis );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }
}
