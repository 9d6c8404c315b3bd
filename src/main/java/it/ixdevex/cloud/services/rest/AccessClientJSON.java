/*
 * Talks to the cloud's authentication and storage REST endpoints through a ServiceClient, reading
 * endpoint URLs from Android string resources and turning JSON payloads into domain objects. Most
 * methods catch JSON and service failures and return an error or invalid value instead of
 * throwing; shareTokenFor lets them reach the caller. loginUser reads the session id from the
 * JSESSIONID cookie of the login response but does not pass it to the client, so attaching it to
 * later requests is left to the caller. The account field is only held for getAccount and
 * setAccount.
 */
package it.ixdevex.cloud.services.rest;

import android.content.Context;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.StorageInfo;
import it.ixdevex.cloud.domain.services.AccessClient;
import it.ixdevex.cloud.domain.services.LoginUser;
import it.ixdevex.cloud.domain.services.LogoutUser;
import it.ixdevex.cloud.domain.services.MasterAccount;
import it.ixdevex.cloud.domain.services.ServiceClient;

import java.net.HttpCookie;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessClientJSON implements AccessClient {

	private ServiceClient client;
	private Context context;
	
	/**
	 * Separate from the account argument of loginUser; nothing here reads it except getAccount.
	 */
	private Account account;
	
	public AccessClientJSON(ServiceClient client, Context context) {
		this.client = client;
		this.context = context;
	}
	
	@Override
	public MasterAccount masterAccount() {
		MasterAccount account;
		String errorDescription = "";
		try {
			// A missing esito, esitoDesc, username or password key throws JSONException and yields
			// a KO account; a transport or decoding failure yields KO with the exception message.
			ServiceClient.Message<JSONObject> message = client.get(context.getString(R.string.authentication__masterAccount));
			MasterAccount.Status status = MasterAccount.Status.from(message.getPayload().getString("esito"));
			String statusdescription = message.getPayload().getString("esitoDesc");
			String username = message.getPayload().getString("username");
			String password = message.getPayload().getString("password");
			account = new MasterAccount(status, statusdescription, new Account(username, password));
		} catch (JSONException e) {
			account = MasterAccount.ko(errorDescription);
		} catch (ServiceClient.WebServiceException e) {
			account = MasterAccount.ko(e.getMessage());
		}
		
		return account;
	}

	@Override
	public LoginUser loginUser(Account account) {
		// Takes the login URL from string resources; the two-argument overload does the work.
		return loginUser(account, context.getString(R.string.authentication__loginUrl));
	}
	
	@Override
	public LoginUser loginUser(Account account, String authenticationloginUrl) {
		LoginUser user;
		JSONObject request = new JSONObject();
		try {
			request.put("accountId", account.getUsername());
			request.put("pwd", account.getPassword());
			request.put("clientType", "MOBILE");
			// The body is JSON with accountId, pwd and clientType fixed to MOBILE; the response
			// carries the result code and, on success, the account details.
			ServiceClient.Message<JSONObject> post = client.post(authenticationloginUrl, new ServiceClient.Message<JSONObject>(null, request));
			LoginUser.Result result = LoginUser.Result.from(post.getPayload());
			if (result != LoginUser.Result.OK) {
				user = LoginUser.error(account, result);
			} else {
				// A success result alone is not enough: without a JSESSIONID cookie the login is
				// reported as Wait, the same result used for JSON and transport failures.
				String sessionId = extractSessionIdFromCookies(post.getHeaders().get("Set-Cookie"));
				if (sessionId == null) {
					user = LoginUser.error(account, LoginUser.Result.Wait);
				} else {
					String service = post.getPayload().getString("service");
					int diskSpace = post.getPayload().getInt("diskSpace");
					String fullName = post.getPayload().getString("fullName");
					String status = post.getPayload().getString("status");
					String dateString = post.getPayload().getString("expiryDate");
					GregorianCalendar expiryDate = null;
					// expiryDate is read as colon-separated year, month and day with a 1-based
					// month, so a month part of 1 becomes calendar month 0; without a colon
					// expiryDate stays null.
					if(dateString != null && dateString.contains(":")){
						String[] date = dateString.split(":");
						expiryDate = new GregorianCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1])-1, Integer.parseInt(date[2]));
					}
	
					user = new LoginUser(account, result, LoginUser.Service.from(service),  expiryDate, diskSpace, sessionId, fullName, LoginUser.Status.from(status));
				}
			}
		} catch (JSONException e) {
			
			user = LoginUser.error(account, LoginUser.Result.Wait);
		} catch (ServiceClient.WebServiceException e) {
			
			user = LoginUser.error(account, LoginUser.Result.Wait);
		}
		
		return user;
	}

	
	/**
	 * Parses one Set-Cookie header value and returns the value of the first cookie named
	 * JSESSIONID, or null when the header is absent or holds no such cookie.
	 */
	private String extractSessionIdFromCookies(String cookies) {
		if (cookies == null) {
			return null;
		}
		List<HttpCookie> parsedCookies = HttpCookie.parse(cookies);
		for (HttpCookie httpCookie : parsedCookies) {
			if("JSESSIONID".equals(httpCookie.getName())){
				return httpCookie.getValue();
			}
		}
		
		return null;
	}

	@Override
	public LogoutUser logout() {
		return null;
	}

	@Override
	public StorageInfo storageInfo() {
		StorageInfo info;
		try {
			// Any missing key, including a name or size inside deviceSizes, makes the whole result
			// StorageInfo.invalid(); a device name that repeats keeps its last size.
			ServiceClient.Message<JSONObject> message = client.get(context.getString(R.string.authentication__storageusage));
			long totalSpace = message.getPayload().getLong("totalSpace");
			long availableSpace = message.getPayload().getLong("availableSpace");
			long cloudAreaSize = message.getPayload().getLong("cloudAreaSize");
			long backupAreaSize = message.getPayload().getLong("backupAreaSize");
			long trashAreaSize = message.getPayload().getLong("trashbinAreaSize");
			JSONArray deviceSizes = message.getPayload().getJSONArray("deviceSizes");
			HashMap<String, Long> sizes = new HashMap<String, Long>();
			for (int i = 0; i < deviceSizes.length(); i++) {
				JSONObject current = deviceSizes.getJSONObject(i);
				sizes.put(current.getString("name"), current.getLong("size"));
			}
			return new StorageInfo(totalSpace, availableSpace, cloudAreaSize, backupAreaSize, sizes, trashAreaSize);
		} catch (JSONException e) {
			info = StorageInfo.invalid();
		} catch (ServiceClient.WebServiceException e) {			
			info = StorageInfo.invalid();		
		}

		return info;
	}
	
	@Override
	public String shareTokenFor(String path)throws JSONException, ServiceClient.WebServiceException{
		// The share URL resource is a format string taking the path; the post has no body, and
		// JSON or service errors reach the caller.
		String url = context.getString(R.string.sharing_baseurl, path);
		
		ServiceClient.Message<JSONObject> output = client.post(url, null);
		
		return output.getPayload().getString("url");
		
	}

	@Override
	public Account getAccount() {
		return account;
	}

	@Override
	public void setAccount(Account account) {
		this.account = account;
	}
	
}
