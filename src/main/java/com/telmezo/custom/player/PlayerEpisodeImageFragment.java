/*
 * Fragment that displays one episode's artwork: newInstance stores the Episode in the argument
 * bundle, onCreatePresenter reads it back to build a PlayerEpisodeImagePresenter, and onCreateView
 * inflates the player_episode_image layout.
 */
package com.telmezo.custom.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.common.Presenter;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.models.Episode;

public class PlayerEpisodeImageFragment extends BaseFragment {

    public static PlayerEpisodeImageFragment newInstance(Episode episode) {
        Bundle arguments = new Bundle();
        // The episode is passed as arguments rather than a field, so the same key must be read
        // back in onCreatePresenter.
        arguments.putSerializable("episode", episode);

        PlayerEpisodeImageFragment fragment = new PlayerEpisodeImageFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected Presenter onCreatePresenter() {
        Episode episode = (Episode) getArguments().getSerializable("episode");
        return new PlayerEpisodeImagePresenter(episode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Passing false leaves attaching the view to the parent for the fragment framework to do.
        return inflater.inflate(R.layout.player_episode_image, parent, false);
    }
}
