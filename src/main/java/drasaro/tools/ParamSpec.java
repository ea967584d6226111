package drasaro.tools;

import java.util.Arrays;

/**
 * A parameter can be specified in files of the following format
 * sort of a minimal parameter specification:
ExecName {+-} {key=value}
 *
 */
public class ParamSpec {
    
    String name = null;
    String key  = null;
    String value = null;
    boolean negated = false;
    
    
    /**
     * Constructor creates a ParamSpec from string values.  No whitespace
     * in the strings please.
     * 
     * @param n	Parameter name
     * @param k Sub key
     * @param subneg Use negation on subkey
     * @param v	Value of subkey
     */
    public ParamSpec(String n, String k, boolean subneg, String v) {
	// Names are kept in upper case and keys and values in lower case, so toString yields one
	// normalized form.
	name = n.toUpperCase();
	value = v.toLowerCase();
	key = k.toLowerCase();
	negated = subneg;
    }
    
    
    /**
     * Constructs a param spec from a string
     * 
     * @param definition	definition string
     */
    public ParamSpec(String definition) {
	
	int eq = definition.indexOf('=');
	int pp = definition.indexOf('+');
	int mm = definition.indexOf('-');
	// A plus sign takes precedence: if both signs are present, the plus is used and negated stays
	// false.
	int mp = pp;	// pos. or negative sign
	if (pp < 0) {
	    mp = mm;
	    negated = true;
	}
	
	if (mp < 0) {
	    // Without a sign, key and value stay null and the spec matches on the name alone.
	    name = definition.toUpperCase();
	    return;
	} else {
	    // Major case: has sub-value of some sort
	    name = definition.substring(0,mp).toUpperCase();
	    // An equals sign before the sign belongs to the name part and is ignored as a value
	    // separator.
	    if (eq > mp) {
		key = definition.substring(mp+1, eq).toLowerCase();
		value = definition.substring(eq+1).toLowerCase();
	    } else {
		key = definition.substring(mp+1).toLowerCase();
		value = null;
	    }
	}
    }
    
    
    /**
     * @return name of parameter
     */
    public String getName() {
	return name;
    }
    
    
    /**
     * Produces normalized form that can be compared to parameter lines of input
     * 
     * @return Parameter string in normalized form
     */
    public String toString() {
	if (key == null) return name;
	String sign = "+";
	if (negated) sign = "-";
	if (value == null) {
	    return name + sign + key;
	} else {
	    return name + sign + key + "=" + value;
	}
    }
    
    
    /**
     * Checks whether a parameter line from input
     * applies
     * 
     * @param p Parameter line from an input file
     * @return true if it is a matching parameter line
     */
    public boolean matches(String p) {
	int ws = firstSeparator(p, 0);
	if (ws <= 0) return false;
	
	// Starts at index 1, so the first character of the input line is skipped before the name is
	// taken.
	String pname = p.substring(1, ws).toUpperCase();
	if (! name.equals(pname)) return false;
	
	if (key == null) return true;	// Parameter matches perfectly
	// The key is found by substring search anywhere after the name, so it may also match inside a
	// longer word.
	int pkey = p.toLowerCase().indexOf(key, ws);
	
	if (negated) {
	    // A negated key matches when it is absent (-1) or found no later than the first separator,
	    // meaning not among the sub-keys.
	    if (pkey <= ws) return true;
	} else {
	    if (pkey > ws) {
		if (value == null) return true;
		int pv = p.indexOf('=', pkey);
		// The value must occur after the first equals sign following the key.
		if ((pv > pkey) & (p.toLowerCase().indexOf(value, pv) > pv)) return true;
	    }
	}    
	return false;
    }
    
    
    /**
     * @return position of the first white space character within the string
     */
    private static int firstSeparator(String s, int startpos) {
	
	int[] positions = new int[5];
	positions[0] = s.indexOf(' ',startpos);		// space
	positions[1] = s.indexOf('\t',startpos);	// tab
	positions[2] = s.indexOf('\r',startpos);	// carriage return
	positions[3] = s.indexOf('\n',startpos);	// newline
	positions[4] = s.indexOf('\f',startpos);	// formfeed
	
	// After sorting, the missing characters (-1) come first, so the first index not below startpos
	// is the nearest separator.
	Arrays.sort(positions);
	
	for (int i=0; i<positions.length; i++) {
	    if (positions[i] >= startpos) return positions[i];
	}
	return -1;
    }
    
    
    /**
     * Test Methods
     */
    public static void main(String[] args) {
    }
    
}
