package com.brabelia.query.results;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.TupleSource;
import com.brabelia.query.processor.QueryProcessor;

import java.io.StringReader;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * The XML document of a query whose first column is of the XML type: the value of its first row.
 */
public class XMLSource {

    public static Source createSource(String[] columnNames, Class[] columnClasses, TupleSource results, QueryProcessor processor) throws BrabeLiaComponentException {
        results.openSource();
        List row = results.nextTuple();
        results.closeSource();
        return new StreamSource(new StringReader(row == null ? "<results/>" : String.valueOf(row.get(0)))); //$NON-NLS-1$
    }
}
