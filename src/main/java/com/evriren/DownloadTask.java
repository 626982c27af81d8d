/*
 * Downloads a URL on an AsyncTask background thread and reports to native callbacks on the game
 * thread. doInBackground either gathers the whole body into mData and mDataSize, or in streaming
 * mode passes each chunk to onDataStream and keeps only a byte count; progress goes through
 * publishProgress to onProgressUpdate. The task finishes in onPostExecute, or in onCancelled when
 * cancelled, which reports null data. A false return from the streaming or progress callback
 * cancels the task from the UI thread.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadTask extends AsyncTask<Void, Integer, Void> {
    
    private String mURL;
    private long mCompleteCallbackAddress;
    private long mProgressCallbackAddress;
    private long mStreamCallbackAddress;
    /**
     * Holds the body in normal mode; after streaming it is null and mDataSize is the total byte
     * count, and on failure or cancellation it is null with size 0.
     */
    private byte[] mData;
    private int mDataSize;
    /**
     * Request headers as name|value pairs joined by pipes.
     */
    private String mParams;
            
    public DownloadTask(String url, long completeCallbackAddress, long progressCallbackAddress, long streamCallbackAddress, String params) {
        mURL = url;
        mCompleteCallbackAddress = completeCallbackAddress; 
        mProgressCallbackAddress = progressCallbackAddress;
        mStreamCallbackAddress = streamCallbackAddress;
        mParams = params;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        
        InputStream input = null;
        try {
            URLConnection connection = new URL(mURL).openConnection();
            connection.setConnectTimeout(7000);

            if (mParams != null && mParams.length() > 0) {
                // Limit -1 keeps trailing empty parts and an odd last part is ignored: "A|1|B|"
                // gives four parts, so two headers, B with an empty value.
                String paramNames[] = mParams.split("\\|", -1);
                int numParams = paramNames.length / 2;
                for (int i = 0; i < numParams; i++) {
                    connection.addRequestProperty(paramNames[i * 2 + 0], paramNames[i * 2 + 1]);
                }
            }

            connection.connect();

            // Returns -1 when the server sends no length; the loop below then reads until end of
            // stream.
            int targetSize = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());

            // A known length without streaming gets an exact buffer, e.g. 500000 bytes; otherwise
            // it starts at 32 KB.
            int bufferSize = mStreamCallbackAddress == 0 && targetSize >= 0 ? targetSize : 32 * 1024;
            mData = new byte[bufferSize];
            mDataSize = 0;

            int count;
            int bytesRead = 0; 

            while ((bytesRead < targetSize) || (targetSize < 0)) {
                // Cancelling drops everything read so far, so no partial body is reported.
                if (isCancelled()) {
                    mData = null;
                    mDataSize = 0;
                    break;
                }

                // In streaming mode mDataSize stays 0, so the whole buffer is reused for each chunk
                int bytesToRead = targetSize < 0 ? Math.min(32 * 1024, bufferSize - mDataSize) : Math.min(32 * 1024, targetSize - bytesRead);
                // Reads at most 32 KB at offset mDataSize; a return of -1 at end of stream leaves
                // the loop.
                if ((count = input.read(mData, mDataSize, bytesToRead)) < 0) {
                    break;
                }

                bytesRead += count;

                if (mStreamCallbackAddress != 0) {
                    onDataStream(mData, count);
                } else {
                    mDataSize += count;

                    // With an unknown length a full buffer grows by its own size, capped at 8 MB
                    // per step: 32 KB becomes 64 KB then 128 KB, while one of 16 MB becomes 24 MB.
                    if ((targetSize < 0) && (mDataSize == bufferSize)) {
                        bufferSize += Math.min(bufferSize, 8 * 1024 * 1024);

                        byte newData[] = new byte[bufferSize];
                        System.arraycopy(mData, 0, newData, 0, mData.length);

                        mData = newData; 
                    } 
                }
                
                if (mProgressCallbackAddress != 0 && targetSize > 0) {
                    // The multiply is done in long so large downloads do not overflow int: 50000
                    // of 200000 bytes gives 25.
                    publishProgress((int)((bytesRead * 100L) / targetSize), bytesRead);
                }
            }

            // In streaming mode the chunks have already been delivered, so only the total count is
            // kept for onPostExecute.
            if (mStreamCallbackAddress != 0) {
                mData = null;
                mDataSize = bytesRead;
            }
            
        } catch(Exception e) {
            // Any failure, including timeouts and bad URLs, reports null data with size 0.
            AMTActivity.log("download", "DownloadTask exception '" + e.toString() + "' for url: " + mURL );
            mData = null;
            mDataSize = 0;
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Copies the chunk because the next read reuses the same buffer before the game thread runs
     * the Runnable.
     */
    void onDataStream(final byte[] data, final int targetSize) {

        final byte finalData[] = new byte[targetSize];
        System.arraycopy(data, 0, finalData, 0, targetSize);

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            final DownloadTask task = this;
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    // A false return means native code wants no more data, so the task is
                    // cancelled on the UI thread.
                    if (AMTRoot.onDownloadStreaming(mURL,
                                                    mStreamCallbackAddress,
                                                    finalData,
                                                    targetSize) == false) {
                        final AMTActivity activity = AMTActivity.get();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    task.cancel(true);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onProgressUpdate(Integer ...args) {

        // Values arrive in the order passed to publishProgress: percent, then bytes read.
        final int finalProgress = args[0];
        final int finalBytes = args[1];

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            final DownloadTask task = this;
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    if (AMTRoot.onDownloadProgress(mURL,
                                                   mProgressCallbackAddress,
                                                   finalProgress,
                                                   finalBytes) == false) {
                        final AMTActivity activity = AMTActivity.get();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    task.cancel(true);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the fields written by doInBackground, which AsyncTask has finished
                    // before onPostExecute runs.
                    AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, mData, mDataSize);
                }
            });
        }
    }
    
    @Override
    protected void onCancelled() {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    // AsyncTask calls onCancelled instead of onPostExecute after cancellation, so
                    // native code still gets one completion call, with no data.
                    AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, null, 0);
                }
            });
        }
    }
}
