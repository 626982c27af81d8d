/*
 * POSTs a byte array as application/octet-stream on the AsyncTask background thread and reads the
 * whole response into memory. It then passes the response, or null on failure, to the native core
 * on the game thread with the caller's callback address.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class SendTask extends AsyncTask<Void, Void, Void> {

    private String mURL;
    private byte[] mData;
    private long mCallbackAddress;
    private byte[] mResponse;

    public SendTask(String url, byte[] data, long callbackAddress) {
        mURL = url;
        mData = data;
        mCallbackAddress = callbackAddress;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // Null data is sent as an empty body.
            byte[] body = mData != null ? mData : new byte[0];

            URLConnection connection = new URL(mURL).openConnection();
            connection.setConnectTimeout(7000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("POST");
                ((HttpURLConnection) connection).setFixedLengthStreamingMode(body.length);
            }

            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();

            // An HTTP error status throws here and counts as a failure
            InputStream input = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int count;
            // read returns -1 at end of stream, which ends the copy.
            while ((count = input.read(buffer)) >= 0) {
                response.write(buffer, 0, count);
            }
            input.close();

            mResponse = response.toByteArray();

        } catch(Exception e) {
            // Any failure leaves null, which is reported as length 0. A successful empty response
            // also gives length 0, and only the null array tells the two apart.
            mResponse = null;
            AMTActivity.log("download", "SendTask exception '" + e.toString() + "' for url: " + mURL );
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        AMTActivity activity = AMTActivity.get();
        // Without an activity the response is dropped and the callback is never called.
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    // The length is taken from the array itself, so it always matches what is
                    // passed.
                    AMTRoot.onSendComplete(mResponse, mResponse != null ? mResponse.length : 0, mCallbackAddress);
                }
            });
        }
    }
}
