package com.ixdaria.channel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract class for a service participating in a protocol.
 */

public abstract class AbstractRegisteredService extends AbstractService implements RequestListener {
    /**
     * Set only after every step of register succeeds, so a failed register may be called again.
     */
    private boolean registered = false;

    public AbstractRegisteredService(String className, String usvcId,
            File workingDir) {
        super(className, usvcId, workingDir);
    }

    /**
     * Register this class to the protocol.
     * 
     * @throws AlreadyRegisteredException
     * @throws RegisterFailedException
     */
    public void register() throws AlreadyRegisteredException,
            RegisterFailedException {
        String msg = "Service " + serviceId + " is already registered";
        if (registered) {
            throw new AlreadyRegisteredException(msg);
        }

        try {
            // A RegistrationException from any step becomes a RegisterFailedException carrying its
            // message, and registered stays false.
            connect();
            addRequestListener(this);
            startMonitor();
            registered = true;
        } catch (RegistrationException re) {
            msg = "Exception raised when registering " + serviceId
                    + ", reason: " + re.getMessage();
            throw new RegisterFailedException(msg);
        }
    }

    /**
     * Receives new Requests from peers.
     * 
     * @param requests the pending requests from other peers.
     */
    @Override
    public void processRequests(RequestEvent requests) {
        // getRequests must return an ArrayList. An empty list does nothing.
        ArrayList arr = (ArrayList) requests.getRequests();
        Iterator i = arr.iterator();
        if (arr.size() != 0) {
            while (i.hasNext()) {
                ProtocolRequest request = (ProtocolRequest) i.next();
                String senderId = request.getSenderId();

                // Discard self messages;
                if (senderId.equals(ownId)) {
                    continue;
                }

                // Receive the request from the sender
                ProtocolElement message = request.getMessage();

                // Process the command and return the recipient-formatted data
                ProtocolElement response = null;
                try {
                    // Each request is handled on its own. A ServiceException is logged, and no
                    // response is stored for that request.
                    response = processRequest(workingDir,
                            senderId, message);
                    // The reply carries the request's timestamp and goes back to its sender, so
                    // the sender can pair the two.
                    storeResponse(request.getSenderId(), request.getTimestamp(),
                            response);
                } catch (ServiceException se) {
                    // Discard the request on error.
                    System.out.println(se.getMessage());
                }
            }
        }
    }

    /**
     * Receives new request from peer.
     * 
     * @param workingDir Working directory in which the service is operating in.
     * @param from Id of the caller.
     * @param message Message received.
     * @return the response message for the caller.
     * @throws ServiceException
     */
    protected abstract ProtocolElement processRequest(File workingDir,
            String from, ProtocolElement message) throws ServiceException;

    /**
     * Send a request to a peer and return its response.
     * 
     * @param senderId Id of the peer
     * @param message The message to send.
     * @return the response, or null if there is none.
     */
    protected ProtocolResponse buildResponse(String senderId,
            ProtocolElement message) {
        // Sends a new request carrying the message and returns whatever sendRequest gives back,
        // which may be null.
        ProtocolRequest urs = new ProtocolRequest();
        urs.setMessage(message);
        return sendRequest(urs, senderId);
    }

    protected void storeResponse(String receiverId, long timestamp,
            ProtocolElement message) {
        ProtocolResponse trs = new ProtocolResponse();
        trs.setTimestamp(timestamp);
        trs.setReceiverId(receiverId);
        trs.setMessage(message);
        super.sendResponse(trs);
    }
}
