import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {
    public GameState state;        // 游戏状态信息
    public boolean dirty;
    public int currentLevel;
    public int cursorY;
    public byte[] saveData = null;
    public byte[][] cells = null;
    public byte[][] buttonLabels = null;
    public byte[][] fontData = null;
    public byte[][] backdrops = null;
    public int entryCount;
    public int cameraX;
    public int cameraY;
    public Puzzle puzzle;       // 游戏实例
    public TextRenderer renderer;     // 文本渲染器
    public boolean initialized;
    public Image image;
    public int cursor2 = 0;
    public int scrollOffset = 0;
    public int scrollX = 0;
    public int frameCount = 0;
    public int delay = 0;
    public int screenWidth = 0;
    public int canvasHeight = 0;
    public int imageX;
    public int imageY;
    public int cursor1;
    public int nextState;
    public int screenWidth2 = 0;
    public int screenHeight = 0;
    public int centerX = 0;
    public int centerY = 0;
    public int patternId;
    public int[] indexTable;
    public int spriteIndex;
    public int level;
    public int frameDelay = 30;
    public int bestScore;
    public int[] menuCursor = new int[3]; // 菜单光标位置
    public int frameCounter;
    public int idleFlag;
    public String[] labels;
    public int gameState = 0;
    public int subState = 0;
    public int autoMode = 0;
    public int hintFlag = 0;
    public int animFlag = 0;
    public int dialogStep = 0;
    public int confirmStep = 0;
    public int animFrame;
    public int difficulty = 2;
    public int optionIndex = 1;
    public int languageId = 0;
    public int menuState;
    public Image loadingBarImage;
    public boolean canHighlight = true;
    public byte[][][] menuEntries = new byte[8][][];
    public boolean imagesFreed;
    public int listPage = 0;
    public Graphics graphics; // 绘制对象
    public Image[] tileImages = new Image[62];
    public Image menuImage;
    public Image titleImage;
    public Image[] images = new Image[3];
    public Image logoImage1;
    public Image helpImage;
    public Image creditsImage;
    public boolean confirmed;
    public boolean busy;
    public boolean announceFlag;
    public int backLevel = 12;

    private void stepPageIntro() {
        switch (idleFlag) {
            case 1:
                idleFlag++;
                break;
            case 2:
                drawWindow(centerX, centerY, 124, 70);
                graphics.setColor(0,0,0);
                drawList(cells, frameCounter, cameraY, cameraX, 0, screenHeight / 3);
                renderer.drawText(graphics, ">>".getBytes(), screenWidth2 / 2 + 48, screenHeight / 2 + 25, Graphics.TOP | Graphics.RIGHT);
                busy = true;
                break;
            case 3:
                idleFlag = 0;
                busy = false;
                announceFlag = true;
                playSound(backLevel, true);
                canHighlight = true;
                break;
        }
    }

    private void stepPageOutro() {
        switch (idleFlag) {
            case 1:
                idleFlag++;
                break;
            case 2:
                drawWindow(centerX, centerY, 124, 70);
                graphics.setColor(0,0,0);
                drawList(cells, frameCounter, cameraY, cameraX, 0, screenHeight / 3);
                renderer.drawText(graphics, ">>".getBytes(), screenWidth2 / 2 + 48, screenHeight / 2 + 25, Graphics.TOP | Graphics.RIGHT);
                busy = true;
                break;
            case 3:
                idleFlag = 0;
                busy = false;
                announceFlag = true;
                playSound(backLevel, true);
                canHighlight = true;
                break;
        }
    }

    private void stepMessageList() {
        switch (idleFlag) {
            case 0:
                labels = new String[0];
                idleFlag++;
                frameCounter = 0;
                break;
            case 1: {
                int i = 0;
                int j = 0;
                drawWindow(centerX, centerY + 26, 124, 70);
                graphics.setColor(0,0,0);
                for (int k = 0; k < 5; k++) {
                    graphics.drawString(labels[frameCounter * 5 + i], centerX - scrollX, centerY - 2 + j, Graphics.TOP | Graphics.HCENTER);
                    j += 13;
                    i++;
                }
                busy = true;
                break;
            }
            case 2:
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                idleFlag = 0;
                busy = false;
                menuState = 2;
                break;
        }
    }

    private void stepMessageBuffer() {
        switch (idleFlag) {
            case 0:
                labels = new String[0];
                idleFlag++;
                frameCounter = 0;
                break;
            case 1: {
                int i = 0;
                int j = 0;
                drawWindow(centerX, centerY + 26, 124, 70);
                graphics.setColor(0,0,0);
                for (int k = 0; k < 5; k++) {
                    graphics.drawString(labels[frameCounter * 5 + i], centerX - scrollX, centerY - 2 + j, Graphics.TOP | Graphics.HCENTER);
                    j += 13;
                    i++;
                }
                busy = true;
                break;
            }
            case 2:
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                idleFlag = 0;
                busy = false;
                menuState = 2;
                break;
        }
    }

    private void stepMessageQueue() {
        switch (idleFlag) {
            case 0:
                labels = new String[0];
                idleFlag++;
                frameCounter = 0;
                break;
            case 1: {
                int i = 0;
                int j = 0;
                drawWindow(centerX, centerY + 26, 124, 70);
                graphics.setColor(0,0,0);
                for (int k = 0; k < 5; k++) {
                    graphics.drawString(labels[frameCounter * 5 + i], centerX - scrollX, centerY - 2 + j, Graphics.TOP | Graphics.HCENTER);
                    j += 13;
                    i++;
                }
                busy = true;
                break;
            }
            case 2:
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                idleFlag = 0;
                busy = false;
                menuState = 2;
                break;
        }
    }

    private void drawSplash() {
        if (!initialized) {
            paintBoard();
            initialized = true;
        }
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private int loadImageId(String name) {
        int id = 0;
        id = renderer.loadResource("/imgs/" + name + ".mgd");
        return id;
    }

    private void drawClipped(Graphics g, Image image, int alignX, int originY, int imgX, int imgY, int imgWidth, int imgHeight) {
        if (image == null) return;
        g.setClip(imgX, imgY, imgWidth, imgHeight);
        g.drawImage(image, imgX -alignX, imgY - originY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth2, screenHeight);
    }

    private void drawTitle() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth2, screenHeight);
        graphics.drawImage(logoImage1, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawHelp() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth2, screenHeight);
        graphics.drawImage(helpImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawCredits() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth2, screenHeight);
        graphics.drawImage(creditsImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawTopBar() {
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // 文字闪烁显示
        if (((animFrame / 3) % 3) == 0) {
            renderer.drawText(graphics, fontData[0], centerX, screenHeight - 20, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawPageList() {
        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        drawBorder(centerX, centerY, 128, 108);
        renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        if (scrollOffset < cells.length / cameraY + 7) {
            renderer.drawText(graphics, ">>".getBytes(), screenWidth2 / 2 + 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollOffset > 0) {
            renderer.drawText(graphics, "<<".getBytes(), screenWidth2 / 2 - 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollOffset < (cells.length % cameraY == 0 ? cells.length / cameraY : cells.length / cameraY + 1)) {
            for (int i = 0; i < (scrollOffset != cameraX - 1 ? cameraY : entryCount % cameraY == 0 ? cameraY : entryCount % cameraY); i++) {
                renderer.drawText(graphics, cells[scrollOffset * cameraY + i], centerX, currentLevel + (i * (renderer.lineHeight + 2)), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            int k = scrollOffset < cells.length / cameraY ? scrollOffset - cells.length / cameraY : scrollOffset - cells.length / cameraY - 1;
            switch (k) {
                case 0:
                    for (int i = 0; i < menuEntries[0].length; i++) {
                        renderer.drawText(graphics, menuEntries[0][i], centerX, centerY - 50, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.drawImage(tileImages[23], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[1].length; i++) {
                        renderer.drawText(graphics, menuEntries[1][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 1:
                    graphics.drawImage(tileImages[19],centerX,  centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[2].length; i++) {
                        renderer.drawText(graphics, menuEntries[2][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 2:
                    graphics.drawImage(tileImages[5], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[3].length; i++) {
                        renderer.drawText(graphics, menuEntries[3][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 3:
                    graphics.drawImage(tileImages[4], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[4].length; i++) {
                        renderer.drawText(graphics, menuEntries[4][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 4:
                    graphics.drawImage(tileImages[17], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[5].length; i++) {
                        renderer.drawText(graphics, menuEntries[5][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 5:
                    graphics.drawImage(tileImages[33], centerX, centerY - 45, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[6].length; i++) {
                        renderer.drawText(graphics, menuEntries[6][i], centerX, centerY - 20 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 6:
                    graphics.drawImage(tileImages[16], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[7].length; i++) {
                        renderer.drawText(graphics, menuEntries[7][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
            }
        }
    }

    private void drawMenu() {
        images[2].getWidth();
        images[2].getWidth();
        images[2].getHeight();
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(images[0], centerX - 62, centerY - 50 + (i * 25), Graphics.TOP | Graphics.LEFT);
            renderer.drawText(graphics, buttonLabels[7 + i], centerX, centerY - 47 + (i * 25), Graphics.TOP | Graphics.HCENTER);
        }
        renderer.drawText(graphics, fontData[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        switch (menuCursor[1]) {
            case 0:
                graphics.drawImage(images[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[7], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                graphics.drawImage(images[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[8], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                graphics.drawImage(images[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[9], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                graphics.drawImage(images[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[10], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;

        }

    }

    private void drawSubmenu() {
        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        drawBorder(centerX, centerY, 128, 108);
        renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        switch (subState) {
            case 7:
            case 8:
            case 9:
            case 10:
                drawList(cells, listPage, cameraY, cameraX, 0, 17);
                if (cells.length / cameraY > 0) {
                    if (listPage < (cells.length / cameraY > 0 ? (cells.length % cameraY == 0 ? (cells.length / cameraY - 1) : cells.length / cameraY) : 0)) {
                        renderer.drawText(graphics, ">>".getBytes(), screenWidth2 / 2 + 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (listPage > 0) {
                        renderer.drawText(graphics, "<<".getBytes(), screenWidth2 / 2 - 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
        }
    }

    // 绘制菜单界面
    private void drawScreen() {
        int leftArrowX, rightArrowX, arrowY;
        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        if (subState != 4 && subState != 5 && subState != 6 && subState != 7 && subState != 8 && subState != 9 && subState != 10) {
            leftArrowX = centerX - 2 - (buttonLabels[menuCursor[0]].length * 8) / 2 - images[2].getWidth() / 2;
            rightArrowX = centerX + 2 + (buttonLabels[menuCursor[0]].length * 8) / 2 - images[2].getWidth() / 2;
            arrowY = centerY - 60 + (images[2].getHeight() >> 1) + menuCursor[0] * 23;
            renderer.drawText(graphics, fontData[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            for (int row = 0; row < 5; row++) {
                graphics.drawImage(images[0], centerX - 62, centerY - 60 + (row * 23), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[row], centerX, centerY - 57 + (23 * row), Graphics.TOP | Graphics.HCENTER);
            }
            switch (menuCursor[0]) {
                case 0:
                    graphics.drawImage(images[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[0], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    graphics.drawImage(images[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[1], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.drawImage(images[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[2], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                    graphics.drawImage(images[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[3], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    graphics.drawImage(images[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[4], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
            }
            // 选中项两侧的箭头，每四帧向外抖动
            if (frameCount % 4 == 0) {
                graphics.setClip(leftArrowX, arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                graphics.drawImage(images[2], leftArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(rightArrowX + (images[2].getWidth() >> 1), arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                graphics.drawImage(images[2], rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(leftArrowX - 2, arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                graphics.drawImage(images[2], leftArrowX - 2, arrowY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(rightArrowX + (images[2].getWidth() >> 1) + 2, arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                graphics.drawImage(images[2], rightArrowX + 2, arrowY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, canvasHeight);
        }
        if (subState == 1) {
            drawPanel(centerX, centerY, 80, 60);
        } else {
            if (subState == 12) {
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                drawBorder(centerX, centerY, 128, 108);
                drawList(cells, frameCounter, cameraY, cameraX, 0, 0);
                renderer.drawText(graphics, fontData[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                renderer.drawText(graphics, fontData[4], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                if (dialogStep == 1) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth2, screenHeight);
                    graphics.drawImage(loadingBarImage, screenWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    renderer.drawText(graphics, backdrops[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    dialogStep++;
                } else if (dialogStep == 2) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth2, screenHeight);
                    graphics.drawImage(loadingBarImage, screenWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    renderer.drawText(graphics, backdrops[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    nextState = 5;
                    gameState = 28;
                    autoMode = 0;
                    level = 1;
                    saveStage();
                    startLevel();
                    dialogStep = 0;
                    clearResources();
                    reloadAssets(1);
                }
            } else {
                if (subState == 4) {
                    if (animFlag == 0) {
                        drawPageList();
                        return;
                    } else {
                        if (animFlag == 1) {
                            animFlag++;
                            return;
                        }
                        if (animFlag == 2) {
                            if (confirmed) {
                                gameState = 28;
                                reloadAssets(1);
                                setupPage(4);
                                nextState = 13;
                                scrollOffset = animFlag = 0;
                                ((Canvas)this).repaint();
                            } else {
                                scrollOffset = animFlag = subState = frameCounter = menuCursor[1] = 0;
                                releaseTileImages();
                                clearResources();
                                reloadAssets(0);
                                loadButtons(6);
                                ((Canvas)this).repaint();
                            }
                        }
                    }
                } else {
                    if (subState == 5) {
                        int[] pairs = new int[] { 0, 36, 72};
                        if (imagesFreed) {
                            renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        renderer.drawText(graphics, buttonLabels[9], centerX, centerY - 51 + pairs[0], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, buttonLabels[8], centerX, centerY - 51 + pairs[1], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, buttonLabels[10], centerX, centerY - 51 + pairs[2], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        renderer.drawText(graphics, "<<".getBytes(), centerX - 30, centerY - 30 + 36 * menuCursor[1], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, ">>".getBytes(), centerX + 30, centerY - 30 + 36 * menuCursor[1], Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(255, 255, 170);
                        graphics.fillRect(centerX - 12, centerY - 36 + pairs[0], 22, 12);
                        renderer.drawText(graphics, buttonLabels[optionIndex], centerX, centerY - 30 + pairs[0], Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(255, 255, 170);
                        graphics.fillRect(centerX - 12, centerY - 36 + pairs[1], 22, 12);
                        renderer.drawText(graphics, buttonLabels[languageId + 3 - 1], centerX, centerY - 30 + pairs[1], Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(0xffffaa);
                        graphics.fillRect(centerX - 12, centerY - 36 + pairs[2], 22, 12);
                        String levelStr = (difficulty + 1) + "";
                        renderer.drawText(graphics, levelStr.getBytes(), centerX, centerY - 30 + pairs[2], Graphics.VCENTER | Graphics.HCENTER);
                        if (hintFlag == 1) {
                            hintFlag++;
                            return;
                        } else {
                            if (hintFlag == 2) {
                                saveOptions();
                                if (confirmed) {
                                    resetMenu();
                                    gameState = 28;
                                    clearResources();
                                    reloadAssets(1);
                                    setupPage(4);
                                    nextState = 13;
                                    menuCursor[1] = 1;
                                    hintFlag = 0;
                                } else {
                                    resetMenu();
                                    subState = menuCursor[1] = hintFlag = 0;
                                    clearResources();
                                    reloadAssets(0);
                                    loadButtons(6);
                                }
                            }
                        }

                    } else {
                        if ((subState == 18) || (subState == 19) || subState == 17 || subState == 6 || subState == 7 || subState == 8 || subState == 9 || subState == 10 || subState == 20) {
                            if (subState == 6) {
                                drawMenu();
                                return;
                            }
                            if (subState == 7 || subState == 8 || subState == 9 || subState == 10) {
                                if (dirty) {
                                    drawSubmenu();
                                    return;
                                }
                            } else {
                                if (subState == 17) {
                                    graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                    drawBorder(centerX, centerY, 124, 70);
                                    drawList(cells, frameCounter, cameraY, cameraX, 0, 0);
                                    renderer.drawText(graphics, fontData[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                    renderer.drawText(graphics, fontData[4], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                } else {
                                    if (subState == 18) {
                                        leftArrowX = centerX - 2 - (buttonLabels[menuCursor[1] + 5].length * 8) / 2 - images[2].getWidth() / 2;
                                        rightArrowX = centerX + 2 + (buttonLabels[menuCursor[1] + 5].length * 8) / 2 - images[2].getWidth() / 2;
                                        arrowY = centerY - 25 + (images[2].getHeight() >> 1) + menuCursor[1] * 30;
                                        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                        for (int row = 0; row < (level > 1 ? 2 : 1); row++) {
                                            graphics.drawImage(images[0], centerX - 62, centerY - 25 + (row * 30), Graphics.TOP | Graphics.LEFT);
                                            renderer.drawText(graphics, buttonLabels[row + 5], centerX, centerY - 22 + (row * 30), Graphics.TOP | Graphics.HCENTER);
                                        }
                                        renderer.drawText(graphics, fontData[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                        renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

                                        switch (menuCursor[1]) {
                                            case 0:
                                                graphics.drawImage(images[1], centerX - 62, centerY - 25 + (menuCursor[1] * 30), Graphics.TOP | Graphics.LEFT);
                                                renderer.drawText(graphics, buttonLabels[5], centerX, centerY - 22 + (menuCursor[1] * 30), Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            case 1:
                                                graphics.drawImage(images[1], centerX - 62, centerY - 25 + (menuCursor[1] * 30), Graphics.TOP | Graphics.LEFT);
                                                renderer.drawText(graphics, buttonLabels[6], centerX, centerY - 22 + (menuCursor[1] * 30), Graphics.TOP | Graphics.HCENTER);
                                                break;
                                        }
                                        if (frameCount % 4 == 0) {
                                            graphics.setClip(leftArrowX, arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                                            graphics.drawImage(images[2], leftArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(rightArrowX + (images[2].getWidth() >> 1), arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                                            graphics.drawImage(images[2], rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.setClip(leftArrowX - 2, arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                                            graphics.drawImage(images[2], leftArrowX - 2, arrowY, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(rightArrowX + (images[2].getWidth() >> 1) + 2, arrowY, images[2].getWidth() >> 1, images[2].getHeight());
                                            graphics.drawImage(images[2], rightArrowX + 2, arrowY, Graphics.TOP | Graphics.LEFT);
                                        }
                                        graphics.setClip(0, 0, screenWidth, canvasHeight);
                                    } else {
                                        if (subState == 20) {
                                            graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                            drawBorder(centerX, centerY, 128, 108);
                                            renderer.drawText(graphics, fontData[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                            renderer.drawText(graphics, fontData[2], screenWidth2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                            if (cursor2 < level) {
                                                renderer.drawText(graphics, ">>".getBytes(), screenWidth2 / 2 + 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.RIGHT);
                                            }
                                            if (cursor2 > 1) {
                                                renderer.drawText(graphics, "<<".getBytes(), screenWidth2 / 2 - 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.LEFT);
                                            }
                                            drawList(cells, scrollOffset, cameraY, cameraX, 0, 0);
                                            renderer.drawText(graphics, (cursor2 + "").getBytes(), centerX - 3, centerY + 10, Graphics.TOP | Graphics.LEFT);
                                            renderer.drawText(graphics, "<".getBytes(), centerX - 11, centerY + 10, Graphics.TOP | Graphics.LEFT);
                                            renderer.drawText(graphics, ">".getBytes(), cursor2 < 10 ? (centerX + 5) : (centerX + 10), centerY + 10, Graphics.TOP | Graphics.LEFT);
                                            if (confirmStep == 1) {
                                                graphics.setColor(0xffffff);
                                                graphics.fillRect(0, 0, screenWidth2, screenHeight);
                                                graphics.drawImage(loadingBarImage, screenWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                                                renderer.drawText(graphics, backdrops[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                                confirmStep++;
                                            } else {
                                                if (confirmStep == 2) {
                                                    graphics.setColor(0xffffff);
                                                    graphics.fillRect(0, 0, screenWidth2, screenHeight);
                                                    graphics.drawImage(loadingBarImage, screenWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                                                    renderer.drawText(graphics, backdrops[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                                    delay = 100;
                                                    level = cursor2;
                                                    nextState = 5;
                                                    gameState = 28;
                                                    autoMode = 0;
                                                    startLevel();
                                                    confirmStep = 0;
                                                    clearResources();
                                                    reloadAssets(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
