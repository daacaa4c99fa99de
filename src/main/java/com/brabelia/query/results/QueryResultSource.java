/*
 * Evaluates a SQL query string and returns the result as a javax.xml.transform Source. The
 * constructor stores six collaborators, and each executeQuery call uses them. A call parses the
 * string, builds a plan, lets an optional multisource modifier change it, and runs it with a
 * QueryProcessor under a cloned context. It then wraps the result tuples. An XML-typed first
 * column gives an XMLSource, and any other result gives an SQLSource. Two helpers turn the plan's
 * output symbols into the column names and classes those wrappers take.
 */
package com.brabelia.query.results;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.common.buffer.BufferManager;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.query.execution.plan.MultiSourcePlanModifier;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.processor.ProcessorDataManager;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.processor.QueryProcessor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.xquery.SQLEvaluator;

import java.util.List;

import javax.xml.transform.Source;

public class QueryResultSource implements SQLEvaluator {

    /**
     * These fields are assigned only in the constructor, so every executeQuery call on one
     * instance shares the same metadata, context, finder, ID generator, buffer manager and data
     * manager.
     */
    private QueryMetadataInterface metadata;
    private CommandContext context;
    private CapabilitiesFinder capabilitiesFinder;
    private IDGenerator idGenerator;
    private BufferManager bufferManager;
    private ProcessorDataManager dataManager;
    
    public QueryResultSource(QueryMetadataInterface metadata,
                             CommandContext context,
                             CapabilitiesFinder capabilitiesFinder,
                             IDGenerator idGenerator,
                             BufferManager bufferManager,
                             ProcessorDataManager dataManager) {
        this.metadata = metadata;
        this.context = context;
        this.capabilitiesFinder = capabilitiesFinder;
        this.idGenerator = idGenerator;
        this.bufferManager = bufferManager;
        this.dataManager = dataManager;
    }

    /**
     * Parses the query; a query of an XML document is planned from the parsed command, any other
     * is resolved against metadata, rewritten, then optimized into a plan.
     */
    public Source executeQuery(String queryString) throws QueryParserException, BrabeLiaProcessingException, BrabeLiaComponentException {
        QueryParser parser = new QueryParser();
        Command command = parser.parseCommand(queryString);
        // a query of an XML document is planned from the parsed command
        ProcessorPlan plan = com.brabelia.query.optimizer.xml.XMLPlanner.planDocument(command, metadata, capabilitiesFinder, context);
        // A null plan means the XML planner did not handle the command, so the command must first
        // be resolved against metadata and rewritten before the optimizer can plan it.
        if (plan == null) {
        com.brabelia.query.resolver.QueryResolver.resolveCommand(command, metadata);
        com.brabelia.query.rewriter.QueryRewriter.rewrite(command, null, metadata, context);
        plan = com.brabelia.query.optimizer.QueryOptimizer.optimizePlan(command, metadata, idGenerator, capabilitiesFinder, com.brabelia.query.analysis.AnalysisRecord.createNonRecordingRecord(), context);
        }
        
        // The context returns the modifier untyped and it is cast here; null means no multisource
        // adjustment. Because modifyPlan returns nothing, it can only act on this plan object, and
        // it runs before the output columns are read below.
        MultiSourcePlanModifier modifier = (MultiSourcePlanModifier) context.getMultiSourcePlanModifier();
        
        if(modifier != null) {
            modifier.modifyPlan(plan, metadata);
        }
        
        List columns = plan.getOutputElements();
        
        // Execute the plan
        CommandContext newContext = (CommandContext) context.clone();
        // The buffer is laid out from the plan's output symbols and their type names, and it is
        // registered under the original context's connection ID.
        TupleSourceID tsID = bufferManager.createTupleSource(columns, com.brabelia.query.util.TypeNameUtil.getTypeNames(columns), context.getConnectionID(), 1);
        newContext.setTupleSourceID(tsID);
        QueryProcessor processor = new QueryProcessor(plan, newContext, bufferManager, dataManager);

        // Component and processing exceptions pass through unchanged. Any other
        // BrabeLiaException is wrapped as a component exception, because those are the only two
        // this method declares.
        try {
            processor.process();
        } catch (BrabeLiaComponentException e) {
            throw e;
        } catch (BrabeLiaProcessingException e) {
            throw e;
        } catch (BrabeLiaException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }

        // The results are fetched by the ID that the processor reports after processing, not by
        // tsID directly.
        TupleSourceID id = processor.getResultsID();
        
        TupleSource results = bufferManager.getTupleSource(id);
        String[] columnNames = getColumnNames(columns);
        Class[] columnClasses = getColumnClasses(columns);
        
        // Only the first column decides the result format. An empty column list leaves isXML false
        // and yields an SQL source.
        boolean isXML = false;
        if(columns.size() > 0) {
            isXML = ((SingleElementSymbol)columns.get(0)).getType().equals(DataTypeManager.DefaultDataClasses.XML);
        }
        if(isXML) {
            // The processor is handed to the XML source along with the tuples; the SQL source
            // receives only the tuples.
            return XMLSource.createSource(columnNames, columnClasses, results, processor);
        } 
        return SQLSource.createSource(columnNames, columnClasses, results);
    }

    /**
     * Keeps only the text after the last dot of each output symbol name, in column order. For
     * example, "g1.e1" becomes "e1" and "a.b.c" becomes "c", while an unqualified "e1" is kept as
     * is.
     */
    String[] getColumnNames(List columns) {
        String[] columnNames = new String[columns.size()];
        for(int i=0; i<columns.size(); i++) {
            String name = ((SingleElementSymbol)columns.get(i)).getName();
            int index = name.lastIndexOf('.');
            if(index != -1) {
                name = name.substring(index+1);
            }
            columnNames[i] = name;
        }
        return columnNames;
    }
    
    /**
     * Returns each output symbol's type in the same order as getColumnNames, so the two arrays
     * match index by index.
     */
    Class[] getColumnClasses(List columns) {
        Class[] columnTypes = new Class[columns.size()];
        for(int i=0; i<columns.size(); i++) {
            columnTypes[i] = ((SingleElementSymbol)columns.get(i)).getType();
        }
        return columnTypes;
    }
}
