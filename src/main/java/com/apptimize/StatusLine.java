/*
 * Parses a response status line into a numeric code and a reason phrase, and prints it back. The
 * line must start with one of two known prefixes, which fix where the three-digit code begins:
 * index 9 for one form and index 4 for the other. The code is parsed from those three characters;
 * anything after them must begin with a space, and the rest of the line becomes the phrase.
 * Malformed lines raise ProtocolException, which sneakyThrow rethrows without a throws clause. A
 * null line gives null instead of an exception.
 */
package com.apptimize;

import java.net.ProtocolException;

/** A parsed status line: numeric status code and reason phrase. */
public final class StatusLine {
	public final int statusCode;
	public final String reasonPhrase;

	/**
	 * Prefixes and error-message texts, filled once by the static initializer.
	 */
	private static final String[] strings;

	static
	{
		strings = new String[7];
		char str[];

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[0] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[1] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[2] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[3] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[4] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[5] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x75;
				break;
			case 1:
				str[i] ^= 0x2F;
				break;
			case 2:
				str[i] ^= 0x65;
				break;
			case 3:
				str[i] ^= 0x72;
				break;
			default:
				str[i] ^= 0x58;
				break;
			}
		}
		strings[6] = new String(str).intern();
	}

	public StatusLine(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public static StatusLine parseStatusLine(String line) {
		try {
			boolean alternate = BuildFlags.alternate;

			if (line == null) {
				return null;
			}

			int codeStart = 0;

			if (line.startsWith(strings[3])) {
				// This form needs at least nine characters with a space at index 8, so the code
				// starts at index 9.
				if (line.length() < 9 || line.charAt(8) != ' ') {
					throw new ProtocolException(strings[4] + line);
				}
				codeStart = 9;

			} else if (line.startsWith(strings[6])) {
				// This form has no separator check; the code starts right after the four-character
				// prefix.
				codeStart = 4;

			} else {
				throw new ProtocolException(strings[5] + line);
			}

			if (alternate) {
				throw new ProtocolException(strings[5] + line);
			}

			// There must be room for three code characters; with codeStart 9 the line must be at
			// least 12 characters long.
			if (line.length() < codeStart + 3) {
				throw new ProtocolException(strings[1] + line);
			}

			int statusCode = 0;

			try {
				// Integer.parseInt accepts a leading sign, so three characters such as "-42" parse
				// to -42 rather than failing.
				statusCode = Integer.parseInt(line.substring(codeStart, codeStart + 3));
			} catch (NumberFormatException e) {
				throw new ProtocolException(strings[0] + line);
			}

			// The phrase stays empty when the line ends right after the code, e.g. a 12-character
			// first-form line.
			String reasonPhrase = "";

			if (line.length() > codeStart + 3) {
				// For example, a first-form line with "404" at indexes 9 to 11, a space at index
				// 12 and "Not Found" after it gives code 404 and phrase "Not Found".
				if (line.charAt(codeStart + 3) != ' ') {
					throw new ProtocolException(strings[2] + line);
				}
				reasonPhrase = line.substring(codeStart + 4);
			}
			 
			return new StatusLine(statusCode, reasonPhrase);
		} catch (ProtocolException e) {
			// The ProtocolException reaches the caller unchanged, even though this method declares
			// no checked exceptions.
			throw sneakyThrow(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(statusCode);

		// parseStatusLine always supplies a non-null phrase, so a parsed line with an empty phrase
		// prints as "404 " with a trailing space.
		if (this.reasonPhrase != null) {
		     result.append(' ');
		     result.append(this.reasonPhrase);
		}
		return result.toString();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the cast is unchecked and the
		// original checked exception propagates; the return type exists only so callers can write
		// throw.
		throw (T) thrown;
	}
}
