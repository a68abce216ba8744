package de.velravik.android.api.extension;

import de.velravik.android.msm.BaseTask;
import de.velravik.android.msm.DataSet;
import de.velravik.android.msm.Task;
import de.velravik.android.msm.TaskListener;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.android.msm.enums.UpdateState;

/**
 * Registers itself for all DataSet tasks on construction. The single action field decides how
 * every finished task is reported.
 */
public class DataSetHelper implements TaskListener {
	private DataSetHelperListener listener;
	
	enum DataSetAction {
		CHECK,
		DOWNLOAD,
		INSTALL
	}
	
	/**
	 * Only the most recently started action is kept. A task that finishes after a later start call
	 * is reported under the newer action.
	 */
	private DataSetAction action = null;
	
	/**
	 * Creates a new Helper instance to manage the update query, download and install process
	 * @param l DataSetHelperListener to get feedback from the underlying workflow
	 */
	public DataSetHelper(DataSetHelperListener l) {
		listener = l;
		DataSet.registerTaskListener(this);
	}
	
	/**
	 * Starts the Update query process of all registered datasets of the Api
	 */
	public void startQuery() {
		action = DataSetAction.CHECK;
		Iterable<DataSet> it = DataSet.getAllDataSets();
		for(DataSet d : it) {
			d.checkForUpdate();
		}
	}
	
	/**
	 * Starts the dataset download process for all registered datasets of the Api
	 * dataset must have update state UpdateState.MANDATORY_UPDATE or UpdateState.REGULAR_UPDATE
	 */
	public void startDownload() {
		action = DataSetAction.DOWNLOAD;
		Iterable<DataSet> it = DataSet.getAllDataSets();
		// If no dataset iterable is returned, no download starts.
		if(it != null) {
			for (DataSet d : it) {
				UpdateState u = d.getUpdateState();
				// Only datasets with a mandatory or regular update are loaded; all others are
				// skipped.
				if(u == UpdateState.MANDATORY_UPDATE || u == UpdateState.REGULAR_UPDATE) {
					d.loadUpdate();
				}
			}
		}
	}
	
	/**
	 * Starts the dataset installation process of all registered datasets in the Api
	 */
	public void startInstall() {
		action = DataSetAction.INSTALL;
		Iterable<DataSet> it = DataSet.getAllDataSets();
		// installUpdate is called on every dataset, whatever its update state.
		for(DataSet d : it) {
			d.installUpdate();
		}
	}

	@Override
	public void taskProgress(BaseTask task) {
		if(task != null) {
			if(listener != null)
				listener.progress(task.getProgress());
		}
	}

	@Override
	public void taskFinished(BaseTask task) {
		@SuppressWarnings("unchecked")
		Task<DataSet> t = (Task<DataSet>)task;
		if(t != null) {
			DataSet ds = t.getResult();
			ApiError err = t.getReturnValue();
			// A task without a result dataset, or one finishing before any start call, produces no
			// callback.
			if(ds != null) {
				if(action != null) {
					if(action == DataSetAction.CHECK) {
						if(listener != null)
							listener.queryReady(ds);
						// After queryReady, updateReady fires as well, but only for a mandatory or
						// regular update.
						UpdateState u = ds.getUpdateState();
						if(u == UpdateState.MANDATORY_UPDATE || u == UpdateState.REGULAR_UPDATE) {
							if(listener != null)
								listener.updateReady(ds);
						}
					}
					else if(action == DataSetAction.DOWNLOAD) {
						// A download that does not end with ApiError.OK produces no callback at
						// all.
						if(listener != null && err == ApiError.OK)
							listener.installReady(ds);
					}
					else if(action == DataSetAction.INSTALL) {
						// An install always ends in exactly one of installFinished or
						// installError.
						if(listener != null && err == ApiError.OK)
							listener.installFinished(ds);
						else if(listener != null)
							listener.installError(ds);
					}
				}
			}
		}
	}
}
