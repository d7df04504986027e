/*
 * Menu tests that boot the MIDlet through Phone, press keys one frame at a time and check
 * screen.state, menuItem and menuStrings. Reflection reads emulator internals: the commands
 * attached to a Displayable and the MIDlet's destroyed flag. restart() keeps the record stores, so
 * the language and option tests can check that choices survive a relaunch.
 */
package ATS;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class MenuTest
{
    /**
     * Displayable has no public way to count its commands, so the private getCommands Vector is
     * read through reflection.
     */
    private static int commands(GameData screen) throws Exception
    {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return ((Vector)method.invoke(screen)).size();
    }

    @Test
    public void startShowsTheSplashForSixtyFramesThenTheMenu() throws Exception
    {
        Phone phone = Phone.boot();
        assertEquals(4, phone.screen.state);
        // boot() returns once countDown has left 60, so painting countDown more frames still
        // leaves the splash up with no title image and no commands. One more frame switches to the
        // menu, loads the images and adds two commands.
        phone.paint(phone.screen.countDown);
        assertEquals(4, phone.screen.state);
        assertNull(phone.screen.titlescreen);
        assertEquals(0, commands(phone.screen));
        phone.paint(1);
        assertEquals(0, phone.screen.state);
        assertNotNull(phone.screen.titlescreen);
        assertNotNull(phone.screen.tableImage);
        assertNotNull(phone.screen.hud);
        assertNotNull(phone.screen.balls);
        assertEquals(2, commands(phone.screen));
    }

    @Test
    public void firstStartAsksForTheLanguageAndSavesIt() throws Exception
    {
        Phone phone = Phone.start();
        // On an empty record store the four-entry language list comes first.
        assertEquals(Arrays.asList(new String[] {"English", "Fran\u00e7ais", "Espa\u00f1ol", "Deutsch"}), phone.menu());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // DOWN then FIRE picks the second language, and the menu strings here end with a NUL
        // character.
        assertEquals("Nouvelle partie\0", phone.menu().elementAt(0));
        assertEquals(5, phone.menu().size());
        phone.restart();
        assertEquals("Nouvelle partie\0", phone.menu().elementAt(0));
        // After the relaunch the menu has five entries, texts 0, 1, 3, 4 and 5, with text 2
        // absent.
        assertEquals(Arrays.asList(new String[] {phone.text(0), phone.text(1), phone.text(3), phone.text(4), phone.text(5)}), phone.menu());
    }

    private static boolean destroyed() throws Exception
    {
        // destroyed is a private field of the MIDlet base class, read on Main.instance.
        java.lang.reflect.Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(Main.instance);
    }

    @Test
    public void mainMenuWrapsAndBackOrExitEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.english();
        phone.press(Phone.UP);
        // UP from the first of the five entries wraps to index 4, and DOWN wraps back to 0.
        assertEquals(4, phone.screen.menuItem);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.screen.menuItem);
        phone.press(Phone.BACK);
        assertNull(Main.instance.screen);
        assertTrue(destroyed());

        phone = Phone.english();
        phone.press(Phone.UP);
        // The last entry exits just as BACK does, clearing the screen and destroying the MIDlet.
        phone.press(Phone.FIRE);
        assertNull(Main.instance.screen);
        assertTrue(destroyed());
    }

    @Test
    public void optionsAreSavedAndReadBack() throws Exception
    {
        Phone phone = Phone.english();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Entry 2 opens the options list of texts 9, 11, 7 and 6, and firing switches the first
        // two entries to texts 8 and 10.
        assertEquals(Arrays.asList(new String[] {phone.text(9), phone.text(11), phone.text(7), phone.text(6)}), phone.menu());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(phone.text(8), phone.menu().elementAt(0));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(phone.text(10), phone.menu().elementAt(1));

        phone.restart();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // After the relaunch the options open with texts 8 and 10, so both switches were saved.
        assertEquals(Arrays.asList(new String[] {phone.text(8), phone.text(10), phone.text(7), phone.text(6)}), phone.menu());
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(phone.text(11), phone.menu().elementAt(1));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.menu().size());
        // Firing a later entry brings back the four-language list, and BACK from it ends the
        // MIDlet.
        assertEquals("Deutsch", phone.menu().elementAt(3));
        phone.press(Phone.BACK);
        assertNull(Main.instance.screen);
    }
}
