/*
 * Pulls compressed frames from a TCP connection on one thread, decodes them into reused bitmaps on
 * a second, and passes each decoded bitmap to the activity. The network thread sends a one-byte
 * request and reads a length-prefixed payload. It then blocks on a three-slot queue, so it can run
 * at most three frames ahead of the decoder. The decode thread borrows bitmaps from a four-slot
 * pool through inBitmap and returns each shown bitmap to it. Both loops run while the volatile
 * running flag is set: start must be called first, and close or a network error clears it.
 */
package com.landato.trinus.trinusaio.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.landato.trinus.trinusaio.TrinusActivity;
import com.landato.trinus.trinusaio.a.TcpConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameStreamer {

    /**
     * Stop flag shared by both worker loops; volatile so that a change made by close or by the
     * network thread's error path is seen by the other thread.
     */
    volatile boolean running;
    TcpConnection connection = null;

    Thread networkThread, decodeThread, frameThread;
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Filled to its capacity of four by start; decoding takes one bitmap out and puts the decoded
     * one back after display.
     */
    LinkedBlockingQueue<Bitmap> bitmapPool = new LinkedBlockingQueue<>(4);
    /**
     * Handoff between the network and decode threads; put blocks the network thread while three
     * frames are already waiting.
     */
    LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(
            3);

    TrinusActivity activity;

    int frameRate;
    /**
     * frameCount and startTime are reset by the network thread at the start of each stream and
     * feed the frames-per-second value in frameRate.
     */
    int frameCount;
    long startTime;

    public FrameStreamer() {
        running = false;
        networkThread = decodeThread = frameThread = null;
        frameRate = frameCount = 0;
        startTime = 0;
    }

    private void decodeFrames() {

        decodeOptions.inDither = false;
        decodeOptions.inSampleSize = 1;
        decodeOptions.inScaled = false;
        // BitmapFactory reuses an inBitmap only if it is mutable, so decoded bitmaps are kept
        // mutable for their next trip through the pool.
        decodeOptions.inMutable = true;
        decodeOptions.inTempStorage = null;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        byte[] buff = null;
        Bitmap decodedBitmap = null;

        while (running) {
            // ---- read
            try {
                // The 60 ms timeout makes the loop recheck running at least that often when no
                // frames arrive; an interrupt is treated as no frame.
                buff = frameQueue.poll(60, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                buff = null;
                e.printStackTrace();
            }

            if (buff != null) {
                // ----- decode
                try {
                    // use a bitmap from the pool
                    if (bitmapPool.size() > 0) {
                        // Once decoding runs, only this thread takes from the pool, so remove
                        // after a nonzero size check always finds an element; with an empty pool
                        // the decoder allocates a new bitmap.
                        decodeOptions.inBitmap = bitmapPool.remove();
                    } else
                        decodeOptions.inBitmap = null;

                    decodedBitmap = BitmapFactory.decodeByteArray(
                            buff, 0, buff.length, decodeOptions);
                } catch (Exception e) {
                    // If decoding throws, decodedBitmap still holds the previous iteration's
                    // result, so the size logged here is that of the last good frame.
                    if (decodedBitmap != null)
                        Log.d("trinusaio", "Current bitmap "
                                + decodedBitmap.getWidth() + "x"
                                + decodedBitmap.getHeight());

                    Log.w("trinusaio", "Decoding error", e);

                    Log.d("trinusaio",
                            "bmp length: " + bitmapPool.size()
                                    + " byte length: "
                                    + frameQueue.size());

                    decodedBitmap = null;

                }

                // finally, display the received frame
                if (decodedBitmap != null) {
                    activity.onFrame(decodedBitmap);
                    // Each pass adds back at most one bitmap: the one it took, or a new one when
                    // the pool was empty. The pool therefore never exceeds four and add never
                    // throws.
                    bitmapPool.add(decodedBitmap);
                }
            } else {
                try {
                    Thread.sleep(1);
                    Log.d("trinusaio", "No frame to display");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }// END OF LOOP
        Log.d("trinusaio", "END DECODE THREAD");
    }

    public void close() {
        // Only clears the flag and drops the thread references; each loop stops at its next check
        // of running, after any blocking poll, read or put returns.
        running = false;

        networkThread = decodeThread = frameThread = null;

    }


    public void start(TcpConnection connection,TrinusActivity activity) {

        this.connection = connection;
        this.activity = activity;

        running = true;
        // Tops the pool up with 1920x1080 ARGB_8888 bitmaps before the decoder starts; a repeated
        // start fills only the free slots.
        while (bitmapPool.remainingCapacity() > 0) {
            Bitmap bmp = Bitmap.createBitmap(1920, 1080,
                    Bitmap.Config.ARGB_8888);
            bitmapPool.add(bmp);
        }

        // decode thread
        decodeThread = new Thread() {
            public void run() {
                decodeFrames();
            }
        };
        decodeThread.setPriority(Thread.MAX_PRIORITY);
        decodeThread.start();

        // get network frames
        networkThread = new Thread() {
            public void run() {
                byte[] buff;

                // Reset here rather than in start, so the rate measures from the moment this
                // thread begins requesting frames.
                frameCount = 0;
                frameRate = 0;
                startTime = System.currentTimeMillis();

                while (running) {
                    ++frameCount;

                    // One frame per pass: request byte 1, read an int length, read that many
                    // bytes, then queue them; a full queue paces the requests to the decoding
                    // speed.
                    try {
                        // request frame
                        FrameStreamer.this.connection.send(new byte[] { 1 }, true);
                        // get frame size
                        int len = FrameStreamer.this.connection.readInt();
                        // acquire frame
                        buff = FrameStreamer.this.connection.readBytes(len);

                        // add
                        frameQueue.put(buff);

                    } catch (Exception e) {
                        Log.d("trinusaio", "Video processing fail",
                                e);
                        // the stream is dead: stop and report it, unless close() ended it
                        if (running) {
                            // Clearing running ends both loops; the guard makes the error reach
                            // the activity only once, and not at all after close.
                            running = false;
                            activity.onError(e, "Video processing fail");
                        }
                    }
                }

                Log.d("trinusaio", "END NETWORK THREAD");

                // frameCount is bumped before each request, so a failed last attempt counts; for
                // example 300 frames over 10000 ms gives 300 * 1000 / 10000 = 30.
                long duration = System.currentTimeMillis() - startTime;
                if (frameCount > 0 && duration > 0) {
                    frameRate = (int) (frameCount * 1000 / duration);
                    Log.d("trinusaio", "Received frame rate "
                            + frameRate);
                }
            }
        };
        networkThread.start();

    }

    /**
     * Recomputes from the live counters; with no frames or no elapsed time it returns the last
     * stored value, which is 0 before any stream.
     */
    public int getFrameRate() {

        long duration = System.currentTimeMillis() - startTime;
        if (frameCount > 0 && duration > 0) {
            frameRate = (int) (frameCount * 1000 / duration);
            Log.d("trinusaio", "Received frame rate "
                    + frameRate);
        }
        return frameRate;

    }

}
