/*
 * Checks the file helpers: text writing with line ends converted, binary writing with bytes kept
 * as given, read-only handling and refusal to overwrite, the old and new CRC variants, making a
 * read-only file writable, unpacking a jar while refusing entries outside the target, and hex
 * dumping.
 */
package scm.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scm.exceptions.AlreadyExistsException;

public class SCMFileMgmtTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String LN = System.lineSeparator();

	private static long crc(String s) {
		CRC32 c = new CRC32();
		c.update(s.getBytes());
		return c.getValue();
	}

	private static boolean ownerWritable(File f) throws Exception {
		return Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
	}

	@Test
	public void writeFileThenReadFile() throws Exception {
		File text = new File(tmp.getRoot(), "t.txt");
		// In mode 0 with an encoding the bytes are treated as text, so CR LF, a lone CR and the
		// missing final line end each become the platform line separator.
		SCMFileMgmt.writeFile(text.getPath(), "a\r\nb\rc".getBytes(), 0, "UTF-8", false);
		assertEquals("a" + LN + "b" + LN + "c" + LN, new String(SCMFileMgmt.readFile(text.getPath())));
		assertFalse(ownerWritable(text)); // setReadOnly false: the file is made read-only

		File bin = new File(tmp.getRoot(), "b.bin");
		byte[] raw = { 0, 13, 10, -1, 13 };
		// Mode 1 keeps every byte, CR and LF included, and true leaves the file writable.
		SCMFileMgmt.writeFile(bin.getPath(), raw, 1, true);
		assertArrayEquals(raw, SCMFileMgmt.readFile(bin.getPath()));
		assertTrue(ownerWritable(bin));
		try {
			// Writing over an existing writable file throws AlreadyExistsException and keeps its
			// content.
			SCMFileMgmt.writeFile(bin.getPath(), new byte[] { 1 }, 1, true);
			fail("writable file overwritten");
		} catch (AlreadyExistsException expected) {
		}
		assertArrayEquals(raw, SCMFileMgmt.readFile(bin.getPath()));
		if (!text.canWrite()) { // root may write read-only files, so only then is it refused
			// An existing read-only file, by contrast, is replaced.
			SCMFileMgmt.writeFile(text.getPath(), "new".getBytes(), 1, false);
			assertEquals("new", new String(SCMFileMgmt.readFile(text.getPath())));
		}
	}

	@Test
	public void crcValues() throws Exception {
		File f = tmp.newFile("c.txt");
		// The content mixes platform separators with a CR LF and a bare LF, so each variant's
		// handling of line ends shows.
		Files.write(f.toPath(), ("a" + LN + "b\r\n\nc" + LN).getBytes());
		// the old variants leave out every CR and LF byte, binary or not
		assertEquals(crc("abc"), SCMFileMgmt.calculateCRCValue(f, 1));
		assertEquals(crc("abc"), SCMFileMgmt.calculateCRCValue(f, 0));
		// the new binary variant hashes every byte, the ASCII one maps each line separator to \n
		assertEquals(crc("a" + LN + "b\r\n\nc" + LN), SCMFileMgmt.calculateCRCValue_NEW(f, 1, null));
		// Where the separator is LF this replace changes nothing, so the ASCII variant must then
		// hash the raw bytes.
		String sepAsLf = ("a" + LN + "b\r\n\nc" + LN).replace(LN, "\n");
		assertEquals(crc(sepAsLf), SCMFileMgmt.calculateCRCValue_NEW(f, 0, "UTF-8"));

		File big = tmp.newFile("big.bin");
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Files.write(big.toPath(), data);
		CRC32 c = new CRC32();
		c.update(data);
		// All 10000 bytes of the larger file must go into the binary CRC.
		assertEquals(c.getValue(), SCMFileMgmt.calculateCRCValue_NEW(big, 1, null));

		File missing = new File(tmp.getRoot(), "none");
		// A missing file gives 0 from both variants instead of an exception.
		assertEquals(0, SCMFileMgmt.calculateCRCValue(missing, 0));
		assertEquals(0, SCMFileMgmt.calculateCRCValue_NEW(missing, 0, null));
	}

	@Test
	public void makeFileWritableKeepsTheOriginal() throws Exception {
		// /dev/shm is a filesystem of its own, apart from the temporary directory's
		Assume.assumeTrue(new File("/dev/shm").canWrite());
		TemporaryFolder shm = new TemporaryFolder(new File("/dev/shm"));
		shm.create();
		try {
			File f = shm.newFile("kept.txt");
			Files.writeString(f.toPath(), "data");
			f.setReadOnly();
			// The same File comes back, with its content intact and now owner-writable.
			assertEquals(f, SCMFileMgmt.makeFileWritable(f));
			assertEquals("data", Files.readString(f.toPath()));
			assertTrue(ownerWritable(f));
			// a name too short to prefix a temporary file: no copy is made
			File shortName = shm.newFile("ab");
			Files.writeString(shortName.toPath(), "short");
			// The call may or may not throw IllegalArgumentException; either way the file must
			// keep its content.
			try {
				SCMFileMgmt.makeFileWritable(shortName);
			} catch (IllegalArgumentException tooShort) {
			}
			assertEquals("short", Files.readString(shortName.toPath()));
		} finally {
			shm.delete();
		}
	}

	@Test
	public void unjarRefusesAnEntryOutsideTheTarget() throws Exception {
		File jar = tmp.newFile("x.jar");
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
			jos.putNextEntry(new JarEntry("d/a.txt"));
			jos.write("AAA".getBytes());
			jos.putNextEntry(new JarEntry("b.txt"));
			jos.write("B".getBytes());
			// This entry's ../ would put it beside the target instead of inside it.
			jos.putNextEntry(new JarEntry("../outx/evil.txt"));
			jos.write("E".getBytes());
		}
		File out = tmp.newFolder("out");
		// unjar reports through its return value: a message naming the refused entry, with the
		// earlier entries still extracted, or null when every entry was written.
		String msg = SCMFileMgmt.unjar(jar.toURI().toString(), out.getPath());
		assertTrue(msg, msg.contains("../outx/evil.txt resolves outside"));
		assertEquals("AAA", Files.readString(new File(out, "d/a.txt").toPath()));
		assertEquals("B", Files.readString(new File(out, "b.txt").toPath()));
		assertFalse(new File(tmp.getRoot(), "outx").exists());

		File good = tmp.newFile("good.jar");
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(good))) {
			jos.putNextEntry(new JarEntry("e/"));
			jos.putNextEntry(new JarEntry("e/f.txt"));
			jos.write("F".getBytes());
		}
		assertNull(SCMFileMgmt.unjar(good.toURI().toString(), out.getPath()));
		assertEquals("F", Files.readString(new File(out, "e/f.txt").toPath()));
		// A source that is not a URL yields the open-failure message.
		assertTrue(SCMFileMgmt.unjar("no such url", out.getPath()).startsWith("Unable to open source jar"));
	}

	@Test
	public void byteArrayAsByteStringPutsSixteenBytesOnALine() throws Exception {
		byte[] data = new byte[40];
		// The first byte is -1, so the dump must show ff rather than a sign-extended value.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i == 0 ? -1 : i);
		String[] lines = SCMFileMgmt.byteArrayAsByteString(data).split(LN, -1);
		// 40 bytes make lines of 16, 16 and 8 bytes with no separator after the last, so split
		// yields exactly three parts.
		assertEquals(3, lines.length);
		assertEquals("ff 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f", lines[0]);
		assertEquals("10 11 12 13 14 15 16 17 18 19 1a 1b 1c 1d 1e 1f", lines[1]);
		assertEquals("20 21 22 23 24 25 26 27", lines[2]);
		// Sixteen two-digit pairs with fifteen blanks between them and no trailing blank give
		// 16*3-1 = 47 characters.
		assertEquals(16 * 3 - 1, SCMFileMgmt.byteArrayAsByteString(new byte[16]).length());
	}
}
