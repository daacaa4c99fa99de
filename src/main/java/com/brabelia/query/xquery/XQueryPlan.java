/*
 * Compiles an XQuery once, with a shared Saxon processor whose XPath function set puts SQLDoc in
 * place of doc, and on the first nextBatch runs it and serializes the result into one string. Each
 * doc('...') call hands its text to the evaluator's resource resolver. The resolver runs that text
 * as SQL through a QueryResultSource built over a clone of the command context, and SQLDoc parses
 * the returned Source into a document node. open and reset clear the done flag, so the next
 * nextBatch runs the XQuery again; after a run it answers with an empty last batch. Clones share
 * the compiled executable.
 */
package com.brabelia.query.xquery;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.api.exception.BrabeLiaProcessingException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.common.buffer.BlockedException;
import com.brabelia.common.buffer.TupleBatch;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.optimizer.capabilities.CapabilitiesFinder;
import com.brabelia.query.processor.ProcessorPlan;
import com.brabelia.query.results.QueryResultSource;
import com.brabelia.query.sql.lang.XQuery;
import com.brabelia.query.util.CommandContext;
import com.brabelia.query.util.VariableContext;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.EmptySequence;

/**
 * The plan of an XQuery command: runs the XQuery, whose doc('sql') calls get the results of the SQL
 * from a {@link QueryResultSource}, and gives its result as the one row of one column of the XML type.
 */
public class XQueryPlan extends ProcessorPlan {

    private static final BuiltInFunctionSet FUNCTIONS = new BuiltInFunctionSet() {
        {
            // The standard functions are imported first, so the doc registered below takes the
            // place of the imported one-argument doc.
            importFunctionSet(XPath31FunctionSet.getInstance());
            // One argument, an optional string whose empty value gives the empty result, and an
            // optional document node returned; this matches the empty check in SQLDoc.call.
            register("doc", 1, e -> e.populate(SQLDoc::new, NodeKindTest.DOCUMENT, OPT, LATE).arg(0, BuiltInAtomicType.STRING, OPT, EMPTY)); //$NON-NLS-1$
        }
    };
    /** Its doc(), unlike the standard one, takes the SQL text as it is, not as a URI (spaces escaped, a fragment after #). */
    private static final Processor PROCESSOR = new Processor(new Configuration() {
        // Every XPath version asked for gets the same set, so doc is replaced whatever version the
        // query declares.
        public BuiltInFunctionSet getXPathFunctionSet(int version) {
            return FUNCTIONS;
        }
    });
    /** Errors reach the caller as exceptions, not printed. */
    private static final ErrorReporter QUIET = new ErrorReporter() {
        public void report(XmlProcessingError error) {
        }
    };

    private final XQuery command;
    private final XQueryExecutable executable;
    private final QueryMetadataInterface metadata;
    private final CapabilitiesFinder capabilitiesFinder;
    private final IDGenerator idGenerator;
    /**
     * Set once a run has produced its row; open and reset clear it.
     */
    private boolean done;

    /**
     * @throws QueryParserException when the XQuery doesn't compile; the message is the XQuery processor's
     */
    public XQueryPlan(XQuery command, QueryMetadataInterface metadata, CapabilitiesFinder capabilitiesFinder, IDGenerator idGenerator)
        throws QueryParserException {
        // Compiling here makes a bad XQuery fail the constructor; clone uses the private
        // constructor to reuse the executable without compiling again.
        this(command, compile(command), metadata, capabilitiesFinder, idGenerator);
    }

    private XQueryPlan(XQuery command, XQueryExecutable executable, QueryMetadataInterface metadata, CapabilitiesFinder capabilitiesFinder, IDGenerator idGenerator) {
        this.command = command;
        this.executable = executable;
        this.metadata = metadata;
        this.capabilitiesFinder = capabilitiesFinder;
        this.idGenerator = idGenerator;
    }

    private static XQueryExecutable compile(XQuery command) throws QueryParserException {
        XQueryCompiler compiler = PROCESSOR.newXQueryCompiler();
        List errors = new ArrayList();
        // The compiler fills this list, and only the first error's location goes into the message.
        compiler.setErrorList(errors);
        try {
            return compiler.compile(command.getXQuery());
        } catch (SaxonApiException e) {
            Location location = errors.isEmpty() ? null : ((XmlProcessingError)errors.get(0)).getLocation();
            if (location == null) {
                throw new QueryParserException(e.getMessage());
            }
            throw new QueryParserException(QueryPlugin.Util.getString("XQueryPlan.error", //$NON-NLS-1$
                new Object[] {new Integer(location.getLineNumber()), new Integer(location.getColumnNumber()), e.getMessage()}),
                location.getLineNumber(), location.getColumnNumber());
        }
    }

    /**
     * The command's projected symbols describe the single XML column that nextBatch fills.
     */
    public List getOutputElements() {
        return command.getProjectedSymbols();
    }

    public void open() throws BrabeLiaComponentException {
        done = false;
    }

    public TupleBatch nextBatch() throws BlockedException, BrabeLiaComponentException, BrabeLiaProcessingException {
        if (done) {
            // After a run, each call gets a batch with no rows starting at 2, right after the
            // one-row batch that starts at 1, flagged as the last.
            TupleBatch empty = new TupleBatch(2, new ArrayList());
            empty.setTerminationFlag(true);
            return empty;
        }
        // the SQL of doc() runs in a context of its own: its subqueries are planned with its plan
        CommandContext context = (CommandContext)getContext().clone();
        // The clone is shallow, so the original keeps its own subquery evaluator while the command
        // values map stays shared with it.
        context.setSubqueryEvaluator(null);
        final SQLEvaluator sql = new QueryResultSource(metadata, context, capabilitiesFinder, idGenerator, getBufferManager(), getDataManager());
        // load gives a fresh evaluator for each run, so the resolver and error reporter set below
        // belong to this run only.
        XQueryEvaluator evaluator = executable.load();
        evaluator.setErrorReporter(QUIET);
        evaluator.setResourceResolver(new ResourceResolver() {
            public Source resolve(ResourceRequest request) throws XPathException {
                try {
                    // SQLDoc puts the SQL text in relativeUri, so every doc call of the query
                    // lands here.
                    return sql.executeQuery(request.relativeUri);
                } catch (BrabeLiaException e) {
                    // Wrapping in XPathException lets the failure leave Saxon; run then throws
                    // SaxonApiException, which becomes a BrabeLiaProcessingException below.
                    throw new XPathException(e.getMessage());
                }
            }
        });
        StringWriter xml = new StringWriter();
        Serializer serializer = PROCESSOR.newSerializer(xml);
        // Without the declaration the column holds only the query's result.
        serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
        try {
            evaluator.run(serializer);
        } catch (SaxonApiException e) {
            throw new BrabeLiaProcessingException(e, e.getMessage());
        }
        // Set only after success, so a failed run leaves the plan able to run again on the next
        // call.
        done = true;
        // The outer list holds the rows, and the one row holds the serialized XML as its one
        // value.
        TupleBatch batch = new TupleBatch(1, Arrays.asList(new Object[] {Arrays.asList(new Object[] {xml.toString()})}));
        batch.setTerminationFlag(true);
        return batch;
    }

    public void close() throws BrabeLiaComponentException {
    }

    public void reset() {
        done = false;
    }

    public void setVariableContext(VariableContext variables) {
    }

    public Map getDescriptionProperties() {
        Map properties = new LinkedHashMap();
        // The LinkedHashMap keeps type before xquery in the description.
        properties.put("type", "XQuery"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("xquery", command.getXQuery()); //$NON-NLS-1$
        return properties;
    }

    public Object clone() {
        // The new plan starts with done false, so it runs the query on its first nextBatch
        // whatever state this one is in.
        return new XQueryPlan(command, executable, metadata, capabilitiesFinder, idGenerator);
    }

    /** doc('sql'): the document of the SQL's results, from the evaluator's resource resolver. */
    private static class SQLDoc extends SystemFunction {
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // head is null when doc got the empty sequence, and the call then returns the empty
            // sequence too.
            Item sql = arguments[0].head();
            if (sql == null) {
                return EmptySequence.getInstance();
            }
            ResourceRequest request = new ResourceRequest();
            // The text is passed as it is, with no URI resolution against a base.
            request.relativeUri = sql.getStringValue();
            // The resolver reached here is the one nextBatch set on the evaluator; its Source is
            // built into a tree whose root node is the document returned.
            return context.getConfiguration().buildDocumentTree(context.getResourceResolver().resolve(request)).getRootNode();
        }
    }
}
