/*
 * Reads the resource /local.txt into a Hashtable from key to text and answers lookups from it. The
 * constructor opens the stream as UTF-8 for ja or zh and as ISO8859-1 otherwise. load then parses
 * the whole stream once, keeps only unsuffixed keys and keys whose suffix matches
 * Localization.language (and variant), and closes the stream. lookup must come after load, because
 * table stays null until then; it tries key_language_variant, then key_language, then the bare
 * key.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class LocalizationLoader {
	InputStream stream;

	Reader reader;

	Hashtable table;

	private final Localization owner;

	public LocalizationLoader(Localization owner, String language) {
		this.owner = owner;
		table = null;

		// Any failure here is swallowed and leaves reader unset, so load fails on its first read
		// and ends with an empty table.
		try {
			stream = getClass().getResourceAsStream("/local.txt");
			if (language.equals("ja") || language.equals("zh")) {
				// ja, zh => UTF-8, without a fallback encoding name
				reader = new InputStreamReader(stream, "UTF-8");
			} else {
				try {
					// others => ISO8859-1
					reader = new InputStreamReader(stream, "ISO8859-1");
				} catch (UnsupportedEncodingException e) {
					// use "ISO8859_1" for devices that do not support "ISO8859-1".
					reader = new InputStreamReader(stream, "ISO8859_1");
				}
			}
		} catch (Exception e) {
		}
	}

	public String lookup(String key) {
		Object value;
		if ((value = table.get(key + '_' + Localization.language + '_' + Localization.variant)) != null) {
			return (String) value;
		} else {
			return (value = table.get(key + '_' + Localization.language)) != null ? (String) value
					: (String) table.get(key);
		}
	}

	public void load() {
		int c = 0;
		// name_end is the index of the last non-blank character kept in buffer, or -1 while the
		// current record is still empty.
		int name_end = -1;
		table = new Hashtable(50);

		try {
			StringBuffer buffer = new StringBuffer();

			do {
				c = reader.read();
				if (c != -1 && c != '\n') {
					switch (c) {
						case '\t':
						case '\r':
						case ' ':
							// Blanks are kept only inside a line and do not move name_end,
							// so trailing blanks are cut off later.
							if (buffer.length() > 0 && buffer.charAt(name_end) != '\n') {
								buffer.append((char) c);
							}
							break;
						case '!':
						case '#':
							if (buffer.length() != 0 && buffer.charAt(name_end) != '\n') {
								name_end = buffer.length();
								buffer.append((char) c);
								break;
							}

							// Comment line: skip to its end.
							while ((c = reader.read()) != -1 && c != '\n') {
							}
							break;
						default:
							name_end = buffer.length();
							buffer.append((char) c);
							break;
					}
				} else if (name_end >= 0 && buffer.charAt(name_end) == '\\') {
					// Line continuation: the backslash becomes a newline.
					buffer.setCharAt(name_end, '\n');
					buffer.setLength(name_end + 1);
				} else {
					// Cutting at name_end drops trailing blanks before the record is split at its
					// first '='.
					buffer.setLength(name_end + 1);
					String record = buffer.toString();
					int eq_index;
					if ((eq_index = record.indexOf('=')) == -1) {
						name_end = -1;
						buffer.setLength(0);
					} else {
						String key = record.substring(0, eq_index).trim();
						int underscore_index;
						if ((underscore_index = key.indexOf('_')) != -1) {
							String lang = key.substring(underscore_index + 1);
							// Example with language en and variant GB: Title_en_GB and Title_en
							// are kept and Title_fr is dropped; the stored key keeps its suffix,
							// which is the form lookup asks for.
							if (Localization.variant != null && lang.indexOf('_') != -1
									? !lang.equals(Localization.language + '_' + Localization.variant)
									: !lang.equals(Localization.language)) {
								name_end = -1;
								buffer.setLength(0);
								continue;
							}
						}

						table.put(key, record.substring(eq_index + 1).trim());
						name_end = -1;
						buffer.setLength(0);
					}
				}
			} while (c != -1);
		} catch (Exception e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
}
