/*
 * Tests ParamSpec, which parses specs of the forms NAME+key=value, NAME+key, NAME-key or NAME into
 * a normal form and matches them against HTML tag lines.
 */
package drasaro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParamSpecTest {

    @Test
    public void parsesToNormalizedForm() {
	// In the normal form the tag name is uppercased and the key and value are lowercased.
	assertEquals("IMG+src=a.gif", new ParamSpec("img+SRC=A.gif").toString());
	assertEquals("IMG-alt", new ParamSpec("IMG-alt").toString());
	assertEquals("IMG+src", new ParamSpec("IMG+src").toString());
	ParamSpec name = new ParamSpec("img");
	assertEquals("IMG", name.toString());
	assertEquals("IMG", name.getName());
    }

    @Test
    public void matchesTagLines() {
	ParamSpec src = new ParamSpec("IMG+src=a.gif");
	// "+" needs a tag of that name with that key and value; a wrong value, key or tag fails.
	assertTrue(src.matches("<img src=a.gif>"));
	assertFalse(src.matches("<img src=b.gif>"));
	assertFalse(src.matches("<img alt=a.gif>"));
	assertFalse(src.matches("<a src=a.gif>"));
	assertTrue(new ParamSpec("IMG+src").matches("<IMG SRC=b.gif>"));
	assertTrue(new ParamSpec("IMG").matches("<img border=0>"));
	
	ParamSpec alt = new ParamSpec("IMG-alt");
	// "-" matches tags that lack the key, whatever else they hold.
	assertTrue(alt.matches("<img src=a.gif>"));
	assertFalse(alt.matches("<img alt=a>"));
	// A key that also stands in the name
	assertTrue(new ParamSpec("IMG+g").matches("<img g=1>"));
	// Unlike "+", the "-" form fails for a key that stands in the tag.
	assertFalse(new ParamSpec("IMG-g").matches("<img g=1>"));
    }
}
