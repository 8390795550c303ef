/*
 * Presenter that shows an authenticated version of the logged user's accept-latest-terms URL in a
 * WebView and watches page loads for the done URL. onViewCreated binds the view, installs the
 * watcher and asks UserManager for the authenticated URL, which is loaded on the main thread. When
 * a page under the www base URL plus DONE_PATH starts, the user is synced once. The URL
 * subscription is disposed in onDestroyView.
 */
package com.telmezo.custom.tos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telmezo.custom.Application;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.User;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;

import javax.inject.Inject;

import io.reactivex.disposables.Disposable;

/**
 * Shows the user's accept-latest-terms page signed in. The page's flow ends on the www done URL;
 * then the user is synced, and AcceptTosUpdateActivity closes once the terms are no longer due.
 */
public class AcceptTosUpdatePresenter extends Presenter {

    /**
     * Where the web flow lands once the terms are accepted (under the www base URL).
     */
    private static final String DONE_PATH = "/terms/accepted";

    @Inject UserManager _userManager;
    @Inject CustomAppConfig _appConfig;

    @BindView(R.id.tos_webview) WebView _webview;

    private Disposable _subscription;
    private boolean _done;

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Injection has to come first, because onViewCreated uses _userManager and the watcher
        // uses _appConfig.
        Application.injector().inject(this);
    }

    @Override
    public void onViewCreated(BaseActivity activity, View view, Bundle savedInstanceState) {
        super.onViewCreated(activity, view, savedInstanceState);
        ButterKnife.bind(this, view);

        // The watcher is set before any URL is loaded, so even the first page start is checked.
        _webview.setWebViewClient(new DoneWatcher());

        User user = _userManager.getLoggedUser();
        // With no logged user or no terms URL, the WebView stays empty and nothing is synced.
        if (user == null || user.getAcceptLatestTosUrl() == null) {
            return;
        }

        _subscription = _userManager.getAuthenticatedUrl(user.getAcceptLatestTosUrl())
            .observeOn(RxSchedulers.mainThread())
            .subscribeWith(new DefaultObserver<String>() {
                @Override
                protected void _onNext(String url) {
                    _webview.loadUrl(url);
                }
            });
    }

    @Override
    public void onDestroyView(BaseActivity activity) {
        if (_subscription != null) {
            // Disposing drops a pending URL, so it isn't loaded into a view that has been
            // destroyed.
            _subscription.dispose();
            _subscription = null;
        }

        super.onDestroyView(activity);
    }

    private class DoneWatcher extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // This is a prefix match, so the base URL plus "/terms/accepted?x=1" also counts.
            // _done keeps reloads or redirects of that page from syncing again, and since it is
            // never reset, one presenter syncs at most once.
            if (!_done && url.startsWith(_appConfig.getWwwBaseUrl() + DONE_PATH)) {
                _done = true;
                _userManager.syncUser();
            }
        }
    }
}
