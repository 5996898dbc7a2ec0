/*
 * Tests PrnPrintService in two ways. render runs the CSV through DelimitedFileParser and Velocity
 * using the template from convertPRNToVelocity, so output can be checked without a printer. The
 * last test runs the whole service against a local HTTP server and a printer from the stubs, whose
 * output folder is set by a system property, and drops label files into the watched folder.
 * dropLabels and await are public and static so that ControlPanelTest can reuse them.
 */
package com.quadenor.services.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadenor.core.fileparser.DelimitedFileParser;
import com.quadenor.core.fileparser.Row;
import com.quadenor.core.utils.EncryptionUtils;
import com.quadenor.core.utils.StringUtils;
import com.quadenor.stubs.StubPrinter;
import com.quadenor.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrnPrintServiceTest {

    /**
     * Three data rows of two columns, whose six values VALUES lists in file order; the odd count
     * leaves a two-column template with one row left over.
     */
    private static final String   CSV    = "name,sku\nShirt,S-1\nCap,C-2\nSock,K-3\n";

    private static final String[] VALUES = { "Shirt", "S-1", "Cap", "C-2", "Sock", "K-3" };

    @Rule
    public TemporaryFolder        tmp    = new TemporaryFolder();

    /** Converts the PRN and fills it with the CSV's rows as processRows does. */
    private String render(String prn) throws Exception {
        File csv = tmp.newFile("rows.csv");
        Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        DelimitedFileParser parser = new DelimitedFileParser(csv.getPath(), ',');
        DelimitedFileParser.RowIterator it = parser.parse();
        List<Row> rows = new ArrayList<Row>();
        while (it.hasNext()) {
            rows.add(it.next());
        }
        parser.close();
        VelocityContext context = new VelocityContext();
        context.put("rows", rows);
        context.put("stringUtils", new StringUtils());
        StringWriter out = new StringWriter();
        Velocity.evaluate(context, out, "", PrnPrintService.convertPRNToVelocity(prn));
        return out.toString();
    }

    @Test
    public void oneColumnTemplateGetsEveryRow() throws Exception {
        String out = render("q400\nN\nA20,20,0,3,1,1,N,\"$name\"\nB20,60,0,1,2,6,60,B,\"$sku\"\nP1\n");
        assertFalse(out, out.contains("$"));
        // The quoted $name and $sku fields become the variables V00 and V01 in the stored form.
        assertTrue(out, out.contains("A20,20,0,3,1,1,N,V00\nB20,60,0,1,2,6,60,B,V01\n"));
        // Each row is recalled with FR"1" and ?, then its column values follow one per line, which
        // gives three such blocks for three rows.
        assertTrue(out, out.contains("FR\"1\"\n?\nShirt\nS-1\nFR\"1\"\n?\nCap\nC-2\nFR\"1\"\n?\nSock\nK-3\n"));
    }

    @Test
    public void twoColumnTemplatePrintsOddLastRowWithFormTwo() throws Exception {
        // A second copy of the fields at x 420 makes a two-column template; rows print two at a
        // time, so the third row is left for form 2.
        String out = render("q800\nN\nA20,20,0,3,1,1,N,\"$name\"\nB20,60,0,1,2,6,60,B,\"$sku\"\n"
                + "A420,20,0,3,1,1,N,\"$name\"\nB420,60,0,1,2,6,60,B,\"$sku\"\nP1\n");
        assertFalse(out, out.contains("$"));
        // Cuts from the FS"2" store command to the next FE: form 2 declares only V00 and V01 and
        // holds only the first column's fields.
        String formTwo = out.substring(out.indexOf("FS\"2\""), out.indexOf("FE", out.indexOf("FS\"2\"")));
        assertEquals("FS\"2\"\nV00,99,N,\"\"\nV01,99,N,\"\"\nA20,20,0,3,1,1,N,V00\nB20,60,0,1,2,6,60,B,V01\nPA1,1\n", formTwo);
        for (String value : VALUES) {
            assertTrue(value, out.contains("\n" + value + "\n"));
        }
        assertTrue(out, out.contains("FR\"2\"\n?\n"));
        // Exactly two recalls: the one for form 2 and one more for the full pair of rows.
        assertEquals(2, out.split("FR\"").length - 1);
    }

    /** Writes a label CSV hashed with the key elsewhere and moves it into the folder whole, as a browser finishes a download. */
    public static File dropLabels(File folder, String hashKey) throws Exception {
        String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // The name carries today's dd-MM-yyyy date and md5Encode of key#date, the same pair that
        // ValidationUtilsTest treats as valid for that key.
        File csv = new File(folder, "itemlabels_" + day + "_" + EncryptionUtils.md5Encode(hashKey + "#" + day) + ".csv");
        // The temporary file lies in the parent folder, outside the watched one, so only the move
        // creates an entry there.
        File part = File.createTempFile("labels", ".part", folder.getParentFile());
        Files.write(part.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), csv.toPath());
        return csv;
    }

    /** Waits until the folder holds a file ending with the suffix. */
    public static File[] await(File folder, String suffix) throws InterruptedException {
        File[] files = new File[0];
        // Polls every 100 ms for at most 200 rounds, about 20 seconds, and returns an empty array
        // if nothing turns up.
        for (int i = 0; i < 200 && files.length == 0; i++) {
            Thread.sleep(100);
            files = folder.listFiles((dir, name) -> name.endsWith(suffix));
        }
        return files;
    }

    @Test
    public void printsOnlyAValidCsvDroppedInTheWatchedFolder() throws Exception {
        File printed = tmp.newFolder("printed");
        File folder = tmp.newFolder("downloads");
        // Print jobs are expected as files in this folder; later the property is pointed at a
        // plain file so that printing fails.
        System.setProperty("stub.printer.dir", printed.getPath());
        HttpServer vendor = VendorServer.start(0, "stubs/templates");
        PrnPrintService service = new PrnPrintService(StubPrinter.NAME, folder.getPath());
        service.setLicenseKey("KEY");
        service.setQuadenorEndpoint("http://localhost:" + vendor.getAddress().getPort() + "/");

        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // Autoflush lets the loops below see each message the service prints as soon as it is
        // written.
        System.setOut(new PrintStream(said, true));
        try {
            service.execute();
            // Waits up to ten seconds for the watch to begin, since a file dropped earlier could
            // be missed.
            for (int i = 0; i < 100 && !said.toString().contains("Watching: " + folder); i++) {
                Thread.sleep(100);
            }
            dropLabels(folder, "KEY");
            assertEquals(1, await(folder, ".dat").length);

            // a printer that fails keeps the file for another try
            System.setProperty("stub.printer.dir", tmp.newFile("jammed").getPath());
            // Both drops meet the failing printer; the file hashed with OTHER is expected to be
            // reported invalid.
            File kept = dropLabels(folder, "KEY");
            File invalid = dropLabels(folder, "OTHER");
            for (int i = 0; i < 100 && !said.toString().contains("is invalid"); i++) {
                Thread.sleep(100);
            }
            // Neither file is consumed: the invalid one is refused, the valid one failed to print,
            // and no second .dat appears.
            assertTrue(invalid.exists());
            assertTrue(kept.exists());
            assertEquals(1, await(folder, ".dat").length);
        } finally {
            System.setOut(out);
            service.cancel(true);
            vendor.stop(0);
        }
        File[] jobs = printed.listFiles();
        // Only the first drop reached the printer folder, and its label must hold every CSV value
        // on its own line with no unfilled variable.
        assertEquals(1, jobs.length);
        String label = new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.UTF_8);
        assertFalse(label, label.contains("$"));
        for (String value : VALUES) {
            assertTrue(value, label.contains("\n" + value + "\n"));
        }
    }
}
