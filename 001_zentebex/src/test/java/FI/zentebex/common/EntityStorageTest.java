package FI.zentebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Elements stored with their header fields and read back, as EntityEncoding and the mail piping do. */
public class EntityStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static HeaderList headers(String name, String value) {
        HeaderList list = new HeaderList();
        list.append(new Header(name, value));
        return list;
    }

    static void save(EntityMemory entity, String key, HeaderList headers, String data) throws Exception {
        OutputStream out = entity.save(key, headers);
        out.write(data.getBytes("8859_1"));
        entity.closeStream(out);
    }

    static String load(EntityMemory entity, String key, HeaderList headers, int available) throws Exception {
        InputStream in = entity.load(key, headers);
        assertEquals(available, in.available());
        String data = new String(in.readAllBytes(), "8859_1");
        entity.closeStream(in);
        return data;
    }

    @Test
    public void storesPartsInMemoryAndFiles() throws Exception {
        EntityCache.initialize(folder.getRoot().getPath(), true);
        EntityMemory[] entities = {new EntityMemory(), new EntityCache(), new EntityCache(new File(folder.getRoot(), "id").getPath())};
        for (EntityMemory entity : entities) {
            save(entity, "", headers("Subject", "s"), "message");
            save(entity, "1", headers("Content-Type", "text/plain"), "part one");
            save(entity, "2", null, "two");
            assertEquals(2, entity.getNumberOfElements());
            HeaderList list = new HeaderList();
            assertEquals("part one", load(entity, "1", list, 8));
            assertEquals("text/plain", list.getHeaderValue("content-type"));
            assertEquals("two", load(entity, "2", list, 3));
            assertEquals(1, list.size());
            entity.delete("");
            assertEquals(2, entity.getNumberOfElements());
            entity.reset();
            assertEquals(0, entity.getNumberOfElements());
        }
        // The header file of the main entity is the message's header cache file
        save(entities[2], "", headers("Subject", "s"), "message");
        assertEquals("Subject: s\r\n\r\n", new String(java.nio.file.Files.readAllBytes(new File(folder.getRoot(), "id_").toPath()), "8859_1"));
        entities[2].reset();
        assertEquals(0, folder.getRoot().list().length);
        EntityCache.initialize(folder.getRoot().getPath(), false);
    }

    @Test
    public void archivesPartsInJar() throws Exception {
        String path = new File(folder.getRoot(), "notify").getPath();
        HeaderList head = headers("", "HTTP/1.0 200 OK");
        head.append(new Header("Subject", "hello"));
        head.append(new Header("Content-Type", "multipart/mixed;\r\n\tboundary=\"b\""));
        EntityArchive archive = new EntityArchive(path, head);
        save(archive, "1", headers("Content-Type", "text/plain; charset=us-ascii"), "body");
        archive.close();

        // Read the way OwnMsgURLConnection lists archived messages
        JarFile jar = new JarFile(path);
        assertEquals("hello", jar.getManifest().getMainAttributes().getValue("Subject"));
        // a folded value is kept unfolded, on one line
        assertEquals("multipart/mixed; boundary=\"b\"", jar.getManifest().getMainAttributes().getValue("Content-Type"));
        jar.close();

        archive = new EntityArchive(path);
        assertEquals(1, archive.getNumberOfElements());
        HeaderList list = new HeaderList();
        InputStream in = archive.load("1", list);
        assertEquals("body", new String(in.readAllBytes(), "8859_1"));
        assertEquals("text/plain; charset=us-ascii", list.getHeaderValue("Content-Type"));
        archive.delete("");
        assertFalse(new File(path).exists());
    }

}
