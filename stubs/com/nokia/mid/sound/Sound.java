// Stand-in for Nokia's com.nokia.mid.sound.Sound (Nokia UI API, not served by any registry):
// the phone's speaker, with no audio. It keeps the state the game reads: a tune played with
// loops 0 plays until stop; one played a set number of times has no length here and reads as stopped.
package com.nokia.mid.sound;

public class Sound {
	private boolean looping;
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loops) {
		looping = loops == 0;
		state = looping ? 0 : 1;
	}

	public void stop() {
		state = 1;
	}

	public void resume() {
		if (looping) {
			state = 0;
		}
	}

	/** 0 playing, 1 stopped. */
	public int getState() {
		return state;
	}
}
