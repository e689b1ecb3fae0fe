/*
 * Single-method contract that hands an implementer the id of the trip to scroll to.
 */
package com.minoto.tripr.interfaces;

public interface DataTransferInterface {
    void callScrollToTrip(String tripId);
}
