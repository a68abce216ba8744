/*
 * Callbacks for the data set check, download and install workflow, reporting progress, query
 * results, available updates and install outcomes.
 */
package de.velravik.android.api.extension;

import de.velravik.android.msm.DataSet;

public interface DataSetHelperListener {
	public abstract void progress(double progress);
	public abstract void installError(DataSet ds);
	public abstract void queryReady(DataSet ds);
	public abstract void updateReady(DataSet ds);
	public abstract void installReady(DataSet ds);
	public abstract void installFinished(DataSet ds);
}
