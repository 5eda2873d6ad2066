/*
 * Implementations get a start call before a transfer, then sent or received with the size of each
 * chunk. TransferListener turns those chunk sizes into running totals.
 */
package com.sytarex.android.api.multipart;

/**
 * Told how many bytes of a request body went out, or of a response body came in.
 */
public interface ITransferListener {

    /**
     * A transfer begins: the counts start again from 0 and total is its length, -1 when unknown.
     */
    void start(long total);

    void sent(int count);

    void received(int count);

    /**
     * Keeps the running counts and hands the position and total to onDataSent/onDataReceived
     * after every chunk.
     */
    public static abstract class TransferListener implements ITransferListener {
        /**
         * -1 until start gives a total.
         */
        private long mTotal = -1;
        private long mSent;
        private long mReceived;

        public void start(long total) {
            mTotal = total;
            mSent = 0;
            mReceived = 0;
        }

        public void sent(int count) {
            // After start(1000), sent(400) then sent(600) report 400 and then 1000, each out of
            // 1000.
            mSent += count;
            onDataSent(mSent, mTotal);
        }

        public void received(int count) {
            mReceived += count;
            onDataReceived(mReceived, mTotal);
        }

        public abstract void onDataSent(long sent, long total);

        public abstract void onDataReceived(long received, long total);
    }
}
