import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Rows form groups by level. A row's level is the index of its parent row, so rows with equal
 * levels are shown together as one page.
 */
class MenuScreen {
    // Menu bounds
    int viewTop = 8; // Top boundary of menu
    /**
     * The scroll target centres the selected row between viewTop and viewBottom.
     */
    int viewBottom = 100; // Bottom boundary of menu
    int lineHeight = 12; // Height of a menu line

    // Menu items
    String[] itemLabels; // Labels of menu items
    int[] itemX, itemY, itemColor; // X, Y positions and color of menu items
    byte[] itemMinLevel, itemMaxLevel; // Level ranges for item visibility
    byte[] itemFont; // Fonts for menu items
    int itemCount; // Number of menu items

    // Menu rows
    byte[] rowLevels; // Levels for menu rows
    String[] rowTexts; // Text for menu rows
    byte[] rowFonts; // Fonts for menu rows
    int rowCount; // Number of menu rows
    int firstVisible, lastVisible; // Indices of first and last visible rows
    boolean needsRedraw; // Flag to indicate redraw is needed
    boolean highlightHidden = false; // Whether to hide menu highlight
    int spareCounter; // Unused

    // Scrolling
    int scrollY; // Vertical scroll offset
    int scrollSpeed; // Scroll speed
    int spareLimit; // Unused
    int selected; // Index of the selected item
    long holdTime; // Time spent holding a key

    // Fonts
    Font[] fonts; // Array of fonts
    int keyDelay; // Delay between key presses

    // Screen states
    static int screenState; // Current state of the menu screen; 4 means name entry

    // High score data
    static String[] highScoreNames = new String[6]; // Names for high scores
    /**
     * The table keeps six entries, highest first. Index 5 receives the entry pushed off the five
     * shown.
     */
    static int[] highScores = new int[6]; // High score values

    // Letter steps for input
    final int[] letterSteps = {3, 3, 3, 3, 3, 4, 3, 4};

    // Blink effect variables
    static int blinkPhase = 0, cursorBlink = 0;

    // Character grid for name entry
    static char[] nameChars = new char[10];

    // Cursor position for name entry
    static char nameCursor; // Cursor position (which letter)
    static int nameIndexSel; // Last pressed digit slot, -1 if none

    /** Initializes menu rows with specified parameters */
    void initRows(int rows, int fontCount, int itemTotal) {
        rowLevels = new byte[rows];
        rowTexts = new String[rows];
        fonts = new Font[fontCount];
        rowFonts = new byte[rows];
        rowCount = rows;

        // Initialize row levels
        for (int i = 0; i < rows; i++) {
            // -5 matches no row index and not the -1 written by toggled rows, so unset rows join
            // no group.
            rowLevels[i] = -5;
        }
        selected = 0;

        // Initialize menu items
        itemLabels = new String[itemTotal];
        itemX = new int[itemTotal];
        itemY = new int[itemTotal];
        itemColor = new int[itemTotal];
        itemMinLevel = new byte[itemTotal];
        itemMaxLevel = new byte[itemTotal];
        itemFont = new byte[itemTotal];
        itemCount = 0;

        needsRedraw = true;
    }
    /** Releases resources used by the menu */
    void release() {
        rowLevels = null;
        rowTexts = null;
        fonts = null;
        rowFonts = null;
        System.gc();
    }
    /** Sets a font for a specified index */
    void setFont(int index, Font font) {
        fonts[index] = font;
    }
    /** Sets text and properties for a menu row */
    void setRowText(int row, String text, int level, int font) {
        rowTexts[row] = text;
        rowLevels[row] = (byte)level;
        rowFonts[row] = (byte)font;
    }
    /** Sets properties for a menu item */
    void setItem(int index, String label, int x, int y, int color, int minLevel, int maxLevel, int font) {
        // Only index -1 appends and raises itemCount. Draw loops up to itemCount, so an explicit
        // index at or above it is never drawn.
        if (index == -1) {
            index = itemCount;
            itemCount++;
        }
        itemLabels[index] = label;
        itemX[index] = x;
        itemY[index] = y;
        itemColor[index] = color;
        itemMinLevel[index] = (byte)minLevel;
        itemMaxLevel[index] = (byte)maxLevel;
        itemFont[index] = (byte)font;
    }
    /** Updates the menu state based on elapsed time and input */
    void update(long elapsed) {
        if (screenState == 4) {
            return; // Skip update during name entry
        }

        if (GameCanvas.anyKeyHeld) {
            // A gap of 300 ms or more counts as 0, so a stalled frame does not trigger a repeat.
            // Holding repeats every 100 ms to move and every 150 ms to confirm.
            if (elapsed >= 300L) {
                elapsed = 0L; // Reset elapsed time if too long
            }
            holdTime += elapsed;

            // Handle navigation with the down and up keys
            if (GameCanvas.downHeld && holdTime >= 100L) {
                // Moves only within the current group, where the next row has the same level.
                if (selected >= 0 && selected < rowCount - 1 && rowLevels[selected + 1] == rowLevels[selected]) {
                    selected++;
                }
                holdTime = 0L;
            }

            if (GameCanvas.upHeld && holdTime >= 100L) {
                if (selected >= 1 && selected < rowCount && rowLevels[selected - 1] == rowLevels[selected]) {
                    selected--;
                }
                holdTime = 0L;
            }

            // Handle fire button actions
            if ((GameCanvas.lastKey == 53 || GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5) && holdTime >= 150L) {
                if (highlightHidden) {
                    return; // Skip if selection is supposed to be hidden
                }

                String text = rowTexts[selected];
                int sel = selected;

                // Move to the last row whose level is the selected index
                for (int i = 0; i < rowCount; i++) {
                    // Rows whose level equals the selected index are its children. The selection
                    // ends on the last such child, and stays put if there are none.
                    if (rowLevels[i] == sel) {
                        selected = i;
                    }
                }

                holdTime = 0L;
                activateItem(0, text, sel); // Activate the selected item
                needsRedraw = true;
            }

            if (GameCanvas.lastKey == -7 && holdTime >= 100L) {
                int sel = selected;
                // Goes back to the parent row. A negative level means there is no parent, so the
                // selection stays.
                if (rowLevels[selected] >= 0) {
                    selected = rowLevels[selected];
                }
                needsRedraw = true;
                holdTime = 0L;

                activateItem(0, "", sel); // Activate the selected item
            }
        } else {
            holdTime = 0L; // Reset hold time if no keys are held
        }

        if (needsRedraw) {
            firstVisible = selected;
            byte level = rowLevels[selected];

            // Adjust firstVisible to correctly display the menu
            while (firstVisible >= 1 && rowLevels[firstVisible - 1] == level) {
                firstVisible--;
            }
        }
        // With the defaults, the middle is 8+46 = 54. When the selected row is 2 rows below
        // firstVisible, the target is 54-24-6 = 24.
        int x = viewTop + (viewBottom - viewTop >> 1) - lineHeight * (selected - firstVisible) - (lineHeight >> 1);
        scrollSpeed = 0;
        if (x != scrollY) {
            // The step is a sixteenth of the gap plus 1 toward the target, so it never stalls at
            // 0. A gap of 40 gives a step of 3, and a gap of 5 gives 1.
            scrollSpeed = (x - scrollY >> 4) + (x > scrollY ? 1 : -1); // Smooth scrolling
        }
    }

    /** Activates a selected menu item */
    void activateItem(int index, String text, int item) {
        if (screenState == 4) {
            return; // Skip if in name entry mode
        }

        highlightHidden = false;

        // == compares references, so a match needs the very String object stored in helpText. The
        // concatenated toggle rows never match.
        if (text == GameCanvas.helpText[0]) {
            GameCanvas.lastKey = 0;
            GameCanvas.state = 7; // Switch state
            GameCanvas.loadStateImage(7);
            GameCanvas.stopSounds();
        }

        if (text == GameCanvas.helpText[5]) {
            try {
                // Spins until painting is false, so stopped is set only between paints.
                while (GameCanvas.painting) {}
                GameCanvas.stopped = true; // Stop the game
                return;
            } catch (Exception ex) {}
        }

        // Handle menu navigation and state transitions
        if (text == GameCanvas.helpText[1]) {
            highlightHidden = true;
            needsRedraw = true;
        }

        if (text == GameCanvas.helpText[4]) {
            highlightHidden = true;
            needsRedraw = true;
        }

        if (text == GameCanvas.helpText[3]) {
            highlightHidden = true;
            needsRedraw = true;
        }

        if (text == GameCanvas.helpText[26]) {
            GameCanvas.resetGame(); // Reset the game
            selected = 0;
            holdTime = 0L;
            GameCanvas.state = 1;

            // Check for high score
            if (Level.userScore > highScores[4]) {
                // Name entry opens only when the score beats the fifth entry of the table.
                resetNameEntry();
            }
        }

        // Set state for menu
        if (GameCanvas.state == 4 && text == "") {
            GameCanvas.anyKeyHeld = false;
            GameCanvas.state = 1000;
            GameCanvas.state = 2;
        }
        // Toggle flags for menu options
        else if (item == GameCanvas.soundRow || item == GameCanvas.pauseSoundRow) {
            // Both rows show the same option with the on or off suffix from helpText[37] or [38].
            // Turning flags[0] off also stops sounds.
            GameCanvas.flags[0] = !GameCanvas.flags[0];

            setRowText(GameCanvas.soundRow, GameCanvas.helpText[GameCanvas.soundRow] +
                    (GameCanvas.flags[0] ? GameCanvas.helpText[37] : GameCanvas.helpText[38]), -1, 0);
            setRowText(GameCanvas.pauseSoundRow, GameCanvas.helpText[GameCanvas.soundRow] +
                    (GameCanvas.flags[0] ? GameCanvas.helpText[37] : GameCanvas.helpText[38]), -1, 0);

            if (!GameCanvas.flags[0]) {
                GameCanvas.stopSounds();
            }
        }
    }

    static void resetNameEntry() {
        nameCursor = 0; // Reset cursor to the first position
        nameIndexSel = -1; // Reset selected index
        screenState = 4; // Enter name entry state

        // Initialize name characters with placeholder values
        for (int i = 9; i >= 0; i--) {
            // '.' marks an empty slot. Auto-advance and the -4 key will not move past it.
            nameChars[i] = 46; // Default character '.'
        }
    }

    void draw() {
        // Name Entry.
        if (screenState == 4) {
            // Set screen for drawing
            Graphics screen = GameCanvas.screen;

            // Draw the entered name
            screen.setColor(0);
            // Centres the 10 characters on the 128-pixel-wide screen.
            screen.drawString(String.valueOf(nameChars), 64 - screen.getFont().charsWidth(nameChars, 0, 10) / 2, 64, 0);
            // Anchor 17 is TOP|HCENTER. Below, 20 is TOP|LEFT and 24 is TOP|RIGHT, for the two
            // corner labels.
            screen.drawString(GameCanvas.helpText[34], 64, 48, 17);

            // Draw static text
            screen.setFont(GameCanvas.menuFont);
            screen.setColor(13872035); // Custom color
            screen.drawString(GameCanvas.helpText[36], 2, 118, 20);
            screen.drawString(GameCanvas.helpText[39], 126, 118, 24);

            // Draw the blinking cursor below the active character
            int shade = cursorBlink * 4;
            screen.setColor(shade, shade, shade);

            // The cursor shows on 3 of every 8 frames, and its grey rises from 0 to 100 as
            // cursorBlink counts up.
            if ((GameCanvas.frameCount & 7) < 3) {
                screen.fillRect(64 - screen.getFont().charsWidth(nameChars, 0, 10) / 2 +
                                screen.getFont().charsWidth(nameChars, 0, nameCursor),
                                64 + screen.getFont().getHeight() + 7,
                                8, 2);
            }

            // Update the blink phase
            blinkPhase++;
            if (blinkPhase > 15) {
                blinkPhase = 0; // Reset blink phase
            }

            cursorBlink++;
            // Advance to next character automatically
            if (cursorBlink > 25) {
                cursorBlink = 0; // Reset cursor blink
                // Do not advance if the current character is a placeholder
                if (nameChars[nameCursor] != 46) { // 46 = '.'
                    nameCursor++;
                    nameIndexSel = -1;

                    if (nameCursor > 9) { // Wrap around to the start
                        nameCursor = 0;
                    }
                }
            }

            // Handle keyboard input for name entry
            if (GameCanvas.anyKeyHeld && keyDelay == 0) {
                // Backspace
                if (GameCanvas.lastKey == 42 || GameCanvas.lastKey == -3 || GameCanvas.lastKey == -7) {
                    // 42 is the '*' key. Clearing happens before the cursor moves back, so slot 0
                    // is cleared but the cursor stays there.
                    nameIndexSel = -1;
                    GameCanvas.anyKeyHeld = false;
                    GameCanvas.lastKey = 0;

                    // Clear the current character
                    nameChars[nameCursor] = 46;

                    // Move cursor back
                    if (nameCursor != 0) {
                        nameCursor--;
                    }

                    cursorBlink = 0;
                    keyDelay = 5; // Delay to prevent accidental repeats
                    return;
                }

                // Move to the next character if the current one is set
                if (GameCanvas.lastKey == -4 && nameCursor > 0 && nameChars[nameCursor] != 46) {
                    nameCursor++;
                    if (nameCursor > 9) { // Wrap around
                        nameCursor = 0;
                    }
                    cursorBlink = 0;
                    keyDelay = 5;
                }

                // Handle alphanumeric input
                if (GameCanvas.lastKey >= 50 && GameCanvas.lastKey <= 57) {
                    // Key codes 50 to 57 are the digits '2' to '9', giving slots 0 to 7.
                    int slot = GameCanvas.lastKey - 50;

                    // If the slot changes, switch to next letter
                    if (nameIndexSel != -1) {
                        // A different digit moves on to the next slot first. Repeating the same
                        // digit cycles the letter in place.
                        if (slot != nameIndexSel) {
                            nameIndexSel = slot;
                            nameCursor++;

                            if (nameCursor > 9) { // Wrap around
                                nameCursor = 0;
                            }
                        }
                    } else {
                        nameIndexSel = slot;
                    }

                    cursorBlink = 0;
                    char letter = 97; // Default lowercase 'a'

                    if (nameCursor == 0) {
                        // The first slot starts from 'A' and the others from 'a'.
                        letter = 65; // Uppercase for first character
                    }

                    keyDelay = 5;

                    // Calculate starting letter based on slot
                    for (int k2 = 0; k2 < slot; k2++) {
                        // letterSteps gives the letter count of each key. For '7', slot 5 starts
                        // at 'a'+15 = 'p' and cycles through p, q, r, s.
                        letter += letterSteps[k2];
                    }

                    boolean matchFound = false;

                    // Cycle through letters in the selected slot
                    for (int step = 0; step < letterSteps[slot]; step++) {
                        // Advances to the next letter of the group. The last letter wraps to the
                        // first: 'c' goes back to 'a' on key '2'.
                        if (nameChars[nameCursor] != (letter + step)) {
                            continue;
                        }

                        matchFound = true;

                        // Advance to next letter in slot
                        if (step == letterSteps[slot] - 1) {
                            nameChars[nameCursor] = letter; // Wrap back to the first letter
                        } else {
                            nameChars[nameCursor] = (char)(letter + step + 1); // Next letter
                        }
                        break;
                    }

                    if (!matchFound) {
                        nameChars[nameCursor] = letter; // Select the first letter
                    }
                }

                // Confirm the entered name
                if (GameCanvas.lastKey == -6 && nameCursor != 0 &&
                   String.valueOf(nameChars).compareTo("..........") != 0) {

                    // Insert player's name into the high score list
                    if (Level.userScore > highScores[4]) {
                        String name = new String(nameChars);
                        int pos = 4; // Start at the bottom

                        // Shift positions down if necessary
                        for (int k2 = 4; k2 >= 0; k2--) {
                            // The table is sorted highest first, so every entry the score beats
                            // shifts down one place. pos ends at the topmost one beaten. With
                            // [90,80,70,60,50] and 75, entries 4, 3 and 2 move and pos is 2.
                            if (Level.userScore <= highScores[k2]) {
                                continue;
                            }

                            pos = k2;
                            highScores[k2 + 1] = highScores[k2]; // Shift scores
                            // Rows 8 to 12 show the five entries. The sixth score has no row.
                            if (8 + (k2 + 1) < 13) {
                                rowTexts[8 + (k2 + 1)] = rowTexts[8 + k2]; // Shift rows
                            }
                            highScoreNames[k2 + 1] = highScoreNames[k2]; // Shift names
                        }

                        highScores[pos] = Level.userScore;
                        highScoreNames[pos] = name;
                        // The row text is the name, a dot, then the score.
                        rowTexts[8 + pos] = name + "." + Level.userScore;

                        name = null;
                        System.gc(); // Trigger garbage collection
                    }

                    // Return to the menu state
                    GameCanvas.persistRecords(false); // Save high scores
                    screenState = -1; // Exit name entry state
                    needsRedraw = true;

                    // Reset key states
                    GameCanvas.lastKey = 0;
                    GameCanvas.anyKeyHeld = false;
                    GameCanvas.upHeld = false;
                    GameCanvas.downHeld = false;
                    GameCanvas.key4Held = false;
                    GameCanvas.key5Held = false;
                    holdTime = 0L;
                    Level.userScore = 0; // Reset the score
                }
            }

            // Handle key input delay
            if (keyDelay > 0) {
                keyDelay--;
            }

            return; // Exit this method since name entry is handled
        }

        scrollY += scrollSpeed;
        if (needsRedraw) {
            firstVisible = selected;
            lastVisible = selected;
            byte level = rowLevels[selected];

            // Adjust visible rows to display correctly
            while (firstVisible - 1 >= 0 && rowLevels[firstVisible - 1] == level) {
                firstVisible--;
            }

            // lastVisible stops on the first row past the group, or at rowCount, and the loop
            // below excludes it.
            while (lastVisible < rowCount && rowLevels[lastVisible] == level) {
                lastVisible++;
            }

            needsRedraw = false;
        }

        // Set position for drawing menu
        int x = 64;
        int y = scrollY;

        // Define clipping area for the menu
        GameCanvas.screen.setClip(0, viewTop, 128, viewBottom - viewTop);

        // Draw rows
        for (int row = firstVisible; row < lastVisible; row++) {
            // Set font for row rendering
            if (fonts[rowFonts[row]] != null) {
                GameCanvas.screen.setFont(fonts[rowFonts[row]]);
            }

            // Highlight selected row if not hidden
            if (row == selected && !highlightHidden) {
                GameCanvas.screen.setColor(3394815); // Highlight color

                // Width of the row text in pixels plus a margin
                int w = GameCanvas.screen.getFont().charsWidth(rowTexts[row].toCharArray(), 0, rowTexts[row].length()) + 10;
                // The rounded highlight is 10 pixels wider than the text and centred on x.
                GameCanvas.screen.fillRoundRect(x - (w >> 1), y, w, 10, 10, 10);
            }

            // Draw row text
            GameCanvas.screen.setColor(0); // Black text

            // x (Screen x), y (Screen y), 17 == top + hcenter
            GameCanvas.screen.drawString(rowTexts[row], x, y, 17);

            // Position for next row
            y += lineHeight;
        }

        // Reset clipping area to full screen
        GameCanvas.screen.setClip(0, 0, 128, 128);

        // Draw individual items
        for (int item = 0; item < itemCount; item++) {
            // Skip items outside of the level range
            if (rowLevels[selected] < itemMinLevel[item] || rowLevels[selected] > itemMaxLevel[item]) {
                // An item is shown only while the selected row's level lies within its min to max
                // range.
                continue;
            }
            // Set font for item drawing
            if (fonts[itemFont[item]] != null) {
                GameCanvas.screen.setFont(fonts[itemFont[item]]);
            }

            // Draw item text with the specified color
            GameCanvas.screen.setColor(itemColor[item]); // Item color
            GameCanvas.screen.drawString(itemLabels[item], itemX[item], itemY[item], 0);
        }
    }
}
