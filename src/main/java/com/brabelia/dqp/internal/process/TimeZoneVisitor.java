/*
 * Rewrites date, time and timestamp constants inside a language object so that they are rebuilt
 * with a calendar in a given data time zone, and does nothing when that zone equals the JVM
 * default. The static entry point modifyTimeZones walks the object in pre-order with a new
 * visitor. Each visit method passes the expressions it holds through modifyTimeZone and writes the
 * results back, so the object is changed in place. Null expressions, non-constants and constants
 * without a date value come back unchanged.
 */
package com.brabelia.dqp.internal.process;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.util.TimestampWithTimezone;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.IsNullCriteria;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/** 
 * Rewrites date, time and timestamp constants of a command into the data time zone.
 */
public class TimeZoneVisitor extends LanguageVisitor {
	
	private TimeZone dataTimeZone;
	/**
	 * Read once when the class loads, so modifyTimeZones does not see a later change to the JVM
	 * default zone.
	 */
	private static TimeZone DEFAULT = TimeZone.getDefault();
	
	public TimeZoneVisitor(TimeZone dataTimeZone) {
		this.dataTimeZone = dataTimeZone;
	}

	public void visit(CompareCriteria obj) {
		obj.setLeftExpression(modifyTimeZone(obj.getLeftExpression()));
		obj.setRightExpression(modifyTimeZone(obj.getRightExpression()));
	}
	
	
	public void visit(ExpressionSymbol obj) {
		obj.setExpression(modifyTimeZone(obj.getExpression()));
	}

	/**
	 * A new array is built rather than writing into the one getArgs returns, and it is set only
	 * when there is at least one argument; a null or empty argument array is left alone.
	 */
	public void visit(Function obj) {
		Expression[] args = obj.getArgs();
		if (args != null && args.length > 0) {
			Expression[] newArgs = new Expression[args.length];
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = modifyTimeZone(args[i]);
			}
			obj.setArgs(newArgs);
		}
	}
	
	public void visit(Insert obj) {
		List values = obj.getValues();
		if (values != null) {
			obj.setValues(modifyTimeZone(values));
		}
	}
	
	public void visit(IsNullCriteria obj) {
		obj.setExpression(modifyTimeZone(obj.getExpression()));
	}

	public void visit(BetweenCriteria obj) {
		obj.setLowerExpression(modifyTimeZone(obj.getLowerExpression()));
		obj.setUpperExpression(modifyTimeZone(obj.getUpperExpression()));
	}

	public void visit(Reference obj) {
		obj.setExpression(modifyTimeZone(obj.getExpression()));
	}

	/**
	 * The value list is passed on without a null check, so it must be non-null when this visit
	 * runs.
	 */
	public void visit(InCriteria obj) {
		obj.setExpression(modifyTimeZone(obj.getExpression()));
		List values = obj.getValues();
		obj.setValues(modifyTimeZone(values));
	}

	public void visit(SubqueryCompareCriteria obj) {
		obj.setLeftExpression(modifyTimeZone(obj.getLeftExpression()));
	}

	public void visit(SubquerySetCriteria obj) {
		obj.setExpression(modifyTimeZone(obj.getExpression()));
	}
	
	/**
	 * Returns a new list in the same order with one rewritten entry per input; the input list
	 * itself is not modified.
	 */
	List modifyTimeZone(List exprs) {
		List newValues = new ArrayList();
		for (Iterator iter = exprs.iterator(); iter.hasNext();) {
			Expression expr = (Expression)iter.next();
			newValues.add(modifyTimeZone(expr));
		}
		return newValues;
	}
	
	/**
	 * Every case that is not converted returns the same object it was given, so callers that write
	 * the result back leave such expressions untouched.
	 */
	Expression modifyTimeZone(Expression expr) {
		if (expr == null) {
			return expr;
		}
		
		if (!(expr instanceof Constant)) {
			return expr;
		}
		
		Constant constant = (Constant)expr;
		Object value = constant.getValue();
		
		// java.sql date and time values extend java.util.Date, so they pass this check.
		if (value == null || !(value instanceof Date)) {
			return expr;
		}
			
		// A new calendar is made for each constant, so calls share no mutable calendar.
		Calendar cal = Calendar.getInstance(this.dataTimeZone);
		Class type = constant.getType();
		
		// The constant's declared type, not the runtime class of its value, picks the factory. A
		// Date value under any other type falls through to the final return unchanged.
		if (type.equals(DataTypeManager.DefaultDataClasses.TIMESTAMP)) {
			return new Constant(TimestampWithTimezone.createTimestamp((Date)value, null, cal));
		} else if (type.equals(DataTypeManager.DefaultDataClasses.DATE)) {
			return new Constant(TimestampWithTimezone.createDate((Date)value, null, cal));
		} else if (type.equals(DataTypeManager.DefaultDataClasses.TIME)) {
			return new Constant(TimestampWithTimezone.createTime((Date)value, null, cal));
		}
			
		return expr;
	}	
	
	public static void modifyTimeZones(TimeZone dataTimeZone, LanguageObject obj) {
        // When the zones are equal, no conversion is needed and the object is never visited.
        if (DEFAULT.equals(dataTimeZone)) {
        	return;
        }

        TimeZoneVisitor visitor = new TimeZoneVisitor(dataTimeZone);
        PreOrderNavigator.doVisit(obj, visitor);		
	}	
}
