/*
 * Holds the values for one exported deployment row, either Incoming or Outgoing, with the kind
 * fixed when the row is created. Callers create a row through forIncoming or forOutgoing, then
 * fill it with chained setters, and ExcelStreamer.addRow reads it back through the getters in
 * column order. ExcelStreamer calls the four reviewer getters only when it was built for Incoming
 * deployments. A row created by forOutgoing therefore passes through an Outgoing export, but it
 * throws IllegalStateException if an Incoming streamer is handed it.
 */
package com.torneno.designdeploymentsapi.actions.exporthistory;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Contains information to display in one row of the "Export All Deployments to Excel" functionality.
 * This class contains convenience getters and setters for each column of the export.
 *
 * Calling a getter for a reviewer-related column when this row is for Outgoing
 * deployments causes the get operation to fail, because the column doesn't apply
 * to the Outgoing tab.
 */
final class ExportDataRow {
    /**
     * Has no setter and is assigned only by the two factory methods, so a row's Incoming or
     * Outgoing kind never changes after creation.
     */
    private boolean isForIncoming;
    private String deploymentUuid;
    private String auditUuid;
    private String status;
    private String name;
    private String type;
    private String source;
    private String applicationName;
    private String requestedByUsername;
    private String requestedByDisplayName;
    private String requestedByEmail;
    /**
     * ExcelStreamer treats this as epoch milliseconds and converts it through Instant.ofEpochMilli
     * in the export's time zone; null is allowed and reaches the date cell as a null
     * LocalDateTime.
     */
    private Long requestedOn;
    /**
     * The four reviewer fields are read and written only through accessors guarded by
     * failIfNotValidForOutgoing. On an Outgoing row they therefore stay null.
     */
    private String reviewedByUsername;
    private String reviewedByDisplayName;
    private String reviewedByEmail;
    private Long reviewedOn;

    /**
     * Creates an instance that represents an Incoming deployment.
     */
    public static ExportDataRow forIncoming() {
        // The private constructor leaves isForIncoming false, so setting it to true here is what
        // makes the row accept reviewer columns.
        final ExportDataRow row = new ExportDataRow();
        row.isForIncoming = true;
        return row;
    }

    /**
     * Creates an instance that represents an Outgoing deployment.
     */
    public static ExportDataRow forOutgoing() {
        final ExportDataRow row = new ExportDataRow();
        // The assignment repeats the field's default of false and leaves reviewer columns blocked.
        row.isForIncoming = false;
        return row;
    }

    /**
     * This constructor is intentionally private, please use the factory methods to create one.
     */
    private ExportDataRow() {
    }

    public String getDeploymentUuid() {
        return deploymentUuid;
    }

    /**
     * Every setter returns this so a row can be built in one chain, e.g.
     * ExportDataRow.forIncoming().setName("a").setStatus("b").
     */
    public ExportDataRow setDeploymentUuid(String deploymentUuid) {
        this.deploymentUuid = deploymentUuid;
        return this;
    }

    public String getAuditUuid() {
        return auditUuid;
    }

    public ExportDataRow setAuditUuid(String auditUuid) {
        this.auditUuid = auditUuid;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public ExportDataRow setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getName() {
        return name;
    }

    public ExportDataRow setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public ExportDataRow setType(String type) {
        this.type = type;
        return this;
    }

    public String getSource() {
        return source;
    }

    public ExportDataRow setSource(String source) {
        this.source = source;
        return this;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public ExportDataRow setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public String getRequestedByUsername() {
        return requestedByUsername;
    }

    public ExportDataRow setRequestedByUsername(String requestedByUsername) {
        this.requestedByUsername = requestedByUsername;
        return this;
    }

    public String getRequestedByDisplayName() {
        return requestedByDisplayName;
    }

    public ExportDataRow setRequestedByDisplayName(String requestedByDisplayName) {
        this.requestedByDisplayName = requestedByDisplayName;
        return this;
    }

    public String getRequestedByEmail() {
        return requestedByEmail;
    }

    public ExportDataRow setRequestedByEmail(String requestedByEmail) {
        this.requestedByEmail = requestedByEmail;
        return this;
    }

    public Long getRequestedOn() {
        return requestedOn;
    }

    public ExportDataRow setRequestedOn(Long requestedOn) {
        this.requestedOn = requestedOn;
        return this;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public String getReviewedByUsername() {
        // The guard runs before the return, so an Outgoing row throws even though the field is
        // null.
        failIfNotValidForOutgoing();
        return reviewedByUsername;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public ExportDataRow setReviewedByUsername(String reviewedByUsername) {
        // The guard runs before the assignment, so a rejected call leaves the field null and the
        // row unchanged.
        failIfNotValidForOutgoing();
        this.reviewedByUsername = reviewedByUsername;
        return this;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public String getReviewedByDisplayName() {
        failIfNotValidForOutgoing();
        return reviewedByDisplayName;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public ExportDataRow setReviewedByDisplayName(String reviewedByDisplayName) {
        failIfNotValidForOutgoing();
        this.reviewedByDisplayName = reviewedByDisplayName;
        return this;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public String getReviewedByEmail() {
        failIfNotValidForOutgoing();
        return reviewedByEmail;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public ExportDataRow setReviewedByEmail(String reviewedByEmail) {
        failIfNotValidForOutgoing();
        this.reviewedByEmail = reviewedByEmail;
        return this;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public Long getReviewedOn() {
        // A null result here means no review time was recorded, and ExcelStreamer still writes a
        // date-styled cell for it.
        failIfNotValidForOutgoing();
        return reviewedOn;
    }

    /**
     * @throws IllegalStateException Thrown if {@link #isForIncoming} is {@code false}.
     */
    public ExportDataRow setReviewedOn(Long reviewedOn) {
        // As with the other reviewer setters, an Outgoing row throws here before anything is
        // stored.
        failIfNotValidForOutgoing();
        this.reviewedOn = reviewedOn;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportDataRow that = (ExportDataRow) o;
        // The kind flag is compared together with every column, so an Incoming row and an Outgoing
        // row with the same values are not equal. Reviewer fields are read directly rather than
        // through the getters, so comparing Outgoing rows never throws.
        return isForIncoming == that.isForIncoming && Objects.equals(deploymentUuid, that.deploymentUuid) && Objects.equals(auditUuid, that.auditUuid) && Objects.equals(status, that.status) && Objects.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(source, that.source) && Objects.equals(applicationName, that.applicationName) && Objects.equals(requestedByUsername, that.requestedByUsername) && Objects.equals(requestedByDisplayName, that.requestedByDisplayName) && Objects.equals(requestedByEmail, that.requestedByEmail) && Objects.equals(requestedOn, that.requestedOn) && Objects.equals(reviewedByUsername, that.reviewedByUsername) && Objects.equals(reviewedByDisplayName, that.reviewedByDisplayName) && Objects.equals(reviewedByEmail, that.reviewedByEmail) && Objects.equals(reviewedOn, that.reviewedOn);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent for use
        // in hash-based collections.
        return Objects.hash(isForIncoming, deploymentUuid, auditUuid, status, name, type, source, applicationName, requestedByUsername, requestedByDisplayName, requestedByEmail, requestedOn, reviewedByUsername, reviewedByDisplayName, reviewedByEmail, reviewedOn);
    }

    @Override
    public String toString() {
        // Reads fields directly, so printing an Outgoing row never throws. String values are
        // quoted while flags and Longs are not, e.g. ExportDataRow[isForIncoming=false,
        // deploymentUuid='null', ..., reviewedOn=null].
        return new StringJoiner(", ", ExportDataRow.class.getSimpleName() + "[", "]")
                .add("isForIncoming=" + isForIncoming)
                .add("deploymentUuid='" + deploymentUuid + "'")
                .add("auditUuid='" + auditUuid + "'")
                .add("status='" + status + "'")
                .add("name='" + name + "'")
                .add("type='" + type + "'")
                .add("source='" + source + "'")
                .add("applicationName='" + applicationName + "'")
                .add("requestedByUsername='" + requestedByUsername + "'")
                .add("requestedByDisplayName='" + requestedByDisplayName + "'")
                .add("requestedByEmail='" + requestedByEmail + "'")
                .add("requestedOn=" + requestedOn)
                .add("reviewedByUsername='" + reviewedByUsername + "'")
                .add("reviewedByDisplayName='" + reviewedByDisplayName + "'")
                .add("reviewedByEmail='" + reviewedByEmail + "'")
                .add("reviewedOn=" + reviewedOn)
                .toString();
    }

    /**
     * Throws when isForIncoming is false, despite the name. The reviewer getters and setters use
     * it to reject rows built by forOutgoing.
     */
    private void failIfNotValidForOutgoing() {
        if (!isForIncoming) {
            throw new IllegalStateException("Trying to access a column for an Outgoing row, but the column is illegal because reviewer-related " +
                    "columns don't apply to Outgoing deployments.");
        }
    }
}
