/*
 * An immutable username and password pair with value equality over both fields. Its validity check
 * decides whether the login button is enabled.
 */
package it.ixdevex.cloud.domain;

/**
 * Credentials of a user. Valid only when both username and password are non-empty.
 */
public class Account {
	private final String username;
	private final String password;

	public Account(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public static Account invalid() {
		// Both fields are empty, so isValid is false, yet neither field is null.
		return new Account("", "");
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isValid() {
		// Null and empty fail alike, so ("u", "") is invalid.
		return username != null && !username.isEmpty() && password != null && !password.isEmpty();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equals both cover the password and username, with null treated as its own
		// value, so two accounts are equal only when both fields match.
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Account other = (Account) obj;
		if (password == null) {
			if (other.password != null) return false;
		} else if (!password.equals(other.password)) return false;
		if (username == null) {
			if (other.username != null) return false;
		} else if (!username.equals(other.username)) return false;
		return true;
	}

	@Override
	public String toString() {
		// The password is left out, so printing an account never shows it.
		return "Account [username=" + username + "]";
	}
}
