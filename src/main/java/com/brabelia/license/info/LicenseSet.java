package com.brabelia.license.info;

import com.brabelia.license.Messages;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents a sorted set of licenses built from the Sets added to it;
 * the elements of nested Sets are flattened into this set.
 */
public class LicenseSet extends TreeSet {

    /** Set of the Sets added to this set */
	private Set nestedSets = new HashSet();
	
	public LicenseSet() {
	}

	public LicenseSet(Comparator c){
        super(c);
    }
	
    public Set getNestedSets() {
        return nestedSets;
    }
	
	/**
	 * Adds a Set whose elements are flattened into this set.  The add method
	 * throws an IllegalArgumentException if the argument is not a Set.
	 * Always returns false.
	 * @param obj the set to be added
	 */
	public boolean add(Object obj) {
	    if (obj instanceof Set) {
	        // Only the Set passed here is recorded. Sets nested inside it are flattened but not
	        // added to nestedSets.
	        nestedSets.add(obj);
	        addFlattened((Set) obj);
	    } else {
	        // Single non-Set elements are rejected. Only the elements of Sets enter this set.
	        throw new IllegalArgumentException(Messages.getString("ERR.003.016.0021"));
	    }

	    // Always false, even when new elements were added through the flattening.
	    return false;
	}
	
	/* 
	 * Returns the elements of this set in iteration order,
	 * five per line.
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    Iterator it = iterator();
	    int count = 0;
        
	    while(it.hasNext()) {
            
	        // A newline goes before elements 0, 5, 10, and so on, so a non-empty result starts
	        // with a newline. An empty set gives "".
	        if (count++%5 == 0) {
	            sb.append("\n");
	        }
	        sb.append(" " + it.next());
	    }

	    return sb.toString();
	}

	/**
	 * Add the elements from the set to this set.  If the argument contains a nested set, 
	 * then call this method recursively.
	 * @param set the set whose elements are added
	 */
	private void addFlattened(Set set) {
	    Iterator it = set.iterator();
	    
	    while (it.hasNext()) {
	        Object obj = it.next();
	        
	        if (obj instanceof Set) {
	            addFlattened((Set) obj);
	        } else {
	            // Elements must be comparable under this set's comparator, or under natural order
	            // when there is none. A duplicate under that order is kept only once.
	            super.add(obj);
	        }
	        
	    }

	}

	/**
	 * Test this LicenseSet for equality with another Object.
	 * The objects are considered to be equal if the other object
	 * is a Set and the result of the performing the superclass
	 * equals method (element equality) returns true.
	 * @param obj the Object to be compared to this LicenseSet for equality
	 */
    public boolean equals(Object obj) {
        boolean isEqual = false;
        
        // Delegates to TreeSet element equality, so a LicenseSet equals any Set with the same
        // elements. The null check is already covered by instanceof.
        if (obj != null && obj instanceof Set) {
            isEqual = super.equals(obj);
        }
        
        return isEqual;
    }
    
    /**
     * Returns the hash code for this LicenseSet.  The hash code is defined as
     * the hash code of the superclass.
     */
    public int hashCode() {
        // Kept consistent with equals, which compares elements as the superclass does.
        return super.hashCode();
    }

    /** Test driver */
    public static void main(String[] args) throws Exception {

        SortedSet range1 = new TreeSet();
        range1.add(new Integer(5));
        range1.add(new Integer(4));
        range1.add(new Integer(3));
        range1.add(new Integer(2));
        range1.add(new Integer(1));
                
        LicenseSet set1 = new LicenseSet();
        set1.add(range1);

        System.out.println("\nSet1 " + set1);
        
        IntegerRange range2 = new IntegerRange();
        range2.addRange(new Integer(10), new Integer(15));
        
        LicenseSet set2 = new LicenseSet();
        // set1's elements 1 to 5 are copied in as single elements, not as a nested set.
        set2.add(set1);
        set2.add(range2);
        
        System.out.println("\nSet2 " + set2);

	}
}
