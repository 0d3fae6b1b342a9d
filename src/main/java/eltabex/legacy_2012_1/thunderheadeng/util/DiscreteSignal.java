package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

//*****************************
//** Signal
//*****************************

/**
 * A discrete function.
 */
public abstract class DiscreteSignal implements Serializable, Cloneable {
    final static long serialVersionUID = -4339998604821941944L;

    /** Creates a new signal of the same type as this one, with the given
     * sampleInterval and numSamples */
    public abstract DiscreteSignal newSignal(double sampleInterval, int numSamples);

    //////////////////
    // Methods
    //////////////////  

    /**
     * Set a sample.
     * @param time The time of the sample.
     * @param value The new value.
     */
    public void set(double time, double value) {
        setSample(timeToSample(time), value);
    }

    /**
     * Set a sample.
     * @param sample the sample.  If it is out of range, this method will do nothing.
     * @param value the value
     */
    public abstract void setSample(int sample, double value);

    /**
     * Set a range of samples.  The endpoints will be rounded down to samples.
     * @param start the beginning of the range
     * @param end the end of the range
     * @param value the value to set them to
     */
    public void setRange(double start, double end, double value) {
        // Both ends are floored to samples, and the end sample itself is excluded.
        setRangeOfSamples(timeToSample(start), timeToSample(end), value);
    }

    /**
     * Set a range of samples.
     * @param start the beginning of the range
     * @param end the end of the range
     * @param value the value to set them to
     */
    public void setRangeOfSamples(int start, int end, double value) {
        // Set each sample to the value
        final int max = getNumSamples();
        for (int x = start; x < end && x < max; ++x) {
            setSample(x, value);
        }
    }

    /**
     * Find the value of the signal at a particular point in time
     * @param time the time to find
     * @return the value of the signal
     */
    public double evaluate(double time) {
        return evaluateSample(timeToSample(time));
    }

    /**
     * Converts the series of samples to an array.
     * @return An array of samples.
     */
    public double[] toArray() {
        final int numSamples = getNumSamples();
        double[] values = new double[numSamples];
        for (int i = 0; i < numSamples; ++i) {
            values[i] = evaluateSample(i);
        }
        return values;
    }

    /**
     * Get the value of a sample.
     * @param sample the index of the sample
     * @return the value of the sample
     */
    public abstract double evaluateSample(int sample);

    /**
     * Re-sample this signal at a different interval.
     * This replaces the old data.
     * @param newSampleInterval the new interval
     */
    public abstract void resample(double newSampleInterval);

    /**
     * Get the number of samples in the signal.
     * @return The number of samples in the signal.
     */
    public abstract int getNumSamples();

    /**
     * Get the amount of time between samples.
     * @return The amount of time between samples.
     */
    public abstract double getSampleInterval();

    /**
     * Get the duration of the signal.
     * It's the number of samples * the size-of-a-sample.
     * @return The duration.
     */
    public double getDuration() {
        return getNumSamples() * getSampleInterval();
    }

    /**
     * Get a portion of this signal.
     * @param beg the time at which to begin extraction
     * @param end the time at which to end extraction
     * @return the new signal.  Its sample interval will be the same as this one's.
     * Extending past the bounds of the signal will result in zeroes at the end of the signal;
     * it does not result in any scaling.
     * The signal is created with newSignal, so it has the same sub-type as this one.
     */
    public DiscreteSignal extractRange(double beg, double end) {
        final int begSample = timeToSample(beg);
        final int endSample = timeToSample(end);

        // A negative length results when end comes before beg, and newSignal receives that value
        // unchanged.
        final DiscreteSignal newSig = newSignal(getSampleInterval(), endSample - begSample);

        int thisIndex = begSample;
        int newIndex = 0;

        // Add any zeros at the beginning
        for (
                int min = Math.min(endSample, 0);
                thisIndex < min; ++thisIndex) {
            newSig.setSample(newIndex++, 0);
        }

        // Copy the values within bounds
        for (
                int min = Math.min(endSample, getNumSamples());
                thisIndex < min; ++thisIndex) {
            newSig.setSample(newIndex++, evaluateSample(thisIndex));
        }

        // Add any zeros at the end
        for (; thisIndex < endSample; ++thisIndex) {
            newSig.setSample(newIndex++, 0);
        }

        return newSig;
    }

    /**
     * Get the time that corresponds to a sample.
     * @param sample the sample interval
     * @return the time
     */
    public double sampleToTime(int sample) {
        return sample * getSampleInterval();
    }

    /**
     * Get the sample that corresponds to a time.
     * @param time the time
     * @return the sample number
     */
    public int timeToSample(double time) {
        // Times are floored, so with an interval of 0.5, time 1.2 gives sample 2 and time -0.1
        // gives sample -1.
        return (int) Math.floor(time / getSampleInterval());
    }

    /**
     * Integrate all samples.
     * @return the time-integral of all samples
     */
    public double integrate() {
        return integrate(0, getNumSamples());
    }

    /**
     * Integrate all samples in the range [start, end).
     * @param start the first sample (inclusive)
     * @param end the last sample (exclusive)
     * @return the time-integral of the samples
     */
    public double integrate(int start, int end) {
        double sum = 0;
        for (int t = start; t < end; ++t) {
            sum += evaluateSample(t);
        }
        // The result is a rectangle sum: for example, samples 1, 0, 1 at an interval of 0.5
        // integrate to 1.0.
        return sum * getSampleInterval();
    }

    /**
     * Invert this signal, i.e. multiply all values by negative 1.
     * @return this signal
     */
    public DiscreteSignal invert() {
        int max = getNumSamples();
        for (int t = 0; t < max; ++t) {
            setSample(t, -evaluateSample(t));
        }
        return this;
    }

    /**
     * Multiply two DiscreteSignals.
     * @param s the other signal
     * @return this signal
     */
    public DiscreteSignal multiply(DiscreteSignal s) {
        // Finds the product of two signals.
        // Does not handle signals of different lengths.
        if (!sameDuration(getDuration(), s.getDuration())) {
            throw new DurationMismatchException();
        }

        // Resample if necessary
        if (getSampleInterval() != s.getSampleInterval()) {
            try {
                // The argument is resampled on a clone so that the caller's signal keeps its data.
                s = (DiscreteSignal) s.clone();
                s.resample(getSampleInterval());
            }
            catch (CloneNotSupportedException cnse) {
                // All DiscreteSignals can be cloned, so this should never be called
            }
        }

        // Actually multiply
        for (int i = 0; i < getNumSamples(); ++i) {
            // The loop reads getNumSamples() on every pass. Samples past the end of the resampled
            // argument are left to its evaluateSample.
            this.setSample(i, this.evaluateSample(i) * s.evaluateSample(i));
        }

        // return the product
        return this;
    }

    /**
     * Adds another signal of the same duration to this one, sample by sample.
     *
     * @param s  the function to add to this signal
     * @return  this signal, holding the sum
     */
    public DiscreteSignal add(DiscreteSignal s) {
        // Finds the sum of two signals.
        // Does not handle signals of different lengths.
        if (!sameDuration(getDuration(), s.getDuration())) {
            throw new DurationMismatchException();
        }

        // Resample if necessary
        if (getSampleInterval() != s.getSampleInterval()) {
            try {
                s = (DiscreteSignal) s.clone();
                s.resample(getSampleInterval());
            }
            catch (CloneNotSupportedException cnse) {
                // All DiscreteSignals can be cloned, so this should never be called
            }
        }

        // Actually add
        final int max = getNumSamples();
        for (int i = 0; i < max; ++i) {
            // For a DigitalSignal this base method is overridden by the OR in add; here, setSample
            // decides how sums are stored.
            this.setSample(i, this.evaluateSample(i) + s.evaluateSample(i));
        }
        return this;
    }

    /**
     * Adds a scalar to every sample.
     *
     * @param constant  the additional number to add to the signal
     * @return  the result of adding the scalar to the signal
     */
    public DiscreteSignal add(double constant) {
        // add scalar
        final int max = getNumSamples();
        for (int i = 0; i < max; ++i) {
            setSample(i, evaluateSample(i) + constant);
        }
        return this;
    }

    public DiscreteSignal multiply(double constant) {

        // multiply by scalar
        final int max = getNumSamples();
        for (int i = 0; i < max; ++i) {
            setSample(i, evaluateSample(i) * constant);
        }
        return this;
    }

    /**
     * Compare two durations, allowing for rounding of count * interval.
     * Each duration carries the rounding of its interval and of the product,
     * so durations of equal nominal length agree to within a few units in the last place.
     */
    private static boolean sameDuration(double a, double b) {
        return Math.abs(a - b) <= 4 * Math.ulp(Math.max(Math.abs(a), Math.abs(b)));
    }

}
