package com.brabelia.dqp.internal.process;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.common.buffer.TupleSourceID;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.queue.QueueSuspendedException;
import com.brabelia.common.util.Intervals;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.exception.PartialResultsException;
import com.brabelia.dqp.exception.SourceFailureDetails;
import com.brabelia.dqp.internal.datamgr.ConnectorID;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.query.processor.QueryProcessor;
import com.brabelia.query.lob.ValueID;
import com.brabelia.query.analysis.AnalysisRecord;
import com.brabelia.query.sql.lang.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages the state of all requests passing through the system.  Provides access methods to the state of each request.
 * This is a convenience object.  It has no state besides what it is given.  It provides mechanisms for retrieving  
 * and storing state variables for any request base on a {@link com.brabelia.dqp.message.RequestID} so that the callers
 * ({@link DQPCore} and its {@link DataTierManager}) are not forced to
 * share access to that state. 
 */
public class RequestManager {

    /**
     * Maps RequestID to RequestHolder. Every read and write goes through synchronized(requests),
     * including the holder fields changed by the mark and set methods.
     */
    private Map requests = new HashMap();
    /**
     * The value is a single RequestID for a client's first request and becomes a List once a
     * second request arrives. Every reader must handle both shapes. Guarded by its own monitor.
     */
    private Map requestsByClients = new HashMap();
    /**
     * Taken only inside synchronized(requests), in getAndClearWarnings, so the lock order is
     * requests, then warningsLock.
     */
    private Object warningsLock = new Object();
    
    private WorkQueue queue;

    /**
     * Set the WorkQueue that is handed to the request holders.
     * @param queue  Work queue for requests.
     */
    public void setWorkQueue(WorkQueue queue) {
        this.queue = queue;
    }
    
    /**
     * Records a request for its execution by
     * {@link DQPCore}.
     * 
     * @param requestMsg  Request to be processed.
     * @param originalCommand  Command parsed from the Request in requestMsg.
     * @param processor  The processor instance used to execute originalCommand.  
     * @param resultsID Results ID for this request, must already be built from resultsBuffer.
     */
    public void addRequest(RequestMessage requestMsg,
                           Command originalCommand,
                           QueryProcessor processor, 
                           TupleSourceID resultsID,
                           AnalysisRecord analysisRecord) {

        // Store request for future access.
        RequestID requestID = requestMsg.getRequestID();
        
        RequestHolder holder = new RequestHolder(queue, requestMsg, originalCommand, processor, resultsID, analysisRecord);

        // create range, for async the first batch range is 
        // taken from the fetch size of the request.
        if (!requestMsg.isSynchronousRequest()) {
        	// Asynchronous requests start with rows 1 through the fetch size, e.g. a fetch size of
        	// 500 gives {1, 500}. Synchronous requests leave range as the holder set it.
        	holder.range = new int[] {1, requestMsg.getFetchSize()};
        }
        // table entry for "requestID" to "RequestHolder"
        ClientConnection token = requestMsg.getClientConnection(); 
        // Here the requests lock is released before requestsByClients is taken, and removeRequest
        // does the same. The two monitors are never held together in this class.
        synchronized(requests) {
	        requests.put(requestID, holder);
        }
        
        // table entry for "ClientConnection" to List (requestID)
        synchronized (requestsByClients) {
	        Object bySession = requestsByClients.get(token);
	        if (bySession == null) {
	            // A client's first request is stored bare. The second converts the entry into a
	            // LinkedList holding both in arrival order.
	            requestsByClients.put(token, requestID);
	        } else if (bySession instanceof RequestID) {                        
	            List sessionReqs = new LinkedList();
	            sessionReqs.add(bySession);
	            sessionReqs.add(requestID);    
	            requestsByClients.put(token, sessionReqs);
	        } else {
	            ((List) bySession).add(requestID);
	        }
        }
    }

    public String getRequestStateHistory(RequestID requestID) {
        RequestHolder holder=null;
        
        synchronized(requests){
        	holder = (RequestHolder)requests.get(requestID);
        	if (holder != null){
				return new StringBuffer().append(holder.getStateString())
										 .append(", ")
										 .append(holder.getHistoryString()).toString();
        	}
		}
    	// Returned instead of null when the request is not registered.
    	return "NOT FOUND"; //$NON-NLS-1$
    }
    /**
     * return the request for the given requestID.
     * @param requestID
     * @return
     */
    public RequestMessage getRequest(RequestID requestID){
        RequestHolder holder = null;
        synchronized(requests){
           holder = (RequestHolder)requests.get(requestID);
        }
        if(holder != null){
            return holder.requestMsg;
        }
        return null;
    }
    /**
     * Cleanup any references to a request when that request is complete.
     * @param requestID  Unique identification of a request.
     */
    public void removeRequest(RequestID requestID) {
        RequestHolder holder = null;
        synchronized (requests) {
            // Removed from requests first. Lookups that walk a client's ids in the meantime find
            // no holder and skip it.
            holder = (RequestHolder) requests.remove(requestID);
        }
    
        // Drop processor.  This should free up any resources that the 
        // processor was using for processing the request.
        if (holder != null) {
            
            //remove the request from its client's entry.  If this is the last
            //request of the client, drop the entry

            synchronized(requestsByClients) {
	            ClientConnection token = holder.requestMsg.getClientConnection();
	            Object byClient = requestsByClients.get(token);                        
	            if (byClient != null) {
		            // A List entry is never turned back into a bare RequestID, so a list can
		            // shrink to a single element.
		            if (byClient instanceof RequestID) {
		                requestsByClients.remove(token);
		            } else {
		                List sessionReqs = (List) byClient;
		                // A list of fewer than two entries drops the whole client entry, whichever
		                // id it holds.
		                if (sessionReqs.size() < 2) {
		                    requestsByClients.remove(token);
		                } else {
		                    sessionReqs.remove(requestID);
		                }
		            }                        
		                   
	            }            	            
            }

            // Runs after both maps no longer reference the request. Any exception is swallowed so
            // removal always finishes.
            if (holder.processor != null) {
                try {
                    holder.processor.getProcessorPlan().close();
                } catch (Exception e) {
                }
            }
            
            
        }
    }
    
    /**
     * for the given client connection, retrieve all the requests for that client.
     * @param token
     * @return
     */
    protected Collection getRequests(ClientConnection token) {
        List reqs = null;
        List ids = getRequestIdByClient(token);
        // Always true, because getRequestIdByClient never returns null. An unknown client yields
        // an empty list, not null.
        if (ids != null){
            reqs  = new ArrayList(ids.size());
            Iterator iter = ids.iterator();
            
            while (iter.hasNext()) {
                RequestID reqID  = (RequestID)iter.next();
    
                // The lock is taken per id, so the result is not a single snapshot. Requests
                // removed between steps are left out.
                synchronized(requests){        
                    RequestHolder holder = (RequestHolder)requests.get(reqID);
                    if (holder != null){      
                        reqs.add(holder.requestMsg);
                    }
                } // synch requests
            } // loop requests       
        } // ids != null
        return reqs;
    }
    
    /**
     * For every request return the atomic requests it has generated.
     * if there are no request then it will return zero length map
     * @return a mapping between request messages and their atomic request messages 
     */
    public Map getRequests(){
		Map reqs = new HashMap();
        List copies = null;
        synchronized (requests) {
            // Only the holder list is copied under the lock. The result is built without it, and
            // getAllConnectorInfo locks per holder.
            copies = new ArrayList(requests.values());
        }

        Iterator iter = copies.iterator();
        while (iter.hasNext()) {
           RequestHolder holder = (RequestHolder)iter.next();
           RequestMessage req = new RequestMessage(holder.originalCommand);
           Collection atomicReqs = loadRequestsForClient(holder, req);
           reqs.put(req, atomicReqs);
        }          
        return reqs;
    }
    
    /**
     * for the given client connection retrieve all the atomic requests of that client.
     * @param token
     * @return
     */
    public Collection getRequestsByClient(ClientConnection token) {
        Collection atomicreqs = new ArrayList();
        List ids = getRequestIdByClient(token);
        if (ids != null) {
            Iterator iter = ids.iterator();
            while (iter.hasNext()) {
                RequestID reqID  = (RequestID)iter.next();
                // loadRequestsForClient calls getAllConnectorInfo, which re-enters this monitor.
                // That works because Java monitors are reentrant.
                synchronized(requests){        
                    RequestHolder holder = (RequestHolder)requests.get(reqID);
                    if(holder != null) {
                        RequestMessage req = new RequestMessage(holder.originalCommand);
                        Collection atomicReqs = loadRequestsForClient(holder, req);
                        atomicreqs.addAll(atomicReqs);
                    }
                }
            }        
        } // ids != null
        return atomicreqs;
    }
    /**
     * For every request of the given client return the atomic requests it has generated.
     * if there are no request then it will return zero length map
     * @return a mapping between request messages and their atomic request messages 
     */
    public Map getRequestMapByClient(ClientConnection token){
		Map atomicreqs = new HashMap();
        List ids = getRequestIdByClient(token);
        if (ids != null) {
            Iterator iter = ids.iterator();
            while (iter.hasNext()) {
                RequestID reqID  = (RequestID)iter.next();
                synchronized(requests){        
                    RequestHolder holder = (RequestHolder)requests.get(reqID);
                    if(holder != null) {
                        RequestMessage req = new RequestMessage(holder.originalCommand);
                        Collection atomicReqs = loadRequestsForClient(holder, req);
                        atomicreqs.put(req, atomicReqs);
                    }
                }
            }        
        } // ids != null
        return atomicreqs;
    }
    
    
    /**
     * Returns a copy, so callers iterate without holding requestsByClients. Never returns null.
     * The empty case is the shared immutable Collections.EMPTY_LIST, which callers must not
     * modify.
     */
    List getRequestIdByClient(ClientConnection token){
        List ids = null;
        synchronized (requestsByClients){
            Object byClient = requestsByClients.get(token);
            if (byClient == null){
               ids = Collections.EMPTY_LIST;   
            }else if (byClient instanceof RequestID){
               ids = new ArrayList(1);
               ids.add(byClient);
            }else{ //instanceOf List
               ids = new ArrayList((List)byClient);
            }
        }
        return ids;
    }
    /**
     * Load the RequestMessage with all of the associated information and then return the AtomicRequestMessage
     * objects that the original RequestMessage generated.
     * @param holder
     * @param req
     * @return
     */
    private Collection loadRequestsForClient(RequestHolder holder, RequestMessage req) {
       
        // load the holder.requestMsg info to the copy retrieved from holder.originalCommand
        // We have to do this to retrieve the original requestID and 
        // client Conn info.  The original command cannot be cached as it has state inside of 
        // it.
        req.setRequestID(holder.requestMsg.getRequestID());
        req.setSubmittedTimestamp(holder.requestMsg.getSubmittedTimestamp());
        req.setProcessingTimestamp(holder.requestMsg.getProcessingTimestamp());
        ClientConnection clientConn = holder.requestMsg.getClientConnection();
        req.setClientConnection(clientConn);        
        req.setUserParameters(clientConn);
       
        
        // Null when the request was removed after its holder was read. That case, like no
        // connector info, yields an empty list.
        List conInfoList = getAllConnectorInfo(req.getRequestID());
        Collection atomicReqs = null;
        
        // If there is any connector info for this request, then the request has started processing.
        if(conInfoList != null  && ! conInfoList.isEmpty()){
                
            // Add any sub-requests processed against connectors to the overall request.
            atomicReqs = new ArrayList(conInfoList.size());            
            Iterator i = conInfoList.iterator();
            while(i.hasNext()){
                ConnectorRequestInfo conInfo = (ConnectorRequestInfo)i.next();                    
                ConnectorID connectorID = conInfo.getConnectorID();
                // Infos without a connector ID are skipped, so the result can be shorter than
                // conInfoList.
                if (connectorID != null) {
                    AtomicRequestMessage subRequest = conInfo.getAtomicRequest();
                    atomicReqs.add(subRequest);
                } 
            }            
        }else{
            // Immutable, but callers only read it or pass it to addAll.
            atomicReqs = Collections.EMPTY_LIST;
        }
        
        return atomicReqs;
    }



    /**
     * Get the original command for a request based on the requestID.
     * @param requestID  Unique identification of a request.
     * @return The original command associated with requestID that was parsed
     * from the Request in the RequestMessage.
     */
    public Command getOriginalCommand(Object requestID) {
        
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null){
            	return holder.originalCommand;
            }
        }
        return null;
    }
    
 	    
	/**
	 * Add a connector attached to a request.  The info is stored under the node ID
	 * of its atomic request.
	 * @param requestID  Unique identification of a request.
	 * @param connInfo  Connector info of an atomic request.
	 */
	public void addConnectorInfo(Object requestID, ConnectorRequestInfo connInfo) {

        synchronized(requests){
	        RequestHolder holder = (RequestHolder)requests.get(requestID);
	        if(holder != null){
	            // Keyed by the atomic request's node ID. A later info for the same node replaces
	            // the earlier one, and getConnectorInfo and removeConnectorInfo use the same key.
	            holder.connectorInfo.put(new Integer(connInfo.getAtomicRequest().getNodeID()), connInfo);
	        }
        }
	}

    /**
     * Mark that processing of the request has started.
     * @param requestID  Unique identification of a request.
     */   
    public void startProcessing(Object requestID) {
    
        RequestHolder holder = null;
        synchronized(requests) {       
			holder = (RequestHolder)requests.get(requestID);
			if(holder != null){
			    holder.startProcessing();
			}        
        }
    }
    
    /**
     * Get the processor for the current request.  The processor maintains
     * the internal state of data in memory for a request.  It must be used
     * for further processing of the request.
     * @param requestID  Unique identification of a request.
     * @return QueryProcessor used to process requestID.  Null 
     * if this requestID is not being processed.
     */
    public QueryProcessor getProcessor(Object requestID) {
        
        RequestHolder holder = null;
        synchronized(requests) {
			holder = (RequestHolder)requests.get(requestID);
			if(holder == null){
			    return null;
			}
			return holder.processor;        
        }
    }
    
    /**
     * Mark that the request has data and requests work for it.
     * @param requestID  Unique identification of a request.
     */
    public void markHasData(Object requestID, WorkItem workItem) throws QueueSuspendedException {
        RequestHolder holder = null;
        synchronized(requests) {
			holder = (RequestHolder)requests.get(requestID);
			if(holder != null){
			    holder.requestWork(workItem);
			}
        }
    }

    /**
     * Mark that results for a request are needed for the given batch range.
     * @param requestID  Unique identification of a request.
     */
    public void markNeedsResults(Object requestID, WorkItem workItem, int batchFirst, int batchLast) throws QueueSuspendedException {
        synchronized(requests) {
	        RequestHolder holder = (RequestHolder)requests.get(requestID);
			if(holder != null){
			    if (holder.requestMsg.isSynchronousRequest()) {
			        holder.pollResults(workItem);		            
			    } else {
			        holder.requestResults(workItem);		            
			    }
			    // record the requested batch range
			    holder.range = new int[] {batchFirst, batchLast};
			}
        }
    }

    /**
     * Mark that results for a request have been sent to the requesting client.
     * @param requestID  Unique identification of a request.
     */
    public void markResultsSent(Object requestID) {
        RequestHolder holder = null;
        synchronized(requests) {
			holder = (RequestHolder)requests.get(requestID);
			if(holder != null){
			    holder.sentResults();
			}
        }
    }
    
    /** 
     * Check whether the request has work waiting.
     * @param requestID key to check
     * @return true if there is work to do
     */
    public boolean needsResults(Object requestID) {
        synchronized(requests) {
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null){
                return holder.needsResults();
            }
        }           
        return false;
    }    

    /**
     * Mark that request processing has completed.  This is here to support
     * asynchronous process.  For asynchronous processing, processing is 
     * completed on the request, but results still need to be retrieved.
     * @param requestID  Unique identification of a request.
     * @throws BrabeLiaComponentException 
     */
    public void markEndProcessing(Object requestID, WorkItem workItem) throws QueueSuspendedException, BrabeLiaComponentException {
        RequestHolder holder = null;
        synchronized(requests) {
			holder = (RequestHolder)requests.get(requestID);
			if(holder != null){
			    holder.endProcessing(workItem);
			    // Cleared only when no results are outstanding, after which getIntervals and
			    // getBatchInterval return null.
			    if (!holder.needsResults()) {
			        holder.range = null;
			    }
			}
        }
    }
    
    /** 
     * Mark that the request has completed processing and had all
     * results returned and sent.  
     * 
     * @param requestID key to check
     */
    public void markDoneProcessing(Object requestID, WorkItem workItem) throws QueueSuspendedException, BrabeLiaComponentException {
        RequestHolder holder = null;
        synchronized(requests) {
            holder = (RequestHolder)requests.get(requestID);
			if(holder != null){
                holder.doneProcessing(workItem);
                // Same rule as markEndProcessing: the range survives while results are still owed.
                if (!holder.needsResults()) {
                    holder.range = null;
                }
			}
        }
    }

    
    /**
     * Get resultsID if results being generated for asynchronous request.
     * @param requestID  Unique identification of a request.
     * @return TupleSourceID of results generated asynchronously
     */
    public TupleSourceID getResultsID(Object requestID) {
        RequestHolder holder = null;
        synchronized(requests) {
            holder = (RequestHolder)requests.get(requestID);
        }

        if(holder != null){
            return holder.resultsID;
        }
		return null;
    }

    /**
     * Return a list of ConnectorRequestInfo objects associated with an original client request.
     * @param requestID
     * @return
     */
    public List getAllConnectorInfo(Object requestID){
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
               return new ArrayList(holder.connectorInfo.values());
            }
        }
        return null;
    }
    
    /**
     * Get analysis record which is being used to collect analysis information
     * for a request.
     * @param requestID  Unique identification of a request.
     * @return AnalysisRecord for collecting request analysis
     */
    public AnalysisRecord getAnalysisRecord(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                return holder.analysisRecord;
            }
        }
        return null;
    }

    public int getCodeTableNodeID(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                // Decrements before returning, so each call gives a new, lower value. From 0,
                // calls return -1, -2, -3.
                holder.nodeID = holder.nodeID-1;
                return holder.nodeID;
            }
        }
        // An unknown request also gives -1.
        return -1;
    }
    
    /**
     * @param warning
     * @param requestID
     */    
    public void addWarning(BrabeLiaException warning, Object requestID) {
        // Holding requests alone excludes getAndClearWarnings, which also holds this monitor.
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                if (holder.warnings == null) {
                    holder.warnings = new ArrayList();
                }
                holder.warnings.add(warning);
            }
        }
    }

    /**
     * @param requestID
     */
    public  Collection getSchemas(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                // The stored collection itself is returned, not a copy.
                return holder.schemas;
            }
        }
        return null;
    }

    public Intervals getIntervals(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null && holder.range != null) {
                return new Intervals(holder.range[0], holder.range[1]);
            }
        }
        return null;
    }
    /**
     * @param requestID
     * @param schemas
     */
    public void setSchemas(Object requestID, Collection schemas) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                holder.schemas = schemas;
            }
        }
                
    }
    

    /**
     * Get the warnings associated with the request.
     * @param requestID
     * @return List of BrabeLiaException objects.  If no warnings are 
     * associated with the request null is returned.
     */
    public List getAndClearWarnings(Object requestID) {
        List copied = null;
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                synchronized(warningsLock) {
                    // The holder's own list is handed to the caller, and the fields are reset
                    // below. Each warning is therefore returned by one call only.
                    copied = holder.warnings;
                    if (holder.partialWarn != null) {
                        if (copied == null) {
                            copied = new ArrayList();
                        }                        
                        // The partial-results warning is added at most once, even if it was also
                        // added through addWarning.
                        if (!copied.contains(holder.partialWarn)) {
                            copied.add(holder.partialWarn);
                        }
                    }
                    holder.warnings = null;
                    holder.partialWarn = null;
                }
                return copied;
            }
        }
        // Null both for an unknown request and for a request with no warnings.
        return null;
    }

    /**
     * Get the batch range of  the current request based on requestID.
     * @param requestID  Unique identification of a request.
     * @return array of 2 elements startRow, endRow
     */
    public int[] getBatchInterval(Object requestID){
       synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                // The holder's own array is returned. Callers must not write to it. Setters
                // replace it, so the pair a caller holds does not change under it.
                return holder.range;
            }
        }
        return null;
    }
    
    void addSourceFailureDetails(SourceFailureDetails details, Object requestID) {
        PartialResultsException warning = null;
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                // All source failures of a request collect in one PartialResultsException until
                // getAndClearWarnings takes it.
                if (holder.partialWarn != null) {
                    warning = holder.partialWarn;
                } else {
                    warning = new PartialResultsException();
                }
                warning.addSourceFailure(details);
                holder.partialWarn = warning;
            }
        }
    }

    public boolean isPlanOnly(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                return holder.planOnly;
            }
        }
        return false;
    }
    
	public ConnectorRequestInfo getConnectorInfo(Object requestID, int nodeID) {

		synchronized(requests){
			RequestHolder holder = (RequestHolder)requests.get(requestID);
			if(holder != null) {
			    return (ConnectorRequestInfo)holder.connectorInfo.get(new Integer(nodeID));
			}
		}
		return null;
	}

	public ConnectorRequestInfo removeConnectorInfo(Object requestID, int nodeID) {

		synchronized(requests){
			RequestHolder holder = (RequestHolder)requests.get(requestID);
			if(holder != null) {
			    return (ConnectorRequestInfo)holder.connectorInfo.remove(new Integer(nodeID));
			}
		}
		return null;
	}
    
    /**
     * Used to request the next chunk position 
     * @param requestID
     * @param valueID
     * @return
     */
    public int getNextChunkPosition(Object requestID, ValueID valueID, long startPosition) throws BrabeLiaComponentException{
        // Keeps, per LOB value, the last start position and its chunk number. A client's first
        // call must start at 0. Start 0 always resets to chunk 1, a repeated position returns the
        // same chunk, and a larger position advances by one. For example, 0, 4096, 4096, 8192
        // gives 1, 2, 2, 3, and 4096 after that throws. Positions are not checked against any
        // chunk size.
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                if (holder.lobChunkPositions == null) {
                    holder.lobChunkPositions = new HashMap();
                }
                    
                long[] positionAndRow = (long[])holder.lobChunkPositions.get(valueID);
                if (positionAndRow == null) {
                    if (startPosition != 0) {
                        throw new BrabeLiaComponentException(DQPPlugin.Util.getString("RequestManager.Invalid_starting_position", new Long(startPosition))); //$NON-NLS-1$
                    }
                    positionAndRow = new long[2];
                    positionAndRow[0] = startPosition;
                    positionAndRow[1] = 1;
                    holder.lobChunkPositions.put(valueID, positionAndRow);
                    return 1;
                }
                
                // Position 0 restarts the value from chunk 1 even after later chunks were read.
                if (startPosition == 0) {
                    positionAndRow[0] = startPosition;
                    positionAndRow[1] = 1;
                    return 1;
                } 
                
                // Re-requesting the same position returns the same chunk number without advancing.
                if (positionAndRow[0] == startPosition) {
                    return (int)positionAndRow[1];
                } 
                
                if(startPosition <  positionAndRow[0]) {
                	throw new BrabeLiaComponentException(DQPPlugin.Util.getString("RequestManager.Invalid_starting_position", new Long(startPosition))); //$NON-NLS-1$
                }
                
                positionAndRow[0] = startPosition;
                positionAndRow[1]++;
                return (int)positionAndRow[1];
            }
        }
        // An unknown request gives -1, not an exception.
        return -1;
    }
    
    public long getLobLength(Object requestID, ValueID valueID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                // The map is created even on a read. An unknown value or request returns 0, the
                // same as a stored length of 0.
                if (holder.lobLength == null) {
                    holder.lobLength = new HashMap();
                }
                Long size = (Long)holder.lobLength.get(valueID);
                if (size != null) {
                    return size.longValue(); 
                }
            }
        }
        return 0;   
    }
    
    public void setLobLength(Object requestID, ValueID valueID, long length) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                if (holder.lobLength == null) {
                    holder.lobLength = new HashMap();
                }
                holder.lobLength.put(valueID, new Long(length));
            }
        }
    }
    
    /**
     * When executing a request, we store the critical exceptions.
     * @param requestID
     * @return
     */
    public Throwable getProcessingException(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                return holder.processingException;
            }
        }
        return null;
    }
    
    public void setProcessingException(Object requestID, Throwable exception) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                holder.processingException = exception;
            }
        }
    }
    
    public void markRequestCancelled(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                holder.isCancelled = true;
            }
        }
    }    
    
    /**
     * Returns true if the holder has already been cancelled., or the holder was not found.
     * @param requestID
     * @return
     */
    public boolean isRequestCancelled(Object requestID) {
        synchronized(requests){
            RequestHolder holder = (RequestHolder)requests.get(requestID);
            if(holder != null) {
                return holder.isCancelled;
            }
        }
        // An unknown or already removed request counts as cancelled, so work for it stops.
        return true;
    }
    
	/* accessor for the work queue */
	WorkQueue getWorkQueue() {
		return this.queue;
	}

}
