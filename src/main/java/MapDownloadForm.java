/*
 * Runs the map download screen and the lists of saved single-player and multi-player maps.
 * `commandAction` moves between the menu list, this form and the two saved-map lists, and the
 * Download command starts `run` on a new thread. `run` fetches a reply and reads a flag byte, a
 * UTF name, 128 tile bytes, an optional 32 wall-flag bytes, an int length and that many level
 * bytes. It then records the name in a meta store and writes the map data into a store named by a
 * prefix plus the name. The `downloading` flag, shared by the UI thread and the download thread,
 * keeps a second download from starting.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MapDownloadForm
        extends Form
        implements Runnable, CommandListener {
    /**
     * Set on the UI thread before the thread starts and cleared in the `finally` of `run`; while
     * it is set, Back on the form is ignored.
     */
    public boolean downloading = false;
    
    public TextField mapIdField;
    public StringItem statusItem;
    public GameMenu parent;
    
    private static MapDownloadForm instance;
    
    /**
     * The form is built only once, but `parent` is replaced on every call, so Back leads to
     * whichever menu asked last.
     */
    public static MapDownloadForm getInstance(GameMenu parent) {
        if (instance == null)
            instance = new MapDownloadForm();
        instance.parent = parent;
        return instance;
    }
    
    public List downloadsList;
    public static List singleMapsList;
    public static List multiMapsList;
    
    /**
     * These commands are static and are assigned in the constructor, which the singleton runs only
     * once, so the lists share these same objects.
     */
    public static Command backCommand;
    public static Command deleteCommand;
    public static Command downloadCommand;
    
    public long lastActionTime;
    
    /**
     * Builds the form and all three lists here, and sets this object as the listener on each, so
     * that `commandAction` must tell them apart by the displayable passed in.
     */
    private MapDownloadForm() {
        super("Download map");
        
        mapIdField = new TextField("Map id", "1", 255, TextField.NUMERIC);
        
        statusItem = new StringItem("", "");
        
        backCommand = new Command("Back", Command.BACK, 1);
        downloadCommand = new Command("Download", Command.OK, 1);
        deleteCommand = new Command("Delete", Command.OK, 1);
        
        setCommandListener(this);
        addCommand(downloadCommand);
        addCommand(backCommand);
        
        append("Enter map id, e.g. 1 through 5:\n");
        append(statusItem);
        append(mapIdField);
        append("Visit mapsite.example for more information");
        
        singleMapsList = new List("Single maps", List.IMPLICIT);
        multiMapsList = new List("Multi maps", List.IMPLICIT);
        
        singleMapsList.setCommandListener(this);
        singleMapsList.addCommand(deleteCommand);
        singleMapsList.addCommand(backCommand);
        
        multiMapsList.setCommandListener(this);
        multiMapsList.addCommand(deleteCommand);
        multiMapsList.addCommand(backCommand);
        
        downloadsList = new List("Downloads", List.IMPLICIT);
        downloadsList.addCommand(backCommand);
        downloadsList.setCommandListener(this);
        
        // The menu handler in `commandAction` depends on this append order: index 0 is Download, 1
        // is the single list and 2 is the multi list.
        downloadsList.append("Download map", null);
        downloadsList.append("Single maps", null);
        downloadsList.append("Multi maps", null);
    }
    
    public void run() {
        HttpFetcher fetcher = new HttpFetcher();
        
        downloading = true;
        
        try {
            statusItem.setText("Status: Downloading...");
            String url = "www.mapsite.example/maps/" + mapIdField.getString();
            if (url.startsWith("http://"))
                url = url.substring("http://".length());
            byte[] data = fetcher.fetch(url);
            statusItem.setText("Status: Download successful, saving...");
            
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            
            // Bit 0 clear means a single-player map and bit 1 set means wall flags follow. For
            // example, flags 2 gives a single-player map with wall flags, and flags 1 gives a
            // multi-player map without them.
            int flags = dis.read();
            
            boolean singlePlayerFlag = (flags & 1) == 0;
            boolean hasWallFlags = (flags & 2) != 0;
            String receivedName = dis.readUTF();
            
            // Read the whole map first, so that a broken reply leaves the saved maps as they were
            byte[] tiles = new byte[128];
            dis.read(tiles, 0, tiles.length);
            byte[] wallFlags = new byte[32];
            if (hasWallFlags)
                dis.read(wallFlags, 0, wallFlags.length);
            int len = dis.readInt();
            // The length is checked against the bytes left in the reply, so a negative or
            // oversized value fails before the array is allocated.
            if (len < 0 || len > dis.available())
                throw new IOException("Invalid map data");
            byte[] levelRaw = new byte[len];
            dis.read(levelRaw, 0, levelRaw.length);
            
            // And update record stores...
            RecordStore metaStore, dataStore;
            String prefix;
            
            // The meta store lists the saved names for each mode, and the prefix keeps single and
            // multi data stores apart even when their names are the same.
            if (singlePlayerFlag) {
                metaStore = RecordStore.openRecordStore("dl_single", true);
                GameMidlet.savedSingleCount = -1;
                prefix = "s";
            } else {
                metaStore = RecordStore.openRecordStore("dl_multi", true);
                GameMidlet.savedMultiCount = -1;
                prefix = "m";
            }
            
            // A single-player map named `Foo` is stored as `sFoo`, and a multi-player map with the
            // same name as `mFoo`.
            String recordStoreName = prefix + receivedName;
            
            // Check if the meta record already exists
            int metaId = 0;
            // A linear scan finds a meta record equal to the name. Record ids start at 1, so
            // `metaId` staying at 0 means the name was not found and a new meta record is added.
            RecordEnumeration re = metaStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int metaEnumId = re.nextRecordId();
                String metaRecord = new String(metaStore.getRecord(metaEnumId));
                if (metaRecord.equals(receivedName)) {
                    metaId = metaEnumId;
                    break;
                }
            }
            re.destroy();
            if (metaId == 0) {
                byte[] recordRaw = receivedName.getBytes();
                metaStore.addRecord(recordRaw, 0, recordRaw.length);
            }
            metaStore.closeRecordStore();
            // delete the previous record store with the same name
            try {
                // Removing the old store first makes a repeat download replace the map rather than
                // append to it; the exception for a store that does not exist yet is ignored.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (RecordStoreException rse) {
            }
            // create a new record store, and store everything in it
            dataStore = RecordStore.openRecordStore(recordStoreName, true);
            // Records are added in the order they were read: tiles, then wall flags only when bit
            // 1 was set, then the level bytes.
            dataStore.addRecord(tiles, 0, tiles.length);
            if (hasWallFlags)
                dataStore.addRecord(wallFlags, 0, wallFlags.length);
            dataStore.addRecord(levelRaw, 0, levelRaw.length);
            dataStore.closeRecordStore();
            
            // notify that we need to count available maps again
            if (singlePlayerFlag)
                GameMidlet.savedSingleCount = -1;
            else
                GameMidlet.savedMultiCount = -1;
            
            resetView();
            
            statusItem.setText("Status: Map saved as " + receivedName);
        } catch (UnsupportedEncodingException e) {
            statusItem.setText("Status: Download failed");
        } catch (IOException e) {
            statusItem.setText("Status: Download failed");
        } catch (RecordStoreException e) {
            statusItem.setText("Status: Download failed");
        } finally {
            // This runs on every outcome, so the flag is cleared and the form shown again even
            // after a failed parse or store error.
            downloading = false;
            GameMidlet.showScreen(this);
        }
    }
    
    /**
     * Clears the status text and calls both `GameMidlet` count methods, which run after the counts
     * were set to -1 on download or delete.
     */
    public void resetView() {
        statusItem.setText("");
        GameMidlet.getSingleLevelCount();
        GameMidlet.getMultiLevelCount();
    }
    
    public void commandAction(Command c, Displayable d) {
        // Presses within 300 ms of the last accepted one are dropped. For example, a press at 1000
        // ms followed by one at 1200 ms handles only the first.
        long now = System.currentTimeMillis();
        if (now - lastActionTime < 300)
            return;
        lastActionTime = now;
        
        if (d == downloadsList) {
            if (c == List.SELECT_COMMAND) {
                switch (downloadsList.getSelectedIndex()) {
                    case 0: // download
                        GameMidlet.showScreen(this);
                        break;
                        
                    case 1: // single maps
                        GameMidlet.showScreen(MapDownloadForm.singleMapsList);
                        break;
                        
                    case 2: // multi maps
                        GameMidlet.showScreen(MapDownloadForm.multiMapsList);
                        break;
                }
            } else if (c == backCommand) {
                GameMidlet.showScreen(parent);
            }
        } else if (d == this) {
            if (c == downloadCommand) {
                if (!downloading) {
                    // set here too, so that a second press before the thread runs starts no other
                    downloading = true;
                    new Thread(this).start();
                }
            } else if (c == backCommand) {
                // Leaving is blocked while a download runs, so the download thread's final
                // `showScreen` does not return to this form from a different screen.
                if (!downloading)
                    GameMidlet.showScreen(downloadsList);
            }
        } else if (d == singleMapsList) {
            if (c == deleteCommand) {
                int selected = singleMapsList.getSelectedIndex();
                // Deletes only when an entry is selected; `resetView` then runs either way.
                if (selected != -1 && selected < singleMapsList.size())
                    GameMidlet.deleteSavedRecord("dl_single", singleMapsList.getString(selected));
                resetView();
            } else if (c == backCommand) {
                GameMidlet.showScreen(downloadsList);
            }
        } else if (d == multiMapsList) {
            if (c == deleteCommand) {
                int selected = multiMapsList.getSelectedIndex();
                if (selected != -1 && selected < multiMapsList.size())
                    GameMidlet.deleteSavedRecord("dl_multi", multiMapsList.getString(selected));
                resetView();
            } else if (c == backCommand) {
                GameMidlet.showScreen(downloadsList);
            }
        } else {
            // Any other displayable is treated as Back and returns to the parent menu.
            GameMidlet.showScreen(parent); // back
        }
    }
}
