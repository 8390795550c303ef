/*
 * Dagger component over ContextModule, NetworkModule and ApplicationModule. Its @Singleton scope
 * matches the scoped providers, so each of them is built at most once per component instance and
 * then shared. Every inject method fills the @Inject fields of the object passed in, using
 * whatever the modules provide. Activities, fragments, services, presenters, adapters, a
 * notification module and a view each call the method for their own type.
 */
package com.telmezo.custom.dagger;

import com.telmezo.custom.Application;
import com.telmezo.custom.BackgroundFetchService;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.LoadingActivity;
import com.telmezo.custom.auth.AuthActivity;
import com.telmezo.custom.auth.AuthFacebookPresenter;
import com.telmezo.custom.auth.AuthFormPresenter;
import com.telmezo.custom.deeplink.DeeplinkActivity;
import com.telmezo.custom.expired.ExpiredActivity;
import com.telmezo.custom.main.MainActivity;
import com.telmezo.custom.main.MainEpisodesAdapter;
import com.telmezo.custom.main.MainEpisodesFragment;
import com.telmezo.custom.main.MainEpisodesPresenter;
import com.telmezo.custom.main.MainHeaderPresenter;
import com.telmezo.custom.main.MainInfoPresenter;
import com.telmezo.custom.main.MainPresenter;
import com.telmezo.custom.miniplayer.MiniPlayerPresenter;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.player.PlayerCarouselPresenter;
import com.telmezo.custom.player.PlayerControlsPresenter;
import com.telmezo.custom.player.PlayerEpisodeImagePresenter;
import com.telmezo.custom.player.chapters.EpisodeChapterAdapter;
import com.telmezo.custom.player.chapters.PlayerChaptersPresenter;
import com.telmezo.custom.player.chat.ChatActivity;
import com.telmezo.custom.player.chat.ChatFormPresenter;
import com.telmezo.custom.player.chat.ChatMessagesPresenter;
import com.telmezo.custom.fcm.FcmMessagingService;
import com.telmezo.custom.playback.PlaybackRemoteControlReceiver;
import com.telmezo.custom.system.SystemNotificationsService;
import com.telmezo.custom.system.modules.PlaybackSystemNotificationModule;
import com.telmezo.custom.tos.AcceptTosUpdateActivity;
import com.telmezo.custom.tos.AcceptTosUpdatePresenter;
import com.telmezo.custom.view.EpisodeItemView;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The app's object graph. Android creates activities, fragments, services and views itself, so
 * each of them asks for its dependencies through one of these methods.
 */
@Singleton
@Component(modules = {ContextModule.class, NetworkModule.class, ApplicationModule.class})
public interface ApplicationComponent {
    void inject(Application target);
    // Dagger injects the fields known to the declared parameter type, so an object passed as a
    // BaseActivity gets only BaseActivity's fields; subclasses with fields of their own, such as
    // MainActivity, need a method of their own.
    void inject(BaseActivity target);
    // Same rule for fragments: a subclass with its own @Inject fields needs its own method, as
    // MainEpisodesFragment has.
    void inject(BaseFragment target);
    void inject(LoadingActivity target);
    void inject(AuthActivity target);
    // Presenters are injected through their fields in the same way as the Android components
    // above.
    void inject(AuthFacebookPresenter target);
    void inject(AuthFormPresenter target);
    void inject(AcceptTosUpdatePresenter target);
    void inject(DeeplinkActivity target);
    void inject(ExpiredActivity target);
    void inject(MainActivity target);
    // Adapters such as this one get their fields through this method too.
    void inject(MainEpisodesAdapter target);
    void inject(MainEpisodesFragment target);
    void inject(MainEpisodesPresenter target);
    void inject(MainHeaderPresenter target);
    void inject(MainInfoPresenter target);
    void inject(MainPresenter target);
    void inject(MiniPlayerPresenter target);
    void inject(PlayerActivity target);
    void inject(PlayerControlsPresenter target);
    void inject(PlayerEpisodeImagePresenter target);
    void inject(EpisodeChapterAdapter target);
    void inject(PlayerCarouselPresenter target);
    void inject(PlayerChaptersPresenter target);
    void inject(ChatActivity target);
    void inject(ChatFormPresenter target);
    void inject(ChatMessagesPresenter target);
    // A non-Android class used by the notifications service, injected through its fields as well.
    void inject(PlaybackSystemNotificationModule target);
    void inject(SystemNotificationsService target);
    void inject(PlaybackRemoteControlReceiver target);
    void inject(FcmMessagingService target);
    void inject(BackgroundFetchService target);
    void inject(AcceptTosUpdateActivity target);
    // The one view in the list; it is injected through its fields like the rest.
    void inject(EpisodeItemView target);
}
