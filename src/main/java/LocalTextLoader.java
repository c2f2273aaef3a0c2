import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Loads the localized strings from /local.txt.
 * A key may carry a _language or _language_variant suffix; only records
 * matching the current language (and variant, if specified) are kept.
 * Lookup prefers the language/variant pair, then the language only key,
 * then the plain key.
 *
 */
public class LocalTextLoader {
	InputStream stream;
    Reader reader;
	TextResources resources;
	Hashtable strings;
	
	public LocalTextLoader (TextResources resources) {
		this.resources = resources;
		
		// FIXME rather than result to a contained value of null, throw exceptions when not able to load
		// file or construct reader object.
		strings = null;
		try{
	    	stream = getClass().getResourceAsStream("/local.txt");		
	        // If the resource is missing the reader stays null and loadStrings ends in its catch
	        // with an empty table.
	        reader = new InputStreamReader(stream, "ISO8859_1");
	        
	        // '\n' is used for newline in the strings.
	    	resources.wrapByChar = 0;
		}
		catch (Exception e) {
			// do nothing
		}
	}
	
	public String lookup(String key) {
		Object tmp;
		
		/* priority is variant */
		if ((tmp = strings.get(key+"_"+resources.language+"_"+resources.variant)) != null) {
			return (String) tmp;
		}

		/* then language */
		if ((tmp = strings.get(key+"_"+resources.language)) != null) {
			return (String) tmp;
		}
		
		/* default */
		return (String) strings.get(key);
	}
 
	public void loadStrings() {
		
		strings = new Hashtable(17);
		
		try {
			
			StringBuffer token = new StringBuffer();
			int valueIndex = -1;
			int itemIndex = -1;
			int c;
			
			/* assumptions about declarations
			 * - key value pairs are not to be encased by quote (quote is part of value)
			 * - a line starting with ! or # is a comment
			 * - a trailing backslash continues the value on the next line */
			do {
				c = reader.read();
				
				/* add character */
				if (c != -1 && (char)c != '\n') {
					switch ((char)c) {
					case ' ':
					case '\t':
					// Blanks are dropped outside the value, so "a = b" and "a=b" store the same
					// key; after a continued line, leading blanks are skipped.
					case '\r':
						/* ignore spacing characters except in strings */
						if (token.length() > 0) {
							// allow space only within the value
							if (valueIndex > itemIndex){
								// but not on a literal NL escape
								if (token.charAt(valueIndex) != '\n') {
									token.append((char)c);
								}
							}
						}
						continue;
					case '!':
					case '#':
						// A marker is treated as a comment only at line start or right after a
						// line continuation.
						if (token.length() != 0 && token.charAt(valueIndex) != '\n') {
							// allow # or ! within a record
							valueIndex = token.length();
							token.append((char)c);
							continue;
						}
						/* ignore everything in the line until line feed */
						while ((c = reader.read()) != -1 && (char)c != '\n') {
							/* intentionally blank */
						}
						continue;
					case '=':
						// remember the position of the first =
						if (itemIndex == -1) {
							itemIndex = token.length();
						}
						break;

					default :
						break;
					}
					// valueIndex tracks the last kept character, so trailing blanks never enter
					// the value.
					valueIndex = token.length();
					token.append((char)c);
					continue;
				}
				
				/* new line, NL escape or EOF */
				if (valueIndex >= 0 && itemIndex >= 0
						&& token.charAt(valueIndex) == '\\') {
					/* overwrite the escaped NL */
					token.setCharAt(valueIndex, '\n');
					// clip token past escape to prevent double appending NLs
					token.setLength(valueIndex+1);
					// The newline is kept inside the value; splitLines later breaks the text at
					// it.
					continue;
				}

				/* no item, not a key value declaration */
				if ( itemIndex == -1) {
					/* clear tokens */
					valueIndex = -1;
					itemIndex = -1;
					token.setLength(0);
					
					continue;
				}
				
				/* set length to scope within indexes */
				token.setLength(valueIndex+1);
				String record = token.toString();
				String key = (record.substring(0, itemIndex)).trim();
				/* => NAME_LANGUAGE_VARIANT */

				/* check for language key */
				int index = key.indexOf('_');
				
				// if there is a language token, then check
				if (index != -1) {
					/* => LANGUAGE_VARIANT or LANGUAGE */
					String lang = key.substring(index+1);
					
					// if there is a variant token then evaluate and just ignore this record
					// if it is not the current pair
					if (resources.variant != null && (lang.indexOf('_') != -1) ) {
						// With a variant set, a two part suffix must match language_variant
						// exactly, e.g. "en_us".
						if (!lang.equals(resources.language +'_'+ resources.variant)) {
							/* reset tokens */
							valueIndex = -1;
							itemIndex = -1;
							token.setLength(0);
							continue;
						}
					}
					else { // does not match intended language
						// Without a variant, any suffix must equal the language alone, so every
						// variant record is dropped.
						if (!lang.equals(resources.language)) {
							/* reset tokens */
							valueIndex = -1;
							itemIndex = -1;
							token.setLength(0);
							continue;
						}
					}
				}
				
				/* the value follows the = */
				String item = record.substring(itemIndex+1);

				// A later record with the same key replaces an earlier one.
				strings.put(key, item);

				/* clear tokens for next record */
				valueIndex = -1;
				itemIndex = -1;
				token.setLength(0);

			}
			while (c != -1);
			/* at EOF, exit */
			stream.close();
		}
		catch (Exception e) {
			/* ignore */
		}
	}
	
	
}
