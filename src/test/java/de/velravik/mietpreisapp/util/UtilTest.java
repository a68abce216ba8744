/*
 * Tests util helpers: SdCardUpdater unpacking the app data from an AssetManager into a target
 * folder, FileUtils reading and deleting, PolygonUtils area and centre of mass on a district from
 * the unpacked map data, the median-price comparator and PriceColorProvider's colour bands.
 * shipped reads expected files from src/main/mapdata relative to the working directory, so the
 * tests must run from the module folder. The polygon test unpacks the data, initialises Api on it
 * and uninitialises in finally, so later tests start without map data.
 */
package de.velravik.mietpreisapp.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import de.velravik.android.api.Position;
import de.velravik.android.msm.Api;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.Point;
import de.velravik.android.msm.Polygon;
import de.velravik.android.msm.Selection;
import de.velravik.android.msm.enums.ApiError;
import de.velravik.mietpreisapp.R;
import de.velravik.mietpreisapp.database.Mietpreise;
import de.velravik.mietpreisapp.sorting.SortMietpreisByMediumAscending;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] shipped(String path) throws IOException {
        return Files.readAllBytes(new File("src/main/mapdata/" + path).toPath());
    }

    @Test
    public void sdCardUpdaterUnpacksTheAppData() throws IOException {
        File target = tmp.newFolder();
        // Each unpacked file must equal its shipped copy byte for byte.
        assertTrue(SdCardUpdater.doDataResourceUpdate(context.getAssets(), target.getPath(), context));
        for (String path : new String[] {"data/Mietpreis", "data/Adressen", "res/mapstyle.txt"}) {
            assertArrayEquals(path, shipped(path), Files.readAllBytes(new File(target, path).toPath()));
        }

        // a target with an old resource tree: the data goes under res/, old type files are removed
        File old = tmp.newFolder();
        // This nested folder is the old tree the test builds; types_fast.txt gets one byte so that
        // there is a real file whose removal can be checked.
        File geocoder = new File(old, "res/data/mapset/data/routing_geocoder");
        assertTrue(geocoder.mkdirs());
        File types = new File(geocoder, "types_fast.txt");
        Files.write(types.toPath(), new byte[] {1});
        assertTrue(SdCardUpdater.doDataResourceUpdate(context.getAssets(), old.getPath(), context));
        assertArrayEquals(shipped("data/Mietpreis"), Files.readAllBytes(new File(old, "res/data/Mietpreis").toPath()));
        // Both unpacked paths gain a res/ prefix, giving res/data/Mietpreis and
        // res/res/mapstyle.txt.
        assertTrue(new File(old, "res/res/mapstyle.txt").isFile());
        assertFalse(new File(old, "data").exists());
        assertFalse(types.exists());
    }

    @Test
    public void sdCardUpdaterSkipsEmptyEntriesAndFailsWithoutZip() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            ZipEntry empty = new ZipEntry("data/Leer");
            // A STORED entry needs its size, compressed size and CRC before putNextEntry; for zero
            // bytes all three are 0, the CRC-32 of empty data.
            empty.setMethod(ZipEntry.STORED);
            empty.setSize(0);
            empty.setCompressedSize(0);
            empty.setCrc(0);
            out.putNextEntry(empty);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("data/Voll"));
            out.write("9,30".getBytes());
            out.closeEntry();
        }
        // an asset package holding only assets/data.zip
        File apk = tmp.newFile("assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/data.zip"));
            out.write(zip.toByteArray());
            out.closeEntry();
        }
        // This manager sees only the built package, so its data.zip holds just Leer and Voll.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());

        File target = tmp.newFolder();
        assertTrue(SdCardUpdater.doDataResourceUpdate(assets, target.getPath(), context));
        assertEquals("9,30", new String(Files.readAllBytes(new File(target, "data/Voll").toPath())));
        // The zero-length entry produces no file, while the one with content is written as is.
        assertFalse(new File(target, "data/Leer").exists());

        // An AssetManager with no asset path offers no data.zip, and the update reports false.
        assertFalse(SdCardUpdater.doDataResourceUpdate(new AssetManager(), tmp.newFolder().getPath(), context));
    }

    @Test
    public void fileUtilsMissingAndPresentFiles() throws IOException {
        assertNull(FileUtils.getAssetText(context, "missing.txt"));
        File file = tmp.newFile();
        Files.write(file.toPath(), "a\r\nb".getBytes());
        // "a\r\nb" reads back as "a\nb\n": line endings are normalised and every line, the last
        // one too, ends with \n; a missing file gives "" while a missing asset gives null.
        assertEquals("a\nb\n", FileUtils.getFileContent(file.getPath()));
        assertEquals("", FileUtils.getFileContent(tmp.getRoot() + "/missing.txt"));

        assertTrue(FileUtils.deleteFile(file));
        assertFalse(file.exists());
        // Deleting succeeds once; a second delete and a null file both return false.
        assertFalse(FileUtils.deleteFile(file));
        assertFalse(FileUtils.deleteFile((File) null));
    }

    @Test
    public void polygonAreaAndCentroidOfAltstadt() throws IOException {
        File data = tmp.newFolder();
        assertTrue(SdCardUpdater.doDataResourceUpdate(context.getAssets(), data.getPath(), context));
        // The unpacked data/ and res/ folders are passed to Api.init, with an empty third
        // argument.
        assertEquals(ApiError.OK, Api.init(data + "/data", data + "/res", ""));
        try {
            // all districts: a selection around the map centre with a radius covering the town
            Position centre = Mapviewer.getFrameCoordFromGeoCoord(Mapviewer.getCenterPoint());
            Polygon altstadt = null;
            // With a radius of 1000000 around the centre every district is selected; the loop
            // keeps the last polygon whose OT is Altstadt.
            for (Polygon p : Selection.selectFromMap(centre, 1000000, "Mietpreis").getSelectetObjects("*")) {
                if (p.getAttributeAsString("OT").equals("Altstadt")) altstadt = p;
            }

            // Altstadt is a rectangle x0..x3 by y1..y2 with a tab x1..x2 by y0..y1 below it
            long[] x = coords(altstadt, true), y = coords(altstadt, false);
            // Example: for x = {0,10,20,30} and y = {0,5,15}, as coords returns them (four
            // distinct x, three distinct y), the rectangle gives 30*10 = 300 and the tab 10*5 =
            // 50, an area of 350.
            double big = (double) (x[3] - x[0]) * (y[2] - y[1]);
            double tab = (double) (x[2] - x[1]) * (y[1] - y[0]);
            assertEquals(big + tab, PolygonUtils.calcPolygonArea(altstadt), 0.5);
            Point c = PolygonUtils.polygonCenterOfMass(altstadt);
            // The centre of mass is the area-weighted mean of the two rectangles' centres; with
            // the numbers above x = (300*30 + 50*30)/2/350 = 15 and y = (300*20 + 50*5)/2/350 ≈
            // 8.93, checked within one unit.
            assertEquals((big * (x[0] + x[3]) + tab * (x[1] + x[2])) / 2 / (big + tab), c.getXCoord(), 1.0);
            assertEquals((big * (y[1] + y[2]) + tab * (y[0] + y[1])) / 2 / (big + tab), c.getYCoord(), 1.0);
        } finally {
            Api.uninitialize();
        }
    }

    /** The polygon's distinct x (or y) coordinates, ascending. */
    private static long[] coords(Polygon polygon, boolean xs) {
        // A TreeSet drops repeated coordinates and sorts them, so index 0 is the smallest.
        TreeSet<Long> values = new TreeSet<>();
        for (Point p : polygon.getPoints()) {
            values.add(xs ? p.getXCoord() : p.getYCoord());
        }
        return values.stream().mapToLong(Long::longValue).toArray();
    }

    @Test
    public void sortByMedianAscendingKeepsNearEqualInOrder() {
        List<Mietpreise> list = new ArrayList<>();
        for (double price : new double[] {9.3, 5.70000001, 15.4, 5.7, 5.7000003}) {
            Mietpreise m = new Mietpreise();
            m.setPriceMed(price);
            list.add(m);
        }
        List<Mietpreise> sorted = new ArrayList<>(list);
        // List.sort is stable, so items the comparator calls equal keep their list order:
        // 5.70000001 stays before 5.7, while 5.7000003, 3e-7 away, sorts after both.
        sorted.sort(new SortMietpreisByMediumAscending());
        // 5.70000001 and 5.7 count as equal and keep their order; 5.7000003 does not
        assertEquals(List.of(list.get(1), list.get(3), list.get(4), list.get(0), list.get(2)), sorted);
    }

    @Test
    public void priceColorBandsAndBackgrounds() {
        // Each bound belongs to the lower band: 6 is very low, 6.01 low, and so on up to 14 high
        // and 14.01 very high.
        double[] prices = {6, 6.01, 8, 8.01, 10, 10.01, 14, 14.01};
        int[] colors = {R.color.MietpreisVeryLow, R.color.MietpreisLow, R.color.MietpreisLow, R.color.MietpreisMedium,
                R.color.MietpreisMedium, R.color.MietpreisHigh, R.color.MietpreisHigh, R.color.MietpreisVeryHigh};
        for (int i = 0; i < prices.length; i++) {
            View view = new View(context);
            // The colour is only ever checked on a GradientDrawable background, the kind the
            // method is expected to recolour.
            view.setBackground(new GradientDrawable());
            assertTrue(PriceColorProvider.setBackgroundColorByPrice(prices[i], view));
            assertEquals("price " + prices[i], context.getColor(colors[i]),
                    ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        }

        View view = new View(context);
        Drawable plain = new ColorDrawable(0xFF123456);
        view.setBackground(plain);
        // A ColorDrawable background yields false and stays the same object with its colour, and a
        // view without a background also yields false.
        assertFalse(PriceColorProvider.setBackgroundColorByPrice(20, view));
        assertSame(plain, view.getBackground());
        assertEquals(0xFF123456, ((ColorDrawable) plain).getColor());
        assertFalse(PriceColorProvider.setBackgroundColorByPrice(20, new View(context)));
    }
}
