/*
 * Callbacks that GameCanvas drives each frame, on paint, on keys and on hide.
 */
package J2ME;

import javax.microedition.lcdui.Graphics;

public interface Scene {

    void update();

    void draw(Graphics graphics);

    void onKey(int key);

    void onHide();
}
