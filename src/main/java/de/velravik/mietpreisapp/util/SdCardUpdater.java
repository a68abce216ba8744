package de.velravik.mietpreisapp.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *
 * Hilfsklasse für Dateizugriffe auf dem externen Speicher.
 *
 */
public class SdCardUpdater {

    /**
     * <p>
     * Schreibt das Ressourcen-/Datenverzeichnis und entpackt es in den Dateisystempfad, von dem die
     * MapTrip-App Daten lesen kann
     *
     * @return Erfolg des Extrahierungsversuchs
     */
    public static boolean doDataResourceUpdate(AssetManager assets, String targetDir, Context context) {

        // Benötigte Dateiverzeichnispfade
        String maptripDataPath = targetDir + "/";
        // If the target already contains a res subtree, entries are extracted under res/ instead
        // of directly under targetDir.
        File resGeocoderDir = new File(maptripDataPath + "/res/data/mapset/data/routing_geocoder");
        if (resGeocoderDir.isDirectory()) {
            maptripDataPath += "/res/";
        }

        // Erstmal diese Pfade zur Sicherheit löschen
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_fast.txt");
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_slow.txt");
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_pedestrian.txt");
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_womo.txt");
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_caravan.txt");
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_bike.txt");
        FileUtils.deleteFile(maptripDataPath + "/data/mapset/data/routing_geocoder/types_truck.txt");

        boolean failed = false;
        BufferedOutputStream bufout = null;
        try (ZipInputStream zis = new ZipInputStream(assets.open("data.zip"))) {

            ZipEntry current;
            byte data[] = new byte[1024];

            while ((current = zis.getNextEntry()) != null) {

                final String curName = maptripDataPath + current.getName();

                // Ordner? ...so erstellen...
                if (current.isDirectory()) {
                    // immer versuchen anzulegen; es ist egal, wenn der schon existiert
                    createDirectory(curName);
                    continue;
                }

                // Entries with a known size of zero are skipped, so empty files are never created;
                // size -1 (unknown) still gets extracted.
                if (current.getSize() == 0) {
                    // Ordner sind erkannt, hier sollte nichts mehr sein.
                    continue;
                }

                // ok, anscheinend eine Datei. Ordner für Datei vorher anlegen.
                createDirectory(curName.substring(0, curName.lastIndexOf("/")));

                FileOutputStream fout = new FileOutputStream(curName);
                bufout = new BufferedOutputStream(fout);

                int read;
                // zis.read returns -1 at the end of the current entry, not the end of the archive.
                while ((read = zis.read(data)) != -1) {
                    bufout.write(data, 0, read);
                }

                zis.closeEntry();
                bufout.close();
                fout.close();

            } // while
        } catch (IOException ioe) {
            // Any IO error aborts the remaining entries; files already written stay in place.
            failed = true;
        } finally {
            // Closes the file of an entry whose extraction failed.
            StreamUtils.closeStream(bufout);
        }

        // alles erledigt
        return !failed;
    }

    /**
     * Erzeugt einen Ordner (inklusive fehlender übergeordneter Ordner) mit angegebenem Namen
     */
    private static void createDirectory(String folder) {
        File fileFolder = new File(folder);
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }
    }


    /**
     * Interface für eine nach dem externen Daten-Kopieren auszuführenden optionalen Arbeit.
     */
    public interface IOnDataExtracted {
        void onDataExtracted();

    }

    public static void startDataResourceUpdate(final AssetManager assets, final String targetDir, final Context context, final IOnDataExtracted listener) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doDataResourceUpdate(assets, targetDir, context);
                // Called on the worker thread regardless of success, since the update result is
                // discarded.
                listener.onDataExtracted();
            }
        };

        // Runs off the calling thread; the listener must switch threads itself before touching UI.
        new Thread(runnable).start();
    }

}
