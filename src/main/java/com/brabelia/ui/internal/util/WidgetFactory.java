/*
 * Builds SWT widgets for a GridLayout parent, giving each a new GridData made by gridData from a
 * style constant and a column span. Panels and groups also get their own GridLayout, so children
 * can be added to them with the same helpers; the shorter overloads fill in defaults and delegate.
 */
package com.brabelia.ui.internal.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the widgets of the modeler's dialogs in a grid layout. <code>gridData</code> is a style of
 * {@link GridData} (e.g. {@link GridData#FILL_HORIZONTAL}), <code>span</code> the number of columns
 * taken.
 */
public class WidgetFactory {

    public static Composite createPanel(Composite parent) {
        // Defaults to no style bits, filling both ways and spanning one column.
        return createPanel(parent, SWT.NONE, GridData.FILL_BOTH, 1);
    }

    public static Composite createPanel(Composite parent, int style, int gridData, int span) {
        Composite panel = new Composite(parent, style);
        panel.setLayoutData(gridData(gridData, span));
        // The panel's inner grid has as many columns as it spans in its parent, and its columns
        // need not be equal in width.
        panel.setLayout(new GridLayout(span, false));
        return panel;
    }

    public static Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        // Labels always take one column and sit at the start of their cell.
        label.setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1));
        return label;
    }

    /**
     * @param items the combo's list, or null for none
     */
    public static Combo createCombo(Composite parent, int style, int gridData, String[] items) {
        Combo combo = new Combo(parent, style);
        combo.setLayoutData(gridData(gridData, 1));
        // With null items the combo keeps its empty list.
        if (items != null) {
            combo.setItems(items);
        }
        return combo;
    }

    public static Button createButton(Composite parent, String text) {
        return createButton(parent, text, GridData.HORIZONTAL_ALIGN_BEGINNING);
    }

    public static Button createButton(Composite parent, String text, int gridData) {
        return createButton(parent, text, gridData, 1, SWT.PUSH);
    }

    /**
     * @param style the button's SWT style, e.g. {@link SWT#CHECK}
     */
    public static Button createButton(Composite parent, String text, int gridData, int span, int style) {
        Button button = new Button(parent, style);
        button.setText(text);
        button.setLayoutData(gridData(gridData, span));
        return button;
    }

    /**
     * @param columns the number of columns of the group's own grid
     */
    public static Group createGroup(Composite parent, String text, int gridData, int span, int columns) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        group.setLayoutData(gridData(gridData, span));
        // The inner grid is independent of the span; for example span 2 and columns 3 give a group
        // two parent cells wide holding three columns.
        group.setLayout(new GridLayout(columns, false));
        return group;
    }

    public static Text createTextField(Composite parent, int gridData, int span) {
        // Always a single-line bordered field; the caller chooses only the layout style and span.
        Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(gridData(gridData, span));
        return text;
    }

    private static GridData gridData(int style, int span) {
        GridData data = new GridData(style);
        // Each call builds a new GridData, as SWT does not let one GridData be shared by several
        // controls.
        data.horizontalSpan = span;
        return data;
    }
}
