/*
 * Receives the bitmap of a screenshot asked for through getScreenshot.
 */
package de.velravik.android.api.view;

import android.graphics.Bitmap;

public interface IScreenTaken {

	public void newScreenshot(Bitmap bmp);
}
