/*
 * Builds a read-only property source for a Bridge in which each import option becomes a property
 * whose id is the option's name and whose label is its display name, or its name when there is no
 * display name. Values are looked up by id on every call, and any other object gets no property
 * source.
 */
package com.brabelia.bridges.internal.ui.util;

import com.brabelia.bridges.api.Bridge;
import com.brabelia.bridges.io.BrabeLiaOptionInfo;

import java.util.Iterator;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Shows a bridge's import options in a property sheet: one property per option, keyed by its name.
 */
public class OptionInfoPropertySourceProvider implements IPropertySourceProvider {

    /**
     * @see org.eclipse.ui.views.properties.IPropertySourceProvider#getPropertySource(java.lang.Object)
     */
    public IPropertySource getPropertySource(Object object) {
        // Any object that isn't a bridge yields null, so nothing is shown for it.
        if (!(object instanceof Bridge)) {
            return null;
        }
        final Bridge bridge = (Bridge)object;
        return new IPropertySource() {

            public Object getEditableValue() {
                return bridge;
            }

            public IPropertyDescriptor[] getPropertyDescriptors() {
                // The array is sized from one call to getImportBridgeOptionInfos and filled from a
                // second, so both calls must return the same options.
                IPropertyDescriptor[] result = new IPropertyDescriptor[bridge.getImportBridgeOptionInfos().size()];
                Iterator iter = bridge.getImportBridgeOptionInfos().iterator();
                for (int i = 0; i < result.length; i++) {
                    BrabeLiaOptionInfo info = (BrabeLiaOptionInfo)iter.next();
                    result[i] = new PropertyDescriptor(info.getName(), info.getDisplayName() == null ? info.getName() : info.getDisplayName());
                }
                return result;
            }

            public Object getPropertyValue(Object id) {
                for (Iterator iter = bridge.getImportBridgeOptionInfos().iterator(); iter.hasNext();) {
                    BrabeLiaOptionInfo info = (BrabeLiaOptionInfo)iter.next();
                    if (info.getName().equals(id)) {
                        // Shows the display value when one is set, otherwise the raw value; an id
                        // that matches no option gives null.
                        return info.getDisplayValue() == null ? info.getValue() : info.getDisplayValue();
                    }
                }
                return null;
            }

            // No property counts as set, and reset and set do nothing, so the sheet can't change
            // the options.
            public boolean isPropertySet(Object id) {
                return false;
            }

            public void resetPropertyValue(Object id) {
            }

            public void setPropertyValue(Object id, Object value) {
            }
        };
    }
}
