/*
 * Drives the chat input form. Text sent with the button or the keyboard's send action is put in a
 * Bundle and passed through ensureLogin. It is posted to the episode only when onEnsureLoginResult
 * reports authorization with the matching request code. _updateFormInput shows one of three
 * states: the input field, the banned notice or the unverified notice. Event streams subscribed in
 * onViewCreated keep the ban flag, theme and form current, and they are disposed in onDestroyView.
 * Tapping the unverified notice fetches an authenticated verification URL and opens it.
 */
package com.telmezo.custom.player.chat;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.ToastHelper;
import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.events.UserApplicationDataUpdatedEvent;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.util.ActivityUtil;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.LoggedUserUpdatedEvent;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.managers.ChatManager;
import com.telmezo.data.managers.EpisodeManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.User;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.NotificationUtil;
import com.telmezo.data.util.StringUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

public class ChatFormPresenter extends Presenter {

    /**
     * Request code fixed when the class loads. It lets onEnsureLoginResult tell a send-message
     * login apart from other login requests.
     */
    private final static int LOGIN_FOR_SEND_MSG = ActivityUtil.nextRequestCode();

    @Inject CustomAppConfig _appConfig;
    @Inject DataManager _dataManager;
    @Inject ChatManager _chatManager;
    @Inject EpisodeManager _episodeManager;
    @Inject EventBus _bus;
    @Inject UserManager _userManager;
    @Inject NetworkService _network;

    /**
     * Holds the six event subscriptions made in onViewCreated; they are disposed together and the
     * field is nulled in onDestroyView.
     */
    private CompositeDisposable _subscription;
    /**
     * Request for the authenticated verification URL. It is kept apart from _subscription because
     * a tap starts it, not view creation, and onDestroyView disposes it too.
     */
    private Disposable _verifyAccountSubscription;

    @BindView(R.id.chat_toolbar) Toolbar _toolbar;
    @BindView(R.id.chat_send_message) EditText _textField;
    @BindView(R.id.chat_send_button) ImageButton _sendButton;
    @BindView(R.id.chat_status_banned) View _bannedView;
    @BindView(R.id.chat_status_unverified) View _unverifiedView;

    private final Episode _episode;
    /**
     * Set by realtime block and unblock events for the logged user and by an unauthorized send
     * failure. It takes priority over the unverified check in _updateFormInput.
     */
    private boolean _banned;

    public ChatFormPresenter(Episode episode) {
        _episode = episode;

        // Constructor injection means the managers are ready before onViewCreated runs.
        Application.injector().inject(this);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedState) {
        super.onViewCreated(activity, view, savedState);

        ButterKnife.bind(this, view);

        // A single listener serves the keyboard action, focus changes and the send button, so both
        // send paths go through the same _send.
        SendChatMessageListener listener = new SendChatMessageListener();

        _textField.setOnEditorActionListener(listener);
        _textField.setOnFocusChangeListener(listener);
        _sendButton.setOnClickListener(listener);

        // Applied before subscribing, so the views are themed and in the right state even if no
        // event ever arrives.
        _updateTheme();
        _updateFormInput();

        // Each stream is observed on the main thread because every handler touches views.
        _subscription = new CompositeDisposable(
                _bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleUserApplicationDataUpdated()),
                _chatManager.observeRealtimeBlockedUser()
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleBlockedUser(true)),
                _chatManager.observeRealtimeUnblockedUser()
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleBlockedUser(false)),
                _bus.queue(EventQueues.EPISODE_MESSAGE_SEND_STATE_CHANGE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleSendMessage()),
                _bus.queue(EventQueues.LOGGED_USER_UPDATE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleUpdatedUser()),
                _bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE)
                        .observeOn(RxSchedulers.mainThread())
                        .subscribe(new HandleEpisodeChanged())
        );
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        // The null checks make a second call, or a call before onViewCreated, do nothing.
        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }

        if (_verifyAccountSubscription != null) {
            _verifyAccountSubscription.dispose();
            _verifyAccountSubscription = null;
        }

        super.onDestroyView(activity);
    }

    private void _updateTheme() {
        UserApplication app = _dataManager.getApplication();

        ViewUtil.applyColor(getActivity(), app, _toolbar);
        ViewUtil.applyColor(getActivity(), app, _sendButton);
    }

    /**
     * Exactly one of the input pair, the banned notice and the unverified notice ends up visible.
     * A ban wins over being unverified. INVISIBLE keeps each hidden view's space in the layout.
     */
    private void _updateFormInput() {

        // Show a warning if we've been banned
        if (_banned) {
            _textField.setVisibility(View.INVISIBLE);
            _sendButton.setVisibility(View.INVISIBLE);
            _bannedView.setVisibility(View.VISIBLE);
            _unverifiedView.setVisibility(View.INVISIBLE);

            return;
        }

        // Show a warning if the user is unverified (if logged into the app)
        if (_userManager.getLoggedUser() != null && !_userManager.getLoggedUser().isVerified()) {
            _textField.setVisibility(View.INVISIBLE);
            _sendButton.setVisibility(View.INVISIBLE);
            _bannedView.setVisibility(View.INVISIBLE);
            _unverifiedView.setVisibility(View.VISIBLE);

            return;
        }

        _textField.setVisibility(View.VISIBLE);
        _sendButton.setVisibility(View.VISIBLE);
        _bannedView.setVisibility(View.INVISIBLE);
        _unverifiedView.setVisibility(View.INVISIBLE);
    }

    @OnClick(R.id.chat_status_unverified)
    void onVerifyUserClick(View view) {
        // Builds the verification page URL from the app config. UserManager then turns it into an
        // authenticated URL, which is opened in _onNext.
        String verificationUrl = NavigationHelper
                .generateTelmezoWebUrl(getActivity(), _appConfig, "/account/verification")
                .toString();

        _verifyAccountSubscription = _userManager.getAuthenticatedUrl(verificationUrl)
                .observeOn(RxSchedulers.mainThread())
                .subscribeWith(new DefaultObserver<String>() {

                    @Override
                    protected void _onNext(String url) {
                        NavigationHelper.openUrl(getActivity(), url);
                    }

                    @Override
                    protected void _onError(Throwable t) {
                        // On failure the user gets a retry notice, worded differently when
                        // airplane mode is on.
                        if (_network.isAirplaneModeEnabled()) {
                            NotificationUtil.notify(getActivity(), R.string.action_retry_airplane);
                        } else {
                            NotificationUtil.notify(getActivity(), R.string.action_retry_details);
                        }
                    }
                });
    }

    @Override
    public void onEnsureLoginResult(int requestCode, Bundle args, boolean authorized, User user) {

        // Other request codes and refused logins are ignored. The posted text is the one _send
        // stored in the Bundle, not the field's current contents, and the field is cleared
        // afterward.
        if (requestCode == LOGIN_FOR_SEND_MSG && authorized) {
            String message = args.getString("message_to_send");

            _episodeManager.postMessage(_episode, message);

            _textField.setText("");
        }
    }

    private class HandleUserApplicationDataUpdated extends DefaultConsumer<UserApplicationDataUpdatedEvent> {

        @Override
        protected void _accept(UserApplicationDataUpdatedEvent event) {
            _updateTheme();
        }
    }

    private class HandleEpisodeChanged extends DefaultConsumer<PlaybackEpisodeChangeEvent> {

        @Override
        protected void _accept(PlaybackEpisodeChangeEvent event) {
            // Only informs the user; the form keeps posting to the episode it was constructed
            // with, since _episode is final.
            ToastHelper.displayInfo(
                    getActivity(),
                    getResources().getString(R.string.chat_info_episode_changed)
            );
        }
    }

    public class HandleSendMessage extends DefaultConsumer<EpisodeMessageSendStateChangeEvent> {

        @Override
        protected void _accept(EpisodeMessageSendStateChangeEvent event) {
            // Only a send failure flagged as unauthorized counts as a ban. Other failures and
            // other states leave the form unchanged.
            if (event.getState() == EpisodeMessageSendStateChangeEvent.State.SEND_FAILURE) {
                if (event.isUnauthorizedError()) {
                    _banned = true;
                    _updateFormInput();

                    return;
                }
            }
        }
    }

    private class HandleUpdatedUser extends DefaultConsumer<LoggedUserUpdatedEvent> {

        @Override
        protected void _accept(LoggedUserUpdatedEvent event) {
            // Re-evaluates the form on every logged-user update. For example, once the user
            // becomes verified, the input replaces the unverified notice.
            _updateFormInput();
        }
    }

    /**
     * One class serves both realtime streams: it is built with true for the blocked stream and
     * false for the unblocked one.
     */
    private class HandleBlockedUser extends DefaultConsumer<User> {

        private final boolean _blocked;

        public HandleBlockedUser(boolean blocked) {
            _blocked = blocked;
        }

        @Override
        protected void _accept(User user) {
            User loggedUser = _userManager.getLoggedUser();

            // Events about other users are ignored, and so is every event while nobody is logged
            // in.
            if (loggedUser == null || !loggedUser.equals(user)) {
                return;
            }

            _banned = _blocked;
            _updateFormInput();
        }
    }

    private class SendChatMessageListener implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Returning false for other editor actions leaves them unconsumed, so default handling
            // applies.
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                return false;
            }

            return _send(textView.getText().toString());
        }

        @Override
        public void onClick(View view) {
            _send(_textField.getText().toString());
        }

        @Override
        public void onFocusChange(View view, boolean focused) {
            // Ignore it
        }

        private boolean _send(String message) {
            // Empty input sends nothing, and from the keyboard the action stays unconsumed.
            if (StringUtil.isEmpty(message)) {
                return false;
            }

            Bundle args = new Bundle();
            args.putString("message_to_send", message);

            // Posting is deferred to the login flow and finished in onEnsureLoginResult. Returning
            // true marks the keyboard action as consumed.
            ensureLogin(LOGIN_FOR_SEND_MSG, args);

            return true;
        }
    }
}
