package com.brabelia.query.sql.lang;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.ElementSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * XQUERY xquery: an XQuery whose doc('sql') calls read the results of SQL commands. It gives one
 * row of one column of the XML type: the XQuery's result.
 */
public class XQuery extends Command {

    private String xquery;

    public XQuery(String xquery) {
        this.xquery = xquery;
    }

    public int getType() {
        return TYPE_XQUERY;
    }

    /** @return the XQuery text */
    public String getXQuery() {
        return this.xquery;
    }

    public List getProjectedSymbols() {
        ElementSymbol xml = new ElementSymbol("xml"); //$NON-NLS-1$
        xml.setType(DataTypeManager.DefaultDataClasses.XML);
        List result = new ArrayList(1);
        result.add(xml);
        return result;
    }

    /** The XQuery text holds no language objects to visit. */
    public void acceptVisitor(LanguageVisitor visitor) {
    }

    public Object clone() {
        XQuery copy = new XQuery(xquery);
        copyMetadataState(copy);
        return copy;
    }
}
