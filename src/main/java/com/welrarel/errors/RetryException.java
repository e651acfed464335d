package com.welrarel.errors;

/**
 * Thrown when no usable user code is stored yet, so the auth request cannot be built.
 */
public final class RetryException extends Exception {
}
