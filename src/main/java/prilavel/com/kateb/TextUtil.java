/*
 * Converts the program's byte-coded text to a String and fixes its direction for right-to-left
 * display. decodeText maps each byte through a table read from an asset and can pass the result to
 * reverseRtl, which mirrors paired brackets and then reverses each left-to-right ASCII run in
 * place; isSymbol and isAlphanumeric classify ASCII characters for it.
 */
package prilavel.com.kateb;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TextUtil {
	public static String reverseRtl(String text) {
		int contentStart;
		char[] chars = text.toCharArray();
		int length = text.length();
		// Brackets are swapped for their partners: (), <>, [] and {}.
		for (int i = 0; i < length; i++) {
			// a symbol between two alphanumerics keeps its direction
			if (!((i < -1 + length) && (i > 0)
					&& (isSymbol(chars[i]))
					&& (isAlphanumeric(chars[(i - 1)]))
					&& (isAlphanumeric(chars[(i + 1)])))) {
				switch (chars[i]) {
				case 40:
					chars[i] = ')';
					break;
				case ')':
					chars[i] = '(';
					break;
				case 60:
					chars[i] = '>';
					break;
				case 62:
					chars[i] = '<';
					break;
				case 91:
					chars[i] = ']';
					break;
				case 93:
					chars[i] = '[';
					break;
				case 123:
					chars[i] = '}';
					break;
				case 125:
					chars[i] = '{';
					break;
				default:
					break;
				}
			}
		}
		int pos = 0;
		while (pos < length) {
			if (!isAlphanumeric(chars[pos])) {
				++pos;
				continue;
			}
			// a run of printable ASCII; a space ends it only before any letter was seen
			contentStart = pos;
			// Digits alone do not carry across a space: in "12 ab" the first run is "12", which
			// becomes "21", and the whole string becomes "21 ba".
			boolean isContinue = true;
			while ((contentStart < length) 
					&& (chars[contentStart] >= 32)
					&& (chars[contentStart] <= 126)
					&& ((chars[contentStart] != 32) || (isContinue != true))) {
				char currentChar = chars[contentStart];
				byte[] letters = { 65, 66, 67, 68, 69, 70,
						71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83,
						84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102,
						103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
						114, 115, 116, 117, 118, 119, 120, 121, 122 };
					boolean isLetter = false;
					for (int i1 = 0; i1 < letters.length; i1++) {
						if (letters[i1] == currentChar) {
							isLetter = true;
							break;
						}
					}

					if (isLetter == true) {
						isContinue = false;
					}
					contentStart++;
			}
			// trailing symbols and spaces stay in place
			int j = contentStart - 1;
			// This stops at or after pos, since chars[pos] is alphanumeric.
			while ((isSymbol(chars[j])) || (chars[j] == 32)) {
				j--;
			}
			// Reverses chars[pos..j] in place. For example "ab c!" forms one run, as a letter
			// comes before the space; the trim leaves j on 'c' and the result is "c ba!".
			while (pos <= j) {
				char ch = chars[pos];
				chars[pos] = chars[j];
				chars[j] = ch;
				j--;
				pos++;
			}
			// Scanning resumes after the whole run, trimmed tail included.
			pos = contentStart;
		}
		return new String(chars);
		
	}

	public static String decodeText(byte[] bytes, boolean convertRtl) {
		int[] charTable = null;

		try {
			InputStream input = AppState.activity.getAssets().open(
					"mth.fo/mth.nf/mth.uni");
			DataInputStream dataInput = new DataInputStream(
					input);
			// The asset holds 16-bit entries, so the table has half as many slots as available
			// bytes; it is reread on every call. If reading fails the exception is printed and
			// charTable stays null.
			charTable = new int[dataInput.available() / 2];

			for (int i = 0; i < charTable.length; i++)
				charTable[i] = dataInput.readShort();
			System.out.println(" faunicode : " + charTable.length);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int bytesLen = bytes.length;

		String resultString = "";

		for (int i = 0; i < bytesLen; i++) {

			int j = bytes[i];

			// Bytes are taken as unsigned 0..255; values above 240 produce nothing.
			if (j < 0) {
				j += 256;
			}
			if (j > 240)
				continue;

			// Byte 224 is followed by a line break after its mapped character.
			if (j == 224) {
				resultString = resultString + (char) (charTable[j]);
				resultString = resultString + "\n";
			} else
				resultString = resultString + (char) charTable[j];
		} // for i

		if (convertRtl)
			resultString = reverseRtl(resultString);
		return resultString;
	}

	/**
	 * True for printable ASCII punctuation: codes 33-47, 58-64, 91-96 and 123-126.
	 */
	private static boolean isSymbol(int c) {
		byte[] symbols = { 33, 34, 35, 36, 37,
				38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62,
				63, 64, 91, 92, 93, 94, 95, 96, 123, 124, 125, 126 };

		boolean found = false;
		for (int i = 0; i < symbols.length; i++) {

			if (symbols[i] == c) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * True only for ASCII digits and Latin letters.
	 */
	private static boolean isAlphanumeric(int c) {
		byte[] alphanumerics = { 48, 49, 50, 51, 52,
				53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
				76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
				97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
				110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
				122 };

		boolean found = false;
		for (int i = 0; i < alphanumerics.length; i++) {

			if (alphanumerics[i] == c) {
				found = true;
				break;
			}
		}

		return found;
	}
}
