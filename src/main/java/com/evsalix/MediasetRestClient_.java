/*
 * Implements each sign-in call the same way. It puts the arguments in a map keyed by the template
 * slot names, calls RestTemplate.exchange as a GET with no request entity and MediasetResponse as
 * the target type, and returns the body. The root URL is fixed when the instance is constructed.
 * Every call blocks, so callers belong off the main thread.
 */
package com.evsalix;

import android.content.Context;

import com.evsalix.model.MediasetResponse;

import java.util.HashMap;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Every call goes through one RestTemplate with Gson as its only converter, so HTTP 4xx and 5xx
 * replies surface as exceptions.
 */
public final class MediasetRestClient_ implements MediasetRestClient
{
    private RestTemplate restTemplate;
    /**
     * The system property "evsalix.host" (e.g. "http://127.0.0.1:8123") replaces the scheme and
     * host; the path stays.
     */
    private String rootUrl = System.getProperty("evsalix.host", "https://login.mediaset.example") + "/Customer/rest";

    /**
     * The Context argument is not used.
     */
    public MediasetRestClient_(Context context)
    {
        restTemplate = new RestTemplate();
        // Removing the default converters before adding Gson means a reply Gson cannot read raises
        // RestClientException instead of being read by another converter.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(
                new GsonHttpMessageConverter());
    }

    @Override
    public MediasetResponse loginEmail(String email, String password)
    {
        // Map keys must equal the {slots} in the URL; a missing key makes Spring throw
        // IllegalArgumentException during expansion.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("email", email);
        map.put("password", password);
        // A null entity sends no body and no extra headers. getBody() is null when the reply is
        // empty.
        return restTemplate.exchange(rootUrl + "/loginEmail?email={email}&password={password}",
                HttpMethod.GET, null, MediasetResponse.class, map).getBody();
    }

    @Override
    public MediasetResponse loginFacebook(String fbToken, String fbAppId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("fbToken", fbToken);
        // Keyed fbAppId to match the slot, although the query parameter sent is api_key.
        map.put("fbAppId", fbAppId);
        return restTemplate.exchange(rootUrl + "/loginFacebook?fbToken={fbToken}&api_key={fbAppId}",
                HttpMethod.GET, null, MediasetResponse.class, map).getBody();
    }

    @Override
    public MediasetResponse loginTwitter(String twToken, String twTokenSecret, String twApiKey)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("twToken", twToken);
        map.put("twTokenSecret", twTokenSecret);
        map.put("twApiKey", twApiKey);
        return restTemplate.exchange(rootUrl
                + "/loginTwitter?twToken={twToken}&twTokenSecret={twTokenSecret}&api_key={twApiKey}",
                HttpMethod.GET, null, MediasetResponse.class, map).getBody();
    }

    @Override
    public MediasetResponse getMediasetToken(String osToken)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("osToken", osToken);
        return restTemplate.exchange(rootUrl + "/getMediasetToken?osToken={osToken}",
                HttpMethod.GET, null, MediasetResponse.class, map).getBody();
    }

    @Override
    public MediasetResponse getUserData(String mediasetToken)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("mediasetToken", mediasetToken);
        return restTemplate.exchange(rootUrl + "/getUserData?mediasetToken={mediasetToken}",
                HttpMethod.GET, null, MediasetResponse.class, map).getBody();
    }

    @Override
    public MediasetResponse rememberPassword(String email)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("email", email);
        return restTemplate.exchange(rootUrl + "/rememberPassword?email={email}",
                HttpMethod.GET, null, MediasetResponse.class, map).getBody();
    }
}
