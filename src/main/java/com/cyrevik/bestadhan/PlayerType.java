/*
 * Declares a single player kind, STREAM, as an enum constant.
 */
package com.cyrevik.bestadhan;

enum PlayerType {
	STREAM
}
