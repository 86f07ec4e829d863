/*
 * Tests how download candidates are resolved from CurseForge, Modrinth and direct URLs, against a
 * local stub server. start writes the remote files and points both API base URLs at the stub. It
 * then starts the manager as game 1.20.1 on forge, which the version-matching test relies on. Each
 * candidate's URL, name, hash and size are checked against what the stub serves, and the files are
 * really downloaded.
 */
package com.selladex.dlc_manager.client.download;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.RemoteStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcDownloadCandidateTest {
    /**
     * Prefixes of the stub's file tree. Each path segment after a prefix holds the id, then for
     * Modrinth a version, then the game version, loader and file name.
     */
    private static final String CF = "curseforge/100/", MR = "modrinth/mp/", DIRECT = "direct/plain.bin";

    @TempDir
    Path dir;
    HttpServer server;
    String files;

    /** Serves each file with the content "content of <path>"; the game runs 1.20.1 on forge. */
    @BeforeEach
    void start() throws Exception {
        // Every game version and loader pair is set up so that only one file fits 1.20.1 on forge
        // for version text "2.0".
        for (String f : new String[]{CF + "2001/1.20.1/forge/cf-1.0.jar", CF + "2002/1.20.1/fabric/cf-2.0-fabric.jar",
                CF + "2003/1.19.2/forge/cf-2.0-old.jar", CF + "2004/1.20.1/forge/cf-2.0.jar",
                MR + "AbCd1234/1.0/1.20.1/forge/mr-1.0.jar", MR + "Fab00001/2.0/1.20.1/fabric/mr-2.0-fabric.jar",
                MR + "Old00001/2.0/1.19.2/forge/mr-2.0-old.jar", MR + "Zzz00001/2.0/1.20.1/forge/mr-2.0.jar", DIRECT}) {
            Path p = dir.resolve("remote").resolve(f);
            Files.createDirectories(p.getParent());
            Files.writeString(p, "content of " + f);
        }
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = RemoteStubServer.start(0, dir.resolve("remote"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        files = base + "/files/";
        Path settings = dir.resolve("game/config/dlc_manager/settings.json");
        Files.createDirectories(settings.getParent());
        // Gson's parser is lenient, so the single quotes still form valid JSON.
        Files.writeString(settings, "{'curseforgeApiBaseUrl':'" + base + "','modrinthApiBaseUrl':'" + base + "'}");
        // Starting the manager after writing the settings lets the stub base URLs be loaded.
        DlcManager.init(dir.resolve("game"), "1.20.1", "forge");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    @Test
    void resolvesInPriorityOrderAndEachCandidateDownloads() throws Exception {
        // A numeric project id and the "CurseforgeFileId" spelling exercise reading numbers as
        // text and matching keys ignoring case. The priority puts Modrinth first.
        List<DlcDownloadCandidate> found = DlcDownloadCandidate.resolve(new DlcRemoteEntry(json("{'curseforgeProjectId':100,"
                + "'CurseforgeFileId':'2001','modrinthProjectId':'mp','modrinthVersionId':'AbCd1234','directUrls':['"
                + files + DIRECT + "'],'priority':'modrinth,curseforge'}")));
        // Expected order: the source named first in priority, then the other, then the direct URL.
        String[] paths = {MR + "AbCd1234/1.0/1.20.1/forge/mr-1.0.jar", CF + "2001/1.20.1/forge/cf-1.0.jar", DIRECT};
        assertEquals(3, found.size());
        for (int i = 0; i < 3; i++) {
            DlcDownloadCandidate c = found.get(i);
            String content = "content of " + paths[i], sha1 = sha1(content.getBytes());
            boolean direct = i == 2;
            assertEquals(files + paths[i], c.url);
            assertEquals(direct, c.direct);
            // API candidates take the last path segment as their name, for example "mr-1.0.jar".
            // Direct URLs carry none.
            assertEquals(direct ? null : paths[i].substring(paths[i].lastIndexOf('/') + 1), c.fileNameOverride);
            assertEquals(direct ? null : "sha1", c.hashType);
            assertEquals(direct ? null : sha1, c.hashValue);
            // The content is ASCII, so its length equals its byte count. A direct candidate has no
            // known size and reports -1.
            assertEquals(direct ? -1 : content.length(), c.expectedSize);
            // Each candidate downloads into its own folder dl0, dl1 or dl2, so the files cannot
            // collide.
            Path got = DlcDownloadService.downloadKnown(c.url, dir.resolve("dl" + i), c.fileNameOverride, c.expectedSize, null, null);
            // The hash of the downloaded bytes must match the hash of the content written.
            assertEquals(sha1, sha1(Files.readAllBytes(got)));
        }
    }

    @Test
    void versionTextFindsTheFileForTheGameVersionAndLoader() throws Exception {
        List<DlcDownloadCandidate> found = DlcDownloadCandidate.resolve(List.of("curseforge", "modrinth"), "100", "2.0", "mp", "2.0", null);
        // Only 2004 and Zzz00001 are 2.0 builds for 1.20.1 on forge. The fabric builds and the
        // 1.19.2 builds are passed over.
        assertEquals(List.of(files + CF + "2004/1.20.1/forge/cf-2.0.jar", files + MR + "Zzz00001/2.0/1.20.1/forge/mr-2.0.jar"),
                found.stream().map(c -> c.url).toList());
        // Version text with no matching file gives null from both clients rather than an error.
        assertNull(CurseForgeClient.fetchFileByIdOrVersion("100", "9.9", "1.20.1", "forge"));
        assertNull(ModrinthClient.fetchVersionByIdOrVersion("mp", "9.9", "1.20.1", "forge"));
    }

    @Test
    void failingOrMissingSourcesFallBackToDirectUrls() throws Exception {
        String direct = files + DIRECT;
        for (String priority : new String[]{"curseforge,modrinth", "modrinth,curseforge"}) {
            // Here file id 999 and version Nope0000 do not exist, so both API sources fail.
            DlcDownloadCandidate.Resolver resolver = DlcDownloadCandidate.resolver(new DlcRemoteEntry(json("{'curseforgeProjectId':'100',"
                    + "'curseforgeFileId':'999','modrinthVersionId':'Nope0000','directUrls':['" + direct + "'],'priority':'" + priority + "'}")));
            // The first call to next already moves past both failed sources and reaches the direct
            // URL.
            assertEquals(List.of(direct), resolver.next().stream().map(c -> c.url).toList());
            // lastError holds the failure of the source tried last. With curseforge first that is
            // Modrinth's Nope0000, otherwise CurseForge's 999.
            assertTrue(resolver.lastError().getMessage().contains(priority.startsWith("c") ? "Nope0000" : "999"));
            // Once the direct URLs are used up, next returns an empty list.
            assertTrue(resolver.next().isEmpty());
        }
        // An entry with only directUrls resolves straight to them.
        List<DlcDownloadCandidate> found = DlcDownloadCandidate.resolve(new DlcRequiredEntry(json("{'directUrls':['" + direct + "']}")));
        assertEquals(List.of(direct), found.stream().map(c -> c.url).toList());
    }

    @Test
    void hashFallsBackToMd5OrSha512WithoutSha1() {
        CurseForgeClient.CurseForgeFile file = new CurseForgeClient.CurseForgeFile();
        // A blank sha1 counts as missing, so the CurseForge candidate uses md5.
        file.sha1 = " ";
        file.md5 = "m";
        ModrinthClient.ModrinthVersion version = new ModrinthClient.ModrinthVersion();
        // A Modrinth version with no sha1 uses sha512.
        version.sha512 = "s";
        DlcDownloadCandidate fromFile = DlcDownloadCandidate.curseForge(file), fromVersion = DlcDownloadCandidate.modrinth(version);
        // Both results are joined into one string, so a single assert covers both fallbacks.
        assertEquals("md5:m sha512:s", fromFile.hashType + ":" + fromFile.hashValue + " " + fromVersion.hashType + ":" + fromVersion.hashValue);
    }
}
