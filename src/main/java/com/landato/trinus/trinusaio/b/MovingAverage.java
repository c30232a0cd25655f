package com.landato.trinus.trinusaio.b;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Per-channel sliding mean whose window length is the measured call rate (Hz) times scale.
 */
public class MovingAverage {
    private static final String TAG = MovingAverage.class
            .getSimpleName();

    // Member Variables
    private float scale;
    private long startTime;
    private long now;
    private float rate;
    private int sampleCount;
    private int window;
    private ArrayList<LinkedList<Number>> history;
    private boolean primed;

    // Constructor
  
    public MovingAverage() {
        scale = 1;
        startTime = 0;
        now = 0;
        rate = 0;
        sampleCount = 0;
        window = 20; // default
        history = new ArrayList<LinkedList<Number>>();
        primed = false;
    }

    private float average(List<Number> list) {
        float ave = 0;
        float iter = 0;
        for (int i = 0; i < list.size(); i++) {
            iter++;
            float n = list.get(i).floatValue();
            ave = ave + n;
        }
        // An empty list averages to 0.
        ave = iter != 0 ? ave / iter : ave;
        return ave;
    }


    /**
     * Allows the user to adjust the filters level
     * @param scale window size as a fraction of the sample rate
     */
    public void setScale(float scale) {
        this.scale = scale;
    }


    public float[] smooth(float[] samples) {
        // startup
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        now = System.nanoTime();

        // Calculate rate in Hz
        rate = ( sampleCount++ / ((now - startTime)/1000000000f));
        // Example: 100 calls over 0.5 s give 200 Hz, and a scale of 0.08 gives a window of 16.
        // The first call has no elapsed time yet and keeps the default window.
        if (now > startTime)
            window = (int) (rate * scale);

        // Add data to filter
        for (int i=0; i<samples.length; i++) {
            // initialize first time
            if (!primed) {
                // Channel lists are created only on the first call. Later calls with more samples
                // than that index past history.
                history.add(new LinkedList<Number>());
            }

            history.get(i).addLast(samples[i]);
            // Only one element is dropped per call, so a shrinking window does not shorten a list
            // at once. A window of 0 leaves the list empty and the channel averages 0.
            if (history.get(i).size() > window) {
                history.get(i).removeFirst();
            }
        }

        if (!primed) {
            primed = true;
        }
        // Output length is the channel count from the first call.
        float[] average = new float[history.size()];
        for (int i = 0; i < history.size(); i++){
            average[i] = average(history.get(i));
        }
        return average;
    }


}
