import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {
    public GameData data;
    public boolean active;
    public int mode;
    public int subMode;
    public byte[][] board = null;
    public Puzzle puzzle;
    public int canvasWidth = 0;
    public int originX = 0;
    public int originY = 0;
    public int lastDir;
    public int[][] mark = new int[14][14];
    public int[][] path;
    public int[] effect = new int[5];
    public int[] timers = new int[4];
    public int offsetX;
    public int offsetY;
    public int[][][][] spriteOffsets;
    public int[][][] itemRows;
    public int gState = 0;
    public int[][] actors = new int[6][14];
    public int frameCounter;
    public int currentSet = 0;
    public int[] actorX;
    public int[] actorY;
    public int selectedActor;
    public int pieceValue;
    public int levelHeight = 9;
    public int originShiftX = 130;
    public int tileStepX = 10;
    public int tileStepY = 5;
    public Graphics g;
    public Image[] actorImages = new Image[3];
    public Image[] markerImages = new Image[3];
    public Image[] effectImages = new Image[12];
    public Image[] glyphImages = new Image[32];
    public Image cornerTopLeft;
    public Image cornerTopRight;
    public Image cornerBottomLeft;
    public Image cornerBottomRight;
    public Image edgeBottom;
    public int keyCode;
    public int keyState;

    /* Places actor n on the isometric grid, picks its animation frame and draws it. */
    private void pUpPlayerStats(int n) {
          actorX[n] = originX - originShiftX - 0 + (actors[n][0] + actors[n][1]) * tileStepX;
          actorY[n] = originY + 20 - 1 + (actors[n][0] - actors[n][1]) * tileStepY;
          if (actors[n][3] < 1)
              actors[n][3] = 1;

          if (actors[n][4] == 1) {
              if (actors[n][12] == 1) {
                  actors[n][6] = 1;
                  switch (actors[n][5]) {
                    case 0:
                    case 2:
                        actors[n][7] = 5;
                        actors[n][8] = -5 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                    case 3:
                        actors[n][7] = -5;
                        actors[n][8] = -5 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
                  actors[n][6] = (actors[n][0] + actors[n][1]) % 2 + 1;
              } else {
                  actors[n][7] = 0;
                  actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
              }
          } else if (actors[n][4] == 10 || actors[n][4] == 11) {
              if (actors[n][12] % 2 == 1) {
                  actors[n][6] = 1;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = -5;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = -6;
                        actors[n][8] = -8 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = 6;
                        actors[n][8] = -8 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = 5;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              } else if (actors[n][12] % 2 == 0) {
                  actors[n][6] = 2;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = -3;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = -2;
                        actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = 2;
                        actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = 3;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              }
              // type 11 turns around at the end of its run
              if (actors[n][4] == 11 && lastDir == 0) {
                  if (actors[n][12] == 1) {
                      actors[n][6] = 0;
                      switch (actors[n][5]) {
                        case 0:
                            actors[n][5] = 2;
                            break;
                        case 1:
                            actors[n][5] = 3;
                            break;
                        case 2:
                            actors[n][5] = 0;
                            break;
                        case 3:
                            actors[n][5] = 1;
                            break;
                      }
                  } else if (actors[n][12] == 2) {
                      actors[n][4] = 0;
                  }
              } else if (actors[n][4] == 11 && actors[n][12] == lastDir * 2) {
                  actors[n][6] = 0;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][5] = 2;
                        break;
                    case 1:
                        actors[n][5] = 3;
                        break;
                    case 2:
                        actors[n][5] = 0;
                        break;
                    case 3:
                        actors[n][5] = 1;
                        break;
                  }
              }
          } else if (actors[n][4] == 12 || actors[n][4] == 13) {
              if (actors[n][12] % 2 == 1) {
                  actors[n][6] = 2;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = 0;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = -1;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = -1;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = 0;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              } else if (actors[n][12] % 2 == 0) {
                  actors[n][6] = 1;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = 5;
                        actors[n][8] = -7 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = 4;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = -4;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = -5;
                        actors[n][8] = -7 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              }
          } else if (actors[n][4] == 2) {
              if (actors[n][12] == 0) {
                  actors[n][6] = 7;
              } else
                  actors[n][6] = 8;
          } else if (actors[n][4] == 3) {
              actors[n][6] = 4;
              switch (actors[n][12]) {
                case 1:
                    actors[n][8] = -3 - levelHeight * (actors[n][3] - 1) - 18 - 9 * (pieceValue - 1);
                    break;
                case 2:
                    actors[n][8] = -3 - levelHeight * (actors[n][3] - 1) - 25 - 9 * (pieceValue - 1);
                    break;
                case 3:
                    actors[n][8] = -3 - levelHeight * (actors[n][3] - 1) - 15 - 9 * (pieceValue - 1);
                    break;
              }
          } else if (actors[n][4] == 6) {
              if (actors[n][12] == 0) {
                  actors[n][6] = 7;
              } else
                  actors[n][6] = 8;
          } else if (actors[n][4] == 8) {
              if (actors[n][12] != 0) {
                  if (actors[n][12] == 1) {
                      actors[n][6] = 5;
                  } else {
                      actors[n][6] = 6;
                      actors[n][8] = -15 - levelHeight * (actors[n][3] - 1);
                  }
              }
          } else if (actors[n][4] == 5) {
              if (actors[n][12] == 1) {
                  actors[n][6] = 8;
              }
          } else if (actors[n][4] == 4) {
              if (actors[n][12] == 1) {
                  actors[n][6] = 6;
                  actors[n][7] = 0;
                  if (actors[n][5] == 3 || actors[n][5] == 0) {
                      actors[n][8] = -15 - levelHeight * (actors[n][3] - 1);
                  } else {
                      actors[n][8] = -20 - levelHeight * (actors[n][3] - 1);
                  }
              }
          } else if (actors[n][4] == 7) {
              if (actors[n][12] == 1 || actors[n][12] == 3) {
                  actors[n][6] = 6;
                  actors[n][8] = -15 - levelHeight * (actors[n][3] - 1);
              } else if (actors[n][12] == 5 || actors[n][12] == 6) {
                  actors[n][6] = 6;
                  actors[n][8] = -45 - 20 * (actors[n][12] - 5) - levelHeight * (actors[n][3] - 1);
              } else {
                  actors[n][6] = 0;
                  actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
              }
          } else if (actors[n][4] == 9) {
              actors[n][6] = 3;
          } else if (actors[n][4] == 14 || actors[n][4] == 15 || actors[n][4] == 21 || actors[n][4] == 22 || actors[n][4] == 23) {
              actors[n][6] = 9;
          } else {
              if (actors[n][4] == 18) {
                  actors[n][6] = 0;
              }
              actors[n][7] = 0;
              actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
          }

          // frame size in the sprite sheet
          int sWIt;
          int sHIt;
          switch (actors[n][2]) {
            case 0:
            case 1:
            case 2:
                sWIt = 22;
                sHIt = 26;
                break;
            default:
                sWIt = 10;
                sHIt = 10;
                break;
          }
          if (path[actors[n][0]][actors[n][1]] == 3) {
              int drawX = actorX[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][0] + offsetX + actors[n][7];
              int drawY = actorY[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][1] + actors[n][8] + frameCounter % 2 + offsetY;
              drawRegion(g, actorImages[actors[n][2]], sWIt * actors[n][6], sHIt * actors[n][5], drawX, drawY, sWIt, sHIt);
          } else {
              int drawX = actorX[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][0] + offsetX + actors[n][7];
              int drawY = actorY[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][1] + actors[n][8] + offsetY;
              drawRegion(g, actorImages[actors[n][2]], sWIt * actors[n][6], sHIt * actors[n][5], drawX, drawY, sWIt, sHIt);
          }
          // marker above the selected actor
          if (n == selectedActor && actors[n][4] != 16) {
              g.drawImage(markerImages[0], actorX[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][0] + offsetX + actors[n][7] + 8,
                      actorY[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][1] + actors[n][8] - 15 - frameCounter % 2 + offsetY, 20);
          }
      }

      /* Draws one frame of the effect animation on cell (x, y) at height lev. */
      private void itemAnim(int frame, int x, int y, int lev) {
          int pl_x = originX - originShiftX + (x + y) * tileStepX;
          int pl_y = originY + 20 + (x - y) * tileStepY + 8;
          if (effect[2] == 100) {
              if (effect[3] == 2) {
                  if (frame == 0) {
                      g.drawImage(effectImages[1], pl_x + offsetX - 1, pl_y - levelHeight * lev - 3 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      g.drawImage(effectImages[2], pl_x + offsetX, pl_y - levelHeight * lev + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      g.drawImage(effectImages[0], pl_x + offsetX, pl_y - levelHeight * lev + offsetY, 3);
                      effect[3]--;
                      return;
                  }
              } else if (effect[3] == 1) {
                  if (frame == 0) {
                      g.drawImage(effectImages[4], pl_x + offsetX, pl_y - levelHeight * lev - 2 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      g.drawImage(effectImages[5], pl_x + offsetX, pl_y - levelHeight * lev + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      g.drawImage(effectImages[3], pl_x + offsetX, pl_y - levelHeight * lev + offsetY, 3);
                      effect[2] = 0;
                      effect[3] = 0;
                      return;
                  }
              }
          } else if (effect[2] == 200) {
              if (effect[3] == 2) {
                  if (frame == 0) {
                      g.drawImage(effectImages[7], pl_x + offsetX, pl_y - levelHeight * lev - 6 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      g.drawImage(effectImages[8], pl_x + offsetX, pl_y - levelHeight * lev + 2 + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      g.drawImage(effectImages[6], pl_x + offsetX, pl_y - levelHeight * lev + 2 + offsetY, 3);
                      effect[3]--;
                      return;
                  }
              } else if (effect[3] == 1) {
                  if (frame == 0) {
                      g.drawImage(effectImages[10], pl_x + offsetX, pl_y - levelHeight * lev - 8 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      g.drawImage(effectImages[11], pl_x + offsetX + 1, pl_y - levelHeight * lev + 2 + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      g.drawImage(effectImages[9], pl_x + offsetX + 1, pl_y - levelHeight * lev + 2 + offsetY, 3);
                      effect[2] = 0;
                      effect[3] = 0;
                  }
              }
          }
      }

      /* Draws the row of glyphs for label kind above cell (x, y); zero entries are gaps. */
      private void drawItems(int kind, int x, int y) {
          int pl_x = originX - 130 + (x + y) * 10;
          int pl_y = originY + 30 + (x - y) * 5;
          pl_x -= 30;
          pl_y -= 45;
          int lev = mark[x][y] % 10;
          int items = 0;
          for (int i = 0; i < itemRows[currentSet][kind - 1].length; i++) {
              if (itemRows[currentSet][kind - 1][i] != 0) {
                  if (kind == 6) {
                      if (pl_x < 5) {
                          pl_x = 5;
                      } else if (pl_x > canvasWidth - 70) {
                          pl_x = canvasWidth - 70;
                      }
                      if (i % 2 == 0) {
                          if (pl_y - (1 - timers[1] % 2) - levelHeight * (lev + 1) < 14) {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, 13 + offsetY + 8, 36);
                          } else {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, pl_y - (1 - timers[1] % 2) - levelHeight * (lev + 1) + offsetY + 8, 36);
                          }
                      } else {
                          if (pl_y - timers[1] % 2 - levelHeight * (lev + 1) < 14) {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, 14 + offsetY + 8, 36);
                          } else {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, pl_y - timers[1] % 2 - levelHeight * (lev + 1) + offsetY + 8, 36);
                          }
                      }
                  } else {
                      if (pl_x < 5) {
                          pl_x = 5;
                      } else if (pl_x > canvasWidth - 70) {
                          pl_x = canvasWidth - 70;
                      }
                      if (i % 2 == 0) {
                          if (pl_y - (1 - timers[1] % 2) - levelHeight * (lev + 1) < 14) {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, 13 + 8 + offsetY, 36);
                          } else {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, pl_y - (1 - timers[1] % 2) - levelHeight * (lev + 1) + 8 + offsetY, 36);
                          }
                      } else {
                          if (pl_y - timers[1] % 2 - levelHeight * (lev + 1) < 14) {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, 14 + 8 + offsetY, 36);
                          } else {
                              g.drawImage(glyphImages[itemRows[currentSet][kind - 1][i] - 1], pl_x + items + offsetX, pl_y - timers[1] % 2 - levelHeight * (lev + 1) + 8 + offsetY, 36);
                          }
                      }
                  }

                  items += glyphImages[itemRows[currentSet][kind - 1][i] - 1].getWidth();
              } else {
                  items += 6;
              }
          }
      }

    private void drawPanel(int x, int y, int w, int h) {
        g.setColor(0xffffaa);
        g.fillRect(x - w / 2 + 2, y - h / 2 + 2, w - 5, h - 5);

        g.setColor(0xff92aa);
        g.fillRect(x - w / 2 + 3, y - h / 2 + 0, w - 7, 3);
        g.fillRect(x - w / 2 + 3, y + h / 2 - 3, w - 7, 3);
        g.fillRect(x - w / 2 + 0, y - h / 2 + 4, 3, h - 8);
        g.fillRect(x + w / 2 - 3, y - h / 2 + 4, 3, h - 8);

        g.setColor(0xdb00aa);
        g.drawLine(x - w / 2 + 8, y - h / 2 + 2, x + w / 2 - 7, y - h / 2 + 2);
        g.drawLine(x - w / 2 + 8, y + h / 2 - 1, x + w / 2 - 7, y + h / 2 - 1);
        g.drawLine(x - w / 2 + 2, y - h / 2 + 8, x - w / 2 + 2, y + h / 2 - 8);
        g.drawLine(x + w / 2 - 1, y - h / 2 + 8, x + w / 2 - 1, y + h / 2 - 8);

        g.setColor(0xffdbaa);
        g.drawLine(x - w / 2 + 8, y - h / 2 + 3, x + w / 2 - 7, y - h / 2 + 3);
        g.drawLine(x - w / 2 + 8, y + h / 2 - 4, x + w / 2 - 7, y + h / 2 - 4);
        g.drawLine(x - w / 2 + 3, y - h / 2 + 8, x - w / 2 + 3, y + h / 2 - 8);
        g.drawLine(x + w / 2 - 4, y - h / 2 + 8, x + w / 2 - 4, y + h / 2 - 8);
    }

    private void drawWindow(int x, int y, int w, int h) {
        g.setColor(255, 255, 255);
        g.fillRect(x - w / 2, y - h / 2 - 1, w, h + 1);

        g.drawImage(cornerTopLeft, x - w / 2, y - h / 2, 36);
        g.drawImage(cornerTopRight, x + w / 2 - 1, y - h / 2, 40);

        // bottom edge tiled in 3 px steps
        for (int i = 0; i < w / 3 - 1; i++) {
            g.drawImage(edgeBottom, x - w / 2 + i * 3 + 1, y + h / 2 + 10, 36);
        }
        g.drawImage(cornerBottomLeft, x - w / 2, y + h / 2 + 10, 36);
        g.drawImage(cornerBottomRight, x + w / 2 - 1, y + h / 2 + 10, 40);
        g.setColor(0x171765);
        g.drawLine(x - w / 2 + 3, y - h / 2 - 3, x + w / 2 - 3, y - h / 2 - 3);
        g.drawLine(x - w / 2 + 0, y - h / 2 + 0, x - w / 2 + 0, y + h / 2 + 1);
        g.drawLine(x + w / 2 - 1, y - h / 2 + 0, x + w / 2 - 1, y + h / 2 - 1);

        g.setColor(0x92b6ff);
        g.drawLine(x - w / 2 + 3, y - h / 2 - 2, x + w / 2 - 3, y - h / 2 - 2);
        g.drawLine(x - w / 2 + 1, y - h / 2 - 2, x - w / 2 + 1, y + h / 2 + 1);
        g.drawLine(x + w / 2 - 2, y - h / 2 + 0, x + w / 2 - 2, y + h / 2 + 0);
    }

    private void drawBorderSetkaClip(int x, int y, int w, int h) {
        g.setColor(0xB56D01);
        g.drawRect(x - w / 2 + 1, y - h / 2 + 0, w - 3, h - 1);
        g.drawRect(x - w / 2 + 0, y - h / 2 + 1, w - 1, h - 3);

        g.setColor(0xFFB600);
        g.drawRect(x - w / 2 + 1, y - h / 2 + 1, w - 3, h - 3);

        g.setColor(0xD9B700);
        g.drawRect(x - w / 2 + 2, y - h / 2 + 2, w - 5, h - 5);

        g.setColor(0xFFFFA9);
        g.fillRect(x - w / 2 + 3, y - h / 2 + 3, w - 6, h - 6);
    }

    public final void keyPressed(int iKey) {
        keyCode = iKey;
        if (gState == 5) {
            keyState = 1;
            // only digits, '*', '#', soft keys and arrows are handled in this state
            if (iKey == 35 || iKey == 48 || iKey == 42 || iKey == -6 || iKey == 50 || iKey == -5 || iKey == 53 || iKey == -7 || iKey == -1
                    || iKey == -2 || iKey == -3 || iKey == -4 || iKey == 49 || iKey == 51 || iKey == 55 || iKey == 57) {
                keyPressed();
                keyCode = 9999;
                keyState = 0;
            }
        } else {
            if (gState == 2) {
                keyState = 3;
            } else {
                keyState = 1;
            }
            keyPressed();
            keyCode = 9999;
            keyState = 0;
        }
        if (iKey == -11) {
            puzzle.destroyApp(true);
        }
    }

    public final void keyReleased(int iKey) {
        if (keyState == 2) {
            keyCode = 9999;
            keyState = 0;
        }
        if (keyState == 1) {
            keyState = 3;
        }
    }

}
