/*
 * Holds menu navigation state and paints two fixed screens on a 132-by-176 display: a language
 * list and a line drawing, each with soft-key icons along the bottom. setSection and startMusic
 * both reset the selection and recentre the item list for the new section, and section 5 also
 * rewinds the landscape build and the canvas setup. drawIcons places icons at the left or right
 * edge and swaps them when WormsCanvas.swapSoftKeys is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    int section;
    int selectedItem;
    /**
     * Item ids per section, indexed by section number 0-8; a section whose list is {-1} still
     * counts as one item when centring. setSection reads this array, so it takes only sections
     * 0-8.
     */
    final int[][] sectionItems = new int[][]{{12, 13, 14, 15, 16, 17}, {18}, new int[]{-1}, new int[]{-1}, {21, 16, 14, 22}, {6}, new int[]{-1}, new int[]{-1}, {61}};
    int listTop;
    int row;
    public static int selected = 0;
    /**
     * 0 shows the language list and 1 the line drawing; other values paint only the black
     * background.
     */
    int menuState = 0;
    private final String[] languageNames = {"English", "Français", "Italiano", "Deutsch", "Español"};
    int resumeSection;
    int buildProgress;
    int resumeState;
    boolean dirty = true;
    int lastSection;
    int holdFrames;
    public static boolean musicOn;

    public MenuScreen() {
        this.section = 0;
        this.selectedItem = 0;
        // Centres the list in 200 pixels with 14-pixel rows: six items give (200 - 84) >> 1 = 58.
        this.listTop = 200 - this.sectionItems[this.section].length * 14 >> 1;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        int index;
        switch (this.menuState) {
            case 0:

                // Five names in 16-pixel rows from y = 12, centred on x = 66 (anchor 17 is TOP |
                // HCENTER); the entry equal to the static selected index gets the highlight
                // colour.
                for (index = 0; index < 5; ++index) {
                    if (index == selected) {
                        graphics.setColor(12303359);
                    } else {
                        graphics.setColor(4473958);
                    }

                    if (index == selected) {
                        graphics.setColor(12303359);
                    } else {
                        graphics.setColor(4473958);
                    }

                    graphics.drawString(this.languageNames[index], 66, 12 + (index << 4), 17);
                }

                // Only the right soft key gets an icon here: icon 0, a two-stroke tick.
                drawIcons(graphics, -1, 0);
                break;
            case 1:
                graphics.setColor(16776960);
                graphics.drawLine(56, 78, 56, 98);
                graphics.drawLine(56, 78, 76, 78);
                graphics.drawLine(56, 98, 76, 98);
                graphics.drawLine(76, 78, 86, 68);
                graphics.drawLine(76, 98, 86, 108);
                graphics.drawLine(76, 78, 86, 68);
                graphics.drawLine(86, 68, 86, 108);
                // Left key shows icon 1 (a cross) and right key icon 0.
                drawIcons(graphics, 1, 0);
        }

    }

    public final void startMusic() {
        this.dirty = true;
        // Sets the global WormsCanvas.state to 1 and returns to section 0 before starting
        // playback.
        WormsCanvas.state = 1;
        this.section = 0;
        this.selectedItem = 0;
        this.listTop = 200 - this.sectionItems[this.section].length * 14 >> 1;
        System.out.println("play music 3-------------------------");
        WormsCanvas.playMusic();
    }

    /**
     * Sections 1, 3 and 7 save the section being left in lastSection, which has to happen before
     * this.section is overwritten. Section 5 sets landscape.state and canvas.setupStep to 0, so
     * both build sequences restart from their first step.
     */
    void setSection(int section) {
        this.dirty = true;
        switch (section) {
            case 1:
            case 3:
            case 7:
                this.lastSection = this.section;
                break;
        }

        this.section = section;
        this.selectedItem = 0;
        this.listTop = 200 - this.sectionItems[this.section].length * 14 >> 1;
        if (section == 5) {
            GameCanvas canvas = WormsCanvas.gameCanvas;
            WormsCanvas.landscape.state = 0;
            canvas.setupStep = 0;
        }

    }

    /**
     * Resets the clip first, since earlier drawing may have narrowed it; -1 leaves a key blank.
     * Icons go at x = 2 and x = 120, swapped when swapSoftKeys is set.
     */
    public final void drawIcons(Graphics graphics, int leftIcon, int rightIcon) {
        graphics.setClip(0, 0, 132, 176);
        if (leftIcon != -1) {
            if (WormsCanvas.swapSoftKeys) {
                drawIcon(graphics, leftIcon, 120);
            } else {
                drawIcon(graphics, leftIcon, 2);
            }
        }

        if (rightIcon != -1) {
            if (WormsCanvas.swapSoftKeys) {
                drawIcon(graphics, rightIcon, 2);
            } else {
                drawIcon(graphics, rightIcon, 120);
            }
        }

    }

    /**
     * Draws each icon with lines in rows 164-174, from about x - 2 to x + 12; icon 3 uses two
     * colours, and other values draw nothing.
     */
    private static void drawIcon(Graphics graphics, int icon, int x) {
        switch (icon) {
            case -1:
                break;
            case 0:
                graphics.setColor(65280);
                graphics.drawLine(x, 170, x + 4, 174);
                graphics.drawLine(x + 4, 174, x + 10, 164);
                break;
            case 1:
                graphics.setColor(16711680);
                graphics.drawLine(x, 164, x + 10, 174);
                graphics.drawLine(x, 174, x + 10, 164);
                break;
            case 2:
                graphics.setColor(17663);
                graphics.drawLine(x, 174, x + 10, 174);
                graphics.drawLine(x + 10, 174, x + 10, 164);
                graphics.drawLine(x, 164, x + 10, 164);
                graphics.drawLine(x, 164, x, 169);
                graphics.drawLine(x, 169, x - 2, 166);
                graphics.drawLine(x, 169, x + 2, 166);
                break;
            case 3:
                graphics.setColor(16776960);
                graphics.drawLine(x, 174, x + 10, 174);
                graphics.drawLine(x + 10, 174, x + 10, 169);
                graphics.drawLine(x + 10, 169, x + 8, 172);
                graphics.drawLine(x + 10, 169, x + 12, 172);
                graphics.setColor(16547843);
                graphics.drawLine(x, 164, x + 10, 164);
                graphics.drawLine(x, 164, x, 169);
                graphics.drawLine(x, 169, x - 2, 166);
                graphics.drawLine(x, 169, x + 2, 166);
        }

    }

    /**
     * Sets the shared list viewport to start 4 rows down, which also empties its items and resets
     * scrolling.
     */
    static void showList() {
        ScrollList.setViewport(0, 4, 132, 148);
    }
}
