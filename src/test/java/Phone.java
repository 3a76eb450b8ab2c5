import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The SpeedDevils MIDlet started headless in MicroEmulator as org.microemu.app.Headless starts it (through
 * the emulator's own MIDlet class loader), on a record store that outlives the MIDlet. The game's classes
 * live in that loader, so the game is read and set by reflection; keys go in the way the host sends them.
 */
final class Phone {
    /**
     * The arrows, select and the right soft key arrive as negative codes, as the host sends them;
     * KEY_0 is the character code of '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7, KEY_0 = 48;

    /** The phone started last; {@link #shutdown()} destroys its MIDlet so that no game loop outlives a test. */
    static Phone current;

    /** The host's side of the emulator, as org.microemu.app.Headless sets it up: one screen for all starts. */
    static final DisplayComponent DISPLAY = new NoUiDisplayComponent();
    /**
     * One context serves every start, so its input method, device display and font manager are
     * built once and shared by all Phones.
     */
    static final EmulatorContext HOST = new EmulatorContext() {
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return DISPLAY; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public java.io.InputStream getResourceAsStream(String name) {
            // Resources are looked up through whichever MIDlet is current, so after restart() they
            // come from the new MIDlet's class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    final RecordStoreManager storage;
    final MIDlet midlet;
    final Object game;
    private boolean loaded;

    /** A first start: no saved record. */
    static Phone start() {
        // A fresh manager for each start, so no record carries over from one test to the next.
        return new Phone(new MemoryRecordStoreManager());
    }

    /** A start on a saved SPEEDRECORD record (the 9 bytes saveSettings() writes). */
    static Phone start(int... saved) throws Exception {
        MemoryRecordStoreManager storage = new MemoryRecordStoreManager();
        // Each int is narrowed to a byte, so 200 is stored as -56; the first record added gets id
        // 1, the id record() reads back.
        byte[] data = new byte[saved.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) saved[i];
        }
        storage.openRecordStore("SPEEDRECORD", true).addRecord(data, 0, data.length);
        return new Phone(storage);
    }

    private Phone(RecordStoreManager storage) {
        this.storage = storage;
        Common emulator = new Common(HOST);
        // The storage is set before initMIDlet starts the MIDlet, so the game's first read of its
        // records already goes to this manager.
        emulator.setRecordStoreManager(storage);
        List<String> params = new ArrayList<String>();
        params.add("SpeedDevils");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Reflection below relies on this MIDlet's loader, so a failed start is caught here rather
        // than as a missing field later.
        if (!midlet.getClass().getName().equals("SpeedDevils")) {
            throw new IllegalStateException("the MIDlet did not start: " + midlet.getClass());
        }
        // Loaded through the MIDlet's own loader; the instance read is the one the running MIDlet
        // uses.
        game = staticOf("RaceCanvas", "instance");
        current = this;
    }

    static void shutdown() throws Exception {
        // Only a MIDlet the bridge still holds a context for is destroyed, so after the game has
        // ended itself this only clears current.
        if (current != null && MIDletBridge.getMIDletContext(current.midlet) != null) {
            MIDletBridge.getMIDletAccess(current.midlet).destroyApp(true);
        }
        current = null;
    }

    /** The host destroys the MIDlet, then starts it again on the same record store. */
    Phone restart() throws Exception {
        // The old MIDlet is destroyed before the new one starts, so two game loops never run on
        // the same record store.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        return new Phone(storage);
    }

    byte[] record() throws Exception {
        // Opened without creating it, so reading before anything was saved fails instead of
        // yielding an empty store.
        RecordStore store = storage.openRecordStore("SPEEDRECORD", false);
        return store.getRecord(1);
    }

    /** Presses a key (released by release()) and waits until the game has it. */
    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sync();
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sync();
    }

    void tap(int... keys) {
        for (int key : keys) {
            // Keys go out back to back with no wait between them; the one sync() below covers them
            // all, in order.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        }
        sync();
    }

    /** Waits until the host's event thread has handed every key sent so far to the game. */
    void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens only once every
        // earlier key has been delivered.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            // After five seconds the event thread is taken as blocked, and the test fails instead
            // of hanging.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the host's event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the keys and waits for the screen (RaceCanvas.screenState) they lead to. */
    void go(int screen, int... keys) {
        tap(keys);
        awaitScreen(screen);
    }

    /** The host pauses the MIDlet: the game loop idles until resume(). */
    void pause() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // pauseApp returns at once; the sleep gives the running frame time to finish before fields
        // are changed.
        Thread.sleep(250);
    }

    /** The host starts the MIDlet again, and the pause menu's RESUME goes back into the race. */
    void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        tap(SELECT);
        // screenState 2 is the pause menu, as go(2, SOFT_RIGHT) shows; leaving it means the race
        // runs again.
        await("the race going on", () -> num("screenState") != 2);
    }

    Object staticOf(String className, String name) {
        try {
            // getDeclaredField sees only fields declared in that class itself, not inherited ones.
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the game, or of what it holds with a dotted path such as "player.speed". */
    Object get(String path) {
        Object owner = game;
        for (String name : path.split("\\.")) {
            // Each name is read from the object the previous one gave; a null on the way ends in
            // an AssertionError.
            owner = access(owner, name, null);
        }
        return owner;
    }

    int num(String path) {
        Object value = get(path);
        // Flags read as 1 or 0, so num() and is() also work on boolean fields; any other
        // non-number fails with a ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    boolean is(String path) {
        return num(path) != 0;
    }

    String text(String array, int index) {
        return ((String[]) get(array))[index];
    }

    /** Sets a number or flag, converted to the field's own type. */
    void set(String path, long value) {
        int dot = path.lastIndexOf('.');
        // Everything before the last dot is read with get(); with no dot lastIndexOf gives -1 and
        // substring(0) is the whole path.
        access(dot < 0 ? game : get(path.substring(0, dot)), path.substring(dot + 1), value);
    }

    /** Runs a no-argument method of what the path names, e.g. "player.update". */
    void call(String path) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? game : get(path.substring(0, dot));
        try {
            // Only a parameterless method declared in the owner's own class is found; exceptions
            // the game throws arrive wrapped in an AssertionError.
            Method m = owner.getClass().getDeclaredMethod(path.substring(dot + 1));
            m.setAccessible(true);
            m.invoke(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The RGB of a pixel on the phone's screen. */
    int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DISPLAY.getDisplayImage();
        // The mask drops alpha, giving 0xRRGGBB; with no display image -1 is returned, which no
        // masked colour equals, so a waiting check keeps waiting.
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** The state of sound i (the stand-in's 0 playing, 1 stopped). */
    int sound(int i) {
        Object sound = ((Object[]) get("sounds"))[i];
        try {
            // Called by name, since the sound object's class is known only at run time.
            return (Integer) sound.getClass().getMethod("getState").invoke(sound);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object access(Object owner, String name, Long value) {
        try {
            Class<?> c = owner.getClass();
            Field f = null;
            // Walks up the superclasses; once past Object the NoSuchFieldException ends as an
            // AssertionError.
            while (f == null) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
            f.setAccessible(true);
            if (value == null) {
                return f.get(owner);
            }
            // The long is narrowed to the field's type: short and int are truncated, and a boolean
            // is true for any non-zero value; every other type, byte and long included, is
            // refused.
            Class<?> t = f.getType();
            if (t == short.class) {
                f.setShort(owner, value.shortValue());
            } else if (t == int.class) {
                f.setInt(owner, value.intValue());
            } else if (t == boolean.class) {
                f.setBoolean(owner, value != 0);
            } else {
                throw new IllegalArgumentException(name + " is " + t);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits on the running game (real time, 40-80 ms a frame) until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        // 15 seconds is about 190 to 375 frames at 40-80 ms a frame.
        await(what, 15000, condition);
    }

    void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // A condition that already holds returns at once, even with millis 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (on screen " + num("screenState") + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitScreen(int screen) {
        await("screen " + screen, () -> num("screenState") == screen);
    }

    /** Waits for the phone-model chooser of a first start, with the model guessed (none vibrates here: model 0). */
    Phone chooser() {
        awaitScreen(15);
        await("the guessed model", () -> num("modelIndex") == 0);
        return this;
    }

    /** From the start to the title, past the phone-model chooser of a first start and the title's intro. */
    Phone title() {
        if (!loaded) {
            // A saved start ends loading on the title (0), a first start on the chooser (15);
            // loaded lets later calls skip this wait.
            await("the end of loading", () -> num("loadIndex") == 48 && (num("screenState") == 0 || num("screenState") == 15));
            loaded = true;
        }
        if (num("screenState") == 15) {
            chooser().go(0, SELECT);
        }
        // The intro counts as running while roadShift is below 105; SELECT skips it.
        if (num("roadShift") < 105) {
            tap(SELECT);
        }
        return this;
    }

    /** From the title to the career hub: Play, Career mode, then entry 0 (continue) or 1 (new career) of its page. */
    Phone hub(int entry) {
        go(7, SELECT);
        // DOWN then SELECT picks CAREER MODE, the main menu's second line.
        tap(DOWN, SELECT);
        await("the career page", () -> num("menuPage") == 1);
        if (entry == 1) {
            tap(DOWN);
        }
        tap(SELECT);
        await("the welcome or the hub", () -> num("menuPage") == -1 || num("menuPage") == 2);
        // Page -1 is the welcome shown before the hub (page 2); SELECT passes it.
        if (num("menuPage") == -1) {
            tap(SELECT);
            await("the hub", () -> num("menuPage") == 2);
        }
        return this;
    }

    /** From the hub through the boss's message and story to the stage's briefing, then into its race. */
    Phone stage() {
        await("the boss's message", () -> num("messageShown") == 1);
        // Three SELECTs walk through menuPage 4, 5 and 6; race() expects page 6 as the briefing.
        for (int page : new int[] {4, 5, 6}) {
            tap(SELECT);
            await("career page " + page, () -> num("menuPage") == page);
        }
        return race();
    }

    /** Sets the race on its current track's finish checkpoint, the last record before -1, as the track's distance does. */
    void toFinish() {
        short[] data = (short[]) staticOf("RaceCanvas", "stageData");
        int level = num("currentLevel");
        // Track 1 starts at offset 0, track n from 2 on at stageIndices[n-2]; records are 4 shorts
        // long.
        int offset = level > 1 ? ((short[]) get("stageIndices"))[level - 2] : 0;
        // Stops at the last record, the one whose successor holds -1: if data[offset + 4] is -1,
        // offset is already the finish.
        while (data[offset + 4] != -1) {
            offset += 4;
        }
        spawn(offset);
    }

    /** Spawns the track record at this offset next, as the race does when a record's distance is run. */
    void spawn(int offset) {
        // Repeated until levelOffset still holds offset 100 ms later, so a write the game makes in
        // the same frame does not drop the request.
        do {
            set("levelOffset", offset);
            set("spawnReady", 1);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (num("levelOffset") != offset);
    }

    /** From the title into a running arcade race on track 1 (through the briefing and, on a first run, help). */
    Phone arcade() {
        go(7, SELECT);
        // Screen 7 is the main menu, 8 the level select; the last SELECT starts track 1.
        go(8, SELECT);
        tap(SELECT);
        return race();
    }

    /** From a briefing (or straight from level select) on into the race, past help on a first run. */
    Phone race() {
        // && binds tighter than ||: either the race (screen 1) or screen 7 on page 6, the
        // briefing.
        await("the briefing or the race", () -> num("screenState") == 1 || num("screenState") == 7 && num("menuPage") == 6);
        if (num("screenState") == 7) {
            tap(SELECT);
            await("help or the race", () -> num("screenState") == 1 || num("screenState") == 10);
        }
        // Screen 10 is help, shown on a first run; menuMode 1 is its tips page, and SELECT there
        // leads into the race.
        if (num("screenState") == 10) {
            tap(SELECT);
            await("the tips", () -> num("menuMode") == 1);
            go(1, SELECT);
        }
        await("the countdown", () -> is("raceRunning"));
        return this;
    }
}
