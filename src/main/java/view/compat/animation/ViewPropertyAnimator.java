package view.compat.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Emulates view property setters by attaching one zero-duration, fill-after Animation per view.
 * Each draw, applyTransformation applies the stored alpha and matrix. Scale and alpha start at 1
 * and every other property at 0.
 */
public final class ViewPropertyAnimator extends Animation {
  /**
   * Build.VERSION.SDK is a string, so it is parsed here; a non-numeric value throws
   * NumberFormatException during class initialisation.
   */
  public static final boolean isLegacy =
    Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;

  /**
   * Weak keys let views be collected. Values hold their target only through a WeakReference, so a
   * map entry does not keep its own key alive.
   */
  private static final WeakHashMap<View, ViewPropertyAnimator> animators = new WeakHashMap<>();

  private final Camera camera = new Camera();

  private float translationX;
  private float translationY;
  private float scaleX;
  private float scaleY;
  private float rotationX;
  private float rotationY;
  private float rotationZ;
  private boolean pivotSet;
  private float pivotX;
  private float pivotY;
  private float alpha;

  private final RectF bounds = new RectF();
  private final RectF dirtyRect = new RectF();
  private final Matrix matrix = new Matrix();

  private final WeakReference<View> targetRef;

  private ViewPropertyAnimator(View target) {
    scaleX = scaleY = alpha = 1f;

    // Zero duration with fill-after keeps the last transformation applied after the animation
    // ends, so set values persist.
    setDuration(0L);
    setFillAfter(true);

    // This replaces any animation already on the view. getInstance relies on this to spot when the
    // instance has been displaced.
    target.setAnimation(this);

    targetRef = new WeakReference<>(target);
  }

  // Helper method that maps the bounds of the given RectF with the transformation matrix.
  private void mapBounds(RectF src, View target) {
    // Produces the view's transformed rectangle in parent coordinates: the untransformed rect,
    // mapped through the current matrix, then offset by left and top.
    src.set(0f, 0f, target.getWidth(), target.getHeight());
    final Matrix matrix = this.matrix;
    matrix.reset();
    applyMatrix(matrix, target);
    matrix.mapRect(src);
    src.offset(target.getLeft(), target.getTop());

    // A negative scale can leave right < left or bottom < top. For example, scaleX -1 on a
    // 100-wide view maps 0..100 to 0..-100. Both axes are normalised so union and invalidate get a
    // proper rect.
    if (src.right < src.left) {
      final float left = src.right;
      src.right = src.left;
      src.left = left;
    }
    if (src.bottom < src.top) {
      final float top = src.bottom;
      src.bottom = src.top;
      src.top = top;
    }
  }

  // Helper method that invalidates the old and new bounds of the target in its parent.
  private void invalidateParent() {
    // Repaints the union of the old area (captured by updateBounds before the change) and the new
    // one. Otherwise pixels the view used to cover would not be redrawn.
    View target = targetRef.get();
    if (target == null) return;
    final ViewParent parent = target.getParent();
    // The parent is cast to View below; a parent of any other kind throws ClassCastException.
    if (parent == null) return;
    final RectF dirty = dirtyRect;
    mapBounds(dirty, target);

    // Edges are rounded outward so partly covered pixels are included, e.g. 10.4..20.6 becomes
    // 10..21.
    dirty.union(bounds);
    ((View) parent).invalidate(
      (int)Math.floor(dirty.left),
      (int)Math.floor(dirty.top),
      (int)Math.ceil(dirty.right),
      (int)Math.ceil(dirty.bottom));
  }

  // Helper method that updates the bounds of the target.
  private void updateBounds() {
    View target = targetRef.get();
    if (target != null)
      mapBounds(bounds, target);
  }

  // Helper method that applies the rotation, scale and translation of the target to the given matrix.
  private void applyMatrix(Matrix matrix, View target) {
    // The pivot defaults to the view centre until a pivot setter has been called.
    final float width = target.getWidth(), height = target.getHeight();
    final float pivotX = pivotSet ? this.pivotX : (width / 2.0f);
    final float pivotY = pivotSet ? this.pivotY : (height / 2.0f);
    final float rotationX = this.rotationX, rotationY = this.rotationY, rotationZ = this.rotationZ;
    if (rotationX != 0f || rotationY != 0f || rotationZ != 0f) {
      // Compute the transformation matrix of the camera.
      final Camera camera = this.camera;
      camera.save();
      camera.rotateX(rotationX); // rotate around the x axis
      camera.rotateY(rotationY); // rotate around the y axis
      camera.rotateZ(-rotationZ); // rotate around the z axis
      camera.getMatrix(matrix);
      camera.restore();

      // Concat the camera matrix using pre and post translation.
      matrix.preTranslate(-pivotX, -pivotY);
      // Moving the pivot to the origin before the rotation and back afterwards makes the rotation
      // turn about the pivot instead of the top-left corner.
      matrix.postTranslate(pivotX, pivotY);
    }
    final float scaleX = this.scaleX, scaleY = this.scaleY;
    if (scaleX != 1f || scaleY != 1f) {
      // Concat the scaling matrix as a post transform.
      matrix.postScale(scaleX, scaleY);
      // postScale scales about the origin; this shift puts the pivot back. Example: width 100,
      // pivotX 50, scaleX 2 gives -(0.5)*(200-100) = -50.
      matrix.postTranslate(
        -(pivotX / width ) * ((scaleX * width ) - width),
        -(pivotY / height) * ((scaleY * height) - height));
    }
    // Concat the translation as a post operation.
    matrix.postTranslate(translationX, translationY);
  }

  /**
   * The cached instance is reused only while it is still the view's current animation. If the
   * animation was replaced or cleared, a fresh instance with identity values is attached, and
   * earlier set values are lost.
   */
  public static ViewPropertyAnimator getInstance(View target) {
    ViewPropertyAnimator instance = animators.get(target);
    if (instance == null || instance != target.getAnimation()) {
      instance = new ViewPropertyAnimator(target);
      animators.put(target, instance);
    }
    return instance;
  }

  @Override
  protected void applyTransformation(float time, Transformation t) {
    final View target = targetRef.get();
    if (target == null)
      return;

    // time is ignored; only the stored properties matter because the duration is 0.
    t.setAlpha(alpha);
    applyMatrix(t.getMatrix(), target);
  }
  /**
   * @param value Set the view's alpha value to the given float value.
   */
  public void setAlpha(final float value) {
    // Alpha does not change geometry, so invalidating the view itself is enough.
    if (alpha != value) {
      alpha = value;
      final View target = targetRef.get();
      if (target != null)
        target.invalidate();
    }
  }

  /**
   * @param value Sets the x location of the point around which the view is rotated and scaled.
   */
  public void setPivotX(final float value) {
    if (!pivotSet || pivotX != value) {
      // In every geometry setter the order matters: updateBounds before the field changes records
      // the old area, and invalidateParent after it covers both areas. The first pivot call runs
      // even for a value of 0 because it switches the pivot off the centre default.
      updateBounds();
      pivotSet = true;
      pivotX = value;
      invalidateParent();
    }
  }

  /**
   * @param value Sets the y location of the point around which the view is rotated and scaled.
   */
  public void setPivotY(final float value) {
    if (!pivotSet || pivotY != value) {
      updateBounds();
      pivotSet = true;
      pivotY = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the degree of rotation of this view along the 2D screen.
   */
  public void setRotation(final float value) {
    if (rotationZ != value) {
      updateBounds();
      rotationZ = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the degree of rotation of this view along the horizontal axis through
   * the pivot point.
   */
  public void setRotationX(final float value) {
    if (rotationX != value) {
      updateBounds();
      rotationX = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the degree of rotation of this view along the vertical axis through
   * the pivot point.
   */
  public void setRotationY(final float value) {
    if (rotationY != value) {
      updateBounds();
      rotationY = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the amount to scale the view in the X direction around its pivot point.
   */
  public void setScaleX(final float value) {
    if (scaleX != value) {
      updateBounds();
      scaleX = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the amount to scale the view in the Y direction around its pivot point.
   */
  public void setScaleY(final float value) {
    if (scaleY != value) {
      updateBounds();
      scaleY = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the horizontal offset to the position of the view from its left position.
   */
  public void setTranslationX(final float value) {
    if (translationX != value) {
      updateBounds();
      translationX = value;
      invalidateParent();
    }
  }

  /**
   * @param value Set the vertical offset to the position of the view from its top position
   */
  public void setTranslationY(final float value) {
    if (translationY != value) {
      updateBounds();
      translationY = value;
      invalidateParent();
    }
  }
}
