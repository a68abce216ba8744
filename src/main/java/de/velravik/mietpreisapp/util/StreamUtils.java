package de.velravik.mietpreisapp.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hilfsklasse für das Arbeiten mit IO Streams.
 */
public class StreamUtils {

    /** Puffergröße. */
    public static final int IO_BUFFER_SIZE = 8 * 1024;


    /**
     * Verbindet Eingabe- mit Ausgabestrom
     *
     * @param in  Quelle
     * @param out Ziel
     * @return die Anzahl der übertragenen Daten
     * @throws IOException bei erkanntem Fehler
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int transferred = 0;

        int read = -1;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // An int count overflows for streams above 2 GiB.
            transferred += read;
        }
        return transferred;
    }

    /**
     * Schließt einen Stream sicher (auch, wenn er null ist)
     */
    public static void closeStream(Closeable stream) {
        // Null is accepted so callers can close in finally without checking whether the stream was
        // ever opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
