package com.garnevia.laguadabandoffline;

/**
 * What loads audio cache files for a screen; the screen forgets it when the binding goes.
 */
public interface AudioLoadTask {
}
