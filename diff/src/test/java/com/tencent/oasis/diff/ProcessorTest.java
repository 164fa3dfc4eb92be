package com.tencent.oasis.diff;

import com.google.gson.Gson;
import com.tencent.oasis.common.MD5Util;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Archive contents are kept as ISO-8859-1 strings, so maps of them compare byte for byte.
 */
public class ProcessorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static final String SO = "lib" + File.separator + "x.so";
    private static final String ADDED = "res" + File.separator + "added.png";

    private Map<String, String> oldEntries() {
        byte[] so = new byte[4096];
        new Random(1).nextBytes(so);
        Map<String, String> entries = new TreeMap<>();
        entries.put("a.txt", "hello old text");
        entries.put("lib/x.so", new String(so, StandardCharsets.ISO_8859_1));
        entries.put("same.txt", "unchanged");
        entries.put("gone.txt", "deleted in new");
        return entries;
    }

    private Map<String, String> newEntries() {
        Map<String, String> entries = oldEntries();
        entries.remove("gone.txt");
        entries.put("a.txt", "hello new text!");
        String so = entries.get("lib/x.so");
        entries.put("lib/x.so", so.substring(0, 100) + "patched" + so.substring(107) + "tail");
        entries.put("res/added.png", "\u0089PNG\u0000\u00ff");
        return entries;
    }

    private File zip(String name, Map<String, String> entries) throws IOException {
        File file = new File(mTemp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return file;
    }

    private static Map<String, String> unzip(File file) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> all = zipFile.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    byte[] bytes = new byte[(int) entry.getSize()];
                    new DataInputStream(in).readFully(bytes);
                    entries.put(entry.getName(), new String(bytes, StandardCharsets.ISO_8859_1));
                }
            }
        }
        return entries;
    }

    private File makePatch(File oldApk) throws IOException {
        File newApk = zip("new.apk", newEntries());
        DiffProcessor diffProcessor = new DiffProcessor(mTemp.newFolder().getPath(), oldApk.getPath(),
                newApk.getPath());
        assertEquals(AbstractProcessor.ERR_OK, diffProcessor.diff());
        File patch = new File(mTemp.getRoot(), "out/patch.zip");
        assertEquals(AbstractProcessor.ERR_OK, diffProcessor.getOutput(patch.getPath()));
        return patch;
    }

    private int patch(File oldApk, File patch) {
        return new PatchProcessor(mTemp.getRoot() + "/patchWork", oldApk.getPath(), patch.getPath()).patch();
    }

    @Test
    public void diffWritesManifestDiffsAndAddedFiles() throws Exception {
        File oldApk = zip("old.apk", oldEntries());
        Map<String, String> patch = unzip(makePatch(oldApk));

        assertEquals(new HashSet<>(Arrays.asList("a.txt.diff", "lib/x.so.diff", "oasis.des", "res/added.png")),
                patch.keySet());
        assertEquals(newEntries().get("res/added.png"), patch.get("res/added.png"));
        Describe describe = new Gson().fromJson(patch.get("oasis.des"), Describe.class);
        Map<String, String> rules = new HashMap<>();
        rules.put("a.txt", "a.txt.diff");
        rules.put(SO, SO + ".diff");
        assertEquals(rules, describe.rules);
        assertEquals(Collections.singletonList(ADDED), describe.adds);
        assertEquals(Collections.singletonList("gone.txt"), describe.deletes);
        assertEquals(4, describe.all);
        assertEquals(1, describe.eq);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(oldApk.toPath()));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), describe.baseline);
    }

    @Test
    public void patchRebuildsNewArchive() throws Exception {
        File oldApk = zip("old.apk", oldEntries());
        PatchProcessor patchProcessor = new PatchProcessor(mTemp.newFolder().getPath(), oldApk.getPath(),
                makePatch(oldApk).getPath());
        assertEquals(AbstractProcessor.ERR_OK, patchProcessor.patch());
        File result = new File(mTemp.getRoot(), "result.apk");
        assertEquals(AbstractProcessor.ERR_OK, patchProcessor.getOutput(result.getPath()));
        assertEquals(newEntries(), unzip(result));
    }

    @Test
    public void archiveThatIsNotZipFailsUnzip() throws Exception {
        File notZip = new File(mTemp.getRoot(), "not.apk");
        Files.write(notZip.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        File oldApk = zip("old.apk", oldEntries());
        assertEquals(AbstractProcessor.ERR_UNZIP,
                new DiffProcessor(mTemp.newFolder().getPath(), notZip.getPath(), oldApk.getPath()).diff());
        assertEquals(AbstractProcessor.ERR_UNZIP, patch(oldApk, notZip));
    }

    @Test
    public void badManifestFailsPatch() throws Exception {
        File oldApk = zip("old.apk", oldEntries());
        assertEquals(AbstractProcessor.ERR_PATCH_READ_DESCRIBE,
                patch(oldApk, zip("none.zip", Collections.singletonMap("a.txt", "x"))));
        assertEquals(AbstractProcessor.ERR_PATCH_PARSE_DESCRIBE,
                patch(oldApk, zip("malformed.zip", Collections.singletonMap("oasis.des", "{\"rules\":"))));
        String baseline = "\"baseline\":\"" + MD5Util.md5(oldApk) + "\",";
        assertEquals(AbstractProcessor.ERR_PATCH_BINARY, patch(oldApk, zip("rule.zip",
                Collections.singletonMap("oasis.des", "{" + baseline + "\"rules\":{\"a.txt\":\"../x\"}}"))));
        assertEquals(AbstractProcessor.ERR_COPY_FILE, patch(oldApk, zip("add.zip",
                Collections.singletonMap("oasis.des", "{" + baseline + "\"adds\":[\"../x\"]}"))));
    }

    @Test
    public void patchOnAnotherArchiveFailsBaseline() throws Exception {
        File patch = makePatch(zip("old.apk", oldEntries()));
        assertEquals(AbstractProcessor.ERR_PATCH_BASELINE_MISMATCH, patch(zip("other.apk", newEntries()), patch));
    }

    @Test
    public void missingArchiveThrows() throws Exception {
        File oldApk = zip("old.apk", oldEntries());
        String missing = new File(mTemp.getRoot(), "missing.apk").getPath();
        try {
            new DiffProcessor(mTemp.newFolder().getPath(), oldApk.getPath(), missing);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            new PatchProcessor(mTemp.newFolder().getPath(), oldApk.getPath(), missing);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
