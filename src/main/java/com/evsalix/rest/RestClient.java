/*
 * Declares the app's HTTP endpoints as interface methods, each bound by annotation to a GET, POST
 * or DELETE path under one root URL. Names in braces in a path or query are filled from the
 * parameters of the same name, and a map or model parameter with no matching placeholder is sent
 * as the JSON body. Bodies pass through Gson. Methods returning ResponseEntity also expose status
 * and headers, while the others return the decoded body or nothing. RestClientProxy reaches the
 * RestTemplate through the accessor pair to install its header interceptor and Gson setup.
 */
package com.evsalix.rest;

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

import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Rest(rootUrl = "https://beta-api.service.example/v3", converters = {GsonHttpMessageConverter.class})
public interface RestClient {

	// Every endpoint below runs through this template, so the interceptor and converter that
	// RestClientProxy.init sets on it apply to all of them.
	public RestTemplate getRestTemplate();
	// A template passed in here replaces the one RestClientProxy.init configured, so it carries
	// only its own interceptors and converters.
	public void setRestTemplate(RestTemplate restTemplate);

	// USER

	@Post("/oauth/authorize.json")
	public User authorizeUser();

	// Sends no body or path variable; the request holds only the headers the interceptor adds.
	@Delete("/oauth/identities")
	public void removeIdentity();

	@Post("/oauth/identities")
	public ResponseEntity<HashMap> addIdentity(HashMap addIdentityParams);

	@Post("/oauth/signin")
	public User signIn(HashMap loginParams);

	@Post("/oauth/signup")
	public User signUp(HashMap loginParams);

	// USERS

	@Get("/you/activity_stream/following.json")
	public Activities getFollowingActivityStream();

	@Get("/you/activity_stream/news.json")
	public Activities getNewsActivityStream();

	@Get("/users/{userId}")
	public User getUser(String userId);

	@Post("/you/settings")
	public ResponseEntity<Object> updateSettings(HashMap settings);

	// A POST here is watched by the interceptor, which reads X-EVSALIX-USERSTATE from the response
	// and broadcasts a state change.
	@Post("/you/update")
	public User updateUser(User user);

	@Post("/users/{userId}/follow")
	public ResponseEntity<Object> followUser(String userId);

	@Post("/users/{userId}/unfollow")
	public ResponseEntity<Object> unfollowUser(String userId);

	// page fills the query string, and the reply is decoded as a JSON array of user stories.
	@Get("/users/{userId}/user_stories.json?page={page}")
	public ResponseEntity<UserStory[]> getUserStories(String userId, int page);

	@Post("/users/{userId}/password")
	public ResponseEntity<Object> changePasswordWithoutToken(String userId, HashMap data);

	@Post("/registerDevice.json")
	public ResponseEntity<HashMap> registerDevice(HashMap params);
	@Post("/forgotpassword.json")
	public ResponseEntity<Object> forgotPassword(HashMap params);
	@Get("/forgotpassword/{token}")
	public ResponseEntity<HashMap> forgotPasswordCheckToken(String token);

	@Post("/forgotpassword/{token}/change_password")
	public ResponseEntity<Object> changePassword(String token, HashMap data);

	// STORIES

	@Get("/stories/{storyId}.json")
	public Story getStory(String storyId);

	// The interceptor also watches POSTs whose path ends in user_stories, so this call can store
	// and broadcast a new user state just as updateUser does.
	@Post("/user_stories")
	public ResponseEntity<HashMap> userStoryToTheCloud(HashMap userStoryParams);
	
	@Delete("/user_stories/{userStoryId}")
	public void deleteUserStoryFromCloud(String userStoryId);

	@Post("/stories/{storyId}/love.json")
	public ResponseEntity<StoryStats> loveStory(String storyId);

	@Post("/stories/{storyId}/unlove.json")
	public ResponseEntity<StoryStats> unloveStory(String storyId);

	// CHANNELS

	@Get("/channels/{channelId}.json")
	public Channel getChannel(String channelId);

	// Same resource as getChannel with a page query added; unlike most methods here it declares
	// RestClientException.
	@Get("/channels/{channelId}.json?page={page}")
	ResponseEntity<ChannelsStoriesResponse> getChannelsOrStories(String channelId, int page)
			throws RestClientException;

	@Get("/channels.json")
	public ResponseEntity<Channel[]> getChannels();

	@Get("/menu.json")
	public ResponseEntity<DSMenu> getMenu();

	// TAKES

	@Post("/takes/{takeId}/love")
	public ResponseEntity<HashMap> loveTake(String takeId, HashMap loveParams);

	// Unlike unlovePicture, the take variants send a parameter map as the body.
	@Post("/takes/{takeId}/unlove")
	public ResponseEntity<HashMap> unloveTake(String takeId, HashMap loveParams);

	// PICTURES

	@Post("/pictures/{takeId}/love")
	public ResponseEntity<HashMap> lovePicture(String takeId);

	@Post("/pictures/{takeId}/unlove")
	public ResponseEntity<HashMap> unlovePicture(String takeId);

	// STREAMS

	@Get("/user_stories?story_id={storyid}&fields=user,story,take&limit={limit}&page={page}&format=pictures")
	public ResponseEntity<PhotoStreamResponse> getPhotoStream(String storyid,
			int limit, int page);

	@Post("/streams")
	public Stream createStream(HashMap data);

	// UPLOAD URL

	@Get("/takes/{takeId}/upload_url")
	public ResponseEntity<LinkedTreeMap> getUploadUrl(String takeId);

	// LinkedTreeMap is the map type Gson builds for untyped JSON objects, so the URL has to be
	// read from it by key.
	@Get("/pictures/{takeId}/upload_url")
	public ResponseEntity<LinkedTreeMap> getUploadUrlPicture(String takeId);

	// PIUUNO

	@Post("/pictures/{takeId}/piuuno")
	public ResponseEntity<HashMap> piuunoPicture(String takeId, HashMap params);

	@Post("/takes/{takeId}/piuuno")
	public ResponseEntity<HashMap> piuunoTake(String takeId, HashMap params);

}
