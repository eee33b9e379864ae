/*
 * Draws one frame per run on the Handler's thread and, while running, reposts itself at once, so
 * frames follow each other without delay; stopLoop drops the pending post.
 */
package com.zendeno.apps.myliveshapes;

import android.os.Handler;

class RenderLoop extends Thread implements Runnable {
  private boolean running;
  private Handler handler;
  private ShapeRenderer renderer;
  
  public RenderLoop(Handler handler, ShapeRenderer renderer) {
    this.handler = handler;
    this.renderer = renderer;
  }
  
  public void startLoop() {
    running = true;
    handler.post(this);
  }
  
  public void stopLoop() {
    running = false;
    handler.removeCallbacks(this);
  }

  @Override
  public void run() {
    renderer.render();
    if (running) {
      handler.removeCallbacks(this);
      handler.post(this);
    }
  }
}
