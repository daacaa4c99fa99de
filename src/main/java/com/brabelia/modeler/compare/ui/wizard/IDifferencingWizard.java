package com.brabelia.modeler.compare.ui.wizard;

import java.util.List;

/**
 * A wizard that finds the differences between models and shows them in a {@link ShowDifferencesPage}.
 */
public interface IDifferencingWizard {

    /**
     * @return the difference reports, one per compared model (see
     * {@link com.brabelia.modeler.compare.DifferenceProcessor#getDifferenceReport()})
     */
    List getDifferenceReports();
}
