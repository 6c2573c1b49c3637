/*
 * Configures the RestClient's template after injection: the header interceptor goes on, and the
 * converters are replaced by one Gson converter with custom date handling. Callers then use
 * getClient for requests and setCustomHeaders for one-off headers. The interceptor calls the
 * static header builder on every request to get the common identification headers and, for a
 * logged-in user, the authentication headers.
 */
package com.evsalix.rest;

import android.os.Build;

import com.evsalix.Const;
import com.evsalix.model.SessionManager;
import com.evsalix.model.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@EBean
public class RestClientProxy {

	@RestService
	RestClient client;

	@Bean
	RestClientHeadersRequestInterceptor restClientHeadersRequestInterceptor;

	/**
	 * Needs the client and the interceptor injected first, since it reads the template from one
	 * and installs the other.
	 */
	@AfterInject
	void init() {


		RestTemplate restTemplate = client.getRestTemplate();

		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(restClientHeadersRequestInterceptor);
		restTemplate.setInterceptors(interceptors);

		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Dates use two fractional-second digits and a literal 'Z', so they are read and written in
		// UTC; a date in another ISO 8601 form is still read. Final, transient and static fields
		// are skipped in both directions.
		final DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.US);
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Both methods are synchronized because the one SimpleDateFormat is shared and that class
		// is not thread-safe; nullSafe maps JSON null to a null Date and back without calling
		// them.
		gsonBuilder.registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
			@Override
			public synchronized void write(JsonWriter out, Date date) throws IOException {
				out.value(utcDateFormat.format(date));
			}

			@Override
			public synchronized Date read(JsonReader in) throws IOException {
				String date = in.nextString();
				// This ParsePosition overload returns null instead of throwing when the text does
				// not match, which lets the fallback run.
				Date utcDate = utcDateFormat.parse(date, new ParsePosition(0));
				try {
					return utcDate != null ? utcDate : ISO8601Utils.parse(date, new ParsePosition(0));
				} catch (ParseException e) {
					// Text that fails both parsers surfaces as a JSON syntax error carrying the
					// offending string.
					throw new JsonSyntaxException(date, e);
				}
			}
		}.nullSafe()).excludeFieldsWithModifiers(
				Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
		Gson gson = gsonBuilder.create();
		GsonHttpMessageConverter gsonConverter = new GsonHttpMessageConverter();
		gsonConverter.setGson(gson);
		messageConverters.add(gsonConverter);
		
		// Replaces every default converter, so request and response bodies are handled only as
		// JSON through this Gson instance.
		restTemplate.setMessageConverters(messageConverters);

	}

	public RestClient getClient() {
		return client;
	}

	/**
	 * The interceptor clears these after one request, and since every proxy shares that
	 * interceptor, they go on the next request from any proxy.
	 */
	public void setCustomHeaders(HashMap<String, String> headers) {
		restClientHeadersRequestInterceptor.setHeaders(headers);
	}

	/**
	 * Builds a new map on each call, which matters because the interceptor empties the map while
	 * copying its entries onto the request.
	 */
	public static HashMap<String, String> getHttpEvsaLixHeaders(
			SessionManager sm) {

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("Connection", "Close");
		headers.put("X-EVSALIX-AUTHENTICITY", "YOUR_AUTHENTICITY_TOKEN");
		headers.put("X-EVSALIX-CLIENT", Const.EVSALIX_CLIENT);
		headers.put("X-EVSALIX-LANG", Locale.getDefault().getLanguage());
		String deviceString = "Android" + "/" + Build.VERSION.RELEASE + " ("
				+ Build.MANUFACTURER + "; " + Build.MODEL + ") " + Const.EVSALIX_CLIENT
				+ "/" + Const.APP_VERSION;
		headers.put("X-EVSALIX-DEVICE", deviceString);

		if (sm != null) {

			User user = sm.getUser();

			// User id, token and strategy are added together, and only when both id and token are
			// set; with no session manager or no user, only the general headers go out.
			if (user != null && user.getId() != null
					&& user.getAuthenticationToken() != null) {
				headers.put("X-EVSALIX-USERID", user.getId());
				headers.put("X-EVSALIX-TOKEN", user.getAuthenticationToken());
				headers.put("X-EVSALIX-STRATEGY", sm.getAuthStrategyHeader());
			}
		}

		return headers;
	}

}
