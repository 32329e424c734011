/*
 * Application singleton that counts launches and stores a feedback flag and the last news id in
 * one private SharedPreferences file. It also keeps the last loaded effects response in memory and
 * initializes Parse. onCreate sets the static instance first, so getInstance returns null until
 * the framework has created the application. Each accessor reopens the same preferences file and
 * writes with commit, which is synchronous.
 */
package de.solralor.fun;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import backend.model.MainEffectsResponse;
import backend.model.effect.Effect;

import com.parse.Parse;

import java.util.List;

public class P2FApplication extends Application {
	private static final String PREFERENCES_TAG = "photo2fun_preferences";
	private static final String LAUNCH_COUNTER = "launch_counter_key";
	private static final String IS_FEEDBACK_DONE = "is_feedback_done_key";
	private static final String VUKEE_NEWS_LAST_ID = "vukee_last_id_key";
	private static P2FApplication instance;
	/**
	 * Held only in memory: null until setEffectsResponse is called, and lost when the process
	 * ends.
	 */
	private MainEffectsResponse effectsResponse;

	public MainEffectsResponse getEffectsResponse() {
		return effectsResponse;
	}

	public void setEffectsResponse(MainEffectsResponse effectsResponse) {
		this.effectsResponse = effectsResponse;
	}

	public void onCreate() {
		super.onCreate();

		instance = this;

		SharedPreferences settings = instance.getSharedPreferences(PREFERENCES_TAG,
				Context.MODE_PRIVATE);
		int lauchCouter = settings.getInt(LAUNCH_COUNTER,0);
		SharedPreferences.Editor edit = settings.edit();
		// Pre-increment stores the new value, so the first launch reads 0 and writes 1.
		edit.putInt(LAUNCH_COUNTER, ++lauchCouter);
		edit.commit();

		String appId;
		// The same HD flag chooses both the Parse application id and the client key, so the two
		// always come from the same variant.
		if (getResources().getBoolean(R.bool.is_HD_version)) {
			appId = getString(R.string.parse_application_id_hd);
		} else {
			appId = getString(R.string.parse_application_id);
		}

		String clientKey;
		if (getResources().getBoolean(R.bool.is_HD_version)) {
			clientKey = getString(R.string.parse_client_key_hd);
		} else {
			clientKey = getString(R.string.parse_client_key);
		}
		
		// Runs once per process, at application start.
		Parse.initialize(this, appId, clientKey);
	}

	public static P2FApplication getInstance() {
		return instance;
	}
	
	public int getLaunchCounter() {
		SharedPreferences settings = instance.getSharedPreferences(PREFERENCES_TAG,
				Context.MODE_PRIVATE);
		// Returns 0 if no launch count has been stored yet.
		return settings.getInt(LAUNCH_COUNTER,0);
	}
	
	public void setFeedbackDone(boolean isFeedbackDone) {
		SharedPreferences settings = instance.getSharedPreferences(PREFERENCES_TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(IS_FEEDBACK_DONE, isFeedbackDone);
		edit.commit();
	}
	
	public int getLastVukeeNewsId() {
		SharedPreferences settings = instance.getSharedPreferences(PREFERENCES_TAG,
				Context.MODE_PRIVATE);
		return settings.getInt(VUKEE_NEWS_LAST_ID,0);
	}
	
	public void setVukeeNewsId(int id) {
		SharedPreferences settings = instance.getSharedPreferences(PREFERENCES_TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(VUKEE_NEWS_LAST_ID, id);
		edit.commit();
	}
	
	public boolean isFeedbackDone() {
		SharedPreferences settings = instance.getSharedPreferences(PREFERENCES_TAG,
				Context.MODE_PRIVATE);
		return settings.getBoolean(IS_FEEDBACK_DONE,false);
	}
	
	/**
	 * Linear search by id: returns null when no response is loaded or nothing matches, and the
	 * first match wins if ids repeat.
	 */
	public Effect getEffectById(int id) {
		MainEffectsResponse effectsResponse = getEffectsResponse();
		
		if (effectsResponse != null) {
			List<Effect> effectList = effectsResponse.getEffects().getEffectsList();
			for (Effect effect : effectList) {
				if (effect.getId() == id) {
					return effect;
				}
			}
		}
		return null;
	}
}
