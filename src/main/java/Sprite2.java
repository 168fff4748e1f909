/*
 * Represents one moving game object. Its position and velocity are in world units, which are
 * halved to get screen pixels. It also holds a facing from 0 to 7 and an animation script of frame
 * numbers. Flag bits control it: 128 makes it skip drawing, animating and moving, 64 marks it as
 * outside the camera view, and 8 is cleared once it stops. It works with GameScreen, which
 * supplies the camera, the ball reference that lets it bounce off the field edges, and the
 * shotPower used when slowing down.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 {

    public GameScreen stage;
    /**
     * Holds X,Y velocity pairs. Entry angleIndex + facing*2 is the X component and the next entry
     * is the Y component.
     */
    public static short[] velocityTable;
    /**
     * Maps facing d to (8 - d) mod 8. oppositeDirection below maps d to (4 - d) mod 8.
     */
    public static final int[] mirrorDirection = {0, 7, 6, 5, 4, 3, 2, 1};
    public static final int[] oppositeDirection = {4, 3, 2, 1, 0, 7, 6, 5};
    public int mode;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int tick;
    public int facing;
    public int timer;
    public int currentFrame;
    public int flags;
    public int offsetX;
    public int offsetY;
    public TileImage[] frameImages;
    public short[] animation;

    /**
     * bounds gives x, y, facing (also the first frame shown) and flags, in that order.
     */
    public Sprite2(GameScreen stage, TileImage[] frameImages, int[] bounds, short[] animation) {
        
        this.stage = stage;
        this.animation = animation;
        this.frameImages = frameImages;
        if (bounds != null) {
            posX = bounds[0];
            posY = bounds[1];
            currentFrame = facing = bounds[2];
            flags = bounds[3];
        }
    }

    public void reset() {
        
        timer = 0;
        mode = 0;
        tick = 0;
        velocityY = 0;
        velocityX = 0;
        offsetY = 0;
        offsetX = 0;
    }

    /**
     * Halves world coordinates, centres the image using frame 0's size, and subtracts the camera.
     * For example, posX 300, width 16 and cameraX 50 give 150 - 8 - 50 = 92. Frames fully outside
     * the 132x160 area are neither drawn nor recorded.
     */
    public final void draw(Graphics g, int cameraX, int cameraY) {
        
        short imageWidth = frameImages[0].width;
        short imageHeight = frameImages[0].height;

        if (!hasFlag(128)) {
            int drawX = posX + offsetX;
            int drawY = posY + offsetY;

            int screenX = (drawX >> 1) - (imageWidth >> 1) - cameraX;
            int screenY = (drawY >> 1) - (imageHeight >> 1) - cameraY;

            if (screenX >= -imageWidth && screenX < 132 && screenY >= -imageHeight && screenY < 160) {

                frameImages[currentFrame].drawAt(g, screenX, screenY);
                stage.recordSprite(frameImages, screenX, screenY, currentFrame);
            }
        }

    }

    public final void setAnimation(short[][] animations, int angleIndex) {

        animation = animations[facing];
        velocityX = velocityTable[angleIndex + facing * 2];
        velocityY = velocityTable[angleIndex + facing * 2 + 1];
    }

    /**
     * The script lists frame numbers ending in -1, which loops to the start, or -2, which holds
     * the last frame. For {3,4,-1}: call 1 shows 3, call 2 shows 4 and sees -1, so tick returns to
     * 0.
     */
    public void update() {

        if (hasFlag(128)) {
            return;
        }

        currentFrame = animation[tick];
        short next;

        ++tick;

        if ((next = animation[tick]) == -1) {
            tick = 0;
            return;
        }


        if (next == -2) {
            --tick;
        }
    }

    /**
     * Limits the position to the 640x1152 world area shrunk by margin on each side, then adds
     * velocity. Only the stage's ball bounces back. A vertical bounce also cuts timer to about
     * half, rounding up, so 7 becomes 4.
     */
    public final void clampToBounds(int margin) {

        if (hasFlag(128)) {
            return;
        }

        int maxX = 640 - margin;
        int velX = velocityX;
        boolean bounceX = false;
        if (posX > maxX) {
            posX = maxX;
            bounceX = true;
        } else if (posX < margin) {
            posX = margin;
            bounceX = true;
        }

        if (bounceX && stage.ball == this) {
            velX = -velX;
            facing = mirrorDirection[facing];
        }

        velocityX = velX;
        posX += velX;

        int velY = velocityY;
        int maxY = 1152 - margin;
        boolean bounceY = false;
        if (posY > maxY) {
            posY = maxY;
            bounceY = true;
        } else if (posY < margin) {
            posY = margin;
            bounceY = true;
        }


        if (bounceY && stage.ball == this) {
            velY = -velY;
            facing = oppositeDirection[facing];
            timer -= timer >> 1;
        }

        velocityY = velY;
        posY += velY;
    }

    /**
     * Refreshes flag 64 first, so a sprite outside the camera view is never used as a target.
     */
    public final boolean targetIfVisible(Sprite other) {
        
        updateVisibility(stage.cameraX, stage.cameraY);

        if (hasFlag(64) || hasFlag(128)) {
            return false;
        }

        if (GameScreen.containsPacked(0, GameScreen.directionBetween(other.posX, other.posY, posX, posY))) {
            return false;
        }

        other.targetX = posX;
        other.targetY = posY;
        return true;
    }

    /**
     * Each velocity component moves one unit toward zero. A component that would reach zero is
     * only set to zero while currentFrame is 0. While timer is at least shotPower, only timer
     * counts down. Otherwise shotPower is scaled to three quarters, for example 40 becomes 20 + 10
     * = 30.
     */
    public final void decelerate() {
        
        if (!GameScreen.hasState(128) && GameScreen.ballCarrier != null) {
            return;
        }

        if (GameScreen.hasState(4)) {
            return;
        }

        if (velocityX == 0 && velocityY == 0) {
            flags &= ~8;
            return;
        }
        if (velocityY != 0 && (posY < 48 || posY > 1104)) {
            return;
        }

        if (timer != 0) {

            if (timer >= stage.shotPower) {
                if (timer > 0) {
                    --timer;
                }
                return;
            }

            stage.shotPower = (stage.shotPower >> 1) + (stage.shotPower >> 2);
        }

        int speedX;
        if ((speedX = velocityX) != 0) {

            speedX = speedX < 0 ? speedX + 1 : speedX - 1;

            if (speedX == 0) {
                if (currentFrame == 0) {
                    velocityX = speedX;
                }
            } else {
                velocityX = speedX;
            }
        }

        int speedY;
        if ((speedY = velocityY) != 0) {

            speedY = speedY < 0 ? speedY + 1 : speedY - 1;

            if (speedY == 0) {
                if (currentFrame == 0) {
                    velocityY = speedY;
                }
            } else {
                velocityY = speedY;
            }
        }

        if (timer > 0) {
            --timer;
        }
    }

    public final int distanceTo(int x2, int y2) {

        return approximateDistance(Math.abs(posX - x2), Math.abs(posY + offsetY - y2));
    }

    /**
     * Estimates the distance as the larger offset plus half the smaller, minus a correction. For
     * dx 30 and dy 40, 40 + 15 = 55, which is below 60, so the result is 55 - 3 = 52 against a
     * true distance of 50.
     */
    private static int approximateDistance(int dx, int dy) {

        int maxDist = Math.max(dx, dy);
        int minDist = Math.min(dx, dy);
        int approxDist;

        if ((approxDist = maxDist + (minDist >> 1)) < minDist << 1) {
            return approxDist - (minDist >> 3);
        }

        if (approxDist < minDist << 2) {
            return approxDist - (minDist >> 2);
        }

        return approxDist - ((minDist >> 2) + (minDist >> 3));
    }

    public final void updateVisibility(int cameraX, int cameraY) {
       
        if (!hasFlag(128)) {

            int x1 = posX;
            int y1 = posY;

            x1 >>= 1;
            y1 >>= 1;

            // position relative to the camera, in screen pixels
            int rX = x1 - cameraX;
            int rY;

            // The bounds are inclusive, so a sprite exactly on the 132 or 160 edge still counts as
            // visible.
            if ((rY = y1 - cameraY) >= 0 && rY <= 160 && rX >= 0 && rX <= 132) {
                flags &= ~0x40;
                return;
            }
        }

        flags |= 0x40;
    }

    public final boolean isOnScreen(int cameraX, int cameraY) {

        // world units to screen pixels
        int sx = posX;
        int sy = posY;

        sx >>= 1;
        sy >>= 1;

        // position relative to the camera
        int rY;
        // This test uses an 8-pixel inset on every side, so it is stricter than updateVisibility.
        if ((rY = sy - cameraY) >= 8 && rY <= 152) {
            int rX;
            return (rX = sx - cameraX) >= 8 && rX <= 124;
        }

        return false;
    }

    /**
     * Uses the same direction bits as GameView.keyToAction: 4 or 8 when the target lies at a
     * smaller or larger X, and 1 or 2 when it lies at a smaller or larger Y. It returns 0 when
     * both coordinates match.
     */
    public final int directionTo(int targetX, int targetY) {
        
        int code = 0;

        if (posX != targetX) {
            if (targetX < posX) {
                code = 4;
            } else if (targetX > posX) {
                code = 8;
            }
        }

        if (posY != targetY) {
            if (targetY < posY) {
                code |= 1;
            } else if (targetY > posY) {
                code |= 2;
            }
        }

        return code;
    }

    public final boolean isMoving() {
        return velocityX != 0 || velocityY != 0;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
