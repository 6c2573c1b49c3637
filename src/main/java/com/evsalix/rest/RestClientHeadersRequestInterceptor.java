package com.evsalix.rest;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evsalix.AppDelegate;
import com.evsalix.Utils;
import com.evsalix.model.SessionManager;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Rest client request interceptor. It sets headers
 * <p>
 * The interceptor sets the common 'X-EVSALIX-*' headers (authenticity, client,
 * language, device and, when a user is logged in, user id, token and strategy)
 * in every request so they don't need to be set every time they are needed.
 * Custom headers set through {@link #setHeaders(HashMap)} are applied to the
 * next request only.
 * <p>
 * After the response arrives, a change of the user state reported by the
 * server is stored and broadcast.
 */
@EBean(scope = EBean.Scope.Singleton)
class RestClientHeadersRequestInterceptor implements
		ClientHttpRequestInterceptor {

	/**
	 * The session is read on every request, so a login or logout shows up on the next call without
	 * rebuilding anything.
	 */
	@Bean
	SessionManager sessionManager;
	/**
	 * These one-shot headers are applied to the next request and then cleared. The field is shared
	 * by every user of this singleton, so a second setHeaders before a request replaces the first.
	 */
	public HashMap<String, String> headers = null;

	@SuppressWarnings("rawtypes")
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body,
			ClientHttpRequestExecution execution) throws IOException {

		// A fresh map is built on each call. Setting these entries overwrites any header of the
		// same name already on the request.
		HashMap<String, String> evsalixHeaders = RestClientProxy
				.getHttpEvsaLixHeaders(sessionManager);

		if (evsalixHeaders != null) {
			Iterator it = evsalixHeaders.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				request.getHeaders().set((String) pairs.getKey(),
						(String) pairs.getValue());
				it.remove(); // avoids a ConcurrentModificationException
			}

		}

		// Custom headers
		if (headers != null) {
			// Custom headers are applied after the common ones, so a custom header with the same
			// name wins.
			Iterator it = headers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				request.getHeaders().set((String) pairs.getKey(),
						(String) pairs.getValue());
				it.remove();
			}
			headers = null;
		}

		// intercept response 
		ClientHttpResponse response = execution.execute(request, body);
		
		// send a broadcast message if you changed state
		if(request.getMethod() == HttpMethod.POST
				&& (request.getURI().getPath().endsWith("user_stories")
					|| request.getURI().getPath().endsWith("you/update"))) {
			
			SessionManager_ sessionMngr = SessionManager_.getInstance_(AppDelegate.getContext());
			List<String> userStateValues = response.getHeaders().get("X-EVSALIX-USERSTATE");
			// Only the first value is used. A missing or empty header leaves newUserState null,
			// and nothing changes.
			String newUserState = (userStateValues != null && !userStateValues.isEmpty()) ? userStateValues.get(0) : null;
			User user = sessionMngr.getUser();			
			String oldUserState = user.getState();
			
			// The broadcast is sent only when a valid state differs from the stored one, so the
			// same state reported again sends nothing.
			if(Utils.isValidString(newUserState) && (oldUserState == null || !oldUserState.equals(newUserState)) && newUserState != null) {
				user.setState(newUserState);
				sessionMngr.setUser(user);
				
				// Receivers for "userStateChanged" get the old state, which may be null, and the
				// new one.
				Intent intent = new Intent("userStateChanged");
				intent.putExtra("oldState", oldUserState);
				intent.putExtra("newState", newUserState);

				LocalBroadcastManager.getInstance(AppDelegate.getContext()).sendBroadcast(intent);				
			}
		}

		return response;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
}
