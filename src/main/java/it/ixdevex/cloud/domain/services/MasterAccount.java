/*
 * Holds the outcome of a master-account request: an OK or KO status, a description and the related
 * account. ko() builds the failure case with Account.invalid(), so the account is not null for it.
 * equals and hashCode both cover all three fields.
 */
package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.domain.Account;

public class MasterAccount {
	private final Status status;
	private final String statusDescription;
	private final Account account;
	
	public MasterAccount(Status status, String statusDescription, Account account) {
		this.status = status;
		this.statusDescription = statusDescription;
		this.account = account;
	}
	
	public enum Status {
		KO("KO"), OK("OK");

		private final String jsonString;

		private Status(String jsonString) {
			this.jsonString = jsonString;
		}

		/**
		 * An unknown or null string throws a RuntimeException instead of defaulting, so
		 * unrecognised response text stops the caller rather than passing silently.
		 */
		public static Status from(final String string) {
			Status result = null;
			for (Status current : Status.values()) {
				if (current.jsonString.equals(string)) {
					result = current;
					break;
				}
			}

			if (result == null) {
				throw new RuntimeException("Status type " + string + " not found");
			}

			return result;
		}
	}

	public Status getStatus() {
		return status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public Account getAccount() {
		return account;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0, so instances with missing parts can still be hashed.
		result = prime * result + (account == null ? 0 : account.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime
				* result
				+ ((statusDescription != null) ? statusDescription.hashCode()
						: 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MasterAccount other = (MasterAccount) obj;
		if (account == null) {
			if (other.account != null) {
				return false;
			}
		} else if (!account.equals(other.account)) {
			return false;
		}
		if (status != other.status) {
			return false;
		}
		if (statusDescription == null) {
			if (other.statusDescription != null) {
				return false;
			}
		} else if (!statusDescription.equals(other.statusDescription)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "MasterAccount [status=" + status + ", statusDescription="
				+ statusDescription + ", account=" + account + "]";
	}

	/**
	 * The description is stored unchanged, and status is always KO.
	 */
	public static MasterAccount ko(final String description) {
		return new MasterAccount(Status.KO, description, Account.invalid());
	}
}
