/*
 * Declares discovery callbacks: a found device's address, plus state and scan-mode changes given
 * as previous and new ints.
 */
package it.medieval.bluetooth;

public interface DiscoveryListener {

    public void onDeviceFound(final String deviceAddress);
    
    public void onStateChanged(final int prevState, final int newState);
    
    public void onScanModeChanged(final int prevMode, final int newMode);

}
