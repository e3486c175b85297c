/*
 * Reaches GameWorld's private static methods and fields through reflection on the test's own class
 * loader, without the emulator. Three tests set data directly and call one method: decompress must
 * restore an LZMA stream into decodedBuffer, openSection and sectionSize must find an entry of an
 * offset table put in resourceBlobs, and hitTest must keep a removed entity dead. The fourth
 * builds a SpriteFrames record and loads it through a stream that gives one byte per read.
 */
package mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** GameWorld's and SpriteFrames' readers of the data files, and the rule that wakes an entity, called directly. */
public class DataTest {
	/**
	 * Invokes the first declared GameWorld method with this name, whatever its parameters, as a
	 * static call; fails with the name when there is none.
	 */
	private static Object call(String method, Object... args) throws Exception {
		for (Method m : Class.forName("GameWorld").getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new AssertionError(method);
	}

	private static Field field(String name) throws Exception {
		Field f = Class.forName("GameWorld").getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void decompressRestoresAnLzmaStream() throws Exception {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Every seventh byte is its index's low 8 bits (i 259 writes 3) and the rest are 'M', so
		// the 3000 bytes repeat and compress.
		for (int i = 0; i < 3000; i++) {
			payload.write(i % 7 == 0 ? i : 'M');
		}
		byte[] expected = payload.toByteArray();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Writes the .lzma format with its header holding the uncompressed length, 3000, so
		// decompress has to accept that header.
		LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), expected.length);
		lzma.write(expected);
		lzma.finish();
		// The cast passes the whole byte array as the one argument.
		call("decompress", (Object) packed.toByteArray());
		assertArrayEquals(expected, (byte[]) field("decodedBuffer").get(null));
	}

	@Test
	public void openSectionFindsAnEntryOfATable() throws Exception {
		String[] entries = {"first", "second entry", "third"};
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// The table is a short count, one int per entry holding the running end offset of its
		// text, then the texts back to back: here the ends are 5, 17 and 22.
		out.writeShort(entries.length);
		int end = 0;
		for (String e : entries) {
			out.writeInt(end += e.length());
		}
		for (String e : entries) {
			out.writeBytes(e);
		}
		// Only slot 3 holds a table; with seven slots, index 7 is past the end and the last
		// assertion expects null for it.
		byte[][] blobs = new byte[7][];
		blobs[3] = table.toByteArray();
		field("resourceBlobs").set(null, blobs);
		// The test expects the stream to start at entry 1's text, with sectionSize(1) giving 17 -
		// 5 = 12, the length of "second entry", and entryTotal set to 3.
		DataInputStream in = (DataInputStream) call("openSection", 3, 1);
		assertEquals(3, field("entryTotal").get(null));
		int size = (Integer) call("sectionSize", 1);
		byte[] read = new byte[size];
		in.readFully(read);
		assertEquals("second entry", new String(read, "US-ASCII"));
		assertNull(call("openSection", 7, 0));
	}

	@Test
	public void anEntityMarkedRemovedDoesNotComeAliveAgain() throws Exception {
		// Flags 12 and 14 differ only in bit 2; as the messages put it, 8 is present and 4 always
		// active, and bit 2, removed, must make hitTest false.
		assertEquals("present and always active", true, call("hitTest", 8 | 4, 0));
		assertEquals("removed as well", false, call("hitTest", 8 | 4 | 2, 0));
	}

	@Test
	public void spriteFramesReadWholeFieldsFromAStreamThatHandsOutOneByteARead() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1); // image
		out.write(new byte[] {-4, 4, 7, 0}); // hitbox
		out.writeShort(1); // rects
		out.write(new byte[] {1, 2, 3, 4});
		out.writeShort(1); // frames: 2 skipped bytes, parts, (rect, flip, dx, dy)
		// Two skipped bytes, a part count of 1, then one part of 4 bytes; frames[0] is expected to
		// hold just those 4 part bytes.
		out.write(new byte[] {0, 0, 1, 0, 1, -6, -20});
		out.writeShort(1); // animations: length, frames, (frame, ticks), motion flags, values
		// The length 14 matches the bytes after it: 1 frame count, 4 timing bytes, 1 flag byte and
		// the 8 bytes of the four shorts below.
		out.write(new byte[] {14, 2, 0, 4, 0, 6, 15});
		for (int value : new int[] {512, -256, -1536, 256}) {
			out.writeShort(value);
		}
		// Gives back at most one byte per bulk read, so load passes only if it loops until each
		// field is whole, as readFully and readShort do, rather than relying on one read to fill a
		// buffer.
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// SpriteFrames needs a no-argument constructor; load fills its fields, which are read back
		// through Phone.field.
		Object frames = Class.forName("SpriteFrames").getDeclaredConstructor().newInstance();
		frames.getClass().getDeclaredMethod("load", DataInputStream.class).invoke(frames, in);
		assertArrayEquals(new byte[] {-4, 4, 7, 0}, (byte[]) Phone.field(frames, "hitbox"));
		assertArrayEquals(new byte[] {0, 1, -6, -20}, ((byte[][]) Phone.field(frames, "frames"))[0]);
		assertArrayEquals(new byte[] {0, 4, 0, 6}, ((byte[][]) Phone.field(frames, "timings"))[0]);
		assertEquals(15, ((byte[]) Phone.field(frames, "motionFlags"))[0]);
		assertArrayEquals(new short[] {512, -256, -1536, 256}, (short[]) Phone.field(frames, "motion"));
	}
}
