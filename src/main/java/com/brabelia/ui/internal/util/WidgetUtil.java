package com.brabelia.ui.internal.util;

import com.brabelia.modeler.core.ModelerCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * Helpers for widgets, their histories in dialog settings, and the workspace chooser.
 */
public class WidgetUtil {

    /**
     * Removes from the history under the key the files that no longer exist.
     */
    public static void removeMissingResources(IDialogSettings settings, String key) {
        removeMissing(settings, key, false);
    }

    /**
     * Removes from the history under the key the workspace paths that no longer exist.
     */
    public static void removeMissingProjectResources(IDialogSettings settings, String key) {
        removeMissing(settings, key, true);
    }

    private static void removeMissing(IDialogSettings settings, String key, boolean workspacePaths) {
        String[] items = settings.getArray(key);
        if (items != null) {
            List kept = new ArrayList();
            for (int i = 0; i < items.length; i++) {
                if (workspacePaths ? ModelerCore.getWorkspace().getRoot().findMember(items[i]) != null : new File(items[i]).exists()) {
                    kept.add(items[i]);
                }
            }
            settings.put(key, (String[])kept.toArray(new String[kept.size()]));
        }
    }

    public static void setComboItems(Combo combo, List items) {
        combo.setItems((String[])items.toArray(new String[items.size()]));
    }

    public static void setComboText(Combo combo, String text) {
        combo.setText(text);
    }

    /**
     * Saves the combo's text, then its other items, as the history under the key.
     */
    public static void saveSettings(IDialogSettings settings, String key, Combo combo) {
        List items = new ArrayList();
        if (combo.getText().length() > 0) {
            items.add(combo.getText());
        }
        String[] others = combo.getItems();
        for (int i = 0; i < others.length; i++) {
            if (!items.contains(others[i])) {
                items.add(others[i]);
            }
        }
        settings.put(key, (String[])items.toArray(new String[items.size()]));
    }

    /**
     * Lets the user choose resources in a tree of the workspace.
     * @param input the tree's root, or null for the workspace root
     * @return the chosen resources, or null when cancelled
     */
    public static Object[] showWorkspaceObjectSelectionDialog(String title, String message, boolean allowMultiple, Object input,
                                                              ViewerFilter filter, ISelectionStatusValidator validator) {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Display.getCurrent().getActiveShell(), new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((IResource)element).getName();
            }
        }, new ITreeContentProvider() {
            public Object[] getElements(Object element) {
                return getChildren(element);
            }
            public Object[] getChildren(Object element) {
                try {
                    return element instanceof IContainer ? ((IContainer)element).members() : new Object[0];
                } catch (CoreException e) {
                    return new Object[0];
                }
            }
            public Object getParent(Object element) {
                return ((IResource)element).getParent();
            }
            public boolean hasChildren(Object element) {
                return getChildren(element).length > 0;
            }
        });
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setAllowMultiple(allowMultiple);
        dialog.setInput(input == null ? ModelerCore.getWorkspace().getRoot() : input);
        dialog.addFilter(filter);
        dialog.setValidator(validator);
        return dialog.open() == Window.OK ? dialog.getResult() : null;
    }
}
