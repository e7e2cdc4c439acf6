/*
 * Reads the 10-byte ID3v2 header, then the whole tag body of the size it states, and walks its
 * frames for artist, album and year. Version 2 uses three-letter ids and 6-byte frame headers.
 * Versions 3 and 4 use four-letter ids and 10-byte headers, and version 4 stores frame sizes
 * syncsafe.
 */
package com.nordeto.jayztopofsong;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// A track's tags, read from the ID3v2 tag at the start of its file.
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";

	// The tags at the start of the stream; null when it has none.
	static TrackInfo read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		in.readFully(header);
		// A stream not starting with "ID3", or with a version below 2, gives null; one shorter
		// than 10 bytes throws from readFully.
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 2)
			return null;
		int version = header[3];
		byte[] tag = new byte[syncsafe(header, 6)];
		in.readFully(tag);
		TrackInfo info = new TrackInfo();
		int idLength = version == 2 ? 3 : 4;
		// The walk stops at padding, a zero byte where an id would start, or when fewer than twice
		// the id length remains.
		for (int at = 0; at + idLength * 2 <= tag.length && tag[at] != 0; ) {
			String id = new String(tag, at, idLength, "ISO-8859-1");
			int size = version == 2 ? (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | tag[at + 5] & 0xff
					: version == 4 ? syncsafe(tag, at + 4) : (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16
					| (tag[at + 6] & 0xff) << 8 | tag[at + 7] & 0xff;
			at += version == 2 ? 6 : 10;
			// A zero or overrunning size ends the walk, keeping what was already found.
			if (size <= 0 || at + size > tag.length)
				break;
			String text = text(tag, at, size);
			if (id.equals("TPE1") || id.equals("TP1"))
				info.artist = text;
			else if (id.equals("TALB") || id.equals("TAL"))
				info.album = text;
			else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE"))
				info.year = text;
			at += size;
		}
		return info;
	}

	private static int syncsafe(byte[] bytes, int at) {
		// Seven bits per byte: 00 00 02 01 gives 2 × 128 + 1 = 257.
		return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | bytes[at + 3] & 0x7f;
	}

	// A text frame: its first byte names the encoding of the rest.
	private static String text(byte[] frame, int at, int size) throws IOException {
		String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
		// Encodings 0 to 3 pick a charset by index, and any other value is read as ISO-8859-1.
		int encoding = frame[at] & 0xff;
		String text = new String(frame, at + 1, size - 1, charsets[encoding < 4 ? encoding : 0]);
		// The text ends at the first NUL.
		int end = text.indexOf('\0');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}
}
