/*
 * Executes a view's update procedure as a plan that yields one row, the value of ROWS_UPDATED.
 * open() seeds the variable scope with INPUT and CHANGING values from the user's INSERT or UPDATE
 * and creates an in-memory store for temporary groups. nextBatch() then interprets the block's
 * statements recursively. Each embedded command runs through the plan registered for it in
 * commandPlans, with the temporary store as its data manager. For an INSERT fed by a query, open()
 * instead runs the whole block once per query row and sums the ROWS_UPDATED values.
 */
package com.brabelia.query.processor.proc;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.BufferManagerImpl;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.eval.CriteriaEvaluator;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.execution.ExecutionPlugin;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.SubqueryProcessor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.ExpressionStatement;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.Statement;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the update procedure of a view for the INSERT, UPDATE or DELETE on it: the statements of its
 * block in order, with its variables (INPUT.x and CHANGING.x from the user's command, DECLAREd
 * ones, loop cursors, ROWS_UPDATED) and its temporary groups (SELECT ... INTO #t). Its one row is
 * the value of ROWS_UPDATED. Each command runs through the plan the optimizer made for it.
 */
public class ProcedurePlan extends ProcessorPlan {

    /**
     * Flow signals returned by executeBlock(): NORMAL goes on to the next statement, while BREAK
     * and CONTINUE end the current block and travel up to the nearest LOOP or WHILE.
     */
    private static final int NORMAL = 0;
    private static final int BREAK = 1;
    private static final int CONTINUE = 2;

    private final CreateUpdateProcedureCommand procedure;
    /**
     * Keyed by identity, so runCommand() finds a plan only for the exact command object given to
     * addCommandPlan(); an equal but separate command finds none.
     */
    private Map commandPlans = new IdentityHashMap();
    /**
     * The scope of a calling procedure, set through setVariableContext(); every procedure scope
     * built here sits over it.
     */
    private VariableContext parentVariables;
    private VariableContext variables;
    private TempTableDataManager tempTables;
    /**
     * True once the block has run, so nextBatch() only reports ROWS_UPDATED.
     */
    private boolean done;

    public ProcedurePlan(CreateUpdateProcedureCommand procedure) {
        this.procedure = procedure;
    }

    /**
     * The plan of a command of the procedure (the command object of its statement).
     */
    public void addCommandPlan(Command command, ProcessorPlan plan) {
        this.commandPlans.put(command, plan);
    }

    /** The plans of the procedure's commands. */
    public Collection getCommandPlans() {
        return this.commandPlans.values();
    }

    public List getOutputElements() {
        return procedure.getProjectedSymbols();
    }

    public void setVariableContext(VariableContext variables) {
        this.parentVariables = variables;
    }

    public void open() throws BrabeLiaComponentException {
        Command user = procedure.getUserCommand();
        // Any other command, or an INSERT with literal values, opens once and leaves running the
        // block to nextBatch().
        if (!(user instanceof Insert) || ((Insert)user).getQueryExpression() == null) {
            open(null);
            return;
        }
        // an insert of a query's rows runs the procedure with each row as its INPUT values; their ROWS_UPDATED are summed
        this.tempTables = new TempTableDataManager(getDataManager());
        int count = 0;
        try {
            // Runs in the parent's variables because no procedure scope exists yet; the query's
            // plan must be in commandPlans.
            for (Iterator r = runCommand(((Insert)user).getQueryExpression(), parentVariables).iterator(); r.hasNext();) {
                // Each row rebuilds the scope, the temporary store and the done flag, so rows
                // share no DECLAREd values or temporary groups.
                open((List)r.next());
                executeBlock(procedure.getBlock(), variables);
                Object updated = variables.getValue(new ElementSymbol(ROWS_UPDATED));
                // Example: three rows leaving ROWS_UPDATED at 1, null and 2 give a count of 3,
                // since null adds 0.
                count += updated == null ? 0 : ((Number)updated).intValue();
            }
        } catch (BrabeLiaProcessingException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
        // Replaces the last row's scope with one holding only the total; done=true makes
        // nextBatch() return that total without running the block again.
        this.variables = new VariableContext(parentVariables);
        this.variables.declare(new ElementSymbol(ROWS_UPDATED), new Integer(count));
        this.done = true;
    }

    /** Opens the procedure for the user's command, or for one row of its insert's query. */
    private void open(List row) throws BrabeLiaComponentException {
        // its own variables, over those of a procedure whose command runs it, whose others it reads
        this.variables = new VariableContext(parentVariables);
        // Starts at 0, so a block that never assigns it reports 0.
        this.variables.declare(new ElementSymbol(ROWS_UPDATED), new Integer(0));
        this.tempTables = new TempTableDataManager(getDataManager());
        // the subqueries of its conditions and values run through the plans made for them, reading its temporary groups
        getContext().setSubqueryEvaluator(new SubqueryProcessor(this, getBufferManager(), tempTables));
        this.done = false;
        Command user = procedure.getUserCommand();
        if (procedure.getExternalGroups() != null) {
            for (Iterator i = procedure.getExternalGroups().iterator(); i.hasNext();) {
                Object group = i.next();
                // Only the temporary-metadata group named CHANGING (in any case) seeds defaults:
                // each of its elements gets CHANGING.x FALSE and INPUT.x null, so the block can
                // read columns the user left out.
                if (group instanceof GroupSymbol && ((GroupSymbol)group).getMetadataID() instanceof com.brabelia.query.metadata.TempMetadataID
                    && "CHANGING".equalsIgnoreCase(((GroupSymbol)group).getName())) { //$NON-NLS-1$
                    List elements = ((com.brabelia.query.metadata.TempMetadataID)((GroupSymbol)group).getMetadataID()).getElements();
                    for (Iterator e = elements.iterator(); e.hasNext();) {
                        String name = String.valueOf(e.next());
                        // Keeps the text after the last dot, so "CHANGING.price" becomes "price".
                        name = name.substring(name.lastIndexOf('.') + 1);
                        variables.declare(new ElementSymbol("CHANGING." + name), Boolean.FALSE); //$NON-NLS-1$
                        variables.declare(new ElementSymbol("INPUT." + name), null); //$NON-NLS-1$
                    }
                }
            }
        }
        try {
            // These run after the defaults, so the TRUE flag and value of each supplied column are
            // declared last.
            if (user instanceof Insert) {
                Insert insert = (Insert)user;
                for (int i = 0; i < insert.getVariables().size(); i++) {
                    // With a query row, its i-th value feeds the insert's i-th column; without
                    // one, the i-th VALUES expression is used.
                    setInput((ElementSymbol)insert.getVariables().get(i), row == null ? (Expression)insert.getValues().get(i) : new Constant(row.get(i)));
                }
            } else if (user instanceof Update) {
                for (Iterator i = ((Update)user).getChanges().iterator(); i.hasNext();) {
                    CompareCriteria change = (CompareCriteria)i.next();
                    // Each change is a comparison whose left side is the column and whose right
                    // side is the new value.
                    setInput((ElementSymbol)change.getLeftExpression(), change.getRightExpression());
                }
            }
        } catch (BrabeLiaProcessingException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
    }

    /**
     * The value is evaluated against the parent scope with no row. It may therefore read a calling
     * procedure's variables, but not this procedure's INPUT values or any column.
     */
    private void setInput(ElementSymbol element, Expression value) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        String name = element.getShortName();
        variables.declare(new ElementSymbol("INPUT." + name), ExpressionEvaluator.evaluate(value, Collections.EMPTY_MAP, Collections.EMPTY_LIST, parentVariables, getContext())); //$NON-NLS-1$
        variables.declare(new ElementSymbol("CHANGING." + name), Boolean.TRUE); //$NON-NLS-1$
    }

    /** The variable whose value the procedure returns. */
    public static final String ROWS_UPDATED = "ROWS_UPDATED"; //$NON-NLS-1$

    /**
     * The first call runs the whole block. Every call returns a single terminating row holding
     * ROWS_UPDATED, so callers stop after one batch.
     */
    public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (!done) {
            executeBlock(procedure.getBlock(), variables);
            done = true;
        }
        TupleBatch batch = new TupleBatch(1, Collections.singletonList(Collections.singletonList(variables.getValue(new ElementSymbol(ROWS_UPDATED)))));
        batch.setTerminationFlag(true);
        return batch;
    }

    /**
     * Returns NORMAL after the last statement, or at once the first BREAK or CONTINUE raised by a
     * statement or a nested block. Each block gets its own scope over outer, so variables DECLAREd
     * inside it end with the block.
     */
    private int executeBlock(Block block, VariableContext outer) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        VariableContext scope = new VariableContext(outer);
        for (Iterator i = block.getStatements().iterator(); i.hasNext();) {
            Statement statement = (Statement)i.next();
            int result = NORMAL;
            switch (statement.getType()) {
                case Statement.TYPE_IF:
                    IfStatement ifStatement = (IfStatement)statement;
                    // Evaluated with no row, against this block's scope.
                    if (CriteriaEvaluator.evaluate(ifStatement.getCondition(), Collections.EMPTY_MAP, Collections.EMPTY_LIST, scope, getContext())) {
                        result = executeBlock(ifStatement.getIfBlock(), scope);
                    } else if (ifStatement.hasElseBlock()) {
                        result = executeBlock(ifStatement.getElseBlock(), scope);
                    }
                    break;
                case Statement.TYPE_COMMAND:
                    // The rows are dropped here; a SELECT ... INTO still fills its temporary group
                    // inside runCommand().
                    runCommand(((CommandStatement)statement).getCommand(), scope);
                    break;
                case Statement.TYPE_ERROR:
                    // Ends the procedure with the expression's value as the message text; a null
                    // value gives "null".
                    throw new BrabeLiaProcessingException(String.valueOf(evaluate(((ExpressionStatement)statement).getExpression(), scope)));
                case Statement.TYPE_DECLARE:
                case Statement.TYPE_ASSIGNMENT:
                    AssignmentStatement assignment = (AssignmentStatement)statement;
                    Object value = null;
                    if (assignment.hasCommand()) {
                        List rows = runCommand(assignment.getCommand(), scope);
                        // A command assignment takes column 0 of the first row, or null if there
                        // are no rows.
                        value = rows.isEmpty() ? null : ((List)rows.get(0)).get(0);
                        // an insert, update or delete on a model of several sources gives a count for each
                        for (int r = 1; assignment.getCommand().getType() >= Command.TYPE_INSERT && assignment.getCommand().getType() <= Command.TYPE_DELETE && r < rows.size(); r++) {
                            value = new Integer(((Number)value).intValue() + ((Number)((List)rows.get(r)).get(0)).intValue());
                        }
                    } else if (assignment.getExpression() != null) {
                        value = evaluate(assignment.getExpression(), scope);
                    }
                    if (statement.getType() == Statement.TYPE_DECLARE) {
                        // DECLARE puts the variable into this block's scope, where it lasts until
                        // the block returns; ASSIGNMENT calls setValue on the scope chain.
                        scope.declare(assignment.getVariable(), value);
                    } else {
                        scope.setValue(assignment.getVariable(), value);
                    }
                    break;
                case Statement.TYPE_LOOP:
                    LoopStatement loop = (LoopStatement)statement;
                    // All rows are fetched before the body runs, so what the body does cannot
                    // change the list being looped over.
                    List rows = runCommand(loop.getCommand(), scope);
                    List symbols = loop.getCommand().getProjectedSymbols();
                    for (Iterator r = rows.iterator(); r.hasNext() && result != BREAK;) {
                        List row = (List)r.next();
                        // Each row gets a fresh context over this scope; under cursor c, a column
                        // price is named "c.price".
                        VariableContext cursor = new VariableContext(scope);
                        for (int c = 0; c < symbols.size(); c++) {
                            cursor.setValue(new ElementSymbol(loop.getCursorName() + "." + ((SingleElementSymbol)symbols.get(c)).getShortName()), row.get(c)); //$NON-NLS-1$
                        }
                        // A BREAK from the body stops the loop; a CONTINUE just moves on to the
                        // next row.
                        result = executeBlock(loop.getBlock(), cursor);
                    }
                    // BREAK or CONTINUE is absorbed here, so it does not end the enclosing block.
                    result = NORMAL;
                    break;
                case Statement.TYPE_WHILE:
                    WhileStatement loopWhile = (WhileStatement)statement;
                    // The condition is tested in this scope before each pass; a BREAK from the
                    // body ends the loop.
                    while (result != BREAK && CriteriaEvaluator.evaluate(loopWhile.getCondition(), Collections.EMPTY_MAP, Collections.EMPTY_LIST, scope, getContext())) {
                        result = executeBlock(loopWhile.getBlock(), scope);
                    }
                    result = NORMAL;
                    break;
                case Statement.TYPE_BREAK:
                    // Returned before the result check, skipping the rest of this block and of
                    // each enclosing block up to the loop.
                    return BREAK;
                case Statement.TYPE_CONTINUE:
                    return CONTINUE;
            }
            if (result != NORMAL) {
                return result;
            }
        }
        return NORMAL;
    }

    private Object evaluate(Expression expression, VariableContext scope) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        return ExpressionEvaluator.evaluate(expression, Collections.EMPTY_MAP, Collections.EMPTY_LIST, scope, getContext());
    }

    /**
     * Runs the plan of a command with the variables in scope; the rows of a SELECT ... INTO #t go
     * into the temporary group.
     * @return the rows
     */
    private List runCommand(Command command, VariableContext scope) throws BrabeLiaComponentException, BrabeLiaProcessingException {
        // The plan is found by identity; reset() lets the same plan run again, as in each pass of
        // a loop.
        ProcessorPlan plan = (ProcessorPlan)commandPlans.get(command);
        if (plan == null) {
            throw new BrabeLiaComponentException(ExecutionPlugin.Util.getString("ProcedurePlan.no_plan", command)); //$NON-NLS-1$
        }
        plan.reset();
        // Each command gets a cloned context with no tuple source and its own subquery evaluator
        // for that command's subqueries.
        CommandContext context = (CommandContext)getContext().clone();
        context.setTupleSourceID(null);
        // the subqueries of the command run through the plans made for them
        context.setSubqueryEvaluator(new SubqueryProcessor(plan, getBufferManager(), tempTables));
        // Commands go through the temporary store, which answers temp-group requests itself and
        // forwards the rest; tempTables is set only by open(), so open() must run first.
        plan.initialize(context, tempTables, getBufferManager());
        // Gives the command's expressions the variables visible at this statement.
        plan.setVariableContext(scope);
        List rows = new ArrayList();
        try {
            plan.open();
            while (true) {
                TupleBatch batch;
                try {
                    batch = plan.nextBatch();
                } catch (BlockedException e) {
                    continue;
                }
                // Every row is held in memory until the command ends.
                rows.addAll(batch.getAllTuples());
                if (batch.getTerminationFlag()) {
                    break;
                }
            }
        } finally {
            plan.close();
        }
        // The rows of a SELECT ... INTO are stored in the named temporary group after the plan has
        // closed, under the query's projected column names.
        if (command instanceof Query && ((Query)command).getInto() != null) {
            tempTables.addRows(((Query)command).getInto().getGroup(), command.getProjectedSymbols(), rows);
        }
        return rows;
    }

    /**
     * Nothing to release here: each command's plan is closed within runCommand().
     */
    public void close() throws BrabeLiaComponentException {
    }

    public void reset() {
        this.done = false;
        // With the scope cleared, open() must run again before nextBatch().
        this.variables = null;
    }

    public Map getDescriptionProperties() {
        Map props = new HashMap();
        props.put("type", "Procedure"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put("procedure", String.valueOf(procedure)); //$NON-NLS-1$
        return props;
    }

    public Object clone() {
        // The clone shares the procedure and the command keys, so identity lookups still match,
        // but it gets its own copy of each command plan; scope, store and parent variables are not
        // copied.
        ProcedurePlan plan = new ProcedurePlan(procedure);
        for (Iterator i = commandPlans.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            plan.commandPlans.put(entry.getKey(), ((ProcessorPlan)entry.getValue()).clone());
        }
        return plan;
    }

    /**
     * Serves the commands on the procedure's temporary groups (#name) from rows held in memory:
     * the query of an access node that reads columns of one temporary group (the engine's nodes
     * above it filter, group and sort), and INSERT INTO one. Other commands go to the sources.
     */
    static class TempTableDataManager implements ProcessorDataManager {

        private final ProcessorDataManager sources;
        /** canonical group name to {columns (element symbols), rows} */
        private final Map tables = new HashMap();

        TempTableDataManager(ProcessorDataManager sources) {
            this.sources = sources;
        }

        /**
         * Adds rows whose values are those of the given symbols (by short name).
         */
        void addRows(GroupSymbol group, List symbols, List rows) {
            // The first call for a group fixes its columns from the given symbols, each named as
            // the group name plus the short name.
            List[] table = (List[])tables.get(group.getCanonicalName());
            if (table == null) {
                List columns = new ArrayList();
                for (Iterator i = symbols.iterator(); i.hasNext();) {
                    columns.add(new ElementSymbol(group.getName() + "." + ((SingleElementSymbol)i.next()).getShortName())); //$NON-NLS-1$
                }
                table = new List[] {columns, new ArrayList()};
                tables.put(group.getCanonicalName(), table);
            }
            for (Iterator r = rows.iterator(); r.hasNext();) {
                List row = (List)r.next();
                // Later rows are matched to those columns by short name, ignoring case. With
                // columns (a, b) and symbols (b), a row [7] is stored as [null, 7]; a symbol with
                // no matching column is dropped.
                List stored = new ArrayList(Collections.nCopies(table[0].size(), null));
                for (int i = 0; i < symbols.size(); i++) {
                    String name = ((SingleElementSymbol)symbols.get(i)).getShortName();
                    for (int c = 0; c < table[0].size(); c++) {
                        if (((ElementSymbol)table[0].get(c)).getShortName().equalsIgnoreCase(name)) {
                            stored.set(c, row.get(i));
                        }
                    }
                }
                table[1].add(stored);
            }
        }

        public TupleSource registerRequest(Object processorID, Object command, String modelName, int nodeID) throws BrabeLiaComponentException {
            try {
                // A batch of inserts into temporary groups comes as a CompoundCriteria of single
                // commands. Each one is served recursively, and the first row of its result, the
                // count 1, is collected.
                if (command instanceof CompoundCriteria && GroupSymbol.TEMP_GROUP_PREFIX.equals(modelName)) {
                    // the inserts of a query's rows into a temporary group, one a row, each counting 1
                    List counts = new ArrayList();
                    for (Iterator i = ((CompoundCriteria)command).getCriteria().iterator(); i.hasNext();) {
                        counts.add(registerRequest(processorID, i.next(), modelName, nodeID).nextTuple());
                    }
                    return new BufferManagerImpl.ListTupleSource(Collections.EMPTY_LIST, counts);
                }
                if (command instanceof Insert && ((Insert)command).getGroup().isTempGroupSymbol()) {
                    Insert insert = (Insert)command;
                    List row = new ArrayList();
                    for (Iterator i = insert.getValues().iterator(); i.hasNext();) {
                        // Evaluated with no columns or row, so the VALUES cannot read columns.
                        row.add(ExpressionEvaluator.evaluate((Expression)i.next(), Collections.EMPTY_MAP, Collections.EMPTY_LIST));
                    }
                    addRows(insert.getGroup(), insert.getVariables(), Collections.singletonList(row));
                    // A single row holding 1 reports the one inserted row.
                    return new BufferManagerImpl.ListTupleSource(Collections.EMPTY_LIST, Collections.singletonList(Collections.singletonList(new Integer(1))));
                }
                // Only a query whose FROM has exactly one group, and that group temporary, is
                // served here.
                if (command instanceof Query && ((Query)command).getFrom() != null && ((Query)command).getFrom().getGroups().size() == 1
                    && ((GroupSymbol)((Query)command).getFrom().getGroups().get(0)).isTempGroupSymbol()) {
                    Query query = (Query)command;
                    // A group that was never filled has no table, and the loops below then yield
                    // no rows.
                    List[] table = (List[])tables.get(((GroupSymbol)query.getFrom().getGroups().get(0)).getCanonicalName());
                    List symbols = query.getProjectedSymbols();
                    List result = new ArrayList();
                    Map columns = new HashMap();
                    // Maps each stored column symbol to its position so the projected expressions
                    // can read the row.
                    for (int i = 0; table != null && i < table[0].size(); i++) {
                        columns.put(table[0].get(i), new Integer(i));
                    }
                    for (Iterator i = table == null ? Collections.EMPTY_LIST.iterator() : table[1].iterator(); i.hasNext();) {
                        List row = (List)i.next();
                        List out = new ArrayList();
                        for (Iterator s = symbols.iterator(); s.hasNext();) {
                            out.add(ExpressionEvaluator.evaluate((Expression)s.next(), columns, row));
                        }
                        result.add(out);
                    }
                    return new BufferManagerImpl.ListTupleSource(symbols, result);
                }
            } catch (BrabeLiaProcessingException e) {
                throw new BrabeLiaComponentException(e, e.getMessage());
            }
            // Everything else, including a query over a temporary group together with other
            // groups, goes to the sources.
            return sources.registerRequest(processorID, command, modelName, nodeID);
        }
    }
}
