/*
 * Checked exception for bundle files that break the format. Because it extends IOException, it
 * travels through the same throws clauses as ordinary read failures.
 */
package de.quavero.settlements.common.bundle;

import java.io.IOException;

/** Indicates that a bundle file breaks the .dtcasset format. */
public final class BundleFormatException extends IOException {
	public BundleFormatException(String message) {
		super(message);
	}

	public BundleFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
