package mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** GameWorld's readers of the data files, called directly. */
public class DataTest {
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
		for (int i = 0; i < 3000; i++) {
			payload.write(i % 7 == 0 ? i : 'M');
		}
		byte[] expected = payload.toByteArray();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), expected.length);
		lzma.write(expected);
		lzma.finish();
		call("decompress", (Object) packed.toByteArray());
		assertArrayEquals(expected, (byte[]) field("decodedBuffer").get(null));
	}

	@Test
	public void openSectionFindsAnEntryOfATable() throws Exception {
		String[] entries = {"first", "second entry", "third"};
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		out.writeShort(entries.length);
		int end = 0;
		for (String e : entries) {
			out.writeInt(end += e.length());
		}
		for (String e : entries) {
			out.writeBytes(e);
		}
		byte[][] blobs = new byte[7][];
		blobs[3] = table.toByteArray();
		field("resourceBlobs").set(null, blobs);
		DataInputStream in = (DataInputStream) call("openSection", 3, 1);
		assertEquals(3, field("frameCount").get(null));
		int size = (Integer) call("sectionSize", 1);
		byte[] read = new byte[size];
		in.readFully(read);
		assertEquals("second entry", new String(read, "US-ASCII"));
		assertEquals(0, call("openSection", 7, 0) == null ? 0 : 1);
	}
}
