/*
 * Runs DataSetHelper through query, download and install against the running app, with an updates
 * folder next to data as the source. The test builds a newer copy of Mietpreis, copies Adressen
 * unchanged, and records each listener callback as text in order. Callbacks come from background
 * work, so each phase is started and then awaited with AppDriver.waitFor. The expected lists fix
 * both the order of the callbacks and which data set each one names.
 */
package de.velravik.android.api.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.velravik.android.msm.DataSet;
import de.velravik.mietpreisapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataSetHelperTest {

    /** Query, download and install of the running app's data sets, with <app path>/updates/ as the update server. */
    @Test
    public void updatesTheDataSetThatHasANewerCopy() throws Exception {
        AppDriver app = AppDriver.start();
        File data = new File(app.activity.getFilesDir(), "data");
        File updates = new File(app.activity.getFilesDir(), "updates");
        updates.mkdirs();
        // The newer copy differs in its version line and in the Altstadt price (15.40 to 16.40),
        // so the installed file can be told apart by its content.
        String newer = new String(Files.readAllBytes(new File(data, "Mietpreis").toPath()), StandardCharsets.UTF_8)
                .replace("#version 1", "#version 2").replace("Altstadt;15.40", "Altstadt;16.40");
        Files.write(new File(updates, "Mietpreis").toPath(), newer.getBytes(StandardCharsets.UTF_8));
        // Adressen is copied unchanged, with the same version, and the query reports no update for
        // it.
        Files.copy(new File(data, "Adressen").toPath(), new File(updates, "Adressen").toPath());

        // Thread-safe, since the callbacks may come from threads other than the test's.
        final List<String> calls = new CopyOnWriteArrayList<>();
        DataSetHelper helper = new DataSetHelper(new DataSetHelperListener() {
            @Override public void progress(double progress) { }
            @Override public void installError(DataSet ds) { calls.add("installError " + name(ds)); }
            @Override public void queryReady(DataSet ds) { calls.add("queryReady " + name(ds)); }
            @Override public void updateReady(DataSet ds) { calls.add("updateReady " + name(ds)); }
            @Override public void installReady(DataSet ds) { calls.add("installReady " + name(ds)); }
            @Override public void installFinished(DataSet ds) { calls.add("installFinished " + name(ds)); }
        });

        helper.startQuery();
        // Three calls are expected: both data sets are found, and only Mietpreis has an update.
        AppDriver.waitFor("the query", () -> calls.size() >= 3);
        assertEquals(List.of("queryReady Adressen", "queryReady Mietpreis", "updateReady Mietpreis"), calls);

        calls.clear();
        helper.startDownload();
        AppDriver.waitFor("the download", () -> calls.size() >= 1);
        // Waits a little more after the first callback, so that any further callback would show in
        // the list before it is checked.
        AppDriver.settle();
        assertEquals(List.of("installReady Mietpreis"), calls);
        // The download lands in the API's temp path, under the data set's name.
        assertTrue(new File(ApiHelper.getTempPath(), "Mietpreis").isFile());

        calls.clear();
        helper.startInstall();
        AppDriver.waitFor("the install", () -> calls.size() >= 2);
        // Install reports an error for Adressen and completes Mietpreis, whose data file then
        // holds the newer content.
        assertEquals(List.of("installError Adressen", "installFinished Mietpreis"), calls);
        assertEquals(newer, new String(Files.readAllBytes(new File(data, "Mietpreis").toPath()), StandardCharsets.UTF_8));
    }

    /** The data sets in the order of their files in the map data folder: Adressen, Mietpreis. */
    private static String name(DataSet ds) {
        // Names a data set by its place in getAllDataSets, which the test assumes is Adressen then
        // Mietpreis; a set not in the list gives "?".
        int i = 0;
        for (DataSet d : DataSet.getAllDataSets()) {
            if (d == ds) {
                return new String[] {"Adressen", "Mietpreis"}[i];
            }
            i++;
        }
        return "?";
    }
}
