/*
 * Tests RootSet as a set of path strings: add, contains, remove, ordering and rejection of
 * non-strings. It also checks a save/load round trip through a temporary file, and that loading a
 * file with a different section header leaves the set empty.
 */
package drasaro.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RootSetTest
{
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so saved files
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keepsEncodedOrderAndGivesPlainStringsBack()
	{
		RootSet r = new RootSet();
		r.add("c:/dor/a");
		r.add("c:/dorx");
		r.add("c:/tmp");
		assertTrue(r.contains("c:/dor/a"));
		assertTrue(r.remove("c:/tmp"));
		assertFalse(r.contains("c:/tmp"));
		// The slash is ordered as DEL, after every letter
		assertEquals("c:/dorx", r.first());
		// Both strings share "c:/dor", then compare '/' against 'x'; since the slash sorts after
		// letters, "c:/dor/a" ends up last.
		assertEquals("c:/dor/a", r.last());
		Iterator i = r.iterator();
		assertEquals("c:/dorx", i.next());
		assertEquals("c:/dor/a", i.next());
		assertFalse(i.hasNext());
		// toArray follows the same encoded order as the iterator, not insertion order.
		assertArrayEquals(new Object[] { "c:/dorx", "c:/dor/a" }, r.toArray());
	}

	@Test(expected = IllegalArgumentException.class)
	public void addRejectsAnythingButAString()
	{
		// The StringBuffer holds a valid path, yet add must throw, so only String instances are
		// accepted.
		new RootSet().add(new StringBuffer("c:/dor"));
	}

	@Test
	public void loadsWhatWasSavedAndOnlyARootList() throws Exception
	{
		RootSet r = new RootSet();
		r.add("c:/dor/www.xx.com");
		r.add("/usr/local");
		File file = folder.newFile("roots.txt");
		r.save(file);
		RootSet loaded = new RootSet();
		loaded.load(file);
		// Comparing arrays checks that both the contents and their order survive the save/load
		// round trip.
		assertArrayEquals(r.toArray(), loaded.toArray());
		assertTrue(loaded.contains("/usr/local"));

		File other = folder.newFile("other.txt");
		FileWriter writer = new FileWriter(other);
		// A path line under a section named Other must not become a root when loaded.
		writer.write("[Other]\nc:/dor\n");
		writer.close();
		RootSet none = new RootSet();
		none.load(other);
		assertTrue(none.isEmpty());
	}
}
