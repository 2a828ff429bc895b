/*
 * Holds no fields or methods, so instances carry no state.
 */
package com.valberix.voicememos.utils;

public class Preferences {

}
