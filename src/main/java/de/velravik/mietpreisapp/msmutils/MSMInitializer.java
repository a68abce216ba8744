/*
 * Brings up the MSM map API for a given data folder and passes the outcome to an IInitResult.
 * startInitMSM creates the ApiHelper with this instance if none exists, then lays out the folders,
 * sets the VNR and PNR server values and starts initialization. Success and failure are reported
 * later through onApiInitialized and onApiInitError. On an error the API is uninitialized before
 * the caller is told. Of the other listener callbacks, only onApiLicenseError does anything.
 */
package de.velravik.mietpreisapp.msmutils;

import android.content.Context;
import android.view.MotionEvent;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.msm.Api;
import de.velravik.android.msm.Licence;
import de.velravik.android.msm.enums.ApiError;

import java.io.File;

public class MSMInitializer implements ApiListener{

    public interface IInitResult{
        public void onApiInitialized();
        public void onApiInitError( ApiError error, String errorMsg);
    }

    private IInitResult resultListener = null;

    private String dataFolder= "";
    private String vnr = "";
    private String pnr = "";

    public MSMInitializer(String dataFolder, String vnr, String pnr, IInitResult resultListener){
        this.resultListener = resultListener;
        this.vnr = vnr;
        this.pnr =pnr;
        this.dataFolder = dataFolder;
    }

    public void startInitMSM( Context context){
        // An existing helper is kept as it is, so this instance is handed to ApiHelper only when
        // the helper is created here.
        if( ApiHelper.Instance() == null ){
            ApiHelper.createApiHelper( context, this );
        }
        try{
            apiInit( dataFolder, vnr, pnr);
        }catch (RuntimeException e) {
            uninitMSM();
            resultListener.onApiInitError(ApiError.WRONG_PATH, "MSM data is not installed in " + dataFolder);
        }
    }

    private void apiInit( String dataBaseDirectory, String vnr, String pnr ) {

        // All paths hang off dataBaseDirectory. For example, "/x/msm" gives "/x/msm/data",
        // "/x/msm/res/" (with a trailing slash) and "/x/msm/mapservices.xml".
        String dataPath = dataBaseDirectory + "/data";
        String resourcePath = dataBaseDirectory + "/res/";
        String mapservicexml = dataBaseDirectory + "/mapservices.xml";
        String appPath = dataBaseDirectory;
        // Es wird ein Userordner und Tempordner angelegt
        String tempPath = dataBaseDirectory + "/temp";
        String osUserDataPath = dataBaseDirectory + "/user";
        // Only the temp and user folders are created here, and mkdirs also creates any missing
        // parents. The data and resource folders must already exist.
        new File( tempPath ).mkdirs();
        new File( osUserDataPath ).mkdirs();

        ApiHelper.initPaths( appPath, dataPath, resourcePath, osUserDataPath, tempPath, mapservicexml );
        Api.setServerValue("VNR", vnr);
        Api.setServerValue("PNR", pnr);

        // Runs only after the paths and both server values are set, because initialize reads the
        // state set above.
        ApiHelper.Instance().initialize( true );
    }

    public void uninitMSM(){
        ApiHelper.Instance().uninitialize();
    }

    @Override
    public void onApiInitialized() {
        if ( resultListener != null ){
            resultListener.onApiInitialized();
        }
    }

    @Override
    public void onApiInitError(ApiError err, String description) {
        // Uninitializes first, so the listener is notified only after the API has been shut down.
        uninitMSM();
        if ( resultListener != null ){
            resultListener.onApiInitError(err, description);
        }
    }

    @Override
    public void onApiUninitialized() {
    }

    @Override
    public void onApiLicenseError( ApiError error) {
        // The value returned by getLastError is discarded.
        Licence.getLastError();
    }

    @Override
    public void onApiLicenseChanged() {
    }

    @Override
    public void onApiNativeException(ApiException exception) {
    }

    @Override
    public void onMapviewCreated() {

    }

    @Override
    public void onMapTouchEvent( MotionEvent event ) {
    }

    @Override
    public void onMapLongPressEvent( float x, float y) {
    }

    @Override
    public void onMapSingleTapEvent( float x, float y) {
    }
}
