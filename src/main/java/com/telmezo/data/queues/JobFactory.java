package com.telmezo.data.queues;

import com.telmezo.data.api.ApiToken;
import com.telmezo.data.models.User;
import com.telmezo.data.queues.jobs.Job;

import org.json.JSONObject;

/**
 * Rebuilds a stored job from its name, user, token and payload; null for an unknown name.
 */
public interface JobFactory {
    Job create(String name, User user, ApiToken token, JSONObject payload);
}
