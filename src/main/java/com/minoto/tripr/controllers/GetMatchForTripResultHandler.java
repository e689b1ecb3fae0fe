package com.minoto.tripr.controllers;

import com.minoto.tripr.models.Match;

/**
 * Lets a GetMatchCallback stand in where a GetMatchForTripCallback is expected. The result goes to
 * Backend.onTripMatchResult.
 */
final class GetMatchForTripResultHandler implements Backend.GetMatchForTripCallback {

	private final Backend.GetMatchCallback callback;

	private GetMatchForTripResultHandler(Backend.GetMatchCallback callback) {
		this.callback = callback;
	}

	public static Backend.GetMatchForTripCallback create(Backend.GetMatchCallback callback) {
		return new GetMatchForTripResultHandler(callback);
	}

	@Override
	public void done(boolean success, Match match, String errMsg) {
		Backend.onTripMatchResult(callback, success, match, errMsg);
    }
}
