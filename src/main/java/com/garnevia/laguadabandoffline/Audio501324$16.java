package com.garnevia.laguadabandoffline;

final class Audio501324$16 implements StreamInfoTask.TrackCallback {
	final Audio501324 owner;

	Audio501324$16(Audio501324 audio, AudioItem audioitem) {
		this.owner = audio;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onResult(LoadResult result) {
		Audio501324.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 keep their message as lastErrorHtml; every other status code is
		// ignored.
		if (code == -3 || code == -1)
			owner.lastErrorHtml = message;
	}
}
