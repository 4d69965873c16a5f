/*
 * Stand-in for the SOAP runtime's package tool: writes a service package (a jar) of the compiled
 * files under --classpath, with the --dd file as its deployment descriptor META-INF/package.xml.
 * The other options describe the service and are kept by the descriptor itself.
 */
package com.idoox.wasp.tools.deployment.packagemaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CmdPackageTool {

    public static void main(String[] args) throws IOException {
        Map<String, String> options = options(args);
        File output = new File(options.get("--output"));
        if (output.exists() && !options.containsKey("--force")) {
            throw new IOException("The package " + output + " exists; use --force to replace it");
        }
        Path classes = Path.of(options.get("--classpath"));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(output))) {
            jar.putNextEntry(new JarEntry("META-INF/package.xml"));
            jar.write(Files.readAllBytes(Path.of(options.get("--dd"))));
            for (Path file : files) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
    }

    /** Command-line options: "--name value", or "--name" alone (a flag, "") when no value follows. */
    public static Map<String, String> options(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                boolean flag = i + 1 == args.length || args[i + 1].startsWith("-");
                options.put(args[i], flag ? "" : args[++i]);
            }
        }
        return options;
    }
}
