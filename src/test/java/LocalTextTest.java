/*
 * Each lookup test builds a loader for one locale and feeds it the fixed TEXT through a
 * StringReader set directly on the loader, so no jar is read. It then checks which keyed form
 * wins, how comments, trimming and continued lines are handled, and that a line without '=' adds
 * nothing. The wrapping test runs TextResources.wrapHelpText on three handmade help pages with the
 * default font of a started emulator. It checks the width, the markers and the indents of each
 * line, and that no word was lost or split.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules of the text loader and the help wrapper that the menus, title and help pages rest on. */
public class LocalTextTest {

    /**
     * Holds keys with _de, _de_AT and _fr forms, a key that has only a _de form, comments that
     * start with # or ! after spaces, a value with # and ! inside and spaces around it, a value
     * continued with backslashes that has a comment line inside it, and a line with no '='.
     */
    private static final String TEXT = "# comment\n"
            + "Key=plain\n"
            + "Key_de=deutsch\n"
            + "Key_de_AT=oesterreich\n"
            + "Key_fr=francais\n"
            + "Lang_de=nur deutsch\n"
            + "Lang=plain\n"
            + "  ! another comment\n"
            + "Only = value with # and ! inside  \r\n"
            + "Lines=first\\\n"
            + "# skipped inside the value\n"
            + "   second\\\n"
            + "\\\n"
            + "third\n"
            + "no equals sign here\n";

    private static LocalTextLoader load( String locale ) {
        TextResources resources = new TextResources( locale );
        LocalTextLoader loader = new LocalTextLoader( resources );
        loader.reader = new StringReader( TEXT );
        loader.loadStrings();
        return loader;
    }

    @Test
    public void variantThenLanguageThenPlainKey() {
        // For de-AT, Key takes its _de_AT form, while Lang has none and falls back to its _de
        // form. Only loses the spaces at both ends but keeps # and !.
        LocalTextLoader austrian = load( "de-AT" );
        assertEquals( "oesterreich", austrian.lookup( "Key" ) );
        assertEquals( "nur deutsch", austrian.lookup( "Lang" ) );
        assertEquals( "value with # and ! inside", austrian.lookup( "Only" ) );

        LocalTextLoader german = load( "de" );
        assertEquals( "deutsch", german.lookup( "Key" ) );

        // For en no key has an _en form, so each lookup gets the plain key and the _fr form is
        // never used.
        LocalTextLoader english = load( "en" );
        assertEquals( "plain", english.lookup( "Key" ) );
        assertEquals( "plain", english.lookup( "Lang" ) );
        // A line without '=' defines no key at all.
        assertNull( english.lookup( "no equals sign here" ) );
    }

    @Test
    public void commentsAndContinuedLines() {
        // The comment line inside the value is dropped, the leading spaces of "   second" are
        // dropped, and the lone backslash line gives an empty line.
        assertEquals( "first\nsecond\n\nthird", load( "en" ).lookup( "Lines" ) );
    }

    @Test( timeout = 30000 )
    public void helpTextIsWrappedToTheScreenWidth() {
        // The emulator is started before Font.getDefaultFont is called, since the lcdui font comes
        // from its device.
        Emulator.start();
        Font font = Font.getDefaultFont();
        TextResources resources = new TextResources( "en" );
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // Page 0 holds a centred long line, a long line marked %I% twice, and a short line. Page 1
        // holds one word wider than the screen, and page 2 is empty.
        resources.helpText = new String[][]{ { "%C%" + words, "%I%%I%" + words, "short" }, { "%I%" + wide + " end" }, { "" } };
        resources.wrapHelpText( font, 240 );

        String[] page = resources.helpText[ 0 ];
        assertEquals( "short", page[ page.length - 1 ] );
        StringBuffer centred = new StringBuffer();
        StringBuffer indented = new StringBuffer();
        for ( int i = 0; i < page.length - 1; i++ ) {
            String line = page[ i ];
            // With the %C% marker left out, every wrapped line must measure at most 236 pixels for
            // the 240 passed in.
            assertTrue( line, font.stringWidth( line.replace( "%C%", "" ) ) <= 236 );
            if ( line.startsWith( "%C%" ) ) {
                centred.append( ' ' ).append( line.substring( 3 ) );
            } else {
                // The non-centred lines come out with exactly two leading spaces, even though
                // their source had %I% twice.
                assertTrue( line, line.startsWith( "  " ) && line.charAt( 2 ) != ' ' );
                indented.append( ' ' ).append( line.substring( 2 ) );
            }
        }
        assertTrue( page.length > 5 );
        // Joining the pieces with spaces gives back the words in order, so lines were broken only
        // at spaces and no word went missing.
        assertEquals( " " + words, centred.toString() );
        assertEquals( " " + words, indented.toString() );
        // a word wider than the screen stands on its own indented line
        assertArrayEquals( new String[]{ " " + wide, " end" }, resources.helpText[ 1 ] );
        // An empty page stays as a single empty line.
        assertArrayEquals( new String[]{ "" }, resources.helpText[ 2 ] );
    }
}
