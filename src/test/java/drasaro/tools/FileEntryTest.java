/*
 * Tests FileEntry against a small tree that is rebuilt under a temporary folder before each test.
 * It covers splitting a file into root, relative path, base name and extension, recursive listing
 * of directories and files, searches by name, prefix and include/exclude patterns, backslash
 * escaping, and copying. Results are compared as sorted sets of root-relative paths, so listing
 * order never affects a result.
 */
package drasaro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEntryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * Set by makeTree before each test to the temporary folder's root.
     */
    private File root;
    
    /**
     * Tree a/x.txt, a/x.bak, a/c/z.TXT, b/y.txt
     */
    @Before
    public void makeTree() throws IOException {
	root = folder.getRoot();
	String[] names = { "a/x.txt", "a/x.bak", "a/c/z.TXT", "b/y.txt" };
	for (int i=0; i<names.length; i++) {
	    File f = new File(root, names[i]);
	    // Creates a/, a/c/ and b/ as needed; FileWriter cannot create a file whose parent
	    // directory is missing.
	    f.getParentFile().mkdirs();
	    FileWriter writer = new FileWriter(f);
	    // Each file holds its own relative name, which copiesFiles reads back to check the copy.
	    writer.write(names[i]);
	    writer.close();
	}
    }
    
    /**
     * @return Paths relative to the root of a list of File or FileEntry objects, sorted
     */
    private TreeSet paths(List list) {
	TreeSet set = new TreeSet();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    Object o = it.next();
	    if (o instanceof FileEntry) {
		// The relative path ends in a slash, so "a/" plus "x.txt" gives "a/x.txt".
		set.add(((FileEntry)o).getRelativePath()+((FileEntry)o).getFileName());
	    } else {
		// Cuts off the root path and the separator after it: for root "/tmp/j", "/tmp/j/a/c"
		// becomes "a/c".
		set.add(((File)o).getAbsolutePath().substring(root.getAbsolutePath().length()+1));
	    }
	}
	return set;
    }
    
    private TreeSet set(String[] strings) {
	return new TreeSet(Arrays.asList(strings));
    }
    
    @Test
    public void splitsFileAgainstRoot() {
	FileEntry fe = new FileEntry(new File(root, "a/c/x.tar.gz"), root);
	assertEquals("a/c/", fe.getRelativePath());
	// Only the last dot splits the name: "x.tar.gz" gives base "x.tar" and extension ".gz", with
	// the dot kept in the extension.
	assertEquals("x.tar", fe.getBaseName());
	assertEquals(".gz", fe.getExtension());
	assertEquals(root.getAbsolutePath()+"/", fe.getRootPath());
	assertEquals(root.getAbsolutePath()+"/a/c/x.tar.gz", fe.toString());
	
	FileEntry top = new FileEntry(new File(root, "README"), root);
	// A file directly under the root has an empty relative path, and a name without a dot has an
	// empty extension.
	assertEquals("", top.getRelativePath());
	assertEquals("", top.getExtension());
	assertEquals(root.getAbsolutePath()+"/README", top.toString());
    }
    
    @Test
    public void listsTheTree() {
	// Nested directories are included (a/c next to a and b), but the root itself is not.
	assertEquals(set(new String[] { "a", "a/c", "b" }), paths(FileEntry.listSubdirectoriesRecursive(root)));
	String[] files = { "a/x.txt", "a/x.bak", "a/c/z.TXT", "b/y.txt" };
	assertEquals(set(files), paths(FileEntry.listFilesRecursive(root)));
	// listEntries finds the same four files as listFilesRecursive; paths reduces either kind of
	// element to the same relative form.
	assertEquals(set(files), paths(FileEntry.listEntries(root)));
    }
    
    @Test
    public void findsByNameAndPrefix() {
	// ".Txt" matches both the ".txt" and ".TXT" names, so name matching ignores case; x.bak is
	// left out.
	assertEquals(set(new String[] { "a/x.txt", "a/c/z.TXT", "b/y.txt" }), paths(FileEntry.findByName(root, ".Txt")));
	assertEquals(set(new String[] { "a/x.txt", "a/x.bak" }), paths(FileEntry.findByPrefix(root, "x")));
	// Prefixes are tested against file names only: the directory a exists, but no file name starts
	// with "a".
	assertTrue(FileEntry.findByPrefix(root, "a").isEmpty());
    }
    
    @Test
    public void findsByPatterns() {
	// An unsigned pattern includes and a leading "-" excludes: "x." picks x.txt and x.bak, then
	// "-.bak" drops x.bak.
	assertEquals(set(new String[] { "a/x.txt" }), paths(FileEntry.findByPatterns(root, new String[] { "x.", "-.bak" })));
	// "a/" matches all three files under a, so patterns are tested against the relative path and
	// not just the name.
	assertEquals(set(new String[] { "a/x.txt", "a/x.bak", "a/c/z.TXT" }), paths(FileEntry.findByPatterns(root, new String[] { "a/", "-y" })));
	// With no patterns nothing is filtered, and all four files come back.
	assertEquals(4, FileEntry.findByPatterns(root, new String[0]).size());
    }
    
    @Test
    public void escapesBackslashes() {
	// Each backslash is doubled, including a trailing one; in Java source "\\\\" is two backslash
	// characters.
	assertEquals("Test\\\\ThisFar\\\\", FileEntry.escapeBackslashes("Test\\ThisFar\\"));
	assertEquals("Test", FileEntry.escapeBackslashes("Test"));
    }
    
    @Test
    public void copiesFiles() throws IOException {
	File dest = new File(root, "copy.txt");
	assertTrue(FileEntry.copyFile(new File(root, "a/x.txt"), dest));
	assertEquals("a/x.txt", new String(Files.readAllBytes(dest.toPath())));
	// A missing source gives false rather than an exception.
	assertFalse(FileEntry.copyFile(new File(root, "missing"), new File(root, "copy2.txt")));
    }
}
