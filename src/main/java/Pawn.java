/*
 * Holds one board piece's position, a small timed state machine and its sprite drawing. update()
 * counts a positive state's timer down to idle (0), lets idle randomly enter states 1, 2 or 4, and
 * flips the timer between 0 and 1 in state -1. moveToward() steps toward the target one axis at a
 * time and sets facing. draw() picks body and face sprite rows from state, level and facing, with
 * random jitter.
 */
import javax.microedition.lcdui.Graphics;

final class Pawn {
    public int level;
    public int state;
    boolean hidden;
    int timer;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    int facing;

    Pawn(boolean hidden) {
        this.hidden = hidden;
        posX = 0;
        posY = 0;
    }

    void update() {
        // Any positive state, including the attack state 3, returns to idle once its timer reaches
        // zero.
        if (state > 0) {
            timer--;
            if (timer == 0) {
                state = 0;
            }
            return;
        }
        if (state == 0) {
            // Only rolls 0, 1 and 2 change the state; other rolls keep it idle.
            int roll = BoardCanvas.nextRandom() % 23;
            if (roll == 0) {
                state = 1;
            } else if (roll == 1) {
                state = 2;
            } else if (roll == 2) {
                state = 4;
            }
            // The timer is reset on every idle tick, even when the state stays 0.
            timer = 6 + BoardCanvas.nextRandom() % 6;
            return;
        }
        if (state == -1) {
            // This 0/1 toggle makes draw() alternate wave rows 0 and 27 on each tick.
            timer = timer == 0 ? 1 : 0;
        }
    }

    void startAttack() {
        state = 3;
        // For these 16 ticks, draw() uses the timer's parity to shift the body back and forth.
        timer = 16;
    }

    boolean moveToward(int step) {
        int dx = posX - targetX;
        int dy = posY - targetY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Snapping when closer than one step stops overshoot, e.g. posX 10, target 13, step 4
        // gives dx 3, so posX becomes 13.
        if (dx < step) {
            posX = targetX;
        }
        if (dy < step) {
            posY = targetY;
        }
        if (targetX == posX && targetY == posY) {
            return true;
        }
        // X is closed before Y, so paths are L-shaped; facing 1, 3, 2 and 0 mean right, left, down
        // and up and index waveSprites.
        if (posX < targetX) {
            posX += step;
            facing = 1;
        } else if (posX > targetX) {
            posX -= step;
            facing = 3;
        } else if (posY < targetY) {
            posY += step;
            facing = 2;
        } else if (posY > targetY) {
            posY -= step;
            facing = 0;
        }
        return false;
    }

    // The 27px frames are drawn centred on (posX, posY), hence the -14 offsets.
    void draw(Graphics g) {
        int animFrame;
        int offsetX;
        if (hidden) {
            drawHidden(g);
            return;
        }
        if (level < 0) {
            return;
        }
        // Levels 0 and 1 share face row 0; each face frame is 16 pixels tall.
        if (level < 1) {
            animFrame = 0;
        } else {
            animFrame = level - 1;
        }
        int bob = BoardCanvas.nextRandom() & 1;
        // dir 0 gives offsetX -1, 1 gives 1, and 2 or 3 give 0; only the idle branch uses it.
        int dir = BoardCanvas.nextRandom() & 3;
        if (dir == 0) {
            offsetX = -1;
        } else {
            offsetX = dir == 1 ? 1 : 0;
        }
        if (state == 3) {
            // Even ticks draw the body up-left and the face right; odd ticks reverse the shift.
            if ((timer & 1) == 0) {
                BoardCanvas.drawFrame(BoardCanvas.bodySprite, 0, 0, 27, 27, g, posX - 1 - 14, posY - 1 - 14);
                BoardCanvas.drawFrame(BoardCanvas.faceSprite, 0, animFrame * 16, 27, 16, g, posX + 1 - 14, posY - 7 - 8 + bob);
                return;
            }
            BoardCanvas.drawFrame(BoardCanvas.bodySprite, 0, 0, 27, 27, g, posX + 1 - 14, posY - 14);
            BoardCanvas.drawFrame(BoardCanvas.faceSprite, 0, animFrame * 16, 27, 16, g, posX - 1 - 14, posY - 6 - 8 + bob);
            return;
        }
        if (state == 5) {
            BoardCanvas.drawFrame(BoardCanvas.waveSprites[facing], 0, 54, 27, 27, g, posX - 14, posY - 14);
            return;
        }
        if (state == 4) {
            BoardCanvas.drawFrame(BoardCanvas.bodySprite, 0, 81, 27, 27, g, posX - 14, posY - 14);
            BoardCanvas.drawFrame(BoardCanvas.faceSprite, 0, animFrame * 16, 27, 16, g, posX - 14, posY - 6 - 8 + bob);
            return;
        }
        if (state == 2) {
            BoardCanvas.drawFrame(BoardCanvas.bodySprite, 0, 54, 27, 27, g, posX - 14, posY - 14);
            BoardCanvas.drawFrame(BoardCanvas.faceSprite, 0, animFrame * 16, 27, 16, g, posX - 14, posY - 6 - 8 + bob);
            return;
        }
        if (state == 1) {
            BoardCanvas.drawFrame(BoardCanvas.bodySprite, 0, 27, 27, 27, g, posX - 14, posY - 14);
            BoardCanvas.drawFrame(BoardCanvas.faceSprite, 0, animFrame * 16, 27, 16, g, posX - 14, posY - 6 - 8 + bob);
        } else if (state == 0) {
            BoardCanvas.drawFrame(BoardCanvas.bodySprite, 0, 0, 27, 27, g, posX - 14, posY - 14);
            BoardCanvas.drawFrame(BoardCanvas.faceSprite, 0, animFrame * 16, 27, 16, g, posX + offsetX - 14, posY - 6 - 8 + bob);
        } else if (state == -1) {
            // Row 0 or 27 follows the timer toggled in update().
            BoardCanvas.drawFrame(BoardCanvas.waveSprites[facing], 0, (timer & 1) * 27, 27, 27, g, posX - 14, posY - 14);
        }
    }

    void drawHidden(Graphics g) {
    }

    /**
     * Width and height match the 27-pixel sprite frames.
     */
    int getWidth() {
        return 27;
    }

    int getHeight() {
        return 27;
    }
}
