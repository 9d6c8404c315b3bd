/*
 * Stores an account and returns it. save returns a Configuration, so calls can be chained.
 */
package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.domain.Account;

public interface Configuration {
	Configuration save(final Account account);
	Account getAccount();
}
