/*
 * Runs WrappedTextRenderer on a background thread and hands the finished bitmap to an AAImageView
 * on the UI thread. Only the first RenderParams passed to execute is rendered, and its index is
 * used as the page index.
 */
package render;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.r401.yaruobbs.view.AAImage.AAImageView;

public class AsyncBitmapRenderTask extends AsyncTask<RenderParams, Void, RenderParams> {

  /**
   * Held weakly so a pending task does not keep a closed view in memory; if the view was
   * collected, it simply gets no image.
   */
  private final WeakReference<AAImageView> viewRef;
  private final int backgroundColor;

  public AsyncBitmapRenderTask(AAImageView strongRef, int backgroundColor) {
    this.viewRef = new WeakReference<AAImageView>(strongRef);
    this.backgroundColor = backgroundColor;
  }

  @Override
  protected RenderParams doInBackground(RenderParams... paramsArray) {
    RenderParams params = paramsArray[0];

    WrappedTextRenderer renderer = new WrappedTextRenderer(params, params.index);
    return renderer.render();
  }

  @Override
  protected void onPostExecute(RenderParams result) {
    if (isCancelled()) {
      result.bitmap = null;
    }

    if (result.bitmap != null) {
      AAImageView view = viewRef.get();
      if (view != null) {
        view.setImage(result);
      }
    }
  }
}
