/*
 * Names four player states: START, PLAYING, STOPPED and PAUSE.
 */
package com.valberix.voicememos.enums;

public enum PlayerState {

    START, PLAYING, STOPPED, PAUSE;

}
