package com.brabelia.query.sql.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * A hint of a query for one group: the elements it names.
 */
public class HintNode {

    private List elementList = new ArrayList();

    public List getElementList() {
        return this.elementList;
    }

    public void setElementList(List elementList) {
        this.elementList = elementList;
    }
}
