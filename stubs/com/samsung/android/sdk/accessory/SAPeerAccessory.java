package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the device a peer agent runs on (Samsung accessory SDK, not served): its name.
 */
public class SAPeerAccessory {

    private final String name;

    public SAPeerAccessory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
