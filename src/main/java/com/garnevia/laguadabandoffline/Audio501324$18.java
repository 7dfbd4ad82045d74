package com.garnevia.laguadabandoffline;

final class Audio501324$18 implements Runnable
{
	final Audio501324 owner;
	final AudioItem item;
  Audio501324$18(Audio501324 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  /**
   * Shows only the item's own title and description. Unlike the callback path, resetTrackInfoView
   * runs before the fields are filled and before trackInfoReady is set.
   */
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio501324.clearTrackInfo(this.owner);
    Audio501324.resetTrackInfoView(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio501324.refreshTrackInfo(this.owner);
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
