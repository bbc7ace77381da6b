/*
 * Immutable wrapper around a playlist id string; toString returns the bare id.
 */
package com.galrilor.util;

/**
 * The id of a video playlist, as the playlist feed names it.
 */
public class PlaylistId {

	private final String mId;

	public PlaylistId(String pId) {
		mId = pId;
	}

	public String getId() {
		return mId;
	}

	@Override
	public String toString() {
		return mId;
	}
}
