/* Stand-in for FastBle (com.clj.fastble), which the registry does not serve: written from this app's calls. */
package com.clj.fastble.exception;

/**
 * FastBle's BleException also carries a numeric code; this one holds only a message.
 */
public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
