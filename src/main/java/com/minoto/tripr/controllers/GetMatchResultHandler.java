/*
 * Lets a GetMatchCallback stand in where a GetHometownMatchCallback is expected; done sends
 * success, match and errMsg unchanged, with the wrapped callback, to static
 * Backend.onHometownMatchResult.
 */
package com.minoto.tripr.controllers;

import com.minoto.tripr.models.Match;

final class GetMatchResultHandler implements Backend.GetHometownMatchCallback {

	private final Backend.GetMatchCallback callback;

	private GetMatchResultHandler(Backend.GetMatchCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns the interface type; the private constructor leaves this as the only way to build
	 * one.
	 */
	public static Backend.GetHometownMatchCallback create(Backend.GetMatchCallback callback) {
		return new GetMatchResultHandler(callback);
	}

	@Override
	public void done(boolean success, Match match, String errMsg) {
		Backend.onHometownMatchResult(callback, success, match, errMsg);
	}
}
