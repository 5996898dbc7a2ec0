/*
 * Serves as both the lookup and the service it returns; outputDir rereads the system property on
 * each job, so the folder can change between jobs.
 */
package com.quadenor.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a label printer (a device), found through javax.print: registered in
 * META-INF/services/javax.print.PrintServiceLookup, it offers one printer, also the default one, that takes raw bytes
 * (DocFlavor.BYTE_ARRAY.AUTOSENSE). Each print job writes its bytes to a new file in the folder named by the system
 * property "stub.printer.dir" (default: quadenor-printer in the temp folder).
 */
public class StubPrinter extends PrintServiceLookup implements PrintService {

    public static final String NAME = "Quadenor Stub Printer";

    public static File outputDir() {
        return new File(System.getProperty("stub.printer.dir", new File(System.getProperty("java.io.tmpdir"), "quadenor-printer").getPath()));
    }

    // PrintServiceLookup

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || isDocFlavorSupported(flavor) ? new PrintService[] { this } : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] { this };
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return this;
    }

    // PrintService

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {

            @Override
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
                // Attributes are ignored and the data is cast to byte[] with no flavor check, so
                // other data fails with ClassCastException rather than the PrintException a real
                // service reports.
                try {
                    File dir = outputDir();
                    dir.mkdirs();
                    File out = File.createTempFile("job-", ".prn", dir);
                    Files.write(out.toPath(), (byte[]) doc.getPrintData());
                    System.out.println("Stub printer wrote: " + out);
                } catch (IOException e) {
                    throw new PrintException(e);
                }
            }

            @Override
            public PrintService getPrintService() {
                return StubPrinter.this;
            }

            @Override
            public PrintJobAttributeSet getAttributes() {
                return new HashPrintJobAttributeSet();
            }

            @Override
            public void addPrintJobListener(PrintJobListener listener) {
            }

            @Override
            public void removePrintJobListener(PrintJobListener listener) {
            }

            @Override
            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
            }

            @Override
            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            }
        };
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return new DocFlavor[] { DocFlavor.BYTE_ARRAY.AUTOSENSE };
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return DocFlavor.BYTE_ARRAY.AUTOSENSE.equals(flavor);
    }

    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet();
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return null;
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return attributes;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
