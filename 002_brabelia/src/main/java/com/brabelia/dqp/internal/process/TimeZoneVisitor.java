package com.brabelia.dqp.internal.process;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.util.TimestampWithTimezone;
import com.brabelia.query.o.a;
import com.brabelia.query.o.d;
import com.brabelia.query.o.i.c;
import com.brabelia.query.o.i.e;
import com.brabelia.query.o.i.g;
import com.brabelia.query.o.i.n;
import com.brabelia.query.o.i.s;
import com.brabelia.query.o.j.ab;
import com.brabelia.query.o.j.ae;
import com.brabelia.query.o.j.ah;
import com.brabelia.query.o.j.ai;
import com.brabelia.query.o.j.am;
import com.brabelia.query.o.j.k;
import com.brabelia.query.o.j.v;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/** 
 * Rewrites date, time and timestamp constants of a command into the data time zone.
 */
public class TimeZoneVisitor extends a {
	
	private TimeZone dataTimeZone;
	/**
	 * Read once when the class loads. Later changes to the JVM default zone are not seen here.
	 */
	private static TimeZone DEFAULT = TimeZone.getDefault();
	
	public TimeZoneVisitor(TimeZone dataTimeZone) {
		this.dataTimeZone = dataTimeZone;
	}

	public void visit(ai obj) {
		obj.ex(modifyTimeZone(obj.eu()));
		obj.e0(modifyTimeZone(obj.e1()));
	}
	
	
	public void visit(n obj) {
		obj.a7(modifyTimeZone(obj.a6()));
	}

	public void visit(e obj) {
		s[] args = obj.bz();
		if (args != null && args.length > 0) {
			// The arguments are replaced through the setter with a new array rather than changed
			// in place.
			s[] newArgs = new s[args.length];
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = modifyTimeZone(args[i]);
			}
			obj.by(newArgs);
		}
	}
	
	public void visit(ae obj) {
		List values = obj.il();
		obj.io(modifyTimeZone(values));
	}
	
	public void visit(v obj) {
		obj.d6(modifyTimeZone(obj.d3()));
	}

	public void visit(ah obj) {
		obj.eq(modifyTimeZone(obj.en()));
		obj.ek(modifyTimeZone(obj.eo()));
	}

	public void visit(g obj) {
		obj.b4(modifyTimeZone(obj.b8()));
	}

	public void visit(ab obj) {
		obj.ea(modifyTimeZone(obj.d7()));
		List values = obj.eh();
		obj.eg(modifyTimeZone(values));
	}

	public void visit(com.brabelia.query.o.j.e obj) {
		obj.ea(modifyTimeZone(obj.d7()));
	}

	public void visit(k obj) {
		obj.ex(modifyTimeZone(obj.eu()));
	}

	public void visit(am obj) {
		obj.ea(modifyTimeZone(obj.d7()));
	}
	
	List modifyTimeZone(List exprs) {
		// Always a new list of the same size. Null entries stay null.
		List newValues = new ArrayList();
		for (Iterator iter = exprs.iterator(); iter.hasNext();) {
			s expr = (s)iter.next();
			newValues.add(modifyTimeZone(expr));
		}
		return newValues;
	}
	
	s modifyTimeZone(s expr) {
		if (expr == null) {
			return expr;
		}
		
		if (!(expr instanceof c)) {
			return expr;
		}
		
		c constant = (c)expr;
		Object value = constant.bp();
		
		// Only constants whose value is a Date are rewritten. Null and other values pass through
		// unchanged.
		if (value == null || !(value instanceof Date)) {
			return expr;
		}
			
		// A new Calendar per constant, since Calendar instances are mutable.
		Calendar cal = Calendar.getInstance(this.dataTimeZone);
		Class type = constant.ag();
		
		if (type.equals(DataTypeManager.DefaultDataClasses.TIMESTAMP)) {
			// A new constant replaces the old one, which is left untouched. Constant types other
			// than timestamp, date and time are returned as they are.
			return new c(TimestampWithTimezone.createTimestamp((Date)value, null, cal));
		} else if (type.equals(DataTypeManager.DefaultDataClasses.DATE)) {
			return new c(TimestampWithTimezone.createDate((Date)value, null, cal));
		} else if (type.equals(DataTypeManager.DefaultDataClasses.TIME)) {
			return new c(TimestampWithTimezone.createTime((Date)value, null, cal));
		}
			
		return expr;
	}	
	
	public static void modifyTimeZones(TimeZone dataTimeZone, d obj) {
        // Nothing is rewritten when the data zone equals that default.
        if (DEFAULT.equals(dataTimeZone)) {
        	return;
        }

        TimeZoneVisitor visitor = new TimeZoneVisitor(dataTimeZone);
        com.brabelia.query.o.g.g.d5(obj, visitor);		
	}	
}
