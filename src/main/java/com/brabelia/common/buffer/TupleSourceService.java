package com.brabelia.common.buffer;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Makes tuple sources; a remote buffer service may fail with a RemoteException, the local
 * {@link BufferManager} never does.
 */
public interface TupleSourceService {

    TupleSourceID createTupleSource(List schema, String[] typeNames, String groupName, int type) throws RemoteException;
}
