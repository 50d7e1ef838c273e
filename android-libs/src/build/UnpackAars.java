import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build helper (run with the JDK's single-file launcher, Java 11+):
 *   java UnpackAars.java <dir with *.aar> <explode dir> <classes dir>
 * Explodes every AAR into <explode dir>/<aar name>/ (res/, R.txt, AndroidManifest.xml, ...)
 * and merges the classes of each classes.jar and libs/*.jar into <classes dir>.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), explode = Paths.get(args[1]), classes = Paths.get(args[2]);
        Files.createDirectories(classes);
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(files::add); }
        Collections.sort(files);
        for (Path aar : files) {
            // Strips only a trailing ".aar": core-1.2.aar becomes core-1.2.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = explode.resolve(name);
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) { extract(in, dir, false); }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
            // classes.jar comes first, then the libs jars in whatever order the directory listing
            // returns; with skipMetaInf set, no jar's META-INF entries are written.
            for (Path jar : jars)
                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) { extract(in, classes, true); }
        }
        System.out.println("UnpackAars: " + files.size() + " AARs -> " + classes);
    }

    static void extract(ZipInputStream in, Path dest, boolean skipMetaInf) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (skipMetaInf && n.startsWith("META-INF/")) continue;
            Path p = dest.resolve(n).normalize();
            // After normalizing, an entry such as ../x resolves outside dest and aborts the whole
            // run with an IOException.
            if (!p.startsWith(dest)) throw new IOException("bad entry " + n);
            if (e.isDirectory()) { Files.createDirectories(p); continue; }
            Files.createDirectories(p.getParent());
            // Reads from the zip stream only up to the end of the current entry.
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
