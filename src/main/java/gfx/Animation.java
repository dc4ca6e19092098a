package gfx;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation read from a .sprite data file and its PNG.
 *
 * The .sprite file is ASCII text with one line per action. A line lists the action's frames,
 * separated by spaces; each frame is six comma-separated ints "x,y,w,h,dx,dy": the rectangle of
 * the PNG to draw, and the offset of its top-left corner from the foot point (the bottom centre
 * the position stands for), so dx and dy are usually -w/2 and -h. An empty line is an action with
 * no frames.
 *
 * A copy made with the copy constructor shares the data and image but keeps its own action, frame,
 * position, transforms, loop, speed and active state. A missing or broken file leaves an animation
 * with no actions that draws nothing.
 */
public final class Animation {
    /**
     * frames[action][frame] = {x, y, w, h, dx, dy}.
     */
    private int[][][] frames;
    private Image image;

    private int action;
    private int frame;
    private int tick;
    private int speed = 1;
    private int x;
    private int y;
    private int[] transforms;
    private boolean loop;
    private boolean active = true;
    /**
     * Set when a non-looping action passes its last frame; a change of action or setFrame clears it.
     */
    public boolean finished;

    public Animation(String spriteFile, String pngFile) {
        frames = new int[0][][];
        try {
            frames = parse(readAll(spriteFile));
            image = Image.createImage(pngFile);
        } catch (Exception e) {
        }
        transforms = new int[frames.length];
    }

    public Animation(Animation shared) {
        frames = shared.frames;
        image = shared.image;
        transforms = new int[frames.length];
    }

    private static String readAll(String path) throws Exception {
        InputStream in = Animation.class.getResourceAsStream(path);
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
        }
        in.close();
        return sb.toString();
    }

    private static int[][][] parse(String text) {
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        // A trailing line break does not start another action.
        if (text.endsWith("\n")) {
            lines--;
        }
        int[][][] result = new int[lines][][];
        int start = 0;
        for (int a = 0; a < lines; a++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int count = 0;
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == ' ' && (i == 0 || line.charAt(i - 1) != ' ')) {
                    count++;
                }
            }
            if (line.length() > 0) {
                count++;
            }
            result[a] = new int[count][6];
            int pos = 0;
            for (int f = 0; f < count; f++) {
                for (int v = 0; v < 6; v++) {
                    int next = pos;
                    while (next < line.length() && line.charAt(next) != ',' && line.charAt(next) != ' ') {
                        next++;
                    }
                    result[a][f][v] = Integer.parseInt(line.substring(pos, next));
                    pos = next + 1;
                    while (pos < line.length() && line.charAt(pos) == ' ') {
                        pos++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Selecting the action already selected changes nothing, so callers may select every frame.
     */
    public void setAnimation(int a) {
        if (a != action) {
            action = a;
            frame = 0;
            tick = 0;
            finished = false;
        }
    }

    /**
     * Selects the action and sets its transform.
     */
    public void setAnimationTransform(int a, int transform) {
        setAnimation(a);
        if (a < transforms.length) {
            transforms[a] = transform;
        }
    }

    public int getState() {
        return action;
    }

    public int getActionCount() {
        return frames.length;
    }

    /**
     * Transform of the current action: 0 none, 2 mirror.
     */
    public void setFacing(int transform) {
        if (action < transforms.length) {
            transforms[action] = transform;
        }
    }

    /**
     * One tick; the frame moves on every speed ticks. Past the last frame it wraps to 0, and
     * without loop finished is set.
     */
    public void update() {
        if (++tick < speed) {
            return;
        }
        tick = 0;
        if (++frame >= getFrameCount()) {
            frame = 0;
            if (!loop) {
                finished = true;
            }
        }
    }

    public void draw(Graphics g) {
        draw(g, x, y);
    }

    public void draw(Graphics g, int px, int py) {
        if (!active || image == null || action >= frames.length || frame >= frames[action].length) {
            return;
        }
        int[] f = frames[action][frame];
        if (transforms[action] == 2) {
            g.drawRegion(image, f[0], f[1], f[2], f[3], 2, px - f[4] - f[2], py + f[5], 20);
        } else {
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, px + f[4], py + f[5], 20);
        }
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    public void setLoop(boolean b) {
        loop = b;
    }

    public void setSpeed(int ticksPerFrame) {
        speed = ticksPerFrame;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public void setX(int px) {
        x = px;
    }

    public void setY(int py) {
        y = py;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setFrame(int f) {
        frame = f;
        tick = 0;
        finished = false;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return action < frames.length ? frames[action].length : 0;
    }
}
