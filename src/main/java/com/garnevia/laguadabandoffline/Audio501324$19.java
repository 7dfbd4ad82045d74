package com.garnevia.laguadabandoffline;

import android.widget.Toast;

final class Audio501324$19 implements Runnable
{
	final Audio501324 owner;

	Audio501324$19(Audio501324 audio)
	  {
	    this.owner = audio;
	  }

	  public final void run()
	  {
	    this.owner.removeDialog(3);
	    // Duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	  }
}
