package com.evriren;

import java.util.HashMap;

/**
 * A game-server request made through the native core. The listener is called once, from the
 * thread that reports the result, unless the request is cancelled first.
 */
public class GSProtocolRequest {

    public interface Listener {
        void onFinished(boolean error, String result);
    }

    private static final HashMap<Integer, GSProtocolRequest> msPending = new HashMap<Integer, GSProtocolRequest>();

    private final int mId;
    private final Listener mListener;

    public GSProtocolRequest(String host, String request, Listener listener) {
        mListener = listener;
        // The native call is made inside the lock, so a result reported from another thread
        // waits until the request is registered under its id.
        synchronized (msPending) {
            mId = AMTRoot.makeGSRequest(host, request);
            msPending.put(mId, this);
        }
    }

    public int getId() {
        return mId;
    }

    /**
     * Does nothing once the request has finished or been cancelled.
     */
    public void cancel() {
        synchronized (msPending) {
            if (msPending.get(mId) != this)
                return;
            msPending.remove(mId);
        }
        AMTRoot.cancelGSRequest(mId);
    }

    static void onFinished(int id, boolean error, String result) {
        GSProtocolRequest request;
        synchronized (msPending) {
            request = msPending.remove(id);
        }
        if (request != null && request.mListener != null)
            request.mListener.onFinished(error, result);
    }
}
