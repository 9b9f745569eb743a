package cz.dorvezo.rate;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

import java.util.HashMap;
import java.util.Map;

/**
 * Call rates of numbers, asked from the engine off the main thread and kept once known.
 */
public class RateCache {
	/** Returned while the rate of a number is being asked for. */
	public static final String LOADING = new String("loading");

	public interface RateQueryCallback {
		void onRateQuerySuccess(String number, String rate);
	}

	private final Map<String, String> mRates = new HashMap<String, String>();

	/**
	 * The number's rate, or null when it has none. The first query of a number returns LOADING and
	 * tells the callback the rate on the main thread once the engine answered.
	 */
	public String queryNumber(final String number, final RateQueryCallback callback) {
		synchronized (mRates) {
			if (mRates.containsKey(number))
				return mRates.get(number);
			mRates.put(number, LOADING);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String rate = Instance.Rates.getRate(number);
				AndroidUtil.handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mRates) {
							mRates.put(number, rate);
						}
						if (rate != null)
							callback.onRateQuerySuccess(number, rate);
					}
				});
			}
		}).start();
		return LOADING;
	}
}
