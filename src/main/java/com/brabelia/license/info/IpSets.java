package com.brabelia.license.info;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The named sets of IP addresses that a license document makes available.
 */
public class IpSets {

    /** Set name to the Set of its addresses (Strings). */
    private final Map sets = new TreeMap();

    /** @return the set of addresses of that name, added empty if there was none */
    public Set getIpSet(String name) {
        Set set = (Set) this.sets.get(name);
        if (set == null) {
            set = new TreeSet();
            this.sets.put(name, set);
        }
        return set;
    }

    public static IpSets createSample(int kind) {
        IpSets sample = new IpSets();
        sample.getIpSet("sample" + kind).add(IpAddress.createSample(kind).getAddress()); //$NON-NLS-1$
        return sample;
    }

    /** @return every address of every set, five to a line */
    public String toString() {
        LicenseSet all = new LicenseSet();
        for (Iterator it = this.sets.values().iterator(); it.hasNext();) {
            all.add(it.next());
        }
        return all.toString();
    }

    /** @return each set by name with its addresses */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = this.sets.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append("\n  ").append(entry.getKey()).append(": ").append(entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.toString();
    }
}
