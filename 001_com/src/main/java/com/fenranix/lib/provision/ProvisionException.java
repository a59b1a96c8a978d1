package com.fenranix.lib.provision;

/**
 * Thrown by Session.getGameId while no game id has been set.
 */
public class ProvisionException extends Exception {
}
