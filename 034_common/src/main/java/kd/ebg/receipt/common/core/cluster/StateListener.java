/*
 * Callback that receives one of the three connection state codes 0, 1 or 2 defined here.
 */
package kd.ebg.receipt.common.core.cluster;

public interface StateListener {

    int DISCONNECTED = 0;

    int CONNECTED = 1;

    int RECONNECTED = 2;


    void stateChanged(int connected);
}
