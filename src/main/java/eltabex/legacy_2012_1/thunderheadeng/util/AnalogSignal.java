package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A discrete, analog-valued signal.
 */
public class AnalogSignal extends DiscreteSignal {
	private static final long serialVersionUID = -3212429753705173290L;
	private double d_sampleInterval;
	private double[] d_data;
	
	protected AnalogSignal() {
	}
	
	/**
	 * Create a new signal, with the given sample interval and sample count, and
	 * initial values of {@code 0.0} for all samples.
	 * @param sampleInterval The time step between adjacent signal samples
	 * @param numSamples The number of samples to be in the signal
	 */
	public AnalogSignal(double sampleInterval, int numSamples) {
		d_sampleInterval = sampleInterval;
		d_data = new double[numSamples];
	}
	
	/**
	 * Create a new signal from a pre-existing array of sample values.
	 * @param sampleInterval The time step between adjacent signal samples
	 * @param data The values of all samples in the signal
	 */
	public AnalogSignal(double sampleInterval, double[] data) {
		d_sampleInterval = sampleInterval;
		// The array is kept, not copied. toArray returns that same array, so writes through either
		// side are seen by the signal.
		d_data = data;
	}

	public Object clone() {
		// The samples are copied, so the clone shares no data with this signal.
		AnalogSignal clone = new AnalogSignal(getSampleInterval(), getNumSamples());
		System.arraycopy(d_data, 0, clone.d_data, 0, d_data.length);
		return clone;
	}
	
	public int getNumSamples() {
		return d_data.length;
	}

	public double getSampleInterval() {
		return d_sampleInterval;
	}

	public void setSample(int sample, double value) {
		d_data[sample] = value;
	}
	
	public double evaluateSample(int sample) {
		return d_data[sample];
	}

	public double[] toArray() {
		return d_data;
	}

	@Override
	public DiscreteSignal newSignal(double sampleInterval, int numSamples) {
		return new AnalogSignal(sampleInterval, numSamples);
	}

	@Override
	public void resample(double newSampleInterval) {
		if (newSampleInterval == d_sampleInterval) {
			// Early-out for the trivial case.
			return;
		}
		
		// Keeps the total duration. For example, 10 samples at 0.5 resampled to 0.2 give ceil(25)
		// = 25 samples.
		int newNumSamples = (int) Math.ceil(getNumSamples() * d_sampleInterval / newSampleInterval);
		double[] newData = new double[newNumSamples];
		for (int i = 0; i < newNumSamples; i++) {
			// Each new sample holds the last old sample at or before its time. For example, i=3 at
			// 0.2 reads old index floor(1.2) = 1. The index is capped at the last old sample because
			// rounding up the count can reach past the old end.
			int oldIndex = Math.min(d_data.length - 1, (int) Math.floor(i * newSampleInterval / d_sampleInterval));
			newData[i] = evaluateSample(oldIndex);
		}
		
		d_sampleInterval = newSampleInterval;
		d_data = newData;
	}

}
