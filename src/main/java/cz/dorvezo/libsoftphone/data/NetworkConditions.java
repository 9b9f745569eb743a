package cz.dorvezo.libsoftphone.data;

/**
 * Network conditions as reported by the network measurement tool.  All times
 * are in milliseconds.
 */
public final class NetworkConditions
{
    /**
     * The percentage of the probes lost.  This is a number between 0 and
     * 100 with percentage points resolution.  Default 0%.
     */
    public int packetLossPercentage = 0;

    /**
     * RTT statistics, if applicable.
     */
    public static class RoundTrip
    {
        /**
         * Mean round-trip time. Default 0 ms.
         */
        public int timeMean = 0;

        /**
         * Round-trip time standard deviations. Default 0 ms.
         */
        public int timeStdDev = 0;
    }

    /**
     * The RTT statistics, or NULL if not measured.  Default null.
     */
    public RoundTrip roundTrip;
}
