/*
 * Outcome of a CopyTask: a status plus a Reason whose errorMessage is a string resource id for the
 * failure text. A new result starts with Reason.Success, and setReason returns this so it can be
 * chained.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.services.CopyTaskQueueItem;

public class CopyTaskResult {

    public enum Reason {
        /**
         * Success holds 0, meaning it has no message resource.
         */
        Success(0), GenericError(R.string.taskNotification__errorMessage), QuotaExceeded(R.string.taskNotification__quota_exceeded);

        private final int message;

        private Reason(int message) { this.message = message; }

        public int errorMessage() { return this.message; }
    }

    private final CopyTaskQueueItem.TaskStatus status;
    private Reason reason;


    public CopyTaskResult(CopyTaskQueueItem.TaskStatus status) {
        this.status = status;
        this.reason = Reason.Success;
    }

    public CopyTaskResult setReason(Reason reason) {
        this.reason = reason;
        return this;
    }

    public Reason getReason() {
        return reason;
    }

    public CopyTaskQueueItem.TaskStatus getStatus() {
        return status;
    }

}
