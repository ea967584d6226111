package drasaro.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * FileEntry represents the relevant parts of a file
 * for automatic renaming and other needs.
 */
public final class FileEntry {
    
    private static final boolean debugEnabled = false;
    
    private String relativePath;
    private String baseName;	// without extension
    private String extension;
    private File file;
    
    /**
     * Default Constructor
     */
    public FileEntry() {
    }
    
    
    /**
     * Constructs from a root at which it is relative
     * 
     * @param f Full path of original file
     * @param root File to be represented (root of subdirectory)
     */
    public FileEntry(File f, File root) {
	String fname    = f.getAbsolutePath();
	String dirname  = root.getAbsolutePath();
	if (fname.startsWith(dirname)) {
	    file = f;
	    baseName = f.getName();
	    // Skips the separator after the root, unless the root (such as /) ends with one, so for
	    // root /a and file /a/b/c.txt this gives b/c.txt; the base name is then cut off, leaving b/.
	    relativePath = fname.substring(dirname.endsWith(File.separator) ? dirname.length() : dirname.length()+1);
	    // The name is removed from the end, so the relative path keeps its trailing separator, or
	    // is empty for a file directly in the root.
	    relativePath = relativePath.substring(0,(relativePath.length()-baseName.length()));
	    
	    /*
	     * Separate extension on last dot (if one exists)
	     */
	    int i = baseName.lastIndexOf('.');	// period
	    if (i >= 0) {
		// The extension keeps its leading period, and only the last dot splits: x.tar.gz gives
		// base x.tar and extension .gz.
		extension = baseName.substring(i);
		baseName = baseName.substring(0,i);
	    } else {
		extension = "";
	    }
	} else {
	    // On this path every field stays null, so equals, getFileName and getRootPath on such an
	    // entry fail or print null.
	    System.err.println("ERR:  Error of file out of root "+fname+" should start with "+dirname);
	}
	
    }
    
    
    /**
     *  Initialize a file entry manually
     * 
     * @param root  Directory root where the file is located
     * @param relpath   Relative path from root to the file's directory
     * @param base  Base name without extension
     * @param ext   Extension of the file (including period!)
     */
    public FileEntry(String root, String relpath, String base, String ext) {
	extension = ext;
	baseName = base;
	relativePath = relpath;
	// The parts are joined as given, so root must end with a separator and relpath must be empty
	// or end with one.
	file = new File(root+relpath+base+ext);
    }
    
    
    /**
     * @return File Extension, e.g. .txt, or an empty string if there is none
     */
    public static String fileExtension(File f) {
	String fname = f.getName();
	int i = fname.lastIndexOf('.');	// period
	if (i < 0) return "";
	return fname.substring(i);
    }
    
    
    /**
     * Compares file, extension, base name and relative path.
     */
    public boolean equals(Object o) {
	// Assumes o is a non-null FileEntry; any other argument throws instead of returning false.
	FileEntry fe = (FileEntry) o;
	if (! file.equals(fe.file)) 	return false;
	if (! extension.equals(fe.extension))	return false;
	if (! baseName.equals(fe.baseName))	return false;
	if (! relativePath.equals(fe.relativePath))	return false;
	
	return true;
    }
    
    
    /**
     * Hashes the file, so that equal entries hash alike.
     */
    public int hashCode() {
	return file.hashCode();
    }
    
    
    /**
     * @return Subdirectories of f
     */
    public static File[] subdirectoryArray(File f) {
	if (! f.isDirectory()) return null;
	File[] flist = f.listFiles();
	int subdirectories = 0;
	// Two passes over the listing: the first counts directories so the result array has exactly
	// that size.
	for (int i=0; i<flist.length; i++) {
	    if (flist[i].isDirectory()) subdirectories++;
	}
	File[] dlist = new File[subdirectories];
	for (int i=0, j=0; i<flist.length; i++) {
	    if (flist[i].isDirectory()) dlist[j++] = flist[i];
	}
	return dlist;
    }
    
    
    /**
     * Lists subdirectories (not files) of this directory. Is the argument not
     * a directory, null is returned
     * 
     * @return  List of Files (directories)
     */
    public static List listSubdirectories(File directory) {
	if (! directory.isDirectory()) return null;
	
	Vector direntry = new Vector();
	File[] flist = directory.listFiles();
	for (int i=0; i<flist.length; i++) {
	    if (flist[i].isDirectory()) direntry.add(flist[i]);
	}
	return direntry;
    }
    
    
    /**
     * Returns the files in a directory
     * @return  List Of Files
     */
    public static List listFilesIn(File directory) {
	if (! directory.isDirectory()) return null;
	
	Vector entry = new Vector();
	File[] flist = directory.listFiles();
	for (int i=0; i<flist.length; i++) {
	    if (flist[i].isFile()) entry.add(flist[i]);
	}
	return entry;
    }
    
    
    /**
     * Lists subdirectories recursively.
     * 
     * @param dir	Root directory where search should start
     * @return	List of all subdirectories
     */
    public static List listSubdirectoriesRecursive(File dir) {
	List lst = listSubdirectories(dir);	// List of top-level entries
	// A directory with no subdirectories ends the recursion and returns its own empty list.
	if (lst.size() < 1) return lst;
	
	Iterator it = lst.iterator();
	Vector sublst = new Vector();		// List of sub-level entries
	
	while (it.hasNext()) {
	    File subdir = (File)it.next();
	    sublst.addAll(listSubdirectoriesRecursive(subdir));
	}
	// Nested directories are appended after all top-level ones, so the order is breadth-first per
	// level, not a depth-first walk.
	lst.addAll(sublst);
	
	return lst;
    }
    
    
    /**
     *	Lists files recursively
     *
     *	@return	File list of unspecified order
     */
    public static List listFilesRecursive(File dir) {
	Vector directories = new Vector();
	// The start directory is added by hand because the recursive lister returns only directories
	// below it.
	directories.add(dir);	// Include base directory itself
	directories.addAll(listSubdirectoriesRecursive(dir));
	Iterator it = directories.iterator();
	Vector files = new Vector();
	while (it.hasNext()) {
	    files.addAll(listFilesIn((File)it.next()));
	}
	return files;
    }
    
    
    /**
     * @return	An empty list of FileEntry objects
     */
    public static List emptyList() {
	Vector filelist = new Vector();
	return filelist;
    }
    
    
    /**
     * Lists all files in a directory and subdirectories
     * as FileEntry object
     * 
     * @return List of FileEntry objects
     * @param directory the root path
     */
    public static List listEntries(File directory) {
	Vector filelist = new Vector();
	List lflist = listFilesRecursive(directory);
	Iterator it = lflist.iterator();
	
	while (it.hasNext()) {
	    File f = (File)it.next();
	    // Each entry is built against the same root, so relative paths are measured from the
	    // directory passed in.
	    FileEntry fe = new FileEntry(f, directory);
	    filelist.add(fe);
	}
	return filelist;
    }
    
    
    /**
     * Finds all Files whose extension equals the given string,
     * ignoring case
     * 
     * @return List (of FileEntry)
     * @param directory Location where to search
     * @param basename  Extension of the files to be found
     */
    public static List findByName(File directory, String basename) {
	List lf = listFilesRecursive(directory);	// Vector (File)
	Vector ret = new Vector();
	
	Iterator it = lf.iterator();
	while (it.hasNext()) {
	    FileEntry fe = new FileEntry( ( File )it.next(), directory);
	    // Both sides are lowercased, and the extension includes its period, so the argument should
	    // look like .txt to match.
	    if (fe.getExtension().toLowerCase().equals(basename.toLowerCase())) {
		ret.add(fe);
	    }
	}
	return ret;
    }
    
    
    /**
     * Finds a list of files whose file name starts with the given prefix
     * 
     * @param directory	Directory to search
     * @param prefix	Prefix of the files to find (must have preceding name only)
     * @return	List of FileEntry objects
     */
    public static List findByPrefix(File directory, String prefix) {
	List lf = listFilesRecursive(directory);	// Vector (File)
	Vector ret = new Vector();
	
	Iterator it = lf.iterator();
	while (it.hasNext()) {
	    FileEntry fe = new FileEntry( ( File )it.next(), directory);
	    // Compares against base name plus extension, without the relative path, so prefixes in
	    // directory names do not match.
	    if (fe.getFileName().startsWith(prefix)) {
		ret.add(fe);
	    }
	}
	return ret;
    }
    
    
    /**
     * Finds all files which match specified patterns
     * 
     * @param	directory  directory root
     * @param	patterns   must or must not appear in
     * @return  list of FileEntry objects
     */
    public static List findByPatterns(File directory, String[] patterns) {
	List lf = listFilesRecursive(directory);	// Vector (File)
	Vector ret = new Vector();
	
	Iterator it = lf.iterator();
	while (it.hasNext()) {
	    FileEntry fe = new FileEntry( ( File )it.next(), directory);
	    // A pattern starting with - must not appear, every other one must appear
	    String text = fe.getRelativePath()+fe.getFileName();
	    boolean matching = true;
	    for (int i=0; i<patterns.length; i++) {
		if (patterns[i].startsWith("-")) {
		    if (text.indexOf(patterns[i].substring(1)) >= 0) matching = false;
		} else {
		    if (text.indexOf(patterns[i]) < 0) matching = false;
		}
	    }
	    if (matching) {
		ret.add(fe);
	    }
	}
	return ret;
    }
    
    
    /**
     * Inserts a backslash in front of all backslashes in the string.
     * 
     *	@param	string	string to be modified
     *	@return	modified string
     */
    public static String escapeBackslashes(String string) {
	
	StringBuffer buf = new StringBuffer(64);
	int i = string.indexOf('\\');
	int j = 0;	// Start of required string
	
	// A string without backslashes is returned as is, without copying into the buffer.
	if (i < 0) return string;
	
	while (i >= 0) {
	    buf.append(string.substring(j, i));
	    buf.append('\\');
	    // j is set to the backslash itself, so the next substring starts with it; together with
	    // the appended one each backslash ends up doubled, e.g. a\b becomes a\\b.
	    j = i;
	    i = string.indexOf('\\', i+1);
	}
	buf.append(string.substring(j, string.length()));
	return buf.toString();
    }
    
    
    /**
     * @return Full file path
     */
    public File getFile() {
	return file;
    }
    
    
    /**
     * @return The relative path like test/xxx/n/
     */
    public String getRelativePath() {
	return relativePath;
    }
    
    
    /**
     * File name without path (i.e. basename and extension)
     */
    public String getFileName() {
	return baseName+extension;
    }
    
    
    /**
     * @return Base Name
     */
    public String getBaseName() {
	return baseName;
    }
    
    /**
     * @return File Extension
     */
    public String getExtension() {
	return extension;
    }
    
    
    /**
     * Returns the root of the entry.  If the Full file path is
     *    /root/dir/path/name.ext
     * and the relative path is dir/path/
     * then the root is /root/
     * 
     */
    public String getRootPath() {
	String fullfname = file.getAbsolutePath();
	String simplepart = relativePath+baseName+extension;
	// Strips the relative path, base name and extension from the end of the absolute path; for
	// /root/dir/name.ext with relative path dir/ this leaves /root/.
	return fullfname.substring(0, fullfname.length()-simplepart.length());
    }
    
    
    /**
     * @return the full path and name
     */
    public String toString() {
	return getRootPath()+relativePath+baseName+extension;
    }
    
    
    /**
     * Copy file directly using low-level I/O
     * 
     *   @param  src Source file
     *   @param  dest    Destination file
     *   @return true on success
     */
    public static boolean copyFile(File src, File dest) {
	FileInputStream fis = null;
	FileOutputStream fos = null;
	byte[] buf = new byte[4096];
	int i = 0;
	boolean successful = true;
	try {
	    fis = new FileInputStream(src);
	    fos = new FileOutputStream(dest);
	    // read returns the number of bytes filled, which may be under 4096, so only that many are
	    // written.
	    while ((i=fis.read(buf)) != -1) {
		fos.write(buf, 0, i);
	    }
	} catch (FileNotFoundException ne) {
	    successful = false;
	} catch (IOException ie) {
	    successful = false;
	} finally {
	    // Both streams are closed in one try, so if closing the input throws, the output is left
	    // unclosed; close errors do not change the result.
	    try {
		if (fis != null) {
		    fis.close();
		}
		if (fos != null) {
		    fos.close();
		}
	    } catch (IOException ce) {
	    }
	}
	return successful;
    }
    
    
    /**
     * Main for debugging
     */
    public static void main(String[] args) {
	FileEntry fe = new FileEntry();
	// args[0] picks the test; args[1] and args[2] are paths used by the chosen case.
	switch (Integer.parseInt(args[0])) {
	    case 1:
		// test subdirectory lister
		List lf = fe.listSubdirectoriesRecursive(new File(args[1]));
		Iterator it = lf.iterator();
		while (it.hasNext()) {
		    System.out.println(((File)it.next()).getAbsolutePath());
		}
		break;
	    case 2:
		// test file lister
		List files = fe.listFilesRecursive(new File(args[1]));
		Iterator it2 = files.iterator();
		while (it2.hasNext()) {
		    System.out.println(((File)it2.next()).getAbsolutePath());
		}
		break;
	    case 3:
		// test filename parser
		File rootdir = new File(args[1]);
		File full = new File(args[2]);
		FileEntry feepar = new FileEntry(full, rootdir);
		System.out.println("Ext  = "+feepar.getExtension());
		System.out.println("Name = "+feepar.getBaseName());
		System.out.println("RPath= "+feepar.getRelativePath());
		System.out.println("Root = "+feepar.getRootPath());
		break;
	    case 4:
		// Prints Test\\ThisFar\\ with each backslash doubled.
		System.out.println(FileEntry.escapeBackslashes("Test\\ThisFar\\"));
		// falls through
	    case 5:
		System.out.println(System.getProperty("os.name"));
		break;
	    default:
		break;
	}
    }
}
