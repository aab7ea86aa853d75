/*
 * Runs a map server as a child Java process over a temporary folder of maps. The game's HTTP
 * traffic goes to it through the proxy properties, and the tests drive the DOWNLOAD screens. The
 * tests run in name order and share one game run and its record stores. a saves Hill and Cross, b
 * checks that failures change nothing, c plays Hill, d plays a match with four starts, e deletes
 * the maps, and f downloads the door map and plays it. download and backToMenuFromLists move
 * between the main menu and the map lists, so each test ends where the next expects to begin.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Downloading maps from the map server stand-in, listing, deleting and playing them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest extends GameDriver {
    /**
     * Started once for the class and destroyed in stopServer.
     */
    static Process server;
    /**
     * Taken from the server's first output line; test b points the proxy elsewhere and then
     * restores this value.
     */
    static String port;

    /** A match map: the first kodo starts beside a plain switch, which opens a door of its colour and has a closed door of another colour beyond it. */
    static byte[] doorMap() throws Exception {
        // Layout written: the byte 1, the name as writeUTF (two-byte length, then "Door"), 128
        // tile bytes, and then the level bytes after an int length.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(1);
        out.writeUTF("Door");
        // Sixteen columns of eight values each, since y advances by two. The cells with x from 1
        // to 6 and an even y from 2 to 6 get 0x11 and all others get 0.
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y += 2)
                out.write(x >= 1 && x <= 6 && y >= 2 && y <= 6 ? 0x11 : 0);
        byte[] level = { 2, 0x23, 0x67, 1, 0, 0x26, 1, 0, 0x43, 0, 0, 1, 0, 0x33, 0, 0, 0, 0 };
        out.writeInt(level.length);
        out.write(level);
        return bytes.toByteArray();
    }

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // the stand-in's maps, and 3: Hill cut short by a byte, 4: the door map
        Path maps = Files.createTempDirectory("maps");
        byte[] hill = Files.readAllBytes(Paths.get("stubs/maps/1"));
        Files.write(maps.resolve("1"), hill);
        Files.copy(Paths.get("stubs/maps/2"), maps.resolve("2"));
        // copyOf to length - 1 drops only the last byte, so the reply is Hill cut short by exactly
        // one byte.
        Files.write(maps.resolve("3"), Arrays.copyOf(hill, hill.length - 1));
        Files.write(maps.resolve("4"), doorMap());
        // Port argument 0; the server prints the port it got as the last word of its first line,
        // and redirectErrorStream merges its two outputs into the one stream read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MapServer.java", "0", maps.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // With a first line such as "listening on 54321", this gives "54321".
        port = line.substring(line.lastIndexOf(' ') + 1);
        // These standard properties send the JVM's HTTP connections, the game's included, to the
        // server running locally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // The game starts only after the proxy is set, so its first download already goes to this
        // server.
        start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** From the main menu: DOWNLOAD, "Download map", the id, Download; returns the status shown. */
    static String download(String id) throws Exception {
        key(RIGHT);
        key(FIRE);
        select("Download map");
        MapDownloadForm form = waitFor(MapDownloadForm.class);
        form.mapIdField.setString(id);
        command("Download");
        // Waits for either outcome, so a failure returns its status instead of timing out.
        waitUntil(() -> form.statusItem.getText().matches("Status: (Map saved as .*|Download failed)"));
        String status = form.statusItem.getText();
        command("Back");
        // Leaves the screen on the single-map list, where entries() reads the names.
        select("Single maps");
        return status;
    }

    static String[] entries() {
        // Requires a List to be showing; the returned names are in list order.
        List list = (List) current();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = list.getString(i);
        return entries;
    }

    static void backToMenuFromLists() throws Exception {
        command("Back");
        command("Back");
        waitFor(GameMenu.class);
        // Undoes the RIGHT that download pressed, so the next download or playLevel starts from
        // the same menu item.
        key(LEFT);
    }

    @Test
    public void a_aMapIsSavedUnderItsNameAndListedOnce() throws Exception {
        assertEquals("Status: Map saved as Hill", download("1"));
        assertArrayEquals(new String[] { "Hill" }, entries());
        backToMenuFromLists();
        // Downloading the same id again replaces the map: the list still has one Hill.
        assertEquals("Status: Map saved as Hill", download("1"));
        assertArrayEquals(new String[] { "Hill" }, entries());
        command("Back");
        select("Multi maps");
        // A single map is kept out of the match list.
        assertEquals(0, entries().length);
        backToMenuFromLists();
        assertEquals("Status: Map saved as Cross", download("2"));
        command("Back");
        select("Multi maps");
        assertArrayEquals(new String[] { "Cross" }, entries());
        // The store name is the map name after "s" for single or "m" for multi. Hill still has
        // three records after two downloads.
        assertEquals(3, RecordStore.openRecordStore("sHill", false).getNumRecords());
        assertEquals(2, RecordStore.openRecordStore("mCross", false).getNumRecords());
        backToMenuFromLists();
    }

    @Test
    public void b_anUnknownIdABrokenReplyOrNoServerFailsAndStoresNothing() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        assertEquals("Status: Download failed", download("99"));
        backToMenuFromLists();
        // a reply cut short leaves the saved map of its name as it was
        assertEquals("Status: Download failed", download("3"));
        assertEquals(3, RecordStore.openRecordStore("sHill", false).getNumRecords());
        backToMenuFromLists();
        // Nothing listens on port 1, so the connection fails. The finally block restores the port
        // even if the assertion fails, so later tests still reach the server.
        System.setProperty("http.proxyPort", "1");
        try {
            assertEquals("Status: Download failed", download("1"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertArrayEquals(new String[] { "Hill" }, entries());
        assertEquals(Arrays.asList(stores), Arrays.asList(RecordStore.listRecordStores()));
        backToMenuFromLists();
    }

    @Test
    public void c_aDownloadedSingleMapIsMarkedInLevelSelectAndKeepsItsBestTime() throws Exception {
        // Place 1 in level select is the downloaded Hill; five RIGHT steps clear it.
        GameCanvas2 game = playLevel(1);
        assertEquals("Hill", game.levelName);
        for (int i = 0; i < 5; i++)
            step(game, 2);
        assertNotEquals(-1, field(game, "endTick"));
        String best = (String) field(game, "bestTimeText");
        // The best time is kept in its own store, "rs" followed by the map name.
        assertTrue(RecordStore.openRecordStore("rsHill", false).getNumRecords() > 0);
        key(SOFT_RIGHT);
        GameMenu menu = waitFor(GameMenu.class);
        key(FIRE);
        // PLAY, one player and FIRE reach level select, and RIGHT moves to Hill, whose best time
        // the menu shows.
        setPlayers(1);
        key(FIRE);
        key(RIGHT);
        assertEquals(best, field(menu, "bestTimeText"));
        key(SOFT_RIGHT);
        // Two presses go from level select to the player count screen and then to the main menu.
        key(SOFT_RIGHT);
    }

    @Test
    public void d_aDownloadedMultiMapIsOfferedWhenItHasEnoughStarts() throws Exception {
        Game game = playMatch(4, 2);
        // The third match offered to four players has four start positions, one for each player.
        assertEquals(5, game.levelData.startX.length + 1);
        assignKeys(game);
        backToMenu();
    }

    @Test
    public void e_deleteRemovesTheMapItsStoresAndItsBestTime() throws Exception {
        // Downloads Hill again, because the list was emptied of it by none of the earlier tests.
        // It leaves the single-map list showing with Hill selected for Delete.
        download("1");
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("rsHill"));
        command("Delete");
        assertEquals(0, entries().length);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("sHill"));
        // Delete also removes the map's best-time store, not only its map store.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("rsHill"));
        command("Back");
        select("Multi maps");
        command("Delete");
        assertEquals(0, entries().length);
        backToMenuFromLists();
    }

    @Test
    public void f_aDoorThatStopsAKodoKeepsItsSwitchPressed() throws Exception {
        // Map 4 is a match map and is saved to the multi-map list.
        download("4");
        backToMenuFromLists();
        Game game = playMatch(2, 3);
        assignKeys(game);
        PlayerPiece kodo = game.pieces[0];
        // Key 49 ('1') moves the first kodo. After the first step the door at column 2, row 6 is
        // open, and after the second the kodo is at x 3 with that door still open.
        step(game, kodo, 49, 2);
        assertNull(game.grid[2][6]);
        step(game, kodo, 49, 2);
        assertEquals(3, kodo.x);
        assertNull(game.grid[2][6]);
        backToMenu();
    }
}
