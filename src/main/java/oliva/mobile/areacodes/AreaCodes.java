/*
 * A mobile application that shows vehicle region codes on a canvas, as a scrollable list, through
 * a name search, on a map and on an about screen. A single command listener switches between these
 * screens. The `mode` field records which screen is current, and the canvas keeps the selected
 * code in its `code` field. List entries have the form "NN-Name", and the code is taken back out
 * of the text before the first hyphen. The canvas is built during startApp, and later commands
 * rely on it already existing.
 */
package oliva.mobile.areacodes;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class AreaCodes extends MIDlet implements CommandListener 
{
	private Display display;
	/**
	 * Lets startApp act only once, because the platform calls it again when the application
	 * resumes after a pause.
	 */
	private boolean firstStart = true;
	
	private static final Command exitCommand = new Command("Выход", Command.EXIT, 1);
	private static final Command backCommand = new Command("Назад", Command.BACK, 1);
	
	private static final Command listCommand = new Command("Список", Command.SCREEN, 1);
	private static final Command byCodeCommand = new Command("По коду региона", Command.SCREEN, 1);
	private static final Command byNameCommand = new Command("По названию региона", Command.SCREEN, 1);
	private static final Command mapCommand = new Command("Карта", Command.SCREEN, 1);
	private static final Command searchCommand = new Command("Найти", Command.SCREEN, 1);
	private static final Command aboutCommand = new Command("О программе", Command.SCREEN, 1);
	
	private RegionCodeCanvas codeCanvas = null;
	/**
	 * These values are passed to the canvas through setMode and stored in `mode` to tell which
	 * screen is showing.
	 */
	static int MODE_CODES = 0, MODE_NAME_SEARCH = 1, MODE_LIST = 2, MODE_MAP = 3, MODE_ABOUT = 4;
	/**
	 * Stays at -1 until the first showCode call sets it.
	 */
	private int mode = -1;
	
	private List list = null;
	private Form searchForm = null;
	private TextField nameField = null;
	
	/**
	 * Builds the canvas only on the first call and registers this object for its commands; later
	 * calls reuse it.
	 */
	private void createCanvas()
	{
		if (codeCanvas == null)
		{
			codeCanvas = new RegionCodeCanvas();
			codeCanvas.addCommand(exitCommand);
			codeCanvas.addCommand(listCommand);
			codeCanvas.addCommand(byCodeCommand);
			codeCanvas.addCommand(mapCommand);
			codeCanvas.addCommand(byNameCommand);
			codeCanvas.addCommand(aboutCommand);
			codeCanvas.setCommandListener(this);
		}
	}
	
	public AreaCodes() {}

	/**
	 * When the list screen is current, the selected entry's code replaces the argument; a null
	 * code leaves the canvas's existing code unchanged.
	 */
	private void showCode(String code)
	{
		if (mode == MODE_LIST)
		{
			int index = list.getSelectedIndex();
			if (index != -1) {
				String s = list.getString(index);
				// For example, the entry "07-Name" gives "07".
				code = s.substring(0, s.indexOf("-"));
			}
		}
		mode = MODE_CODES;
		createCanvas();
		codeCanvas.setMode(MODE_CODES);
		if (code != null)
			codeCanvas.code = code;
		codeCanvas.repaint();
		display.setCurrent(codeCanvas);
	}
	
	/**
	 * Matches the lowercased query as a substring of each lowercased name, skipping index 0 and
	 * the placeholder name; an empty query therefore lists every region.
	 */
	private void searchByName()
	{
		mode = MODE_LIST;
		list = new List("Поиск", Choice.IMPLICIT);
		String query = nameField.getString();
		
		query = query.toLowerCase();
		// Clears the field so that the next search starts empty.
		nameField.setString("");
		
		// Поиск совпадений с запросом
		for (int i = 1; i < RegionCodeCanvas.regionNames.length; i++)
			if (RegionCodeCanvas.regionNames[i].toLowerCase().indexOf(query) != -1)
				if (!RegionCodeCanvas.regionNames[i].equals("<отсутствует>"))
					list.append((i < 10 ? "0" : "") + i + "-" + RegionCodeCanvas.regionNames[i], null);
				
		// Selects the first match so that SELECT opens it at once; with no matches nothing is
		// selected.
		if (list.size() > 0)
			list.setSelectedIndex(0, true);
		
		list.addCommand(exitCommand);
		list.addCommand(listCommand);
		list.addCommand(byCodeCommand);
		list.addCommand(mapCommand);
		list.addCommand(byNameCommand);
		list.addCommand(aboutCommand);
		list.setCommandListener(this);
		display.setCurrent(list);
	}
	
	public void startApp() 
	{
		if (!firstStart)
			return;
		display = Display.getDisplay(this);
		showCode(null);
		firstStart = false;
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public void commandAction(Command com, Displayable dis)
	{
		if (com == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		else if (com == listCommand) 
		{
			int index = 0;
			mode = MODE_LIST;
			list = new List("Список", Choice.IMPLICIT);
			for (int i = 1; i < RegionCodeCanvas.regionNames.length; i++)
				if (!RegionCodeCanvas.regionNames[i].equals("<отсутствует>"))
					list.append((i < 10 ? "0" : "") + i + "-" + RegionCodeCanvas.regionNames[i], null);
				
			// For example, "05" parses to 5 and selects position 4, which assumes codes 1 to 99
			// fill positions 0 to 98 in order; "123" is found by comparing text from position 99
			// on.
			if (codeCanvas.code.length() == 2 || codeCanvas.code.length() == 3)
			{
				int code = Integer.parseInt(codeCanvas.code);
				if (code >= 100)
				{
					for (int i = 99; i < list.size(); i++) 
					{
						String s = list.getString(i);
						String cd = s.substring(0, s.indexOf("-"));
						if (cd.equals(codeCanvas.code)) 
						{
							index = i;
							break;
						}
					}
				}
				else index = code - 1;
			}
			// Falls back to the first entry when the canvas code has another length.
			list.setSelectedIndex(index, true);
			
			list.addCommand(exitCommand);
			list.addCommand(byCodeCommand);
			list.addCommand(mapCommand);
			list.addCommand(byNameCommand);
			list.addCommand(aboutCommand);
			list.setCommandListener(this);
			display.setCurrent(list);
		} 
		else if (com == byCodeCommand) 
		{
			codeCanvas.setMode(MODE_CODES);
			showCode(null);
		} 
		else if (com == byNameCommand) 
		{
			mode = MODE_NAME_SEARCH;
			// Показываем окно с полем поиска
			if (searchForm == null)
			{
				searchForm = new Form("Поиск по имени");
				nameField = new TextField("Название:", "", 40, TextField.ANY);
				searchForm.append(nameField);
				searchForm.addCommand(exitCommand);
				searchForm.addCommand(searchCommand);
				searchForm.addCommand(listCommand);
				searchForm.addCommand(byCodeCommand);
				searchForm.addCommand(mapCommand);
				searchForm.addCommand(aboutCommand);
				searchForm.setCommandListener(this);
			}
			display.setCurrent(searchForm);
		} 
		else if (com == searchCommand) 
		{
			searchByName();
		} 
		else if (com == List.SELECT_COMMAND) 
		{
			int index = list.getSelectedIndex();
			if (index == -1)
				return;
			String s = list.getString(index);
			String code = s.substring(0, s.indexOf("-"));
			showCode(code);
		} 
		else if (com == mapCommand) 
		{
			codeCanvas.setMode(MODE_MAP);
			String code = null;
			int index = -1;
			// Uses the code selected in the list only if the list is the current screen.
			if (mode == MODE_LIST)
			{
				index = list.getSelectedIndex();
				if (index != -1) {
					String s = list.getString(index);
					code = s.substring(0, s.indexOf("-"));
				}
			}
			mode = MODE_MAP;
			createCanvas();
			codeCanvas.setMode(MODE_MAP);
			if (code != null)
				codeCanvas.code = code;
			codeCanvas.repaint();
			display.setCurrent(codeCanvas);
		} 
		else if (com == aboutCommand) 
		{
			mode = MODE_ABOUT;
			// Rebuilt on every request rather than kept in a field.
			Form aboutForm = new Form("О программе");
			aboutForm.setTicker(new Ticker("Автомобильные коды регионов России"));
			aboutForm.append("AreaCodes v1.4");
			aboutForm.append(new StringItem("Автор: ", "(c)2012 Иван Петров"));
			aboutForm.append(new StringItem("URL: ", "http://author.example"));
			aboutForm.addCommand(exitCommand);
			aboutForm.addCommand(listCommand);
			aboutForm.addCommand(byCodeCommand);
			aboutForm.addCommand(mapCommand);
			aboutForm.addCommand(byNameCommand);
			aboutForm.setCommandListener(this);
			display.setCurrent(aboutForm);
		}
	}
}
