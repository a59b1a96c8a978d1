package com.fenranix.lib.provision;

/**
 * Thrown by Session.getSessionKey while no key has been set.
 */
public class ProvisionException extends Exception {
}
