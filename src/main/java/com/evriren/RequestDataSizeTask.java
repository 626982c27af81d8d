/*
 * Sends a HEAD request on the AsyncTask background thread to learn a URL's content length.
 * Afterwards it hands the size, or -1, together with the caller's callback address to the native
 * core on the game thread.
 */
package com.evriren;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class RequestDataSizeTask extends AsyncTask<Void, Void, Void> {

    private String mURL;
    private long mCallbackAddress;
    /**
     * Stays -1 on any failure. getContentLength also gives -1 when the header is missing or the
     * length exceeds Integer.MAX_VALUE.
     */
    private int mDataSize = -1;

    public RequestDataSizeTask(String url, long callbackAddress) {
        mURL = url;
        mCallbackAddress = callbackAddress;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            URLConnection connection = new URL(mURL).openConnection();
            // Only the connect phase is bounded, to 7000 ms.
            connection.setConnectTimeout(7000);

            HttpURLConnection httpConnection = null;
            // Non-HTTP URLs still report a length, but without the HEAD setup.
            if (connection instanceof HttpURLConnection) {
                httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("HEAD");
                // Without this the length of a gzip-encoded response would be unknown
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
            }

            connection.connect();

            // A status of 400 or above leaves the size at -1.
            if (httpConnection != null && httpConnection.getResponseCode() >= 400) {
                AMTActivity.log("download", "RequestDataSizeTask HTTP " + httpConnection.getResponseCode() + " for url: " + mURL);
            } else {
                mDataSize = connection.getContentLength();
            }

            if (httpConnection != null)
                httpConnection.disconnect();

        } catch(Exception e) {
            mDataSize = -1;
            AMTActivity.log("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + mURL );
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        AMTActivity activity = AMTActivity.get();
        // Without an activity the result is dropped and the callback is never called.
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onRequestDataSizeComplete(mURL, mCallbackAddress, mDataSize);
                }
            });
        }
    }
}
