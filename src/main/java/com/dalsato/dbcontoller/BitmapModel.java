/*
 * Mutable holder pairing a bitmap with a path string; neither is checked, so either may be null.
 */
package com.dalsato.dbcontoller;

import android.graphics.Bitmap;

public class BitmapModel {

	private Bitmap bmp;
	private String path;

	public Bitmap getBmp() {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
