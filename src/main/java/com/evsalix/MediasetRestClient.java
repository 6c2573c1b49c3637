/*
 * Declares the sign-in calls as an annotated interface with one method per endpoint. Each @Get
 * template's {name} slots are filled from the method parameters of the same name, and every reply
 * is read as a MediasetResponse through Gson. MediasetRestClient_ implements the calls.
 */
package com.evsalix;

import com.evsalix.model.MediasetResponse;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Mediaset's sign-in API. Every call is a GET on the root below (whose scheme and host the system
 * property "evsalix.host" replaces, see MediasetRestClient_) with its parameters in the query
 * string, and every reply is a JSON MediasetResponse:
 * <pre>
 * GET /Customer/rest/loginEmail?email=&amp;password=                    -> error_code, os_token
 * GET /Customer/rest/loginFacebook?fbToken=&amp;api_key=                -> error_code, os_token
 * GET /Customer/rest/loginTwitter?twToken=&amp;twTokenSecret=&amp;api_key=  -> error_code, os_token, tw_screen_name
 * GET /Customer/rest/getMediasetToken?osToken=                      -> error_code, token
 * GET /Customer/rest/getUserData?mediasetToken=                     -> error_code, email, password
 * GET /Customer/rest/rememberPassword?email=                        -> error_code, result ("OK...")
 * </pre>
 * os_token is a one-shot token that getMediasetToken trades for the Mediaset session token.
 * error_code: 0 ok, 3 unknown user or wrong password, 5 no Mediaset account yet.
 */
@Rest(rootUrl = "https://login.mediaset.example/Customer/rest", converters = {GsonHttpMessageConverter.class})
public interface MediasetRestClient {

	// Braces mark slots that are bound to the parameters by name. Spring URL-encodes the values
	// when it expands the template.
	@Get("/loginEmail?email={email}&password={password}")
	public MediasetResponse loginEmail(String email, String password);

	// The slot is named fbAppId but the query key sent is api_key. Slot names must match the
	// parameter names, not the query keys.
	@Get("/loginFacebook?fbToken={fbToken}&api_key={fbAppId}")
	public MediasetResponse loginFacebook(String fbToken, String fbAppId);

	@Get("/loginTwitter?twToken={twToken}&twTokenSecret={twTokenSecret}&api_key={twApiKey}")
	public MediasetResponse loginTwitter(String twToken, String twTokenSecret, String twApiKey);

	@Get("/getMediasetToken?osToken={osToken}")
	public MediasetResponse getMediasetToken(String osToken);

	@Get("/getUserData?mediasetToken={mediasetToken}")
	public MediasetResponse getUserData(String mediasetToken);

	@Get("/rememberPassword?email={email}")
	public MediasetResponse rememberPassword(String email);
}
