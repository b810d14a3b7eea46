package com.caldaro;

/**
 * Interface for doing a callback when data fetch is finished
 */

public interface PullDataInterface {
    /**
     * Takes no arguments, so implementers must read the fetched data from elsewhere.
     */
    void dataFechFinished();
}
