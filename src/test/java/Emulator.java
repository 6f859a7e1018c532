import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet Startup in MicroEmulator's headless mode, loaded by the emulator's own MIDlet
 * class loader as the window does, with a record store in memory that each test starts empty.
 * The game's classes are the emulator's copies, so their fields are reached by name.
 */
final class Emulator
{
	/**
	 * The values passed to keyPressed: negative device codes for the game and soft keys, and the
	 * character code of '*' for STAR.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	private static Headless headless;
	private static Common common;
	MIDlet midlet;
	Displayable canvas;

	/** Starts the MIDlet on an empty record store; the emulator itself is started once. */
	Emulator()
	{
		// These are static, so the emulator is set up once per JVM. Every test still gets a new
		// MIDlet on it.
		if (common == null)
		{
			headless = new Headless();
			common = (Common) get(headless, "emulator");
			DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
			// --rms memory keeps record stores in memory. Startup names the MIDlet class to run.
			common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "Startup")), device, J2SEDevice.class);
		}
		try
		{
			// Every test starts with no saved record. Deleting a store that does not exist throws.
			RecordStore.deleteRecordStore("Firby");
		}
		catch (RecordStoreException e)
		{
			// there was none
		}
		restart();
	}

	/** Starts the MIDlet anew, as a restart of the emulator would; the record store stays. */
	void restart()
	{
		common.initMIDlet(true);
		// Keeps the old canvas so that the wait ends only on the new MIDlet's canvas, not on the
		// one still shown.
		Displayable before = canvas;
		midlet = MIDletBridge.getCurrentMIDlet();
		// Allows 20 seconds before the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (current() == null || current() == before)
		{
			assertTrue("waited for the canvas", System.currentTimeMillis() < end);
			sleep();
		}
		canvas = current();
	}

	/** Starts the MIDlet and waits for its menu. */
	static Emulator atMenu()
	{
		Emulator emulator = new Emulator();
		emulator.waitForMenu();
		return emulator;
	}

	/** Restarts the MIDlet and waits for its menu. */
	void restartToMenu()
	{
		restart();
		waitForMenu();
	}

	void waitForMenu()
	{
		// The game shows its menu in state 2.
		waitFor("menu", () -> num("gameState") == 2);
	}

	/** Picks Play and waits for the level, with its start line open. */
	void play()
	{
		tap(FIRE);
		// State 4 is the level. The start line is open while dialogOpen holds.
		waitFor("level", () -> num("gameState") == 4 && flag("dialogOpen"));
	}

	/** Picks Play with progress saved at world and level and answers the question with a soft key. */
	void play(int world, int level, int softKey)
	{
		set("savedWorld", world);
		set("savedLevel", level);
		tap(FIRE);
		// The soft key is tapped only once the question is up: state 7 with textPos below zero.
		waitFor("question", () -> num("gameState") == 7 && num("textPos") < 0);
		tap(softKey);
		waitFor("level", () -> num("gameState") == 4 && flag("dialogOpen"));
	}

	/** Closes the level's start line and runs right until the condition holds. */
	void runRightUntil(String what, BooleanSupplier condition)
	{
		tap(FIRE);
		press(RIGHT);
		waitFor(what, condition);
		release(RIGHT);
	}

	/** The saved record: world, level, high score and player name. */
	String saved() throws Exception
	{
		// Opened without create, so a test that saved nothing fails here.
		RecordStore store = RecordStore.openRecordStore("Firby", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Read in the order store() writes: three ints, then a UTF string.
		return in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readUTF();
	}

	/** Writes the saved record as the game does. */
	void store(int world, int level, int highScore, String name) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(world);
		out.writeInt(level);
		out.writeInt(highScore);
		out.writeUTF(name);
		RecordStore store = RecordStore.openRecordStore("Firby", true);
		// setRecord needs record 1 to exist, so this only overwrites a save the game has already
		// made.
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	Displayable current()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	/** The screen as the emulator last painted it. */
	BufferedImage screen()
	{
		EmulatorContext context = (EmulatorContext) get(headless, "context");
		J2SEMutableImage image = (J2SEMutableImage) ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage();
		// null until the emulator has painted once.
		return image == null ? null : (BufferedImage) image.getImage();
	}

	void press(int key)
	{
		// Calls the canvas's handler directly, on the test thread.
		call(canvas, "keyPressed", key);
	}

	void release(int key)
	{
		call(canvas, "keyReleased", key);
	}

	/** Presses and releases a key, holding it for a few frames. */
	void tap(int key)
	{
		press(key);
		// Holds the key three frames and waits two more after release, so the game draws frames
		// with the key down and with it up.
		frames(3);
		release(key);
		frames(2);
	}

	/** Waits for the game to draw count frames, or half a second a frame once it has stopped. */
	void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			// frameEndTime changes once a frame. A stopped game never changes it, hence the 500 ms
			// limit for each frame.
			Object frame = value("frameEndTime");
			long end = System.currentTimeMillis() + 500;
			while (frame.equals(value("frameEndTime")) && System.currentTimeMillis() < end) sleep();
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			// The condition is checked once a frame and fails the test after 20 seconds.
			frames(1);
		}
	}

	/** A field of the game's canvas, GameCanvas, most of them static. */
	Object value(String name)
	{
		return get(canvas, name);
	}

	int num(String name)
	{
		// Number reads int, byte, short and long fields alike.
		return ((Number) value(name)).intValue();
	}

	boolean flag(String name)
	{
		return (Boolean) value(name);
	}

	void set(String name, Object to)
	{
		set(canvas, name, to);
	}

	Object player()
	{
		return value("player");
	}

	int player(String name)
	{
		return ((Number) get(player(), name)).intValue();
	}

	/** A field of an object, or a static field where the target is a class. */
	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object to)
	{
		try
		{
			field(target, name).set(target, to);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Calls a method by name, also a protected one declared by a superclass. */
	static Object call(Object target, String name, Object... args)
	{
		// A Class target means a static method of that class. Only the name and the argument count
		// are matched, so the first such overload found is called.
		for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterCount() == args.length)
				{
					try
					{
						method.setAccessible(true);
						return method.invoke(target, args);
					}
					catch (ReflectiveOperationException e)
					{
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException
	{
		for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				// getDeclaredField sees private fields but only of this one class, hence the walk
				// up through superclasses.
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
