import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts GameMidlet in the emulator's headless host and drives it with keys and commands, as a player does. */
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the program with record stores in memory and skips the intro. */
    public static GameMenu start() throws Exception {
        return start("memory");
    }

    /** Starts the program with the given record store kind ("file" keeps them in a folder of this JVM). */
    public static GameMenu start(String rms) throws Exception {
        if (rms.equals("file") && System.getProperty("kodo.home") == null) {
            System.setProperty("kodo.home", "1");
            System.setProperty("user.home", Files.createTempDirectory("kodo").toString());
        }
        final String[] args = { "--rms", rms, "--appclassloader", "system", "GameMidlet" };
        new Thread(() -> Headless.main(args)).start();
        // GameMidlet is first touched once the emulator has its device, so that its images load
        waitUntil(() -> DeviceFactory.getDevice() != null);
        final GameMidlet before = started;
        // the emulator is given time to set up the MIDlet's display before the test asks for it
        waitUntil(() -> GameMidlet.instance != before);
        pause(500);
        waitUntil(() -> current() instanceof SplashScreen);
        // a key ends the intro, a further key goes on to the menu
        SplashScreen splash = (SplashScreen) current();
        waitUntil(() -> splash.state > 0);
        splash.keyPressed(FIRE);
        waitUntil(() -> splash.state == 2);
        splash.keyPressed(FIRE);
        started = GameMidlet.instance;
        return waitFor(GameMenu.class);
    }

    private static GameMidlet started;

    /** BACK from play, to the main menu. */
    public static void backToMenu() {
        key(SOFT_RIGHT);
        waitFor(GameMenu.class);
    }

    public static Displayable current() {
        return GameMidlet.instance == null ? null : Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    public static <T> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 20000);
    }

    public static void waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; showing " + current());
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key on the screen showing now. */
    public static void key(int code) {
        ((GameScreen) current()).keyPressed(code);
        pause(60);
    }

    /** Invokes the command of that label on the screen showing now, after a player's pause. */
    public static void command(String label) throws Exception {
        pause(350);
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d))
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Selects the entry of that text in the list that shows it, and waits for the next screen. */
    public static void select(String entry) throws Exception {
        pause(350);
        waitUntil(() -> current() instanceof List && index((List) current(), entry) >= 0);
        List list = (List) current();
        list.setSelectedIndex(index(list, entry), true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(list)).commandAction(List.SELECT_COMMAND, list);
        waitUntil(() -> current() != list);
    }

    static int index(List list, String entry) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry))
                return i;
        return -1;
    }

    /** Reads a field the screen keeps to itself, such as the tick a player sees pass. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the main menu: PLAY, one player, the level at that place in level select, then play. */
    public static GameCanvas2 playLevel(int place) {
        key(FIRE);
        for (int i = 0; i < 3; i++)
            key(LEFT);
        key(FIRE);
        for (int i = 0; i < place; i++)
            key(RIGHT);
        key(FIRE);
        return waitFor(GameCanvas2.class);
    }

    public static int tick(GameScreen screen) throws Exception {
        return (Integer) field(screen, "tick");
    }

    /** Waits for the next tick and returns it. */
    public static int nextTick(GameScreen screen) throws Exception {
        int t = tick(screen);
        long end = System.currentTimeMillis() + 5000;
        while (tick(screen) == t && System.currentTimeMillis() < end)
            pause(5);
        return tick(screen);
    }

    /** Waits until the piece's arrow points that way, just after a tick, and presses its key once. */
    public static void step(GameScreen screen, PlayerPiece piece, int keyCode, int dir) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int t = nextTick(screen);
            if (t - (Integer) field(screen, "startTick") < 6 || piece.turnTick == t
                    || ((t - piece.turnTick + piece.turnDir - 1) & 3) != dir)
                continue;
            screen.keyPressed(keyCode);
            long turned = System.currentTimeMillis() + 300;
            while (piece.turnTick != t && System.currentTimeMillis() < turned)
                pause(5);
            if (piece.turnTick == t) {
                // the step is done once the loop draws its next frame
                Object frame = field(screen, "frame");
                while (frame.equals(field(screen, "frame")) && tick(screen) == t)
                    pause(5);
                return;
            }
        }
        throw new AssertionError("the piece never took a step " + dir);
    }

    /** Steps the single player's kodo. */
    public static void step(GameCanvas2 game, int dir) throws Exception {
        step(game, game.player, FIRE, dir);
    }

    /** Waits that many ticks. */
    public static void ticks(GameScreen screen, int count) throws Exception {
        for (int i = 0; i < count; i++)
            nextTick(screen);
    }

    /** From the main menu: PLAY, that many players, the match at that place in match select, then play. */
    public static Game playMatch(int players, int place) {
        key(FIRE);
        setPlayers(players);
        key(FIRE);
        for (int i = 0; i < place; i++)
            key(RIGHT);
        key(FIRE);
        return waitFor(Game.class);
    }

    /** Sets the player count screen to that many players. */
    public static void setPlayers(int players) {
        GameMenu menu = (GameMenu) current();
        while (menu.playerCount != players)
            key(menu.playerCount < players ? RIGHT : LEFT);
    }

    /**
     * The screen is hidden, and shown again just as its loop has found it paused and is about to
     * wait; the loop must go on.
     */
    public static void hideAndShowAsTheLoopPauses(GameScreen screen) throws Exception {
        Thread found = null;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement call : thread.getValue())
                if (call.getClassName().equals(screen.getClass().getName()) && call.getMethodName().equals("run"))
                    found = thread.getKey();
        Thread loop = found;
        Graphics g = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics();
        synchronized (screen) {
            screen.getClass().getMethod("hideNotify").invoke(screen);
            waitUntil(() -> loop.getState() == Thread.State.BLOCKED);
            screen.paint(g);
        }
        Object frame = field(screen, "frame");
        waitUntil(() -> !frame.equals(field(screen, "frame")), 3000);
    }

    /** Each player presses their key in turn: 49 ('1'), 50 ('2') and so on. */
    public static void assignKeys(Game game) {
        for (int i = 0; i < game.pieceCount; i++)
            key(49 + i);
        waitUntil(() -> game.keysAssigned == game.pieceCount);
    }
}
