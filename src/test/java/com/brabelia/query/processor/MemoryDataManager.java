/*
 * Serves a processor's data requests from tables kept in memory for tests. addTable stores each
 * table under its upper-cased name as a pair of lists: the column symbols and the mutable rows.
 * registerRequest logs each command's text and hands it to run, which selects the matching rows
 * and projects, changes or deletes them, or adds an inserted row. Results go back as list tuple
 * sources: query rows, a single count for other commands, or one count row for each command of a
 * batch.
 */
package com.brabelia.query.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;

/**
 * Test data manager over tables of rows held in memory: runs queries of one table and inserts,
 * updates and deletes (alone or in a batch), and records the commands it gets.
 */
class MemoryDataManager implements ProcessorDataManager {

    /**
     * Maps an upper-cased table name to a two-element List array: [0] holds the column
     * ElementSymbols named table.column and [1] the rows, each a List. Lookups upper-case the name
     * too, so table names match in any case.
     */
    final Map tables = new HashMap();
    /**
     * Text of each command received, in order; a batch is recorded once, as its size followed by "
     * commands", not command by command.
     */
    final List commands = new ArrayList();

    /** @param columns the column names; rows the values, one array a row */
    void addTable(String name, String[] columns, Object[][] rows) {
        List elements = new ArrayList();
        for (int i = 0; i < columns.length; i++) {
            elements.add(new ElementSymbol(name + "." + columns[i]));
        }
        List data = new ArrayList();
        for (int i = 0; i < rows.length; i++) {
            // Each row is copied into its own ArrayList, so updates don't write through to the
            // caller's arrays.
            data.add(new ArrayList(Arrays.asList(rows[i])));
        }
        tables.put(name.toUpperCase(), new List[] {elements, data});
    }

    /**
     * Returns the live row list, which shows every insert, update or delete run since.
     */
    List rows(String name) {
        return ((List[])tables.get(name.toUpperCase()))[1];
    }

    public TupleSource registerRequest(Object processorID, Object command, String modelName, int nodeID) throws BrabeLiaComponentException {
        try {
            // A CompoundCriteria here carries a batch: each member is run as a Command with no
            // result list. Each count becomes a one-value row, in batch order, and the source has
            // no projected symbols.
            if (command instanceof CompoundCriteria) {
                commands.add(((CompoundCriteria)command).getCriteriaCount() + " commands");
                List counts = new ArrayList();
                for (Iterator i = ((CompoundCriteria)command).getCriteria().iterator(); i.hasNext();) {
                    counts.add(Arrays.asList(new Object[] {Integer.valueOf(run((Command)i.next(), null))}));
                }
                return new BufferManagerImpl.ListTupleSource(new ArrayList(), counts);
            }
            commands.add(command.toString());
            List result = new ArrayList();
            // Queries fill result with their rows; other commands only return how many rows they
            // touched, which is sent back as a single row.
            int count = run((Command)command, result);
            if (!(command instanceof Query)) {
                result.add(Arrays.asList(new Object[] {Integer.valueOf(count)}));
            }
            return new BufferManagerImpl.ListTupleSource(((Command)command).getProjectedSymbols(), result);
        } catch (BrabeLiaComponentException e) {
            throw e;
        } catch (Exception e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    private int run(Command command, List result) throws Exception {
        // A query reads only the first group of its FROM clause; the other commands name their
        // target group.
        GroupSymbol group = command instanceof Query ? (GroupSymbol)((Query)command).getFrom().getGroups().get(0)
            : command instanceof Insert ? ((Insert)command).getGroup() : command instanceof Update ? ((Update)command).getGroup() : ((Delete)command).getGroup();
        // A name with no table gives null here, and the table[0] access below then throws.
        List[] table = (List[])tables.get(group.getName().toUpperCase());
        Map columns = new HashMap();
        for (int i = 0; i < table[0].size(); i++) {
            columns.put(table[0].get(i), Integer.valueOf(i));
            // Each column is keyed both by its full table.column symbol and by its short name, so
            // criteria and expressions can find it under either form.
            columns.put(new ElementSymbol(((ElementSymbol)table[0].get(i)).getShortName()), Integer.valueOf(i));
        }
        if (command instanceof Insert) {
            Insert insert = (Insert)command;
            // A new row starts with a null in every column, so any column the insert doesn't name
            // stays null.
            List row = new ArrayList(Arrays.asList(new Object[table[0].size()]));
            for (int i = 0; i < insert.getVariables().size(); i++) {
                // Values are evaluated with no columns and an empty row, so they can't refer to
                // columns; each insert counts as one row.
                row.set(((Integer)columns.get(new ElementSymbol(((ElementSymbol)insert.getVariables().get(i)).getShortName()))).intValue(),
                        ExpressionEvaluator.evaluate((Expression)insert.getValues().get(i), new HashMap(), new ArrayList()));
            }
            table[1].add(row);
            return 1;
        }
        Criteria criteria = command instanceof Query ? ((Query)command).getCriteria() : command instanceof Update ? ((Update)command).getCriteria() : ((Delete)command).getCriteria();
        int count = 0;
        for (Iterator i = table[1].iterator(); i.hasNext();) {
            List row = (List)i.next();
            // A null criteria matches every row, and count ends as the number of matching rows.
            if (criteria != null && !CriteriaEvaluator.evaluate(criteria, columns, row)) {
                continue;
            }
            count++;
            if (command instanceof Query) {
                List out = new ArrayList();
                for (Iterator s = command.getProjectedSymbols().iterator(); s.hasNext();) {
                    out.add(ExpressionEvaluator.evaluate((Expression)s.next(), columns, row));
                }
                result.add(out);
            } else if (command instanceof Update) {
                for (Iterator c = ((Update)command).getChanges().iterator(); c.hasNext();) {
                    CompareCriteria change = (CompareCriteria)c.next();
                    // Changes apply in order to the same row, so a later change sees earlier ones:
                    // with SET a = 1, b = a on a row where a is 5, b becomes 1.
                    row.set(((Integer)columns.get(change.getLeftExpression())).intValue(), ExpressionEvaluator.evaluate(change.getRightExpression(), columns, row));
                }
            } else {
                // Removing through the iterator drops the row from the table while the loop goes
                // on.
                i.remove();
            }
        }
        return count;
    }
}
