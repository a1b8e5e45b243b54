/*
 * Immutable wrapper over a raw device-class integer that extracts its major and minor fields by
 * masking.
 */
package it.medieval.bluetooth;

public final class DeviceClass {

    private final int value;

    public DeviceClass(final int value) {
        this.value = value;
    }
    
    public final int getValue() {
        return value;
    }
    
    /**
     * For example, 0x5A020C masked with 0x1F00 is 0x0200, which gives major class 2.
     */
    public final int getMajorClass() {
        // 5 bit number, right-shift 8 places.
        return (value & 0x001F00) >>> 8;
    }
    
    /**
     * For 0x5A020C the low byte 0x0C gives minor class 3.
     */
    public final int getMinorClass() {
        // 6 bit number, right-shift 2 places.
        return (value & 0x0000FC) >>> 2;
    }

}
