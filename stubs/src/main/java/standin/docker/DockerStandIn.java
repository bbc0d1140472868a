// Stand-in for the docker command (client and daemon), run as `docker` through the setting
// docker.command. It keeps its images, containers, logins and pushed images as files in the
// folder of -Ddocker.standin.home (default ~/.docker-standin) and runs nothing in isolation.
// Commands: -v, login HOST -u USER -p PASSWORD, images, load -i FILE (a `docker save` archive:
// manifest.json with RepoTags and Layers; the layers are unpacked into the image's files), tag,
// push (to a registry logged in to: first part of the name with a dot or a colon), rmi,
// build [-q] -t NAME [-f DOCKERFILE] CONTEXT (FROM an image it has; the new image keeps its files),
// run [--name N] [-p P] [-v V]... [-e E]... [--restart R] [-itd] IMAGE [ARGS] (volumes kept
// joined by commas), rm -f NAME, exec NAME PROGRAM ARGS (runs the image's own file PROGRAM, with
// the host's shell), info (its root folder).
package standin.docker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockerStandIn {

    private final File home;

    private DockerStandIn(File home) {
        this.home = home;
    }

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("docker.standin.home", System.getProperty("user.home") + "/.docker-standin"));
        new File(home, "images").mkdirs();
        new File(home, "containers").mkdirs();
        System.exit(new DockerStandIn(home).run(new ArrayList<>(Arrays.asList(args))));
    }

    private int run(List<String> args) throws Exception {
        String command = args.isEmpty() ? "" : args.remove(0);
        switch (command) {
            case "-v":
            case "--version":
                System.out.println("Docker version 20.10.0-standin, build standin");
                return 0;
            case "login":
                return login(args);
            case "info":
                System.out.println("Docker Root Dir: " + home.getAbsolutePath());
                return 0;
            case "images":
                return images();
            case "load":
                return load(option(args, "-i"));
            case "tag":
                return tag(args.get(0), args.get(1));
            case "push":
                return push(args.get(0));
            case "rmi":
                return rmi(args.get(0));
            case "build":
                return build(args);
            case "run":
                return runContainer(args);
            case "rm":
                return rm(args.get(args.size() - 1));
            case "exec":
                return exec(args);
            default:
                System.out.println("docker: '" + command + "' is not a docker command.");
                return 1;
        }
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) {
            return null;
        }
        String value = args.remove(i + 1);
        args.remove(i);
        return value;
    }

    private int login(List<String> args) throws IOException {
        String user = option(args, "-u");
        String password = option(args, "-p");
        if (args.isEmpty() || user == null || password == null) {
            System.out.println("Error: Cannot perform an interactive login from a non TTY device");
            return 1;
        }
        Properties logins = read("logins.properties");
        logins.setProperty(args.get(0).replace("https://", "").replace("http://", "").replaceAll("/+$", ""), user);
        store(logins, "logins.properties");
        System.out.println("Login Succeeded");
        return 0;
    }

    /**
     * Images: name:tag = id. An image's files are in images/&lt;id&gt;.
     */
    private Properties images0() throws IOException {
        return read("images.properties");
    }

    private int images() throws IOException {
        System.out.println("REPOSITORY          TAG       IMAGE ID       CREATED        SIZE");
        for (Map.Entry<Object, Object> image : new TreeMap<>(images0()).entrySet()) {
            String name = image.getKey().toString();
            int colon = name.lastIndexOf(':');
            System.out.println(name.substring(0, colon) + "   " + name.substring(colon + 1) + "   " + image.getValue() + "   "
                    + "1 minute ago   1MB");
        }
        return 0;
    }

    private int load(String file) throws Exception {
        if (file == null || !new File(file).isFile()) {
            System.out.println("open " + file + ": no such file or directory");
            return 1;
        }
        String id = digest(Files.readAllBytes(new File(file).toPath()));
        File archive = Files.createTempDirectory(home.toPath(), "load").toFile();
        untar(new File(file), archive);
        File manifest = new File(archive, "manifest.json");
        if (!manifest.isFile()) {
            System.out.println("open manifest.json: no such file or directory");
            return 1;
        }
        String json = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        File rootfs = new File(home, "images/" + id);
        rootfs.mkdirs();
        for (String layer : strings(json, "Layers")) {
            untar(new File(archive, layer), rootfs);
        }
        Properties images = images0();
        for (String tag : strings(json, "RepoTags")) {
            images.setProperty(tag, id);
            System.out.println("Loaded image: " + tag);
        }
        store(images, "images.properties");
        return 0;
    }

    private static List<String> strings(String json, String key) {
        List<String> values = new ArrayList<>();
        Matcher list = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (list.find()) {
            Matcher value = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1));
            while (value.find()) {
                values.add(value.group(1));
            }
        }
        return values;
    }

    private static void untar(File tar, File into) throws Exception {
        Process tarProcess = new ProcessBuilder("tar", "-xf", tar.getAbsolutePath(), "-C", into.getAbsolutePath())
                .inheritIO().start();
        if (tarProcess.waitFor() != 0) {
            throw new IOException("cannot unpack " + tar);
        }
    }

    private static String withTag(String name) {
        return name.lastIndexOf(':') > name.lastIndexOf('/') ? name : name + ":latest";
    }

    private int tag(String source, String target) throws IOException {
        Properties images = images0();
        String id = images.getProperty(withTag(source));
        if (id == null) {
            System.out.println("Error response from daemon: No such image: " + source);
            return 1;
        }
        images.setProperty(withTag(target), id);
        store(images, "images.properties");
        return 0;
    }

    private int push(String name) throws IOException {
        String image = withTag(name);
        String id = images0().getProperty(image);
        if (id == null) {
            System.out.println("An image does not exist locally with the tag: " + name);
            return 1;
        }
        String first = name.contains("/") ? name.substring(0, name.indexOf('/')) : "";
        String registry = first.contains(".") || first.contains(":") ? first : "docker.io";
        if (read("logins.properties").getProperty(registry) == null) {
            System.out.println("unauthorized: authentication required");
            return 1;
        }
        try (OutputStream out = new FileOutputStream(new File(home, "pushed.txt"), true)) {
            out.write((image + "\n").getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(image.substring(image.lastIndexOf(':') + 1) + ": digest: sha256:" + id + " size: 1234");
        return 0;
    }

    private int rmi(String name) throws IOException {
        Properties images = images0();
        if (images.remove(withTag(name)) == null) {
            System.out.println("Error response from daemon: No such image: " + name);
            return 1;
        }
        store(images, "images.properties");
        System.out.println("Untagged: " + withTag(name));
        return 0;
    }

    private int build(List<String> args) throws Exception {
        boolean quiet = args.remove("-q");
        String name = option(args, "-t");
        String dockerfile = option(args, "-f");
        if (name == null || args.isEmpty() || !new File(args.get(0)).isDirectory()) {
            System.out.println("ERROR: unable to prepare context: path " + args + " not found");
            return 1;
        }
        File file = new File(dockerfile == null ? args.get(0) + "/Dockerfile" : dockerfile);
        if (!file.isFile()) {
            System.out.println("ERROR: failed to read dockerfile: open " + file + ": no such file or directory");
            return 1;
        }
        String from = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().toUpperCase().startsWith("FROM ")) {
                from = line.trim().substring(5).trim().replaceAll("^(--\\S+\\s+)*", "").split("\\s+")[0];
                break;
            }
        }
        Properties images = images0();
        String base = from == null ? null : images.getProperty(withTag(from));
        if (base == null) {
            System.out.println("ERROR: pull access denied for " + from + ", repository does not exist or may require 'docker login'");
            return 1;
        }
        String id = digest((base + name + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(new File(home, "images/" + id).toPath(), new File(home, "images/" + base).getAbsoluteFile().toPath());
        images.setProperty(withTag(name), id);
        store(images, "images.properties");
        System.out.println(quiet ? "sha256:" + id : "Successfully built " + id + "\nSuccessfully tagged " + withTag(name));
        return 0;
    }

    private int runContainer(List<String> args) throws Exception {
        String name = option(args, "--name");
        String ports = option(args, "-p");
        String volume = option(args, "-v");
        for (String more = option(args, "-v"); more != null; more = option(args, "-v")) {
            volume += "," + more;
        }
        while (option(args, "-e") != null) {
            // the environment is not kept
        }
        option(args, "--restart");
        args.removeIf(arg -> arg.startsWith("--restart=") || arg.startsWith("-") && !arg.startsWith("--"));
        if (args.isEmpty()) {
            System.out.println("docker: 'docker run' requires at least 1 argument.");
            return 125;
        }
        String id = images0().getProperty(withTag(args.get(0)));
        if (id == null) {
            System.out.println("Unable to find image '" + args.get(0) + "' locally\ndocker: Error response from daemon: pull access denied");
            return 125;
        }
        name = name == null ? digest((id + System.nanoTime()).getBytes(StandardCharsets.UTF_8)) : name;
        if (new File(home, "containers/" + name + ".properties").isFile()) {
            System.out.println("docker: Error response from daemon: Conflict. The container name \"/" + name + "\" is already in use.");
            return 125;
        }
        Properties properties = new Properties();
        properties.setProperty("image", withTag(args.get(0)));
        properties.setProperty("imageId", id);
        properties.setProperty("ports", String.valueOf(ports));
        properties.setProperty("volume", String.valueOf(volume));
        store(properties, "containers/" + name + ".properties");
        System.out.println(digest(name.getBytes(StandardCharsets.UTF_8)));
        return 0;
    }

    private int rm(String name) {
        if (!new File(home, "containers/" + name + ".properties").delete()) {
            System.out.println("Error response from daemon: No such container: " + name);
            return 1;
        }
        System.out.println(name);
        return 0;
    }

    private int exec(List<String> args) throws Exception {
        File container = new File(home, "containers/" + args.get(0) + ".properties");
        if (!container.isFile()) {
            System.out.println("Error response from daemon: No such container: " + args.get(0));
            return 1;
        }
        File program = new File(home, "images/" + read("containers/" + args.get(0) + ".properties").getProperty("imageId") + args.get(1));
        if (!program.isFile()) {
            System.out.println("OCI runtime exec failed: exec failed: unable to start container process: exec: \"" + args.get(1)
                    + "\": stat " + args.get(1) + ": no such file or directory: unknown");
            return 126;
        }
        List<String> command = new ArrayList<>(Arrays.asList("sh", program.getAbsolutePath()));
        command.addAll(args.subList(2, args.size()));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private Properties read(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(home, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private void store(Properties properties, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(home, name))) {
            properties.store(out, null);
        }
    }

    private static String digest(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 12);
    }
}
