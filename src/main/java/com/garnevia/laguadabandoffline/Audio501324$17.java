package com.garnevia.laguadabandoffline;

final class Audio501324$17 implements TrackInfoCallback
{
	Audio501324$17(Audio501324 audio, AudioItem audioItem)
	  {
	    this.owner = audio;
	    this.item = audioItem;
	  }

	  final AudioItem item;
	  final Audio501324 owner;

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    // Dialog 3 always closes before dialog 2 opens, whether or not any track info came back.
	    this.owner.removeDialog(3);
	    Audio501324.clearTrackInfo(this.owner);
	    this.owner.trackInfoTitle = this.item.title;
	    // A null result still opens the dialog, with artist, album and year set to "" so no
	    // earlier values remain.
	    if (trackInfo != null)
	    {
	      this.owner.trackInfoArtist = trackInfo.artist;
	      this.owner.trackInfoAlbum = trackInfo.album;
	      this.owner.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      this.owner.trackInfoArtist = "";
	      this.owner.trackInfoAlbum = "";
	      this.owner.trackInfoYear = "";
	    }
	    this.owner.trackInfoShoutcast = "";
	    this.owner.trackInfoDescription = this.item.description;
	    Audio501324.refreshTrackInfo(this.owner);
	    this.owner.trackInfoReady = true;
	    Audio501324.resetTrackInfoView(this.owner);
	    this.owner.showDialog(2);
	  }
}
