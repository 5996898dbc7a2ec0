/*
 * Checks license keys against a remote HTTP endpoint and checks that a file name carries a recent
 * license stamp. validateLicenseKey turns the key into JSON with a shared Gson, posts it and reads
 * the reply into a response object. validateFileForPrinting splits the file name on underscores
 * and rebuilds an MD5 of the key and date. It accepts the file only if the hash matches and the
 * date plus seven days is still in the future.
 */
package com.quadenor.services.printing;

import com.google.gson.Gson;
import com.quadenor.core.dto.ValidateLicenseKeyRequestDTO;
import com.quadenor.core.dto.ValidateLicenseKeyResponseDTO;
import com.quadenor.core.http.HttpSender;
import com.quadenor.core.http.HttpTransportException;
import com.quadenor.core.utils.DateUtils;
import com.quadenor.core.utils.EncryptionUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ValidationUtils {

    private static final Gson   gson                = new Gson();

    private static final String UNICOMMERCE_ENDPOINT = "https://www.labelvendor.example/";

    public static ValidateLicenseKeyResponseDTO validateLicenseKey(String inputLicenseKey) {
        final HttpSender sender = new HttpSender(true);
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        ValidateLicenseKeyRequestDTO reqDTO = new ValidateLicenseKeyRequestDTO(inputLicenseKey);
        String reqJson = gson.toJson(reqDTO);
        String unicommerceRes = null;
        try {
            // The system property unicommerce.endpoint, when set, replaces the default base URL,
            // and the validation path is appended to it.
            unicommerceRes = sender.executePost(System.getProperty("unicommerce.endpoint", UNICOMMERCE_ENDPOINT) + "client/validateLicenseKey", reqJson, headers);
        } catch (HttpTransportException e) {
            System.out.println("Error while communicating with labelvendor.example");
            e.printStackTrace();
        }
        // If the post failed, the response string is still null, Gson returns null, and the caller
        // gets null.
        ValidateLicenseKeyResponseDTO responseDTO = gson.fromJson(unicommerceRes, ValidateLicenseKeyResponseDTO.class);
        return responseDTO;
    }

    public static boolean validateFileForPrinting(File file, String licenseKey) {
        boolean valid;
        // FileName = context.getName() + "_" + "date" + "_" + hash of "licenseKey"+"#"+"date".dat
        String[] fileSplit = file.getName().split("_");
        // For a name shaped like prefix_dd-MM-yyyy_hash.dat, index 1 is the date and index 2 holds
        // the hash up to its first dot.
        String date = fileSplit[1];
        String hash = fileSplit[2].split("\\.")[0];
        valid = EncryptionUtils.md5Encode(licenseKey + "#" + date).equals(hash);
        if(valid){
            Date fileDate = DateUtils.stringToDate(date, "dd-MM-yyyy");
            // The file stays valid until seven days after its stamped date.
            valid = DateUtils.addToDate(fileDate, Calendar.DATE, 7).after(new Date());
        }
        return valid;
    }
}
