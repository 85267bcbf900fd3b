/*
 * An IOException signalling that a bundle was not installed. It can carry the validation report
 * that explains the failure, and each public constructor fills at most one of cause or report.
 */
package de.quavero.settlements.common.importer;

import de.quavero.settlements.common.validation.ValidationReport;

import java.io.IOException;

/** Indicates that a bundle was not installed. */
public final class AssetImportException extends IOException {
    /**
     * Null unless the exception was built with the report constructor, as happens when bundle
     * validation fails.
     */
    private final ValidationReport validationReport;

    public AssetImportException(String message) { this(message, null, null); }
    public AssetImportException(String message, Throwable cause) { this(message, cause, null); }
    public AssetImportException(String message, ValidationReport report) { this(message, null, report); }

    private AssetImportException(String message, Throwable cause, ValidationReport report) {
        super(message, cause);
        validationReport = report;
    }

    public ValidationReport validationReport() { return validationReport; }
}
