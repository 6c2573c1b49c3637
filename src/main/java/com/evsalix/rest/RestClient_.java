/*
 * Implements the RestClient interface as a thin layer over one Spring RestTemplate, with each
 * request method mapping to exactly one HTTP call under a base URL built from a system property
 * plus "/v3". Each method builds a URL template, and may add a map of {placeholder} values or an
 * HttpEntity wrapping a request body, then calls exchange, which sends the request and converts
 * JSON through Gson into the requested type. Some methods return the whole ResponseEntity so the
 * caller can see status and headers; others unwrap it with getBody(). The template field is the
 * only state shared across calls.
 */
package com.evsalix.rest;

import android.content.Context;

import com.evsalix.model.Activities;
import com.evsalix.model.Channel;
import com.evsalix.model.ChannelsStoriesResponse;
import com.evsalix.model.DSMenu;
import com.evsalix.model.PhotoStreamResponse;
import com.evsalix.model.Story;
import com.evsalix.model.StoryStats;
import com.evsalix.model.Stream;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class RestClient_ implements RestClient
{
    /**
     * Every request goes through this one template, so replacing it through setRestTemplate
     * changes the converters and settings used by all later calls.
     */
    private RestTemplate restTemplate;
    private String rootUrl = System.getProperty("evsalix.host", "https://beta-api.photoapp.example") + "/v3";

    public RestClient_(Context context)
    {
        restTemplate = new RestTemplate();
        // Clearing first removes RestTemplate's default converters, so Gson is the only one left:
        // request bodies are written as JSON and responses are read only as JSON.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(
                new GsonHttpMessageConverter());
    }

    public RestTemplate getRestTemplate()
    {
        return restTemplate;
    }

    /**
     * A template passed in here keeps its own converter list, so the Gson-only setup from the
     * constructor no longer applies unless the caller configured it the same way.
     */
    public void setRestTemplate(RestTemplate restTemplate)
    {
        this.restTemplate = restTemplate;
    }

    @Override
    public Activities getFollowingActivityStream()
    {
        // A null request entity sends no body and no extra headers. getBody() keeps only the
        // parsed Activities and drops status and headers, and it yields null if the response has
        // no body. Under RestTemplate's default error handler, a 4xx or 5xx status surfaces as an
        // exception rather than a return value.
        return restTemplate
                .exchange(rootUrl + "/you/activity_stream/following.json",
                        HttpMethod.GET, null, Activities.class).getBody();
    }

    @Override
    public ResponseEntity<UserStory[]> getUserStories(String userId, int page)
    {
        // The keys must match the {placeholders} in the template exactly, because exchange expands
        // each placeholder from this map and URL-encodes the value. For example, userId "42" and
        // page 2 give /users/42/user_stories.json?page=2.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("page", page);
        map.put("userId", userId);
        // Returns the full ResponseEntity, not just the array, so the caller can inspect status
        // and headers along with the UserStory[] body.
        return restTemplate.exchange(rootUrl
                + "/users/{userId}/user_stories.json?page={page}",
                HttpMethod.GET, null, UserStory[].class, map);
    }

    @Override
    public ResponseEntity<Channel[]> getChannels()
    {
        return restTemplate.exchange(rootUrl + "/channels.json", HttpMethod.GET,
                null, Channel[].class);
    }

    @Override
    public ResponseEntity<ChannelsStoriesResponse> getChannelsOrStories(String channelId, int page)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("page", page);
        map.put("channelId", channelId);
        // Uses the same path as getChannel but adds a page query value and decodes into
        // ChannelsStoriesResponse rather than Channel.
        return restTemplate.exchange(rootUrl
                        + "/channels/{channelId}.json?page={page}", HttpMethod.GET, null,
                ChannelsStoriesResponse.class, map);
    }

    @Override
    public Activities getNewsActivityStream()
    {
        return restTemplate.exchange(rootUrl + "/you/activity_stream/news.json",
                HttpMethod.GET, null, Activities.class).getBody();
    }

    @Override
    public Story getStory(String storyId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("storyId", storyId);
        return restTemplate.exchange(rootUrl + "/stories/{storyId}.json",
                HttpMethod.GET, null, Story.class, map).getBody();
    }

    @Override
    public ResponseEntity<LinkedTreeMap> getUploadUrl(String takeId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        // LinkedTreeMap is Gson's map type for a JSON object with no fixed class, so the caller
        // reads the response fields by key. The same pattern applies in getUploadUrlPicture, only
        // under /pictures instead of /takes.
        return restTemplate.exchange(rootUrl + "/takes/{takeId}/upload_url",
                HttpMethod.GET, null, LinkedTreeMap.class, map);
    }

    @Override
    public ResponseEntity<DSMenu> getMenu()
    {
        return restTemplate.exchange(rootUrl + "/menu.json", HttpMethod.GET,
                null, DSMenu.class);
    }

    @Override
    public Channel getChannel(String channelId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("channelId", channelId);
        // Unlike getChannelsOrStories, this sends no page value and unwraps the body into a single
        // Channel.
        return restTemplate.exchange(rootUrl + "/channels/{channelId}.json",
                HttpMethod.GET, null, Channel.class, map).getBody();
    }

    @Override
    public User getUser(String userId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        return restTemplate.exchange(rootUrl + "/users/{userId}",
                HttpMethod.GET, null, User.class, map).getBody();
    }

    @Override
    public ResponseEntity<LinkedTreeMap> getUploadUrlPicture(String takeId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        return restTemplate.exchange(rootUrl + "/pictures/{takeId}/upload_url",
                HttpMethod.GET, null, LinkedTreeMap.class, map);
    }

    @Override
    public ResponseEntity<HashMap> forgotPasswordCheckToken(String token)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("token", token);
        // A raw HashMap response type lets Gson decode whatever JSON object comes back into nested
        // maps and lists without a model class.
        return restTemplate.exchange(rootUrl + "/forgotpassword/{token}",
                HttpMethod.GET, null, HashMap.class, map);
    }

    @Override
    public ResponseEntity<PhotoStreamResponse> getPhotoStream(String storyid,
                                                              int limit, int page)
    {
        // The template mixes fixed query values (fields and format) with expanded ones, and the
        // key "storyid" is lowercase to match its placeholder. For example, storyid "7", limit 20
        // and page 1 produce story_id=7&...&limit=20&page=1.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("limit", limit);
        map.put("page", page);
        map.put("storyid", storyid);
        return restTemplate
                .exchange(
                        rootUrl
                                + "/user_stories?story_id={storyid}&fields=user,story,take&limit={limit}&page={page}&format=pictures",
                        HttpMethod.GET, null, PhotoStreamResponse.class, map);
    }

    @Override
    public User authorizeUser()
    {
        // POST with no body and no headers added here, so anything the server needs beyond the URL
        // has to come from how the RestTemplate itself is configured.
        return restTemplate.exchange(rootUrl + "/oauth/authorize.json",
                HttpMethod.POST, null, User.class).getBody();
    }

    @Override
    public ResponseEntity<Object> updateSettings(HashMap bodyHash)
    {
        // An HttpEntity holding only a body carries no custom headers. Gson writes the HashMap as
        // a JSON object, and the response is read as Object, so the caller gets whatever generic
        // structure Gson builds.
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        return restTemplate.exchange(rootUrl + "/you/settings",
                HttpMethod.POST, entity, Object.class);
    }

    @Override
    public ResponseEntity<StoryStats> loveStory(String storyId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("storyId", storyId);
        // Mirrors unloveStory: both POST with no body and decode the response as StoryStats.
        return restTemplate.exchange(rootUrl + "/stories/{storyId}/love.json",
                HttpMethod.POST, null, StoryStats.class, map);
    }

    @Override
    public ResponseEntity<Object> followUser(String userId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        return restTemplate.exchange(rootUrl + "/users/{userId}/follow",
                HttpMethod.POST, null, Object.class, map);
    }

    @Override
    public User signIn(HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        return restTemplate.exchange(rootUrl + "/oauth/signin",
                HttpMethod.POST, entity, User.class).getBody();
    }

    @Override
    public Stream createStream(HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        return restTemplate.exchange(rootUrl + "/streams", HttpMethod.POST,
                entity, Stream.class).getBody();
    }

    @Override
    public ResponseEntity<HashMap> piuunoTake(String takeId, HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        // The take endpoints for piuuno, love and unlove all send a body along with the takeId
        // path value. Among the picture endpoints, only piuunoPicture sends a body; lovePicture
        // and unlovePicture send none.
        return restTemplate.exchange(rootUrl + "/takes/{takeId}/piuuno",
                HttpMethod.POST, entity, HashMap.class, map);
    }

    @Override
    public ResponseEntity<HashMap> userStoryToTheCloud(HashMap userStoryMap)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(userStoryMap);
        return restTemplate.exchange(rootUrl + "/user_stories",
                HttpMethod.POST, entity, HashMap.class);
    }

    @Override
    public User updateUser(User user)
    {
        // The User object is serialized through Gson from its fields, and the server's reply is
        // decoded into a new User instance that is returned.
        HttpEntity<User> entity = new HttpEntity<User>(user);
        return restTemplate.exchange(rootUrl + "/you/update", HttpMethod.POST,
                entity, User.class).getBody();
    }

    @Override
    public ResponseEntity<StoryStats> unloveStory(String storyId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("storyId", storyId);
        return restTemplate.exchange(rootUrl + "/stories/{storyId}/unlove.json",
                HttpMethod.POST, null, StoryStats.class, map);
    }

    @Override
    public ResponseEntity<Object> changePasswordWithoutToken(String userId,
                                                             HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        // Combines a path variable with a JSON body: the userId fills {userId}, while bodyHash is
        // sent as the request content.
        return restTemplate.exchange(rootUrl + "/users/{userId}/password",
                HttpMethod.POST, entity, Object.class, map);
    }

    @Override
    public ResponseEntity<Object> forgotPassword(HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        return restTemplate.exchange(rootUrl + "/forgotpassword.json",
                HttpMethod.POST, entity, Object.class);
    }

    @Override
    public User signUp(HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        return restTemplate.exchange(rootUrl + "/oauth/signup",
                HttpMethod.POST, entity, User.class).getBody();
    }

    @Override
    public ResponseEntity<HashMap> unlovePicture(String takeId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        return restTemplate.exchange(rootUrl + "/pictures/{takeId}/unlove",
                HttpMethod.POST, null, HashMap.class, map);
    }
    @Override
    public ResponseEntity<HashMap> registerDevice(HashMap device){
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(device);
        // Sends the device map as a JSON body and returns the raw map response with status and
        // headers.
        return  restTemplate.exchange(rootUrl + "/registerDevice.json", HttpMethod.POST,
                entity, HashMap.class);

    }

    @Override
    public ResponseEntity<HashMap> unloveTake(String takeId, HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        return restTemplate.exchange(rootUrl + "/takes/{takeId}/unlove",
                HttpMethod.POST, entity, HashMap.class, map);
    }

    @Override
    public ResponseEntity<HashMap> piuunoPicture(String takeId, HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        return restTemplate.exchange(rootUrl + "/pictures/{takeId}/piuuno",
                HttpMethod.POST, entity, HashMap.class, map);
    }

    @Override
    public ResponseEntity<Object> unfollowUser(String userId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        return restTemplate.exchange(rootUrl + "/users/{userId}/unfollow",
                HttpMethod.POST, null, Object.class, map);
    }

    @Override
    public ResponseEntity<Object> changePassword(String token, HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("token", token);
        // The token is a path segment here, so exchange URL-encodes it when expanding {token}.
        return restTemplate.exchange(rootUrl
                + "/forgotpassword/{token}/change_password", HttpMethod.POST,
                entity, Object.class, map);
    }

    @Override
    public ResponseEntity<HashMap> addIdentity(HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        return restTemplate.exchange(rootUrl + "/oauth/identities",
                HttpMethod.POST, entity, HashMap.class);
    }

    @Override
    public ResponseEntity<HashMap> lovePicture(String takeId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        return restTemplate.exchange(rootUrl + "/pictures/{takeId}/love",
                HttpMethod.POST, null, HashMap.class, map);
    }

    @Override
    public ResponseEntity<HashMap> loveTake(String takeId, HashMap bodyHash)
    {
        HttpEntity<HashMap> entity = new HttpEntity<HashMap>(bodyHash);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("takeId", takeId);
        return restTemplate.exchange(rootUrl + "/takes/{takeId}/love",
                HttpMethod.POST, entity, HashMap.class, map);
    }

    /**
     * Casting null to Class picks the exchange overload that takes a response type while giving it
     * none, so no response body is converted and the returned entity is thrown away. Error
     * statuses still propagate as exceptions from the template.
     */
    @Override
    public void removeIdentity()
    {
        // No response body is expected
        restTemplate.exchange(rootUrl + "/oauth/identities",
                HttpMethod.DELETE, null, (Class) null);
    }

    @Override
    public void deleteUserStoryFromCloud(String userStoryId)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userStoryId", userStoryId);
        // Uses the same pattern as removeIdentity, plus an expanded {userStoryId} path value;
        // nothing is returned to the caller.
        restTemplate.exchange(rootUrl + "/user_stories/{userStoryId}",
                HttpMethod.DELETE, null, (Class) null, map);
    }
}
