/*
 * Runs an arcade shooter as a MIDlet. startApp builds one canvas, makes it full screen and starts
 * a thread on its run method. That thread settles the screen size and the language, loads images
 * and bit-packed tables, and then asks for a repaint about every 55 ms. Each paint call both
 * advances and draws one frame: it samples key bits set by the key callbacks and steps a phase
 * machine kept in state[2]. Game variables sit at fixed indexes of the int array state, and
 * per-unit fields sit at fixed columns of sprites, so any new field needs an index nothing else
 * uses. Settings and the high score persist as one nine-byte record.
 */
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds what the canvas and the lifecycle callbacks share: menu texts, widths and fonts, the
 * cursor, the loaded strings, the sound player and the static save bytes. startApp creates the
 * canvas only once and keeps it in a static field, so a second startApp after a pause reuses the
 * running thread instead of starting another.
 */
public class galaga extends MIDlet {

    /**
     * The 'GameCanvas' class handles user input, game logic and drawing.
     *
     */
    private final class GameCanvas extends Canvas implements Runnable {
        /**
         * Flat table of game variables addressed by fixed index. Examples: 2 is the current phase,
         * 15 and 16 are the play-area width and height, 13 and 14 are its screen offsets, 25 and
         * 26 are the fighter x and y, 27 is the fighter mode, 39 is the score, 41 the high score,
         * 42 the reserve fighters and 66 the stage count. Negative phases are in-game steps, 0 is
         * pause, 1 title, 2 results, 3 loading, 5 help, 6 menu, 7 splash and 8 the blank phase
         * before a language is loaded.
         */
        private int[] state = new int[ 128 ];

        //graphics
        private int[][] sprites;
        /**
         * Filled from data block 2, one row per unit kind. Column 0 is the first frame index of
         * the kind, and a unit's frame is that base plus a direction or wing offset. Column 1 is
         * the score for a kill while the unit sits in formation, column 2 the score for a kill
         * during an attack, and columns 3 and 4 are attack target offsets. Row 4 belongs to the
         * fighter.
         */
        private short[][] spriteTable;
        /**
         * One row of 61 shorts per unit index, filled from block 3. Index 0 is a side flag (0 or
         * 1) that picks the plain or mirrored path slot. Indexes 1 to 60 hold 30 x,y pairs that
         * run from the start slot to the end slot. The formation's breathing step state[91] (0 to
         * 29) selects pair 1+2*step.
         */
        private short[][] pathPoints;
        /**
         * 64 shot slots laid out as x, y, steps left, frames per sideways step, target x. A y
         * below 0 marks a free slot.
         */
        private short[][] enemyShots = new short[ 64 ][ 5 ];
        /**
         * 10 popup slots laid out as frames left, HUD frame, x, y. A slot is drawn while column 0
         * is 0 or more, and the free-slot searches treat any value of 0 or less as free.
         */
        private short[][] explosions = new short[ 10 ][ 4 ];
        /**
         * The three core images /0.png to /2.png. Column 0 of hudRegions and iconRegions picks one
         * of them.
         */
        private Image[] images;

        /**
         * Rows of image index, source x, source y, width and height, used by drawFrame. Row 44
         * also gives the tractor beam's width and full length.
         */
        private short[][] hudRegions;
        /**
         * Rows of image index, source x and source y. Every icon is a 16x16 region.
         */
        private short[][] iconRegions;
        /**
         * 128 background stars, each holding x, y and an RGB color.
         */
        private int[][] stars;
        /**
         * Frame indexes of the stage badges shown bottom right, 8 px apart. A 0 is a spacer slot
         * that the reveal counter skips and that is never drawn.
         */
        private int[] bonusIcons;
        /**
         * Per-stage settings indexed by state[67]. The columns read here are: 0 to 3 the shot
         * limit per attack, picked by how many enemies live; 4 the shot budget during entry; 5 and
         * 6 how many extra units each row pair keeps; 10 and 11 hold and beam times; 12 the "few
         * enemies left" threshold; 13 and 14 speed switches; 15 the maximum number of attackers;
         * 16 the group bonus of a challenging stage.
         */
        private int[][] levelConfig;

        //enemy path part
        private int[][][] formations = new int[ 12 ][][];
        private Random random;
        /**
         * Data block 17. It sets the smoothing threshold of later flight paths and the release
         * interval of challenging stages.
         */
        private int[][] difficultyTable;
        /**
         * Flight paths as per-step deltas. An even slot holds dx, dy and a direction frame from 1
         * to 24, and the odd slot after it holds the same path mirrored left to right.
         */
        private short[][][] enemyMoves = new short[ 64 ][][];
        /**
         * Data block 4, indexed by direction 1 to 24. Column 0 is the x part and column 1 the y
         * part of a unit step, both times 10000. Column 2 is the ratio |x/y| times 10000, which
         * straight flights match against.
         */
        private int[][] angleTable;

        //manual part
        private int scrollOffset;
        private int helpPage = 0; //0:commands, 1:rules, 2:about

        //misc part
        private Command[] commands = new Command[ 8 ];
        /**
         * The two commands now shown, so that setSoftKeys can remove exactly them before it adds
         * the next pair.
         */
        private Command leftCommand = null;
        private Command rightCommand = null;
        private Font defaultFont = null;
        private Font smallFont = null;
        /**
         * Held-key bits: 0 left, 1 right, 4 fire, 5 star, 9 key 7 and 10 key 9. keyPressed sets a
         * bit and keyReleased clears it. paint copies the value once per frame, so a press and
         * release inside one frame can be missed for movement.
         */
        private int keyState = 0;
        private Image splashImage;
        /**
         * Exception text shown by the error screens of kind 30000 and 50000. It is wrapped by
         * drawing the same string at shifting x positions.
         */
        private String errorText;
        /**
         * Height of the soft-key strip at the bottom. run subtracts it from the play height, and
         * drawSoftKeys fills it.
         */
        private int softKeyHeight;
        private Font menuFont;
        /**
         * The commands in the order they were added. The first element is the left soft key and
         * the last is the right one. The list is drawn and triggered here, not by the platform.
         */
        private Vector commandList = new Vector( 5, 1 );
        //
        private final galaga midlet;

        /**
         * Inside this constructor the name midlet means the parameter, so the property lookups go
         * to the MIDlet passed in. The field is bound to the enclosing instance.
         */
        public GameCanvas( MIDlet midlet ) {
            this.midlet = galaga.this;
            //
            state[ 2 ] = 8;
            defaultFont = Font.getDefaultFont();
            // Index 6 serves as the line height in the help and menu layouts, and index 7 as the
            // baseline offset of the error title.
            state[ 6 ] = defaultFont.getHeight();
            state[ 7 ] = defaultFont.getHeight();
            smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            menuFont = defaultFont;

            // The soft-key strip is one pixel taller than the menu font, which leaves room for the
            // one-pixel top margin of the labels.
            softKeyHeight = menuFont.getHeight() + 1;
            //
            loadRecord();
            //
            String initLang;
            // The device locale is used only when the runtime-localize property starts with 'Y'.
            // Otherwise the default language applies.
            if ( ( midlet.getAppProperty( "NAMCO-RUNTIME-LOCALIZE" ) ) != null && ( midlet.getAppProperty( "NAMCO-RUNTIME-LOCALIZE" ) ).charAt( 0 ) == 'Y' ) {
                initLang = System.getProperty( "microedition.locale" );
            } else {
                initLang = null;
            }
            // Only the first two letters of the locale are searched in the available list. For
            // example "de-DE" is found if "de" is listed. A missing locale or an unlisted language
            // falls back to the default property.
            if ( initLang == null || ( midlet.getAppProperty( "NAMCO-AVAILABLE-LANGUAGES" ) ).indexOf( initLang.substring( 0, 2 ) ) == -1 ) {
                //use default when runtime language is not provided or not available
                initLang = midlet.getAppProperty( "NAMCO-DEFAULT-LANGUAGE" );
            }
            // When no language can be chosen, strings stay null, and run then shows the language
            // menu.
            if ( initLang != null && initLang.trim().length() > 0 ) {
                loadLanguage( initLang );
            }
        }

        /**
         * Builds the string table for the locale and wraps the help text to the canvas width. It
         * then creates the soft-key commands with localized labels, fills the menu item and
         * heading arrays, and moves to the loading screen. The commands must exist before
         * setSoftKeys runs, and the menu arrays must exist before run measures their widths.
         */
        protected void loadLanguage( String locale ) {
            midlet.strings = new TextResources( locale );
            midlet.strings.wrapHelpText( defaultFont, getWidth() );
            try {
                // A missing or malformed high-score property throws and is ignored, so hiScore
                // keeps its previous value (0 at first).
                midlet.hiScore = Integer.parseInt( midlet.getAppProperty( "NAMCO-HISCORE" ) );
            } catch ( Exception e ) {
            }
            // Index 65 gates the stage-select keys on the title screen. Clearing it here turns
            // them off.
            state[ 65 ] = 0;
            commands[ 1 ] = new Command( midlet.strings.softkeyEnd, Command.SCREEN, 10 );
            commands[ 2 ] = new Command( midlet.strings.softkeyPause, Command.SCREEN, 10 );
            commands[ 3 ] = new Command( midlet.strings.softkeyResume, Command.SCREEN, 10 );
            commands[ 6 ] = new Command( midlet.strings.softkeyTitle, Command.SCREEN, 10 );
            commands[ 5 ] = new Command( midlet.strings.softkeyMenu, Command.SCREEN, 10 );
            commands[ 4 ] = new Command( midlet.strings.softkeyBack, Command.SCREEN, 10 );
            //empty label used for an unused softkey
            commands[ 7 ] = new Command( "", Command.SCREEN, 10 );
            // The first screens show End on the left and a blank label on the right.
            setSoftKeys( 1, 0 );
            //
            midlet.menuItems[ 0 ] = new String[]{ midlet.strings.strMenuItemHelpCommands, midlet.strings.strMenuItemHelpRules, midlet.strings.strMenuItemAbout, midlet.strings.strMenuItemStart, midlet.strings.strMenuItemQuit };
            // Pause menu: cursor 0 resumes and cursor 1 opens the main menu.
            midlet.menuItems[ 1 ] = new String[]{ midlet.strings.strMenuItemContinueGame, midlet.strings.strMenuItemMenu };
            // Confirmation menu: cursor 0 returns to the title and cursor 1 goes back to the pause
            // menu.
            midlet.menuItems[ 2 ] = new String[]{ midlet.strings.strMenuItemYes, midlet.strings.strMenuItemNo };
            //
            midlet.menuHints[ 0 ] = new String[]{ midlet.strings.strMenuHeading };
            midlet.menuHints[ 1 ] = new String[]{ midlet.strings.strPauseScreenHeading };
            // Element 0 of a hint array is the heading. Any further elements are drawn as extra
            // lines under it, so the confirmation text may span several lines.
            midlet.menuHints[ 2 ] = midlet.strings.gotoTitleConfirmation;
            //
            state[ 2 ] = 3; //loading screen
            // Loading progress in percent starts at 0. Index 72 is the thread priority that the
            // frame loop applies.
            state[ 11 ] = 0;
            state[ 72 ] = 1;
        }

        /**
         * The platform calls this when the canvas stops being shown. It reuses pauseApp, which
         * moves a running game to the pause menu.
         */
        public void hideNotify() {
            midlet.pauseApp();
        }

        public void run() {
            // Lowest priority while loading, so that loading runs behind input and painting.
            Thread.currentThread().setPriority( 1 );
            //wait until the canvas reports its full screen size, at most one second
            long sizeWait = System.currentTimeMillis() + 1000;
            // startApp stored the size from before full-screen mode in indexes 15 and 16. This
            // loop spins until the reported size changes or one second has passed, whichever comes
            // first.
            while ( getHeight() == state[ 16 ] && getWidth() == state[ 15 ] && System.currentTimeMillis() < sizeWait ) {
            }
            // The play height excludes the soft-key strip drawn at the bottom.
            state[ 16 ] = getHeight() - softKeyHeight;
            state[ 15 ] = getWidth();
            // The play area is capped at 226x290 and centered. For example a width of 240 gives an
            // x offset of 7 and keeps 226.
            if ( state[ 15 ] > 226 ) {
                state[ 13 ] = ( state[ 15 ] - 226 ) / 2;
                state[ 15 ] = 226;
            }
            if ( state[ 16 ] > 290 ) {
                state[ 14 ] = ( state[ 16 ] - 290 ) / 2;
                state[ 16 ] = 290;
            }

            // No language was settled in the constructor, so the user picks one from menu 3 before
            // anything else loads.
            if ( midlet.strings == null ) {
                //let the user pick the language
                String availLang = midlet.getAppProperty( "NAMCO-AVAILABLE-LANGUAGES" );
                if ( availLang != null && availLang.length() > 0 ) {
                    //pairs of language code and language name
                    String[] langPairs = new String[]{ "en", "English", "de", "Deutsch", "es", "Espa\u00f1ol", "fr", "Fran\u00e7ais", "it", "Italiano", "nl", "Nederlands", "da", "Dansk", "zh", "\u4e2d\u6587", "ja", "\u65e5\u672c\u8a9e" };
                    // Codes are two letters with one separator between them, so n codes use 3n-1
                    // characters. For example "en,de,fr" has length 8, which gives (8+1)/3 = 3
                    // codes.
                    midlet.languageCodes = new String[ ( availLang.length() + 1 ) / 3 ];
                    midlet.menuItems[ 3 ] = new String[ midlet.languageCodes.length ];
                    midlet.menuHints[ 3 ] = new String[]{ "" };
                    midlet.menuFonts[ 3 ] = defaultFont;
                    midlet.menuWidths[ 3 ] = state[ 15 ] * 2 / 3 - 12;
                    for ( int i = 0; i < midlet.languageCodes.length; i++ ) {
                        // Code i sits at characters 3i and 3i+1.
                        midlet.languageCodes[ i ] = availLang.substring( i * 3, 2 + i * 3 );
                        int pos;
                        // Walks the code/name pairs two at a time until the code matches. Every
                        // listed code must therefore be in this table.
                        for ( pos = 0; !langPairs[ pos ].equals( midlet.languageCodes[ i ] ); pos += 2 ) {
                        }
                        midlet.menuItems[ 3 ][ i ] = langPairs[ pos + 1 ];
                        // The menu grows to fit the widest language name plus 12 px of padding.
                        if ( ( defaultFont.stringWidth( midlet.menuItems[ 3 ][ i ] ) + 12 ) > midlet.menuWidths[ 3 ] ) {
                            midlet.menuWidths[ 3 ] = defaultFont.stringWidth( midlet.menuItems[ 3 ][ i ] ) + 12;
                        }
                    }
                    // The saved language index is preselected only when it is a valid item of this
                    // menu.
                    if ( galaga.getSaveData()[ 8 ] < midlet.languageCodes.length ) {
                        //preselect the saved language
                        midlet.menuCursor = galaga.getSaveData()[ 8 ];
                    }
                }
                // Phase 6 draws the menu. The FIRE handler for menu 3 stores the cursor in save
                // byte 8 and sets the phase to 3, which ends this polling loop.
                midlet.menuId = 3;
                state[ 2 ] = 6;
                while ( state[ 2 ] == 6 ) {
                    repaint();
                    try {
                        Thread.sleep( 100L );
                    } catch ( Exception e ) {
                    }
                }
                // Persists the chosen index right away, so the next start can preselect it.
                saveRecord();
                //set language strings
                loadLanguage( midlet.languageCodes[ galaga.getSaveData()[ 8 ] ] );
            }

            // Each menu except the language menu starts two thirds of the play width minus 12 wide
            // and grows to its widest item plus 12. The main menu uses the small font, which
            // changes both its widths and its layout in drawOverlay.
            for ( int i = 0; i < midlet.menuItems.length; i++ ) {
                if ( i != 3 ) {
                    //3 is the language menu, measured above
                    midlet.menuFonts[ i ] = i == 0 ? smallFont : defaultFont;
                    midlet.menuWidths[ i ] = state[ 15 ] * 2 / 3 - 12;
                    for ( int j = 0; j < midlet.menuItems[ i ].length; j++ ) {
                        int strwidth = midlet.menuFonts[ i ].stringWidth( midlet.menuItems[ i ][ j ] ) + 12;
                        if ( strwidth > midlet.menuWidths[ i ] ) {
                            midlet.menuWidths[ i ] = strwidth;
                        }
                    }
                }
            }

            //initialize game (load resources and such)
            loadResources();

            //frame loop, one frame about every 55ms
            while ( true ) {
                // Frames are scheduled only while the canvas is shown. Index 0 holds the deadline
                // 55 ms ahead, masked to 28 bits like the reading below it, so both sides of the
                // subtraction use the same wrap.
                if ( isShown() ) {
                    state[ 0 ] = 55 + ( 0x0FFFFFFF & ( int ) System.currentTimeMillis() );
                    //
                    Thread.currentThread().setPriority( state[ 72 ] );
                    repaint();
                }
                //
                try {
                    // Sleeps for the rest of the 55 ms. When the frame took longer, the argument
                    // is negative, sleep throws, the exception is swallowed, and the next frame
                    // starts at once.
                    Thread.sleep( state[ 0 ] - ( 0x0FFFFFFF & ( int ) System.currentTimeMillis() ) );
                } catch ( Exception e ) {
                }
            }
        }

        /**
         * Loads game graphics and prepare for game playing.
         *
         */
        public void loadResources() {
            byte[] buffer;

            //determine start position of the fighter
            state[ 23 ] = ( state[ 15 ] - 16 ) / 2;
            state[ 24 ] = state[ 16 ] - 32;
            // Enemies fire only while above this line, which is at 176 of a 290 px height. For
            // example a 250 px height gives 151.
            state[ 54 ] = state[ 16 ] * 176 / 290;

            //initialize score/game work variables
            bonusIcons = new int[ 0 ];
            // The saved high score is stored big-endian in save bytes 2 to 5. A larger score from
            // the app property replaces it.
            state[ 41 ] = ( galaga.getSaveData()[ 2 ] & 0xff ) << 24 | ( galaga.getSaveData()[ 3 ] & 0xff ) << 16 | ( galaga.getSaveData()[ 4 ] & 0xff ) << 8 | galaga.getSaveData()[ 5 ] & 0xff;
            if ( state[ 41 ] < midlet.hiScore ) {
                state[ 41 ] = midlet.hiScore;
            }

            //generate random elements for background
            random = new Random();
            stars = new int[ 128 ][ 3 ];
            for ( int ix = 0; ix < stars.length; ix++ ) {
                // Math.abs keeps the result non-negative here for every value except
                // Integer.MIN_VALUE. The modulo keeps each star inside the play area.
                stars[ ix ][ 0 ] = Math.abs( random.nextInt() ) % state[ 15 ];
                stars[ ix ][ 1 ] = Math.abs( random.nextInt() ) % state[ 16 ];
                // Only the low 24 bits are kept, which gives a plain RGB color.
                stars[ ix ][ 2 ] = random.nextInt() & 0x00FFFFFF;
            }

            // Progress 5%, drawn by the repaint that follows.
            state[ 11 ] = 5;
            repaint();

            //first try to load the core images
            images = new Image[ 3 ];
            int i = 0;
            try {
                for ( ; i < 3; i++ ) {
                    // Loads /0.png, /1.png and /2.png in turn, and progress reads 5, 8 and 11.
                    images[ i ] = Image.createImage( "/" + i + ".png" );
                    state[ 11 ] = 5 + 3 * i;
                    repaint();
                }
            } catch ( Exception e ) {
                // Any failure records error 10200 and stops loading. Progress then never reaches
                // 100, and paint shows only the error screen.
                setError( 10200 );
                return;
            }

            //then load splash screen
            try {
                // The splash logo is needed by phase 7. Without it, loading stops with the same
                // error code.
                splashImage = Image.createImage( "/splash_namco_logo.png" );
            } catch ( Exception e ) {
                setError( 10200 );
                return;
            }

            state[ 11 ] = 14;
            repaint();

            //next load the data file
            buffer = new byte[ 17842 ];
            try {
                InputStream dataStream = this.getClass().getResourceAsStream( "/galaga_nosound.dat" );
                // read() may deliver less than asked, so read until the end of the file
                for ( int got = 0, n = 0; n != -1 && got < buffer.length; got += n ) {
                    n = dataStream.read( buffer, got, buffer.length - got );
                }
                // Any failure here becomes error 10400, and loading stops.
                dataStream.close();
            } catch ( Exception e ) {
                setError( 10400 );
                return;
            }

            //unpack the bit-packed tables
            int pos = 0;
            // File layout: a two-byte big-endian block count, then for each block two-byte row and
            // column counts, one bit-width byte per column, and then the values row by row, packed
            // most significant bit first.
            int blockCount = ( buffer[ pos++ ] & 0x00FF ) << 8 | ( buffer[ pos++ ] & 0x00FF );
            for ( i = 0; i < blockCount; i++ ) {
                int rows = ( buffer[ pos++ ] << 8 & 0xFF00 ) | ( buffer[ pos++ ] & 0x00FF );
                int columns = ( buffer[ pos++ ] << 8 & 0xFF00 ) | ( buffer[ pos++ ] & 0x00FF );
                int table[][] = new int[ rows ][ columns ];
                //
                int[] bitWidths = new int[ columns ];
                // Number of bits of buffer[pos] that earlier fields of this block have already
                // consumed.
                int bitOffset = 0;
                for ( int k = 0; k < columns; k++ ) {
                    // Each column has one width, and every row of the block uses it.
                    bitWidths[ k ] = buffer[ pos++ ];
                }
                for ( int j = 0; j < table.length; j++ ) {
                    for ( int k = 0; k < table[ j ].length; k++ ) {
                        // Shift binds tighter than &, so this masks with 0xFF >> bitOffset and
                        // drops the bits of the current byte that earlier fields already used.
                        // With bitOffset 3 the mask is 0x1F.
                        table[ j ][ k ] = buffer[ pos ] & 0xFF >> bitOffset;
                        // A field that ends inside the current byte is right-aligned by dropping
                        // the bits after it. With bitOffset 3 and width 4 the value shifts right
                        // by 1, which leaves exactly 4 bits.
                        if ( ( bitOffset + bitWidths[ k ] ) <= 8 ) {
                            table[ j ][ k ] = table[ j ][ k ] >> ( 8 - bitOffset - bitWidths[ k ] );
                        } else {
                            table[ j ][ k ] = table[ j ][ k ] << ( bitOffset + bitWidths[ k ] - 8 );
                        }
                        if ( ( 8 - bitOffset - bitWidths[ k ] ) < 0 ) {
                            // The next four bytes are read as one big-endian word and shifted so
                            // that only the missing low bits remain. With bitOffset 6 and width
                            // 10, the 2 bits from this byte move left by 8 and the word moves
                            // right by 24, which adds 8 bits. Every field therefore comes out
                            // non-negative. A field near the end still reads four bytes after it,
                            // so those bytes must lie inside the buffer.
                            table[ j ][ k ] |= ( ( buffer[ pos + 1 ] & 0xFF ) << 24 | ( buffer[ pos + 2 ] & 0xFF ) << 16 | ( buffer[ pos + 3 ] & 0xFF ) << 8 | ( buffer[ pos + 4 ] & 0xFF ) ) >>> ( 8 + 32 - bitOffset - bitWidths[ k ] );
                        }
                        // Moves to the byte holding the next field. For example offset 3 with
                        // width 12 advances pos by 1 and leaves an offset of 7.
                        pos = pos + ( bitOffset + bitWidths[ k ] ) / 8;
                        bitOffset = ( bitOffset + bitWidths[ k ] ) % 8;
                    }
                }
                // Each block starts on a byte boundary, so a partly used last byte is skipped.
                // bitOffset is declared per block, so every block starts at bit 0.
                if ( bitOffset > 0 ) {
                    pos++;
                }

                // The block index decides which table the block fills. Blocks 0 to 17 have fixed
                // roles, and every later block is a flight path.
                switch ( i ) {
                    case 0:
                        // Rows are copied into shorts, which keeps values up to 16 bits and halves
                        // the memory of the int table.
                        hudRegions = new short[ table.length ][ 5 ];
                        for ( int j = 0; j < table.length; j++ ) {
                            hudRegions[ j ][ 0 ] = ( short ) ( 0x0000FFFF & table[ j ][ 0 ] );
                            hudRegions[ j ][ 1 ] = ( short ) ( 0x0000FFFF & table[ j ][ 1 ] );
                            hudRegions[ j ][ 2 ] = ( short ) ( 0x0000FFFF & table[ j ][ 2 ] );
                            hudRegions[ j ][ 3 ] = ( short ) ( 0x0000FFFF & table[ j ][ 3 ] );
                            hudRegions[ j ][ 4 ] = ( short ) ( 0x0000FFFF & table[ j ][ 4 ] );
                        }
                        break;
                    case 1:
                        iconRegions = new short[ table.length ][ 3 ];
                        for ( int j = 0; j < table.length; j++ ) {
                            iconRegions[ j ][ 0 ] = ( short ) ( 0x0000FFFF & table[ j ][ 0 ] );
                            iconRegions[ j ][ 1 ] = ( short ) ( 0x0000FFFF & table[ j ][ 1 ] );
                            iconRegions[ j ][ 2 ] = ( short ) ( 0x0000FFFF & table[ j ][ 2 ] );
                        }
                        break;
                    case 2:
                        spriteTable = new short[ table.length ][ 5 ];
                        for ( int j = 0; j < table.length; j++ ) {
                            spriteTable[ j ][ 0 ] = ( short ) ( 0x0000FFFF & table[ j ][ 0 ] );
                            spriteTable[ j ][ 1 ] = ( short ) ( 0x0000FFFF & table[ j ][ 1 ] );
                            spriteTable[ j ][ 2 ] = ( short ) ( 0x0000FFFF & table[ j ][ 2 ] );
                            spriteTable[ j ][ 3 ] = ( short ) ( 0x0000FFFF & table[ j ][ 3 ] );
                            spriteTable[ j ][ 4 ] = ( short ) ( 0x0000FFFF & table[ j ][ 4 ] );
                        }
                        break;
                    case 3: {
                        //formation positions: start point, 28 intermediate points, end point
                        int min = 290 - state[ 16 ];
                        for ( int j = 0; j < table.length; j++ ) {
                            if ( table[ j ][ 2 ] - min < 0 ) {
                                min = table[ j ][ 2 ];
                            }
                        }
                        // Only y is shifted. x keeps its table value and is not scaled to the
                        // width.
                        pathPoints = new short[ table.length ][ 61 ];
                        for ( int j = 0; j < table.length; j++ ) {
                            pathPoints[ j ][ 0 ] = ( short ) table[ j ][ 0 ];
                            pathPoints[ j ][ 1 ] = ( short ) table[ j ][ 1 ];
                            pathPoints[ j ][ 2 ] = ( short ) ( table[ j ][ 2 ] - min );
                            // The end point fills the last pair, at indexes 59 and 60.
                            pathPoints[ j ][ pathPoints[ j ].length - 2 ] = ( short ) table[ j ][ 3 ];
                            pathPoints[ j ][ pathPoints[ j ].length - 1 ] = ( short ) ( table[ j ][ 4 ] - min );
                            //linear interpolation of the intermediate points
                            int a = 1000 * ( table[ j ][ 3 ] - table[ j ][ 1 ] ) / 30;
                            int b = 1000 * ( table[ j ][ 4 ] - table[ j ][ 2 ] ) / 30;
                            // Pair n, at index 2n+1, gets start plus n times the delta. For
                            // example x from 100 to 130 gives a = 1000, so k = 3 gets 101, k = 57
                            // gets 128, and the final pair is 130.
                            for ( int k = 3; k < pathPoints[ j ].length - 2; k = k + 2 ) {
                                pathPoints[ j ][ k ] = ( short ) ( ( 1000 * pathPoints[ j ][ 1 ] + ( k / 2 ) * a ) / 1000 );
                                // b is a difference of unshifted y values, so min cancels out and
                                // the shifted start keeps the line correct.
                                pathPoints[ j ][ k + 1 ] = ( short ) ( ( 1000 * pathPoints[ j ][ 2 ] + ( k / 2 ) * b ) / 1000 );
                            }
                        }
                        break;
                    }
                    case 4:
                        // Used by straight flights to pick a direction and by the paired entry
                        // offset.
                        angleTable = table;
                        break;
                    case 5:
                        // Indexed by state[67], one row per stage setting.
                        levelConfig = table;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16: {
                        //scale formation data to the screen and keep it above the fighter
                        final int limitY = state[ 24 ] - 16;
                        // Ratios in thousandths that map the 226x290 design size to the play area.
                        // For example a width of 176 gives 778, so x 100 becomes 77.
                        final int ratio_x = 1000 * state[ 15 ] / 226;
                        final int ratio_y = 1000 * state[ 16 ] / 290;
                        int maxY = limitY;
                        for ( int j = 0; j < table.length; j++ ) {
                            // An x of exactly 1 is kept unscaled.
                            table[ j ][ 3 ] = ( table[ j ][ 3 ] == 1 ) ? 1 : table[ j ][ 3 ] * ratio_x / 1000;
                            table[ j ][ 4 ] = table[ j ][ 4 ] * ratio_y / 1000;
                            if ( maxY < table[ j ][ 4 ] ) {
                                maxY = table[ j ][ 4 ];
                            }
                        }
                        // If any scaled start lies below the limit, every row moves up by the same
                        // amount, which keeps the spacing between rows.
                        if ( maxY > limitY ) {
                            for ( int j = 0; j < table.length; j++ ) {
                                table[ j ][ 4 ] -= maxY - limitY;
                            }
                        }
                        // Blocks 6 to 16 go to formation slots 0 to 10, and slot 11 stays free for
                        // the per-stage working copy.
                        formations[ ( i - 6 ) ] = table;
                        break;
                    }
                    case 17:
                        // Must be loaded before the flight-path blocks, because those blocks read
                        // it when they set the smoothing threshold.
                        difficultyTable = table;
                        break;
                    default: {
                        //enemy flight paths (coordinates scaled by 512)
                        final int ratio_sx = 512 * state[ 15 ] / 226;
                        final int ratio_sy = 512 * state[ 16 ] / 290;
                        for ( int j = 0; j < table.length; j++ ) {
                            table[ j ][ 0 ] = table[ j ][ 0 ] * ratio_sx;
                            table[ j ][ 1 ] = table[ j ][ 1 ] * ratio_sy;
                        }
                        // Each path block fills an even slot and the odd slot after it. The first
                        // twelve paths use a gap threshold of one pixel. Later ones take 7% of a
                        // difficulty cell: slot 24 reads row 0 column 0, slot 26 row 0 column 1,
                        // and slot 28 row 1 column 0.
                        int pathSlot = ( i - 18 ) * 2;
                        if ( pathSlot < 24 ) {
                            state[ 75 ] = 1;
                        } else {
                            state[ 75 ] = 7 * difficultyTable[ ( pathSlot - 24 ) / 4 ][ ( pathSlot - 24 ) % 4 / 2 ] / 100;
                        }
                        //subdivide the path until it is smooth enough
                        boolean retake;
                        do {
                            retake = false;
                            final int PIXDIST = 512;
                            int maxGap = 0;
                            final Vector newArray = new Vector( 128 );
                            // Each pass emits every point followed by a new midpoint between it
                            // and the next one. lastSegment is the start of the last segment.
                            // The first segment reads point 2, so a path needs at least three
                            // points.
                            int lastSegment = table.length - 2;
                            for ( int k = 0; k <= lastSegment; k++ ) {
                                int gap;
                                newArray.addElement( new int[]{ table[ k ][ 0 ], table[ k ][ 1 ], table[ k ][ 2 ] } );
                                if ( k == 0 ) {
                                    // The first segment repeats point 0 as its outer neighbor,
                                    // because no point comes before it.
                                    gap = addCurveSegments( newArray, table[ 0 ][ 0 ], table[ 0 ][ 1 ], table[ 0 ][ 0 ], table[ 0 ][ 1 ], table[ 1 ][ 0 ], table[ 1 ][ 1 ], table[ 2 ][ 0 ], table[ 2 ][ 1 ], table[ 0 ][ 2 ], table[ 1 ][ 2 ] );
                                } else if ( k == lastSegment ) {
                                    // The last segment repeats the final point as its outer
                                    // neighbor for the same reason.
                                    gap = addCurveSegments( newArray, table[ lastSegment - 1 ][ 0 ], table[ lastSegment - 1 ][ 1 ], table[ lastSegment ][ 0 ], table[ lastSegment ][ 1 ], table[ lastSegment + 1 ][ 0 ], table[ lastSegment + 1 ][ 1 ], table[ lastSegment + 1 ][ 0 ], table[ lastSegment + 1 ][ 1 ], table[ lastSegment ][ 2 ], table[ lastSegment + 1 ][ 2 ] );
                                    // The final original point is added after the last segment, so
                                    // the path keeps its end.
                                    newArray.addElement( new int[]{ table[ lastSegment + 1 ][ 0 ], table[ lastSegment + 1 ][ 1 ], table[ lastSegment + 1 ][ 2 ] } );
                                } else {
                                    gap = addCurveSegments( newArray, table[ k - 1 ][ 0 ], table[ k - 1 ][ 1 ], table[ k ][ 0 ], table[ k ][ 1 ], table[ k + 1 ][ 0 ], table[ k + 1 ][ 1 ], table[ k + 2 ][ 0 ], table[ k + 2 ][ 1 ], table[ k ][ 2 ], table[ k + 1 ][ 2 ] );
                                }
                                // maxGap is the largest distance from a segment start to its
                                // computed midpoint in this pass.
                                if ( gap > maxGap ) {
                                    maxGap = gap;
                                }
                            }
                            // The new list replaces the table, so the next pass refines the
                            // refined path. Each pass can almost double the point count.
                            table = new int[ newArray.size() ][ 3 ];
                            for ( int j = 0; j < table.length; j++ ) {
                                table[ j ][ 0 ] = ( ( int[] ) newArray.elementAt( j ) )[ 0 ];
                                table[ j ][ 1 ] = ( ( int[] ) newArray.elementAt( j ) )[ 1 ];
                                table[ j ][ 2 ] = ( ( int[] ) newArray.elementAt( j ) )[ 2 ];
                            }
                            // Another pass runs while any midpoint lay farther from its segment
                            // start than the threshold times 512 units (one pixel). Midpoints
                            // below the threshold are not added.
                            if ( maxGap > ( state[ 75 ] * PIXDIST ) ) {
                                retake = true;
                            }
                        } while ( retake );
                        // Same value as pathSlot. The path is stored in this even slot and its
                        // mirror in slot+1.
                        int slot = ( i - 18 ) * 2;
                        //lowest point of the dive paths
                        if ( slot == 10 || slot == 12 ) {
                            // bottom is the largest y of the dive path, still in 512ths of a
                            // pixel.
                            int bottom = 0;
                            for ( int j = 0; j < table.length; j++ ) {
                                if ( bottom < table[ j ][ 1 ] ) {
                                    bottom = table[ j ][ 1 ];
                                }
                            }
                            if ( slot == 10 ) {
                                // bottom / 512 is the lowest point of the path in pixels, measured
                                // from path y 0. The stored y places that lowest point 24 px below
                                // the fighter's top. Type 2 units use this value as an absolute
                                // target y when they start a dive.
                                spriteTable[ 2 ][ 4 ] = ( short ) ( state[ 24 ] + 16 + 8 - ( bottom / 512 ) );
                            }
                            if ( slot == 12 ) {
                                // The same rule fills row 12. Bonus units use that value as the
                                // target y of their dive.
                                spriteTable[ 12 ][ 4 ] = ( short ) ( state[ 24 ] + 16 + 8 - ( bottom / 512 ) );
                            }
                        }

                        //store deltas; the odd slot holds the mirrored path
                        enemyMoves[ slot ] = new short[ table.length - 1 ][ 3 ];
                        enemyMoves[ slot + 1 ] = new short[ table.length - 1 ][ 3 ];
                        for ( int j = 1; j < table.length; j++ ) {
                            // Deltas come from coordinates already truncated to pixels, so summing
                            // them reproduces the pixel path without drift. For example y values
                            // 1000 and 1600 become 1 and 3, which gives a delta of 2.
                            enemyMoves[ slot ][ j - 1 ][ 0 ] = ( short ) ( table[ j ][ 0 ] / 512 - table[ j - 1 ][ 0 ] / 512 );
                            enemyMoves[ slot ][ j - 1 ][ 1 ] = ( short ) ( table[ j ][ 1 ] / 512 - table[ j - 1 ][ 1 ] / 512 );
                            enemyMoves[ slot ][ j - 1 ][ 2 ] = ( short ) table[ j ][ 2 ];
                            enemyMoves[ slot + 1 ][ j - 1 ][ 0 ] = ( short ) ( -enemyMoves[ slot ][ j - 1 ][ 0 ] );
                            enemyMoves[ slot + 1 ][ j - 1 ][ 1 ] = enemyMoves[ slot ][ j - 1 ][ 1 ];
                            // Mirrors a direction d to 26-d, with 1 and 13 mapping to themselves.
                            // For example 6 gives (25-6)%24+1 = 20, and 24 gives 2.
                            enemyMoves[ slot + 1 ][ j - 1 ][ 2 ] = ( short ) ( ( 25 - enemyMoves[ slot ][ j - 1 ][ 2 ] ) % 24 + 1 );
                        }
                        break;
                    }
                }
                if ( i > 0 ) {
                    // Progress runs from 14% to 80% across the blocks.
                    state[ 11 ] = 14 + 66 * i / blockCount;
                    repaint();
                }
                if ( ( i % 10 ) == 0 ) {
                    // Runs every ten blocks to free the intermediate tables and vectors.
                    System.gc();
                }
            }

            //set up the sound player
            midlet.sound = new SoundPlayer( galaga.getSaveData()[ 1 ] == 0, false );
            int soundCount = 20;
            int[] playModes = new int[ soundCount ];
            int[] loopCounts = null;
            int[] priorities = new int[]{ 8, 8, 1, 8, 8, 8, 6, 6, 6, 6, 2, 3, 4, 5, 2, 5, 7, 6, 5, 5 };
            String[] soundNames = new String[ soundCount ];
            for ( int v = 0; v < soundCount; v++ ) {
                // The clips are named s0.mid to s19.mid. Their numbers are the ids passed to
                // playSound everywhere else.
                soundNames[ v ] = "s" + v + ".mid";
            }
            for ( int r = 0; r < soundCount; r++ ) {
                playModes[ r ] = -1;
            }
            // Every clip uses mode -1 except clip 2, the shot sound. Its mode depends on the
            // player status.
            playModes[ 2 ] = ( midlet.sound.getStatus() > 1 ? 0 : -2 );

            try {
                // A failure here is ignored, and the loop below still asks for each clip.
                midlet.sound.initSounds( soundNames, playModes, priorities, loopCounts );
            } catch ( Exception e ) {
            }

            while ( true ) {
                try {
                    int p;
                    // Each call returns how much progress to add, and 0 ends the loop. An
                    // exception skips only that step, and the loop asks again.
                    if ( ( p = midlet.sound.initNextSound() ) == 0 ) {
                        break;
                    }
                    state[ 11 ] += p;
                    repaint();
                } catch ( Exception e ) {
                }
            }

            //free resources
            System.gc();
            // 100% lets the loading phase switch to the splash screen on its next frame.
            state[ 11 ] = 100;
            repaint();
        }

        /**
         * User pressed the start button; basic init from start.
         *
         */
        protected void startGame() {
            // Every popup slot starts off. drawOverlay shows a slot only while column 0 is 0 or
            // more.
            for ( int i = 0; i < explosions.length; i++ ) {
                explosions[ i ][ 0 ] = -1;
            }
            // Phase -7 makes paint run the stage setup, either in this frame when called from the
            // title screen or in the next one.
            state[ 2 ] = -7;
            state[ 25 ] = state[ 23 ];
            state[ 26 ] = state[ 24 ];
            // Fighter frames come from row 4 of the icon regions. Any other value here means the
            // fighter is drawn from the HUD frames, as during its explosion.
            state[ 46 ] = 4;
            // Fighter mode -6 tells the stage setup that this is the start of a game, which adds
            // the READY delay.
            state[ 27 ] = -6;
            state[ 29 ] = 0;
            // -1 means no fighter frame is drawn until respawn sets one.
            state[ 30 ] = -1;
            //
            state[ 31 ] = -1;
            state[ 34 ] = -1;
            //
            state[ 37 ] = 0;
            //fighter width
            state[ 38 ] = 15;
            // Score and the previous score used for the extra-fighter check.
            state[ 39 ] = 0;
            state[ 40 ] = 0;
            // Reserve fighters. Game over comes when a loss takes this below 0.
            state[ 42 ] = 2;
            // Shots fired and hits, shown on the results screen.
            state[ 43 ] = 0;
            state[ 44 ] = 0;
            // Attacker count and frames since the last attack launch.
            state[ 55 ] = 0;
            state[ 56 ] = 0;
            // No unit owns a tractor beam yet.
            state[ 59 ] = -1;
            // Frames left of the no-fire period after a commander kill.
            state[ 61 ] = 0;
            // Star scroll direction: positive scrolls down, negative up, 0 stops.
            state[ 21 ] = 0;
            state[ 64 ] = 0;
            //
            state[ 68 ] = -1;
            // Index 102 blocks enemy fire late in a stage, and 103 counts enemy shots this stage.
            state[ 102 ] = 0;
            state[ 103 ] = 0;
            // A one-slot spacer list, so the badge draw loop has a valid array.
            bonusIcons = new int[ 1 ];
            // Title on the left and Pause on the right during play.
            setSoftKeys( 6, 2 );
            //player shots
            state[ 31 ] = -1;
            state[ 32 ] = -1;
            state[ 33 ] = -1;
            state[ 34 ] = -1;
            state[ 35 ] = -1;
            state[ 36 ] = -1;
            // Plays the start tune (clip 0).
            midlet.sound.playSound( 0, true );
        }

        /**
         * The 'paint' method updates and draws one frame of the game.
         *
         */
        public synchronized void paint( Graphics g ) {
            //nothing to draw before the language is loaded
            if ( state[ 2 ] == 8 ) {
                return;
            }

            //clear screen
            g.setColor( 0x000000 );
            // Resets any leftover translation and clip, then clears the whole screen.
            g.translate( -g.getTranslateX(), -g.getTranslateY() );
            g.setClip( 0, 0, getWidth(), getHeight() );
            g.fillRect( 0, 0, getWidth(), getHeight() );

            // Draws a border around the play area for in-game phases and the results screen.
            if ( state[ 2 ] <= 0 || state[ 2 ] == 2 ) {
                //stroke screen frame
                g.setColor( 0x0000AA );
                g.drawRect( state[ 13 ] - 1, state[ 14 ] - 1, state[ 15 ] + 1, state[ 16 ] + 1 );
            }

            //translate and cliprect
            if ( state[ 2 ] > 0 && state[ 2 ] != 2 && state[ 2 ] != 1 ) {
                g.setClip( 0, 0, getWidth(), getHeight() - softKeyHeight );
                g.fillRect( 0, 0, getWidth(), getHeight() - softKeyHeight );
            } else {
                g.setClip( state[ 13 ], state[ 14 ], state[ 15 ], state[ 16 ] );
                g.translate( state[ 13 ], state[ 14 ] );
            }
            g.setFont( defaultFont );

            // Once an error code is set, every frame shows only the error screen.
            if ( state[ 5 ] != 0 ) {
                drawOverlay( g, 2 );
                return;
            }

            //key input: 18 = held keys, 17 = keys changed since last frame
            state[ 17 ] = state[ 19 ];
            state[ 18 ] = keyState;
            state[ 19 ] = state[ 18 ];
            state[ 17 ] ^= state[ 18 ];

            // Frame counter kept non-negative, used to animate the beam.
            state[ 1 ] = 0x7FFFFFFF & ( state[ 1 ] + 1 );

            // Inside the labelled blocks, "break stateDone" skips both the stage setup and the
            // stage start, "break stageStart" skips only the setup, and a plain break out of the
            // switch runs the setup and then the stage start.
            stateDone:
            {
                stageStart:
                {
                    switch ( state[ 2 ] ) {
                        case -11:
                            //count up the stage badges
                            if ( state[ 68 ] < 0 ) {
                                System.gc();
                                state[ 68 ] = 0;
                                state[ 62 ] = 0;
                                // Rows of value, badge frame and count. They are filled greedily
                                // from 50 down to 1.
                                int[][] badges = { { 50, 36, 0 }, { 30, 35, 0 }, { 20, 34, 0 }, { 10, 33, 0 }, { 5, 32, 0 }, { 1, 31, 0 } };
                                int work = state[ 66 ];
                                // Stages past 250 show the same badges as stage 250.
                                if ( work > 250 ) {
                                    work = 250;
                                }
                                int pos = 0;
                                // Takes the largest value that fits, as often as it fits. For
                                // example 37 gives one 30, one 5 and two 1s.
                                while ( work > 0 ) {
                                    if ( ( work / badges[ pos ][ 0 ] ) > 0 ) {
                                        work = work - badges[ pos ][ 0 ];
                                        badges[ pos ][ 2 ]++;
                                    } else {
                                        pos++;
                                    }
                                }
                                // The four larger badge kinds take two slots each (icon plus
                                // spacer) because they are wider. The 5 and 1 badges take one
                                // slot.
                                bonusIcons = new int[ 2 * badges[ 0 ][ 2 ] + 2 * badges[ 1 ][ 2 ] + 2 * badges[ 2 ][ 2 ] + 2 * badges[ 3 ][ 2 ] + badges[ 4 ][ 2 ] + badges[ 5 ][ 2 ] ];
                                pos = 0;
                                int j = 0;
                                while ( j < badges.length ) {
                                    if ( badges[ j ][ 2 ] > 0 ) {
                                        bonusIcons[ pos++ ] = badges[ j ][ 1 ];
                                        badges[ j ][ 2 ]--;
                                        if ( j <= 3 ) {
                                            bonusIcons[ pos++ ] = 0;
                                        }
                                    } else {
                                        j++;
                                    }
                                }
                            }

                            // Every three frames the next badge appears, with spacers skipped.
                            // After the last one, the phase waits 36 frames in -6 and then moves
                            // to -4, and the info timer runs for that wait.
                            if ( state[ 62 ]-- <= 0 ) {
                                do {
                                    state[ 68 ]++;
                                } while ( state[ 68 ] < bonusIcons.length && bonusIcons[ state[ 68 ] ] == 0 );
                                state[ 62 ] = 2;
                                if ( state[ 68 ] >= bonusIcons.length ) {
                                    state[ 62 ] = 36;
                                    state[ 3 ] = -4;
                                    state[ 2 ] = -6;
                                    state[ 64 ] = state[ 62 ];
                                }
                                // Stage 1 reveals its badge silently.
                                if ( state[ 66 ] != 1 ) {
                                    midlet.sound.playSound( 16, true );
                                }
                            }
                            break stateDone;
                        case -10:
                            //challenging stage result
                            if ( state[ 95 ] < 0 ) {
                                state[ 95 ] = 0;
                                state[ 62 ] = 145;
                                state[ 64 ] = 180;
                                state[ 63 ] = -10;
                                state[ 3 ] = -7;
                                // The bonus is 100 per hit. For example 25 hits pay 2500, and all
                                // 40 hits pay 10000 with a shorter display.
                                state[ 85 ] = 100 * state[ 84 ];
                                if ( state[ 85 ] == 4000 ) {
                                    state[ 85 ] = 10000;
                                    state[ 64 ] = 145;
                                    midlet.sound.playSound( 4, true );
                                } else {
                                    midlet.sound.playSound( 5, true );
                                }
                            }
                            // After 145 frames it moves to the queued phase -7, the next stage
                            // setup.
                            if ( state[ 62 ]-- <= 0 ) {
                                state[ 2 ] = state[ 3 ];
                                state[ 64 ] = 0;
                            }
                            break stateDone;
                        case -9:
                            // Used after the first stage intro: waits 36 frames, then starts the
                            // formation, with the sway reset.
                            state[ 62 ] = 36;
                            state[ 2 ] = -6;
                            state[ 3 ] = -5;
                            state[ 93 ] = 0;
                            state[ 90 ] = 0;
                            break stateDone;
                        case -8:
                            //game over
                            if ( state[ 62 ]-- <= 0 ) {
                                state[ 2 ] = 2;
                                state[ 63 ] = 2;
                                state[ 64 ] = 145;
                                state[ 62 ] = 145;
                                state[ 37 ] = 0;
                            }
                            break stateDone;
                        case -7:
                            //set up the next stage
                            break;
                        case -6:
                            //wait, then switch to the queued state
                            if ( state[ 62 ]-- <= 0 ) {
                                state[ 2 ] = state[ 3 ];
                                // The badge phase rebuilds its list only when index 68 is -1.
                                if ( state[ 2 ] == -11 ) {
                                    state[ 68 ] = -1;
                                }
                            }
                            break stateDone;
                        case -5:
                            //start the formation
                            break stageStart;
                        case -4:
                            // Index 83 holds the entry phase of this stage: -2 for a normal stage,
                            // -3 for a challenging one.
                            state[ 2 ] = state[ 83 ];
                            break stateDone;
                        case -3:
                        case -2: {
                            //release the next enemies of the formation
                            state[ 82 ]++;
                            if ( state[ 82 ] >= state[ 96 ] && ( state[ 27 ] == 0 || state[ 81 ] > 0 ) ) {
                                state[ 82 ] = 0;
                                // Index 66 was increased at setup, so this is the current stage
                                // number modulo 4. Phase 2 makes paired units follow each other.
                                int phase = ( state[ 66 ] + 4 ) % 4;
                                int trail = 0;
                                if ( phase == 2 ) {
                                    trail = 1;
                                }
                                int entryState = 1;
                                // Normal units enter in mode 1 and end in formation. Challenging
                                // units use mode 14, which removes them at path end.
                                if ( state[ 2 ] == -3 ) {
                                    entryState = 14;
                                }
                                // Index 81 counts releases within a group and index 80 is the row
                                // pair. Two releases share one column, starting at column 7.
                                int column = state[ 81 ] / 2 + 7;
                                int partner = -1;
                                int lead;
                                // Column 5 equal to 0 means the two rows of the pair enter side by
                                // side, one unit from each row.
                                if ( formations[ 11 ][ state[ 80 ] ][ 5 ] == 0 ) {
                                    //two enemies enter side by side
                                    lead = formations[ 11 ][ state[ 80 ] ][ column ];
                                    partner = formations[ 11 ][ state[ 80 ] + 1 ][ column ];
                                    if ( trail == 1 && state[ 80 ] > 0 ) {
                                        if ( sprites[ lead ][ 4 ] > 0 ) {
                                            // The lead moves 16 px up unless it is already at y 0
                                            // or above the screen.
                                            sprites[ lead ][ 4 ] -= 16;
                                        }
                                        //follow the partner
                                        sprites[ partner ][ 26 ] = 1;
                                        // Field 27 is taken from the partner's x, and a non-zero
                                        // value flips the side of the 15 px offset. Fields 28 and
                                        // 29 are the path origin, taken from the lead's position.
                                        sprites[ partner ][ 27 ] = sprites[ partner ][ 3 ];
                                        sprites[ partner ][ 28 ] = sprites[ lead ][ 3 ];
                                        sprites[ partner ][ 29 ] = sprites[ lead ][ 4 ];
                                    }
                                } else {
                                    // Otherwise each release takes one unit, alternating between
                                    // the two rows.
                                    lead = formations[ 11 ][ state[ 80 ] + state[ 81 ] % 2 ][ column ];
                                }

                                //count units of this group
                                if ( state[ 81 ] == 0 ) {
                                    state[ 85 ] = 0;
                                    if ( state[ 2 ] == -2 ) {
                                        // Twice the stage's entry budget. Each entry shot uses
                                        // one.
                                        state[ 88 ] = 2 * levelConfig[ state[ 67 ] ][ 4 ];
                                    }
                                    state[ 100 ] = 0;
                                    for ( int j = 7; j < formations[ 11 ][ state[ 80 ] ].length; j++ ) {
                                        if ( sprites[ formations[ 11 ][ state[ 80 ] ][ j ] ][ 0 ] >= 0 ) {
                                            state[ 100 ]++;
                                        }
                                        if ( sprites[ formations[ 11 ][ state[ 80 ] + 1 ][ j ] ][ 0 ] >= 0 ) {
                                            state[ 100 ]++;
                                        }
                                    }
                                }
                                state[ 81 ]++;

                                // A dead lead (kind below 0) jumps the count to 12, which ends the
                                // group.
                                if ( sprites[ lead ][ 0 ] >= 0 ) {
                                    sprites[ lead ][ 2 ] = entryState;
                                } else {
                                    state[ 81 ] = 12;
                                }
                                if ( partner >= 0 && sprites[ partner ][ 0 ] >= 0 ) {
                                    sprites[ partner ][ 2 ] = entryState;
                                    state[ 81 ]++;
                                }

                                //group complete, go to the next one
                                if ( state[ 81 ] >= 12 ) {
                                    state[ 81 ] = 0;
                                    state[ 2 ] = -6;
                                    state[ 62 ] = 145;
                                    state[ 3 ] = state[ 83 ];
                                    state[ 80 ] += 2;
                                    if ( state[ 80 ] >= formations[ 11 ].length ) {
                                        // After the last row pair the queued phase becomes -1, the
                                        // attack phase.
                                        state[ 3 ] = -1;
                                        if ( state[ 37 ] < 0 && entryState == 1 ) {
                                            // On a normal stage with a captured fighter present,
                                            // unit 41 also enters.
                                            sprites[ 41 ][ 2 ] = 1;
                                        }
                                    }
                                }
                            }
                            break stateDone;
                        }
                        case -1: {
                            //choose enemies to attack
                            if ( state[ 27 ] == 0 && state[ 56 ] > 4 && state[ 55 ] < levelConfig[ state[ 67 ] ][ 15 ] && state[ 58 ] == 0 ) {
                                int side = Math.abs( random.nextInt() % 2 );
                                // The scan starts at a row start (4, or 11 scanning back) or, when
                                // few enemies remain, half the time at 20 or 29.
                                int pos = 4 + side * 7;
                                if ( state[ 97 ] <= 14 + levelConfig[ state[ 67 ] ][ 12 ] && Math.abs( random.nextInt() % 2 ) == 0 ) {
                                    pos = 20 + side * 9;
                                }
                                // Index 57 cycles the attack kind: -2 starts with the first escort
                                // row, -1 with the row at 20, and 0 and 1 with the commanders.
                                if ( state[ 57 ] == -2 ) {
                                    side = 0;
                                    pos = 4;
                                } else if ( state[ 57 ] == -1 ) {
                                    side = 0;
                                    pos = 20;
                                } else if ( state[ 57 ] == 1 || state[ 57 ] == 0 ) {
                                    // With a captured fighter present, the search starts at unit
                                    // 40 four times in five.
                                    if ( state[ 37 ] < 0 && Math.abs( random.nextInt() % 5 ) != 0 ) {
                                        pos = 40;
                                    } else {
                                        pos = side * 3;
                                    }
                                    // Index 101 names the captor to send next, plus 1, and is used
                                    // once.
                                    if ( state[ 101 ] != 0 ) {
                                        pos = state[ 101 ] - 1;
                                        state[ 101 ] = 0;
                                    }
                                }

                                // Skips units that are busy, kind 4, or dropped by a 1-in-5
                                // chance. Side 0 scans upward to 44. Side 1 nets one step down,
                                // and reaching a row start jumps to the end of the next row: -1 to
                                // 11, 3 to 19, 11 to 29, 19 to 39, 29 to 43, and 39 ends the scan.
                                while ( pos < 44 ) {
                                    if ( sprites[ pos ][ 2 ] != 0 || sprites[ pos ][ 0 ] == 4 || Math.abs( random.nextInt() % 5 ) == 0 ) {
                                        pos++;
                                        if ( side != 0 ) {
                                            //search the rows from the other end
                                            pos -= 2;
                                            switch ( pos ) {
                                                case -1:
                                                    pos = 11;
                                                    continue;
                                                case 3:
                                                    pos = 19;
                                                    continue;
                                                case 11:
                                                    pos = 29;
                                                    continue;
                                                case 19:
                                                    pos = 39;
                                                    continue;
                                                case 29:
                                                    pos = 43;
                                                    continue;
                                                case 39:
                                                    pos = 44;
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        }
                                        continue;
                                    }
                                    // Mode 10 starts an attack on this unit's next update. Field
                                    // 19 holds the attack pattern chosen below.
                                    sprites[ pos ][ 2 ] = 10;
                                    state[ 55 ]++;
                                    switch ( sprites[ pos ][ 0 ] ) {
                                        case 2:
                                            sprites[ pos ][ 19 ] = 5;
                                            // A kind 2 unit can instead blink and turn into a
                                            // bonus trio, from stage 4 on and once per stage. Its
                                            // bonus kind cycles 0, 1, 2 every four stages.
                                            if ( state[ 87 ] == 0 && state[ 97 ] <= 14 + levelConfig[ state[ 67 ] ][ 12 ] && state[ 57 ] != -1 && state[ 66 ] >= 4 && state[ 98 ] == 0 ) {
                                                //transform into bonus enemies
                                                sprites[ pos ][ 30 ] = ( state[ 66 ] / 4 - 1 ) % 3;
                                                sprites[ pos ][ 31 ] = 12;
                                                sprites[ pos ][ 2 ] = 9;
                                                state[ 98 ] = 1;
                                                state[ 84 ] = 0;
                                                midlet.sound.playSound( 19, true );
                                            }
                                            break;
                                        case 3:
                                            sprites[ pos ][ 19 ] = 2;
                                            // A kind 3 unit turns into a trio only when no unit at
                                            // 20 to 39 is still in formation.
                                            if ( state[ 87 ] == 0 && state[ 97 ] <= 10 + levelConfig[ state[ 67 ] ][ 12 ] && state[ 57 ] != -2 && state[ 66 ] >= 4 && state[ 98 ] == 0 ) {
                                                int anyInFormation = 0;
                                                for ( int j = 20; j < 40; j++ ) {
                                                    if ( sprites[ j ][ 2 ] == 0 ) {
                                                        anyInFormation = 1;
                                                        break;
                                                    }
                                                }
                                                if ( anyInFormation == 0 ) {
                                                    sprites[ pos ][ 19 ] = 5;
                                                    sprites[ pos ][ 30 ] = ( state[ 66 ] / 4 - 1 ) % 3;
                                                    sprites[ pos ][ 31 ] = 12;
                                                    sprites[ pos ][ 2 ] = 9;
                                                    state[ 98 ] = 1;
                                                    state[ 84 ] = 0;
                                                    midlet.sound.playSound( 19, true );
                                                }
                                            }
                                            break;
                                        case 5:
                                            // A captured fighter attacks alone only after its
                                            // captor has gone (mode -5). Otherwise the launch is
                                            // undone.
                                            if ( sprites[ pos - 40 ][ 2 ] == -5 ) {
                                                sprites[ pos ][ 19 ] = 3;
                                                sprites[ pos ][ 8 ] = 4;
                                                break;
                                            }
                                            sprites[ pos ][ 2 ] = 0;
                                            state[ 55 ]--;
                                            break;
                                        default:
                                            // On the commanders' turn the unit dives to capture
                                            // the fighter, if there is no second fighter, no beam
                                            // and enemies are not few.
                                            if ( state[ 57 ] == 1 && state[ 87 ] == 0 && state[ 37 ] == 0 && state[ 59 ] < 0 ) {
                                                //dive to capture the fighter
                                                sprites[ pos ][ 19 ] = 1;
                                                break;
                                            }
                                            sprites[ pos ][ 19 ] = 3;
                                            // A captured fighter held by this commander joins the
                                            // attack.
                                            if ( sprites[ pos + 40 ][ 0 ] == 5 && sprites[ pos + 40 ][ 2 ] == 0 ) {
                                                sprites[ pos + 40 ][ 2 ] = 10;
                                                sprites[ pos + 40 ][ 8 ] = sprites[ pos ][ 8 ];
                                                sprites[ pos + 40 ][ 19 ] = 4;
                                                sprites[ pos + 40 ][ 24 ] = pathPoints[ pos ][ 0 ];
                                                state[ 55 ]++;
                                            }
                                            //take up to two escorts along
                                            int escort = 0;
                                            // Escort candidates are pos+6, then one step toward
                                            // the side, then one step back past it. For example
                                            // commander 1 on side 0 tries 7, 6, 8, and on side 1
                                            // it tries 7, 8, 6. Field 24 counts escorts taken, at
                                            // most two.
                                            for ( int n = 2; n >= 0; n-- ) {
                                                switch ( n ) {
                                                    case 0:
                                                        escort += -4 * pathPoints[ pos ][ 0 ] + 2;
                                                        break;
                                                    case 1:
                                                        escort += 2 * pathPoints[ pos ][ 0 ] - 1;
                                                        break;
                                                    case 2:
                                                        escort = pos + 6;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if ( sprites[ escort ][ 2 ] == 0 ) {
                                                    sprites[ escort ][ 2 ] = 10;
                                                    sprites[ escort ][ 19 ] = 4;
                                                    sprites[ escort ][ 24 ] = pathPoints[ pos ][ 0 ];
                                                    state[ 55 ]++;
                                                    if ( ++sprites[ pos ][ 24 ] >= 2 ) {
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                }
                                // Cycles -2, -1, 0, 1, 2, 3, 0 and so on. Java's % keeps the sign,
                                // so -2 goes to -1, and values 2 and 3 take the random start.
                                state[ 57 ] = ( state[ 57 ] + 1 ) % 4;
                                state[ 56 ] = 0;
                            }
                            state[ 56 ]++;
                            break stateDone;
                        }
                        case 0:
                            //pause menu
                            drawOverlay( g, 4 );
                            drawOverlay( g, 7 );
                            break stateDone;
                        case 1:
                            //title
                            if ( ( state[ 17 ] & state[ 18 ] & 0x10 ) != 0 ) {
                                startGame();
                                break;
                            }
                            drawOverlay( g, -1 );
                            drawOverlay( g, 1 );
                            drawOverlay( g, 3 );

                            // When index 65 is positive, keys 7 and 9 add 1 or 5 to the starting
                            // stage count.
                            if ( state[ 65 ] > 0 ) {
                                if ( ( state[ 17 ] & state[ 18 ] & 0x200 ) != 0 ) {
                                    state[ 66 ]++;
                                }
                                if ( ( state[ 17 ] & state[ 18 ] & 0x400 ) != 0 ) {
                                    state[ 66 ] += 5;
                                }
                            }
                            break stateDone;
                        case 2: {
                            //results screen
                            if ( state[ 62 ]-- <= 0 ) {
                                state[ 2 ] = 1;
                                setSoftKeys( 1, 5 );
                                midlet.sound.playSound( 1, true );
                                state[ 64 ] = 0;
                            }

                            drawOverlay( g, -1 );
                            drawOverlay( g, 5 );

                            // The layout is designed for a 290 px height, so it moves up by half
                            // the shortfall.
                            final int j = ( 290 - state[ 16 ] ) / 2;
                            drawFrame( g, 65, ( state[ 15 ] - 72 ) / 2, 137 - j );
                            drawFrame( g, 60, 33, 161 - j );
                            drawNumber( g, state[ 43 ], 74, 162, 161 - j, false, true );
                            drawFrame( g, 50, 33, 185 - j );
                            drawNumber( g, state[ 44 ], 74, 162, 185 - j, false, true );
                            drawFrame( g, 54, 33, 209 - j );
                            if ( state[ 44 ] != 0 && state[ 43 ] != 0 ) {
                                //hit ratio with one decimal
                                int ratio = 100 * state[ 44 ] / state[ 43 ];
                                int x = 162;
                                drawNumber( g, ratio, 12, x, 209 - j, false, true );
                                x = x + String.valueOf( ratio ).length() * 8;
                                drawFrame( g, 56, x, 209 - j );
                                x = x + 8;
                                ratio = 1000 * state[ 44 ] / state[ 43 ] % 10;
                                drawNumber( g, ratio, 12, x, 209 - j, false, true );
                                drawFrame( g, 55, x + String.valueOf( ratio ).length() * 8, 209 - j );
                                break stateDone;
                            }
                            // With no shots or no hits it shows 0.0.
                            drawFrame( g, 12, 162, 209 - j );
                            drawFrame( g, 56, 170, 209 - j );
                            drawFrame( g, 12, 178, 209 - j );
                            drawFrame( g, 55, 186, 209 - j );
                            break stateDone;
                        }
                        case 3:
                            drawOverlay( g, 0 );
                            // When loading reaches 100% it goes to the splash screen for 36
                            // frames.
                            if ( state[ 11 ] >= 100 ) {
                                state[ 2 ] = 7;
                                state[ 62 ] = 36;
                            }
                            break stateDone;
                        case 5:
                            drawOverlay( g, 6 );
                            break stateDone;
                        case 6:
                            drawOverlay( g, 7 );
                            break stateDone;
                        case 7:
                            drawOverlay( g, 9 );
                            // FIRE on the splash sets the counter to 0, which skips the rest of
                            // the wait.
                            if ( state[ 62 ]-- <= 0 ) {
                                state[ 2 ] = 1;
                                setSoftKeys( 1, 5 );
                                midlet.sound.playSound( 1, true );
                                // Raised once the splash ends; the frame loop applies it to its thread.
                                state[ 72 ] = 10;
                            }
                            break stateDone;
                        default:
                            break stateDone;
                    }

                    //set up the next stage
                    state[ 67 ] = 27 + ( state[ 66 ] - 31 ) % 4;
                    if ( state[ 66 ] < 31 ) {
                        state[ 67 ] = state[ 66 ];
                    }
                    state[ 66 ]++;
                    // Fresh unit table. All 64 units start gone (mode -4) with no frame.
                    sprites = new int[ 64 ][ 34 ];
                    for ( int i = 0; i < sprites.length; i++ ) {
                        sprites[ i ][ 2 ] = -4;
                        sprites[ i ][ 6 ] = -1;
                        sprites[ i ][ 26 ] = 0;
                        sprites[ i ][ 30 ] = -1;
                    }
                    for ( int i = 0; i < enemyShots.length; i++ ) {
                        enemyShots[ i ][ 1 ] = -1;
                    }
                    // A docked second fighter carries over to the new stage, placed beside the
                    // fighter.
                    if ( state[ 37 ] > 0 ) {
                        //keep the rescued second fighter
                        sprites[ state[ 37 ] ][ 0 ] = 4;
                        sprites[ state[ 37 ] ][ 2 ] = 0;
                        sprites[ state[ 37 ] ][ 6 ] = spriteTable[ 4 ][ 0 ];
                        sprites[ state[ 37 ] ][ 3 ] = state[ 25 ] + 16;
                        sprites[ state[ 37 ] ][ 4 ] = state[ 24 ];
                    }
                    // Phase -5 starts the formation. The counters below reset the release and sway
                    // state.
                    state[ 2 ] = -5;
                    state[ 80 ] = 0;
                    state[ 81 ] = 0;
                    state[ 82 ] = 0;
                    state[ 90 ] = 0;
                    state[ 91 ] = 0;
                    state[ 92 ] = 0;
                    state[ 94 ] = -2;
                    state[ 93 ] = 0;
                    state[ 58 ] = 0;
                    state[ 76 ] = 0;
                    state[ 98 ] = 0;
                    // At game start the intro waits 36 frames when sound is off, or 73 frames and
                    // then phase -9 when sound is on.
                    if ( state[ 27 ] == -6 ) {
                        state[ 63 ] = -6;
                        state[ 2 ] = -6;
                        if ( galaga.getSaveData()[ 1 ] != 0 ) {
                            state[ 62 ] = 36;
                            state[ 3 ] = -5;
                            state[ 64 ] = 39;
                            break stateDone;
                        }
                        state[ 62 ] = 73;
                        state[ 3 ] = -9;
                        state[ 64 ] = 114;
                        break stateDone;
                    }
                }

                // Respawns the fighter at the stage start of a new game.
                if ( state[ 27 ] == -6 ) {
                    state[ 27 ] = 15;
                    state[ 30 ] = spriteTable[ 4 ][ 0 ];
                }
                // The stage setup happens only while the fighter flies, so a stage start during
                // respawn waits.
                if ( state[ 27 ] == 0 ) {
                    state[ 21 ] = 1;
                    int stageType = ( state[ 66 ] + 4 ) % 4;
                    // Stage types 0 to 2 are normal stages: badges first, then entry in phase -2,
                    // one release every 3 frames (2 with the speed switch).
                    if ( stageType < 3 ) {
                        state[ 28 ] = -2;
                        state[ 63 ] = -2;
                        state[ 83 ] = -2;
                        state[ 96 ] = 3;
                        state[ 57 ] = -2;
                        state[ 62 ] = 2;
                        state[ 2 ] = -11;
                        state[ 68 ] = -1;
                        if ( levelConfig[ state[ 67 ] ][ 13 ] > 0 ) {
                            state[ 96 ] = 2;
                        }
                        // Stage 1 shortens the badge delay to 0.
                        if ( state[ 66 ] == 1 ) {
                            state[ 62 ] /= 4;
                        }
                        state[ 99 ] = 2;
                    } else {
                        //challenging stage
                        stageType += ( state[ 66 ] - 1 ) % 31 / 4;
                        midlet.sound.playSound( 3, true );
                        state[ 28 ] = -3;
                        state[ 63 ] = -3;
                        state[ 83 ] = -3;
                        state[ 96 ] = 2 + difficultyTable[ stageType - 3 ][ 2 ];
                        state[ 62 ] = 54;
                        state[ 3 ] = -11;
                        state[ 2 ] = -6;
                        state[ 84 ] = 0;
                        state[ 99 ] = 10;
                    }
                    // Works on a copy in slot 11, so the shuffle below never changes the template.
                    formations[ 11 ] = new int[ formations[ stageType ].length ][ formations[ stageType ][ 0 ].length ];
                    for ( int j = 0; j < formations[ stageType ].length; j++ ) {
                        System.arraycopy( formations[ stageType ][ j ], 0, formations[ 11 ][ j ], 0, formations[ stageType ][ j ].length );
                    }
                    for ( int j = 0; j < formations[ 11 ].length; j++ ) {
                        for ( int k = 7; k < formations[ 11 ][ j ].length; k++ ) {
                            final int[] VARS = sprites[ formations[ 11 ][ j ][ k ] ];
                            VARS[ 9 ] = formations[ 11 ][ j ][ 0 ];
                            // Shot delay from the table, scaled by 100/55. For example 11 becomes
                            // 20.
                            VARS[ 13 ] = formations[ 11 ][ j ][ 2 ] * 100 / 55;
                            VARS[ 3 ] = formations[ 11 ][ j ][ 3 ];
                            VARS[ 4 ] = formations[ 11 ][ j ][ 4 ];
                            VARS[ 0 ] = formations[ 11 ][ j ][ 6 ];
                            VARS[ 10 ] = -1;
                            // Field 8 is the number of path steps per frame: 8, or 11 with the
                            // speed switch.
                            VARS[ 8 ] = 8;
                            VARS[ 21 ] = 0;
                            VARS[ 24 ] = 0;
                            if ( levelConfig[ state[ 67 ] ][ 13 ] > 0 ) {
                                VARS[ 8 ] = 11;
                            }
                            // On stage 2 the first two rows swap their paths and starts for
                            // columns 7 to 10.
                            if ( state[ 66 ] == 2 && j <= 1 && k < 11 ) {
                                VARS[ 9 ] = formations[ 11 ][ j ^ 1 ][ 0 ];
                                VARS[ 3 ] = formations[ 11 ][ j ^ 1 ][ 3 ];
                                VARS[ 4 ] = formations[ 11 ][ j ^ 1 ][ 4 ];
                            }
                            if ( k >= 11 ) {
                                // Beyond column 11 only the number given by the stage setting
                                // stays active. Each kept unit swaps with a random earlier column,
                                // for example k = 12 picks one of 7 to 12.
                                if ( k >= 11 + levelConfig[ state[ 67 ] ][ 5 + j / 2 ] ) {
                                    VARS[ 0 ] = -1;
                                } else {
                                    //shuffle the entry order
                                    int other = 7 + Math.abs( random.nextInt() ) % ( k - 6 );
                                    int swap = formations[ 11 ][ j ][ k ];
                                    formations[ 11 ][ j ][ k ] = formations[ 11 ][ j ][ other ];
                                    formations[ 11 ][ j ][ other ] = swap;
                                }
                            }
                            // Challenging units move one step per frame.
                            if ( state[ 28 ] == -3 ) {
                                VARS[ 8 ] = 1;
                            } else if ( state[ 37 ] < 0 && j == formations[ 11 ].length - 2 && k == 11 ) {
                                //captured fighter enters with its captor
                                sprites[ 41 ][ 0 ] = 5;
                                sprites[ 41 ][ 9 ] = VARS[ 9 ];
                                sprites[ 41 ][ 13 ] = VARS[ 13 ];
                                sprites[ 41 ][ 3 ] = VARS[ 3 ];
                                sprites[ 41 ][ 4 ] = VARS[ 4 ];
                                sprites[ 41 ][ 10 ] = -1;
                                sprites[ 41 ][ 8 ] = VARS[ 8 ];
                                sprites[ 41 ][ 21 ] = 0;
                                sprites[ 41 ][ 24 ] = VARS[ 24 ];
                            }
                        }
                    }
                }
            }

            if ( state[ 2 ] < 0 ) {
                // Counts down the no-fire period.
                if ( state[ 61 ] > 0 ) {
                    state[ 61 ]--;
                }
                //fighter state
                switch ( state[ 27 ] ) {
                    case -5:
                        //wait until the attack is over
                        if ( state[ 55 ] > 0 && state[ 49 ]++ <= 145 ) {
                            break;
                        }
                        // With a second fighter, the player takes over its position and spins back
                        // down.
                        if ( state[ 37 ] > 0 ) {
                            final int[] VARS = sprites[ state[ 37 ] ];
                            state[ 25 ] = VARS[ 3 ];
                            state[ 26 ] = VARS[ 4 ];
                            state[ 46 ] = 4;
                            state[ 29 ] = 0;
                            state[ 30 ] = spriteTable[ 4 ][ 0 ];
                            state[ 37 ] = 0;
                            VARS[ 2 ] = -4;
                            state[ 27 ] = 5;
                            state[ 105 ] = 42;
                            break;
                        }
                        // Without one, it waits 54 frames and shows the ready message if reserves
                        // remain.
                        state[ 27 ] = 8;
                        state[ 50 ] = 54;
                        if ( state[ 42 ] > 0 ) {
                            state[ 63 ] = 15;
                            state[ 64 ] = 54;
                        }
                        break;
                    case -3:
                        //fighter hit
                        if ( state[ 37 ] > 0 ) {
                            //swap with the second fighter
                            final int[] VARS = sprites[ state[ 37 ] ];
                            final int vx = state[ 25 ];
                            state[ 25 ] = VARS[ 3 ];
                            VARS[ 3 ] = vx;
                            final int vy = state[ 26 ];
                            state[ 26 ] = VARS[ 4 ];
                            VARS[ 4 ] = vy;
                            VARS[ 2 ] = -3;
                            state[ 27 ] = 0;
                            if ( state[ 26 ] < state[ 24 ] ) {
                                state[ 27 ] = 5;
                                state[ 105 ] = 42;
                            }
                            break;
                        }
                        // Explosion frames 22 to 25 are HUD frames. The 8 px shift centers the
                        // larger frame on the 16 px sprite.
                        midlet.sound.playSound( 9, true );
                        state[ 27 ] = -2;
                        state[ 46 ] = 22;
                        state[ 30 ] = 22;
                        state[ 25 ] -= 8;
                        state[ 26 ] -= 8;
                        state[ 49 ] = 4;
                        state[ 21 ] = 0;
                        break;
                    case -2:
                        //explosion animation
                        if ( state[ 49 ]-- <= 0 ) {
                            state[ 49 ] = 4;
                            state[ 30 ]++;
                            if ( state[ 30 ] > 25 ) {
                                state[ 27 ] = -5;
                                state[ 30 ] = -1;
                                state[ 49 ] = 0;
                            }
                        }
                        break;
                    case 0:
                        //flying mode
                        if ( ( state[ 18 ] & ( 1 << 0 ) ) != 0 && ( state[ 18 ] & ( 1 << 1 ) ) == 0 ) {
                            //left
                            state[ 25 ] = state[ 25 ] - state[ 47 ];
                        }
                        if ( state[ 25 ] < 1 ) {
                            state[ 25 ] = 1;
                        }
                        if ( ( state[ 18 ] & ( 1 << 1 ) ) != 0 && ( state[ 18 ] & ( 1 << 0 ) ) == 0 ) {
                            //right
                            state[ 25 ] = state[ 25 ] + state[ 47 ];
                        }
                        // Clamped so the whole fighter, 15 px wide or 30 when doubled, stays in
                        // the play area.
                        if ( state[ 25 ] > state[ 15 ] - state[ 38 ] - 1 ) {
                            state[ 25 ] = state[ 15 ] - state[ 38 ] - 1;
                        }
                        break;
                    case 5:
                        //returning to the bottom
                        if ( state[ 105 ]-- > 0 ) {
                            state[ 29 ] = ( state[ 29 ] + 1 ) % 24 + 1;
                            state[ 30 ] = spriteTable[ 4 ][ 0 ] + state[ 29 ];
                            break;
                        }
                        // Then descends 3 px per frame to the bottom row and respawns.
                        state[ 26 ] += 3;
                        state[ 30 ] = spriteTable[ 4 ][ 0 ];
                        if ( state[ 26 ] >= state[ 24 ] ) {
                            state[ 26 ] = state[ 24 ];
                            state[ 27 ] = 15;
                            midlet.sound.stopPlaying();
                        }
                        break;
                    case 8:
                        //captured or waiting for the next fighter
                        if ( state[ 26 ] != state[ 24 ] && state[ 59 ] >= 0 && ( sprites[ state[ 59 ] ][ 2 ] == -3 || sprites[ state[ 59 ] ][ 2 ] == -2 ) ) {
                            state[ 46 ] = 4;
                            state[ 30 ] = spriteTable[ 4 ][ 0 ];
                            state[ 27 ] = 5;
                            state[ 105 ] = 0;
                            state[ 29 ] = 0;
                            state[ 37 ] = 0;
                            state[ 58 ] = 1;
                            sprites[ state[ 51 ] ][ 2 ] = -4;
                            state[ 59 ] = -1;
                            midlet.sound.stopPlaying();
                            break;
                        }
                        // Otherwise it waits out index 50 and then uses up a reserve fighter.
                        if ( --state[ 50 ] >= 0 ) {
                            break;
                        }
                        state[ 42 ]--;
                        if ( state[ 42 ] < 0 ) {
                            //game over
                            state[ 2 ] = -8;
                            state[ 62 ] = 54;
                            state[ 64 ] = state[ 62 ];
                            state[ 63 ] = -8;
                            state[ 27 ] = -4;
                            // Equal scores also count as a new high score. The stage count is
                            // saved with it.
                            if ( state[ 41 ] <= state[ 39 ] ) {
                                //new hiscore, save it with the stage number
                                state[ 41 ] = state[ 39 ];
                                getSaveData()[ 2 ] = ( byte ) ( ( state[ 41 ] >>> 24 ) & ( 0xFF ) );
                                getSaveData()[ 3 ] = ( byte ) ( ( state[ 41 ] >>> 16 ) & ( 0xFF ) );
                                getSaveData()[ 4 ] = ( byte ) ( ( state[ 41 ] >>> 8 ) & ( 0xFF ) );
                                getSaveData()[ 5 ] = ( byte ) ( state[ 41 ] & ( 0xFF ) );
                                getSaveData()[ 6 ] = ( byte ) ( ( state[ 66 ] >>> 8 ) & ( 0xFF ) );
                                getSaveData()[ 7 ] = ( byte ) ( state[ 66 ] & ( 0xFF ) );
                                saveRecord();
                            }
                            state[ 66 ] = 0;
                            break;
                        }
                        // Places the fighter at its start and then falls through into the respawn.
                        state[ 25 ] = state[ 23 ];
                        state[ 26 ] = state[ 24 ];
                        //next fighter
                    case 15:
                        // Respawn: flying mode, upright frame, 6 px per frame, the attack cycle
                        // restarted and the stars scrolling.
                        state[ 27 ] = 0;
                        state[ 46 ] = 4;
                        state[ 29 ] = 0;
                        state[ 47 ] = 6;
                        state[ 30 ] = spriteTable[ 4 ][ 0 ];
                        state[ 57 ] = -2;
                        state[ 58 ] = 0;
                        state[ 21 ] = 1;
                        break;
                    case 13:
                        //being pulled in by the tractor beam
                        if ( sprites[ state[ 59 ] ][ 2 ] != -3 && sprites[ state[ 59 ] ][ 2 ] != -2 ) {
                            final int[] VARS = sprites[ state[ 59 ] ];
                            // First aligns x with the captor in 8 px steps, and snaps when within
                            // 5 px.
                            if ( state[ 25 ] != VARS[ 3 ] ) {
                                if ( state[ 25 ] < VARS[ 3 ] ) {
                                    state[ 25 ] += 8;
                                } else {
                                    state[ 25 ] -= 8;
                                }
                                if ( Math.abs( state[ 25 ] - VARS[ 3 ] ) <= 5 ) {
                                    state[ 25 ] = VARS[ 3 ];
                                }
                                break;
                            }
                            state[ 29 ] = ( state[ 29 ] + 1 ) % 24 + 1;
                            state[ 30 ] = spriteTable[ state[ 46 ] ][ 0 ] + state[ 29 ];
                            // Then rises 5 px per frame while spinning, until 16 px below the
                            // captor.
                            if ( state[ 26 ] <= VARS[ 4 ] + 16 ) {
                                state[ 26 ] = VARS[ 4 ] + 16;
                                state[ 46 ] = 5;
                                state[ 45 ] = 0;
                                // When the spin is near upright, the fighter is hidden and becomes
                                // kind 5 at the captor's index plus 40, following the captor in
                                // mode 13. The player waits 154 frames.
                                if ( state[ 29 ] <= 2 ) {
                                    state[ 30 ] = -1;
                                    state[ 27 ] = 8;
                                    state[ 50 ] = 154;
                                    final int[] captive = sprites[ state[ 51 ] ];
                                    captive[ 2 ] = 13;
                                    captive[ 3 ] = state[ 25 ];
                                    captive[ 4 ] = state[ 26 ];
                                    captive[ 0 ] = 5;
                                    captive[ 6 ] = spriteTable[ 5 ][ 0 ];
                                }
                                break;
                            }
                            state[ 26 ] -= 5;
                            break;
                        }
                        // The captor was destroyed mid-pull, so the fighter is set free and spins
                        // back down.
                        state[ 46 ] = 4;
                        state[ 30 ] = spriteTable[ 4 ][ 0 ];
                        state[ 27 ] = 5;
                        state[ 105 ] = 0;
                        state[ 29 ] = 0;
                        state[ 37 ] = 0;
                        state[ 58 ] = 1;
                        state[ 59 ] = -1;
                        midlet.sound.stopPlaying();
                        break;
                    default:
                        break;
                }

                //player shots
                for ( int idx = 31; idx <= 34; idx += 3 ) {
                    if ( state[ idx + 2 ] < 0 ) {
                        // Firing is possible only while flying or while being pulled in.
                        if ( state[ 45 ] > 0 && ( state[ 27 ] == 0 || state[ 27 ] == 13 ) ) {
                            state[ 45 ] = 0;
                            state[ 43 ]++;
                            state[ idx ] = state[ 25 ] + 6;
                            state[ idx + 1 ] = state[ 26 ] - 8;
                            //shot direction follows the fighter rotation
                            switch ( state[ 29 ] ) {
                                case 0:
                                case 1:
                                case 2:
                                case 24:
                                    state[ idx + 2 ] = 0;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    state[ idx + 2 ] = 7;
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                    state[ idx + 2 ] = 6;
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    state[ idx + 2 ] = 5;
                                    break;
                                case 15:
                                case 16:
                                case 17:
                                    state[ idx + 2 ] = 3;
                                    break;
                                case 18:
                                case 19:
                                case 20:
                                    state[ idx + 2 ] = 2;
                                    break;
                                case 21:
                                case 22:
                                case 23:
                                    state[ idx + 2 ] = 1;
                                    break;
                                default:
                                    state[ idx + 2 ] = 4;
                                    break;
                            }
                            midlet.sound.playSound( 2, true );
                        }
                    } else {
                        if ( state[ idx + 2 ] == 0 ) {
                            // An upward shot moves 20 px per frame and is freed once it is above
                            // the screen by the shot frame's height.
                            if ( state[ idx + 1 ] < -hudRegions[ 1 ][ 4 ] ) {
                                state[ idx ] = -1;
                                state[ idx + 1 ] = -1;
                                state[ idx + 2 ] = -1;
                                continue;
                            }
                            state[ idx + 1 ] -= 20;
                        } else {
                            // A diagonal shot is freed when it leaves the play area.
                            if ( state[ idx + 1 ] > state[ 16 ] || state[ idx ] < 0 || state[ idx ] > state[ 15 ] ) {
                                state[ idx ] = -1;
                                state[ idx + 1 ] = -1;
                                state[ idx + 2 ] = -1;
                                continue;
                            }
                            switch ( state[ idx + 2 ] ) {
                                case 1:
                                    state[ idx ] += 20;
                                    state[ idx + 1 ] -= 20;
                                    break;
                                case 2:
                                    state[ idx ] += 20;
                                    break;
                                case 3:
                                    state[ idx ] += 20;
                                    state[ idx + 1 ] += 20;
                                    break;
                                case 4:
                                    state[ idx + 1 ] += 20;
                                    break;
                                case 5:
                                    state[ idx ] -= 20;
                                    state[ idx + 1 ] += 20;
                                    break;
                                case 6:
                                    state[ idx ] -= 20;
                                    break;
                                case 7:
                                    state[ idx ] -= 20;
                                    state[ idx + 1 ] -= 20;
                                    break;
                                default:
                                    break;
                            }
                        }

                        //mark enemies touched by the shot
                        int lowestY = -1;
                        for ( int j2 = 0; j2 < sprites.length; j2++ ) {
                            final int[] VARS = sprites[ j2 ];
                            // Hit box: the shot against the unit's 16x16 box inset by 2 px, with a
                            // 20 px vertical window that covers one frame of travel. A doubled
                            // fighter adds a second column 15 px to the right. A captured fighter
                            // is hit only when its captor is inactive.
                            if ( VARS[ 2 ] >= 0 && state[ idx + 1 ] + 20 >= VARS[ 4 ] + 2 && state[ idx + 1 ] < VARS[ 4 ] + 16 - 2 && ( state[ idx ] + 1 >= VARS[ 3 ] + 2 && state[ idx ] + 1 < VARS[ 3 ] + 16 - 2 || state[ 38 ] > 16 && state[ idx ] + 15 + 1 >= VARS[ 3 ] + 2 && state[ idx ] + 15 + 1 < VARS[ 3 ] + 16 - 2 ) && ( VARS[ 0 ] != 5 || sprites[ j2 - 40 ][ 2 ] < 0 ) ) {
                                VARS[ 25 ] = 1;
                                // lowestY ends as the y of the lowest marked unit.
                                if ( lowestY < VARS[ 4 ] ) {
                                    lowestY = VARS[ 4 ];
                                }
                            }
                        }
                        // Only marked units with y in (lowestY-8, lowestY] are destroyed, so one
                        // shot hits the lowest band it touches and then is freed.
                        if ( lowestY >= 0 ) {
                            //destroy the lowest marked enemies
                            for ( int j2 = 0; j2 < sprites.length; j2++ ) {
                                final int[] VARS = sprites[ j2 ];
                                if ( VARS[ 25 ] > 0 && VARS[ 4 ] + 8 - lowestY > 0 && VARS[ 4 ] - lowestY <= 0 ) {
                                    state[ 44 ]++;
                                    switch ( VARS[ 0 ] ) {
                                        case 0:
                                        case 10:
                                            midlet.sound.playSound( 12, true );
                                            break;
                                        case 1:
                                            // Killing a commander that holds a captured fighter
                                            // frees it. It turns into a falling fighter (mode -1)
                                            // that docks after a 21-frame delay.
                                            if ( j2 < 4 && sprites[ j2 + 40 ][ 2 ] > 0 ) {
                                                //release the captured fighter
                                                midlet.sound.playSound( 8, true );
                                                sprites[ j2 + 40 ][ 0 ] = 4;
                                                sprites[ j2 + 40 ][ 2 ] = -1;
                                                sprites[ j2 + 40 ][ 6 ] = spriteTable[ 4 ][ 0 ];
                                                state[ 52 ] = 0;
                                                state[ 53 ] = 21;
                                                state[ 37 ] = j2 + 40;
                                                state[ 55 ]--;
                                                state[ 58 ] = 1;
                                                break;
                                            }
                                            midlet.sound.playSound( 13, true );
                                            break;
                                        case 2:
                                            midlet.sound.playSound( 10, true );
                                            break;
                                        case 3:
                                        case 6:
                                        case 7:
                                        case 9:
                                        case 11:
                                            midlet.sound.playSound( 11, true );
                                            break;
                                        case 5:
                                            midlet.sound.playSound( 6, true );
                                            break;
                                        case 8:
                                            midlet.sound.playSound( 13, true );
                                            break;
                                        default:
                                            break;
                                    }
                                    // A kind 0 unit takes two hits, because the first one only
                                    // turns it into kind 1. Any other unit keeps its mode in field
                                    // 16, for scoring, and is marked destroyed.
                                    if ( VARS[ 0 ] == 0 ) {
                                        VARS[ 0 ] = 1;
                                    } else {
                                        VARS[ 16 ] = VARS[ 2 ];
                                        VARS[ 2 ] = -3;
                                    }
                                    state[ idx + 2 ] = -1;
                                }
                            }
                        }
                        if ( state[ idx + 2 ] < 0 ) {
                            state[ idx ] = -1;
                            state[ idx + 1 ] = -1;
                        }
                    }
                }

                state[ 45 ] = 0;
                //formation wing animation
                if ( state[ 70 ]-- < 0 ) {
                    state[ 70 ] = 10;
                    state[ 69 ] ^= 1;
                }
                //formation sway and breathing
                if ( state[ 92 ]-- <= 0 ) {
                    // Index 94 is -2 for sway and -1 for breathing. Sway moves index 93 one pixel
                    // per frame between -30 and 30, and index 90 gives the direction.
                    switch ( state[ 94 ] ) {
                        case -2:
                            state[ 92 ] = 0;
                            // Once entry is over and the sway is back at 0, the formation breathes
                            // instead.
                            if ( state[ 3 ] == -1 ) {
                                if ( state[ 93 ] == 0 ) {
                                    state[ 94 ] = -1;
                                    state[ 90 ] = 0;
                                    break;
                                }
                            }
                            if ( state[ 90 ] == 0 ) {
                                state[ 93 ]++;
                                if ( state[ 93 ] >= 30 ) {
                                    state[ 93 ] = 30;
                                    state[ 90 ]++;
                                }
                                break;
                            }
                            state[ 93 ]--;
                            if ( state[ 93 ] <= -30 ) {
                                state[ 93 ] = -30;
                                state[ 90 ]--;
                            }
                            break;
                        case -1:
                            state[ 92 ] = 0;
                            // Breathing steps index 91 from 0 to 29 and back, which selects the
                            // pathPoints pair.
                            if ( state[ 90 ] == 0 ) {
                                state[ 91 ]++;
                                if ( state[ 91 ] == 29 ) {
                                    state[ 90 ]++;
                                }
                                break;
                            }
                            state[ 91 ]--;
                            if ( state[ 91 ] == 0 ) {
                                state[ 90 ]--;
                            }
                            break;
                        default:
                            break;
                    }
                }

                //enemies
                state[ 97 ] = 40;
                for ( int idx = 0; idx < 64; idx++ ) {
                    final int[] VARS = sprites[ idx ];

                    // The update marks each unit visible and clears its hit mark. The draw loop
                    // resets the visible flag to 0.
                    VARS[ 7 ] = 1;
                    VARS[ 25 ] = 0;

                    if ( VARS[ 2 ] <= 0 ) {
                        if ( state[ 37 ] == idx && state[ 37 ] > 0 ) {
                            //the second fighter
                            switch ( VARS[ 2 ] ) {
                                case -3:
                                    // The second fighter was destroyed, so the width returns to
                                    // 15.
                                    state[ 37 ] = 0;
                                    state[ 38 ] = 15;
                                    midlet.sound.playSound( 9, true );
                                    VARS[ 2 ] = -2;
                                    VARS[ 6 ] = 22;
                                    VARS[ 3 ] -= 8;
                                    VARS[ 4 ] -= 8;
                                    VARS[ 10 ] = 4;
                                    break;
                                case -1:
                                    //rescued fighter docks beside the fighter
                                    if ( state[ 53 ]-- <= 0 && state[ 55 ] <= 0 && state[ 27 ] <= 0 && VARS[ 6 ] - spriteTable[ 4 ][ 0 ] <= 2 || state[ 52 ]++ > 145 ) {
                                        state[ 55 ] = 0;
                                        VARS[ 6 ] = spriteTable[ 4 ][ 0 ];
                                        if ( state[ 27 ] == 0 ) {
                                            state[ 27 ] = -4;
                                        }
                                        // Both fighters glide 3 px per frame to 8 px left and 7 px
                                        // right of the start x. The freed one then sinks 3 px per
                                        // frame until within 3 px of the bottom row.
                                        if ( state[ 25 ] == state[ 23 ] - 8 && VARS[ 3 ] == state[ 23 ] + 7 ) {
                                            VARS[ 4 ] += 3;
                                            if ( state[ 24 ] - VARS[ 4 ] <= 3 ) {
                                                // If the player was still in no-control mode it
                                                // becomes a dual fighter, 30 px wide, after a short
                                                // pause. Otherwise the freed fighter becomes the
                                                // player itself.
                                                if ( state[ 27 ] == -4 ) {
                                                    //dual fighter
                                                    VARS[ 4 ] = state[ 24 ];
                                                    VARS[ 2 ] = 0;
                                                    state[ 27 ] = 0;
                                                    state[ 38 ] *= 2;
                                                    state[ 3 ] = state[ 2 ];
                                                    state[ 2 ] = -6;
                                                    state[ 62 ] = 54;
                                                } else {
                                                    state[ 27 ] = 15;
                                                    state[ 37 ] = 0;
                                                    state[ 25 ] = VARS[ 3 ];
                                                    state[ 26 ] = state[ 24 ];
                                                    VARS[ 2 ] = -4;
                                                    VARS[ 6 ] = -1;
                                                }
                                                midlet.sound.stopPlaying();
                                                state[ 58 ] = 0;
                                            }
                                            break;
                                        }
                                        if ( state[ 25 ] < state[ 23 ] - 8 ) {
                                            state[ 25 ] += 3;
                                        } else {
                                            state[ 25 ] -= 3;
                                        }
                                        if ( Math.abs( state[ 23 ] - 8 - state[ 25 ] ) <= 3 ) {
                                            state[ 25 ] = state[ 23 ] - 8;
                                        }
                                        if ( VARS[ 3 ] < state[ 23 ] + 7 ) {
                                            VARS[ 3 ] += 3;
                                        } else {
                                            VARS[ 3 ] -= 3;
                                        }
                                        if ( Math.abs( state[ 23 ] + 7 - VARS[ 3 ] ) <= 3 ) {
                                            VARS[ 3 ] = state[ 23 ] + 7;
                                        }
                                        break;
                                    }
                                    //spin while falling
                                    VARS[ 6 ] = ( VARS[ 6 ] - spriteTable[ 4 ][ 0 ] + 1 ) % 24 + 1 + spriteTable[ 4 ][ 0 ];
                                    break;
                                case 0:
                                    // A docked second fighter stays 15 px right of the player.
                                    VARS[ 3 ] = state[ 25 ] + 15;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch ( VARS[ 2 ] ) {
                                case -5:
                                    state[ 97 ]--;
                                    break;
                                case -4:
                                    break;
                                case -3: {
                                    //enemy destroyed: score and effects
                                    int popup = -1;
                                    // Index 40 keeps the score before this kill for the
                                    // extra-fighter check.
                                    state[ 40 ] = state[ 39 ];
                                    // Units killed while attacking (mode kept in field 16 not 0 or
                                    // 8) pay column 2, the others column 1. Commanders and
                                    // captured fighters also take a popup slot.
                                    if ( VARS[ 16 ] != 0 && VARS[ 16 ] != 8 ) {
                                        state[ 39 ] += spriteTable[ VARS[ 0 ] ][ 2 ];
                                        if ( VARS[ 0 ] == 1 || VARS[ 0 ] == 5 ) {
                                            do {
                                                popup++;
                                            } while ( popup < explosions.length && explosions[ popup ][ 0 ] > 0 );
                                        }
                                    } else {
                                        state[ 39 ] += spriteTable[ VARS[ 0 ] ][ 1 ];
                                    }
                                    switch ( VARS[ 0 ] ) {
                                        case 1:
                                            if ( VARS[ 16 ] != 0 && VARS[ 16 ] != 8 ) {
                                                // An attacking commander pays 800 more per escort,
                                                // and its popup shows frame 37 plus the escort
                                                // count.
                                                state[ 39 ] += 800 * VARS[ 24 ];
                                                explosions[ popup ][ 0 ] = 36;
                                                explosions[ popup ][ 1 ] = ( short ) ( 37 + VARS[ 24 ] );
                                                explosions[ popup ][ 2 ] = ( short ) VARS[ 3 ];
                                                explosions[ popup ][ 3 ] = ( short ) VARS[ 4 ];
                                            }
                                            // Any commander kill stops enemy fire for 76 frames.
                                            // It then falls through to the shared handling.
                                            state[ 61 ] = 76;
                                        default:
                                            if ( VARS[ 16 ] == 14 ) {
                                                // A challenging unit counts toward the stage hits
                                                // and the group hits, and index 86 remembers it for
                                                // the group popup.
                                                state[ 84 ]++;
                                                state[ 85 ]++;
                                                state[ 86 ] = idx;
                                            } else {
                                                // Killing the beam's owner ends the beam, unless the
                                                // fighter is already being pulled.
                                                if ( state[ 59 ] == idx && state[ 27 ] != 13 ) {
                                                    state[ 59 ] = -1;
                                                    midlet.sound.stopPlaying();
                                                }
                                                // The third bonus unit destroyed pays 1000 times
                                                // (kind + 1), so kind 2 pays 3000. The two spawned
                                                // units take the kind of their leader (VARS[33]).
                                                if ( VARS[ 30 ] >= 0 || idx >= 44 && VARS[ 33 ] != 0 ) {
                                                    state[ 84 ]++;
                                                    if ( state[ 84 ] >= 3 ) {
                                                        final int kind = VARS[ 30 ] >= 0 ? VARS[ 30 ] : sprites[ VARS[ 33 ] ][ 30 ];
                                                        state[ 39 ] += 1000 * ( kind + 1 );
                                                        int bonusPopup = -1;
                                                        do {
                                                            bonusPopup++;
                                                        } while ( bonusPopup < explosions.length && explosions[ bonusPopup ][ 0 ] > 0 );
                                                        explosions[ bonusPopup ][ 0 ] = 36;
                                                        explosions[ bonusPopup ][ 2 ] = ( short ) VARS[ 3 ];
                                                        explosions[ bonusPopup ][ 3 ] = ( short ) VARS[ 4 ];
                                                        if ( kind == 0 ) {
                                                            explosions[ bonusPopup ][ 1 ] = 40;
                                                        } else if ( kind == 1 ) {
                                                            explosions[ bonusPopup ][ 1 ] = 42;
                                                        } else {
                                                            explosions[ bonusPopup ][ 1 ] = 43;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 5:
                                            state[ 37 ] = 0;
                                            if ( VARS[ 16 ] != 0 && VARS[ 16 ] != 8 ) {
                                                explosions[ popup ][ 0 ] = 36;
                                                explosions[ popup ][ 1 ] = 40;
                                                explosions[ popup ][ 2 ] = ( short ) VARS[ 3 ];
                                                explosions[ popup ][ 3 ] = ( short ) VARS[ 4 ];
                                            }
                                            break;
                                    }

                                    // An attacking unit leaves the attacker count once.
                                    if ( VARS[ 19 ] > 0 ) {
                                        state[ 55 ]--;
                                        VARS[ 19 ] = 0;
                                    }
                                    // A unit killed while its mode was neither 0 nor 4 also counts
                                    // toward finishing the entry group.
                                    if ( state[ 100 ] > 0 && VARS[ 16 ] != 0 && VARS[ 16 ] != 4 ) {
                                        state[ 100 ]--;
                                        if ( state[ 100 ] <= 0 ) {
                                            state[ 2 ] = -6;
                                            state[ 62 ] = state[ 99 ];
                                        }
                                    }
                                    // Enemies explode through frames 26 to 30.
                                    VARS[ 2 ] = -2;
                                    VARS[ 6 ] = 26;
                                    VARS[ 10 ] = 0;
                                    continue;
                                }
                                case -2:
                                    //explosion animation
                                    if ( VARS[ 10 ]-- <= 0 ) {
                                        // A fighter explodes through frames 22 to 25, one step
                                        // every fifth frame.
                                        if ( VARS[ 0 ] == 4 ) {
                                            VARS[ 10 ] = 4;
                                            VARS[ 6 ]++;
                                            if ( VARS[ 6 ] > 25 ) {
                                                VARS[ 2 ] = -4;
                                                VARS[ 6 ] = -1;
                                                VARS[ 10 ] = 0;
                                            }
                                            continue;
                                        }
                                        VARS[ 10 ] = 0;
                                        VARS[ 6 ]++;
                                        // Enemy explosions step every frame and shift 8 px at
                                        // frame 28 to center the larger frames.
                                        if ( VARS[ 6 ] == 28 ) {
                                            VARS[ 3 ] -= 8;
                                            VARS[ 4 ] -= 8;
                                        }
                                        if ( VARS[ 6 ] > 30 ) {
                                            // Units below 40 end as gone (-5), which the live
                                            // count sees. Higher ones simply become inactive.
                                            VARS[ 2 ] = -5;
                                            if ( idx >= 40 ) {
                                                VARS[ 2 ] = -4;
                                            }
                                            VARS[ 6 ] = -1;
                                        }
                                    }
                                    continue;
                                case 0:
                                    //in formation
                                    VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                    VARS[ 4 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                    VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + state[ 69 ];
                                    continue;
                                default:
                                    continue;
                            }
                            //not drawn
                            VARS[ 7 ] = -1;
                        }
                    } else {
                        //collision with the fighter
                        if ( VARS[ 2 ] > 4 && VARS[ 4 ] + 16 - 2 >= state[ 26 ] + 6 && VARS[ 4 ] + 2 < state[ 26 ] + 16 - 3 && VARS[ 3 ] + 16 - 2 >= state[ 25 ] + 2 && VARS[ 3 ] + 2 < state[ 25 ] + state[ 38 ] - 2 && state[ 27 ] == 0 ) {
                            if ( state[ 25 ] + 16 > VARS[ 3 ] ) {
                                state[ 27 ] = -3;
                            } else {
                                sprites[ state[ 37 ] ][ 2 ] = -3;
                            }
                            switch ( VARS[ 0 ] ) {
                                case 0:
                                case 10:
                                    midlet.sound.playSound( 12, true );
                                    break;
                                case 1:
                                    if ( idx < 4 && sprites[ idx + 40 ][ 2 ] > 0 ) {
                                        midlet.sound.playSound( 8, true );
                                        sprites[ idx + 40 ][ 0 ] = 4;
                                        sprites[ idx + 40 ][ 2 ] = -1;
                                        sprites[ idx + 40 ][ 6 ] = spriteTable[ 4 ][ 0 ];
                                        state[ 52 ] = 0;
                                        state[ 53 ] = 21;
                                        state[ 37 ] = idx + 40;
                                        state[ 55 ]--;
                                        state[ 58 ] = 1;
                                        break;
                                    }
                                    midlet.sound.playSound( 13, true );
                                    break;
                                case 2:
                                    midlet.sound.playSound( 10, true );
                                    break;
                                case 3:
                                case 6:
                                case 7:
                                case 9:
                                case 11:
                                    midlet.sound.playSound( 11, true );
                                    break;
                                case 5:
                                    midlet.sound.playSound( 6, true );
                                    break;
                                case 8:
                                    midlet.sound.playSound( 13, true );
                                    break;
                                default:
                                    break;
                            }
                            if ( VARS[ 0 ] == 0 ) {
                                VARS[ 0 ] = 1;
                            } else {
                                VARS[ 16 ] = VARS[ 2 ];
                                VARS[ 2 ] = -3;
                            }
                        }
                        //enemy fires
                        if ( ( ( VARS[ 2 ] == 1 || VARS[ 2 ] == 2 ) && state[ 88 ] > 0 || VARS[ 21 ] > 0 && VARS[ 4 ] < state[ 54 ] && VARS[ 12 ] < state[ 89 ] ) && state[ 61 ] <= 0 && random.nextInt() % 5 != 0 && --VARS[ 13 ] <= 0 && state[ 102 ] == 0 ) {
                            int shot = 0;
                            // Uses the first free slot. With none free, no shot appears, but the
                            // counters below still advance.
                            while ( shot < enemyShots.length ) {
                                if ( enemyShots[ shot ][ 1 ] >= 0 ) {
                                    shot++;
                                    continue;
                                }
                                enemyShots[ shot ][ 0 ] = ( short ) ( VARS[ 3 ] + 8 );
                                enemyShots[ shot ][ 1 ] = ( short ) ( VARS[ 4 ] + 16 );
                                // The shot falls 5 px per step, so this is the number of steps to
                                // the bottom.
                                enemyShots[ shot ][ 2 ] = ( short ) ( ( state[ 16 ] - VARS[ 4 ] ) / 5 );
                                //aim at the bottom line through the fighter
                                final int chase = state[ 25 ] + ( state[ 16 ] - state[ 26 ] ) * ( state[ 25 ] - VARS[ 3 ] ) / ( state[ 26 ] - VARS[ 4 ] );
                                int gapX = Math.abs( chase - VARS[ 3 ] );
                                if ( gapX == 0 ) {
                                    gapX = 1;
                                }
                                // Steps per sideways pixel, at least 1. For example 48 steps over
                                // a 24 px gap give 2.
                                enemyShots[ shot ][ 3 ] = ( short ) ( enemyShots[ shot ][ 2 ] / gapX );
                                if ( enemyShots[ shot ][ 3 ] == 0 ) {
                                    enemyShots[ shot ][ 3 ] = 1;
                                }
                                enemyShots[ shot ][ 4 ] = ( short ) chase;
                                state[ 88 ]--;
                                break;
                            }
                            // Counts shots of this attack, resets the delay to 8 frames and counts
                            // stage shots for the late-stage lock.
                            VARS[ 12 ]++;
                            VARS[ 13 ] = 8;
                            state[ 103 ]++;
                        }
                        switch ( VARS[ 2 ] ) {
                            case 1:
                                //entering the screen
                                if ( VARS[ 26 ] != 0 ) {
                                    //follow the partner's path with an offset
                                    int steps = VARS[ 8 ];
                                    // Walks the path from its own origin in fields 28 and 29, like
                                    // stepAlongPath.
                                    if ( VARS[ 10 ] < 0 ) {
                                        VARS[ 10 ] = 0;
                                    }
                                    while ( steps-- > 0 ) {
                                        VARS[ 28 ] += enemyMoves[ VARS[ 9 ] ][ VARS[ 10 ] ][ 0 ];
                                        VARS[ 29 ] += enemyMoves[ VARS[ 9 ] ][ VARS[ 10 ] ][ 1 ];
                                        if ( ++VARS[ 10 ] >= enemyMoves[ VARS[ 9 ] ].length ) {
                                            VARS[ 10 ] = -1;
                                            VARS[ 2 ] = 2;
                                            break;
                                        }
                                    }
                                    if ( VARS[ 10 ] >= 0 ) {
                                        VARS[ 6 ] = enemyMoves[ VARS[ 9 ] ][ VARS[ 10 ] ][ 2 ];
                                    } else {
                                        VARS[ 6 ] = enemyMoves[ VARS[ 9 ] ][ enemyMoves[ VARS[ 9 ] ].length - 1 ][ 2 ];
                                    }
                                    // Turns the heading by 18 directions. For example direction 1
                                    // gives (1+17)%24+1 = 19, and the unit sits 15 px along that
                                    // side.
                                    final int turned = ( VARS[ 6 ] + 17 ) % 24 + 1;
                                    int offsetX = 15 * angleTable[ turned ][ 0 ] / 10000;
                                    int offsetY = 15 * angleTable[ turned ][ 1 ] / 10000;
                                    if ( VARS[ 27 ] != 0 ) {
                                        offsetX *= -1;
                                        offsetY *= -1;
                                    }
                                    VARS[ 3 ] = VARS[ 28 ] + offsetX;
                                    VARS[ 4 ] = VARS[ 29 ] + offsetY;
                                    VARS[ 6 ] += spriteTable[ VARS[ 0 ] ][ 0 ];
                                    break;
                                }
                                // At the end of its path the unit starts for its formation slot.
                                if ( !stepAlongPath( VARS ) ) {
                                    VARS[ 2 ] = 2;
                                }
                                break;
                            case 2:
                                // Spawned bonus units (44 and up) take path 4 or 5 by index
                                // parity, one step slower, and then dive.
                                if ( idx >= 44 ) {
                                    VARS[ 9 ] = 4 + idx % 2;
                                    VARS[ 10 ] = -1;
                                    VARS[ 2 ] = 3;
                                    VARS[ 8 ]--;
                                } else {
                                    //fly to the formation position
                                    VARS[ 2 ] = 7;
                                    VARS[ 16 ] = 4;
                                    VARS[ 17 ] = 1;
                                    VARS[ 14 ] = pathPoints[ idx ][ 1 ];
                                    VARS[ 15 ] = pathPoints[ idx ][ 2 ];
                                    VARS[ 18 ] = -1;
                                }
                                // The decrement makes the loop update this unit again in the same
                                // frame, in its new mode.
                                idx--;
                                break;
                            case 3:
                                if ( !stepAlongPath( VARS ) ) {
                                    VARS[ 2 ] = 5;
                                    // Dives straight at the bottom line aimed through the fighter
                                    // and then disappears (mode -4).
                                    VARS[ 14 ] = state[ 25 ] + ( state[ 16 ] - state[ 26 ] ) * ( state[ 25 ] - VARS[ 3 ] ) / ( state[ 26 ] - VARS[ 4 ] );
                                    VARS[ 15 ] = state[ 16 ];
                                    VARS[ 16 ] = -4;
                                    VARS[ 18 ] = -1;
                                    idx--;
                                }
                                break;
                            case 4:
                                //joined the formation
                                VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                VARS[ 4 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + state[ 69 ];
                                VARS[ 2 ] = 0;
                                VARS[ 8 ] = 4;
                                // In formation the unit gets a later attack speed of 4 steps per
                                // frame, or 6 with the speed switch.
                                if ( levelConfig[ state[ 67 ] ][ 14 ] > 0 ) {
                                    VARS[ 8 ] = 6;
                                }
                                break;
                            case 5:
                            case 6:
                            case 7: {
                                //straight flight to the target point
                                if ( VARS[ 2 ] == 7 ) {
                                    VARS[ 14 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                    VARS[ 15 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                    VARS[ 18 ] = -1;
                                }

                                // A level target would make the slope below divide by zero, so the
                                // unit first steps 1 px up or down depending on its heading.
                                if ( VARS[ 15 ] == VARS[ 4 ] ) {
                                    final int frameOffset = VARS[ 6 ] - spriteTable[ VARS[ 0 ] ][ 0 ];
                                    if ( frameOffset > 7 && frameOffset < 19 ) {
                                        VARS[ 4 ]--;
                                    } else {
                                        VARS[ 4 ]++;
                                    }
                                }

                                final int dgX = VARS[ 14 ] - VARS[ 3 ];
                                final int dgY = VARS[ 15 ] - VARS[ 4 ];

                                switch ( VARS[ 18 ] ) {
                                    case -1: {
                                        //pick the closest direction and the step count
                                        final int slope = Math.abs( 10000 * dgX / dgY );
                                        int bestDiff = 0x0FFFFFFF;
                                        int smallIndex = 0;
                                        for ( int dis = 1; dis < angleTable.length; dis++ ) {
                                            if ( bestDiff > Math.abs( angleTable[ dis ][ 2 ] - slope ) ) {
                                                bestDiff = Math.abs( angleTable[ dis ][ 2 ] - slope );
                                                smallIndex = dis;
                                            }
                                        }
                                        VARS[ 6 ] = smallIndex;
                                        if ( dgX > 0 ) {
                                            VARS[ 6 ] = ( 25 - VARS[ 6 ] ) % 24 + 1;
                                        }
                                        if ( dgY > 0 ) {
                                            VARS[ 6 ] = ( ( 25 - VARS[ 6 ] ) % 24 + 12 ) % 24 + 1;
                                        }
                                        VARS[ 6 ] += spriteTable[ VARS[ 0 ] ][ 0 ];
                                        if ( angleTable[ smallIndex ][ 1 ] == 0 ) {
                                            VARS[ 18 ] = 1;
                                        } else {
                                            // Frames needed at speed+1 px per frame along the
                                            // chosen y component.
                                            VARS[ 18 ] = Math.abs( 10000 * dgY / ( ( VARS[ 8 ] + 1 ) * angleTable[ smallIndex ][ 1 ] ) );
                                        }
                                        if ( VARS[ 18 ] <= 0 ) {
                                            VARS[ 18 ] = 1;
                                        }
                                        // x moves on every field 22 frame and y on every field 23
                                        // frame. For example 20 steps with dx 9 give 20/10+1 = 3.
                                        VARS[ 22 ] = VARS[ 18 ] / ( Math.abs( dgX ) + 1 ) + 1;
                                        VARS[ 23 ] = VARS[ 18 ] / ( Math.abs( dgY ) + 1 ) + 1;
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                //horizontal step
                                if ( VARS[ 18 ] % VARS[ 22 ] == 0 ) {
                                    // Moves the remaining distance divided by the remaining steps,
                                    // and at least 1 px, so the unit lands on the target when the
                                    // count runs out.
                                    if ( dgX / VARS[ 18 ] == 0 ) {
                                        if ( dgX < 0 ) {
                                            VARS[ 3 ]--;
                                        } else {
                                            VARS[ 3 ]++;
                                        }
                                    } else {
                                        VARS[ 3 ] += dgX / VARS[ 18 ];
                                    }
                                }
                                //vertical step
                                if ( VARS[ 18 ] % VARS[ 23 ] == 0 ) {
                                    if ( dgY / VARS[ 18 ] == 0 ) {
                                        if ( dgY < 0 ) {
                                            VARS[ 4 ]--;
                                        } else {
                                            VARS[ 4 ]++;
                                        }
                                    } else {
                                        VARS[ 4 ] += dgY / VARS[ 18 ];
                                    }
                                }

                                VARS[ 18 ]--;

                                // Arrival: mode 6 re-runs this frame, a bonus unit reverts to kind
                                // 2 or 3, the group counter may advance, and the unit snaps to the
                                // target in the mode kept in field 16.
                                if ( VARS[ 18 ] <= 0 ) {
                                    if ( VARS[ 2 ] == 6 ) {
                                        idx--;
                                    }
                                    if ( VARS[ 30 ] >= 0 && VARS[ 2 ] == 7 ) {
                                        VARS[ 30 ] = -1;
                                        if ( idx >= 20 ) {
                                            VARS[ 0 ] = 2;
                                        } else {
                                            VARS[ 0 ] = 3;
                                        }
                                    }
                                    if ( state[ 100 ] > 0 ) {
                                        state[ 100 ]--;
                                        if ( state[ 100 ] <= 0 ) {
                                            state[ 2 ] = -6;
                                            state[ 62 ] = state[ 99 ];
                                        }
                                    }
                                    VARS[ 2 ] = VARS[ 16 ];
                                    VARS[ 3 ] = VARS[ 14 ];
                                    VARS[ 4 ] = VARS[ 15 ];
                                    VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + VARS[ 17 ];
                                }
                                break;
                            }
                            case 8:
                                //holding the captured fighter
                                if ( VARS[ 16 ] == 0 ) {
                                    VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                    VARS[ 4 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                    VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + state[ 69 ];
                                    if ( idx + 40 == state[ 51 ] ) {
                                        state[ 51 ] = 0;
                                    }
                                }
                                VARS[ 11 ]--;
                                // Holds until field 11 runs out. When few enemies remain it leaves
                                // early, unless its pattern is 6.
                                if ( VARS[ 11 ] >= 0 && ( VARS[ 19 ] == 6 || state[ 87 ] <= 0 ) ) {
                                    break;
                                }
                                VARS[ 2 ] = VARS[ 16 ];
                                break;
                            case 9:
                                //blinking before the transformation
                                VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                VARS[ 4 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + state[ 69 ];
                                // Blinks for 12 frames, then becomes kind 8 plus the bonus kind
                                // and starts attacking.
                                if ( VARS[ 31 ]-- <= 0 ) {
                                    VARS[ 2 ] = 10;
                                    VARS[ 0 ] = 8 + VARS[ 30 ];
                                    VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + 1;
                                    break;
                                }
                                // Shows the blink frames while the count divided by 4 is 0 or 2,
                                // which is counts 0 to 3 and 8 to 11.
                                if ( VARS[ 31 ] / 4 != 0 && VARS[ 31 ] / 4 != 2 ) {
                                    break;
                                }
                                VARS[ 6 ] = spriteTable[ 12 ][ 0 ] + state[ 69 ];
                                if ( VARS[ 0 ] == 3 ) {
                                    VARS[ 6 ] += 2;
                                }
                                break;
                            case 10:
                                //start an attack
                                VARS[ 2 ] = 11;
                                VARS[ 20 ] = 0;
                                VARS[ 12 ] = 0;
                                VARS[ 13 ] = 8;
                                // Starts on path slot 6 or 7 by side. Escorts use their
                                // commander's side from field 24.
                                VARS[ 9 ] = 6 + pathPoints[ idx ][ 0 ];
                                if ( VARS[ 19 ] == 3 || VARS[ 19 ] == 4 ) {
                                    if ( VARS[ 19 ] == 4 ) {
                                        VARS[ 9 ] = 6 + VARS[ 24 ];
                                    }
                                    // Patterns 3 and 4 skip the straight flight that phase 0 adds.
                                    VARS[ 20 ]++;
                                }
                                midlet.sound.playSound( 14, true );
                                break;
                            case 11:
                                //attack phases
                                if ( !stepAlongPath( VARS ) ) {
                                    VARS[ 9 ] = -1;
                                    switch ( VARS[ 20 ] ) {
                                        case 0:
                                            VARS[ 20 ]++;
                                            VARS[ 18 ] = -1;
                                            VARS[ 2 ] = 5;
                                            VARS[ 16 ] = 11;
                                            // Bonus units fly to the offset in row 12. A fresh
                                            // trio first goes to phase 7 to spawn its two
                                            // followers.
                                            if ( VARS[ 30 ] >= 0 ) {
                                                if ( state[ 98 ] == 1 ) {
                                                    VARS[ 20 ] = 7;
                                                    VARS[ 32 ] = 0;
                                                }
                                                VARS[ 15 ] = spriteTable[ 12 ][ 4 ];
                                                VARS[ 14 ] = spriteTable[ 12 ][ 3 ];
                                                if ( pathPoints[ idx ][ 0 ] != 0 ) {
                                                    VARS[ 14 ] *= -1;
                                                }
                                            } else {
                                                // A capture dive targets the fighter's x. Other
                                                // patterns use the kind's offset plus -8 to 8,
                                                // mirrored by side.
                                                if ( VARS[ 19 ] == 1 ) {
                                                    VARS[ 14 ] = state[ 25 ] - VARS[ 3 ];
                                                } else {
                                                    VARS[ 14 ] = spriteTable[ VARS[ 0 ] ][ 3 ];
                                                    VARS[ 14 ] += random.nextInt() % 9;
                                                    if ( pathPoints[ idx ][ 0 ] != 0 ) {
                                                        VARS[ 14 ] *= -1;
                                                    }
                                                }
                                                VARS[ 15 ] = spriteTable[ VARS[ 0 ] ][ 4 ];
                                                // Kind 2 uses an absolute target y. The others add
                                                // theirs to the current y.
                                                if ( VARS[ 0 ] != 2 ) {
                                                    VARS[ 15 ] += VARS[ 4 ];
                                                }
                                            }
                                            VARS[ 14 ] += VARS[ 3 ];
                                            if ( pathPoints[ idx ][ 0 ] == 0 ) {
                                                VARS[ 17 ] = 16;
                                            } else {
                                                VARS[ 17 ] = 10;
                                            }
                                            // A capture dive stops 86 px above the fighter and
                                            // then opens the beam in phase 3. The target moves in
                                            // by half the beam width near either edge.
                                            if ( VARS[ 19 ] == 1 ) {
                                                //go to the tractor beam position
                                                VARS[ 17 ] = 13;
                                                VARS[ 20 ] += 2;
                                                state[ 60 ] = 0;
                                                if ( VARS[ 14 ] <= 6 ) {
                                                    VARS[ 14 ] += hudRegions[ 44 ][ 3 ] / 2;
                                                }
                                                if ( VARS[ 14 ] >= state[ 15 ] - 6 - 16 ) {
                                                    VARS[ 14 ] -= hudRegions[ 44 ][ 3 ] / 2;
                                                }
                                                VARS[ 15 ] = state[ 26 ] - 86;
                                                break;
                                            }
                                            // Field 21 lets the unit fire during the attack.
                                            VARS[ 21 ] = 1;
                                            break;
                                        case 1:
                                            VARS[ 20 ]++;
                                            VARS[ 10 ] = -1;
                                            VARS[ 21 ] = 1;
                                            // Pattern 0 (spawned units) takes its path by its
                                            // leader's side.
                                            switch ( VARS[ 19 ] ) {
                                                case 0:
                                                    VARS[ 9 ] = 14 + pathPoints[ VARS[ 33 ] ][ 0 ];
                                                    break;
                                                case 2:
                                                    VARS[ 9 ] = 16 + 2 * Math.abs( random.nextInt() % 3 ) + pathPoints[ idx ][ 0 ];
                                                    if ( VARS[ 30 ] >= 0 ) {
                                                        VARS[ 9 ] = 12 + pathPoints[ idx ][ 0 ];
                                                    }
                                                    break;
                                                case 3:
                                                    VARS[ 9 ] = 8 + pathPoints[ idx ][ 0 ];
                                                    break;
                                                case 4:
                                                    VARS[ 9 ] = 8 + VARS[ 24 ];
                                                    break;
                                                case 5:
                                                    VARS[ 9 ] = 10 + pathPoints[ idx ][ 0 ];
                                                    if ( VARS[ 30 ] >= 0 ) {
                                                        VARS[ 9 ] = 12 + pathPoints[ idx ][ 0 ];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            stepAlongPath( VARS );
                                            break;
                                        case 2:
                                            VARS[ 21 ] = 0;
                                            // A spawned unit disappears once its path ends.
                                            if ( VARS[ 19 ] == 0 && VARS[ 33 ] != 0 ) {
                                                VARS[ 2 ] = -4;
                                                VARS[ 6 ] = -1;
                                                break;
                                            }
                                            // A captured fighter on its own leaves through the
                                            // bottom and stops counting as an attacker.
                                            if ( VARS[ 0 ] == 5 && VARS[ 19 ] != 4 ) {
                                                state[ 55 ]--;
                                                VARS[ 2 ] = 5;
                                                VARS[ 16 ] = -4;
                                                VARS[ 17 ] = 13;
                                                VARS[ 14 ] = VARS[ 3 ];
                                                VARS[ 15 ] = state[ 16 ];
                                                VARS[ 18 ] = -1;
                                                VARS[ 19 ] = 0;
                                                break;
                                            }
                                            // When few enemies remain, the unit keeps attacking by
                                            // restarting from the top in phase 6.
                                            if ( state[ 87 ] > 0 && state[ 27 ] == 0 ) {
                                                //keep attacking
                                                VARS[ 2 ] = 11;
                                                VARS[ 20 ] = 6;
                                                if ( VARS[ 19 ] == 5 ) {
                                                    VARS[ 10 ] = -1;
                                                    VARS[ 9 ] = pathPoints[ idx ][ 0 ] + 22;
                                                    stepAlongPath( VARS );
                                                }
                                                break;
                                            }
                                            VARS[ 2 ] = 7;
                                            VARS[ 16 ] = 12;
                                            VARS[ 17 ] = 1;
                                            VARS[ 14 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                            VARS[ 15 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                            VARS[ 18 ] = -1;
                                            VARS[ 20 ]++;
                                            // Patterns below 5 re-enter from above the screen at
                                            // their slot x.
                                            if ( VARS[ 19 ] < 5 ) {
                                                //come back from the top of the screen
                                                VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                                VARS[ 4 ] -= state[ 16 ] + 16;
                                                VARS[ 17 ] = 13;
                                            }
                                            break;
                                        case 3:
                                            //tractor beam opens
                                            VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + 13;
                                            if ( state[ 60 ] == 0 ) {
                                                state[ 59 ] = idx;
                                                VARS[ 13 ] = 27;
                                                midlet.sound.stopPlaying();
                                                Thread.yield();
                                                midlet.sound.playSound( 15, true );
                                            }
                                            VARS[ 13 ]--;
                                            // The beam grows by the remaining length divided by
                                            // the remaining frames. When the counter reaches 1 it
                                            // adds all that remains, so the beam is full before
                                            // any division by zero.
                                            state[ 60 ] += ( hudRegions[ 44 ][ 4 ] - state[ 60 ] ) / VARS[ 13 ];
                                            if ( state[ 60 ] >= hudRegions[ 44 ][ 4 ] ) {
                                                state[ 60 ] = hudRegions[ 44 ][ 4 ];
                                                VARS[ 20 ]++;
                                                VARS[ 13 ] = levelConfig[ state[ 67 ] ][ 11 ] * 100 / 55;
                                            }
                                            break;
                                        case 4:
                                            //tractor beam active
                                            VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + 13;
                                            VARS[ 13 ]--;
                                            // Catches the fighter when its x overlaps the beam's
                                            // width.
                                            if ( state[ 27 ] == 0 && state[ 25 ] <= VARS[ 3 ] + 8 + hudRegions[ 44 ][ 3 ] / 2 && state[ 25 ] + 16 >= VARS[ 3 ] + 8 - hudRegions[ 44 ][ 3 ] / 2 ) {
                                                //fighter caught
                                                state[ 27 ] = 13;
                                                state[ 51 ] = idx + 40;
                                                state[ 37 ] = -1;
                                                state[ 21 ] = -1;
                                                midlet.sound.stopPlaying();
                                                Thread.yield();
                                                midlet.sound.playSound( 18, true );
                                            }
                                            // Closes when time runs out or the fighter is waiting
                                            // or exploding, but not while a fighter is being
                                            // pulled in.
                                            if ( state[ 27 ] != 13 && ( VARS[ 13 ] <= 0 || state[ 27 ] == 8 || state[ 27 ] == -2 ) ) {
                                                VARS[ 13 ] = 27;
                                                VARS[ 20 ]++;
                                            }
                                            break;
                                        case 5:
                                            //tractor beam closes
                                            VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + 13;
                                            VARS[ 13 ]--;
                                            // Dividing by the remaining frames takes the beam to 0
                                            // when the counter reaches 1.
                                            state[ 60 ] -= state[ 60 ] / VARS[ 13 ];
                                            if ( state[ 60 ] <= 0 ) {
                                                state[ 60 ] = 0;
                                                state[ 59 ] = -1;
                                                midlet.sound.stopPlaying();
                                                VARS[ 20 ] = 2;
                                                VARS[ 16 ] = 11;
                                                // After a capture the captor holds in formation for
                                                // 54 frames, shows the captured message, restarts
                                                // the stars, and is sent next through index 101.
                                                if ( state[ 37 ] < 0 ) {
                                                    VARS[ 2 ] = 8;
                                                    VARS[ 11 ] = 54;
                                                    VARS[ 19 ] = 6;
                                                    state[ 63 ] = 13;
                                                    state[ 64 ] = 54;
                                                    state[ 21 ] = 1;
                                                    state[ 101 ] = idx + 1;
                                                    break;
                                                }
                                                VARS[ 2 ] = 5;
                                                VARS[ 17 ] = 13;
                                                VARS[ 14 ] = VARS[ 3 ];
                                                VARS[ 15 ] = state[ 16 ];
                                                VARS[ 18 ] = -1;
                                                if ( state[ 87 ] > 0 ) {
                                                    VARS[ 19 ] = 3;
                                                }
                                            }
                                            break;
                                        case 6:
                                            //restart the attack from the top
                                            VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                            VARS[ 4 ] -= state[ 16 ] + 20;
                                            VARS[ 20 ] = 0;
                                            VARS[ 12 ] = 0;
                                            VARS[ 2 ] = 6;
                                            VARS[ 16 ] = 11;
                                            VARS[ 17 ] = 13;
                                            VARS[ 14 ] = pathPoints[ idx ][ 1 ];
                                            VARS[ 15 ] = pathPoints[ idx ][ 2 ];
                                            VARS[ 18 ] = -1;
                                            if ( VARS[ 19 ] == 3 || VARS[ 19 ] == 4 ) {
                                                VARS[ 20 ]++;
                                            }
                                            if ( VARS[ 19 ] != 4 ) {
                                                midlet.sound.playSound( 14, true );
                                            }
                                            break;
                                        case 7:
                                            //spawn the two bonus enemies
                                            if ( VARS[ 31 ]-- <= 0 ) {
                                                VARS[ 31 ] = 2;
                                                if ( VARS[ 32 ] >= 2 ) {
                                                    state[ 98 ] = 2;
                                                    VARS[ 20 ] = 1;
                                                    idx--;
                                                    break;
                                                }
                                                final int spawned = 44 + VARS[ 32 ];
                                                sprites[ spawned ][ 0 ] = VARS[ 0 ];
                                                sprites[ spawned ][ 6 ] = VARS[ 6 ];
                                                sprites[ spawned ][ 3 ] = VARS[ 3 ];
                                                sprites[ spawned ][ 4 ] = VARS[ 4 ];
                                                sprites[ spawned ][ 8 ] = VARS[ 8 ];
                                                sprites[ spawned ][ 2 ] = 11;
                                                sprites[ spawned ][ 9 ] = -1;
                                                sprites[ spawned ][ 33 ] = idx;
                                                sprites[ spawned ][ 19 ] = 0;
                                                sprites[ spawned ][ 20 ] = 1;
                                                VARS[ 32 ]++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 12:
                                //turning back into the formation
                                if ( VARS[ 6 ] != spriteTable[ VARS[ 0 ] ][ 0 ] + 1 ) {
                                    VARS[ 3 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                    VARS[ 4 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                    VARS[ 6 ]++;
                                    if ( VARS[ 6 ] - spriteTable[ VARS[ 0 ] ][ 0 ] > 24 ) {
                                        VARS[ 6 ] = spriteTable[ VARS[ 0 ] ][ 0 ] + 1;
                                    }
                                    break;
                                }
                                state[ 55 ]--;
                                VARS[ 19 ] = 0;
                                VARS[ 2 ] = 0;
                                // Commanders hold in formation for the stage's hold time before
                                // they can attack again.
                                if ( VARS[ 0 ] == 0 || VARS[ 0 ] == 1 ) {
                                    VARS[ 2 ] = 8;
                                    VARS[ 16 ] = 0;
                                    VARS[ 11 ] = levelConfig[ state[ 67 ] ][ 10 ];
                                    VARS[ 24 ] = 0;
                                }
                                break;
                            case 13:
                                //captured fighter follows its captor
                                VARS[ 3 ] = sprites[ idx - 40 ][ 3 ] + 1;
                                VARS[ 4 ] = sprites[ idx - 40 ][ 4 ] + 16;
                                if ( state[ 51 ] == 0 ) {
                                    VARS[ 2 ] = 5;
                                    VARS[ 8 ] = 3;
                                    VARS[ 16 ] = 0;
                                    VARS[ 17 ] = 0;
                                    VARS[ 3 ] = sprites[ idx - 40 ][ 3 ];
                                    VARS[ 14 ] = pathPoints[ idx ][ 1 + 2 * state[ 91 ] ] + state[ 93 ];
                                    VARS[ 15 ] = pathPoints[ idx ][ 2 + 2 * state[ 91 ] ];
                                    VARS[ 18 ] = -1;
                                }
                                break;
                            case 14:
                                //challenging stage path
                                if ( !stepAlongPath( VARS ) ) {
                                    VARS[ 2 ] = -5;
                                    VARS[ 6 ] = -1;
                                    if ( state[ 100 ] > 0 ) {
                                        state[ 100 ]--;
                                        if ( state[ 100 ] <= 0 ) {
                                            state[ 2 ] = -6;
                                            state[ 62 ] = state[ 99 ];
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                //enemy shots
                for ( int idx = 0; idx < enemyShots.length; idx++ ) {
                    if ( enemyShots[ idx ][ 1 ] >= 0 ) {
                        // A shot with no steps left is freed.
                        if ( enemyShots[ idx ][ 2 ] <= 0 ) {
                            enemyShots[ idx ][ 1 ] = -1;
                        } else if ( state[ 27 ] == 0 && enemyShots[ idx ][ 1 ] + 5 >= state[ 26 ] + 6 && enemyShots[ idx ][ 1 ] <= state[ 26 ] + 16 - 3 && enemyShots[ idx ][ 0 ] >= state[ 25 ] + 2 && enemyShots[ idx ][ 0 ] + 3 <= state[ 25 ] + state[ 38 ] - 2 ) {
                            //fighter hit
                            if ( state[ 25 ] + 15 > enemyShots[ idx ][ 0 ] ) {
                                state[ 27 ] = -3;
                            } else {
                                sprites[ state[ 37 ] ][ 2 ] = -3;
                            }
                            enemyShots[ idx ][ 1 ] = -1;
                        } else {
                            // Moves sideways once every field 3 steps: the remaining distance
                            // divided by the remaining steps, capped at 5 px and at least 1 px.
                            if ( enemyShots[ idx ][ 2 ] % enemyShots[ idx ][ 3 ] == 0 ) {
                                final int dgX = enemyShots[ idx ][ 4 ] - enemyShots[ idx ][ 0 ];
                                if ( Math.abs( dgX / enemyShots[ idx ][ 2 ] ) > 5 ) {
                                    if ( dgX < 0 ) {
                                        enemyShots[ idx ][ 0 ] -= 5;
                                    } else {
                                        enemyShots[ idx ][ 0 ] += 5;
                                    }
                                } else {
                                    enemyShots[ idx ][ 0 ] += dgX / enemyShots[ idx ][ 2 ];
                                    if ( dgX / enemyShots[ idx ][ 2 ] == 0 ) {
                                        if ( dgX < 0 ) {
                                            enemyShots[ idx ][ 0 ]--;
                                        } else {
                                            enemyShots[ idx ][ 0 ]++;
                                        }
                                    }
                                }
                            }
                            enemyShots[ idx ][ 1 ] += 5;
                            enemyShots[ idx ][ 2 ]--;
                        }
                    }
                }

                //few enemies left
                if ( state[ 97 ] < levelConfig[ state[ 67 ] ][ 12 ] && state[ 58 ] == 0 ) {
                    // Stage clear: none alive, attack phase, no attacker left. Every fourth stage
                    // count goes to the challenging result.
                    if ( state[ 97 ] <= 0 && state[ 2 ] == -1 && state[ 55 ] <= 0 ) {
                        //stage cleared
                        state[ 2 ] = -6;
                        state[ 62 ] = 36;
                        state[ 3 ] = -7;
                        if ( ( state[ 66 ] + 4 ) % 4 == 3 ) {
                            state[ 3 ] = -10;
                            state[ 95 ] = -1;
                        }
                    }
                    state[ 87 ] = 1;
                    // With exactly one enemy left, enemy fire locks once 256 shots have been fired
                    // this stage.
                    if ( state[ 97 ] == 1 ) {
                        if ( state[ 103 ] >= 256 ) {
                            state[ 102 ] = 1;
                        }
                    } else {
                        state[ 103 ] = 0;
                    }
                } else {
                    // All 8 units of a challenging group were hit. For example a setting of 10
                    // pays 1000 points and shows frame 40.
                    if ( state[ 85 ] == 8 ) {
                        //whole challenging group destroyed
                        state[ 85 ] = 0;
                        int popup = -1;
                        do {
                            popup++;
                        } while ( popup < explosions.length && explosions[ popup ][ 0 ] > 0 );
                        explosions[ popup ][ 0 ] = 36;
                        explosions[ popup ][ 2 ] = ( short ) sprites[ state[ 86 ] ][ 3 ];
                        explosions[ popup ][ 3 ] = ( short ) sprites[ state[ 86 ] ][ 4 ];
                        switch ( levelConfig[ state[ 67 ] ][ 16 ] ) {
                            case 10:
                                explosions[ popup ][ 1 ] = 40;
                                break;
                            case 15:
                                explosions[ popup ][ 1 ] = 41;
                                break;
                            case 20:
                                explosions[ popup ][ 1 ] = 42;
                                break;
                            case 30:
                                explosions[ popup ][ 1 ] = 43;
                                break;
                            default:
                                break;
                        }
                        state[ 39 ] += 100 * levelConfig[ state[ 67 ] ][ 16 ];
                    }
                    // The shot limit per attack comes from columns 0 to 3 by live count. For
                    // example 40 alive reads column 3, and 1 to 10 read column 0.
                    state[ 89 ] = levelConfig[ state[ 67 ] ][ ( state[ 97 ] - 1 ) / 10 ];
                    state[ 87 ] = 0;
                }
                drawOverlay( g, 4 );
            }
            // Soft keys are drawn in screen coordinates, outside the play-area translation.
            g.translate( -g.getTranslateX(), -g.getTranslateY() );
            drawSoftKeys( g );
        }

        /**
         * Draw a region of the HUD table.
         *
         */
        private void drawFrame( Graphics g, int idx, int x, int y ) {
            // Exceptions are swallowed, so an out-of-range index or region draws nothing.
            try {
                g.drawRegion( images[ hudRegions[ idx ][ 0 ] ], hudRegions[ idx ][ 1 ], hudRegions[ idx ][ 2 ], hudRegions[ idx ][ 3 ], hudRegions[ idx ][ 4 ], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
            } catch ( Exception e ) {
            }
        }

        /**
         * Draw small sprite graphic (16x16).
         *
         */
        private void drawSmallIcon( Graphics g, int idx, int x, int y ) {
            try {
                // Same as drawFrame, with the size fixed at 16x16.
                g.drawRegion( images[ iconRegions[ idx ][ 0 ] ], iconRegions[ idx ][ 1 ], iconRegions[ idx ][ 2 ], 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
            } catch ( Exception e ) {
            }
        }

        /**
         * Draw number (using small frame graphics).
         *
         */
        private void drawNumber( Graphics g, int value, int idx, int x, int y, boolean zeroMode, boolean rightMode ) {
            try {
                // Draws digits right to left from x. The idx frame is digit 0 and the next nine
                // frames follow it.
                int digitsMax = 12;
                int zeroFill = digitsMax;

                // zeroMode draws at least two digits, so 5 shows "05". Without it, 0 draws
                // nothing.
                if ( zeroMode ) {
                    zeroFill--;
                }
                // rightMode treats x as the left edge. For example a three-digit value starts its
                // last digit 16 px further right.
                if ( rightMode ) {
                    x = x + ( String.valueOf( value ).length() - 1 ) * 8;
                }
                for ( int i = digitsMax; i >= 0; i-- ) {
                    if ( value == 0 && i < zeroFill ) {
                        break;
                    }
                    drawFrame( g, idx + value % 10, x, y );
                    value = value / 10;
                    x = x - 8;
                }
            } catch ( Exception e ) {
            }
        }

        /**
         * Draw overlay graphics.
         * <br>-1:background starfield
         * <br> 0:loading information
         * <br> 1:title information
         * <br> 2:error information
         * <br> 3:sound icon
         * <br> 4:game area
         * <br> 5:score and counters
         * <br> 6:manual
         * <br> 7:menu
         * <br> 9:splash screen
         *
         */
        private void drawOverlay( Graphics g, int type ) {
            try {
                final int fh = state[ 6 ];
                final int dw = g.getClipWidth();
                final int dh = g.getClipHeight();
                final int cx = dw >> 1;
                switch ( type ) {
                    case -1: {
                        //scrolling stars
                        if ( state[ 2 ] != 0 ) {
                            if ( state[ 21 ] > 0 ) {
                                state[ 20 ] += 2;
                            }
                            if ( state[ 21 ] < 0 ) {
                                state[ 20 ] -= 2;
                            }
                        }
                        state[ 22 ] += 2; //twinkling
                        //
                        int ox = 0;
                        int oy = 0;
                        if ( state[ 2 ] == 1 ) {
                            //center on the title screen
                            if ( dw > state[ 15 ] ) {
                                ox = ( ( dw - state[ 15 ] ) >> 1 );
                            }
                            if ( dh > state[ 16 ] ) {
                                oy = ( ( dh - state[ 16 ] ) >> 1 );
                            }
                        }
                        for ( int a = 0; a < stars.length; a++ ) {
                            // Each star shows on alternate halves of an 8-count cycle chosen by
                            // its x parity, so half twinkle out while the others show.
                            if ( ( ( stars[ a ][ 0 ] & 0x1 ) != 0 && ( ( stars[ a ][ 1 ] + state[ 22 ] ) & 0x8 ) != 0 ) || ( ( stars[ a ][ 0 ] & 0x1 ) == 0 && ( ( stars[ a ][ 1 ] + state[ 22 ] ) & 0x8 ) == 0 ) ) {
                                int y = ( stars[ a ][ 1 ] + state[ 20 ] ) % state[ 16 ];
                                g.setColor( stars[ a ][ 2 ] );
                                g.drawLine( stars[ a ][ 0 ] + ox, y + oy, stars[ a ][ 0 ] + ox, y + oy );
                            }
                        }
                        break;
                    }
                    case 0: {
                        //progress bar
                        final int BARWIDTH = 180;
                        final int BARHEIGHT = 20;
                        final int bx = ( dw - BARWIDTH ) >> 1;
                        final int by = ( dh >> 1 ) - ( BARHEIGHT >> 1 );

                        //draw background
                        g.setColor( 0x202020 );
                        g.fillRect( bx, by, BARWIDTH, BARHEIGHT );

                        //draw frame
                        g.setColor( 0xFFFFFF );
                        g.drawRect( bx, by, BARWIDTH, BARHEIGHT );

                        //draw fill
                        g.fillRect( bx, by, ( BARWIDTH * state[ 11 ] ) / 100, BARHEIGHT );

                        //draw string once the language is loaded: FIRE on the language menu
                        //shows this screen before run() loads it
                        if ( midlet.strings != null ) {
                            // Needed because the language menu can show this screen before strings
                            // exist.
                            g.drawString( midlet.strings.loading, cx, by - BARHEIGHT, Graphics.HCENTER | Graphics.BOTTOM );
                        }
                        break;
                    }
                    case 1: {
                        //title logo
                        drawFrame( g, 9, ( dw - hudRegions[ 9 ][ 3 ] ) / 2, 30 );
                        drawFrame( g, 10, ( dw - hudRegions[ 10 ][ 3 ] ) / 2, dh - 20 );
                        if ( state[ 2 ] == 1 ) {
                            drawOverlay( g, 5 );
                        }

                        //display copyright notice
                        g.setColor( 0xFFFFFF );
                        g.setFont( smallFont );
                        // The two small-font text lines are drawn upward from above the bottom
                        // logo.
                        int ty = ( dh - 20 ) - smallFont.getHeight();
                        g.drawString( "ALL RIGHTS RESERVED.", cx, ty, Graphics.HCENTER | Graphics.TOP );
                        g.drawString( "\u00A91981-2005 ORBIT ARCADE CO.", cx, ty - smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP );
                        g.setFont( defaultFont );

                        //display sound-on/sound-off message
                        ty = 60 + hudRegions[ 9 ][ 4 ];
                        if ( getSaveData()[ 1 ] == 0 ) {
                            g.drawString( midlet.strings.soundOn, cx, ty, Graphics.HCENTER | Graphics.TOP );
                        } else {
                            g.drawString( midlet.strings.soundOff, cx, ty, Graphics.HCENTER | Graphics.TOP );
                        }

                        //display blinking press-center message
                        if ( state[ 64 ] >= 9 ) {
                            int py = ( dh - 20 - 2 * smallFont.getHeight() + ty ) / 2;
                            g.setColor( 0x00FFFF );
                            g.drawString( midlet.strings.pressCenter, cx, py, Graphics.HCENTER | Graphics.TOP );
                        }
                        state[ 64 ]--;
                        if ( state[ 64 ] <= 0 ) {
                            state[ 64 ] = 18;
                        }

                        if ( state[ 65 ] > 0 ) {
                            g.setColor( 0xFFFFFF );
                            g.drawString( String.valueOf( state[ 66 ] + 1 ), 2, dh - fh, Graphics.LEFT | Graphics.BASELINE );
                        }
                        break;
                    }
                    case 2: {
                        //error output
                        final int ERROR_KIND = state[ 5 ] / 10000 * 10000;
                        final int MARGIN = 10;

                        g.setColor( 0xFFFFFF );
                        String errorString = "ERROR " + state[ 5 ];

                        //display title
                        int textY = MARGIN + state[ 7 ];
                        g.drawString( errorString, dw >> 1, MARGIN + state[ 7 ], Graphics.HCENTER | Graphics.BASELINE );
                        textY = textY + fh;
                        g.drawLine( MARGIN, textY, dw - MARGIN, textY );

                        //display error body
                        textY = textY + fh;
                        switch ( ERROR_KIND ) {
                            case 10000:
                                g.drawString( "data loading error", dw >> 1, textY + fh, Graphics.HCENTER | Graphics.BASELINE );
                                break;
                            case 30000:
                            case 50000: {
                                //exception text, shifted left by one screen width per line
                                int loop = Font.getDefaultFont().stringWidth( errorText ) / dw;
                                int lx = 0;
                                do {
                                    g.drawString( errorText, lx, textY, Graphics.LEFT | Graphics.BASELINE );
                                    textY += fh;
                                    lx -= dw;
                                } while ( loop-- > 0 );
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 3:
                        if ( getSaveData()[ 1 ] == 0 ) {
                            //sound icon
                            drawFrame( g, 47, dw - hudRegions[ 47 ][ 3 ], 0 );
                        }
                        break;
                    case 4: {
                        //game area
                        drawOverlay( g, -1 );
                        //clear status area
                        g.setColor( 0x000000 );
                        // Clears the 16 px status row where lives and badges are drawn.
                        g.fillRect( 0, state[ 16 ] - 16, state[ 15 ], 16 );
                        if ( state[ 2 ] != 0 ) {
                            //draw enemy shots
                            for ( int a = 0; a < enemyShots.length; a++ ) {
                                if ( enemyShots[ a ][ 1 ] >= 0 ) {
                                    drawFrame( g, 0, enemyShots[ a ][ 0 ], enemyShots[ a ][ 1 ] );
                                }
                            }
                            //draw player shots
                            for ( int a = 31; a <= 34; a = a + 3 ) {
                                if ( state[ a + 2 ] >= 0 ) {
                                    // Shot frames 1 to 8 match directions 0 to 7. A doubled
                                    // fighter's upward shot gets a twin 15 px to the right.
                                    drawFrame( g, 1 + state[ a + 2 ], state[ a ], state[ a + 1 ] );
                                    if ( state[ a + 2 ] == 0 && state[ 38 ] > 16 ) {
                                        drawFrame( g, 1, state[ a ] + 15, state[ a + 1 ] );
                                    }
                                }
                            }
                            //draw explosions and score popups
                            for ( int a = 0; a < explosions.length; a++ ) {
                                if ( explosions[ a ][ 0 ] >= 0 ) {
                                    // Popup timers count down here, while drawing, so they run
                                    // only while the game area is drawn.
                                    explosions[ a ][ 0 ]--;
                                    drawFrame( g, explosions[ a ][ 1 ], explosions[ a ][ 2 ], explosions[ a ][ 3 ] );
                                }
                            }
                            //draw fighter
                            if ( state[ 46 ] != 4 && state[ 46 ] != 5 ) {
                                drawFrame( g, state[ 30 ], state[ 25 ], state[ 26 ] );
                            } else {
                                drawSmallIcon( g, state[ 30 ], state[ 25 ], state[ 26 ] );
                            }
                            if ( state[ 59 ] >= 0 ) {
                                //tractor beam
                                final int[] spriteVars = sprites[ state[ 59 ] ];
                                // Cycles beam frames 44 to 46 with the frame counter and clips
                                // each frame to the beam's current length.
                                final int beamFrame = 44 + ( state[ 1 ] % 3 );
                                g.drawRegion( images[ hudRegions[ beamFrame ][ 0 ] ], hudRegions[ beamFrame ][ 1 ], hudRegions[ beamFrame ][ 2 ], hudRegions[ beamFrame ][ 3 ], state[ 60 ], Sprite.TRANS_NONE, spriteVars[ 3 ] + 8 - hudRegions[ 44 ][ 3 ] / 2, spriteVars[ 4 ] + 16 - 1, Graphics.TOP | Graphics.LEFT );
                            }
                            //draw sprites
                            for ( int i2 = 63; i2 >= 0; i2-- ) {
                                final int[] spriteVars = sprites[ i2 ];
                                if ( spriteVars[ 7 ] > 0 && spriteVars[ 6 ] >= 0 ) {
                                    if ( spriteVars[ 2 ] == -2 ) {
                                        drawFrame( g, spriteVars[ 6 ], spriteVars[ 3 ], spriteVars[ 4 ] );
                                    } else {
                                        drawSmallIcon( g, spriteVars[ 6 ], spriteVars[ 3 ], spriteVars[ 4 ] );
                                    }
                                }
                                spriteVars[ 7 ] = 0;
                            }
                        }

                        if ( state[ 2 ] == 0 ) {
                            //pause box
                            g.setColor( 0x000000 );
                            g.fillRect( state[ 15 ] / 6, state[ 16 ] / 6, ( state[ 15 ] * 2 ) / 3, ( state[ 16 ] * 2 ) / 3 );
                            g.setColor( 0x80C8FF );
                            g.drawRect( state[ 15 ] / 6, state[ 16 ] / 6, ( state[ 15 ] * 2 ) / 3, ( state[ 16 ] * 2 ) / 3 );
                        } else if ( state[ 64 ] >= 0 ) {
                            //display information strings
                            state[ 64 ]--;

                            int j = ( 290 - state[ 16 ] ) / 2;
                            int left;
                            switch ( state[ 63 ] ) {
                                case -10:
                                    //challenging stage result
                                    if ( state[ 84 ] == 40 ) {
                                        //perfect
                                        switch ( state[ 95 ] ) {
                                            case 0:
                                                drawFrame( g, 51, ( state[ 15 ] - 144 ) / 2, 145 - j );
                                                break;
                                            case 3:
                                                left = ( state[ 15 ] - 184 ) / 2;
                                                drawFrame( g, 66, left, 169 - j );
                                                drawFrame( g, 59, left + 64, 169 - j );
                                                drawNumber( g, 10000, 74, left + 112, 169 - j, false, true );
                                                drawFrame( g, 67, left + 160, 169 - j );
                                            case 2:
                                                if ( state[ 95 ] == 2 && state[ 64 ] / 4 % 2 == 1 || state[ 95 ] > 2 ) {
                                                    drawFrame( g, 68, ( state[ 15 ] - 72 ) / 2, 121 - j );
                                                }
                                            case 1:
                                                left = ( state[ 15 ] - 144 ) / 2;
                                                drawFrame( g, 88, left + 128, 145 - j );
                                                drawFrame( g, 84, left + 136, 145 - j );
                                                drawFrame( g, 51, ( state[ 15 ] - 144 ) / 2, 145 - j );
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch ( state[ 95 ] ) {
                                            case 0:
                                                drawFrame( g, 51, ( state[ 15 ] - 144 ) / 2, 145 - j );
                                                break;
                                            case 3:
                                                drawNumber( g, state[ 85 ], 84, ( state[ 15 ] - 88 ) / 2 + 56, 169 - j, false, true );
                                            case 2:
                                                drawFrame( g, 58, ( state[ 15 ] - 88 ) / 2, 169 - j );
                                            case 1:
                                                drawNumber( g, state[ 84 ], 84, ( state[ 15 ] - 144 ) / 2 + 128, 145 - j, false, true );
                                                drawFrame( g, 51, ( state[ 15 ] - 144 ) / 2, 145 - j );
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if ( state[ 64 ] % 36 == 0 ) {
                                        state[ 95 ]++;
                                        // The bonus joins the score once, at step 3.
                                        if ( state[ 95 ] == 3 ) {
                                            state[ 39 ] += state[ 85 ];
                                        }
                                    }
                                    break;
                                case -8:
                                    //GAME OVER
                                    drawFrame( g, 64, ( state[ 15 ] - 72 ) / 2, 145 - j );
                                    break;
                                case -6:
                                    // READY shows in the first part of the wait, the stage number
                                    // after it.
                                    if ( state[ 64 ] > 54 ) {
                                        //READY msg
                                        left = ( state[ 15 ] - 64 ) / 2;
                                        drawFrame( g, 62, left, 145 - j );
                                        drawFrame( g, 85, left + 56, 145 - j );
                                        break;
                                    }
                                    //stage number
                                    left = ( state[ 15 ] - ( 48 + String.valueOf( state[ 66 ] ).length() * 8 ) ) / 2;
                                    drawFrame( g, 63, left, 145 - j );
                                    drawNumber( g, state[ 66 ], 84, left + 48, 145 - j, false, true );
                                    break;
                                case -3:
                                    left = ( state[ 15 ] - 136 ) / 2;
                                    drawFrame( g, 57, left, 145 - j );
                                    drawFrame( g, 63, left + 96, 145 - j );
                                    break;
                                case -2:
                                    if ( state[ 66 ] == 1 ) {
                                        //READY msg
                                        left = ( state[ 15 ] - 64 ) / 2;
                                        drawFrame( g, 62, left, 129 - j );
                                        drawFrame( g, 85, left + 56, 129 - j );
                                    }
                                    //stage number
                                    left = ( state[ 15 ] - ( 48 + String.valueOf( state[ 66 ] ).length() * 8 ) ) / 2;
                                    drawFrame( g, 63, left, 145 - j );
                                    drawNumber( g, state[ 66 ], 84, left + 48, 145 - j, false, true );
                                    break;
                                case 13:
                                    //fighter captured message
                                    if ( 290 > state[ 16 ] ) {
                                        j = 153 - ( state[ 24 ] - 86 - 16 );
                                    }
                                    drawFrame( g, 49, ( state[ 15 ] - 128 ) / 2, 153 - j );
                                    if ( state[ 64 ] == 0 ) {
                                        midlet.sound.playSound( 7, true );
                                    }
                                    break;
                                case 15:
                                    drawFrame( g, 61, ( state[ 15 ] - 40 ) / 2, 153 - j );
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawOverlay( g, 5 );
                        break;
                    }
                    case 5: {
                        //extra fighter at 20000 and every 70000 points
                        int s2 = state[ 39 ];
                        final int sx2 = state[ 40 ];
                        // An extra fighter comes when the score first reaches 20000 and at each
                        // new multiple of 70000. For example 69000 to 71000 gives one.
                        if ( s2 >= 20000 && sx2 < 20000 || s2 / 70000 > 0 && sx2 / 70000 < s2 / 70000 ) {
                            state[ 40 ] = s2;
                            state[ 42 ]++;
                            midlet.sound.playSound( 17, true );
                        }

                        //display score
                        drawFrame( g, 11, 17, 1 );
                        s2 = 41;
                        // Digits run right to left from x, so seven-digit scores need the start 16
                        // px further right.
                        if ( state[ 39 ] >= 1000000 ) {
                            s2 = s2 + 16;
                        }
                        drawNumber( g, state[ 39 ], 12, s2, 9, true, false );
                        //display hiscore
                        if ( state[ 37 ] >= 0 || dh == 290 ) {
                            drawFrame( g, 71, ( dw - 80 ) / 2, 1 );
                            if ( state[ 41 ] > state[ 39 ] ) {
                                drawNumber( g, state[ 41 ], 12, 129, 9, true, false );
                            } else {
                                drawNumber( g, state[ 39 ], 12, 129, 9, true, false );
                            }
                        }

                        drawOverlay( g, 3 );

                        //draw stage badges
                        s2 = dw - 8 * bonusIcons.length;
                        for ( int c = 0; c < state[ 68 ]; c++ ) {
                            if ( bonusIcons[ c ] > 0 ) {
                                drawFrame( g, bonusIcons[ c ], s2, dh - 16 );
                            }
                            s2 = s2 + 8;
                        }

                        //display remaining fighters
                        s2 = 1;
                        // At most five reserve icons are shown.
                        for ( int c = 0; c < state[ 42 ] && c < 5; c++ ) {
                            drawSmallIcon( g, spriteTable[ 4 ][ 0 ], s2, dh - 16 );
                            s2 = s2 + 16;
                        }
                        break;
                    }
                    case 6: {
                        //help text; lines starting with %C% are centered
                        g.setColor( 0xFFFFFF );
                        final String[] HELP_TEXT = midlet.strings.helpText[ helpPage ];
                        final String C_MARK = "%C%";

                        int j = 0;
                        while ( true ) {
                            // Draws lines from scrollOffset until the screen holds one line less
                            // than fits, or the text ends. A line with the %C% marker is centered
                            // without it.
                            if ( j >= dh / fh - 1 ) {
                                break;
                            }
                            String currentLine = HELP_TEXT[ scrollOffset + j ];
                            if ( currentLine.indexOf( C_MARK ) == 0 ) {
                                g.drawString( currentLine.substring( C_MARK.length() ), cx, fh + ( fh >> 1 ) + j * fh, Graphics.HCENTER | Graphics.BOTTOM );
                            } else {
                                g.drawString( currentLine, 2, fh + ( fh >> 1 ) + j * fh, Graphics.LEFT | Graphics.BOTTOM );
                            }
                            if ( scrollOffset + j + 1 >= HELP_TEXT.length ) {
                                break;
                            }
                            j++;
                        }
                        break;
                    }
                    case 7: {
                        //menu
                        String[] menuItems = midlet.menuItems[ midlet.menuId ];

                        // Menus are centered vertically. The confirmation menu puts its text at
                        // one fifth and its choices at three fifths of the height.
                        int fy = midlet.menuId == 2 ? dh / 5 : ( dh - ( ( menuItems.length + 1 ) * fh + 8 + ( menuItems.length - 1 ) * 6 ) ) / 2;

                        //heading lines
                        g.setColor( 0xFFFFFF );
                        if ( midlet.menuHints[ midlet.menuId ][ 0 ].length() > 0 ) {
                            g.drawString( midlet.menuHints[ midlet.menuId ][ 0 ], cx, fy, Graphics.HCENTER | Graphics.TOP );
                        }
                        fy = fy + ( fh + 8 );
                        for ( int i = 1; i < midlet.menuHints[ midlet.menuId ].length; i++ ) {
                            g.drawString( midlet.menuHints[ midlet.menuId ][ i ], cx, fy, Graphics.HCENTER | Graphics.TOP );
                            fy = fy + ( fh + 6 );
                        }

                        //yes/no choice sits lower
                        if ( midlet.menuId == 2 ) {
                            fy = dh * 3 / 5;
                        }

                        int menuSelX = dw - midlet.menuWidths[ midlet.menuId ] >> 1;
                        int cursorY = 0;

                        g.setFont( midlet.menuFonts[ midlet.menuId ] );
                        if ( midlet.menuFonts[ midlet.menuId ] != defaultFont ) {
                            //smaller font needs repositioning
                            fy += ( fh - midlet.menuFonts[ midlet.menuId ].getHeight() ) / 2;
                        }

                        for ( int i = 0; i < menuItems.length; i++ ) {
                            // Disabled main-menu items are left blank but keep their space, so
                            // cursor indexes stay aligned.
                            if ( midlet.menuId != 0 || midlet.itemEnabled[ i ] ) {
                                g.drawString( menuItems[ i ], cx, fy, Graphics.HCENTER | Graphics.TOP );
                            }
                            if ( midlet.menuCursor == i ) {
                                cursorY = fy - 3;
                            }
                            fy = fy + ( fh + 6 );
                        }

                        g.setFont( defaultFont );
                        // A cursorY of 0 means no item is selected, so no box is drawn.
                        if ( cursorY != 0 ) {
                            if ( midlet.menuFonts[ midlet.menuId ] != defaultFont ) {
                                cursorY -= ( fh - midlet.menuFonts[ midlet.menuId ].getHeight() ) / 2;
                            }
                            g.drawRect( menuSelX, cursorY, midlet.menuWidths[ midlet.menuId ], fh + 6 );
                        }
                        break;
                    }
                    case 9: {
                        //splash screen
                        final int splashX = cx + 8 - ( splashImage.getWidth() >> 1 );
                        final int splashY = ( dh - splashImage.getHeight() ) >> 1;

                        //white background band
                        g.setColor( 0xFFFFFF );
                        g.fillRect( 0, splashY, dw, splashImage.getHeight() );

                        //draw logo
                        g.drawImage( splashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT );
                        break;
                    }
                    default:
                        break;
                }
            } catch ( Exception exc ) {
                // The code records the overlay type and the phase. setError keeps only the first
                // error.
                setError( 50000 + 1000 * type + state[ 2 ] );
                errorText = exc.toString();
            }
        }

        /**
         * Move a sprite along its enemy path; returns false at the end of the path.
         *
         */
        private boolean stepAlongPath( final int[] vars ) {
            // Moves vars[8] steps along path slot vars[9], starting at index vars[10] (-1 means
            // the start). At the end it sets -1 and returns false after moving. A slot below 0
            // returns false at once.
            int steps = vars[ 8 ];

            if ( vars[ 9 ] < 0 ) {
                return false;
            }

            if ( vars[ 10 ] < 0 ) {
                vars[ 10 ] = 0;
            }

            while ( steps-- > 0 ) {
                vars[ 3 ] += enemyMoves[ vars[ 9 ] ][ vars[ 10 ] ][ 0 ];
                vars[ 4 ] += enemyMoves[ vars[ 9 ] ][ vars[ 10 ] ][ 1 ];

                if ( ++vars[ 10 ] >= enemyMoves[ vars[ 9 ] ].length ) {
                    vars[ 10 ] = -1;
                    return false;
                }
            }

            // The frame is the kind's base plus the direction of the next step.
            vars[ 6 ] = spriteTable[ vars[ 0 ] ][ 0 ] + enemyMoves[ vars[ 9 ] ][ vars[ 10 ] ][ 2 ];
            return true;
        }

        /**
         * Computes the spline midpoint between b and c; adds it to the path
         * when it lies far enough from b. Returns that distance.
         *
         */
        private int addCurveSegments( final Vector paths, final int a_x, final int a_y, final int b_x, final int b_y, final int c_x, final int c_y, final int d_x, final int d_y, final int a_degree, final int b_degree ) {
            final int PIXDIST = 512;
            //weights -1/16, 9/16, 9/16, -1/16
            final int rx = ( a_x * -625 + b_x * 5625 + c_x * 5625 + d_x * -625 ) / 10000;
            final int ry = ( a_y * -625 + b_y * 5625 + c_y * 5625 + d_y * -625 ) / 10000;
            int rd;

            //average of the two directions
            if ( Math.abs( a_degree - b_degree ) <= 12 ) {
                rd = ( a_degree + ( b_degree - a_degree ) / 2 ) % 25;
            } else {
                if ( a_degree - b_degree >= 0 ) {
                    rd = ( a_degree + ( ( ( b_degree + 12 ) % 24 - ( a_degree + 12 ) % 24 ) / 2 ) ) % 25;
                } else {
                    rd = ( b_degree - ( ( ( b_degree + 12 ) % 24 - ( a_degree + 12 ) % 24 ) / 2 ) ) % 25;
                }
            }

            //calculate max distance
            int dist = Math.abs( b_x - rx );
            if ( dist < Math.abs( b_y - ry ) ) {
                dist = Math.abs( b_y - ry );
            }

            if ( dist >= ( state[ 75 ] * PIXDIST ) ) {
                paths.addElement( new int[]{ rx, ry, rd } );
            }

            return dist;
        }

        public int toGameAction( int keyCode ) {
            // '#', '*', '7' and '9' return their character codes, which differ from the small
            // Canvas action values, so the switch cases can match them.
            switch ( keyCode ) {
                case '#':
                case '*':
                case '7':
                case '9':
                    return keyCode;
                case '0':
                    return Canvas.FIRE;
                case '4':
                    return Canvas.LEFT;
                case '6':
                    return Canvas.RIGHT;
                default:
                    return getGameAction( keyCode );
            }
        }

        public void keyPressed( int keyCode ) {
            try {
                // Raw codes -6 and -7 trigger the left and right soft keys. An empty list throws
                // and is ignored.
                if ( keyCode == -6 ) {
                    handleCommand( ( Command ) commandList.firstElement(), null );
                    return;
                }
                if ( commandList.size() > 1 && keyCode == -7 ) {
                    handleCommand( ( Command ) commandList.lastElement(), null );
                    return;
                }
            } catch ( NoSuchElementException nse ) {
            }
            switch ( toGameAction( keyCode ) ) {
                case Canvas.UP:
                    switch ( state[ 2 ] ) {
                        case 0:
                        case 6:
                            --midlet.menuCursor;
                            if ( midlet.menuCursor < 0 ) {
                                midlet.menuCursor = midlet.menuItems[ midlet.menuId ].length - 1;
                            }
                            //option cursor skips past items that are not enabled
                            while ( midlet.menuId == 0 && !midlet.itemEnabled[ midlet.menuCursor ] ) {
                                --midlet.menuCursor;
                            }
                            //
                            repaint();
                            break;
                        case 5:
                            //instructions
                            scrollList( keyCode );
                            break;
                        default:
                            break;
                    }
                    break;
                case Canvas.LEFT:
                    keyState |= ( 1 << 0 );
                    break;
                case Canvas.RIGHT:
                    keyState |= ( 1 << 1 );
                    break;
                case Canvas.DOWN:
                    switch ( state[ 2 ] ) {
                        case 0:
                        case 6:
                            ++midlet.menuCursor;
                            if ( midlet.menuCursor >= midlet.menuItems[ midlet.menuId ].length ) {
                                midlet.menuCursor = 0;
                            }
                            //option cursor skips past items that are not enabled
                            while ( midlet.menuId == 0 && !midlet.itemEnabled[ midlet.menuCursor ] ) {
                                ++midlet.menuCursor;
                            }
                            //
                            repaint();
                            break;
                        case 5:
                            //instructions
                            scrollList( keyCode );
                            break;
                        default:
                            break;
                    }
                    break;
                case Canvas.FIRE:
                    switch ( state[ 2 ] ) {
                        case 0:
                            // Pause menu: 0 resumes the stored phase, 1 opens the main menu with
                            // Start disabled.
                            switch ( midlet.menuCursor ) {
                                case 0:
                                    //return to the game
                                    state[ 2 ] = state[ 4 ];
                                    setSoftKeys( 6, 2 );
                                    keyState = 0;
                                    midlet.sound.resume();
                                    break;
                                case 1:
                                    //open the main menu
                                    midlet.itemEnabled[ 3 ] = false;
                                    midlet.menuId = 0;
                                    state[ 2 ] = 6;
                                    setSoftKeys( 4, 0 );
                                    break;
                                default:
                                    break;
                            }
                            midlet.menuCursor = 0;
                            return;
                        case 6:
                            switch ( midlet.menuId ) {
                                case 0:
                                    switch ( midlet.menuCursor ) {
                                        case 0:
                                            //Help Commands
                                            scrollOffset = 0;
                                            helpPage = 0;
                                            state[ 2 ] = 5;
                                            setSoftKeys( 4, 0 );
                                            break;
                                        case 1:
                                            //Help Rules
                                            scrollOffset = 0;
                                            helpPage = 1;
                                            state[ 2 ] = 5;
                                            setSoftKeys( 4, 0 );
                                            break;
                                        case 2:
                                            //About
                                            scrollOffset = 0;
                                            helpPage = 2;
                                            state[ 2 ] = 5;
                                            setSoftKeys( 4, 0 );
                                            break;
                                        case 3:
                                            startGame();
                                            break;
                                        case 4:
                                            //quit
                                            midlet.notifyDestroyed();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    if ( midlet.menuCursor == 0 ) {
                                        //back to the title
                                        if ( state[ 4 ] != -8 && state[ 4 ] != 2 ) {
                                            state[ 39 ] = 0;
                                        }
                                        state[ 2 ] = 1;
                                        state[ 66 ] = 0;
                                        state[ 42 ] = 0;
                                        state[ 37 ] = 0;
                                        setSoftKeys( 1, 5 );
                                        midlet.sound.release();
                                        break;
                                    }
                                    //back to the pause menu
                                    state[ 2 ] = 0;
                                    midlet.menuId = 1;
                                    setSoftKeys( 6, 3 );
                                    break;
                                case 3:
                                    //language chosen
                                    state[ 2 ] = 3;
                                    // Ends the language wait in run, which saves this index.
                                    galaga.getSaveData()[ 8 ] = ( byte ) midlet.menuCursor;
                                    break;
                                default:
                                    break;
                            }
                            midlet.menuCursor = 0;
                            return;
                        case 7:
                            // Ends the splash wait.
                            state[ 62 ] = 0;
                            return;
                        default:
                            // In play the fire bit is set and a shot is requested.
                            keyState |= ( 1 << 4 );
                            if ( state[ 2 ] < 0 ) {
                                state[ 45 ] = 1;
                            }
                            break;
                    }
                    break;
                case '*':
                    //toggle sound
                    if ( state[ 2 ] != 3 && state[ 2 ] != 4 && midlet.sound != null ) {
                        keyState |= ( 1 << 5 );
                        getSaveData()[ 1 ] ^= 1;
                        if ( getSaveData()[ 1 ] != 0 ) {
                            midlet.sound.disableSound();
                        } else {
                            midlet.sound.enableSound();
                        }
                        saveRecord();
                    }
                    break;
                case '7':
                    keyState |= ( 1 << 9 );
                    break;
                case '9':
                    keyState |= ( 1 << 10 );
                    break;
                default:
                    break;
            }
        }

        public void keyRepeated( int keyCode ) {
            switch ( toGameAction( keyCode ) ) {
                case Canvas.UP:
                case Canvas.DOWN:
                    // scroll instructions
                    if ( state[ 2 ] == 5 ) {
                        scrollList( keyCode );
                    }
                    break;
                default:
                    break;
            }
        }

        public void scrollList( int keyCode ) {
            switch ( toGameAction( keyCode ) ) {
                case Canvas.UP:
                    --scrollOffset;
                    if ( scrollOffset < 0 ) {
                        scrollOffset = 0;
                    }
                    break;
                case Canvas.DOWN: {
                    final String[] helpText = midlet.strings.helpText[ helpPage ];
                    final int visibleLines = ( getHeight() - softKeyHeight ) / state[ 6 ];
                    //offset until last line is visible
                    ++scrollOffset;
                    // The offset stops once the last line is in view. For example 30 lines with 10
                    // visible stop at 21.
                    if ( scrollOffset > helpText.length - ( visibleLines - 1 ) ) {
                        scrollOffset = helpText.length - ( visibleLines - 1 );
                    }
                    if ( scrollOffset < 0 ) {
                        scrollOffset = 0;
                    }
                    break;
                }
                default:
                    break;
            }
            repaint();
        }

        public void keyReleased( int keyCode ) {
            switch ( toGameAction( keyCode ) ) {
                case Canvas.LEFT:
                    keyState &= ~( 1 << 0 );
                    break;
                case Canvas.RIGHT:
                    keyState &= ~( 1 << 1 );
                    break;
                case Canvas.FIRE:
                    keyState &= ~( 1 << 4 );
                    break;
                case '*':
                    keyState &= ~( 1 << 5 );
                    break;
                case '7':
                    keyState &= ~( 1 << 9 );
                    break;
                case '9':
                    keyState &= ~( 1 << 10 );
                    break;
                default:
                    break;
            }
        }

        public void addCommand( Command cmd ) {
            // Overrides the Displayable method, so commands go to this list and are drawn and
            // triggered by the canvas.
            commandList.addElement( cmd );
        }

        public void removeCommand( Command cmd ) {
            commandList.removeElement( cmd );
        }

        public int getGameAction( int keyCode ) {
            // Soft-key codes map to no action, and codes the platform rejects return 0 instead of
            // throwing.
            if ( keyCode == -6 || keyCode == -7 ) {
                return 0;
            }
            try {
                return super.getGameAction( keyCode );
            } catch ( IllegalArgumentException ex ) {
                return 0;
            }
        }

        //** Utility Methods ********************************************************
        private void drawSoftKeys( Graphics g ) {
            final int height = getHeight();
            final int width = getWidth();
            g.setClip( 0, 0, width, height );
            g.setFont( smallFont );
            // A gray strip with the first label at the left edge and the last at the right.
            int y = height - softKeyHeight;
            g.setColor( 0x888888 );
            g.fillRect( 0, y, width, softKeyHeight );
            int size = commandList.size();
            if ( size > 0 ) {
                ++y;
                g.setColor( 0 );
                g.drawString( ( ( Command ) commandList.firstElement() ).getLabel(), 1, y, Graphics.LEFT | Graphics.TOP );
                if ( size > 1 ) {
                    g.drawString( ( ( Command ) commandList.lastElement() ).getLabel(), width - 1, y, Graphics.RIGHT | Graphics.TOP );
                }
            }
        }

        public void handleCommand( Command command, Displayable disp ) {
            // Pausing stores the current phase in index 4, and resuming restores it.
            if ( command == commands[ 2 ] ) {
                //pause
                state[ 4 ] = state[ 2 ];
                midlet.menuId = 1;
                midlet.menuCursor = 0;
                state[ 2 ] = 0;
                setSoftKeys( 6, 3 );
                midlet.sound.pause();
            } else if ( command == commands[ 3 ] ) {
                //continue
                state[ 2 ] = state[ 4 ];
                setSoftKeys( 6, 2 );
                keyState = 0;
                midlet.sound.resume();
            } else if ( command == commands[ 6 ] ) {
                // If already paused, the phase stored earlier is kept.
                if ( state[ 2 ] != 0 ) {
                    state[ 4 ] = state[ 2 ];
                }
                //switch to confirmation menu
                state[ 2 ] = 6;
                midlet.menuId = 2;
                midlet.menuCursor = 0;
                setSoftKeys( 0, 0 );
                midlet.sound.pause();
            } else if ( command == commands[ 5 ] ) {
                //menu
                midlet.itemEnabled[ 3 ] = true;
                midlet.menuCursor = 0;
                // Back from this menu returns to the title.
                state[ 4 ] = 1;
                midlet.menuId = 0;
                state[ 2 ] = 6;
                setSoftKeys( 4, 0 );
            } else if ( command == commands[ 4 ] ) {
                // Back from help returns to the main menu. Otherwise it goes to the title or to
                // the pause menu, by the stored phase.
                if ( state[ 2 ] == 5 ) {
                    state[ 2 ] = 6;
                    setSoftKeys( 4, 0 );
                } else {
                    //back
                    if ( state[ 4 ] == 1 ) {
                        state[ 2 ] = 1;
                        setSoftKeys( 1, 5 );
                    } else {
                        midlet.menuCursor = 0;
                        state[ 2 ] = 0;
                        midlet.menuId = 1;
                        setSoftKeys( 6, 3 );
                    }
                }
            } else if ( command == commands[ 1 ] ) {
                //end
                midlet.notifyDestroyed();
            }
        }

        private void setSoftKeys( int left, int right ) {
            // Removes the old pair first, so the list holds exactly two commands: the left one
            // first, the right one last.
            removeCommand( leftCommand );
            removeCommand( rightCommand );
            rightCommand = null;
            leftCommand = null;
            //
            if ( left > 0 ) {
                addCommand( commands[ left ] );
                leftCommand = commands[ left ];
            } else {
                addCommand( commands[ 7 ] );
                leftCommand = commands[ 7 ];
            }
            //
            if ( right > 0 ) {
                addCommand( commands[ right ] );
                rightCommand = commands[ right ];
            } else {
                addCommand( commands[ 7 ] );
                rightCommand = commands[ 7 ];
            }
        }

        private void saveRecord() {
            try {
                // Record 1 is overwritten. If it does not exist, the bytes are added as the first
                // record. Errors are ignored.
                RecordStore rs = RecordStore.openRecordStore( "GA", true /* create if necessary */ );
                try {
                    rs.setRecord( 1, getSaveData(), 0, getSaveData().length );
                } catch ( InvalidRecordIDException irie ) {
                    //first record so add record
                    rs.addRecord( getSaveData(), 0, getSaveData().length );
                } finally {
                    rs.closeRecordStore();
                }
            } catch ( Exception exc ) {
            }
        }

        /**
         * A record store that is new, or a record without the 'G' marker, gets default settings
         * written back.
         */
        private void loadRecord() {
            try {
                RecordStore rs = RecordStore.openRecordStore( "GA", true /* create if necessary */ );
                //
                boolean virgin = true;
                if ( rs.getNumRecords() > 0 ) {
                    setSaveData( rs.getRecord( 1 ) );
                    virgin = false;
                }
                if ( getSaveData()[ 0 ] != 'G' ) {
                    //initialize settings
                    getSaveData()[ 0 ] = 'G';
                    getSaveData()[ 1 ] = 0x00; //0:sound on, 1:sound off
                    getSaveData()[ 2 ] = ( byte ) ( 00 >>> 24 ); //MSB
                    getSaveData()[ 3 ] = ( byte ) ( 00 >>> 16 ); //
                    getSaveData()[ 4 ] = ( byte ) ( 00 >>> 8 ); //
                    getSaveData()[ 5 ] = ( byte ) ( 00 >>> 0 ); //LSB
                    getSaveData()[ 6 ] = ( byte ) ( 0 >>> 8 ); //MSB
                    getSaveData()[ 7 ] = ( byte ) ( 0 >>> 0 ); //LSB
                    // A new store adds record 1, and an existing one overwrites it.
                    if ( virgin ) {
                        rs.addRecord( getSaveData(), 0, getSaveData().length );
                    } else {
                        rs.setRecord( 1, getSaveData(), 0, getSaveData().length );
                    }
                }
                rs.closeRecordStore();
            } catch ( RecordStoreException rse ) {
            }
        }

        private void setError( final int code ) {
            // Only the first error is kept. The soft keys turn blank.
            if ( state[ 5 ] != 0 ) {
                return;
            }
            setSoftKeys( 0, 0 );
            state[ 5 ] = code;
        }
    }

    //=======================================================================
    private static byte[] saveData = new byte[ 8 + 1 ];

    static byte[] getSaveData() {
        return saveData;
    }

    static byte[] setSaveData( byte[] data ) {
        saveData = data;
        return data;
    }

    //--------------------------- Data fields ---------------------------------
    //gui and display
    private static GameCanvas gameCanvas;

    //menu housekeeping
    public int menuCursor = 0;
    /**
     * Menu ids: 0 main, 1 pause, 2 confirmation, 3 language. -1 means no menu yet.
     */
    public int menuId = -1;
    String[] languageCodes;
    String[][] menuItems = new String[ 4 ][];
    String[][] menuHints = new String[ 4 ][];
    Font[] menuFonts = new Font[ 4 ];
    int[] menuWidths = new int[ 4 ];

    /**
     * Only menu 0 reads this. Item 3 (Start) is disabled when the menu is opened from the pause
     * menu.
     */
    boolean[] itemEnabled = new boolean[]{ true, true, true, true, true };

    //resource cache
    protected TextResources strings;
    SoundPlayback sound;

    //state values
    int hiScore;

    //-------------------------- MIDlet methods -------------------------------
    public void startApp() {
        System.gc();
        if ( gameCanvas == null ) {
            Display display = Display.getDisplay( this );
            gameCanvas = new GameCanvas( this );
            // Stores the size before full-screen mode, so run can wait for it to change.
            gameCanvas.state[ 16 ] = gameCanvas.getHeight();
            gameCanvas.state[ 15 ] = gameCanvas.getWidth();

            gameCanvas.setFullScreenMode( true );
            display.setCurrent( gameCanvas );

            //start animation thread for canvas
            new Thread( gameCanvas ).start();
        }
    }

    protected void pauseApp() {
        //switch a running game to the pause menu
        if ( gameCanvas.state[ 2 ] < 0 || gameCanvas.state[ 2 ] == 2 ) {
            if ( gameCanvas.state[ 2 ] != 0 ) {
                gameCanvas.state[ 4 ] = gameCanvas.state[ 2 ];
                menuId = 1;
                menuCursor = 0;
                gameCanvas.state[ 2 ] = 0;
                gameCanvas.setSoftKeys( 6, 3 );
                sound.pause();
            }
        }
    }

    protected void destroyApp( boolean unconditional ) {
    }
}
