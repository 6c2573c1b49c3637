/*
 * Checks that the first interceptor on the REST client's template adds the logged-in user's id,
 * token and sign-in strategy as X-EVSALIX headers. The test sets a user and a strategy on the
 * SessionManager_ instance. It runs the interceptor on a hand-made GET request, with an execution
 * that only returns an empty 200 response, and then reads the headers back from that request.
 */
package com.evsalix.rest;

import static org.junit.Assert.assertEquals;

import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@RunWith(RobolectricTestRunner.class)
public class RestClientHeadersTest {

    @Test
    public void requestOfLoggedInUserCarriesUserIdTokenAndStrategy() throws Exception {
        SessionManager_ session = SessionManager_.getInstance_(RuntimeEnvironment.getApplication());
        // The JSON keys "_id" and "authentication_token" fill the user fields that the interceptor
        // turns into the user id and token headers.
        session.setUser(new Gson().fromJson("{\"_id\":\"u1\",\"authentication_token\":\"tok\"}", User.class));
        session.setStrategy("facebook");

        // The interceptor that RestClientProxy puts on the client's template.
        ClientHttpRequestInterceptor interceptor = RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication())
                .getClient().getRestTemplate().getInterceptors().get(0);
        // The request always returns this one HttpHeaders object, so whatever the interceptor adds
        // through getHeaders() can be read here afterwards.
        final HttpHeaders headers = new HttpHeaders();
        HttpRequest request = new HttpRequest() {
            public HttpMethod getMethod() { return HttpMethod.GET; }
            public URI getURI() { return URI.create("http://127.0.0.1/menu.json"); }
            public HttpHeaders getHeaders() { return headers; }
        };
        // The execution ignores the request it is given and answers an empty 200, so only the
        // interceptor's own changes to the request are under test.
        interceptor.intercept(request, new byte[0], new ClientHttpRequestExecution() {
            public ClientHttpResponse execute(HttpRequest r, byte[] body) {
                return new ClientHttpResponse() {
                    public HttpStatus getStatusCode() { return HttpStatus.OK; }
                    public int getRawStatusCode() { return 200; }
                    public String getStatusText() { return "OK"; }
                    public void close() { }
                    public InputStream getBody() { return new ByteArrayInputStream(new byte[0]); }
                    public HttpHeaders getHeaders() { return new HttpHeaders(); }
                };
            }
        });

        assertEquals("u1", headers.getFirst("X-EVSALIX-USERID"));
        assertEquals("tok", headers.getFirst("X-EVSALIX-TOKEN"));
        assertEquals("facebook", headers.getFirst("X-EVSALIX-STRATEGY"));
        session.logout();
    }
}
