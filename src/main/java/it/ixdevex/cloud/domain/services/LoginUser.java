/*
 * Carries the outcome of a login. On success that is the Result plus service, expiry, disk space,
 * session id, full name and status. ok() fills every field with Result.OK. error() keeps only the
 * account and result, setting the rest to null, -1 or Status.Unknown. The nested enums map JSON
 * text to values: Result and Status fall back to a default on unknown text, while Service throws.
 */
package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.Account;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser {
	private final Result result;
	private final Service service;
	private final Calendar expiryDate;
	/**
	 * Set to -1 by error(), so -1 here means no figure came back.
	 */
	private final int diskSpace;
	private final String sessionId;
	private final Status status;
	private final Account account;
	private String fullName;
	
	public LoginUser(Account account, Result result, Service service, Calendar expiryDate, int diskSpace,
			String sessionId, String fullName, Status status) {
		super();
		this.account = account;
		this.result = result;
		this.service = service;
		this.expiryDate = expiryDate;
		this.diskSpace = diskSpace;
		this.sessionId = sessionId;
		this.fullName = fullName;
		this.status = status;
	}
	
	public static LoginUser ok(final Account account, final Service service, final Calendar expiryDate,
			final int diskSpace, final String sessionId, final String fullName, final Status status) {
		return new LoginUser(account, Result.OK, service, expiryDate, diskSpace, sessionId, fullName, status);
	}
	
	public static LoginUser error(final Account account, final Result result) {
		return new LoginUser(account, result, null, null, -1, null, null, Status.Unknown);
	}

	/**
	 * Result of the Login operation on the service.
	 * NB<ul>
	 * <li>To keep possible service names and strings in sync, this enum provides
	 * a service mapping function</li>
	 * </ul>
	 */
	public enum Result {
		/**
		 * Dismissed and PremiumDismissed share the same JSON string, so a text lookup can only
		 * ever yield Dismissed. PremiumDismissed comes only from the JSONObject overload.
		 */
		OK("OK"), UnknownUser("KO_UNKNOWN_USER"), Wait("Wait"), Blocked("Blocked"), Dismissed("KO_DISMISSED"), PremiumDismissed("KO_DISMISSED");

		private Result(String jsonString) {
			this.jsonString = jsonString;
		}

		/**
		 * String that the Result has in the json object
		 */
		private final String jsonString;

		/**
		 * Gets Result corresponding to the String.<br>
		 * String taken from the json.<br>
		 * Default Result Wait if the String has no corresponding Result
		 * 
		 * @param string
		 *            String to match
		 * @return Corresponding Result
		 */
		public static Result from(final String string) {
			// Scans values() in declaration order and stops at the first match. For "KO_DISMISSED"
			// that is Dismissed, which is declared before PremiumDismissed. A null or unmatched
			// string matches nothing and falls back to Wait.
			Result result = null;
			for (Result current : Result.values()) {
				if (current.jsonString.equals(string)) {
					result = current;
					break;
				}
			}

			if (result == null) {
				CloudLog.d(Wait, "Error: unknown Result type " + string + ", returning Wait");
				result = Wait;
			}

			return result;
		}

		/**
		 * Maps the esito field, together with the service field: KO_DISMISSED
		 * is returned both for the Base service and for the Premium one; the
		 * latter case maps to PremiumDismissed.
		 * 
		 * @param payload
		 *            Json object holding the esito and service fields
		 * @return Corresponding Result
		 * @throws JSONException 
		 */
		public static Result from(final JSONObject payload) throws JSONException {
			final String esito = payload.getString("esito");
			final Result result;
			// The && short-circuits, so the service field is read only when esito is KO_DISMISSED.
			// A missing esito, or a missing service in that case, makes getString throw
			// JSONException. Example: esito KO_DISMISSED with service PREMIUM gives
			// PremiumDismissed, while the same esito with service BASE goes to
			// from("KO_DISMISSED") and gives Dismissed.
			if (esito.equals("KO_DISMISSED") && 
					payload.getString("service").equals(Service.Premium.jsonString)) {
				result = PremiumDismissed;
			} else {
				result = from(esito);
			}
			
			return result;
		}
	}

	public enum Service {
		Free("BASE"), Premium("PREMIUM");

		private Service(String jsonString) {
			this.jsonString = jsonString;
		}

		private final String jsonString;

		/**
		 * Unlike the other lookups, an unknown or null string here throws a RuntimeException
		 * instead of returning a default.
		 */
		public static Service from(final String string) {
			Service result = null;
			for (Service current : Service.values()) {
				if (current.jsonString.equals(string)) {
					result = current;
					break;
				}
			}

			if (result == null) {
				throw new RuntimeException("Service type " + string + " not found");
			}

			return result;
		}
	}

	public Result getResult() {
		return result;
	}

	public Service getService() {
		return service;
	}

	public Calendar getExpiryDate() {
		return expiryDate;
	}

	public int getDiskSpace() {
		return diskSpace;
	}

	/**
	 * Get user status.
	 * 
	 * @return The user status
	 */
	public Status getStatus() {
		return status;
	}

	public enum Status {
		Active("ACTIVE"), ReadOnly("READONLY"), Blocked("BLOCKED"), Unknown("UNKNOWN");

		private Status(final String jsonString) {
			this.jsonString = jsonString;
		}

		private final String jsonString;

		public static Status from(final String string) {
			Status result = null;
			for (Status current : Status.values()) {
				if (current.jsonString.equals(string)) {
					result = current;
					break;
				}
			}

			// Any unmatched or null string becomes Unknown.
			if (result == null) {
				CloudLog.d(Unknown, "Error: unknown Result type " + string + ", returning Wait");
				result = Unknown;
			}

			return result;
		}
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public String getFullName() {
		return fullName;
	}

	/**
	 * Only Result.OK returns true. Wait, Blocked, UnknownUser and both dismissed results all
	 * return false.
	 */
	public boolean isOk() {
		return result == Result.OK;
	}

	@Override
	public String toString() {
		return "LoginUser [result=" + result + ", service=" + service
				+ ", expiryDate=" + expiryDate + ", diskSpace=" + diskSpace
				+ ", sessionId=" + sessionId + ", fullName=" + fullName + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Status and account take no part in hashCode or equals, so two results that differ only
		// in those fields compare equal and hash alike. Null fields contribute 0.
		result = prime * result + diskSpace;
		result = prime * result
				+ (expiryDate == null ? 0 : expiryDate.hashCode());
		result = prime * result
				+ (fullName == null ? 0 : fullName.hashCode());
		result = prime * result
				+ (this.result == null ? 0 : this.result.hashCode());
		result = prime * result
				+ (service == null ? 0 : service.hashCode());
		result = prime * result + (sessionId != null ? sessionId.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LoginUser other = (LoginUser) obj;
		if (diskSpace != other.diskSpace)
			return false;
		if (expiryDate == null) {
			if (other.expiryDate != null)
				return false;
		} else if (!expiryDate.equals(other.expiryDate))
			return false;
		if (fullName == null) {
			if (other.fullName != null)
				return false;
		} else if (!fullName.equals(other.fullName))
			return false;
		// Enum constants are singletons, so comparing references is enough.
		if (this.result != other.result)
			return false;
		if (service != other.service)
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}

	public Account getAccount() {
		return account;
	}
}
