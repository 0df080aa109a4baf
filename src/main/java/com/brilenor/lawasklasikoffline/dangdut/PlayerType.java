package com.brilenor.lawasklasikoffline.dangdut;

/**
 * How the screens play audio; 0, the PLAYER_TYPE extra they send, is STREAM.
 */
public enum PlayerType {
	STREAM
}
