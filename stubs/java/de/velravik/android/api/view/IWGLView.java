// Stand-in for the vendor map SDK's IWGLView (the base type of its GL drawing views); see README.md.
package de.velravik.android.api.view;

import android.content.Context;
import android.view.View;

/**
 * The view an IWGLViewHolder draws into. There is no EGL here: the view only tells its holder
 * when it has a surface (see IWGLTextureView).
 */
public abstract class IWGLView extends View {

	protected IWGLView(Context context) {
		super(context);
	}
}
