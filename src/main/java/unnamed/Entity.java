/*
 * Callbacks for setup through init and begin, back, key, pointer and drag input, drawing to a
 * Graphics, and running and stopping a worker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Entity {

    public void init(LoadingCanvas loadingCanvas) throws Throwable;

    public void begin() throws Throwable;

    public void stopWorker();

    public void onBack();

    public void onKey(int keyCode);

    public void onPointer(int x, int y);

    public void onDrag(int x, int y);

    public void render(Graphics graphics);

    public void runWorker();
}
