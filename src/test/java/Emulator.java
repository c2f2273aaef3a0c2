import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
 * codes and reads what it shows. Resources come from the MIDlet jar alone, as
 * on a phone. The record store is kept in files under a folder of the test's
 * own, so a second start sees what the first one saved.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Can be set with -Djad to start another build.
     */
    static final String JAD = System.getProperty( "jad", "target/arcade-shooter.jad" );

    static {
        // A fresh home per JVM keeps out record stores of earlier runs. It must be set before the
        // emulator first reads user.home, and a static initializer runs before any start.
        File home = new File( System.getProperty( "java.io.tmpdir" ), "midlet-test-" + System.nanoTime() );
        home.mkdirs();
        System.setProperty( "user.home", home.getPath() );
    }

    private Emulator() {
    }

    /** Starts the MIDlet of the built JAD and waits until its canvas is current. */
    static void start() {
        start( JAD );
    }

    /** Ends the MIDlet, if one runs, and starts the one of the JAD on the same record store. */
    static void start( String jad ) {
        start( jad, "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" );
    }

    /** As start(jad), on the device that the emulator's device options give. */
    static void start( String jad, String... device ) {
        // Only one MIDlet runs at a time. The next one finds the record store of the earlier one,
        // because user.home stays the same.
        if ( midlet() != null ) {
            MIDletBridge.notifyDestroyed();
        }
        // "--rms file" keeps the record store in files. "strict" loads classes and resources from
        // the MIDlet jar alone.
        java.util.List<String> args = new java.util.ArrayList<String>( java.util.Arrays.asList( "--rms", "file", "--appclassloader", "strict" ) );
        args.addAll( java.util.Arrays.asList( device ) );
        args.add( jad );
        Headless.main( args.toArray( new String[ 0 ] ) );
        // Headless.main returns before the MIDlet has built its canvas.
        waitFor( "the game canvas", 10000, () -> midlet() != null && get( midlet(), "gameCanvas" ) != null );
        // The headless display keeps an image of the size the device had at its first paint,
        // before the resizable device took its size: let it make a new one.
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Object component = ( ( org.microemu.EmulatorContext ) get( display, "context" ) ).getDisplayComponent();
        try {
            Field image = component.getClass().getDeclaredField( "displayImage" );
            image.setAccessible( true );
            image.set( component, null );
        } catch ( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /** The running MIDlet, or null once it has ended. */
    static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Any other current MIDlet counts as none.
        return m != null && m.getClass().getName().equals( "galaga" ) ? m : null;
    }

    static Object canvas() {
        return get( midlet(), "gameCanvas" );
    }

    /** The canvas's state array: state[2] is the screen, see the game's own comments. */
    static int[] state() {
        return ( int[] ) canvasField( "state" );
    }

    static int screen() {
        return state()[ 2 ];
    }

    static Object canvasField( String name ) {
        return get( canvas(), name );
    }

    static Object get( Object owner, String name ) {
        try {
            // Walks up the superclasses so inherited private fields are found. A match in the most
            // derived class wins, and an unknown name throws IllegalArgumentException.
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

    /** Calls a method of the MIDlet's own code, which the MIDlet's class loader holds. */
    static Object call( Object owner, String name, Object... args ) {
        // Takes the first public method with the same name and parameter count. Argument types are
        // not checked.
        for ( java.lang.reflect.Method m : owner.getClass().getMethods() ) {
            if ( m.getName().equals( name ) && m.getParameterCount() == args.length ) {
                try {
                    return m.invoke( owner, args );
                } catch ( ReflectiveOperationException e ) {
                    throw new IllegalStateException( e );
                }
            }
        }
        throw new IllegalArgumentException( name );
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key the way the emulator's keyboard does. */
    static void press( int keyCode ) {
        display().keyPressed( keyCode );
        // The pause lets the game see the key held before it is released.
        sleep( 150 );
        display().keyReleased( keyCode );
        sleep( 100 );
    }

    /** What the emulator's display shows, taken between two paints. */
    static BufferedImage screenshot() {
        J2SEDeviceDisplay display = ( J2SEDeviceDisplay ) DeviceFactory.getDevice().getDeviceDisplay();
        synchronized ( canvas() ) {
            BufferedImage image = ( BufferedImage ) ( ( J2SEMutableImage ) display.getDisplayImage() ).getImage();
            // A copy, so later paints do not change what the caller reads.
            BufferedImage copy = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
            copy.getGraphics().drawImage( image, 0, 0, null );
            return copy;
        }
    }

    /** A copy of the built JAD and jar without one of the jar's entries. */
    static String jadWithout( String entry ) throws IOException {
        File jad = new File( JAD );
        // Each entry gets its own folder under the test home. A second call for the same entry
        // writes over the first.
        File dir = new File( System.getProperty( "user.home" ), "without-" + entry );
        dir.mkdirs();
        File jar = new File( dir, "game.jar" );
        // The jar is taken from beside the JAD, under the same name with .jar.
        try ( ZipFile in = new ZipFile( new File( jad.getParentFile(), jad.getName().replace( ".jad", ".jar" ) ) );
              ZipOutputStream out = new ZipOutputStream( new FileOutputStream( jar ) ) ) {
            for ( Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry z = e.nextElement();
                if ( !z.getName().equals( entry ) ) {
                    // A new entry that carries only the name lets the stream work out size and
                    // checksum for the bytes it writes.
                    out.putNextEntry( new ZipEntry( z.getName() ) );
                    copy( in.getInputStream( z ), out );
                }
            }
        }
        // Runs after the zip stream is closed, so jar.length() is the final size that the JAD must
        // state.
        String text = new String( java.nio.file.Files.readAllBytes( jad.toPath() ), "UTF-8" )
                .replaceAll( "MIDlet-Jar-URL: .*", "MIDlet-Jar-URL: game.jar" )
                .replaceAll( "MIDlet-Jar-Size: .*", "MIDlet-Jar-Size: " + jar.length() );
        File copy = new File( dir, "game.jad" );
        java.nio.file.Files.write( copy.toPath(), text.getBytes( "UTF-8" ) );
        return copy.getPath();
    }

    private static void copy( InputStream in, OutputStream out ) throws IOException {
        byte[] buffer = new byte[ 4096 ];
        // Stops at the end of the stream (-1), and also on a 0 read.
        for ( int n; ( n = in.read( buffer ) ) > 0; ) {
            out.write( buffer, 0, n );
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the game has painted n more frames. */
    static void frames( int n ) {
        // state[1] counts painted frames.
        int until = state()[ 1 ] + n;
        waitFor( n + " frames", 5000, () -> state()[ 1 ] >= until );
    }

    static void waitFor( String what, long millis, Condition condition ) {
        long end = System.currentTimeMillis() + millis;
        while ( true ) {
            try {
                // An exception counts as "not yet", such as the MIDlet or canvas not being there.
                // The condition is always tried at least once, even with a millis of 0.
                if ( condition.holds() ) {
                    return;
                }
            } catch ( RuntimeException notYet ) {
            }
            if ( System.currentTimeMillis() > end ) {
                throw new AssertionError( "timed out waiting for " + what );
            }
            sleep( 10 );
        }
    }

    static void sleep( long millis ) {
        try {
            Thread.sleep( millis );
        } catch ( InterruptedException e ) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }
}
