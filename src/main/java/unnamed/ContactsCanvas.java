package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Main;

public class ContactsCanvas extends Canvas
		implements Runnable, CommandListener, ItemCommandListener, ItemStateListener, ResultCallback {

	public int pendingAction = -1;
	private boolean initialized = false;
	private Object lock = new Object();
	public boolean scrollEnabled = true;
	public static boolean debugMode = false;
	private static String titleSuffix = ")";
	public static Font font = null;
	public static Font smallFont = null;
	public static Font titleFont = null;
	public static Vector pendingCommands = null;
	public static boolean needsRefresh = true;
	public static boolean showCursor = true;
	public static String[] smileys = { ":)", ":-)", ":(", ":-(", ":<", ":-<", ";)", ";-)", ":p", ":-p", ":d", ":-d", ":>",
			":->", ":o", ":-o", ":P", ":-P", ":D", ":-D", ":O", ":-O" };
	public static String statusText = "";
	public MessageRecord[] panels = new MessageRecord[3];
	public int[] scrollOffsets = new int[panels.length];
	public int[] selectedRows = new int[panels.length];
	public static String titleSpacer = "";
	public static int selectedItemIndex = 0;
	public static int pollInterval;
	public static int timeoutSec;
	public static boolean vibrateEnabled = false;
	public static boolean searching = false;
	public static String typeAheadBuffer = "";
	public static int unusedCounter = 0;
	public int[] commandIds;
	public int[] specialKeys;
	public int backKey = -1;
	public StringItem statusItem;

	/** Whether the title bar above the tabs is shown */
	public static boolean headerVisible = false;

	public static TextField nameField = null;
	public static TextField domainField = null;
	public static String defaultDomain = "";
	public static ChoiceGroup choiceGroup = null;
	public static Vector cachedEntries = new Vector();
	public static int rowHeight = 16;
	public static int headerHeight = 16;
	public static int fontHeight = 16;
	public static String[] tabLabels = null;
	public static String[] tabKeys = null;
	private static int conversationTabIndex = 0;
	public static boolean busy = false;

	/** Tab currently shown */
	private int activeTab = 0;
	/** Entry currently selected */
	private int selectedRow = -1;
	/** First row on screen */
	private int topRow = 0;

	/** Entries of the current tab */
	private Vector entries = new Vector();
	public Object pendingTarget;
	private ChatGroup lastSelected = null;
	/** System message currently being handled */
	private SystemMessage pendingSysMsg;
	/** Option selected in the system message screen */
	private int pendingSelectIndex = -1;
	private String title = "";
	private Vector history = new Vector();
	public static int fontSizeMode = 1;

	/** Multi-tap type-ahead state */
	public long lastKeyTime = 0L;
	public int lastKey = 0;
	public String lastError = "";
	private TextBox inputBox;
	public static ContactsCanvas instance = null;

	/** Pointer support */
	public long lastTapTime = 0L;
	public long lastTapRow = -1L;
	public int pressY;
	public boolean dragging = false;

	public void initialize() {
		synchronized (lock) {
			activeTab = 0;
			entries.removeAllElements();
			pendingCommands = null;

			if (initialized) {
				return;
			}
			System.out.println("init");

			specialKeys = Settings.getIntArray("SpecialKeys");
			System.out.println("specialKeys=" + specialKeys);
			backKey = Settings.getInt("BackKey", -1);
			System.out.println("backKey=" + backKey);
			getWidth();
			getHeight();

			if (Main.wakedUpBySMS) {
				activeTab = 1;
			}

			if (tabLabels == null) {
				boolean groupsTab = false;
				boolean onlineTab = false;
				tabLabels = groupsTab
						? new String[] { Settings.getText(245), Settings.getText(246), Settings.getText(244),
								Settings.getText(248) }
						: new String[] { Settings.getText(245), Settings.getText(246), Settings.getText(244) };
				conversationTabIndex = 2;
				tabKeys = groupsTab ? new String[] { "online", "contacts", "conversations", "groups" }
						: new String[] { "online", "contacts", "conversations" };
				if (!onlineTab) {
					tabLabels = new String[] { Settings.getText(246), Settings.getText(244) };
					conversationTabIndex = 1;
					tabKeys = new String[] { "contacts", "non_conversations" };
				}
			}

			if (Settings.getFlag("RollowerEnabled", "0")) {
				ChoiceCanvas.blinkTitle = false;
			}

			fontSizeMode = Settings.getFontSize();
			font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, fontSizeMode);

			if (font == null) {
				fontHeight = 18;
			} else {
				fontHeight = font.getHeight() + 3;
			}
			rowHeight = fontHeight;

			pollInterval = Integer.parseInt(Settings.getString(15));
			timeoutSec = Integer.parseInt(Settings.getString(16));

			try {
				Settings.load();
				Enumeration keys = Settings.settingsTable.keys();
				Vector newWordPairs = new Vector();
				while (keys.hasMoreElements()) {
					String s = (String) keys.nextElement();
					s = s.trim();
					String words = (String) Settings.settingsTable.get(s);
					int wordStart;
					while (words.length() > 0) {
						wordStart = words.indexOf(' ');
						if (wordStart == -1) {
							wordStart = words.length();
						}

						String word = words.substring(0, wordStart).trim();
						newWordPairs.addElement(word);
						try {
							UiUtil.dictionary.add(word, s);
						} catch (Exception ex) {
						}

						if (wordStart < words.length() - 1) {
							words = words.substring(wordStart + 1);
						} else {
							words = "";
						}
					}
				}

				UiUtil.dictionary.save();

				newWordPairs.removeAllElements();

				/* Words are now in the dictionary, the settings table can be freed */
				Settings.settingsTable.clear();

				if (Settings.dictEnabled) {
					for (int i = 0; i < Settings.dictionaryWords.length; i++) {
						try {
							String word = (String) UiUtil.dictionary.lookup(Settings.dictionaryWords[i], 0,
									Settings.dictionaryWords[i].length());
							if (word != null) {
								Settings.putEntry(word, Settings.lookupEntry(word));
							}
						} catch (Exception nf) {
						}
					}
				}

				headerHeight = 16;

				int tabHeight = 0;
				for (int i = 0; i < tabKeys.length; i++) {
					tabHeight = Math.max(tabHeight, Settings.getImage(tabKeys[i]).getHeight());
				}
				headerHeight = tabHeight + 2;

				rowHeight = UiUtil.rowHeightFor(Settings.getImage("online"), font);

				UiUtil.headerColor = Settings.colors[2];
				UiUtil.tabColor = Settings.colors[2];
				UiUtil.scrollBarColor = Settings.colors[5];
				UiUtil.tabColor = Settings.colors[0];

				ChoiceCanvas.setBaseFont(font);
				ChoiceCanvas.foregroundColor = Settings.colors[7];
				ChoiceCanvas.spareImage = Settings.getImage("background");

				ChoiceCanvas.okLabel = UiUtil.command(7).getLabel();
				ChoiceCanvas.backLabel = UiUtil.command(6).getLabel();
				ChoiceCanvas.selectLabel = UiUtil.command(11).getLabel();
				ChoiceCanvas.roundSelection = Settings.highlightColor;

				ChoiceCanvas.callbackPending = Settings.getFlag("UseSelectCmdInCustomList", "1");

			} catch (Exception e) {
				e.printStackTrace();
			}

			instance.setCommandListener(this);
			defaultDomain = Settings.getString("DomainOnAddContact", "");
			initialized = true;
		}
	}

	public void drawScreen(Graphics g) {
		int availHeight = getHeight();
		int availWidth = getWidth();

		try {
			Font listFont = Font.getFont(font.getFace(), Settings.boldFont ? Font.STYLE_BOLD : font.getStyle(), font.getSize());

			g.setColor(Settings.colors[6]);
			g.fillRect(0, 0, availWidth, availHeight);

			UiUtil.drawHeader(g, (headerHeight + fontHeight + 1) + (headerVisible ? rowHeight : 0), availWidth,
					availHeight - ((headerHeight + fontHeight + 1) + (headerVisible ? rowHeight : 0)));

			int offset = 0;
			Main.main.getAppProperty("MicroEdition-Profile");

			/* Title bar with the application logo */
			if (headerVisible) {
				Image appLogo = Settings.getImage("App");
				g.setColor(Settings.colors[0]);
				g.fillRect(0, 0, availWidth, rowHeight);

				if (appLogo != null) {
					g.drawImage(appLogo, 3, offset + rowHeight, Graphics.TOP | Graphics.LEFT);
				}

				g.setColor(0, 0, 0);
				UiUtil.drawText(g, UiUtil.fitText(g.getFont(), title, availWidth), 18, offset + 1,
						Graphics.TOP | Graphics.LEFT);

				offset += rowHeight;
			}

			String status = "" + ((selectedRow == -1) ? 0 : (selectedRow + 1)) + "/" + entries.size();
			tabKeys[conversationTabIndex] = (Main.dm.pendingRequests() <= 0 && Main.dm.unreadCount() <= 0)
					? "non_conversations" : "conversations";

			UiUtil.drawTabs(g, availWidth, tabLabels, tabKeys, activeTab, offset, headerHeight, fontHeight,
					fontSizeMode, status);

			if (entries.size() == 0) {
				g.setColor(Settings.colors[6]);

				String caption = tabLabel(activeTab);
				String entriesMsg = "";

				if (Main.getConnection() != null && !Main.getConnection().isConnected()) {
					entriesMsg = Settings.getText(caption.equals(Settings.getText(244)) ? 159 : 565);
				} else {
					if (!caption.equals(Settings.getText(245)) && !caption.equals(Settings.getText(246))) {
						if (caption.equals(Settings.getText(244))) {
							entriesMsg = Settings.format(529, Settings.getText(103), Settings.getText(43));
						}
					} else {
						if (AppState.session != null && !AppState.session.isActive()) {
							entriesMsg = Settings.getText(565);
						} else if (Settings.getString(14).equals("0")) {
							entriesMsg = Settings.format(564, Settings.getText(103), Settings.getText(40));
						} else {
							if (caption.equals(Settings.getText(245))) {
								entriesMsg = Settings.format(564, Settings.getText(103), Settings.getText(40));
							} else {
								entriesMsg = Settings.format(526, Settings.getText(103), Settings.getText(40));
							}
						}
					}
				}

				if (panels[activeTab] == null || !panels[activeTab].isSame(entriesMsg)) {
					panels[activeTab] = null;
					panels[activeTab] = new MessageRecord(entriesMsg, null, "", null, 0, 16777215, 0);
					panels[activeTab].layout(3, 3, availWidth, 3, 3, false);
					scrollOffsets[activeTab] = 0;
					selectedRows[activeTab] = ((availHeight - (headerHeight + fontHeight)) / rowHeight) > panels[activeTab]
							.lineCount() ? panels[activeTab].lineCount() - 1
							: ((availHeight - (headerHeight + fontHeight)) / rowHeight) - 1;
				}

				panels[activeTab].paint(new Point(3, headerHeight + fontHeight + 1), g, scrollOffsets[activeTab],
						selectedRows[activeTab], false, headerHeight + fontHeight + 1, rowHeight,
						availHeight - (headerHeight + fontHeight), 3, 3, 3, availWidth, 3);

				return;
			}
			int visibleRows = (availHeight - (headerHeight + fontHeight)) / rowHeight;

			if (!dragging && topRow + visibleRows >= entries.size()) {
				topRow = selectedRow / visibleRows * visibleRows;
				if (entries.size() - selectedRow < visibleRows) {
					topRow = entries.size() - visibleRows;
				}
				if (topRow < 0 || selectedRow < visibleRows) {
					topRow = 0;
				}
			}

			int row = topRow;
			int middle = offset + (headerHeight + fontHeight + 1);

			g.setFont(listFont);
			int contactIconWidth = 16;
			int contactIconHeight = 16;
			if (Settings.getImage("online") != null) {
				contactIconHeight = Settings.getImage("online").getHeight();
				contactIconWidth = Settings.getImage("online").getWidth();
			}
			int bubbleOverlap = 7;
			int iconSpace = 1 + contactIconWidth;
			if (Settings.getImage("bubble") != null) {
				iconSpace += Settings.getImage("bubble").getWidth() - bubbleOverlap;
			}
			iconSpace += Settings.iconGap;

			/* Offsets aligning the text and the icons inside a row */
			int topPadding = UiUtil.baselineOffset(rowHeight, g.getFont());
			int middle2 = UiUtil.centerOffset(rowHeight, contactIconHeight);

			for (int index = 0; index < visibleRows && index < entries.size(); index++) {
				Image typeIcon = entryIcon((ChatGroup) entries.elementAt(row));

				if (row == selectedRow) {
					g.setColor(Settings.colors[8]);
					UiUtil.drawBar(g, 0, middle + index * rowHeight, availWidth, rowHeight, Settings.highlightColor);
					g.setColor(Settings.colors[9]);
				} else {
					g.setColor(0, 0, 0);
				}

				if (typeIcon != null) {
					g.drawImage(typeIcon,
							Settings.mirrorLayout ? availWidth - iconSpace + Settings.iconGap : getWidth() / 100 * 2,
							middle + index * rowHeight + middle2, Graphics.BOTTOM | Graphics.LEFT);
				}

				Image bubble = bubbleIcon((ChatGroup) entries.elementAt(row));
				if (bubble != null) {
					g.drawImage(bubble,
							Settings.mirrorLayout ? availWidth - getWidth() / 100 * 2
									: iconSpace - Settings.iconGap + bubble.getWidth() / 10,
							middle + index * rowHeight + middle2 - contactIconHeight / 2 + 1,
							Graphics.BOTTOM | Graphics.RIGHT);
				}

				Image blockedShield = blockedIcon((ChatGroup) entries.elementAt(row));
				if (blockedShield != null) {
					g.drawImage(blockedShield,
							Settings.mirrorLayout ? availWidth - iconSpace + Settings.iconGap : getWidth() / 100 * 2,
							middle + index * rowHeight + middle2, Graphics.BOTTOM | Graphics.LEFT);
				}
				Vector lines = entryLabels((ChatGroup) entries.elementAt(row));
				int x = 0;
				for (int k = 0; k < lines.size(); k++) {
					int width = UiUtil.stringWidth(g.getFont(), (String) lines.elementAt(k), 0);
					UiUtil.drawText(g,
							UiUtil.fitText(g.getFont(), (String) lines.elementAt(k),
									availWidth - iconSpace - UiUtil.scrollBarWidth - x),
							iconSpace + x, middle + index * rowHeight + topPadding + Settings.lineGap,
							Graphics.BASELINE | Graphics.LEFT);
					x += width;
				}

				((ChatGroup) entries.elementAt(row)).getName();
				row++;
			}

			if (searching) {
			}

			UiUtil.drawBar(g, availWidth - UiUtil.scrollBarWidth, headerHeight + fontHeight,
					availHeight - (headerHeight + fontHeight),
					entries.size() * rowHeight + (availHeight - (headerHeight + fontHeight)) % rowHeight,
					-topRow * rowHeight);

		} catch (Exception ex) {
			g.setColor(255, 255, 255);
			g.fillRect(0, headerHeight + fontHeight, availWidth, availHeight);
		}
	}

	public void paint(Graphics g) {
		drawScreen(g);
	}

	public void repaintRegion(int x, int y, int w, int h) {
		if (isShown()) {
			repaint(x, y, w, h);
		}
	}

	public void refresh() {
		if (isShown()) {
			repaint();
		}
	}

	public String tabLabel(int tabIndex) {
		return tabLabels == null ? "" : tabLabels[tabIndex];
	}

	public void keyPressed(int keyCode) {
		Trace.mark();

		int command = getGameAction(keyCode);
		int oldSelectedRow = selectedRow;
		boolean arrowsUsed = command == FIRE || command == UP || command == DOWN || command == LEFT
				|| command == RIGHT;

		if (specialKeys != null) {
			for (int s = 0; s < specialKeys.length; s++) {
				if (keyCode == specialKeys[s]) {
					return;
				}
			}
		}

		if (backKey != -1 && keyCode == backKey) {
			if (Settings.confirmExit && SmsService.smsEnabled) {
				UiUtil.showAlert(Settings.getText(560), Settings.getText(561));
				Main.finalScreen();
			} else {
				Main.exit(true);
			}
			busy = false;
			return;
		}

		if (arrowsUsed && keyCode > 20) {
			arrowsUsed = false;
			command = -1;
		}

		String label = tabLabel(activeTab);
		if ((label.equals(Settings.getText(246)) || label.equals(Settings.getText(245))) && entries.size() > 0
				&& !arrowsUsed) {

			/* Multi-tap type-ahead search in the contact list */
			searching = true;
			long time = System.currentTimeMillis();

			char lastKey = typeAheadBuffer.length() > 0 ? typeAheadBuffer.charAt(typeAheadBuffer.length() - 1) : '\0';
			int[] EVEN = { 4487, 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w', 160 };
			int[] ODD = { 4487, 'c', 'f', 'i', 'l', 'o', 's', 'v', 'z', 160 };
			int[] ONLY = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };

			for (int i = 0; i < EVEN.length; i++) {
				if (ONLY[i] == keyCode) {
					/* Same key again within three seconds: cycle the last character */
					if (time - lastKeyTime < 3000L && this.lastKey == keyCode) {
						if (typeAheadBuffer.length() > 0) {
							typeAheadBuffer = typeAheadBuffer.substring(0, typeAheadBuffer.length() - 1);
						}

						int j;
						for (j = 0; j < EVEN.length; j++) {
							if (lastKey == ONLY[i]) {
								typeAheadBuffer += (char) EVEN[i];
								break;
							}
							if (lastKey == ODD[i]) {
								typeAheadBuffer += (char) ONLY[i];
								break;
							}
						}
						if (j == EVEN.length) {
							typeAheadBuffer += (char) (lastKey + 1);
						}
						continue;
					}
					typeAheadBuffer += (char) EVEN[i];
				}
			}

			this.lastKeyTime = time;
			this.lastKey = keyCode;
			boolean found = false;
			int match = entries.size() - 1;

			for (int i = 0; i < entries.size(); i++) {
				String fullLabel = ((ChatGroup) entries.elementAt(i)).getLabel();
				String matchString = typeAheadBuffer;

				int len = (fullLabel.length() < matchString.length()) ? fullLabel.length() : matchString.length();
				if (len < 1) {
					break;
				}

				matchString = matchString.substring(0, len);
				fullLabel = fullLabel.substring(0, len);

				if (Settings.caseInsensitive) {
					fullLabel = fullLabel.toLowerCase();
				}
				if (fullLabel.compareTo(matchString) >= 0) {
					found = true;
					match = i;
					break;
				}
			}

			if (match < this.entries.size() && found) {
				selectedRow = match;
				topRow = match;
				refresh();
			} else {
				typeAheadBuffer = "";
				searching = false;
			}
			return;
		}

		if (Settings.mirrorLayout) {
			// Mirror the L/R arrows
			if (command == RIGHT) {
				command = LEFT;
			} else if (command == LEFT) {
				command = RIGHT;
			}
		}

		switch (command) {
		case UP: {
			showCursor = false;
			int rows = (getHeight() - (headerHeight + fontHeight)) / rowHeight;
			if (entries.size() == 0) {
				if (scrollOffsets[activeTab] == 0) {
					return;
				}
				scrollOffsets[activeTab]--;
				selectedRows[activeTab] = scrollOffsets[activeTab] + rows - 1;
			} else {
				if (topRow == selectedRow && entries.size() > rows) {
					topRow--;
					if (topRow < 0) {
						topRow = entries.size() - rows;
					}
				}
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = entries.size() - 1;
				}
			}
			repaintRegion(0, headerHeight, getWidth(), getHeight() - headerHeight);

			if (Settings.getFlag("UpdateCommandsInCL", "1")) {
				needsRefresh = true;
			}
			break;
		}

		case LEFT:
			searching = false;
			typeAheadBuffer = "";
			activeTab--;
			if (activeTab < 0) {
				activeTab = tabLabels.length - 1;
			}
			if (tabLabel(activeTab).equals(Settings.getText(247))) {
				Main.getConnection().setOffline(true);
			}

			loadTab(activeTab);
			refreshEntries();
			refresh();
			needsRefresh = true;
			break;

		case RIGHT:
			searching = false;
			typeAheadBuffer = "";
			activeTab = (activeTab + 1) % tabLabels.length;
			if (tabLabel(activeTab).equals(Settings.getText(247))) {
				Main.getConnection().setOffline(true);
			}

			loadTab(activeTab);
			serviceRepaints();
			refresh();
			needsRefresh = true;
			break;

		case DOWN: {
			showCursor = false;
			int rows = (getHeight() - (headerHeight + fontHeight)) / rowHeight;

			if (entries.size() == 0) {
				if (selectedRows[activeTab] + 2 > panels[activeTab].lineCount()) {
					return;
				}
				scrollOffsets[activeTab]++;
				selectedRows[activeTab] = scrollOffsets[activeTab] + rows - 1;
			} else {
				if (topRow + rows == selectedRow + 1
						|| topRow > selectedRow && topRow + rows - entries.size() == selectedRow + 1) {
					topRow++;
					if (topRow == entries.size()) {
						topRow = 0;
					}
				}
				selectedRow++;
				if (selectedRow == entries.size()) {
					selectedRow = 0;
					topRow = 0;
				}
			}

			repaintRegion(0, headerHeight, getWidth(), getHeight() - headerHeight);
			if (Settings.getFlag("UpdateCommandsInCL", "1")) {
				needsRefresh = true;
			}
			break;
		}

		case FIRE:
			if (selectedRow >= 0 && selectedRow < entries.size()) {
				openEntry((ChatGroup) entries.elementAt(selectedRow));
			}
			return;

		default:
			break;
		}

		try {
			if (selectedRow != oldSelectedRow && selectedRow > -1) {
				onEntryFocus((ChatGroup) entries.elementAt(selectedRow));
			}
		} catch (Throwable tr) {
		}
	}

	/**
	 * Fills the list with the content of the given tab.
	 */
	private void loadTab(int tabIndex) {
		selectedRow = -1;

		Vector tabEntries = entriesForTab(tabIndex);

		selectedRow = tabEntries.size() == 0 ? -1 : 0;
		topRow = 0;
		entries = tabEntries;

		try {
			reloadTab(tabIndex);
		} catch (Throwable caught) {
		}
	}

	public void showSystemMessage(SystemMessage ex) {
		Displayable scr;
		String[] values = ex.getValues();
		if (values != null && values.length > 0) {
			scr = UiUtil.buildChoiceScreen(584, ex.label, ex.getValues(), 0);
		} else {
			scr = UiUtil.buildScreen(584, ex.label);
		}

		scr.removeCommand(UiUtil.command(2));
		scr.removeCommand(UiUtil.command(6));
		scr.addCommand(UiUtil.command(7));
		if (ex.selected) {
			scr.addCommand(UiUtil.command(8));
		}
		pendingSysMsg = ex;

		Main.finalScreen();
	}

	/**
	 * Rebuilds the commands of the tab, touching the screen only if they changed.
	 */
	public synchronized void reloadTab(int tabIndex) {
		needsRefresh = true;
		Vector oldPending = pendingCommands;
		if (pendingCommands != null) {
			pendingCommands = null;
		}

		/* Collect the new commands without showing them */
		pendingCommands = new Vector();
		buildCommands(tabIndex, false);

		boolean commandsChanged = false;
		if (oldPending != null && oldPending.size() == pendingCommands.size()) {
			for (int i = 0; i < oldPending.size(); i++) {
				if (!oldPending.elementAt(i).equals(pendingCommands.elementAt(i))) {
					commandsChanged = true;
					break;
				}
			}
		} else {
			commandsChanged = true;
		}
		if (commandsChanged) {
			buildCommands(tabIndex, true);
		}
	}

	public synchronized void buildCommands(int tabIndex, boolean setVisible) {
		removeAllCommands(setVisible);

		String label = tabLabel(tabIndex);

		if (label.equals(Settings.getText(244))) {
			addCommandSafely(setVisible, UiUtil.command(80));
			if (selectedRow > -1) {
				addCommandSafely(setVisible, UiUtil.command(52));
			}
			addCommandSafely(setVisible, UiUtil.command(75));
			addCommandSafely(setVisible, UiUtil.command(46));
			addCommandSafely(setVisible, UiUtil.command(40));
			addCommandSafely(setVisible, UiUtil.command(53));
			addCommandSafely(setVisible, UiUtil.command(47));

			if (entries.size() > 0 && selectedRow > -1 && entries.elementAt(selectedRow) instanceof Contact
					&& ((Contact) entries.elementAt(selectedRow)).matchesStatus("0", "2")) {
				addCommandSafely(setVisible, UiUtil.command(55));
			}

			addCommandSafely(setVisible, UiUtil.command(56));

		} else if (!label.equals(Settings.getText(245)) && !label.equals(Settings.getText(246))) {

			if (label.equals(Settings.getText(248))) {
				addCommandSafely(setVisible, UiUtil.command(80));

				if (selectedRow > -1) {
				}

				if (selectedRow > -1) {
					if (((Describer) entries.elementAt(selectedRow)).isPendingAuth()) {
						addCommandSafely(setVisible, UiUtil.command(57));
					}
					if (((Describer) entries.elementAt(selectedRow)).isOffline()) {
						addCommandSafely(setVisible, UiUtil.command(58));
					}
				}

				addCommandSafely(setVisible, UiUtil.command(59));
				addCommandSafely(setVisible, UiUtil.command(75));
				addCommandSafely(setVisible, UiUtil.command(46));
				addCommandSafely(setVisible, UiUtil.command(40));
				addCommandSafely(setVisible, UiUtil.command(47));
				addCommandSafely(setVisible, UiUtil.command(56));
			} else if (label.equals(Settings.getText(247))) {
				addCommandSafely(setVisible, UiUtil.command(6));
				addCommandSafely(setVisible, UiUtil.command(11));
				addCommandSafely(setVisible, UiUtil.command(40));
				addCommandSafely(setVisible, UiUtil.command(53));
				addCommandSafely(setVisible, UiUtil.command(47));
				addCommandSafely(setVisible, UiUtil.command(56));
			}

		} else {
			addCommandSafely(setVisible, UiUtil.command(80));

			Contact c = null;
			if (entries.size() > 0 && selectedRow > -1) {
				c = (Contact) entries.elementAt(selectedRow);
				if (c.isOnline()) {
					addCommandSafely(setVisible, UiUtil.command(51));
				}
				/* Only when the 601 or 602 ids are not "-1" */
				if (Settings.service601Enabled && !"-1".equals(c.getPhoneId())
						|| Settings.service602Enabled && !"-1".equals(c.getSmsId())) {
					addCommandSafely(setVisible, UiUtil.command(89));
				}
			}

			if (!Settings.hideActions) {
				addCommandSafely(setVisible, UiUtil.command(75));
			}

			if (c != null) {
				addCommandSafely(setVisible, UiUtil.command(21));
			}

			addCommandSafely(setVisible, UiUtil.command(46));
			addCommandSafely(setVisible, UiUtil.command(40));
			if (c != null) {
				addCommandSafely(setVisible, UiUtil.command(74));
			}

			addCommandSafely(setVisible, UiUtil.command(32));

			if (!Settings.hideActions) {
				addCommandSafely(setVisible, UiUtil.command(53));
			}

			if (!Settings.hideActions) {
				addCommandSafely(setVisible, UiUtil.command(47));
			}

			addCommandSafely(setVisible, UiUtil.command(56));
		}
	}

	public void addCommandSafely(boolean setVisible, Command cmd) {
		boolean commandAdded = false;
		int retries = 0;
		while (!commandAdded && retries < 3) {
			try {
				if (setVisible) {
					addCommand(cmd);
				} else {
					pendingCommands.addElement(cmd);
				}
				commandAdded = true;
			} catch (Exception ex) {
				retries++;
			}
		}
	}

	public void removeAllCommands(boolean setVisible) {
		removeCommandSafely(setVisible, UiUtil.command(11));
		removeCommandSafely(setVisible, UiUtil.command(74));
		removeCommandSafely(setVisible, UiUtil.command(75));
		removeCommandSafely(setVisible, UiUtil.command(52));
		removeCommandSafely(setVisible, UiUtil.command(21));
		removeCommandSafely(setVisible, UiUtil.command(51));
		removeCommandSafely(setVisible, UiUtil.command(89));
		removeCommandSafely(setVisible, UiUtil.command(46));
		removeCommandSafely(setVisible, UiUtil.command(53));
		removeCommandSafely(setVisible, UiUtil.command(47));
		removeCommandSafely(setVisible, UiUtil.command(21));
		removeCommandSafely(setVisible, UiUtil.command(40));
		removeCommandSafely(setVisible, UiUtil.command(55));
		removeCommandSafely(setVisible, UiUtil.command(17));
		removeCommandSafely(setVisible, UiUtil.command(30));
		removeCommandSafely(setVisible, UiUtil.command(56));
		removeCommandSafely(setVisible, UiUtil.command(29));
		removeCommandSafely(setVisible, UiUtil.command(57));
		removeCommandSafely(setVisible, UiUtil.command(58));
		removeCommandSafely(setVisible, UiUtil.command(59));
		removeCommandSafely(setVisible, UiUtil.command(33));
		removeCommandSafely(setVisible, UiUtil.command(32));
		removeCommandSafely(setVisible, UiUtil.command(56));
	}

	private void removeCommandSafely(boolean setVisible, Command cmd) {
		boolean commandRemoved = false;
		int retries = 0;
		while (!commandRemoved && retries < 3) {
			try {
				if (setVisible) {
					removeCommand(cmd);
				}
				commandRemoved = true;
			} catch (Exception ex) {
				retries++;
			}
		}
	}

	/**
	 * Reloads the entries of the current tab, keeping the selection where possible.
	 */
	public void refreshEntries() {
		Object entry = selectedRow > -1 && entries.size() > 0 && selectedRow < entries.size()
				? entries.elementAt(selectedRow) : null;

		Vector originalEntries = entriesForTab(activeTab);

		/* Commands change when the list becomes empty or non-empty */
		if (entries.size() == 0 && originalEntries.size() > 0 || entries.size() > 0 && originalEntries.size() == 0) {
			needsRefresh = true;
		}

		int foundIndex = originalEntries.indexOf(entry);
		if (foundIndex != -1) {
			int offset = selectedRow - topRow;
			if (offset < 0) {
				offset = entries.size() - topRow + selectedRow;
			}
			int visible = (getHeight() - (headerHeight + fontHeight)) / rowHeight;

			int newTopRow = entries.size() > visible ? foundIndex - offset : 0;
			if (newTopRow < 0) {
				newTopRow = originalEntries.size() - offset + foundIndex;
			}
			topRow = newTopRow >= 0 && newTopRow < originalEntries.size() ? newTopRow : 0;
			selectedRow = foundIndex;
		} else {
			topRow = 0;
			selectedRow = originalEntries.size() > 0 ? 0 : -1;
		}

		entries = originalEntries;

		if ((tabIndexOf(245) == activeTab || tabIndexOf(246) == activeTab) && showCursor) {
			for (int i = 0; i < entries.size(); i++) {
				if (!((Contact) entries.elementAt(i)).getState("3").equals("2")) {
					selectedRow = i;
					topRow = i;
					break;
				}
			}
		}

		if (needsRefresh) {
			reloadTab(activeTab);
		}
		refresh();
	}

	public void openEntry(ChatGroup entry) {
		commandAction(List.SELECT_COMMAND, instance);
	}

	public void onEntryFocus(ChatGroup entry) {
		if (needsRefresh) {
			reloadTab(activeTab);
		}
	}

	/**
	 * Returns the entries shown in the given tab.
	 */
	public Vector entriesForTab(int tabIndex) {
		String cap = tabLabel(tabIndex);
		if (cap.equals(Settings.getText(244))) {
			Vector groups = Main.dm.listConversations();
			boolean pendingDisplayed = Main.dm.pendingRequests() > 0;

			if (Main.dm.systemEntry == null) {
				Main.dm.systemEntry = new Describer(Settings.getText(425),
						Settings.format(425, "" + Main.dm.pendingRequests()));
			}

			if (pendingDisplayed) {
				groups.insertElementAt(Main.dm.systemEntry, 0);
			}
			return groups;
		}
		if (cap.equals(Settings.getText(245))) {
			return sortEntries(ContactStore.sortContacts(Main.dm.filterEntries(activeConversations(), false)));
		}
		if (cap.equals(Settings.getText(246))) {
			Vector contacts = activeConversations();
			Vector convEntries = ContactStore.sortContacts(Main.dm.filterEntries(contacts, false));
			if (Settings.getString(14).equals("1")) {
				Main.dm.appendAll(convEntries, ContactStore.sortContacts(Main.dm.filterEntries(contacts, true)));
			}
			return convEntries;
		}
		if (cap.equals(Settings.getText(248))) {
			return ContactStore.sortContacts(availableContacts());
		}
		if (cap.equals(Settings.getText(247))) {
			Vector items = new Vector();
			items.addElement(new Describer(Settings.getText(424), Settings.getText(424)));
			items.addElement(new Describer(Settings.getText(439), Settings.getText(439)));
			items.addElement(new Describer(Settings.getText(477), Settings.getText(477)));
			items.addElement(new Describer(Settings.getText(448), Settings.getText(448)));
			return items;
		}
		return new Vector();
	}

	public ChatGroup entryAt(int row) {
		return (entries != null && row >= 0 && row < entries.size()) ? (ChatGroup) entries.elementAt(row) : null;
	}

	public ChatGroup currentEntry() {
		return lastSelected = entryAt(selectedRow);
	}

	/**
	 * Orders contacts: those with active messages first, then those with other
	 * pending messages, then the rest.
	 */
	private final static Vector sortEntries(Vector c) {
		int cLen = c.size();
		short[] typing = new short[cLen];
		for (int i = 0; i < cLen; i++) {
			Contact acc = (Contact) c.elementAt(i);
			if (acc.getActiveCount() > 0) {
				typing[i] = 0;
			} else if (acc.getStatusCount() > 0) {
				typing[i] = 1;
			} else {
				typing[i] = 2;
			}
		}

		Vector out = new Vector();
		for (int start = 0; start < cLen; start++) {
			if (typing[start] == 0) {
				out.addElement(c.elementAt(start));
			}
		}

		for (int start = 0; start < cLen; start++) {
			if (typing[start] == 1) {
				out.addElement(c.elementAt(start));
			}
		}

		for (int start = 0; start < cLen; start++) {
			if (typing[start] == 2) {
				out.addElement(c.elementAt(start));
			}
		}

		c.removeAllElements();
		return out;
	}

	public Image bubbleIcon(ChatGroup ce) {
		Image bubble = null;
		if (ce instanceof Contact) {
			Contact acc = (Contact) ce;
			if (acc.getActiveCount() > 0) {
				bubble = Settings.getImage("bubble");
			} else if (acc.getStatusCount() > 0) {
				bubble = Settings.getImage("non_bubble");
			}
		}
		return bubble;
	}

	/**
	 * Returns the blocked icon for a contact that is not allowed, else null.
	 */
	public Image blockedIcon(ChatGroup ce) {
		Image blockedShield = null;
		if (ce instanceof Contact && !((Contact) ce).isAllowed()) {
			blockedShield = Settings.getImage("blocked");
		}
		return blockedShield;
	}

	/**
	 * Returns the icon shown in front of an entry.
	 */
	public Image entryIcon(ChatGroup ce) {
		if (ce instanceof Contact) {
			Describer d = ((Contact) ce).getDescriber("3");
			return Settings.imageCache().forDescriber(d);
		}
		if (ce == Main.dm.systemEntry) {
			return Settings.getImage("read_system_message");
		}
		if (ce instanceof Describer) {
			return Settings.getImage(((Describer) ce).getDescriberName() == null ? "settings" : "groups");
		}
		return null;
	}

	public String getTitle() {
		return super.getTitle();
	}

	public void setTitle(String s) {
		this.title = s;
		try {
			super.setTitle(s);
		} catch (Throwable t) {
		}
	}

	/**
	 * Sets the title from the current contact.
	 */
	public void updateTitle() {
		Contact ent = Main.dm.currentContact();
		Describer dest = ent.getDescriber("3");
		String label = ent.getLabel();

		if (label.equals("null")) {
			label = Contact.formatName(ent.getName());
		}
		String naming = label + " (" + dest.getLabel();

		String friendlyName = ent.getAlias();
		if (Settings.useSecondaryName) {
			naming = label + " (" + (friendlyName == null ? "" : friendlyName);
			if (friendlyName == null || friendlyName.length() == 0) {
				naming += dest.getLabel();
			}
			String extra = null;
			if (extra != null && extra.length() > 0) {
				naming += "," + extra;
			}
		}

		if (Settings.blinkTitle) {
			titleSpacer = titleSpacer.length() > 0 ? "" : " ";
		}
		instance.setTitle(naming + titleSuffix + titleSpacer);
	}

	/**
	 * Returns the text parts drawn for an entry.
	 */
	public Vector entryLabels(ChatGroup ce) {
		Vector displayables = new Vector();
		displayables.addElement(ce.getLabel());

		if (ce == Main.dm.systemEntry) {
			displayables.setElementAt(" " + Settings.format(425, "" + Main.dm.pendingRequests()), 0);
			return displayables;
		}

		if (ce instanceof Describer) {
			Describer group = (Describer) ce;
			if (group.getDescriberName() != null) {
				Vector found = group.findMatching(activeConversations());
				if (found.size() > 0) {
					Vector groupCapable = Main.dm.filterEntries(found, false);
					if (group.getDescriberName().equals("3")) {
						displayables.addElement("(" + found.size() + ")");
					} else {
						displayables.addElement("(" + groupCapable.size() + "/" + found.size() + ")");
					}
				}
			}
		} else if (ce instanceof Contact) {
			Contact c = (Contact) ce;
			if (tabLabel(activeTab).equals(Settings.getText(244))) {
				if (c.getGroups().size() > 0) {
					displayables.addElement(" " + Settings.getText(480));
				} else if (c.getPrimaryGroup().getName().equals("98")) {
					displayables.addElement(" (" + c.getUserId() + ")");
				}
			} else {
				String alias = c.getAlias();
				boolean fwdEntity = true;

				if (!Main.dm.isBlocked(c.getName())) {
					if (c.getDescriber("3").hasFlags(512)) {
						if (Settings.useSecondaryName && alias != null && alias.length() > 0) {
							displayables.addElement(" (" + alias + ")");
						} else {
							displayables.addElement(" (" + c.getDescriber("3").getLabel() + ")");
						}
					}
				} else if (fwdEntity) {
					displayables.addElement(" (" + Settings.getText(300) + ")");
				}
			}
		}

		return displayables;
	}

	/**
	 * Called when a contact changed; refreshes the chat screen showing it.
	 */
	public void notifyContactChanged(ChatGroup ce) {
		if (entries == null) {
			return;
		}

		int where = entries.indexOf(ce);
		if (where >= 0 && where < entries.size()) {
		}

		if (ChatScreen.instance.target == ce) {
			ChatScreen.instance.refresh();
		}
	}

	public Vector availableContacts() {
		Vector groups = Main.dm.allGroups();
		groups.removeElement(Main.dm.groupOf("2"));
		return groups;
	}

	public final static Vector activeConversations() {
		return Main.dm.filterByState(Main.dm.allContacts(), "0", "2", false);
	}

	public synchronized void refreshIfConnected() {
		if (Main.getConnection().isConnected() && Main.ready) {
			try {
				updateTitle();
				busy = true;
				refreshEntries();
				busy = false;
			} catch (Throwable t) {
				busy = false;
				t.printStackTrace();
			}
		}
	}

	private int tabIndexOf(int tab) {
		if (tabLabels == null) {
			return 0;
		}
		String label = Settings.getText(tab);
		for (int i = 0; i < tabLabels.length; i++) {
			if (tabLabels[i].equals(label)) {
				return i;
			}
		}
		return 0;
	}

	public void commandAction(Command cmd, Item item) {
		Trace.mark();
		if (UiUtil.isCommand(cmd, 71)) {
			showActionsForm();
			return;
		}
		commandAction(cmd, Main.getCurrentScreen());
	}

	public void showContactDetails(Contact c) {
		Form screen = UiUtil.buildForm(Settings.getText(29), Settings.getText(150), c.getLabel(), this,
				UiUtil.command(15));

		String value = null;

		if (Settings.getFlag("ShowUserID", "1")) {
			StringItem id = new StringItem(Settings.getText(value != null ? 525 : 465),
					value != null ? value : c.getUserId());
			id.setLayout(16640);
			screen.append(id);
		}
	}

	public void showAddContactForm() {
		Form item = UiUtil.buildForm(Settings.getText(105), Settings.getText(465), "", this, UiUtil.command(4));

		StringItem help = new StringItem(null, Settings.getText(285));

		if (Settings.showHints) {
			item.append(help);
		}

		if (Settings.mirrorLayout) {
			help.setLayout(18178);
		}

		domainField = new TextField(null, defaultDomain, 150, TextField.ANY);
		if (Settings.showHints) {
			item.append(domainField);
		}

		if (Settings.showHints) {
			item.delete(item.size() - 1);
			item.delete(item.size() - 1);
		}

		statusItem = new StringItem(null, Settings.getText(283));
		StringItem typeSelect = new StringItem("", Settings.getText(545), Item.HYPERLINK);
		typeSelect.setDefaultCommand(UiUtil.command(71));
		typeSelect.setItemCommandListener(this);
		item.append(typeSelect);

		if (Settings.mirrorLayout) {
			typeSelect.setLayout(18178);
		}
		nameField = new TextField(Settings.getText(150), "", 100, TextField.ANY);
		item.append(nameField);

		item.append("\n" + Settings.getText(464));
		if (Settings.mirrorLayout) {
			item.get(item.size() - 1).setLayout(18178);
		}

		domainField.setMaxSize(ContactStore.maxAddressLength);
		UiUtil.inputField().setMaxSize(ContactStore.maxNameLength);
	}

	public void showActionsForm() {
		Form choiceScreen = new Form(Settings.getText(546));

		String pasteString = Settings.getText(539);

		if (Settings.mirrorLayout) {
			choiceScreen.append(Settings.getText(547));
			choiceScreen.get(choiceScreen.size() - 1).setLayout(18178);
		}

		ChoiceGroup choiceSelect;

		if (pasteString.length() > 0) {
			choiceSelect = new ChoiceGroup(Settings.mirrorLayout ? null : Settings.getText(547), ChoiceGroup.EXCLUSIVE,
					new String[] { Settings.getText(283), Settings.getText(538), Settings.getText(539),
							Settings.getText(540) },
					new Image[] { null, null, null, null });
		} else {
			choiceSelect = new ChoiceGroup(Settings.mirrorLayout ? null : Settings.getText(547), ChoiceGroup.EXCLUSIVE,
					new String[] { Settings.getText(283), Settings.getText(538), Settings.getText(540) },
					new Image[] { null, null, null });
		}

		new TextField(null, "", ContactStore.maxAddressLength, TextField.ANY);

		try {
			if (Settings.mirrorLayout) {
				choiceSelect.setLayout(18178);
			}

			choiceScreen.append(choiceSelect);
			choiceScreen.addCommand(UiUtil.command(6));
			choiceScreen.addCommand(UiUtil.command(7));
			choiceScreen.setCommandListener(this);
			choiceScreen.setItemStateListener(Main.getFriendsList());

			Main.nextScreen(choiceScreen);
			Main.finalScreen();
		} catch (Exception ex) {
		}
	}

	private void showBlankScreenLater() {
		new Thread(new Runnable() {
			public void run() {
				WorkerThread.sleep(200L);
				Display.getDisplay(Main.main).setCurrent(null);
			}
		}).start();
	}

	public void commandAction(Command cmd, Displayable scr) {
		if (UiUtil.isBusy()) {
			return;
		}

		UiUtil.resetBusy();
		if (!busy && !UiUtil.isCommand(cmd, 0) || UiUtil.isCommand(cmd, 9)) {
			busy = true;
			try {
				String scrTitle = scr.getTitle();

				if (scrTitle.equals(Settings.getText(586))) {
					Trace.clear();
					busy = false;
					return;
				}

				Trace.mark();

				if (scrTitle.length() == 0) {
					scrTitle = title;
				}

				if (scrTitle.equals(Settings.getText(100))) {
					busy = false;
					Main.loginScreen(Settings.getText(470));
					return;
				}

				if (scrTitle.equals(Settings.getText(596))) {
					busy = false;
					if (UiUtil.isCommand(cmd, 7)) {
						UiUtil.openService(AppState.exitLink);
					}
					if (UiUtil.isCommand(cmd, 6)) {
						Main.main.destroyApp(true);
					}
					Main.main.destroyApp(true);
					return;
				}

				if (UiUtil.isCommand(cmd, 68)) {
					if (typeAheadBuffer.length() > 0) {
						typeAheadBuffer = typeAheadBuffer.substring(0, typeAheadBuffer.length() - 1);
					}
					if (typeAheadBuffer.length() == 0) {
						reloadTab(activeTab);
					}
					refresh();
					busy = false;
					return;
				}

				if (UiUtil.isCommand(cmd, 50)) {
					hasPendingUpdate(false);
					Main.finalScreen();
					busy = false;
					return;
				}

				if (scrTitle.equals(Settings.getText(641))) {
					if (UiUtil.isCommand(cmd, 3)) {
						if (ChatScreen.screenActive) {
							UiUtil.sendSms(ChatScreen.instance.targetAddress(), inputBox.getString());
						} else {
							UiUtil.sendSms(((Contact) currentEntry()).getPhoneId(), inputBox.getString());
						}
						Main.backScreen();
						Main.backScreen();
						Main.backScreen();
						Main.finalScreen();
					} else {
						if (UiUtil.isCommand(cmd, 42)) {
							UiUtil.showQuickTexts();
							return;
						}
						if (UiUtil.isCommand(cmd, 6)) {
							if (ChatScreen.screenActive) {
								Main.homeScreen();
								Main.nextScreen(ChatScreen.instance);
							} else {
								Main.homeScreen();
							}
							pendingAction = -1;
						}
					}
					Main.finalScreen();
					return;
				}

				if ((cmd.getCommandType() == Command.BACK || UiUtil.isCommand(cmd, 80) || UiUtil.isCommand(cmd, 8))
						&& !UiUtil.isCommand(cmd, 24) && !scrTitle.startsWith(Settings.getText(42))
						&& !scrTitle.startsWith(Settings.getText(77))) {
					if (scrTitle.equals(Settings.getText(569))) {
						if (Main.wakedUpBySMS) {
							Main.main.notifyDestroyed();
							busy = false;
							return;
						}
						Main.backScreen();
						Main.finalScreen();
						showBlankScreenLater();
						busy = false;
						return;
					}
					if (searching) {
						searching = false;
						typeAheadBuffer = "";
						refresh();
						busy = false;
						return;
					}
					if (scrTitle.startsWith(Settings.appName) || scr instanceof ContactsCanvas) {
						if (Settings.confirmExit || Settings.forceRestart) {
							UiUtil.showAlert(Settings.getText(560), Settings.getText(561));
							busy = false;
							return;
						}
						if (!(scr instanceof ContactsCanvas)) {
							confirmExit();
						}
					}
					if (scr instanceof ContactsCanvas) {
						if (Settings.confirmExit) {
							UiUtil.showAlert(Settings.getText(560), Settings.getText(561));
							busy = false;
							return;
						}
						if (Settings.forceRestart) {
							showBlankScreenLater();
							busy = false;
							return;
						}
						confirmExit();
						return;
					}
					Main.backScreen();
					return;
				}

				if (scrTitle.equals(Settings.getText(77))) {
					int index = UiUtil.selectedIndex(scr);
					Settings.setString(17, "" + index);
					Menus.applySettings();
					Main.backScreen();
					return;
				}

				if (scrTitle.equals(Settings.getText(42))) {
					if (UiUtil.isCommand(cmd, 6)) {
						Main.backScreen();
						return;
					}
					selectedItemIndex = UiUtil.selectedIndex(scr);
					String text = Settings.quickTexts[selectedItemIndex];
					if (text.equals(Settings.getText(279))) {
						text = "";
					}
					if (UiUtil.isCommand(cmd, 71)) {
						UiUtil.buildForm(Settings.getText(550), Settings.getText(551), text, this, UiUtil.command(7));
						return;
					}
					if (ChatScreen.screenActive && pendingAction == -1) {
						ChatScreen.instance.insertText(text);
						ChatScreen.screenActive = true;
					} else {
						try {
							if (inputBox.getString().length() < inputBox.getMaxSize()) {
								if (text.length() + inputBox.getString().length() > inputBox.getMaxSize()) {
									inputBox.setString(inputBox.getString() + text.substring(0,
											inputBox.getMaxSize() - inputBox.getString().length() - 1));
								} else {
									inputBox.setString(inputBox.getString() + text);
								}
							}
						} catch (Throwable ignored) {
						}
					}
					Main.backScreen();
					return;
				}

				if (scrTitle.equals(Settings.getText(639) + Settings.getText(631))) {
					UiUtil.openService(ChatScreen.instance.targetAddress());
					return;
				}

				if (scrTitle.equals(Settings.getText(639) + Settings.getText(601))) {
					Main.performServices = true;
					if (ChatScreen.screenActive) {
						pendingAction = 601;
						UiUtil.callNumber(ChatScreen.instance.targetAddress());
						return;
					}
					Contact contact = (Contact) currentEntry();
					if (contact != null) {
						if (contact.getPhoneId().equals("-1")) {
							UiUtil.buildScreen(119, Settings.getText(595));
							Main.finalScreen();
							return;
						}
						pendingAction = 601;
						UiUtil.callContact(contact);
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(639) + Settings.getText(602))) {
					Main.performServices = true;
					if (ChatScreen.screenActive) {
						pendingAction = 602;
						showSmsInput();
						return;
					}
					Contact contact = (Contact) currentEntry();
					if ("-1".equals(contact.getSmsId())) {
						UiUtil.buildScreen(119, Settings.getText(595));
						Main.finalScreen();
						return;
					}
					if (contact.getSmsId() == null) {
						pendingAction = 602;
						UiUtil.smsContact(contact);
						return;
					}
					pendingAction = 602;
					showSmsInput();
					return;
				}

				if (UiUtil.isCommand(cmd, 40)) {
					currentEntry();
					showAddContactForm();
					return;
				}

				if (UiUtil.isCommand(cmd, 46)) {
					Main.getConnection().setOffline(true);
					Menus.open(Settings.getText(448));
					return;
				}

				if (UiUtil.isCommand(cmd, 75)) {
					Menus.open(Settings.getText(424));
					return;
				}

				if (UiUtil.isCommand(cmd, 47)) {
					Image image = Settings.getImage("logo");
					if (Settings.getFlag("ShowAboutLogo", "0")) {
						image = UiUtil.aboutLogo();
					}
					String naming = Settings.getString("AboutNaming", "");
					String about;
					if (naming != null && naming.length() != 0) {
						about = Settings.format(531, Settings.appName, Settings.appVersion + " (" + naming + ").")
								+ "# Copyright 2003-2007 " + Settings.getString("MIDlet-Vendor", "ExampleCorp")
								+ ". All Rights Reserved";
					} else {
						about = Settings.format(531, Settings.appName, Settings.appVersion) + "# Copyright 2003-2007 "
								+ Settings.getString("MIDlet-Vendor", "ExampleCorp") + ". All Rights Reserved";
					}
					UiUtil.buildImageScreen(427, " " + about, image, UiUtil.command(7));
					return;
				}

				if (UiUtil.isCommand(cmd, 48)) {
					Main.getConnection().refreshGroups(Main.dm.groupIds(Main.dm.allGroups()));
					busy = false;
					return;
				}

				if (UiUtil.isCommand(cmd, 9) || UiUtil.isCommand(cmd, 56)) {
					confirmExit();
					return;
				}

				if (cmd != List.SELECT_COMMAND && !UiUtil.isCommand(cmd, 12) && !UiUtil.isCommand(cmd, 11)
						&& !UiUtil.isCommand(cmd, 78) && !UiUtil.isCommand(cmd, 7) && !UiUtil.isCommand(cmd, 2)
						&& !UiUtil.isCommand(cmd, 3) && !UiUtil.isCommand(cmd, 1) && !UiUtil.isCommand(cmd, 4)
						&& !UiUtil.isCommand(cmd, 16) && !UiUtil.isCommand(cmd, 52) && !UiUtil.isCommand(cmd, 32)
						&& !UiUtil.isCommand(cmd, 51) && !UiUtil.isCommand(cmd, 89) && !UiUtil.isCommand(cmd, 55)
						&& !UiUtil.isCommand(cmd, 26) && !UiUtil.isCommand(cmd, 17) && !UiUtil.isCommand(cmd, 53)
						&& !UiUtil.isCommand(cmd, 30) && !UiUtil.isCommand(cmd, 29) && !UiUtil.isCommand(cmd, 33)
						&& !UiUtil.isCommand(cmd, 74) && !UiUtil.isCommand(cmd, 89) && !UiUtil.isCommand(cmd, 57)
						&& !UiUtil.isCommand(cmd, 58) && !UiUtil.isCommand(cmd, 59) && !UiUtil.isCommand(cmd, 23)
						&& !UiUtil.isCommand(cmd, 24) && !UiUtil.isCommand(cmd, 71) && !UiUtil.isCommand(cmd, 17)
						&& !UiUtil.isCommand(cmd, 5) && !UiUtil.isCommand(cmd, 15) && !UiUtil.isCommand(cmd, 88)
						&& !UiUtil.isCommand(cmd, 21)) {
					if (UiUtil.isCommand(cmd, 10)) {
						if (scrTitle.equals(Settings.getText(114))) {
							Main.loginScreen(Settings.getText(91));
							return;
						}
						Main.ready = false;
						AppState.session = null;
						WorkerThread.enabled = false;
						Main.main.startApp(false);
						return;
					}
					if (UiUtil.isCommand(cmd, 87)) {
						Main.backScreen();
						return;
					}
					Main.homeScreen();
					return;
				}

				String entryName = "";
				String entryLabel = "";
				if (currentEntry() != null) {
					entryName = currentEntry().getName();
					entryLabel = currentEntry().getLabel();
				}

				if (scr instanceof ContactsCanvas) {
					ChatGroup entry = currentEntry();
					if (tabLabel(activeTab).equals(Settings.getText(247))) {
						String itemLabel = entry.getLabel();
						if (itemLabel.equals(Settings.getText(439))) {
							Menus.open(Settings.getText(439));
							return;
						}
						if (itemLabel.equals(Settings.getText(437))) {
							Menus.open(Settings.getText(437));
							return;
						}
						if (itemLabel.equals(Settings.getText(424))) {
							Menus.open(Settings.getText(424));
							return;
						}
						if (itemLabel.equals(Settings.getText(448))) {
							Menus.open(Settings.getText(448));
							return;
						}
						if (itemLabel.equals(Settings.getText(477))) {
							Menus.open(Settings.getText(477));
						}
						return;
					}
					if (UiUtil.isCommand(cmd, 53)) {
						UiUtil.showStatus(Settings.getText(481), false);
						Main.getConnection().fetchText(53,
								Settings.textResourcePath() + (51 + activeTab) + ".txt");
						return;
					}
					if (UiUtil.isCommand(cmd, 32)) {
						System.out.println("Util.CMD_SEND_IM_TO_UNLISTED");
						UiUtil.buildForm(Settings.getText(554), Settings.getText(555), "", this, UiUtil.command(5));
						return;
					}
					if (entry instanceof Contact) {
						Contact contact = (Contact) entry;
						if (cmd != List.SELECT_COMMAND && !UiUtil.isCommand(cmd, 52) && !UiUtil.isCommand(cmd, 51)) {
							if (UiUtil.isCommand(cmd, 21)) {
								if (Settings.getFlag("EnableShortProfile", "1")) {
									ChoiceCanvas profile = new ChoiceCanvas(1, 4, false);
									profile.layoutMode = ChoiceCanvas.detailMode;
									profile.listMode = Settings.listMode;
									profile.setTitle(Settings.getText(522));
									Vector rows = new Vector();
									rows.addElement(new MessageRecord(Settings.getText(150), contact.getLabel(), null));
									rows.addElement(new MessageRecord(Settings.getText(465), contact.getUserId(), null));
									String alias = "";
									if (Settings.useSecondaryName) {
										alias = contact.getAlias();
									}
									if (alias == null || alias.length() == 0) {
										alias = contact.getDescriber("3").getLabel();
									}
									rows.addElement(new MessageRecord(Settings.getText(220), alias, null));
									profile.setItems(-1, rows);
									profile.setCommandListener(this);
									profile.addCommand(UiUtil.command(6));
									Main.nextScreen(profile);
									Main.finalScreen();
								}
								return;
							}
							if (UiUtil.isCommand(cmd, 26)) {
								pendingTarget = contact;
								UiUtil.showAlert(Settings.getText(292),
										Settings.format(335, contact.getLabel(), contact.getLabel()));
								return;
							}
							if (UiUtil.isCommand(cmd, 55)) {
								pendingTarget = contact;
								UiUtil.showAlert(Settings.getText(293),
										Settings.format(294, contact.getLabel(), contact.getLabel()));
								return;
							}
							if (UiUtil.isCommand(cmd, 17)) {
								UiUtil.showStatus(Settings.getText(17), true);
								Main.getConnection().requestAuthorization(contact.getName());
								return;
							}
							if (UiUtil.isCommand(cmd, 30)) {
								pendingTarget = contact;
								lastSelected = contact;
								UiUtil.showAlert(Settings.getText(112), Settings.format(132, contact.getLabel()));
								return;
							}
							if (UiUtil.isCommand(cmd, 29)) {
								showContactDetails(contact);
								return;
							}
							if (UiUtil.isCommand(cmd, 33)) {
								showMoveToGroup(Settings.getText(33), contact.getName());
								return;
							}
							if (UiUtil.isCommand(cmd, 89)) {
								pendingTarget = contact;
								int[] options = new int[3];
								int count = 0;
								if (Settings.service601Enabled && !contact.getPhoneId().equals("-1")) {
									options[count++] = 601;
								}
								if (Settings.service602Enabled && !"-1".equals(contact.getSmsId())) {
									options[count++] = 602;
								}
								if (count > 0) {
									UiUtil.showOptions(Settings.getText(89), options, false);
								}
								return;
							}
							if (UiUtil.isCommand(cmd, 74)) {
								pendingTarget = contact;
								int[] options = new int[6];
								if (Settings.getFlag("EnableRenameFriend", "1")) {
									options[0] = 29;
								}
								if (contact.isAllowed()) {
									options[1] = 26;
								}
								options[2] = contact.isAllowed() ? 55 : 17;
								options[4] = 30;
								UiUtil.showOptions(Settings.getText(74), options, false);
							}
							return;
						}
						if (!Main.dm.listConversations().contains(contact)) {
							if (ContactStore.maxConversations <= Main.dm.listConversations().size()) {
								UiUtil.buildScreen(119, Settings.getText(549));
								return;
							}
						}
						if (contact.isAllowed() && contact.isOnline()) {
							ChatScreen.instance.open(contact);
							Main.nextScreen(ChatScreen.instance);
							contact.clearUnread();
							notifyContactChanged(contact);
							return;
						}
						if (!contact.isAllowed()) {
							UiUtil.buildScreen(119, Settings.format(479, contact.getLabel()));
							return;
						}
						if (!contact.isOnline()) {
							UiUtil.buildScreen(119, Settings.format(523, contact.getLabel()));
						}
						return;
					}
					if (entry == Main.dm.systemEntry) {
						if (Main.dm.pendingRequests() > 0) {
							SystemMessage message = Main.dm.nextSystemMessage();
							Main.main.handleSysMsg(message, false);
						}
						Main.homeScreen();
						return;
					}
					if (entry instanceof Describer && ((Describer) entry).getDescriberName().equals("0")) {
						Describer group = (Describer) entry;
						if (cmd == List.SELECT_COMMAND) {
							return;
						}
						if (UiUtil.isCommand(cmd, 59)) {
							UiUtil.buildForm(Settings.getText(59), Settings.getText(151), "", this, UiUtil.command(16));
							return;
						}
						if (UiUtil.isCommand(cmd, 57)) {
							if (group != null && group.isPendingAuth()) {
								UiUtil.buildForm(Settings.getText(435), Settings.getText(151), entryLabel, this,
										UiUtil.command(2));
							}
							return;
						}
						if (UiUtil.isCommand(cmd, 58)) {
							if (group.getMembers().size() > 0) {
								UiUtil.buildScreen(119, Settings.format(295, group.getLabel()));
								return;
							}
							UiUtil.showAlert(Settings.getText(112), Settings.format(133, group.getLabel()));
						}
					}
					return;
				}

				if (scr instanceof List) {
					List list = (List) scr;
					int selectedIndex = list.getSelectedIndex();
					String choice = null;
					if (selectedIndex > -1) {
						choice = list.getString(selectedIndex);
					}
					if (scrTitle.equals(Settings.getText(114))) {
						return;
					}
					if (scrTitle.equals(Settings.getText(74))) {
						Contact target = (Contact) pendingTarget;
						if (choice.equals(Settings.getText(29))) {
							showContactDetails(target);
							return;
						}
						if (choice.equals(Settings.getText(30))) {
							UiUtil.showAlert(Settings.getText(112), Settings.format(132, target.getLabel()));
							return;
						}
						if (choice.equals(Settings.getText(55))) {
							UiUtil.showAlert(Settings.getText(293),
									Settings.format(294, target.getLabel(), target.getLabel()));
							return;
						}
						if (choice.equals(Settings.getText(26))) {
							UiUtil.showAlert(Settings.getText(292),
									Settings.format(335, target.getLabel(), target.getLabel()));
							return;
						}
						if (choice.equals(Settings.getText(17))) {
							UiUtil.showStatus(Settings.getText(17), true);
							Main.getConnection().requestAuthorization(target.getName());
							Main.getConnection().flush();
						}
						return;
					}
					if (scrTitle.equals(Settings.getText(89))) {
						Contact target = (Contact) pendingTarget;
						if (choice.equals(Settings.getText(601))) {
							UiUtil.showAlert(Settings.getText(639) + Settings.getText(601), Settings.getText(598));
							Main.finalScreen();
							return;
						}
						if (choice.equals(Settings.getText(602))) {
							UiUtil.showAlert(Settings.getText(639) + Settings.getText(602), Settings.getText(598));
							Main.finalScreen();
						}
						return;
					}
					if (scrTitle.equals(Settings.getText(481))) {
						int textId = 240;
						int fileId = 240;
						for (int i = 0; i < 4; i++) {
							if (choice.equals(Settings.getText(240 + i))) {
								textId = 240 + i;
								fileId = 240 + i;
								break;
							}
						}
						UiUtil.showStatus(Settings.getText(481), false);
						Main.getConnection().fetchText(fileId, Settings.textResourcePath() + textId + ".txt");
						return;
					}
					if (!scrTitle.equals(Settings.getText(225)) && !scrTitle.equals(Settings.getText(104))) {
						if (scrTitle.startsWith(Settings.getText(33))) {
							Contact contact = null;
							if (currentEntry() instanceof Contact) {
								contact = (Contact) currentEntry();
							} else {
								UiUtil.buildScreen(119, "selected Entity in SCR_MOVE_TO_GROUP:" + currentEntry());
							}
							Describer group = (Describer) Main.dm.findByLabel(Main.dm.allGroups(), choice);
							if (contact != null && contact.getGroup() != group) {
								UiUtil.showStatus(scrTitle, false);
								if (scrTitle.startsWith(Settings.getText(33))) {
									Main.showSessionAfterCommand = false;
									Main.getConnection().moveContact(contact.getName(), contact.getLabel(),
											contact.getGroup().getName(), group.getName(), group.getLabel());
								}
								return;
							}
							Main.homeScreen();
							return;
						}
						Main.homeScreen();
						return;
					}
					if (choice.equals(Settings.getText(439))) {
						Menus.open(Settings.getText(439));
						return;
					}
					if (choice.equals(Settings.getText(437))) {
						Menus.open(Settings.getText(437));
						return;
					}
					if (choice.equals(Settings.getText(129))) {
						Menus.open(Settings.getText(129));
						return;
					}
					if (choice.equals(Settings.getText(424))) {
						Menus.open(Settings.getText(424));
						return;
					}
					if (choice.equals(Settings.getText(448))) {
						Menus.open(Settings.getText(448));
						return;
					}
					if (choice.equals(Settings.getText(418))) {
						Menus.open(Settings.getText(418));
						return;
					}
					if (choice.equals(Settings.getText(477))) {
						Menus.open(Settings.getText(477));
						return;
					}
					if (choice.equals(Settings.getText(421))) {
						showAddContactForm();
						return;
					}
					if (scrTitle.equals(Settings.getText(225)) && choice.equals(Settings.getText(445))) {
						int textId = 225;
						int fileId = 445;
						UiUtil.showStatus(Settings.getText(481), false);
						Main.getConnection().fetchText(fileId, Settings.textResourcePath() + textId + ".txt");
						return;
					}
					UiUtil.buildScreen(119, "Command not found in screen (" + scrTitle + "):" + choice);
					return;
				}

				if (scrTitle.equals(Settings.getText(584))) {
					if (AppState.session.isBusy()) {
						return;
					}
					if (UiUtil.isCommand(cmd, 7)) {
						if (pendingSysMsg.getValues() != null && pendingSysMsg.getValues().length > 0) {
							pendingSelectIndex = UiUtil.selectedIndex(scr);
						}
						if (pendingSysMsg.url != null && pendingSysMsg.url.length() > 0) {
							if (pendingSysMsg.url.startsWith("http")) {
								Main.main.activateBrowser(pendingSysMsg.url);
							} else {
								UiUtil.buildScreen(585, pendingSysMsg.url).addCommand(UiUtil.command(8));
								Main.finalScreen();
							}
						} else {
							Hashtable params = new Hashtable();
							Vector values = new Vector();
							values.addElement(pendingSysMsg.id);
							if (pendingSysMsg.getValues() != null && pendingSysMsg.getValues().length > 0) {
								values.addElement(pendingSysMsg.getOptionValues()[pendingSelectIndex]);
							} else {
								values.addElement("");
							}
							values.addElement("1234");
							params.put(pendingSysMsg.id, values);
							Main.getConnection().respond(pendingSysMsg.id, params,
									Settings.getLong("UserMessageTimeOut", 30000L));
							UiUtil.showStatus(Settings.getText(82), true);
						}
					} else {
						Main.loginScreen(Settings.getText(470));
					}
					busy = false;
					return;
				}

				if (scrTitle.equals(Settings.getText(585))) {
					if (UiUtil.isCommand(cmd, 7)) {
						Hashtable params = new Hashtable();
						Vector values = new Vector();
						values.addElement(pendingSysMsg.id);
						if (pendingSysMsg.getValues().length > 0) {
							values.addElement(pendingSysMsg.getOptionValues()[pendingSelectIndex]);
						} else {
							values.addElement("");
						}
						values.addElement("1234");
						params.put(pendingSysMsg.id, values);
						Main.getConnection().respond(pendingSysMsg.id, params,
								Settings.getLong("UserMessageTimeOut", 30000L));
						UiUtil.showStatus(Settings.getText(159), false);
					}
					if (UiUtil.isCommand(cmd, 8)) {
						Main.backScreen();
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(541))) {
					if (UiUtil.isCommand(cmd, 23)) {
						scr.setCommandListener(null);
						Main.main.acceptTerms();
						return;
					}
					Main.main.inTOC = false;
					Main.backScreen();
					Main.finalScreen();
					return;
				}

				if (scrTitle.equals(Settings.getText(503))) {
					Settings.setString(8, ((ChoiceGroup) ((Form) scr).get(1)).isSelected(0) ? "F" : "T");
					Settings.persist();
					Main.backScreen();
					String currentTitle = Main.getCurrentScreen().getTitle();
					if (Settings.getText(421).equals(currentTitle)) {
						Main.homeScreen();
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(105)) || scrTitle.equals(Settings.getText(99))) {
					addContact(UiUtil.normalize(UiUtil.inputField().getString()), scrTitle,
							scrTitle.equals(Settings.getText(105)), UiUtil.normalize(nameField.getString()));
					return;
				}

				if (scrTitle.equals(Settings.getText(546))) {
					if (Settings.mirrorLayout) {
						Form current = (Form) Main.getCurrentScreen();
						Main.backScreen();
						Form previous = (Form) Main.getCurrentScreen();
						Main.nextScreen(current);
						((StringItem) previous.get(0)).setText(Settings.getText(465));
					} else if (Settings.mirrorLayout) {
						Form current = (Form) Main.getCurrentScreen();
						Main.backScreen();
						Form previous = (Form) Main.getCurrentScreen();
						Main.nextScreen(current);
						((StringItem) current.get(0)).setText(Settings.getText(465));
					} else {
						UiUtil.inputField().setLabel(Settings.getText(465));
					}
					ChoiceGroup group = (ChoiceGroup) ((Form) scr).get(Settings.mirrorLayout ? 1 : 0);
					int selectedIndex = group.getSelectedIndex();
					String domain = group.getString(selectedIndex);
					String address = UiUtil.normalize(UiUtil.inputField().getString());
					if (selectedIndex == 3 && Settings.getText(539).length() > 0
							|| selectedIndex == 2 && Settings.getText(539).length() == 0) {
						domain = "";
						if (address.equals(Settings.getText(283)) || address.equals(Settings.getText(538))
								|| Settings.getText(539) != null && address.equals(Settings.getText(539))) {
							address = "";
						}
						if (Settings.mirrorLayout) {
							Form current = (Form) Main.getCurrentScreen();
							Main.backScreen();
							Form previous = (Form) Main.getCurrentScreen();
							Main.nextScreen(current);
							((StringItem) previous.get(0)).setText(Settings.getText(78));
						} else {
							UiUtil.inputField().setLabel(Settings.getText(78));
						}
					}
					if (domain.length() > 0) {
						if (!domain.startsWith("@")) {
							domain = "@" + domain;
						}
						int at = address.indexOf("@");
						if (at != -1) {
							UiUtil.inputField().setString(address.substring(0, at) + domain);
						} else {
							UiUtil.inputField().setString(address + domain);
						}
						Main.backScreen();
						Main.finalScreen();
						busy = false;
						Display.getDisplay(Main.main).setCurrentItem(UiUtil.inputField());
						return;
					}
					UiUtil.inputField().setString(address);
					Main.backScreen();
					Main.finalScreen();
					busy = false;
					Display.getDisplay(Main.main).setCurrentItem(UiUtil.inputField());
					return;
				}

				if (scrTitle.equals(Settings.getText(119))) {
					if (pendingAction > -1) {
						Main.homeScreen();
						return;
					}
					Main.backScreen();
					return;
				}

				if (scrTitle.startsWith(Settings.getText(110))) {
					if (pendingSysMsg != null) {
						Main.getConnection().ackMessage(pendingSysMsg.id);
						pendingSysMsg.markHandled();
					}
					int index = UiUtil.selectedIndex(scr);
					int commandId = commandIds[index];
					switch (commandId) {
					case 452:
						if (!Main.dm.canAddContact()) {
							Main.backScreen();
							UiUtil.buildScreen(119, Settings.format(298, "" + ContactStore.maxContacts));
							Main.finalScreen();
							return;
						}
						addContact(((ChatGroup) pendingTarget).getLabel(), scrTitle, true, "", true);
						Main.homeScreen();
						return;
					case 453:
						Main.getConnection().ignoreRequest(((ChatGroup) pendingTarget).getName(),
								((ChatGroup) pendingTarget).getLabel());
						Main.homeScreen();
						return;
					case 454:
					case 455:
						Main.getConnection().answerRequest(((ChatGroup) pendingTarget).getName(),
								((ChatGroup) pendingTarget).getLabel(), "", commandId == 455);
						Main.homeScreen();
						if (commandId == 454 && Settings.getFlag("BlockOnDeny", "1")) {
							UiUtil.showAlert(Settings.getText(454), Settings.getText(511));
						}
						return;
					default:
						return;
					}
				}

				if (scrTitle.equals(Settings.getText(560))) {
					if (Settings.forceRestart) {
						Main.homeScreen();
						Main.finalScreen();
						showBlankScreenLater();
						busy = false;
						return;
					}
					Main.exit(false);
					busy = false;
					return;
				}

				if (scrTitle.equals(Settings.getText(569))) {
					if (Main.wakedUpBySMS) {
						String account = Settings.getString(10);
						if (account.length() > 0) {
							Main.main.createConnectionAndLogin(account, true);
							if (Main.ready) {
								SmsService.instance.resume();
							}
						} else if (!Settings.getString(3).equals("Y") && !Settings.rememberLogin
								&& !Settings.getString(6).equals("Y")) {
							Main.loginScreen(Settings.getText(470));
						} else if (Settings.getString(2).length() == 0) {
							Main.loginScreen(Settings.getText(470));
						} else {
							Main.main.createConnectionAndLogin(null, true);
						}
						busy = false;
						Main.wakedUpBySMS = false;
						return;
					}
					if (Main.lastMsg != null) {
						Main.homeScreen();
						activeTab = tabIndexOf(244);
						refreshEntries();
						busy = false;
						Main.lastMsg = null;
						return;
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(562))) {
					busy = false;
					Main.main.notifyDestroyed();
					return;
				}

				if (scrTitle.equals(Settings.getText(552))) {
					Main.exit(true);
					busy = false;
					return;
				}

				if (scrTitle.equals(Settings.getText(454))) {
					Contact target = (Contact) pendingTarget;
					Main.getConnection().setBlocked(target.getName(), target.getGroup().getName(), true,
							Settings.syncMode);
					Main.backScreen();
					UiUtil.showStatus(Settings.getText(454), true);
					return;
				}

				if (scrTitle.equals(Settings.getText(293)) || scrTitle.equals(Settings.getText(292))) {
					Contact target = (Contact) pendingTarget;
					if (target != null) {
						target.markUpdated();
						Main.updateFriendsListAfterCommand = true;
						if (scrTitle.equals(Settings.getText(293)) && target.isListed()) {
							Main.getConnection().setBlocked(target.getName(), target.getGroup().getName(), true,
									Settings.syncMode);
							Main.backScreen();
							UiUtil.showStatus(Settings.getText(55), true);
							return;
						}
						if (scrTitle.equals(Settings.getText(292))) {
							Main.getConnection().setBlocked(target.getName(), target.getGroup().getName(), false,
									Settings.syncMode);
							Main.backScreen();
							UiUtil.showStatus(Settings.getText(26), true);
						}
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(112))) {
					ChatGroup entry = currentEntry();
					if (entry instanceof Contact) {
						Main.backScreen();
						Contact contact = (Contact) entry;
						if (contact != null && contact.isListed()) {
							UiUtil.showStatus(Settings.getText(431), true);
							if (contact.inGroup("2")) {
								Main.getConnection().deleteContact(entry.getName());
								return;
							}
							Vector groups = Main.dm.groupsOf(contact.getName());
							for (int i = 0; i < groups.size(); i++) {
								Main.getConnection().removeFromGroup(((Describer) groups.elementAt(i)).getName(),
										entry.getName());
							}
						}
						return;
					}
					if (entry instanceof Describer) {
						Describer group = (Describer) entry;
						if (group != null && group.isOffline()) {
							UiUtil.showStatus(Settings.getText(434), true);
							Main.getConnection().deleteGroup(entry.getName());
						}
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(550))) {
					Settings.quickTexts[selectedItemIndex] = UiUtil.inputField().getString();
					Settings.saveQuickTexts();
					UiUtil.quickTextsChanged = true;
					Main.backScreen();
					Main.backScreen();
					UiUtil.showQuickTexts();
					return;
				}

				if (scrTitle.equals(Settings.getText(554))) {
					if (UiUtil.inputField().getString().length() > 0) {
						if (UiUtil.inputField().getString().indexOf("@") == -1) {
							UiUtil.buildScreen(119, Settings.getText(106));
							return;
						}
						String address = Main.getConnection()
								.normalizeAddress(UiUtil.normalize(UiUtil.inputField().getString()));
						Contact contact = Main.dm.findContact(address);
						if (contact == null) {
							Main.dm.addEntry(address, Contact.formatName(address), "2", "2", "0", "", 0, "");
							contact = Main.dm.findContact(address);
						}
						ChatScreen.instance.open(contact);
						Main.nextScreen(ChatScreen.instance);
					}
					return;
				}

				if (scrTitle.equals(Settings.getText(29))) {
					String newLabel = UiUtil.inputField().getString();
					if (UiUtil.isCommand(cmd, 4)) {
						addContact(UiUtil.normalize(domainField.getString()), scrTitle,
								domainField.getLabel().equals(Settings.getText(465)), newLabel);
						return;
					}
					Contact contact = (Contact) currentEntry();
					Main.backScreen();
					if (contact.getLabel().equals(newLabel)) {
						busy = false;
						return;
					}
					if (newLabel.length() == 0) {
						UiUtil.buildScreen(119, Settings.getText(592));
						Main.finalScreen();
						return;
					}
					Main.getConnection().renameContact(contact.getGroup().getName(), contact.getName(), newLabel);
					Main.backScreen();
					return;
				}

				if (!scrTitle.equals(Settings.getText(59)) && !scrTitle.equals(Settings.getText(435))) {
					Main.backScreen();
					return;
				}

				/* Group creation or renaming */
				String groupName = UiUtil.inputField().getString();
				if (!entryLabel.equals(groupName)) {
					boolean invalid = !(groupName.length() != 0
							&& Main.dm.findByLabel(Main.dm.allGroups(), groupName) == null
							&& !Character.isDigit(groupName.charAt(0)));
					for (int i = 0; i < groupName.length(); i++) {
						char ch = groupName.charAt(i);
						invalid = !(!invalid && (Character.isDigit(ch)
								|| Character.toLowerCase(ch) != Character.toUpperCase(ch) || ch == '-' || ch == '_'));
					}
					if (invalid) {
						UiUtil.buildScreen(119, Settings.getText(136));
						return;
					}
					if (scrTitle.equals(Settings.getText(59))) {
						Main.getConnection().createGroup(groupName);
						Main.homeScreen();
						return;
					}
					Main.getConnection().renameGroup(entryName, groupName);
					Main.backScreen();
					return;
				}
				Main.homeScreen();
				busy = false;
			} catch (Throwable t) {
				t.printStackTrace();
				Main.homeScreen();
				lastError = "" + t;
				return;
			} finally {
				if (lastError.length() > 0) {
					lastError = "";
				}
				Main.finalScreen();
				busy = false;
			}
		}
	}

	public void showSmsInput() {
		inputBox = new TextBox(Settings.getText(641), "", 100, TextField.ANY);
		inputBox.addCommand(UiUtil.command(3));
		inputBox.addCommand(UiUtil.command(42));
		inputBox.addCommand(UiUtil.command(6));
		inputBox.setCommandListener(this);
		Main.nextScreen(inputBox);
		Main.finalScreen();
	}

	public boolean hasPendingUpdate(boolean force) {
		return false;
	}

	public void addContact(String address, String scrTitle, boolean isAddress, String alias) {
		addContact(address, scrTitle, isAddress, alias, false);
	}

	public void addContact(String address, String scrTitle, boolean isAddress, String alias, boolean viaRequest) {
		if (!Main.dm.canAddContact()) {
			UiUtil.buildScreen(119, Settings.format(298, "" + ContactStore.maxContacts));
			Main.finalScreen();
			return;
		}
		if (address.length() == 0) {
			UiUtil.buildScreen(119, Settings.getText(isAddress ? 138 : 405));
			Main.finalScreen();
			return;
		}
		if (Settings.getFlag("AppendDefaultDomain", "1")) {
			String domain = Settings.getString("DefaultDomain", "");
			if (domain.length() > 0 && address.indexOf("@") == -1) {
				address = address + "@" + domain;
			}
		}
		if (ContactStore.isValidAddress(address)
				&& (Settings.getFlag("EnableNoDomainOnAdd", "1") || address.indexOf("@") != -1)) {
			hasPendingUpdate(true);
			String type = address.indexOf("@") != -1 ? "9000" : "1";
			if (Settings.stripDomains != null) {
				for (int i = 0; i < Settings.stripDomains.length; i++) {
					if (address.indexOf(Settings.stripDomains[i]) != -1) {
						address = address.substring(0, address.indexOf("@"));
						break;
					}
				}
			}
			String id;
			if (address.indexOf(AppState.domainSep) != -1) {
				id = address;
			} else {
				id = address + AppState.domainSep + (isAddress ? type : "98");
			}
			Contact existing = Main.dm.findContact(id);
			if (existing != null && !existing.inGroup("2")) {
				int sep = address.indexOf(AppState.domainSep);
				if (sep != -1) {
					address = address.substring(0, sep);
				}
				UiUtil.buildScreen(119, Settings.format(140, address));
				Main.finalScreen();
				return;
			}
			UiUtil.showStatus(scrTitle, true);
			if (viaRequest) {
				Main.getConnection().addPhoneContact(address, alias, Main.dm.defaultGroupId(), true);
			} else {
				Main.getConnection().addContact(id, alias, Main.dm.defaultGroupId());
			}
			Main.showSessionAfterCommand = true;
			return;
		}
		UiUtil.buildScreen(119, Settings.getText(106));
		Main.finalScreen();
	}

	public void showMoveToGroup(String screenTitle, String contactId) {
		Vector groups = Main.dm.groupsWithFlags(0, 4104);
		Contact contact = Main.dm.findContact(contactId);
		if (contact != null) {
			Describer current = contact.getGroup();
			if (current != null) {
				groups.removeElement(current);
			}
		}
		if (groups.size() > 0) {
			String[] labels = Main.dm.labelsOf(ContactStore.sortContacts(groups));
			Image image = Settings.getImage("contacts");
			UiUtil.showChoice(screenTitle, labels, 3, UiUtil.command(7), new Integer(-1), image);
		}
	}

	public void confirmExit() {
		if (Main.dm != null && Main.dm.listConversations().size() > 0) {
			UiUtil.showAlert(Settings.getText(552), Settings.getText(553));
			return;
		}
		Main.exit(true);
		busy = false;
	}

	/**
	 * Opens the next or previous conversation in the chat screen.
	 */
	public static void switchConversation(ChatGroup current, boolean forward) {
		try {
			Vector conversations = Main.dm.listConversations();
			int index = -1;
			for (int i = 0; i < conversations.size(); i++) {
				if (conversations.elementAt(i) == current) {
					index = i;
					break;
				}
			}
			int next;
			if (index > -1) {
				if (forward) {
					next = (index + 1) % conversations.size();
				} else {
					next = index - 1;
					if (next < 0) {
						next = conversations.size() - 1;
					}
				}
			} else {
				if (conversations.size() <= 0) {
					return;
				}
				next = 0;
			}
			ChatGroup target = (ChatGroup) conversations.elementAt(next);
			if (target instanceof Contact) {
				if (Main.getCurrentScreen() != ChatScreen.instance) {
					Main.backScreen();
				}
				ChatScreen.instance.open(target);
				if (Main.getCurrentScreen() != ChatScreen.instance) {
					Main.nextScreen(ChatScreen.instance);
				}
				((Contact) target).clearUnread();
				Main.getFriendsList().notifyContactChanged((Contact) target);
			}
		} catch (Throwable ignored) {
		}
	}

	public void handleSystemMessage(SystemMessage message) {
		if (message == null) {
			UiUtil.buildScreen(119, "System message not found");
			return;
		}
		switch (message.type) {
		case 5: {
			pendingTarget = Main.dm.entryFor(message.sender);
			String user = AppState.userName();
			int[] ids = new int[4];
			int count = 0;
			for (int i = 0; i < ids.length; i++) {
				Settings.getText(452 + i);
				if (!Settings.getText(452 + i).equals("" + (452 + i))) {
					ids[i] = 452 + i;
					count++;
				} else {
					ids[i] = -1;
				}
			}
			commandIds = new int[count];
			String[] labels = new String[count];
			int n = 0;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] != -1) {
					commandIds[n] = ids[i];
					labels[n] = Settings.getText(ids[i]);
					n++;
				}
			}
			UiUtil.buildChoiceScreen(110, Settings.format(149, user, Contact.formatName(message.sender)), labels, 0);
			pendingSysMsg = message;
			Main.finalScreen();
			return;
		}
		case 1000: {
			if (message.label == null || message.label.length() == 0) {
				message.label = (String) Settings.errorMessages.get(message.id);
				System.out.println("Error messages table=" + Settings.errorMessages);
				if (message.label == null || message.label.length() == 0) {
					message.label = "Error " + message.id;
				}
			}
			if (Display.getDisplay(Main.main).getCurrent() == ChatScreen.instance) {
				message.sender = "\u0002";
				message.subject = "";
				message.timestamp = System.currentTimeMillis();
				ChatScreen.instance.addMessage(message);
				break;
			}
			UiUtil.buildScreen(115, message.label);
			Main.finalScreen();
			break;
		}
		default:
			Main.homeScreen();
			break;
		}
		Main.getConnection().ackMessage(message.id);
		message.markHandled();
	}

	public void run() {
	}

	public void keyRepeated(int keyCode) {
		int mode = getGameAction(keyCode);
		if (mode == UP || mode == DOWN) {
			keyPressed(keyCode);
		}
	}

	/**
	 * Returns the index where the line starting at index has to be wrapped.
	 */
	private static int wrapIndex(Font font, String str, int index, int windowWidth) {
		int maxWidth = windowWidth;
		for (int i = index; i < str.length(); i++) {
			maxWidth -= font.substringWidth(str, i, 1);
			maxWidth--;
			if (maxWidth < 0) {
				for (int j = i; j > index; j--) {
					if (str.charAt(j) == ' ') {
						return j + 1;
					}
				}
				return i;
			}
		}
		return str.length();
	}

	public void itemStateChanged(Item item) {
		Trace.mark();
	}

	/**
	 * Draws the text in data[0] wrapped to clipWidth. The line count and the line
	 * starts are cached in the vector on the first call.
	 */
	public static int drawWrappedText(Vector data, Graphics g, int clipWidth, int left, int top, int incr) {
		String str = (String) data.elementAt(0);
		int start = 0;
		if (data.size() < 3) {
			int lines = 0;
			data.addElement(new Integer(start));
			do {
				int end = wrapIndex(g.getFont(), str, start, clipWidth);
				UiUtil.drawClipped(g, str, start, end - start, left, top + 1, Graphics.TOP | Graphics.LEFT);
				top += incr;
				start = end;
				data.addElement(new Integer(start));
				lines++;
			} while (start != str.length());
			data.setElementAt(new Integer(lines), 1);
		} else {
			for (int i = 2; i < data.size() - 1; i++) {
				int l = ((Integer) data.elementAt(i)).intValue();
				UiUtil.drawClipped(g, str, l, ((Integer) data.elementAt(i + 1)).intValue() - l, left, top + 1,
						Graphics.TOP | Graphics.LEFT);
				top += incr;
			}
		}
		return top;
	}

	/**
	 * Clears the vector and puts the new text into it.
	 */
	public static void resetLines(String text, Vector current) {
		current.removeAllElements();
		current.addElement(text.trim());
		current.addElement(new Integer(0));
	}

	public void pointerReleased(int x, int y) {
		int zoneHit = UiUtil.pointerZone(x, y, getWidth() - UiUtil.scrollBarWidth, headerHeight + fontHeight,
				getHeight() - (headerHeight + fontHeight),
				entries.size() * rowHeight + (getHeight() - (headerHeight + fontHeight)) % rowHeight,
				-topRow * rowHeight);
		if (zoneHit != 0) {
			if (zoneHit == 1) {
				if (this.topRow > 0) {
					this.topRow--;
				}
				this.repaint();
			} else if (zoneHit == 2) {
				this.topRow++;
				this.repaint();
			}
			return;
		}
		long currentTime = System.currentTimeMillis();

		int availHeight = getHeight();
		int availWidth = getWidth();
		int offset = 0;
		if (headerVisible) {
			offset += rowHeight;
		}

		int inset = 2;
		int tabWidth = (availWidth - inset) / tabLabels.length;

		if (y >= offset + 1 && y <= offset + headerHeight) {
			/* Tap on a tab */
			for (int i = 0; i < tabLabels.length; i++) {
				if (x >= inset + tabWidth * i && x <= inset + tabWidth * i + tabWidth - 1) {
					searching = false;
					typeAheadBuffer = "";
					this.activeTab = i;
					if (tabLabel(activeTab).equals(Settings.getText(247))) {
						Main.getConnection().setOffline(true);
					}
					loadTab(activeTab);
					serviceRepaints();
					refresh();
					needsRefresh = true;
				}
			}
		} else if (entries.size() > 0) {
			int startTop = offset + (headerHeight + fontHeight + 1);
			for (int i = 0; i < (availHeight - (headerHeight + fontHeight)) / rowHeight && i < entries.size(); i++) {
				if (y >= startTop + i * rowHeight + 3 && y <= startTop + i * rowHeight + 3 + rowHeight - 1) {
					showCursor = false;
					this.selectedRow = topRow + i;

					/* Second tap on the same row opens it */
					if (currentTime - lastTapTime <= 300L && selectedRow == lastTapRow) {
						lastTapRow = -1L;
						if (entries.size() > 0 && selectedRow > -1 && selectedRow < entries.size()) {
							openEntry((ChatGroup) entries.elementAt(selectedRow));
						}
						break;
					}
					lastTapRow = selectedRow;

					repaintRegion(0, headerHeight, getWidth(), getHeight() - headerHeight);
					needsRefresh = true;
					if (entries.size() > 0 && selectedRow > -1 && selectedRow < entries.size()) {
						onEntryFocus((ChatGroup) entries.elementAt(selectedRow));
					}
					break;
				}
			}
		}
		lastTapTime = System.currentTimeMillis();
	}

	public void pointerPressed(int x, int y) {
		this.pressY = y;
		int zoneHit = UiUtil.pointerZone(x, y, getWidth() - UiUtil.scrollBarWidth, headerHeight + fontHeight,
				getHeight() - (headerHeight + fontHeight),
				entries.size() * rowHeight + (getHeight() - (headerHeight + fontHeight)) % rowHeight,
				-topRow * rowHeight);

		if (zoneHit != 0) {
			dragging = true;
		} else {
			dragging = false;
		}
	}

	public void pointerDragged(int x, int y) {
		if (dragging && Math.abs(pressY - y) >= rowHeight / 3) {
			int zoneHit = UiUtil.pointerZone(x, y, getWidth() - UiUtil.scrollBarWidth, headerHeight + fontHeight,
					getHeight() - (headerHeight + fontHeight),
					entries.size() * rowHeight + (getHeight() - (headerHeight + fontHeight)) % rowHeight,
					-topRow * rowHeight);
			if (zoneHit != 3) {
				dragging = false;
				return;
			}
			int originVal = -UiUtil.pointerDelta(getWidth() - UiUtil.scrollBarWidth, headerHeight + fontHeight,
					getHeight() - (headerHeight + fontHeight),
					entries.size() * rowHeight + (getHeight() - (headerHeight + fontHeight)) % rowHeight,
					-topRow * rowHeight, pressY, y) / rowHeight;
			if (originVal > topRow) {
				this.topRow++;
				pressY = y;
				this.repaint();
			} else if (originVal > 0 && originVal < topRow) {
				topRow--;
				pressY = y;
				this.repaint();
			} else if (originVal == 0) {
				topRow = 0;
				this.repaint();
			}
		}
	}

	public void onResult(int cmd, boolean[] checksInt, Vector checksString) {
		Trace.mark();
		if (cmd == 0) {
			int which = -1;
			if (checksInt != null) {
				for (int i = 0; i < checksInt.length; i++) {
					if (checksInt[i]) {
						which = i;
						break;
					}
				}
			}
			if (which != -1 && Settings.dictionaryWords[which].length() + UiUtil.inputField().getString().length()
					+ 1 <= UiUtil.inputField().getMaxSize()) {
				UiUtil.inputField().insert(Settings.dictionaryWords[which], UiUtil.inputField().size());
			}
		}

		if (Main.getCurrentScreen() == UiUtil.notifyScreen) {
			Main.backScreen();
			Main.finalScreen();
		}
	}
}
