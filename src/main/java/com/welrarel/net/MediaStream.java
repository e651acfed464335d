package com.welrarel.net;

/**
 * The audio loop of a call. holdCounter is odd while the call is held.
 */
public final class MediaStream {
	public int holdCounter;
}
