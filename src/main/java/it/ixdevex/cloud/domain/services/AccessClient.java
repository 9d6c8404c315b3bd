package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.StorageInfo;

import org.json.JSONException;

public interface AccessClient {
	LoginUser loginUser(Account account);

	/**
	 * Overload that passes a token along with the account.
	 */
	LoginUser loginUser(Account account, String token);

	MasterAccount masterAccount();

	LogoutUser logout();

	/**
	 * Returns the storage figures for the account in use.
	 */
	public StorageInfo storageInfo();
	
	/**
	 * Requests a share token for the given resource path, from the backend.
	 * The account set in this client (via setAccount()) may be used to perform the request.
	 * 
	 * @param path
	 *            The resource path
	 * @return The generated token
	 * @throws JSONException
	 *             If one Json exception occurs during the operation
	 * @throws ServiceClient.WebServiceException
	 *             If one web service exception occurs during the operation
	 */
	String shareTokenFor(final String path) throws JSONException, ServiceClient.WebServiceException;

	/**
	 * Sets the account to be used as a default by this client, for subsequent operations.
	 * 
	 * @param account
	 *            The account to be used as a default
	 */
	void setAccount(final Account account);

	/**
	 * Returns the account to be used as a default by this client.
	 * 
	 * @return The account to be used as a default
	 */
	Account getAccount();
}
