/*
 * Drains a tuple source into a DOM tree and wraps it as a transform Source: one row element per
 * tuple, and in each row one child per non-null value, tagged with the column name and holding the
 * value's toString text. The source is opened before the loop and closed after it.
 */
package com.brabelia.query.results;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.buffer.TupleSource;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The rows of a query as an XML document: &lt;results&gt;&lt;row&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;...&lt;/row&gt;...&lt;/results&gt;.
 * A null value gives no element.
 */
public class SQLSource {

    public static Source createSource(String[] columnNames, Class[] columnClasses, TupleSource results) throws BrabeLiaComponentException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new BrabeLiaComponentException(e, e.getMessage());
        }
        Element root = document.createElement("results"); //$NON-NLS-1$
        document.appendChild(root);
        results.openSource();
        // The loop ends at the first null tuple, so an empty source yields a results element with
        // no rows.
        for (List row = results.nextTuple(); row != null; row = results.nextTuple()) {
            Element rowElement = document.createElement("row"); //$NON-NLS-1$
            root.appendChild(rowElement);
            // Values are matched to names by position, so each row needs at least
            // columnNames.length values.
            for (int i = 0; i < columnNames.length; i++) {
                if (row.get(i) != null) {
                    // The column name becomes the tag as it stands, so it must be a legal XML name
                    // or createElement throws a DOMException.
                    Element column = document.createElement(columnNames[i]);
                    column.setTextContent(row.get(i).toString());
                    rowElement.appendChild(column);
                }
            }
        }
        results.closeSource();
        return new DOMSource(document);
    }
}
