/*
 * Unchecked exception without a message, built with the default constructor.
 */
package com.liferay.tools.patching;

public class InvalidStoreOptionException extends RuntimeException {
}
