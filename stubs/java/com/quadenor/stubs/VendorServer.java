package com.quadenor.stubs;

import com.google.gson.Gson;
import com.quadenor.core.dto.GetPrintableTemplateRequestDTO;
import com.quadenor.core.dto.GetPrintableTemplateResponseDTO;
import com.quadenor.core.dto.PrintTemplateDTO;
import com.quadenor.core.utils.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * Stand-in for the vendor's server, on localhost. POST /client/validateLicenseKey is the licence server: it refuses
 * every key. POST /open/getPrintableTemplate answers the requested type's template, read from <folder>/<TYPE>.prn.
 * Arguments: port and templates folder.
 */
public class VendorServer {

    private static final Gson gson = new Gson();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Vendor stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, final String templatesDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client/validateLicenseKey", exchange -> answer(exchange, 200, "{\"valid\":false}"));
        server.createContext("/open/getPrintableTemplate", exchange -> {
            String type = gson.fromJson(FileUtils.getFileAsString(exchange.getRequestBody()), GetPrintableTemplateRequestDTO.class).getTemplateType();
            File prn = new File(templatesDir, type + ".prn");
            if (!prn.isFile()) {
                answer(exchange, 404, "{\"error\":\"unknown template type " + type + "\"}");
                return;
            }
            PrintTemplateDTO template = new PrintTemplateDTO();
            template.setTemplate(FileUtils.getFileAsString(prn.getPath()));
            GetPrintableTemplateResponseDTO response = new GetPrintableTemplateResponseDTO();
            response.setTypeToTemplateMap(Collections.singletonMap(type, template));
            answer(exchange, 200, gson.toJson(response));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
