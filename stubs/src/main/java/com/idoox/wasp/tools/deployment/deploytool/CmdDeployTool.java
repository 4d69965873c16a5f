/*
 * Stand-in for the SOAP runtime's deploy tool: uploads a service package with HTTP PUT to
 * <--target>/<jar file name>, with Basic credentials from --username and --password. A failure
 * is written to System.err and ends in System.exit(1), as a command-line tool does.
 */
package com.idoox.wasp.tools.deployment.deploytool;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;

public class CmdDeployTool {

    public static void main(String[] args) {
        Map<String, String> options = CmdPackageTool.options(args);
        try {
            File jar = new File(options.get("-j"));
            String target = options.get("--target");
            URL url = new URL(target + (target.endsWith("/") ? "" : "/") + jar.getName());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            String credentials = options.get("--username") + ":" + options.get("--password");
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(Files.readAllBytes(jar.toPath()));
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new Exception("The server " + target + " refused the package: HTTP " + status + " " + conn.getResponseMessage());
            }
        } catch (Exception e) {
            System.err.println("Deployment failed: " + e);
            System.exit(1);
        }
    }
}
