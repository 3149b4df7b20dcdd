/*
 * Each test starts the AreaCodes MIDlet in MicroEmulator's headless host, then drives it through
 * the DisplayAccess handle with key codes, labelled commands and list selections. Every helper
 * that sends input ends with settle, so assertions see the state after the host's event thread has
 * handled the input and repainted. Results are read from the current displayable: the canvas's
 * code field, list entries, form items, or the strings captured by painting the canvas into a
 * recording Graphics.
 */
package oliva.mobile.areacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs the MIDlet in MicroEmulator's headless host and drives it as the phone does
public class AreaCodesTest
{
	/**
	 * Negative key codes sent through keyPressed; the stepping test uses them as the up and down
	 * keys.
	 */
	private static final int UP = -1, DOWN = -2;

	private MIDlet midlet;
	/**
	 * Both are set by start before each test; da carries all input and gives access to the current
	 * screen.
	 */
	private DisplayAccess da;

	// Records the strings that the canvas draws; the other calls do nothing
	private static class Recorder extends Graphics
	{
		/**
		 * Keeps strings in draw order, so assertions check both the lines and their order.
		 */
		final java.util.List<String> strings = new ArrayList<String>();

		public void drawString(String s, int x, int y, int anchor) { strings.add(s); }
		public void drawImage(Image img, int x, int y, int anchor) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void setColor(int rgb) {}
		public void setFont(Font font) {}
		public void setClip(int x, int y, int w, int h) {}
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipHeight() { return 0; }
	}

	@Before
	public void start() throws InterruptedException
	{
		// Remembered so the loop below waits for a fresh instance instead of accepting the MIDlet
		// left by an earlier test.
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--usesystemclassloader", "oliva.mobile.areacodes.AreaCodes" });
		// Polls up to 500 times at 10 ms, about five seconds, and returns only once a new
		// AreaCodes has set its first screen, so no test runs against a half-started MIDlet.
		for (int i = 0; i < 500; i++)
		{
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof AreaCodes && midlet != old)
			{
				da = MIDletBridge.getMIDletAccess().getDisplayAccess();
				if (da != null && da.getCurrent() != null)
					return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("AreaCodes did not start");
	}

	// The host runs keys, commands and screen changes on its event thread: wait until it has done them and painted
	private void settle() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after events already queued, so reaching countDown means earlier keys
		// and commands are done; a five-second timeout fails the test instead of hanging.
		da.getDisplay().callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		da.serviceRepaints();
	}

	private void command(String label) throws InterruptedException
	{
		da.commandAction(find(label), da.getCurrent());
		settle();
	}

	// Selects a List entry as the phone's select key does
	private void select(int index) throws InterruptedException
	{
		// The selection is set before SELECT_COMMAND is sent, so a listener that reads the
		// selected index sees the chosen entry.
		list().setSelectedIndex(index, true);
		da.commandAction(List.SELECT_COMMAND, list());
		settle();
	}

	private Command find(String label)
	{
		// Looks up commands by label on the current screen only; a missing label fails the test
		// with the label named.
		for (Object ui : da.getCurrentUI().getCommandsUI())
		{
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label))
				return c;
		}
		throw new AssertionError("no command " + label);
	}

	private void keys(int... codes) throws InterruptedException
	{
		for (int code : codes)
		{
			da.keyPressed(code);
			settle();
		}
	}

	private java.util.List<String> painted()
	{
		Recorder g = new Recorder();
		// Paints directly into a fresh Recorder, so the result holds only this paint call's
		// strings.
		canvas().paint(g);
		return g.strings;
	}

	private RegionCodeCanvas canvas()
	{
		// Fails with ClassCastException when the current screen is not the canvas, which catches
		// unexpected screen changes.
		return (RegionCodeCanvas) da.getCurrent();
	}

	private List list()
	{
		return (List) da.getCurrent();
	}

	@Test
	public void startsOnThePlateForCode01() throws InterruptedException
	{
		assertEquals("01", canvas().code);
		assertEquals(Arrays.asList("Республика Адыгея"), painted());
	}

	@Test
	public void typedDigitsShowTheRegionOfTheirCode() throws InterruptedException
	{
		keys('7', '7');
		assertEquals(Arrays.asList("город Москва", "77, 97, 99, 177, 197, 199"), painted());
		// After 77 is shown, typing 1, 7, 8 is expected to end on code 178.
		keys('1', '7', '8');
		assertEquals("178", canvas().code);
		assertEquals(Arrays.asList("город Санкт-Петербург", "78, 98, 178, 198"), painted());
		keys('8', '6');
		assertEquals(Arrays.asList("Ханты-Мансийский ", "автономный округ Югра"), painted());
	}

	@Test
	public void aCodeThatDoesNotExistIsDropped() throws InterruptedException
	{
		// No region has 100, so the expected code falls back to "0" and nothing is drawn.
		keys('1', '0', '0');
		assertEquals("0", canvas().code);
		assertEquals(0, painted().size());
	}

	@Test
	public void upAndDownStepWrapAndSkipMissingCodes() throws InterruptedException
	{
		// Up from 01 wraps to 199; down from 99 must skip 100 and 101 to land on 102.
		keys(UP);
		assertEquals("199", canvas().code);
		keys('9', '9', DOWN);
		assertEquals("102", canvas().code);
		assertEquals(Arrays.asList("Республика ", "Башкортостан", "02, 102"), painted());
	}

	@Test
	public void listSelectsTheCurrentCodeAndShowsTheChosenOne() throws InterruptedException
	{
		keys('1', '7', '8');
		command("Список");
		int regions = 0;
		// Index 0 is skipped and placeholder names are not counted, so the list needs one entry
		// per real code.
		for (int i = 1; i < RegionCodeCanvas.regionNames.length; i++)
			if (!RegionCodeCanvas.regionNames[i].equals("<отсутствует>"))
				regions++;
		assertEquals(regions, list().size());
		assertEquals("178-город Санкт-Петербург", list().getString(list().getSelectedIndex()));

		// Zero-based entry 76 is expected to be code 77.
		select(76);
		assertEquals("77", canvas().code);
		assertEquals("город Москва", painted().get(0));
	}

	@Test
	public void searchByNameListsTheMatchingRegions() throws InterruptedException
	{
		command("По названию региона");
		TextField field = (TextField) ((Form) da.getCurrent()).get(0);
		// Mixed case checks that name matching ignores case.
		field.setString("МосКВА");
		command("Найти");
		java.util.List<String> found = new ArrayList<String>();
		for (int i = 0; i < list().size(); i++)
			found.add(list().getString(i));
		assertEquals(Arrays.asList("77-город Москва", "97-город Москва", "99-город Москва",
				"177-город Москва", "197-город Москва", "199-город Москва"), found);
		// The search is expected to clear the field after it runs.
		assertEquals("", field.getString());

		// Entry 3 of the six Moscow matches is 177.
		select(3);
		assertEquals("177", canvas().code);

		command("По названию региона");
		field.setString("Атлантида");
		command("Найти");
		assertEquals(0, list().size());
	}

	@Test
	public void mapShowsTheCodeTypedThereAndStarSwitchesViews() throws InterruptedException
	{
		keys('7', '7');
		command("Карта");
		assertEquals(Arrays.asList("77-город Москва"), painted());
		keys('5', '0');
		assertEquals(Arrays.asList("50-Московская область"), painted());
		// Star switches from the map's single "code-name" line to the plate view with all codes,
		// and a second press switches back.
		keys(Canvas.KEY_STAR);
		assertEquals(Arrays.asList("Московская область", "50, 90, 150, 190"), painted());
		keys(Canvas.KEY_STAR);
		assertEquals(Arrays.asList("50-Московская область"), painted());
	}

	@Test
	public void aboutShowsTheVersion() throws InterruptedException
	{
		command("О программе");
		Form about = (Form) da.getCurrent();
		assertEquals("О программе", about.getTitle());
		assertEquals("Автомобильные коды регионов России", about.getTicker().getString());
		assertEquals("AreaCodes v1.4", ((StringItem) about.get(0)).getText());
	}

	@Test
	public void exitDestroysTheMidlet() throws InterruptedException
	{
		// No settle here, because the display may be gone after exit; the loop polls for about one
		// second until another MIDlet, or none, is current.
		da.commandAction(find("Выход"), da.getCurrent());
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(10);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
