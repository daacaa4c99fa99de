package com.brabelia.query.resolver;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataStore;
import com.brabelia.query.sql.lang.Command;

/**
 * The resolver of one kind of command. {@link QueryResolver} calls the steps in this order:
 * {@link #findCommandMetadata}, {@link #findChildCommandMetadata}, {@link #resolveCommand},
 * {@link #expandCommand}; the metadata it passes lays the command's temporary groups (the store)
 * over the VDB's.
 */
public interface QueryResolverSpi {

    /** Registers the temporary groups that the command defines, and resolves what needs them. */
    void findCommandMetadata(Command command, TempMetadataStore store, boolean createTempGroups, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException;

    /** Registers the groups that the command's sub-commands see. */
    void findChildCommandMetadata(Command command, TempMetadataStore store, boolean createTempGroups, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException;

    /** Resolves the command's groups and symbols. */
    void resolveCommand(Command command, boolean createTempGroups, QueryMetadataInterface metadata) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException;

    /** Adds the sub-commands: subqueries, and the definitions of the views that it reads. */
    void expandCommand(Command command, boolean useMetadataCommands, QueryMetadataInterface metadata, AnalysisRecord analysis) throws QueryMetadataException, QueryResolverException, BrabeLiaComponentException;
}
