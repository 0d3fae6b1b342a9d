package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

/**
 * A signal that has values of 0 or 1.
 */
public class DigitalSignal extends DiscreteSignal implements Serializable {

    static final long serialVersionUID = 6908817182133350577L;

    //////////////////
    // Data
    //////////////////

    /** The amount of time between samples */
    private double d_sampleInterval;

    /** The number of samples */
    private int d_numSamples;

    /** The bits */
    private BitSet d_bits;

    /** No-argument constructor for subclasses. */
    protected DigitalSignal() {
    }

    /**
     * Create a new signal of the same class as this one.
     */
    public DiscreteSignal newSignal(double sampleInterval, int numSamples) {
        return new DigitalSignal(sampleInterval, numSamples);
    }

    //////////////////
    // Constructors
    //////////////////

    /**
     * Create a new DigitalSignal
     */
    public DigitalSignal(double sampleInterval, int numSamples) {
        d_sampleInterval = sampleInterval;
        d_bits = new BitSet(numSamples);
        d_numSamples = numSamples;
    }

    //////////////////
    // Methods
    //////////////////

    /**
     * Set a sample.
     * @param sample the sample.  If it is out of range, this method will do nothing.
     * @param value the value.  It is rounded to one if &gt;= 1, and zero otherwise.
     */
    public void setSample(int sample, double value) {

        if (sample < 0 || sample >= d_numSamples) {
            return;
        }

        if (value >= 1.0) {
            d_bits.set(sample);
        }
        else {
            d_bits.clear(sample);
        }
    }

    /**
     * Set a sample.
     * @param sample the sample.  If it is out of range, this method will do nothing.
     * @param value the value.
     */
    public void setSample(int sample, boolean value) {

        if (sample < 0 || sample >= d_numSamples) {
            return;
        }

        if (value) {
            d_bits.set(sample);
        }
        else {
            d_bits.clear(sample);
        }
    }

    /**
     * Set a range [start, end) of this signal to high (true).
     * The range is clipped to the signal.
     */
    public void setRangeHigh(int start, int end) {
        if (start < 0) {
            start = 0;
        }
        // The loop also stops at d_numSamples, so bits beyond the signal length are never set.
        for (int i = start; i < end && i < d_numSamples; ++i) {
            d_bits.set(i);
        }
    }

    /**
     * Set a range [start, end) of this signal to low (false).
     * The range is clipped to the signal.
     */
    public void setRangeLow(int start, int end) {
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < end && i < d_numSamples; ++i) {
            d_bits.clear(i);
        }
    }

    /**
     * Set a range low or high.
     * @param start the inclusive beginning of the range
     * @param end the exclusive ending of the range
     * @param value &gt;= 1 means high, anything else means low
     */
    public void setRange(int start, int end, double value) {
        if (value >= 1.0) {
            setRangeHigh(start, end);
        }
        else {
            setRangeLow(start, end);
        }
    }

    /**
     * Get the value of a sample.
     * @param sample the index of the sample
     * @return 1.0 if this sample is true, and 0.0 otherwise
     */
    public double evaluateSample(int sample) {
        // Only the upper bound is checked here; a negative index is left to BitSet, which throws
        // IndexOutOfBoundsException.
        if (sample >= d_numSamples) {
            throw new IndexOutOfBoundsException("Index " + sample +" is above "+ d_numSamples +", the range of this DigitalSignal.");
        }
        return d_bits.get(sample) ? 1 : 0;
    }

    /**
     * Invert the signal: logically NOT it.
     */
    @Override
    public DiscreteSignal invert() {
        int max = getNumSamples();
        for (int t = 0; t < max; ++t) {
            if (d_bits.get(t)) {
                d_bits.clear(t);
            }
            else {
                d_bits.set(t);
            }
        }
        return this;
    }

    /**
     * Logically OR a signal
     * @param s the other signal
     * @return this signal, with the operation applied to it
     */
    @Override
    public DiscreteSignal add(DiscreteSignal s) {
        // Only a DigitalSignal is accepted; any other subtype throws ClassCastException. Unlike
        // the base class, no duration check is made, and the or leaves bits past this signal's
        // length as they come from the other set.
        DigitalSignal ds = (DigitalSignal) s;
        if (getSampleInterval() != ds.getSampleInterval()) {
            // The argument is resampled on a clone so that the caller's signal is left unchanged.
            DigitalSignal newSig = (DigitalSignal) ds.clone();
            newSig.resample(getSampleInterval());
            d_bits.or(newSig.d_bits);
        }
        else {
            d_bits.or(ds.d_bits);
        }
        return this;
    }

    /**
     * Logically AND a signal
     * @param s the other signal
     * @return this signal, with the operation applied to it
     */
    @Override
    public DiscreteSignal multiply(DiscreteSignal s) {
        // As in add, the argument must be a DigitalSignal and its durations are not compared.
        DigitalSignal ds = (DigitalSignal) s;
        if (getSampleInterval() != ds.getSampleInterval()) {
            DigitalSignal newSig = (DigitalSignal) ds.clone();
            newSig.resample(getSampleInterval());
            d_bits.and(newSig.d_bits);
        }
        else {
            d_bits.and(ds.d_bits);
        }
        return this;
    }

    @Override
    public void resample(double newSampleInterval) {
        // If dt isn't changing, save some time here
        if (newSampleInterval == d_sampleInterval) {
            return;
        }

        // Allocate a new BitSet with the correct resolution
        int newNumSamples = (int) Math.ceil(d_numSamples * d_sampleInterval / newSampleInterval);
        BitSet newBits = new BitSet(newNumSamples);

        // For each sample in the new BitSet, transfer values from old one,
        // as indicated by the respective locations in time.
        for (int i = 0; i < newNumSamples; ++i) {
            // Each new sample takes the old sample whose interval contains its start time. The
            // index is capped at the last old sample because rounding up the count can reach past
            // the old end.
            int oldIndex = Math.min(d_numSamples - 1, (int) Math.floor(i * newSampleInterval / d_sampleInterval));
            if (evaluateSample(oldIndex) >= 1.0) {
                newBits.set(i);
            }
            else {
                newBits.clear(i);
            }
        }

        // Keep!
        d_sampleInterval = newSampleInterval;
        d_numSamples = newNumSamples;
        d_bits = newBits;
    }

    @Override
    public int getNumSamples() {
        return d_numSamples;
    }

    @Override
    public double getSampleInterval() {
        return d_sampleInterval;
    }

    /**
     * Get a list of all samples at which this signal's value transitions.
     * The first transition represents a low to high transition, and all
     * transitions thereafter alternate between high to low and low to high.
     * If the signal never transitions, the returned array is empty.
     * @return an array of the indices at which this signal transitions
     */
    public int[] getTransitions() {

        // Sample 0 counts as a transition only if it is high, so a signal that starts low has its
        // first rise as the first entry.
        double nextToFind = 1.0;

        // Find all transitions
        Vector transIndexes = new Vector();
        int i;
        for (i = 0; i < d_numSamples; ++i) {
            if (evaluateSample(i) == nextToFind) {
                transIndexes.add(i);
                nextToFind = (nextToFind == 1.0 ? (0) : (1));
            }
        }

        // Put them in int[]
        int[] trans = new int[transIndexes.size()];
        for (i = 0; i < trans.length; ++i) {
            trans[i] = ((Integer) transIndexes.get(i)).intValue();
        }

        return trans;
    }

    /**
     * Set all transitions.
     * @param transIndexes The indices at which this signal should
     * transition.  It's assumed that the signal should initially
     * transition from low to high, and then alternate between
     * high to low and low to high.
     */
    public void setTransitions(int[] transIndexes) {

        int nNextTrans = 0;
        boolean bNextToSet = false;

        int i;
        // The transition indices are expected in ascending order. An index that is skipped or out
        // of range stops the later toggles from ever matching.
        for (i = 0; nNextTrans < transIndexes.length && i < d_numSamples; ++i) {

            // If it's time to switch the next value, do so
            if (i == transIndexes[nNextTrans]) {
                bNextToSet = !bNextToSet;
                ++nNextTrans;
            }

            // Set the bit accordingly
            if (bNextToSet) {
                d_bits.set(i);
            }
            else {
                d_bits.clear(i);
            }
        }

        // Fill out the rest with repetitions of the last value
        if (bNextToSet) {
            setRangeHigh(i, d_numSamples);
        }
        else {
            setRangeLow(i, d_numSamples);
        }
    }

    @Override
    public Object clone() {
        DigitalSignal cloned = null;
        try {
            cloned = (DigitalSignal) super.clone();
            // The BitSet is copied so that the clone's bits change independently of the original.
            cloned.d_bits = (BitSet) d_bits.clone();
        }
        catch (CloneNotSupportedException e) {
            // Since this class supports cloning, this should never happen.
            System.out.println("CloneNotSupportedException caught: " + e.toString());
        }
        return cloned;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof DigitalSignal)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        // Compare signals
        DigitalSignal sig = (DigitalSignal) obj;

        // The sample intervals are compared with exact double equality, so two signals that differ
        // only by rounding error are not equal.
        return (d_numSamples == sig.d_numSamples &&
                d_sampleInterval == sig.d_sampleInterval &&
                d_bits.equals(sig.d_bits));
    }

}
