/*
 * Declares an empty Constants class with no members.
 */
package com.sytarex.android.service;

public class Constants {
}
