package ATS;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a display, stops its frame loop and paints its
 * frames one at a time.
 */
public class Phone
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int BACK = 49;
    public static final int STAR = 42;
    public static final int POUND = 35;

    public GameData screen;
    public Graphics g;

    /**
     * A fresh MIDlet with an empty record store, its frame loop stopped during the splash.
     */
    public static Phone boot() throws Exception
    {
        // The emulator closes the last MIDlet as it starts the next, on the next one's stores: it
        // is closed first here, so its settings stay with it.
        if (Main.instance != null && Main.instance.screen != null)
        {
            Main.instance.destroyApp(false);
        }
        Main.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ATS.Main"});
        while (Main.instance == null || Main.instance.screen.countDown == 60)
        {
            Thread.sleep(5);
        }
        Phone phone = new Phone();
        phone.takeOver();
        return phone;
    }

    /**
     * A fresh MIDlet past its splash.
     */
    public static Phone start() throws Exception
    {
        Phone phone = boot();
        phone.skipSplash();
        return phone;
    }

    /**
     * Past the language list, with the English menu showing.
     */
    public static Phone english() throws Exception
    {
        Phone phone = start();
        phone.press(FIRE);
        return phone;
    }

    private void takeOver() throws Exception
    {
        screen = Main.instance.screen;
        screen.running = true;
        Thread.sleep(300);
        g = Image.createImage(128, 128).getGraphics();
    }

    /**
     * Paints through the splash, then waits for the frame that the emulator paints itself as
     * the commands appear.
     */
    public void skipSplash() throws Exception
    {
        while (screen.state == 4)
        {
            screen.paint(g);
        }
        Thread.sleep(200);
    }

    /**
     * Closes the MIDlet as the phone does and starts it again on the same record stores.
     */
    public void restart() throws Exception
    {
        Main.instance.destroyApp(false);
        screen = new Main().screen;
        Thread.sleep(200);
        skipSplash();
    }

    public void paint(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            screen.paint(g);
        }
    }

    public void press(int key)
    {
        screen.keyPressed(key);
        screen.paint(g);
        screen.keyReleased(key);
    }

    public void hold(int key, int frames)
    {
        screen.keyPressed(key);
        paint(frames);
        screen.keyReleased(key);
    }

    public Vector menu()
    {
        return screen.menuStrings;
    }

    public String text(int index)
    {
        return screen.getString(index);
    }

    public GameCanvas game()
    {
        return (GameCanvas)get(screen, "game");
    }

    public Vector balls()
    {
        return (Vector)get(game(), "balls");
    }

    public int lives()
    {
        return ((Byte)get(game(), "lives")).intValue();
    }

    /**
     * Paints until the balls stop rolling.
     */
    public void roll()
    {
        for (int i = 0; i < 1000 && game().state == 3; i++)
        {
            screen.paint(g);
        }
    }

    public static Object get(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
