package de.velravik.mietpreisapp.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Sammlung von Helfermethoden für Datei-IO.
 */
public class FileUtils {
    /**
     * Liest Textdaten aus der Assetverwaltungs-Infrastruktur.
     *
     * @param c  Context, aus welchem Assets gelesen werden (z.B. Activity)
     * @param filename Name der Datei
     * @return gelesene Zeichenkette; null im Fehlerfall
     */
    public static String getAssetText(Context c, String filename) {
        // Declared outside try so the finally block can close it on both the success and failure
        // paths.
        BufferedReader in = null;
        try {

            AssetManager assetManager = c.getAssets();
            in = new BufferedReader(new InputStreamReader(assetManager.open(filename)));
            String str;
            StringBuilder buffer = new StringBuilder();
            while ((str = in.readLine()) != null) {
                // readLine strips line endings, so every line gets '\n' back, including a trailing
                // one the file may not have had.
                buffer.append(str).append('\n');
            }
            return buffer.toString();

        } catch (IOException e) {
            // Callers must handle null here, unlike getFileContent, which returns an empty string.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Liest eine Textdatei vom Speicher
     *
     * @param  r_szFileName Pfad/Name der Datei
     * @return gelesene Zeichenkette; leere Zeichenkette im Fehlerfall
     */
    public static String getFileContent(String r_szFileName) {

        // Empty string is both the result for an empty file and for any failure, so callers cannot
        // tell them apart.
        String aBuffer = "";
        BufferedReader myReader = null;

        try {
            File myFile = new File(r_szFileName);
            FileInputStream fIn = new FileInputStream(myFile);
            myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            String aDataRow = "";
            while ((aDataRow = myReader.readLine()) != null) {
                // String concatenation copies the whole buffer per line, which grows quadratically
                // for large files.
                aBuffer += aDataRow + "\n";
            }
            myReader.close();
        } catch (Exception e) {
            // Any partially read content is discarded so a failed read never returns a truncated
            // file.
            aBuffer = "";
        } finally {
            StreamUtils.closeStream(myReader);
        }

        return aBuffer;
    }

    /**
     * Löscht eine Datei vom Speicher
     *
     * @param r_szFileName Pfad/Name der Datei
     * @return true, wenn erfolgreich
     */
    public static boolean deleteFile(String r_szFileName) {
        File file = new File(r_szFileName);
        return file.delete();
    }

    /**
     * Löscht eine Datei im Speicher (bzw. stellt das sicher)
     *
     * @param file Pfad/Name der Datei
     * @return true, wenn erfolgreich
     */
    public static boolean deleteFile(File file) {
        // Stays false for null or nonexistent files, so a missing file reports failure.
        boolean ok = false;
        if (file != null && file.exists()) {
            // Renaming to a unique timestamped name first means a new file can be created under
            // the old name at once, even if the delete does not finish.
            File renamedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(renamedFile);
            ok = renamedFile.delete();
        }
        return ok;
    }

}
