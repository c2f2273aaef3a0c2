import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The resources for different strings the application uses for
 * different languages.
 * 
 * 
 */
public class TextResources {

	/* code to depict if wrapping will be by words or character increment */
	protected int wrapByChar;

	/* localization */
	protected String language;
	protected String variant;

	/* loading string */
	public String loading;

	/* softkey appearance */
	public String softkeyPause;
	public String softkeyResume;
	public String softkeyEnd;
	public String softkeyTitle;

	/* input prompt */
	public String softkeyBack;
	public String softkeyMenu;

	/* menu strings */
	public String strHiscore;
	public String strMenuHeading;
	public String strMenuItemHelpCommands;
	public String strMenuItemHelpRules;
	public String strMenuItemAbout;
	public String strMenuItemStart;
	public String strMenuItemQuit;
	public String strMenuItemContinueGame;
	public String strMenuItemMenu;
	public String strMenuItemYes;
	public String strMenuItemNo;
	public String strPauseScreenHeading;

	/* game strings */
	public String soundOn;
	public String soundOff;
	public String pressCenter;
	public String[] gotoTitleConfirmation;

	/* help page */
	final int helpPageCount = 2;
	/**
	 * One array of lines per help page, helpPageCount + 1 pages.
	 */
	public String[][] helpText = new String[helpPageCount + 1][];

	/**
	 * Splits a string at its newline characters.
	 * 
	 * @param str
	 * @return the lines, or null if str is null
	 */
	private String[] splitLines(String str) {
		if (str == null) {
			return null;
		}

		/* initial is 1 array value */
		int count = 1;

		int newlineIndex = -1;
		int valueIndex = 0;

		/* get line count */
		for (;;) {
			// Stepping past the previous hit, e.g. "a\nb\n" counts 3 lines, the last one empty.
			newlineIndex++;
			if ((newlineIndex = str.indexOf('\n', newlineIndex)) == -1) {
				break;
			}
			count++;
		}

		String lines[] = new String[count];

		/* split lines */
		// blank lines allowed
		for (int i = 0; i < count - 1; i++) {
			int start = valueIndex;
			valueIndex = str.indexOf('\n', valueIndex);
			lines[i] = str.substring(start, valueIndex);
			valueIndex++;// skip \n
		}
		/* for the last line */
		lines[count - 1] = str.substring(valueIndex);

		return lines;

	}

	/**
	 * Instantiate with some default language
	 * 
	 * @param lang
	 *            the lang code. optionally with -variant
	 */
	public TextResources(String lang) {

		/* */
		/* load the localized content */
		/* */

		// language/variant
		if (lang != null) {
			/* -1 means absent dash token */
			int index = lang.indexOf('-');
			if (index != -1) {
				// Only the language is lowercased; with two dashes, e.g. "en-GB-x", the variant is
				// the text after the last dash.
				this.language = (lang.substring(0, index)).toLowerCase();
				String val = lang.substring(index + 1);
				index = val.indexOf('-');
				if (index == -1) {
					variant = val;
				} else {
					/* get the value after the dash */
					variant = val.substring(index + 1);
				}
			} else {
				this.language = lang;
			}
		}

		/* */
		/* read the strings from the external file */
		/* */

		LocalTextLoader loader = new LocalTextLoader(this);
		loader.loadStrings();

		{
			loading = loader.lookup("Loading");

			/* softkey appearance */
			softkeyPause = loader.lookup("SoftkeyPause");
			softkeyResume = loader.lookup("SoftkeyResume");
			softkeyEnd = loader.lookup("SoftkeyEnd");
			softkeyTitle = loader.lookup("SoftkeyTitle");

			/* input prompt */
			softkeyBack = loader.lookup("SoftkeyBack");
			softkeyMenu = loader.lookup("SoftkeyMenu");

			// hi score
			strHiscore = loader.lookup("StrHiscore");

			/* menu strings */
			strMenuHeading = loader.lookup("StrMenuHeading");
			strMenuItemHelpCommands = loader
					.lookup("StrMenuItemHelpCommands");
			strMenuItemHelpRules = loader.lookup("StrMenuItemHelpRules");
			strMenuItemAbout = loader.lookup("StrMenuItemAbout");
			strMenuItemStart = loader.lookup("StrMenuItemStart");
			strMenuItemQuit = loader.lookup("StrMenuItemQuit");
			strMenuItemContinueGame = loader
					.lookup("StrMenuItemContinueGame");
			strMenuItemMenu = loader.lookup("StrMenuItemMenu");

			strMenuItemYes = loader.lookup("StrMenuItemYes");
			strMenuItemNo = loader.lookup("StrMenuItemNo");
			strPauseScreenHeading = loader.lookup("StrPauseScreenHeading");

			/* game strings */
			soundOn = loader.lookup("SoundOn");
			soundOff = loader.lookup("SoundOff");
			pressCenter = loader.lookup("PressCenter");
			gotoTitleConfirmation = splitLines(loader
					.lookup("GotoTitleConfirmation"));

			/* help page */
			for (int i = 0; i < helpPageCount + 1; i++) {
				// A missing key leaves this page null, which wrapHelpText does not handle.
				helpText[i] = splitLines(loader.lookup("HelpText" + i));
			}
		}
		loader = null;
	}

	/**
	 * Wraps the help text lines to fit the screen width, by word or by
	 * character depending on wrapByChar.
	 * 
	 * @param f
	 * @param scrnWidth
	 */
	public void wrapHelpText(Font f, int scrnWidth) {

		/* ( screenWidth - (lWidth + rWidth) ) / 2 */
		int limit = scrnWidth - (2 + 2);

		// create a vector to represent the final page text page
		// intentionally small growth factor to just cover rare alloc for
		// wrapped lines.
		Vector v;

		/* for all pages of help text */
		for (int p = 0; p < helpPageCount + 1; p++) {

			v = new Vector(0, 1);
			/* for (splitted) line records of the page */
			for (int l = 0; l < helpText[p].length; l++) {
				int breakIndex;
				String str = helpText[p][l];
				boolean stillAppending = true;

				// perform wrapping logic on the string.
				// the centering flag is written on every wrap chunk.

				/* strip off centering flag if begins with it */
				if (str.indexOf("%C%") == 0) {
					// The centering flag is removed before measuring and added back to every
					// wrapped piece.
					str = str.substring("%C%".length());
				}

				/* strip off tabs */
				str = str.trim();

				/* write indentation count */
				String tabs = "";
				while (str.indexOf("%I%") == 0) {
					str = str.substring("%I%".length());
					// Each "%I%" prefix becomes one space of indentation, repeated on continuation
					// lines.
					tabs += " ";
				}

				/* prepend tabs */
				str = tabs + str;

				while (stillAppending) {
					// initial value indicates cases when string is not wrapped
					breakIndex = -1;

					/* find breaking point */
					if (wrapByChar == 0) {
						/* by word */
						if (f.stringWidth(str) > limit
								&& str.indexOf(" ", 0) != -1) {
							boolean finish = false;
							int prevSpace = 0;
							int space = 0;

							while (!finish) {
								prevSpace = space - 1;
								space = str.indexOf(" ", space);
								// handle if it is the last space char.
								// or no more space found within range starting
								// from "space"
								if (space == -1
										|| f.stringWidth(str.substring(0,
												space)) > limit) {
									finish = true;
									// Breaks at the last space that still fits; the space itself
									// is dropped when continuing.
									breakIndex = (prevSpace >= tabs.length()) ? prevSpace
											: space;
								} else {
									// skip the space character
									space++;
								}
							}
						}
					} else {
						/* character */
						if (f.stringWidth(str) > limit) {

							boolean finish = false;
							int spaceIndex = 1;

							for (; !finish; spaceIndex++) {
								// stop before too long
								if (spaceIndex > str.length()
										|| f.stringWidth(str.substring(0,
												spaceIndex)) > limit) {

									finish = true;
									// make forced wrap on very long words
									breakIndex = (spaceIndex > str.length()) ? -1
											: spaceIndex - 1;
								}
							}
						} // too long
					}

					if (breakIndex == -1) {
						stillAppending = false;
						/*
						 * equals for non-wrapped line
						 */
						v.addElement(((helpText[p][l].indexOf("%C%") != 0) ? ""
								: "%C%") + str);
					} else {
						v.addElement(((helpText[p][l].indexOf("%C%") != 0) ? ""
								: "%C%")
								+ str.substring(0, breakIndex));
						// continue with the rest of the line
						if (wrapByChar == 0) {
							str = tabs + str.substring(breakIndex + 1);
						} else {
							/* by character */
							str = tabs + str.substring(breakIndex);
						}
					} // !-1

				} // for still appending

			} // for lines in a page

			/* save text as array in the object */
			helpText[p] = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				helpText[p][i] = (String) v.elementAt(i);
			}
			v = null;
			// make a regular gc since there are many objects
			System.gc();

		} // for pages
	} // wordwrap
}
