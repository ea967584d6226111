/*
 * Keeps a sorted set of root strings in which every '/' is stored as the DEL character, so
 * ordering and lookups work on the encoded form while callers see plain slashes. Each method that
 * takes an element encodes it before handing it to TreeSet, and first, last, toArray and the
 * iterator decode on the way out. load and save move the set to and from a text file whose first
 * line is the header [RootList]; save writes decoded strings, and load re-encodes them through
 * add.
 */
package drasaro.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
* Un seteo de Roots
* Se adiciona, se borra, se lista, se carga, se graba
*/
public final class RootSet extends TreeSet 
{
	// Slash is stored encoded as DEL
	private char plainChar = '/'; // SLASH
	/**
	 * Because DEL (0x7F) sorts above every printable ASCII character, encoded entries order
	 * differently from plain ones: "ab" comes before "a/b" here, although '/' (0x2F) is below 'b'.
	 */
	private char encodedChar = '\u007F' ; // DEL

	/**
	* Retorna exitoso si agrego el elemento nuevo
	*/
	public boolean add(Object o) throws IllegalArgumentException 
	{
		return super.add(encode(o));
	}

	public boolean contains(Object o) throws IllegalArgumentException 
	{
		return super.contains(encode(o));
	}

	public Object first() 
	{
		return decode(super.first());
	}

	public SortedSet headSet(Object o) throws IllegalArgumentException 
	{
		return super.headSet(encode(o));
	}

	public java.util.Iterator iterator() 
	{
		// Wraps the tree's iterator so each element comes back decoded; remove still acts on the
		// underlying set.
		return new DelegatingIterator(super.iterator());
	}

	public Object last() 
	{
		return decode(super.last());
	}

	public boolean remove(Object o) throws IllegalArgumentException 
	{
		return super.remove(encode(o));
	}

	public SortedSet subSet(Object o,Object o2) throws IllegalArgumentException 
	{
		return super.subSet(encode(o),encode(o2));
	}

	public SortedSet tailSet(Object o) throws IllegalArgumentException 
	{
		return super.tailSet(encode(o));
	}

	/**
	* Retorna los elementos decodificados
	*/
	public Object[] toArray()
	{
		Object[] objects = super.toArray();
		
		for(int i = 0; i < objects.length; i++)
		{
			objects[i] = decode(objects[i]);
		}
		return objects;
	}

	/**
	* Carga la lista desde el archivo
	*/
	public void load(File file)
	{
		System.err.println("INFO: Root Set loading = " + file.getName() );

		BufferedReader reader = null;
		try
		{
			InputStreamReader stream = new FileReader(file);
			reader = new BufferedReader(stream);// Read
			// The header is checked only when the file has data, so an empty file adds nothing and
			// reports nothing. A wrong header is thrown into the catch below before any line is
			// added, so only a message is printed.
			if ( reader.ready() )
			{
				String s  = reader.readLine(); // Check header
				if ( !s.equals("[RootList]") )
				{
					throw new IOException("Not a Root List file = " + file.getName());
				}
			}
			while ( reader.ready() )
			{
				String s  = reader.readLine();
				// Each remaining line, blank ones included, is encoded by add; entries already in
				// the set are kept, and duplicates are dropped by the set.
				add(s);
			}// end while
		}
		catch(IOException e)
		{
			System.err.println("ERR:  Roots set file read IO error = "+file.getName()+" ,Err= "+e);
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close(); // Closes the FileReader too
			}
			catch(IOException e)
			{
			}
		}
	}

	/**
	* Graba la lista en el archivo
	*/
	public void save( File file )
	{
		System.err.println("INFO: Root set saving = " + file.getName() );

		// The decoding iterator makes the file hold plain slashes, which load turns back into the
		// encoded form through add.
		java.util.Iterator i = iterator(); // Save
		try 
		{
			OutputStreamWriter stream = new FileWriter(file);
			PrintWriter printWriter = new PrintWriter(stream);// Write
			printWriter.println("[RootList]");// Add header
			while (i.hasNext() )
			{
				printWriter.println(i.next());
			}
			printWriter.flush();
			printWriter.close();
			stream.close();
		}
		catch(IOException e)
		{
			System.err.println("ERR:  Roots set file write IO error = "+file.getName()+" ,Err= "+e);
		}
	}

	private String encode(Object o) throws IllegalArgumentException 
	{
		// Only exact String instances are accepted; a null argument fails with
		// NullPointerException from getClass.
		if (o.getClass() != String.class )
		{
			throw new IllegalArgumentException("Not a String");
		}
		String s = (String)o;
		s = s.replace(plainChar,encodedChar);
		return s;
	}

	private String decode(Object o) throws IllegalArgumentException 
	{
		String s = (String)o;
		s = s.replace(encodedChar,plainChar);
		return s;
	}

	public static void main(String[] args)
	{
		RootSet r = new RootSet();
		r.add("c:/dor/www.xx.com");
		r.toArray();
		java.util.Iterator iterator = r.iterator();
		System.out.println(iterator.next());
		System.out.println(iterator.hasNext());
	}


	class DelegatingIterator implements java.util.Iterator
	{
		java.util.Iterator delegate;

		public DelegatingIterator(java.util.Iterator iterator)
		{
			delegate = iterator;
		}

		public boolean hasNext()
		{
			return delegate.hasNext();
		}

		public Object next()
		{
			return decode(delegate.next());
		}

		public void remove()
		{ 
			delegate.remove();
		}
	}//end class
}
