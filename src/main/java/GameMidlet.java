/*
 * Boots the MIDlet and then serves as a static toolkit for the rest of the game. startApp starts a
 * thread that shows a splash screen, loads the sprite sheet, the level lists and saved settings,
 * waits on the splash screen's lock, and then opens the menu. Static fields hold the shared state:
 * screen size, fonts, level tables, sound players and cached downloaded-map names. Helpers draw
 * HUD pieces, borders, banners, snow and backgrounds by clipping regions out of sheet images.
 * Others persist the sound mode, the unlocked level and best times in small record stores, where
 * each single-value store keeps its value in record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements Runnable {
    public static Image borderImage;
    public static Image hudImage;
    public boolean started;

    public boolean running;

    public static GameMidlet instance;
    /**
     * Slot i of sounds is built from soundFiles[i]; names ending in .mid get the MIDI content
     * type.
     */
    private final static String[] soundFiles = { "0.amr", "1.amr", "2.amr", "k.mid" };
    /**
     * Entries stay null when a resource is missing or fails to load, so every user of this array
     * checks for null first.
     */
    private static SoundPlayer sounds[] = new SoundPlayer[soundFiles.length];
    private static boolean soundMuted = false;

    public static int screenWidth;
    public static int screenHeight;
    public static int boardX, boardY;
    public static Image spriteSheet;

    public static BitmapFont font;
    public static BitmapFont smallFont;

    public static LevelInfo[] singleLevels;
    public static LevelData2[] multiLevels;
    public static int unlockedLevel;

    /**
     * Parallel step tables in screen coordinates, where y grows downward: index 0 is left, 1 down,
     * 2 right, 3 up.
     */
    public static final int dirX[] = new int[] { -1, 0, +1, 0 };
    public static final int dirY[] = new int[] { 0, +1, 0, -1 };


    public static String countdownLabels[] = new String[] { "READY", "SET", "GO" };

    public static Random random = new Random();

    /**
     * -1 marks the cached count and name list as stale; the next getSingleLevelCount call reloads
     * them from the record store.
     */
    public static int savedSingleCount = -1;
    private static String[] savedSingleNames;
    public static int savedMultiCount = -1;
    private static String[] savedMultiNames;

    public static long lastRepaintTime = 0;

    public static String[] soundModeLabels = new String[] { "ON", "ONLY FX", "OFF" };
    public static int soundMode = 0;

    /**
     * Parallel per-flake arrays, created lazily on the first snowy drawSnow call.
     */
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeSpeed;
    private static int flakeDrift;
    public static boolean snowing;

    /**
     * Parallel to backgroundImages: index k pairs the fill colour with /bg(k+1).png.
     */
    private static int[] backgroundColors;
    private static Image[] backgroundImages;

    static {
        // A failed image load is only printed, so images after the failing one stay null.
        try {
            backgroundColors = new int[]
            { 0xFAD9D1, 0xF3E5DF, 0xD7DAD5 };

            backgroundImages = new Image[backgroundColors.length];
            for (int i = 0; i < backgroundColors.length; i++)
                backgroundImages[i] = Image.createImage("/bg" + (i + 1)
                        + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public GameMidlet() {
    }

    public void startApp() throws MIDletStateChangeException {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int m = c.get(Calendar.MONTH);
        // Snow is shown from 21 November through the end of January.
        if ((m == Calendar.NOVEMBER && c.get(Calendar.DAY_OF_MONTH) > 20) || m == Calendar.DECEMBER || m == Calendar.JANUARY)
            snowing = true;
        // Guards against startApp being called again after a pause, so only one loader thread is
        // ever started.
        if (!started) {
            started = true;
            instance = this; // used in various locations
            new Thread(this).start();
        }
    }

    /**
     * Runs once on the thread started by startApp: splash first, loading on this thread, then the
     * menu.
     */
    public void run() {
        running = true;
        SplashScreen s = new SplashScreen();
        showScreen(s);
        s.serviceRepaints();
        // The splash animates on its own thread while this thread does the blocking asset loading.
        new Thread(s).start();
        loadAssets();
        // Blocks until another thread calls notify on s.lock; the menu is not shown before that.
        synchronized (s.lock) {
            try {
                s.lock.wait();
            } catch (InterruptedException e) {
            }
        }
        running = false;
        s.logoImage = null;
        s.loadingImage = null;
        s = null;
        // An off-screen image the size of the screen; createImage throws on a width or height of
        // zero or less, so the screen size must be known by now.
        Board.tileImage = Image.createImage(screenWidth, screenHeight);
        showScreen(new GameMenu());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        shutdownAudio();
    }

    /**
     * Loads each sound once; a resource that cannot be opened or decoded leaves its slot null and
     * is silently skipped.
     */
    public static void loadSounds() {
        for (int i = 0; i < soundFiles.length; i++) {
            try {
                // The leading slash makes the path absolute, so the class used for the lookup does
                // not change which resource is found.
                InputStream inputStream = new Object().getClass().getResourceAsStream("/" + soundFiles[i]);
                if (inputStream != null) {
                    if (soundFiles[i].endsWith(".mid"))
                        sounds[i] = new SoundPlayer(inputStream, 0, "audio/midi");
                    else 
                        sounds[i] = new SoundPlayer(inputStream, 0);
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void shutdownAudio() {
        stopAllSounds();
        SoundPlayer.shutdown();
    }

    /**
     * Does nothing while muted or when the slot failed to load; playback errors are swallowed so a
     * sound problem never stops the game.
     */
    public static void playSound(int num) {
        if (soundMuted || sounds[num] == null)
            return;
        try {
            sounds[num].startPlayback();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false when the slot has no player; otherwise passes on the player's own result.
     */
    public static boolean setSoundVolume(int num, int level) {
        if (sounds[num] != null)
            return sounds[num].setVolume(level);
        return false;
    }

    /**
     * Muting also stops anything already playing, not just future playSound calls.
     */
    public static void setSoundMuted(boolean paramSoundMuted) {
        soundMuted = paramSoundMuted;
        if (soundMuted)
            stopAllSounds();
    }

    public static void stopAllSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] == null)
                continue;
            try {
                sounds[i].stopPlayback();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted, so only the sw by sh
     * region starting at (sx, sy) shows at (x, y). Example: sx 90, sy 24 draws the image at (x-90,
     * y-24). The clip is left set, so later drawing must set its own clip.
     */
    public static void drawImageRegion(Graphics g, final Image image, int x, int y, int sx, int sy, int sw, int sh) {
        g.setClip(x, y, sw, sh);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads each level file fully into memory, counts its name/data line pairs in a first pass,
     * then sizes the array and builds the entries in a second pass. After that it restores the
     * unlocked level and sound mode from their stores.
     */
    public static void loadAssets() {
        try {
            spriteSheet = Image.createImage("/a.png");

            try {
                DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/maps/single.txt"));
                int read = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(500);
                // Copies the resource in 200-byte chunks until read returns zero or -1.
                do {
                    byte[] data = new byte[200];
                    read = dis.read(data, 0, 200);
                    if (read > 0)
                        baos.write(data, 0, read);
                    data = null;
                } while (read > 0);
                dis.close();
                
                // A trailing name line with no data line after it is not counted, so it is
                // dropped.
                int n = 0;
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                while (true) {
                    String name = readLine(bais);
                    if (name == null)
                        break;
                    String data = readLine(bais);
                    if (data == null)
                        break;
                    ++n;
                }
                bais.close();

                // Built-in single levels get their index as id; downloaded ones get -1 in
                // getSingleLevel.
                singleLevels = new LevelInfo[n];
                bais = new ByteArrayInputStream(baos.toByteArray());
                for (int i = 0; i < singleLevels.length; i++)
                    singleLevels[i] = new LevelInfo(i, readLine(bais), readLine(bais));
                bais.close();
                bais = null;
                baos = null;
                dis = null;
            } catch (IOException ex) {
            }

            try {
                DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/maps/multi.txt"));
                int read = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(500);
                do {
                    byte[] data = new byte[200];
                    read = dis.read(data, 0, 200);
                    if (read > 0)
                        baos.write(data, 0, read);
                    data = null;
                } while (read > 0);
                dis.close();
                   
                int n = 0;
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                while (true) {
                    String name = readLine(bais);
                    if (name == null)
                        break;
                    String data = readLine(bais);
                    if (data == null)
                        break;
                    ++n;
                }
                bais.close();

                multiLevels = new LevelData2[n];
                bais = new ByteArrayInputStream(baos.toByteArray());
                for (int i = 0; i < multiLevels.length; i++)
                    multiLevels[i] = new LevelData2(readLine(bais), readLine(bais), false);
                bais.close();
                bais = null;
                baos = null;
                dis = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Starts at 0 so a fresh install has only the first level open.
            unlockedLevel = 0;
            try {
                RecordStore recordStore = RecordStore.openRecordStore("unlocked", true);
                if (recordStore.getNumRecords() > 0) {
                    byte[] data = recordStore.getRecord(1);
                    unlockedLevel = data[0];
                    // Clamps a stored level that is past the end of the built-in list, so
                    // unlockedLevel + 1 never exceeds singleLevels.length.
                    if (unlockedLevel + 1 > singleLevels.length)
                        unlockedLevel = singleLevels.length - 1;
                    data = null;
                }
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }

            try {
                RecordStore recordStore = RecordStore.openRecordStore("sound", true);
                if (recordStore.getNumRecords() > 0) {
                    byte[] data = recordStore.getRecord(1);
                    soundMode = data[0];
                    data = null;
                }
                recordStore.closeRecordStore();
                // Applies the loaded mode to the mute state; this also writes the same value back
                // to the sound store.
                setSoundMode(soundMode);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the level as one signed byte in record 1, so only values up to 127 read back
     * unchanged. A fresh store gets addRecord, whose first id is 1.
     */
    public static void saveUnlockedLevel() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("unlocked",
                    true);
            byte[] data = new byte[1];
            data[0] = (byte) unlockedLevel;
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, 1);
            else
                recordStore.setRecord(1, data, 0, 1);
            data = null;
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives a value from min to max inclusive; for example randomInt(2, 4) is 2 plus the remainder
     * modulo 3, which is 2, 3 or 4.
     */
    public static int randomInt(int min, int max) {
        return min + (Math.abs(random.nextInt()) % (1 + max - min));
    }

    /**
     * Skips any CR or LF bytes first, so blank lines are passed over. It returns null only when
     * the stream ends before a non-newline byte; for example "a\r\n\r\nb" yields "a", then "b",
     * then null.
     */
    public static String readLine(ByteArrayInputStream bais) {
        StringBuffer line = new StringBuffer();
        int ch;
        do {
            ch = bais.read();
            if (ch == -1) // end of file?
                return null;
        } while (ch == 0x0a || ch == 0x0d);

        // Stops at the next CR, LF or end of stream; the terminator is consumed but not appended.
        do {
            line.append((char) ch);
            ch = bais.read();
        } while (ch != -1 && ch != 0x0d && ch != 0x0a);
        return line.toString();
    }

    /**
     * Draws one of four arrow sprites at offsets from (x, y); any index outside 0..3 draws
     * nothing.
     */
    public static void drawArrow(Graphics g, int x, int y, int index) {
        switch (index) {
        case 0:
            drawImageRegion(g, GameMidlet.hudImage, x + 15, y - 5, 87, 93, 9, 7);
            break;
        case 1:
            drawImageRegion(g, GameMidlet.hudImage, x + 12, y + 4, 68, 93, 10, 7);
            break;
        case 2:
            drawImageRegion(g, GameMidlet.hudImage, x, y + 3, 59, 93, 9, 7);
            break;
        case 3:
            drawImageRegion(g, GameMidlet.hudImage, x, y - 4, 78, 93, 9, 7);
            break;
        }
    }

    public static String toUpperText(String text) {
        return text.toUpperCase();
    }

    /**
     * Draws a left cap, count middle pieces 11 pixels wide, then a right cap, all 14 pixels tall.
     */
    public static void drawBar(Graphics g, int x, int y, int count) {
        drawImageRegion(g, GameMidlet.hudImage, x, y, 90, 24, 16, 14);

        // Advances by 15 although the left cap is 16 wide, so the first middle piece overlaps the
        // cap by one pixel.
        x += 15;

        for (int i = 0; i < count; i++) {
            drawImageRegion(g, GameMidlet.hudImage, x, y, 116, 56, 11, 14);
            x += 11;
        }
        drawImageRegion(g, GameMidlet.hudImage, x, y, 100, 72, 15, 14);
    }

    /**
     * The left and right edges are tiled in 42-pixel segments, with 5-pixel corners and 52-pixel
     * pieces next to each corner. The corner-side pieces are drawn after the tiles, so they cover
     * the tile ends. Example: screenHeight 320 gives bh 216 and (216+41)/42 = 6 side tiles
     * starting at y = 42.
     */
    public static void drawBorder(Graphics g) {
        int i, blocksX, blocksY, pos;

        int mx = 52;

        // left, right

        int dx = 3;
        int dy = 42;

        int bh = screenHeight - 104;
        int bw = screenWidth - 104;

        // Ceiling division, so the tiles always reach the far end piece, which covers any
        // overshoot.
        blocksX = (bh + dy - 1) / dy;
        for (i = 0; i < blocksX; i++) {
            pos = (i + 1) * dy;

            drawImageRegion(g, GameMidlet.borderImage, 0, pos, 12, 0, dx, dy);
            drawImageRegion(g, GameMidlet.borderImage, screenWidth - dx, pos, 20, 0, dx, dy);
        }

        dx = 5;
        dy = 5;
        drawImageRegion(g, GameMidlet.borderImage, 0, 0, 23, 0, dx, dy);
        drawImageRegion(g, GameMidlet.borderImage, screenWidth - dx, 0, 33, 0, dx, dy);

        drawImageRegion(g, GameMidlet.borderImage, 0, screenHeight - dx, 28, 0, dx, dy);
        drawImageRegion(g, GameMidlet.borderImage, screenWidth - dx, screenHeight - dx, 15, 0, dx, dy);

        // top, bottom

        dx = 42;
        dy = 3;

        blocksY = (bw + dx - 1) / dx;
        for (i = 0; i < blocksY; i++) {
            pos = (i + 1) * dx;
            drawImageRegion(g, GameMidlet.borderImage, pos, 0, 12, 45, dx, dy);
            drawImageRegion(g, GameMidlet.borderImage, pos, screenHeight - dy, 12, 42, dx, dy);
        }

        // The 52-pixel pieces along the top and bottom sit 5 pixels in from each corner.
        dx = mx;
        dy = 3;
        drawImageRegion(g, GameMidlet.borderImage, 5, 0, 0, 61, dx, dy);
        drawImageRegion(g, GameMidlet.borderImage, screenWidth - 5 - mx, 0,
                0, 58, dx, dy);

        drawImageRegion(g, GameMidlet.borderImage, 5, screenHeight - dy, 0, 55, dx, dy);
        drawImageRegion(g, GameMidlet.borderImage, screenWidth - 5 - mx, screenHeight - dy, 0, 52, dx, dy);

        dx = 3;
        dy = mx;
        drawImageRegion(g, GameMidlet.borderImage, 0, 5, 9, 0, dx, dy);
        drawImageRegion(g, GameMidlet.borderImage, 0, screenHeight - mx - 5, 6, 0, dx, dy);

        drawImageRegion(g, GameMidlet.borderImage, screenWidth - dx, 5, 3, 0, dx, dy);
        drawImageRegion(g, GameMidlet.borderImage, screenWidth - dx, screenHeight - mx - 5, 0, 0, dx, dy);
    }

    /**
     * Sizes the bar to the label: count = (labelWidth - 15) / 11, never below 0. Example: a label
     * 60 wide gives count 4 and totalWidth 75, so the text starts at x = 1 + (75 - 60) / 2 = 8.
     */
    public static void drawLeftBanner(Graphics g, String label) {
        int labelWidth = font.stringWidth(label);

        // A label narrower than 15 pixels gives a negative value here, which the clamp below turns
        // into a bar with no middle pieces.
        int totalWidth = labelWidth - 15;

        int count = totalWidth / 11;
        if (count < 0)
            count = 0;

        totalWidth = 31 + (count * 11);

        drawBar(g, 1, screenHeight - 15, count);

        font.drawString(g, label, 1 + (totalWidth - labelWidth) / 2, screenHeight - 15 + 3);
    }

    /**
     * The same sizing as drawLeftBanner, but the bar is right-aligned against the screen edge.
     */
    public static void drawRightBanner(Graphics g, String label) {
        int labelWidth = font.stringWidth(label);

        int totalWidth = labelWidth - 15;

        int count = totalWidth / 11;
        if (count < 0)
            count = 0;

        totalWidth = 31 + (count * 11);

        // The bar sits 15 pixels above the bottom, and the text is drawn 3 pixels lower than the
        // bar.
        drawBar(g, screenWidth - totalWidth, screenHeight - 15, count);

        font.drawString(g, label, screenWidth - totalWidth + (totalWidth - labelWidth) / 2, screenHeight - 15 + 3);
    }

    /**
     * max is tested first, so when min is greater than max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        if (value >= max)
            return max;
        if (value <= min)
            return min;
        return value;
    }

    /**
     * Returns how many single levels can be played: built-in levels up to unlockedLevel plus every
     * downloaded map. Example: unlockedLevel 2 with 3 downloads gives 6. The names are reloaded
     * only while the cache is marked -1, and the download form's list is rebuilt to match.
     */
    public static int getSingleLevelCount() {
        if (savedSingleCount == -1) {
            try {
                int i;
                // Deletes from the end, so the indices still left stay valid while items are
                // removed.
                for (i = MapDownloadForm.singleMapsList.size() - 1; i >= 0; i--)
                    MapDownloadForm.singleMapsList.delete(i);
                RecordStore recordStore = RecordStore.openRecordStore("dl_single", true);
                savedSingleCount = recordStore.getNumRecords();
                savedSingleNames = new String[savedSingleCount];
                RecordEnumeration enumRecords = recordStore.enumerateRecords(null, null, false);
                i = 0;
                while (enumRecords.hasNextElement()) {
                    int nextRecordId = enumRecords.nextRecordId();
                    savedSingleNames[i] = new String(recordStore.getRecord(nextRecordId));
                    MapDownloadForm.singleMapsList.append(savedSingleNames[i], null);
                    i++;
                }
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }

        // Downloaded maps come after the unlocked built-in levels in this count.
        return unlockedLevel + 1 + savedSingleCount;
    }

    /**
     * Every built-in multiplayer map counts, since none of them are locked; downloaded maps are
     * added after them.
     */
    public static int getMultiLevelCount() {
        if (savedMultiCount == -1) {
            try {
                int i;
                for (i = MapDownloadForm.multiMapsList.size() - 1; i >= 0; i--)
                    MapDownloadForm.multiMapsList.delete(i);
                RecordStore recordStore = RecordStore.openRecordStore("dl_multi", true);
                savedMultiCount = recordStore.getNumRecords();
                savedMultiNames = new String[savedMultiCount];
                RecordEnumeration enumRecords = recordStore.enumerateRecords(null, null, false);
                i = 0;
                while (enumRecords.hasNextElement()) {
                    int nextRecordId = enumRecords.nextRecordId();
                    savedMultiNames[i] = new String(recordStore.getRecord(nextRecordId));
                    MapDownloadForm.multiMapsList.append(savedMultiNames[i], null);
                    i++;
                }
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }

        return multiLevels.length + savedMultiCount;
    }

    /**
     * index counts only downloaded maps, so getSingleLevelCount must have filled savedSingleNames
     * first. The map data is read from the store named "s" plus the map name.
     */
    public static LevelInfo getSingleLevel(int index) {
        return new LevelInfo(-1, savedSingleNames[index], "s" + savedSingleNames[index]);
    }

    /**
     * index counts only downloaded maps, whose data sits in the store named "m" plus the name.
     */
    public static LevelData2 getMultiLevel(int index) {
        return new LevelData2(savedMultiNames[index], "m" + savedMultiNames[index], true);
    }

    /**
     * Removes the name record, then the map's own store (prefix plus name) and any best-time store
     * ("rs" plus name). The matching cached count is reset to -1 so the next count call reloads
     * the list.
     */
    public static void deleteSavedRecord(String storeName, String recordName) {
        String prefix;
        if (storeName == "dl_single") { // reference comparison
            prefix = "s";
            savedSingleCount = -1;
        } else {
            prefix = "m";
            savedMultiCount = -1;
        }

        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName,true);
            RecordEnumeration enumRecords = recordStore.enumerateRecords(null, null, false);
            while (enumRecords.hasNextElement()) {
                int nextRecordId = enumRecords.nextRecordId();
                String name = new String(recordStore.getRecord(nextRecordId));
                if (name.equals(recordName)) {
                    recordStore.deleteRecord(nextRecordId);
                    // This store must exist; if it does not, the RecordStoreException goes to the
                    // outer handler.
                    RecordStore.deleteRecordStore(prefix + recordName);

                    // The best-time store exists only if a time was ever saved for this map, so
                    // its absence is ignored.
                    try {
                        RecordStore.deleteRecordStore("rs" + recordName);
                    } catch (RecordStoreNotFoundException ex) {
                    }
                    break;
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * instance must already be set, which startApp does before starting the loader thread.
     */
    public static void showScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Keeps the lowest value ever stored and returns it. Downloaded maps use a store named "rs"
     * plus the name; built-in ones use "rb" plus the index. Example: with 5000 stored, 4200 is
     * saved and returned, while 6000 leaves 5000 and returns it.
     */
    public static int storeMinimumInt(int index, String name, int value) {
        String str;
        if (name != null)
            str = "rs" + name;
        else
            str = "rb" + index;

        try {
            byte[] data = new byte[4];

            // Little-endian encoding; the read below rebuilds the int with toUnsigned so that
            // bytes of 128 or more do not sign-extend.
            data[0] = (byte) (value & 0xff);
            data[1] = (byte) ((value >> 8) & 0xff);
            data[2] = (byte) ((value >> 16) & 0xff);
            data[3] = (byte) ((value >> 24) & 0xff);
            RecordStore recordStore = RecordStore.openRecordStore(str, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, 4);
                recordStore.closeRecordStore();
                data = null;
                return value;
            } else {
                byte[] record = recordStore.getRecord(1);
                int currMinScore = toUnsigned(record[0])
                        | (toUnsigned(record[1]) << 8)
                        | (toUnsigned(record[2]) << 16)
                        | (toUnsigned(record[3]) << 24);
                if (value < currMinScore) {
                    recordStore.setRecord(1, data, 0, 4);
                    currMinScore = value;
                }
                recordStore.closeRecordStore();
                data = null;
                return currMinScore;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        // Reached only after a store error; callers get 0 rather than an exception.
        return 0;
    }

    /**
     * time is in milliseconds and is shown as minutes:seconds:hundredths. Example: 75430 gives m
     * 1, s 15, ms 43, so "1:15:43". One special input yields an empty string.
     */
    public static String formatTime(int time) {
        if (time == 0x2000000)
            return "";
        // Despite its name, ms holds hundredths of a second: 10-millisecond units, taken modulo
        // 100.
        int ms = (time / 10) % 100;
        int s = (time / 1000) % 60;
        int m = time / 60000;
        String val = "" + m + ":";
        if (s < 10)
            val += "0";
        val += s + ":";
        if (ms < 10)
            val += "0";
        val += ms;
        return val;
    }

    /**
     * Maps a signed byte into 0..255, for example -1 to 255.
     */
    public static int toUnsigned(byte b) {
        return (b < 0 ? b + 256 : b);
    }

    /**
     * Queues a repaint on every call, but flushes it with serviceRepaints at most once for each
     * second that passes.
     */
    public static void repaintThrottled(Canvas screen) {
        long currTime = System.currentTimeMillis();
        screen.repaint();
        if (currTime - lastRepaintTime > 1000) { // force repaint sometimes
            lastRepaintTime = currTime;
            screen.serviceRepaints();
        }
    }

    /**
     * Mode 0 plays everything. Mode 1 unmutes but stops whatever is playing now. Mode 2 mutes. Any
     * other value leaves the mute state as it was but is still saved. The mode is stored as one
     * byte in record 1 of the "sound" store.
     */
    public static void setSoundMode(int mode) {
        GameMidlet.soundMode = mode;

        if (GameMidlet.soundMode == 0)
            setSoundMuted(false);
        else if (GameMidlet.soundMode == 1) {
            setSoundMuted(false);
            stopAllSounds();
        } else if (GameMidlet.soundMode == 2)
            setSoundMuted(true);
        try {
            RecordStore recordStore = RecordStore.openRecordStore("sound",
                    true);
            byte[] data = new byte[1];
            data[0] = (byte) GameMidlet.soundMode;
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, 1);
            else
                recordStore.setRecord(1, data, 0, 1);
            data = null;
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves and draws 400 white 2x2 flakes each frame, and only during the snow season set in
     * startApp.
     */
    public static void drawSnow(Graphics g) {
        if (!snowing)
            return;
        // First placement: x from -100 to screenWidth + 98, so sideways drift can carry flakes in
        // from off-screen, and y from -100 to -2, so the flakes enter in a staggered way.
        if (flakeX == null) {
            flakeX = new int[400];
            flakeY = new int[400];
            flakeSpeed = new int[400];
            for (int i = 0; i < flakeX.length; i++) {
                flakeX[i] = randomInt(-100, 100 + screenWidth - 2);
                flakeY[i] = -randomInt(2, 100);
                flakeSpeed[i] = randomInt(2, 4);
            }
            flakeDrift = 0;
        }

        // A shared wind that does a random walk by -1, 0 or +1 each frame, held within -2..2.
        flakeDrift += randomInt(-1, 1);
        if (flakeDrift > 2)
            flakeDrift = 2;
        if (flakeDrift < -2)
            flakeDrift = -2;

        for (int i = 0; i < flakeX.length; i++) {
            flakeX[i] += randomInt(-2, 2) + flakeDrift;
            flakeY[i] += flakeSpeed[i];

            // Flakes that fall below the screen respawn just above the top (y -10 to -2) with a
            // new speed.
            if (flakeY[i] > screenHeight) {
                flakeX[i] = randomInt(-100, 100 + screenWidth - 2);
                flakeY[i] = -randomInt(2, 10);
                flakeSpeed[i] = randomInt(2, 4);
            }
            g.setColor(0xffffff);
            g.setClip(flakeX[i], flakeY[i], 2, 2);
            g.fillRect(flakeX[i], flakeY[i], 2, 2);
        }
    }

    /**
     * Fills the screen with a colour and centres the matching background image over it.
     */
    public static void drawBackground(Graphics g, int level) {
        // abs keeps negative level ids, such as -1 for downloaded levels, in range: -1 maps to 1.
        int fill = Math.abs(level) % backgroundColors.length;
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(backgroundColors[fill]);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.drawImage(backgroundImages[fill], GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

}
