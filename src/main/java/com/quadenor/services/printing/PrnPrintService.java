/*
 * Watches a directory for new CSV files and prints each one as labels on a named printer. The
 * directory listener passes each created path to execute, which calls print. The file name's part
 * before the first underscore picks a TemplateType, and that type's template is fetched once by a
 * JSON POST to the configured endpoint and cached. PRN types are rewritten into a Velocity
 * template, the file's rows are rendered through it, the result goes to the printer, and the
 * printed file gets a timestamped .dat name. The license key and endpoint must be set before a
 * file arrives, and listenAndPrint must run, normally via doInBackground, before setDirectoryPath
 * or unRegisterOldPath.
 */
package com.quadenor.services.printing;

import com.google.gson.Gson;
import com.quadenor.core.dto.GetPrintableTemplateRequestDTO;
import com.quadenor.core.dto.GetPrintableTemplateResponseDTO;
import com.quadenor.core.dto.PrintTemplateDTO;
import com.quadenor.core.dto.TemplateType;
import com.quadenor.core.fileparser.DelimitedFileParser;
import com.quadenor.core.fileparser.Row;
import com.quadenor.core.http.HttpSender;
import com.quadenor.core.http.HttpTransportException;
import com.quadenor.core.listener.DirectoryListener;
import com.quadenor.core.utils.PrintUtils;
import com.quadenor.core.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintException;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class PrnPrintService extends SwingWorker<String, String> implements IPrintService {

    private String                                                    printer;

    private String                                                    directoryPath;

    private DirectoryListener                                         directoryListener;

    /**
     * Filled on first use in print, and nothing in this class removes entries, so each type's
     * template is fetched once per instance.
     */
    private Map<TemplateType, PrintTemplateDTO>                       typeToTemplateCache = new HashMap<TemplateType, PrintTemplateDTO>();

    private String                                                    licenseKey;

    private String                                                    quadenorEndpoint;

    /**
     * Every marker search in the template, such as \nN\n, relies on \n-only line breaks.
     */
    private static final String                                       UNI_LINE_SEPARATOR  = "\n";

    private static final Gson                                         gson                = new Gson();

    public PrnPrintService(String printer, String directoryPath) {
        this.printer = printer;
        this.directoryPath = directoryPath;
    }

    public PrnPrintService() {
    }

    /**
     * Names not ending in csv are ignored. A name without an underscore makes substring throw, and
     * an unknown prefix gives a null type; both end in the catch below, which only logs.
     */
    @Override
    public void print(Path filePath) {
        String template = null;

        String fileName = filePath.getFileName().toString();
        try {
            if (fileName.endsWith("csv")) {
                // For itemlabels_42.csv the prefix is itemlabels, giving ITEM_LABEL_PRN.
                TemplateType type = TemplateType.getTemplateTypeByPrefix(fileName.substring(0, fileName.indexOf("_")));
                PrintTemplateDTO templateDTO = typeToTemplateCache.get(type);
                if (templateDTO == null) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    GetPrintableTemplateRequestDTO reqDTO = new GetPrintableTemplateRequestDTO(licenseKey, type.name());
                    String reqJson = gson.toJson(reqDTO);
                    String unicommerceRes = null;
                    try {
                        // The JSON reply carries a map from template type to template, read below
                        // by the enum name; a transport error is only logged here.
                        unicommerceRes = new HttpSender(true).executePost(quadenorEndpoint + "open/getPrintableTemplate", reqJson, headers);
                    } catch (HttpTransportException e) {
                        System.out.println("Error while communicating with quadenor");
                        e.printStackTrace();
                    }
                    GetPrintableTemplateResponseDTO getTemplateResponse = gson.fromJson(unicommerceRes, GetPrintableTemplateResponseDTO.class);
                    templateDTO = getTemplateResponse.getTypeToTemplateMap().get(type.name());
                    System.out.println("PRN: " + templateDTO.getTemplate());
                    typeToTemplateCache.put(type, templateDTO);
                }

                // The cache holds the template as served, so PRN conversion runs again for every
                // file.
                template = type.isPrn() ? convertPRNToVelocity(templateDTO.getTemplate()) : templateDTO.getTemplate();
                readFileAndPrint(filePath, template);
            }
        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
    }

    private void readFileAndPrint(Path filePath, String template) {
        System.out.println("Reading file: " + filePath.getFileName().toString());
        File file = filePath.toFile();
        // Polls every 100 ms with no time limit until the file exists; an interrupt is logged and
        // the wait goes on.
        while (!file.exists()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ValidationUtils.validateFileForPrinting(file, licenseKey)) {
            DelimitedFileParser parser = new DelimitedFileParser(filePath.toString(), ',');
            DelimitedFileParser.RowIterator it = parser.parse();

            List<Row> rows = new ArrayList<Row>();
            while (it.hasNext()) {
                rows.add(it.next());
            }
            // The parser is closed only after rendering, and the file is renamed only when
            // printing succeeded, so a failed print leaves the CSV where it is.
            boolean printed = processRows(rows, template);
            parser.close();
            if (printed)
                renameFile(filePath);
        } else {
            System.out.println("File name: " + file.getName() + "is invalid or file is too old");
        }
    }

    /**
     * Renders the template with rows and a StringUtils instance in the context, which the
     * converted template can refer to as $rows and $stringUtils, then sends the text to the
     * printer. It returns false only for print or I/O errors; other exceptions reach print's
     * catch.
     */
    private boolean processRows(List<Row> rows, String template) {
        VelocityContext context = new VelocityContext();
        StringWriter outWriter = new StringWriter();
        context.put("rows", rows);
        context.put("stringUtils", new StringUtils());
        try {
            Velocity.evaluate(context, outWriter, "", template);
            System.out.println("Using template: " + outWriter.toString());
            PrintUtils.sendFileToPrinter(outWriter.toString(), printer);
            outWriter.close();
            return true;
        } catch (PrintException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void execute(Path child) {
        try {
            print(child);
        } catch (Throwable e) {
            System.out.println(e);
        }
    }

    private void renameFile(Path filePath) {
        try {
            File file = filePath.toFile();
            String newName = file.getPath().substring(0, file.getPath().lastIndexOf('.')) + "_" + System.currentTimeMillis() + ".dat";
            File newFile = new File(newName);
            FileUtils.moveFile(file, newFile);
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("Unable to rename:" + filePath.getFileName());
            return;
        }
        System.out.println("Rename done.");
    }

    public void listenAndPrint() throws IOException {
        Path directory = Paths.get(getDirectoryPath());
        // The listener is created once and reused by later calls.
        if (directoryListener == null) {
            directoryListener = new DirectoryListener(directory, this, false, StandardWatchEventKinds.ENTRY_CREATE);
        }
        directoryListener.processEvents();
    }

    public void unRegisterOldPath() {
        try {
            // The listener must already exist, because directoryListener is used without a null
            // check.
            if (directoryPath != null && !"".equals(directoryPath))
                directoryListener.unregister(Paths.get(directoryPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) throws IOException {
        this.directoryPath = directoryPath;
        // Registers the new path on the existing listener, so listenAndPrint must have run first;
        // the old path stays registered unless unRegisterOldPath is called before this.
        directoryListener.register(Paths.get(directoryPath), StandardWatchEventKinds.ENTRY_CREATE);
    }

    @Override
    protected String doInBackground() throws Exception {
        listenAndPrint();
        return null;
    }

    public static String convertPRNToVelocity(String template) {
        // A template with a line starting V0 is treated as already converted and returned as is.
        if (template.contains("\nV0")) { // already in velocity format
            return template;
        }
        List<String> variableNames;
        boolean twoColumnTemplate = true;

        String[] lines = fieldLines(template);
        if (lines.length % 2 == 0) {
            for (int i = 0; i < lines.length / 2; i++) {
                if (!lines[i].substring(lines[i].indexOf(",")).equals(lines[i + lines.length / 2].substring(lines[i + lines.length / 2].indexOf(",")))) {
                    twoColumnTemplate = false;
                }
            }
        } else {
            twoColumnTemplate = false;
        }
        variableNames = new ArrayList<String>();
        // Each quoted $name, quotes included, is replaced by V plus its index as formatted by
        // StringUtils.pad, in order of appearance. The names are kept in the same order for column
        // lookups, and each one gets a declaration line.
        Pattern pattern = Pattern.compile("\"\\$([A-Za-z]+)\"");
        Matcher m = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        int i = 0;
        List<String> declarations = new ArrayList<String>();
        while (m.find()) {
            String variable = "V" + StringUtils.pad(String.valueOf(i), 2, '0');
            m.appendReplacement(sb, variable);
            variableNames.add(m.group(1));
            declarations.add(variable + ",99,N,\"\"");
            i++;
        }

        m.appendTail(sb);
        template = sb.toString();
        // Puts the FK"1" and FS"1" lines and all declarations after the N line, then replaces P1
        // with PA1,1 and FE.
        template = template.replaceAll(UNI_LINE_SEPARATOR + "N" + UNI_LINE_SEPARATOR, UNI_LINE_SEPARATOR + "N" + UNI_LINE_SEPARATOR + "FK\"1\"" + UNI_LINE_SEPARATOR
                + "FS\"1\"" + UNI_LINE_SEPARATOR + StringUtils.join('\n', declarations) + UNI_LINE_SEPARATOR);
        template = template.replaceAll(UNI_LINE_SEPARATOR + "P1" + UNI_LINE_SEPARATOR, UNI_LINE_SEPARATOR + "PA1,1" + UNI_LINE_SEPARATOR + "FE" + UNI_LINE_SEPARATOR);
        // Form 2 repeats the first half of the declarations and field lines, taken from sb, which
        // still holds the N and P1 markers that fieldLines searches for.
        if (twoColumnTemplate) {
            template += "FK\"2\"" + UNI_LINE_SEPARATOR + "FS\"2\"" + UNI_LINE_SEPARATOR;
            template += StringUtils.join('\n', declarations.subList(0, declarations.size() / 2)) + UNI_LINE_SEPARATOR;
            List<String> lineList = Arrays.asList(fieldLines(sb.toString()));
            template += StringUtils.join('\n', lineList.subList(0, lineList.size() / 2)) + UNI_LINE_SEPARATOR + "PA1,1" + UNI_LINE_SEPARATOR + "FE"
                    + UNI_LINE_SEPARATOR;
            // Each even-index row starts a label, and every row supplies values for the first half
            // of the names, so a pair of rows fills form 1. With three rows, rows 0 and 1 share a
            // label on form 1, and row 2, the odd last row, uses form 2.
            template += "#foreach($row in $rows)#if($foreach.index % 2 == 0)FR\"#if($rows.size() % 2 == 1 && $rows.size() == $foreach.count)2#{else}1#{end}\""
                    + UNI_LINE_SEPARATOR + "?" + UNI_LINE_SEPARATOR + "#{end}" + UNI_LINE_SEPARATOR;
            for (int j = 0; j < variableNames.size() / 2; j++) {
                template += "$row.getColumnValue('" + variableNames.get(j) + "')" + UNI_LINE_SEPARATOR;
            }
            template += "#{end}";
        } else {
            // One label per row on form 1, with a value for every name.
            template += "#foreach($row in $rows)FR\"1\"" + UNI_LINE_SEPARATOR + "?" + UNI_LINE_SEPARATOR;
            for (int j = 0; j < variableNames.size(); j++) {
                template += "$row.getColumnValue('" + variableNames.get(j) + "')" + UNI_LINE_SEPARATOR;
            }
            template += "#{end}";
        }

        return template;
    }

    /**
     * The field lines of a PRN template: those between the line N and the line P1
     */
    private static String[] fieldLines(String template) {
        // Starts right after \nN\n, at its index plus 3, the marker's length, and ends just before
        // \nP1\n.
        return template.substring(template.indexOf(UNI_LINE_SEPARATOR + "N" + UNI_LINE_SEPARATOR) + UNI_LINE_SEPARATOR.length() * 2 + 1,
                template.indexOf(UNI_LINE_SEPARATOR + "P1" + UNI_LINE_SEPARATOR)).split(UNI_LINE_SEPARATOR);
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setQuadenorEndpoint(String quadenorEndpoint) {
        this.quadenorEndpoint = quadenorEndpoint;
    }

    /**
     * Standalone run that converts a template file, renders it against a CSV file and writes the
     * output to standard out instead of a printer.
     */
    public static void main(String args[]) throws IOException {
        String template = com.quadenor.core.utils.FileUtils.getFileAsString("/Users/user/Downloads/da.prn");
        template = convertPRNToVelocity(template);
        System.out.println(template);
        DelimitedFileParser parser = new DelimitedFileParser("/Users/user/Downloads/itemlabels.csv", ',');
        DelimitedFileParser.RowIterator it = parser.parse();

        List<Row> rows = new ArrayList<Row>();
        while (it.hasNext()) {
            rows.add(it.next());
        }
        VelocityContext context = new VelocityContext();
        StringWriter outWriter = new StringWriter();
        context.put("rows", rows);
        context.put("stringUtils", new StringUtils());
        try {
            Velocity.evaluate(context, outWriter, "", template);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            System.out.println(outWriter.toString());
            outWriter.close();
        } catch (IOException e) {
        }
        parser.close();
    }
}
