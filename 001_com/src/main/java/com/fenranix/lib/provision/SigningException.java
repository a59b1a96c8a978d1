package com.fenranix.lib.provision;

/**
 * Thrown by Session.getGameKey while no signing secret has been set.
 */
public class SigningException extends Exception {
}
