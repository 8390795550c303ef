package com.telmezo.data.managers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.ApiToken;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.AuthInvalidationEvent;
import com.telmezo.data.events.AuthStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.LoggedUserUpdatedEvent;
import com.telmezo.data.events.PushNotificationReceivedEvent;
import com.telmezo.data.events.UserBlockStateChangeEvent;
import com.telmezo.data.models.AuthSSO;
import com.telmezo.data.models.PushNotification;
import com.telmezo.data.models.User;
import com.telmezo.data.repositories.UserRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.ObjectUtil;
import com.telmezo.data.util.Pair;
import com.telmezo.data.util.SerializationUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User manager is a component that manages the state of the logged user.
 * It handles user authentication/logout flow, keeps the logged user up-to-date
 * with fresh data from server and hold the reference to the current user object.
 */
public class UserManager {
    
    // Logger
    static final Logger LOGGER = LoggerFactory.getLogger(UserManager.class);

    // Useful time constants
    private static final long WEEK = TimeUnit.DAYS.toMillis(7);
    
    // Dependencies
    private final UserRepository _repository;
    final EventBus _bus;
    private final ApiClient _api;
    final SharedPreferences _preferences;
    
    // State
    private ApiToken _apiToken;
    /**
     * Null whenever no user is logged in. Replaced only by authentication, sync or logout.
     */
    User _loggedUser;
    private long _lastSync;

    /**
     * Setup a new User manager user and try to restore eventual previously saved state
     * from shared preferences.
     */
    @SuppressLint("CheckResult")
    public UserManager(UserRepository repository, EventBus bus, ApiClient api, SharedPreferences preferences) {
        
        // Inject dependencies
        _repository = repository;
        // Saved state is restored and the API client is configured before any bus subscription
        // exists, so the handlers below never see a half-initialised manager.
        _bus = bus;
        _api = api;
        _preferences = preferences;
        
        // If we have a stored authentication token let's try to use it
        _apiToken = (ApiToken)SerializationUtil.deserializeBase64(_preferences.getString("spApiToken", null));
        // User and token are restored independently; if either key is missing or fails to
        // deserialize, isUserLogged() is false until the next successful authentication. These
        // keys must match the ones written in HandleAuthResult and HandleUserUpdate and removed in
        // logout().
        _loggedUser = (User)SerializationUtil.deserializeBase64(_preferences.getString("spLoggedUserV2", null));
        // A missing timestamp defaults to 0, so the first app resume after this constructor always
        // passes the one-week check in HandleAppStateChange and triggers a sync, provided a user
        // is logged in.
        _lastSync = _preferences.getLong("spLoggedUserLastSync", 0);
        
        // Setup the initial client based on the authentication token
        _api.setApiToken(_apiToken);

        // Add a global subscriber on bus for handling the user authentication invalidation.
        // If the user auth token is invalid this event will be triggered and in that case we're
        // going to perform a logout action to allow the user to sign-in again
        _bus.queue(EventQueues.AUTH_INVALIDATION)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAuthInvalidation());
        
        // Push notifications are handled on the main thread
        _bus.queue(EventQueues.PUSH_NOTIFICATION_RECEIVE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePushNotification());
        
        // App state change manages app resume event
        _bus.queue(EventQueues.APP_STATE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandleAppStateChange());
    }
    
    /**
     * Return user OAuth token
     */
    public ApiToken getApiToken() {
        return _apiToken;
    }
    
    /**
     * Return logged user instance
     */
    public User getLoggedUser() {
        return _loggedUser;
    }
    
    /**
     * Return logged user ID
     */
    public int getLoggedUserId() {
        // 0 means no logged user, so callers cannot tell that apart from a real user with ID 0.
        return (_loggedUser != null) ? _loggedUser.getUserId() : 0;
    }
    
    /**
     * Check if an user has already been logged in
     */
    public boolean isUserLogged() {
        // If logged user changes we are also changing the authentication token
        // so we're sure that if either is null user is not logged.
        return _apiToken != null && _loggedUser != null;
    }
    
    /**
     * Keeps the user fresh syncing last data from remote repository.
     * After synced, user will be cached locally.
     * 
     * If called when user is NOT logged results in a no-op.
     */
    public void syncUser() {
        
        // Sync process can be done ONLY if user is logged in 
        if (!isUserLogged()) {
            // No request is made, so nothing is published on LOGGED_USER_UPDATE.
            return;
        }
        
        // Start the sync process
        _repository.getMe(_apiToken)
                   .subscribeOn(RxSchedulers.io())
                   .observeOn(RxSchedulers.mainThread())
                   .subscribe(new HandleUserUpdate());
    }

    /**
     * Authenticate an user with given credentials (email/password).
     * Method is asynchronous and return no response but status change is advertised
     * via event bus.
     */
    public void authenticateWithCredentials(String email, String password) {
        
        // Advertise authentication start via event bus
        _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.authStart(AuthStateChangeEvent.Channel.CREDENTIALS));
        
        // Handle auth token
        _repository.authenticateWithCredentials(email, password)
                   .flatMap(new MergeWithMe())
                   .subscribeOn(RxSchedulers.io())
                   .observeOn(RxSchedulers.mainThread())
                   .subscribe(new HandleAuthResult(AuthStateChangeEvent.Channel.CREDENTIALS));
    }

    /**
     * Authenticate an user with given facebook token.
     * Method is asynchronous and return no response but status change is advertised
     * via event bus.
     */
    public void authenticateWithFacebook(String token, boolean allowSignup) {

        // Advertise authentication start via event bus
        _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.authStart(AuthStateChangeEvent.Channel.FACEBOOK));

        // Handle auth token
        _repository.authenticateWithFacebook(token, allowSignup)
                   .flatMap(new MergeWithMe())
                   .subscribeOn(RxSchedulers.io())
                   .observeOn(RxSchedulers.mainThread())
                   .subscribe(new HandleAuthResult(AuthStateChangeEvent.Channel.FACEBOOK));
    }
    
    /**
     * Twitter sign-in follows the same flow as the other channels: a start event, then the token
     * merged with /me, then exactly one success or failure event.
     */
    public void authenticateWithTwitter(String token, String userId, boolean allowSignup) {

        // Advertise authentication start via event bus
        _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.authStart(AuthStateChangeEvent.Channel.TWITTER));

        // Handle auth token
        _repository.authenticateWithTwitter(token, userId, allowSignup)
                .flatMap(new MergeWithMe())
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new HandleAuthResult(AuthStateChangeEvent.Channel.TWITTER));
    }
    

    /**
     * Register a new user asking for an authentication token for given credentials.
     * Method is asynchronous and return no response but status change is advertised
     * via event bus.
     */
    public void authenticateWithSignup(String email, String username, String password) {

        // Advertise authentication start via event bus
        _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.authStart(AuthStateChangeEvent.Channel.SIGNUP));

        // Handle auth token
        _repository.authenticateWithSignup(email, username, password)
                   .flatMap(new MergeWithMe())
                   .subscribeOn(RxSchedulers.io())
                   .observeOn(RxSchedulers.mainThread())
                   .subscribe(new HandleAuthResult(AuthStateChangeEvent.Channel.SIGNUP));
    }
    
    /**
     * Unset current logged user and his authentication status.
     * If called when user is NOT logged results in a no-op  
     */
    public void logout() {
        
        // Logout can be done ONLY if user is logged in
        if (!isUserLogged()) {
            return;
        }
        
        // Save user into a local var before cleaning up state
        User loggedUser = _loggedUser;
        
        // Cleanup the user and it's authentication tokens
        _loggedUser = null;
        // Token and user are cleared together, so isUserLogged() turns false and later syncUser()
        // and logout() calls do nothing.
        _apiToken = null;
        _lastSync = 0;
        
        // Remove from preferences store
        _preferences.edit()
                    .remove("spApiToken")
                    .remove("spLoggedUserV2")
                    .remove("spLoggedUserLastSync")
                    .apply();
        
        // We need also to cleanup lower level clients
        _api.setApiToken(null);
        
        // Notify outside we cleaned up user data
        _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.logout(loggedUser));
    }

    /**
     * Block given user. 
     */
    public void blockUser(final User user) {

        // Blocking can be done ONLY if user is logged in
        if (!isUserLogged()) {
            LOGGER.warn("Unable to block user. No user signed in yet.");
            return;
        }
        
        // The blocking event is sent before the request. There is no observeOn, so the blocked and
        // blockFailure events are published from the io scheduler, not from the main thread.
        _bus.publish(EventQueues.USER_BLOCK_STATE_CHANGE, UserBlockStateChangeEvent.blocking(user));

        _repository.blockUser(getLoggedUser(), user)
                   .subscribeOn(RxSchedulers.io())
                   .subscribe(new DefaultObserver<Void>() {
            @Override
            protected void _onCompleted() {
                _bus.publish(EventQueues.USER_BLOCK_STATE_CHANGE, UserBlockStateChangeEvent.blocked(user));
            }

            @Override
            protected void _onError(Throwable e) {
                _bus.publish(EventQueues.USER_BLOCK_STATE_CHANGE, UserBlockStateChangeEvent.blockFailure(user));
            }
        });
    }
    
    /**
     * Massage given URL to inject also user authentication token generated via remote API.
     */
    public Observable<String> getAuthenticatedUrl(String url) {

        // Only the user is checked, not the token. When nobody is signed in, the caller gets the
        // original URL back unchanged rather than an error.
        if (getLoggedUser() == null) {
            LOGGER.warn("Unable to authentiate url. No user signed in yet");
            return Observable.just(url);
        }

        // On success the result is the SSO login URL returned by the server, not the URL passed
        // in.
        return _repository.authenticateUrl(url)
                          .subscribeOn(RxSchedulers.io())
                          .map(new Function<AuthSSO, String>() {
                              @Override
                              public String apply(AuthSSO authSSO) {
                                  return authSSO.getLoginUrl();
                              } 
                          });
    }

    /**
     * Handle auth token response and store auth token and logged user.
     * Note that we need to call explicitly /me endpoint to load the related user.
     */
    private class HandleAuthResult extends DefaultObserver<Pair<User, ApiToken>> {
        
        private final AuthStateChangeEvent.Channel _channel;
        
        public HandleAuthResult(AuthStateChangeEvent.Channel channel) {
            _channel = channel;
        }

        /**
         * State is stored first, then persisted, then the client is switched. The event is
         * published last, so listeners already see isUserLogged() true and an API client that uses
         * the new token.
         */
        @Override
        protected void _onNext(Pair<User, ApiToken> output) {
            
            // Set the logged user and the API token
            _loggedUser = output.first;
            _apiToken = output.second;
            // Uses the same main-thread scheduler clock that HandleAppStateChange compares
            // against.
            _lastSync = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS);
            
            // Store into preferences store
            _preferences.edit()
                        .putString("spLoggedUserV2", SerializationUtil.serializeBase64(output.first))
                        .putString("spApiToken", SerializationUtil.serializeBase64(output.second))
                        .putLong("spLoggedUserLastSync", _lastSync)
                        .apply();
            
            // We need also to setup lower level clients
            _api.setApiToken(output.second);
            
            // Notify outside the user has been authenticated
            LOGGER.info("OAuth success for channel " + _channel);
            _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.authSuccess(output.first, output.second, _channel));
        }

        @Override
        protected void _onError(Throwable err) {
            // Any previously logged user and token stay as they were; a failed attempt never
            // clears existing state.
            LOGGER.error("OAuth failed for channel " + _channel + ": " + err.getMessage());
            _bus.publish(EventQueues.AUTH_STATUS_CHANGE, AuthStateChangeEvent.authFailure(_channel, err));
        }
    }
    
    /**
     * Take the fresh OAuth token retrieved via local/remote API and 
     * gather also the related user via /me/ end-point.
     * Returns a pair of both objects.
     */
    private class MergeWithMe implements Function<ApiToken, Observable<Pair<User, ApiToken>>> {

        @Override
        public Observable<Pair<User, ApiToken>> apply(final ApiToken apiToken) {
            
            // Return a pair that contains the user and its token
            return _repository.getMe(apiToken).map(new Function<User, Pair<User, ApiToken>>() {
                @Override
                public Pair<User, ApiToken> apply(User user) {
                    return new Pair<>(user, apiToken);
                }
            });
        }
    }
    
    /**
     * Handle user update coming from remote API and store into persistent storage.
     */
    private class HandleUserUpdate extends DefaultObserver<User> {
        
        @Override
        protected void _onNext(User user) {
            
            // Update the user reference
            _loggedUser = user;
            // Only the user and the sync time change; the token from the original authentication
            // is kept.
            _lastSync = RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS);
            
            // Store updated user into preferences
            _preferences.edit()
                .putString("spLoggedUserV2", SerializationUtil.serializeBase64(user))
                .putLong("spLoggedUserLastSync", _lastSync)
                .apply();
            
            // Notify all clients that an updated user has been retrieved
            _bus.publish(EventQueues.LOGGED_USER_UPDATE, LoggedUserUpdatedEvent.create(user));
        }
    }

    /**
     * Handle a push notification that may be relevant for user status. 
     */
    private class HandlePushNotification extends DefaultConsumer<PushNotificationReceivedEvent> {

        @Override
        protected void _accept(PushNotificationReceivedEvent event) {

            // Scan all the notifications and apply
            for (PushNotification data : event.getNotifications()) {

                // User profile changed, update logged user version
                if (data.getAction().equals(PushNotification.Action.SYNC) && 
                        ObjectUtil.safeEquals(data.getWhatFromData(), "user")) {
                
                    // There is no break, so every matching notification in one event starts its
                    // own getMe request. Nothing happens when the user is logged out.
                    syncUser();
                }
            }
        }
    }
    
    /**
     * Handle app state changes and based on given state perform tasks or no-operations.
     */
    private class HandleAppStateChange extends DefaultConsumer<AppStateChangeEvent> {
        @Override
        protected void _accept(AppStateChangeEvent event) {
            
            // If app is going to foreground and latest data sync is older then 1 week
            // we can schedule a sync to get latest user profile 
            if (event.becameActive() && RxSchedulers.mainThread().now(TimeUnit.MILLISECONDS) >= _lastSync + WEEK) {
                // WEEK is 604,800,000 ms. If the last sync was at time T, a resume before T +
                // 604,800,000 does not sync, and one at or after that time does.
                syncUser();
            }
        }
    }
    
    /**
     * Handle authentication invalidation. This event can happen for instance because token
     * is no longer valid and user need to re-sign-in. In such case we perform a logout.
     */
    private class HandleAuthInvalidation extends DefaultConsumer<AuthInvalidationEvent> {
        @Override
        protected void _accept(AuthInvalidationEvent event) {
            LOGGER.warn("Authentication has been invalidated. Logout user now");
            // logout() does nothing when already logged out, so repeated invalidation events
            // publish only one logout event.
            logout();
        }
    }
}
