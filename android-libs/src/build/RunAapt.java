import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Build helper (run with the JDK's single-file launcher):
 *   java RunAapt.java <manifest> <app res> <assets> <exploded aar dir> <R.java dir> <resources.ap_> <test_config.properties>
 * Runs Debian's aapt on the app's res/ and on the res/ of every exploded AAR (app first, so its resources win),
 * against Debian's framework-res, with an R class for each AAR package, and writes the properties that tell
 * Robolectric where the manifest, the resource package and the assets are.
 */
public class RunAapt {
    public static void main(String[] args) throws Exception {
        Path manifest = Paths.get(args[0]).toAbsolutePath(), res = Paths.get(args[1]).toAbsolutePath(),
                assets = Paths.get(args[2]).toAbsolutePath(), aars = Paths.get(args[3]), gen = Paths.get(args[4]),
                apk = Paths.get(args[5]).toAbsolutePath(), config = Paths.get(args[6]);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--non-constant-id",
                "--auto-add-overlay", "-M", manifest.toString(), "-S", res.toString(), "-A", assets.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(), "-F", apk.toString()));
        List<String> packages = new ArrayList<>(Collections.singletonList("com.quavimex.android"));
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars)) { ds.forEach(dirs::add); }
        Collections.sort(dirs);
        for (Path dir : dirs) {
            Path r = dir.resolve("res");
            String[] files = r.toFile().list();
            if (files == null || files.length == 0) continue;
            cmd.add("-S");
            cmd.add(r.toAbsolutePath().toString());
            String m = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8");
            int i = m.indexOf("package=\"") + 9;
            packages.add(m.substring(i, m.indexOf('"', i)));
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList("android_merged_manifest=" + manifest, "android_resource_apk=" + apk,
                "android_merged_assets=" + assets, "android_custom_package=com.alnenia.swingers.dating.threefun"));
    }
}
