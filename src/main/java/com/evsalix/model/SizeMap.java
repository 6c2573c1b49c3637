/*
 * Holds one Size per jpg field; absent entries stay null.
 */
package com.evsalix.model;

public class SizeMap {
	public Size jpg160;
	public Size jpg320;
	public Size jpg640;
	public Size jpg768;
	public Size jpg1280;
}
