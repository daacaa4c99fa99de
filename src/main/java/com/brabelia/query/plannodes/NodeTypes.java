/*
 * Maps plan node type ids to display names and back: TypeId holds the ids, and the two methods use
 * the same twelve names, so a name from nodeTypeToString turns back into the same id through
 * nodeTypeFromString.
 */
package com.brabelia.query.plannodes;

public final class NodeTypes {

    /** 
     * Non-instantiable
     */
    private NodeTypes() {
    }
    
    /**
     * Node type ids are distinct primes, so a product of them can name a set of types.
     */
    public static final class TypeId {
        /**
         * ALL_NODES is the only even id and has no name in either method below, so
         * nodeTypeToString(2) returns "Unknown: 2".
         */
        public static final int ALL_NODES = 2;

	    /**
	     * Because ids are distinct primes, a product names a set and contains an id exactly when
	     * it divides evenly by it: ACCESS*SELECT = 39, and 39 % 13 == 0 but 39 % 7 == 4, so Join
	     * is not in it.
	     */
	    public static final int ACCESS      = 3;
	    public static final int DUP_REMOVAL = 5;
	    public static final int JOIN        = 7;
	    public static final int PROJECT     = 11;
	    public static final int SELECT      = 13;
	    public static final int SORT        = 17;
	    public static final int SOURCE      = 19;
	    public static final int GROUP       = 23;
	    public static final int SET_OPERATION = 29;
	    public static final int NULL        = 31;
	    public static final int TUPLE_OFFSET = 37;
	    /**
	     * A new id must be an unused prime (the next is 43) and needs a case in both methods; note
	     * that 3*5*7*11*13*17*19*23 = 111546435 but multiplying in 29 exceeds Integer.MAX_VALUE,
	     * so a product holds at most eight of these odd ids.
	     */
	    public static final int TUPLE_LIMIT = 41;
	    
	    private TypeId() {
	    }
    }
    
    /**
     * Unknown ids do not throw; they fall to the default and return the number after "Unknown: ".
     */
    public static final String nodeTypeToString(int type) {
        switch(type) {
            case TypeId.ACCESS:         return "Access"; //$NON-NLS-1$
            case TypeId.DUP_REMOVAL:    return "DupRemoval"; //$NON-NLS-1$
            case TypeId.JOIN:           return "Join"; //$NON-NLS-1$
            case TypeId.PROJECT:        return "Project"; //$NON-NLS-1$
            case TypeId.SELECT:         return "Select"; //$NON-NLS-1$
            case TypeId.SORT:           return "Sort"; //$NON-NLS-1$
            case TypeId.SOURCE:         return "Source"; //$NON-NLS-1$
            case TypeId.GROUP:          return "Group"; //$NON-NLS-1$
            case TypeId.SET_OPERATION:  return "SetOperation"; //$NON-NLS-1$
            case TypeId.NULL:           return "Null"; //$NON-NLS-1$
            case TypeId.TUPLE_OFFSET:   return "TupleOffset"; //$NON-NLS-1$
            case TypeId.TUPLE_LIMIT:    return "TupleLimit"; //$NON-NLS-1$

            default: return "Unknown: " + type; //$NON-NLS-1$
        }
    }

    /**
     * Matching is exact and case-sensitive; a null argument throws NullPointerException at the
     * first equals, and any other unmatched string reaches the IllegalArgumentException below.
     */
    public static final int nodeTypeFromString(String typeString) {
        if(typeString.equals("Access")) { //$NON-NLS-1$
            return TypeId.ACCESS;
        }
        if(typeString.equals("DupRemoval")) { //$NON-NLS-1$ 
            return TypeId.DUP_REMOVAL;
        }
        if(typeString.equals("Join")) { //$NON-NLS-1$ 
            return TypeId.JOIN;
        }
        if(typeString.equals("Project")) { //$NON-NLS-1$             
            return TypeId.PROJECT;
        }
        if(typeString.equals("Select")) { //$NON-NLS-1$             
            return TypeId.SELECT;
        }
        if(typeString.equals("Sort")) { //$NON-NLS-1$             
            return TypeId.SORT;
        }
        if(typeString.equals("Source")) { //$NON-NLS-1$             
            return TypeId.SOURCE;
        }
        if(typeString.equals("Group")) { //$NON-NLS-1$             
            return TypeId.GROUP;
        }
        if(typeString.equals("SetOperation")) { //$NON-NLS-1$             
            return TypeId.SET_OPERATION;
        }
        if(typeString.equals("Null")) { //$NON-NLS-1$             
            return TypeId.NULL;
        }
        if(typeString.equals("TupleOffset")) { //$NON-NLS-1$             
            return TypeId.TUPLE_OFFSET;
        }
        if(typeString.equals("TupleLimit")) { //$NON-NLS-1$             
            return TypeId.TUPLE_LIMIT;
        }
        throw new IllegalArgumentException(com.brabelia.query.execution.ExecutionPlugin.Util.getString("ERR.015.004.0011", typeString)); //$NON-NLS-1$
    }

}
