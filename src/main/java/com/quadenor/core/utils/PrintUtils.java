/*
 * Finds local print services by name and sends text to them as a raw print job. Both methods look
 * up every installed service, and sending uses the first one whose name matches exactly. The main
 * method reads a local file into a string and prints it on the default service.
 */
package com.quadenor.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

public class PrintUtils {

    /**
     * List the printers connected to the local PC
     */
    public static String[] listAllPrinters() {
        // Passing null for both flavor and attributes returns every service, not a filtered
        // subset.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        List<String> printerNames = new ArrayList<String>();
        for (PrintService printService : printServices) {
            printerNames.add(printService.getName());
        }
        return printerNames.toArray(new String[printerNames.size()]);
    }

    /**
     * Send the file to printer. If the DocFlavor does not match then there will be errors
     */
    public static void sendFileToPrinter(String data, String printerName) throws PrintException, IOException {

        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService printService = null;
        for (PrintService ps : printServices) {
            // The match is an exact, case-sensitive name comparison, and the first match wins.
            if (ps.getName().equals(printerName)) {
                printService = ps;
                break;
            }
        }

        DocPrintJob job = printService.createPrintJob();
        // With AUTOSENSE, the print service works out the data format from the bytes themselves.
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        System.out.println(data);
        // The text is encoded as UTF-8 before printing, and no extra document attributes are
        // given.
        Doc doc = new SimpleDoc(data.getBytes("UTF-8"), flavor, null);
        System.out.println("Sending file to printer: " + printService.getName());
        job.print(doc, null);

    }

    public static void main(String... args) throws PrintException, IOException {
        File file = new File("C:\\Users\\user\\Desktop\\testprn.prn");
        InputStream fileInputStream = new FileInputStream(file);
        // The file's text goes to whichever service the system reports as default, looked up by
        // that service's name.
        PrintUtils.sendFileToPrinter(FileUtils.getFileAsString(fileInputStream), PrintServiceLookup.lookupDefaultPrintService().getName());

    }
}
