import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends Canvas implements Runnable {

	public Puzzle puzzle;
	public TextRenderer renderer;

	public Image image;
	public Graphics graphics2;
	public Thread gameThread;
	public Image backImage;
	public GameState state;
	public int screenWidth = 0;
	public int canvasHeight = 0;
	public boolean initialized;
	public boolean active;
	public byte[] saveData;
	public byte[] combinedText; // Text chunks joined with the greeting
	public byte[][] cells; // Wrapped text lines
	public int[] indexTable;
	public byte[][] buttonLabels;
	public byte[][] fontData;
	public byte[][] backdrops;
	public int currentLevel;
	public int cursorY;
	public int entryCount;
	public int linesPerPage;
	public int cameraX;
	public int cameraY;
	public int stageCount;
	public int bestScore;
	public int firstCol;
	public int timer;
	public int level;
	public int counter;
	public int frameDelay = 30;
	public int comboTimer;
	public int comboCount;
	public int comboLimit = 30;
	public int pendingX;
	public int pendingY;
	public int cursorPos;
	public int spriteIndex;
	public int animFrame2;
	public int[] menuCursor = new int[3]; // Menu index
	public int gameState = 0;
	public int subState = 0;
	public int[] menuOffsets = new int[7];
	public int nextState;
	public int animStep;
	public int difficulty = 2;
	public int optionIndex = 1;
	public int languageId = 0;
	public int introFrame = 0;
	public Image loadingBarImage, loadingBarFrame;
	public int endingFlag = 0;
	public boolean splashVisible = true;
	public byte[] stageData = null;
	public byte[][][] menuEntries = new byte[8][][];
	public String greetingText;
	public int keyLeft = -20;
	public int keyRight = -21;
	public int keyStart = -22;
	public int keyUp = -1;
	public int keySoftLeft = -6;
	public int keyDown = -2;
	public int keyFire = -5;
	public boolean bonusFlag;
	public boolean pendingSave;
	public boolean confirmed;
	public byte[] nameBytes = null;
	public byte[] suffixBytes = null;
	public int centerX = 0;
	public int centerY = 0;
	public Image menuImage;
	public Graphics graphics; // Double-buffered
	public int screenHeight = 0;
	public boolean soundPending = false;
	public boolean soundLoop = false;
	public int soundId = 99;
	public int lastSoundId = -1;

	private void saveStage() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeInt(bestScore);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
			new StringBuffer(" StageNo = ").append(Integer.toString(level)).append("FINSH").toString();
		} catch (Exception exception) {
			new StringBuffer(" can't save config data: ").append(exception).toString();
		}
	}

	private void saveStageIfReached() {
		int i = 1;
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("gameData", true)).getNextRecordID() != 1) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dataInputStream;
				i = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
				recordStore.closeRecordStore();
			}
		} catch (Exception exception) {
			new StringBuffer(" can't load config data: ").append(exception).toString();
		}
		try {
			if (level < i) {
				return;
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeInt(bestScore);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
			new StringBuffer(" StageNo = ").append(Integer.toString(level)).append("FINSH").toString();
		} catch (Exception exception) {
			new StringBuffer(" can't save config data: ").append(exception).toString();
		}
	}

	private void saveOptions() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			RecordStore recordStore = RecordStore.openRecordStore("option_", true);
			dataOutputStream.writeInt(optionIndex);
			dataOutputStream.writeInt(languageId);
			dataOutputStream.writeInt(difficulty);
			dataOutputStream.writeInt(endingFlag);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {

		}
	}

	private int loadOptions() {
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("option_", true)).getNextRecordID() == 1) {
				return 0;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			optionIndex = dataInputStream.readInt();
			languageId = dataInputStream.readInt();
			difficulty = dataInputStream.readInt();
			endingFlag = dataInputStream.readInt();
			recordStore.closeRecordStore();
			return 1;
		} catch (Exception exception) {
			return 0;
		}
	}

	private static int hasSaveData() {
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("gameData", true)).getNextRecordID() != 1) {
				return 1;
			}
			return 0;
		} catch (Exception exception) {
			return 1;
		}
	}

	private int loadProgress() {
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("gameData", true)).getNextRecordID() == 1) {
				level = 1;
				return 0;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			level = dataInputStream.readInt();
			bestScore = dataInputStream.readInt();
			if (level == 0) {
				level = 1;
			}
			recordStore.closeRecordStore();
			new StringBuffer("LOAD = ").append(Integer.toString(level)).toString();
			return 1;
		} catch (Exception exception) {
			new StringBuffer(" can't load config data: ").append(exception).toString();
			return 0;
		}
	}

	private void initMenuLayout() {
		linesPerPage = 7;
		cursorY = (canvasHeight - 64 - 15) / 2;
		currentLevel = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 4 - 13;
		saveData = readChunk(0);
		renderer.setSeparator(';');
		cells = renderer.wrapText(saveData, renderer.fontWidth * 19, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		entryCount = cells.length;
		cameraX = renderer.computeOffset(linesPerPage);

		for (int i = 0; i < 8; i++) {
			stageData = readChunk(i + 1);
			renderer.setSeparator(';');
			menuEntries[i] = renderer.wrapText(stageData, renderer.fontWidth * 19, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight,
					renderer.fontHeight / 2);
		}
	}

	private void setupScreen(int screen) {
		switch (screen) {
		case 0:
			linesPerPage = 9;
			break;
		case 1:
			linesPerPage = 10;
			break;
		case 2:
			linesPerPage = 9;
			break;
		case 3:
			linesPerPage = 9;
			break;
		}
		linesPerPage = 7;
		cursorY = (canvasHeight - 64 - 15) / 2;
		if (screen == 2) {
			currentLevel = 25;
		} else if (screen == 3) {
			currentLevel = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 4 - 12;
		} else {
			currentLevel = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 5 - 6;
		}
		if (screen == 0) {
			saveData = readChunk(0);
			nameBytes = greetingText.getBytes();
			suffixBytes = readChunk(4);
			combinedText = new byte[saveData.length + nameBytes.length + suffixBytes.length];
			System.arraycopy(saveData, 0, combinedText, 0, saveData.length);
			System.arraycopy(nameBytes, 0, combinedText, saveData.length, nameBytes.length);
			System.arraycopy(suffixBytes, 0, combinedText, saveData.length + nameBytes.length, suffixBytes.length);
			renderer.setSeparator(';');
			cells = renderer.wrapText(combinedText, 110, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
			System.out.println(new StringBuffer("util.fontWidth === ").append(renderer.fontWidth).toString());
		} else {
			saveData = readChunk(screen);
			renderer.setSeparator(';');
			cells = renderer.wrapText(saveData, renderer.fontWidth * 20, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		}
		entryCount = cells.length;
		cameraX = renderer.computeOffset(linesPerPage);
	}

	private void loadButtons(int i) {
		buttonLabels = readChunkArray(i);
	}

	private void setupPanel(int panel) {
		switch (panel) {
		case 0:
			linesPerPage = 7;
			break;
		case 1:
			linesPerPage = 2;
			break;
		case 2:
			linesPerPage = 3;
			break;
		case 3:
			linesPerPage = 3;
			break;
		}
		cursorY = (canvasHeight - 64 - 15) / 2;
		if (panel == 2 || panel == 3) {
			currentLevel = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 3;
		} else {
			currentLevel = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 4;
		}
		saveData = readChunk(panel);
		renderer.setSeparator(';');
		cells = renderer.wrapText(saveData, renderer.fontWidth * 18, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		entryCount = cells.length;
		cameraX = renderer.computeOffset(linesPerPage);
	}

	private void loadMenuButtons() {
		buttonLabels = readChunkArray(0);
	}

	private void loadOverlay(int i) {
		if (i == 1) {
			fontData = null;
			fontData = readChunkArray(i);
		} else {
			backdrops = null;
			backdrops = readChunkArray(i);
		}
	}

	private void setupTitle(int titleId) {
		linesPerPage = 7;
		cursorY = (canvasHeight - 64 - 15) / 2;
		currentLevel = canvasHeight - 13 - cursorY - renderer.fontHeight / 2 * 3 * 3;
		saveData = readChunk(titleId);
		renderer.setSeparator(';');
		cells = renderer.wrapText(saveData, renderer.fontWidth * 20, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		entryCount = cells.length;
		cameraX = renderer.computeOffset(linesPerPage);
	}

	private void setupPage(int pageType) {

		switch (pageType) {
		case 0:
			linesPerPage = 3;
			break;
		case 1:
			linesPerPage = 3;
			break;
		case 2:
			linesPerPage = 3;
			break;
		case 3:
			linesPerPage = 2;
			break;
		}
		if (pageType != 4) {
			cursorY = (canvasHeight - 64 - 15) / 2;
			currentLevel = canvasHeight - 13 - cursorY - renderer.fontHeight / 2 * 3 * 3;
			saveData = readChunk(pageType);
			renderer.setSeparator(';');
			cells = renderer.wrapText(saveData, renderer.fontWidth * 17, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
			entryCount = cells.length;
			cameraX = renderer.computeOffset(linesPerPage);
			return;
		}
		buttonLabels = readChunkArray(pageType);
	}

	private void clearResources() {
		renderer.freeBuffer(0);
		renderer.freeBuffer(1);
		saveData = null;
		combinedText = null;
		cells = null;
		buttonLabels = null;
	}

	private void reloadAssets(int levelNum) {
		renderer.freeBuffer(0);
		renderer.freeBuffer(1);
		saveData = null;
		combinedText = null;
		renderer.allocBuffer(0, 5100, 65);
		renderer.allocBuffer(1, 4000, 1);
		loadLanguageImage(languageId, levelNum);
	}

	private void loadLanguageImage(int languageId2, int levelNum) {
		renderer.openArchive(new StringBuffer("/imgs/").append(languageId2).append("language.mgd").toString());
		renderer.loadBlock(levelNum, 1);
		renderer.closeArchive();
	}

	private byte[] readChunk(int index) {
		renderer.selectEntry(index, 1);
		byte[] chunk;
		return chunk = renderer.readEntry(1);
	}

	private byte[][] readChunkArray(int chunkIndex) {
		renderer.selectEntry(chunkIndex, 1);
		int chunkCount;
		byte[][] chunks = new byte[chunkCount = renderer.entryCounts[1][0]][];
		for (int i = 0; i < chunkCount; i++) {
			chunks[i] = renderer.readEntry(1);
		}
		return chunks;
	}

	private void playSound(int id, boolean loop) {
		if (optionIndex == 1) {
			return;
		}
		if (lastSoundId == id && loop) {
			return;
		}
		soundPending = true;
		soundId = id;
		soundLoop = loop;
		lastSoundId = id;
	}

	private void stopSound() {
		soundLoop = false;
		lastSoundId = -1;
		state.stop();
	}

	private void flushSound() {
		if (soundPending) {
			soundPending = false;
			state.play(soundId, soundLoop);
		}
	}

	public final void showNotify() {
		if (gameState == 5 && (subState == 5 || subState == 12 || subState == 4)) {
			loadMenuImages();
			menuCursor[1] = 0;
			setupPage(4);
			gameState = 15;
			stopSound();
		}
		splashVisible = true;
	}

	public final void hideNotify() {

		stopSound();
		splashVisible = false;
	}

	private void loadMap(int stageNum) { // stageNum is 1-based
		stageNum--;
		renderer.openMap(this, "/imgs/mapData.mgd");

		renderer.readMap(this, stageNum);
		renderer.closeMap();
	}

	private void drawTitleScreen() {

		graphics.setColor(16777215);

		graphics.fillRect(0, 0, screenWidth, canvasHeight);

		graphics.drawImage(loadingBarImage, screenWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(screenWidth / 2 - loadingBarFrame.getWidth() / 2, canvasHeight / 2 - loadingBarFrame.getHeight() / 2, loadingBarFrame
				.getWidth()
				/ 10 * introFrame, canvasHeight / 2 + loadingBarFrame.getHeight() / 2);
		graphics.drawImage(loadingBarFrame, screenWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(0, 0, screenWidth, canvasHeight);
		renderer.drawText(graphics, backdrops[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void handleMenuKey(int i) {
		switch (gameState) {
		case 28:
			if (i == -6 && nextState == 5) {
				menuCursor[1] = 0;
				setupPage(4);
				gameState = 30;
			}
			break;
		case 30: // menu
			switch (i) {
			case -1: // up
				menuCursor[1]--;
				if (menuCursor[1] < 0) {
					menuCursor[1] = 1;
				}
				break;
			case -2: // down
				menuCursor[1]++;
				if (menuCursor[1] > 1) {
					menuCursor[1] = 0;
				}
				break;
			case -5: // fire
				gameState = 28;
				if (menuCursor[1] == 1) {
					nextState = 8;
					bonusFlag = false;
					subState = 0;
					pendingSave = false;
					confirmed = false;
					for (int i1 = 0; i1 < 7; i1++) {
						menuOffsets[i1] = -270;
					}
					animStep = 0;

					clearResources();
					reloadAssets(0);
					loadButtons(6);
					introFrame = 0;
					try {
						menuImage = null;
						menuImage = Image.createImage("/imgs/menu.png");
					} catch (Exception _ex) {
					}
				}
				break;
			case -6: // softl
				gameState = 28;
				if (menuCursor[1] == 1) {
					nextState = 8;
					bonusFlag = false;
					subState = 0;
					pendingSave = false;
					confirmed = false;
					for (int i6 = 0; i6 < 7; i6++) {
						menuOffsets[i6] = -270;
					}
					animStep = 0;

					clearResources();
					reloadAssets(0);
					loadButtons(6);
					introFrame = 0;
					try {
						menuImage = null;
						menuImage = Image.createImage("/imgs/menu.png");
					} catch (Exception _ex) {
					}
				}
				break;
			}
			break;
		}
	}

	private void drawMenuSelection() {
		graphics.setColor(16777215);
		graphics.fillRect(centerX - 48, centerY - 24, 96, 48);
		graphics.fillRect(0, canvasHeight - 30, screenWidth, 30);
		graphics.setColor(4456618);
		graphics.drawRect(centerX - 48, centerY - 24, 96, 48);
		graphics.setColor(52479);
		graphics.drawRect(centerX - 47, centerY - 23, 94, 46);
		graphics.setColor(16678413);
		graphics.fillRect(centerX - 46, centerY - 16 + menuCursor[1] * 20, 93, 12);
		renderer.drawText(graphics, buttonLabels[0], centerX, centerY - 35 + 20, Graphics.HCENTER | Graphics.TOP);
		renderer.drawText(graphics, buttonLabels[3], centerX, centerY - 35 + 40, Graphics.HCENTER | Graphics.TOP);
		renderer.drawText(graphics, fontData[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void drawList(byte[][] keyBytes, int page, int rows, int pages, int centerOffset, int listTop) {

		// Fits on one page: center the lines vertically
		if (keyBytes.length <= rows)
		{
			int _top = centerY - (keyBytes.length % 2 == 0 ? keyBytes.length / 2 * (renderer.fontHeight + 2) : keyBytes.length / 2
					* (renderer.fontHeight + 2) + (renderer.fontHeight + 2) / 2);
			for (int jRow = 0; jRow < keyBytes.length; jRow++) {
				renderer.drawText(graphics, keyBytes[jRow], centerX, _top + jRow * (renderer.fontHeight + 2) + centerOffset, Graphics.HCENTER
						| Graphics.TOP);
			}
		} else {
			// Draw the current page; the last page may be partly filled
			int _row;
			for (_row = 0; _row < (page != pages - 1 ? rows
					: keyBytes.length % rows == 0 ? rows : keyBytes.length % rows); _row++) {
				renderer.drawText(graphics, cells[page * rows + _row], centerX, _row * (renderer.fontHeight + 2)
						+ (canvasHeight == 160 ? listTop + renderer.fontHeight + 2 : listTop), Graphics.HCENTER | Graphics.TOP);
			}

		}
	}

	private void startMenu() {
		try {
			menuImage = null;
			menuImage = Image.createImage("/imgs/menu.png");
			reloadAssets(4);
			loadMenuButtons();
			reloadAssets(5);
			loadOverlay(1);
		} catch (Exception _ex) {
		}
	}

	private void startMenuIfAllowed() {
		try {
			if (endingFlag == 1) {
				return;
			}
			menuImage = null;
			menuImage = Image.createImage("/imgs/menu.png");
			reloadAssets(4);
			loadMenuButtons();
			reloadAssets(5);
			loadOverlay(1);
			return;
		} catch (Exception _ex) {
		}
	}

	private void resetMenu() {
		clearResources();
		reloadAssets(5);
		loadOverlay(1);
		loadOverlay(0);
	}

	private void setKeyMapping(String model) {
		if (model.equals("MOTO1")) {
			keyLeft = -20;
			keyRight = -21;
			keyStart = -22;
			keyUp = -1;
			keySoftLeft = -6;
			keyDown = -2;
			keyFire = -5;
		} else if (model.equals("MOTO2")) {
			keyLeft = 20;
			keyRight = 21;
			keyStart = 22;
			keyUp = 1;
			keySoftLeft = 6;
			keyDown = 2;
			keyFire = 5;
		} else {
			keyLeft = -5;
			keyRight = -6;
			keyStart = -7;
			keyUp = -1;
			keySoftLeft = -2;
			keyDown = -3;
			keyFire = -4;
		}
	}

	private void drawTiledBackground() {
		for (int k1 = 0; k1 < canvasHeight / backImage.getHeight(); k1++) {

			graphics2.drawImage(backImage, 0, backImage.getHeight() * k1, Graphics.TOP | Graphics.LEFT);
		}
	}

}
